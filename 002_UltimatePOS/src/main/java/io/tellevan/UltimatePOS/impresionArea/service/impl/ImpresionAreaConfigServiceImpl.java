/*
 * Saves, looks up and deletes the links between a product-in-place record and its print area,
 * delegating each call to a Spring Data repository. Lookups take a list of place-presentation
 * records. The delete methods remove links for a presentation either everywhere or only in places
 * of one enterprise, and they return how many rows were removed.
 */
package io.tellevan.UltimatePOS.impresionArea.service.impl;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.impresionArea.repository.ImpresionAreaConfigRepository;
import io.tellevan.UltimatePOS.impresionArea.service.ImpresionAreaConfigService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ImpresionAreaConfigServiceImpl extends BaseServiceImpl implements ImpresionAreaConfigService {
	
private ImpresionAreaConfigRepository impresionAreaConfigRepository;
	
	@Autowired
	public void setImpresionAreaConfigRepository(ImpresionAreaConfigRepository impresionAreaConfigRepository) {
		this.impresionAreaConfigRepository = impresionAreaConfigRepository;
	}
	
	@Override
	public ImpresionAreaConfig saveObjectFromMessage(ImpresionAreaConfig entity) {
		// Has the same effect as save below; both hand the entity to the repository.
		return this.impresionAreaConfigRepository.save(entity);
	}

	@Override
	public Optional<ImpresionAreaConfig> get(String id) {
		// The id must be a UUID string; a malformed one makes UUID.fromString throw
		// IllegalArgumentException.
		return this.impresionAreaConfigRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<ImpresionAreaConfig> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {
	}

	@Override
	public ImpresionAreaConfig save(ImpresionAreaConfig entity) {
		return this.impresionAreaConfigRepository.save(entity);
	}

	@Override
	public List<ImpresionAreaConfig> findByPlacePresentation(List<PlacePresentation> presentation) {
		return this.impresionAreaConfigRepository.findByPlacePresentationIn(presentation);
	}

	/**
	 * Derived delete queries need a running transaction, which this annotation opens when none
	 * exists.
	 */
	@Override
	@Transactional
	public long deleteByPresentation(Presentation presentation) {
		return this.impresionAreaConfigRepository.deleteByPlacePresentationPresentation(presentation);
	}

	/**
	 * Only links whose place belongs to the given enterprise are removed; links in other
	 * enterprises' places stay.
	 */
	@Override
	@Transactional
	public long deleteByPresentation(Presentation presentation, Enterprise enterprise) {
		return this.impresionAreaConfigRepository
				.deleteByPlacePresentationPresentationAndPlacePresentation_Place_Enterprise(presentation, enterprise);
	}

}
