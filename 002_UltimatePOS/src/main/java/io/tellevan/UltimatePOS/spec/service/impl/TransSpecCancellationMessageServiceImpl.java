/*
 * Persists TransSpecCancellationProcessed records through the injected repository.
 * saveObjectFromMessage and save both delegate to the repository's save and return its result.
 */
package io.tellevan.UltimatePOS.spec.service.impl;

import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.repository.TransSpecCancellationProcessedRepository;
import io.tellevan.UltimatePOS.spec.service.TransSpecCancellationMessageService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransSpecCancellationMessageServiceImpl
		implements TransSpecCancellationMessageService {

	private TransSpecCancellationProcessedRepository transSpecCancellationProcessedRepository;


	@Autowired
	public void setTransSpecCancellationProcessedRepository(TransSpecCancellationProcessedRepository transSpecCancellationProcessedRepository) {
		this.transSpecCancellationProcessedRepository = transSpecCancellationProcessedRepository;
	}

	@Override
	public TransSpecCancellationProcessed saveObjectFromMessage( TransSpecCancellationProcessed entity) {
		// Returns what the repository's save hands back rather than the argument, so callers
		// should keep using the returned instance.
		return  transSpecCancellationProcessedRepository.save(entity);
	}

	@Override
	public Optional<TransSpecCancellationProcessed> get(UUID id) {
		return null;
	}

	@Override
	public Iterable<TransSpecCancellationProcessed> getAll() {
		return null;
	}

	@Override
	public void delete(UUID id) {

	}

	@Override
	public TransSpecCancellationProcessed save(TransSpecCancellationProcessed entity) {
		// Same delegation as saveObjectFromMessage.
		return transSpecCancellationProcessedRepository.save(entity);
	}



}
