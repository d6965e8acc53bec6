/*
 * Spring Data CRUD repository over ManyToManyRelationship keyed by UUID. It adds the
 * dtype-parameterised lookups of CustomManyToManyRelationshipRepository.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface ManyToManyRelationshipRepository extends CrudRepository<ManyToManyRelationship,UUID>, CustomManyToManyRelationshipRepository {

}
