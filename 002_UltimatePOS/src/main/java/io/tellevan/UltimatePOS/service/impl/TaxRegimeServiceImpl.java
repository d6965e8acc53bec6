/*
 * Reads tax regimes from the repository, either one by its UUID string or all of them, with no
 * owner or enterprise filtering.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.repository.TaxRegimeRepository;
import io.tellevan.UltimatePOS.sat.domain.TaxRegime;
import io.tellevan.UltimatePOS.service.TaxRegimeService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaxRegimeServiceImpl implements TaxRegimeService{

	private TaxRegimeRepository taxRegimeRepository;
	
	@Autowired
	public void setTaxRegimeRepository(TaxRegimeRepository taxRegimeRepository) {
		this.taxRegimeRepository = taxRegimeRepository;
	}

	@Override
	public Optional<TaxRegime> get(String id) {
		// A malformed id throws IllegalArgumentException from UUID.fromString before the
		// repository is queried.
		return taxRegimeRepository.findById(UUID.fromString(id));
	}
	
	@Override
	public Iterable<TaxRegime> getAll(){
		return taxRegimeRepository.findAll();
	}
	
	@Override
	public void delete(String id) {
		
	}

	@Override
	public TaxRegime save(TaxRegime entity) {
		return null;
	}
}
