/*
 * Spring service that passes Kit operations to KitRepository. save gives a kit without a uuid a
 * random one, and get and delete parse string ids into UUIDs.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.repository.KitRepository;
import io.tellevan.UltimatePOS.service.KitService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KitInterfaceImpl implements KitService {

	private KitRepository kitRepository;

	@Autowired
	public void setKitRepository(KitRepository kitRepository) {
		this.kitRepository = kitRepository;
	}

	@Override
	public Kit save(Kit kit) {
		// A new kit gets its id here before saving, and an existing uuid is kept.
		if (kit.getUuid() == null) {
			kit.setUuid(UUID.randomUUID());
		}
		return kitRepository.save(kit);
	}

	@Override
	public Optional<Kit> get(String id) {
		// A malformed id makes UUID.fromString throw IllegalArgumentException.
		return kitRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<Kit> getAll() {
		return kitRepository.findAll();
	}

	@Override
	public void delete(String id) {
		kitRepository.deleteById(UUID.fromString(id));

	}

	@Override
	public Iterable<Kit> getAllForkit(Presentation kit) {

		return kitRepository.findByKit(kit);
	}

}
