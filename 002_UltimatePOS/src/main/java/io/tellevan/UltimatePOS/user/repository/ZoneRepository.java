/*
 * Spring Data CRUD repository for Zone entities keyed by UUID, with no extra queries.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Zone;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface ZoneRepository extends CrudRepository<Zone, UUID> {
}
