/*
 * Spring service that delegates PresentationModifier lookups, deletes and saves to its repository,
 * converting string ids to UUIDs first.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.PresentationModifier;
import io.tellevan.UltimatePOS.repository.PresentationModifierRepository;
import io.tellevan.UltimatePOS.service.PresentationModifierService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PresentationModifierServiceImpl implements PresentationModifierService {
	private PresentationModifierRepository presentationModifierRepository;

	@Autowired
	public void setPresentationModifierRepository(PresentationModifierRepository presentationModifierRepository) {
		this.presentationModifierRepository = presentationModifierRepository;
	}

	@Override
	public PresentationModifier saveObjectFromMessage(PresentationModifier entity) {
		return null;
	}

	@Override
	public Optional<PresentationModifier> get(String id) {
		// UUID.fromString throws IllegalArgumentException for a malformed id before the repository
		// is called; an unknown id gives an empty Optional.
		return presentationModifierRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<PresentationModifier> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {
		presentationModifierRepository.deleteById(UUID.fromString(id));
	}

	@Override
	public PresentationModifier save(PresentationModifier entity) {
		// Returns the instance the repository saved, which may be a different object than the
		// argument, so callers should use the result.
		return presentationModifierRepository.save(entity);
	}

}
