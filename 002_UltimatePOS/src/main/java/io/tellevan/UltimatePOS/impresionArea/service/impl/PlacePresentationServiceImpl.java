/*
 * Stores, finds and removes the records that tie a product presentation to a place, delegating
 * each call to a Spring Data repository. Lookups and one of the deletes are limited to places
 * owned by a given enterprise. The delete methods return how many records were removed.
 */
package io.tellevan.UltimatePOS.impresionArea.service.impl;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.impresionArea.repository.PlacePresentationRepository;
import io.tellevan.UltimatePOS.impresionArea.service.PlacePresentationService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PlacePresentationServiceImpl extends BaseServiceImpl implements PlacePresentationService {
	
private PlacePresentationRepository placePresentationRepository;
	
	@Autowired
	public void setPlacePresentationRepository(PlacePresentationRepository placePresentationRepository) {
		this.placePresentationRepository = placePresentationRepository;
	}

	@Override
	public PlacePresentation saveObjectFromMessage(PlacePresentation entity) {
		// Has the same effect as save below; both hand the entity to the repository.
		return this.placePresentationRepository.save(entity);
	}

	@Override
	public Optional<PlacePresentation> get(String id) {
		// The id must be a UUID string, or UUID.fromString throws IllegalArgumentException.
		return this.placePresentationRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<PlacePresentation> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {
	
	}

	@Override
	public PlacePresentation save(PlacePresentation entity) {
		return this.placePresentationRepository.save(entity);
	}

	@Override
	public List<PlacePresentation> findByPresentation(Presentation presentation, Enterprise enterprise) {
		// Matches the presentation together with the enterprise reached through each record's
		// place.
		return this.placePresentationRepository.findByPresentationAndPlace_Enterprise(presentation, enterprise);
	}

	/**
	 * Derived delete queries need a running transaction, which this annotation opens when none
	 * exists.
	 */
	@Override
	@Transactional
	public long deleteByPresentation(Presentation presentation) {
		return this.placePresentationRepository.deleteByPresentation(presentation);
	}

	/**
	 * Only records whose place belongs to the given enterprise are removed.
	 */
	@Override
	@Transactional
	public long deleteByPresentation(Presentation presentation, Enterprise enterprise) {
		return this.placePresentationRepository.deleteByPresentationAndPlace_Enterprise(presentation, enterprise);
	}

}
