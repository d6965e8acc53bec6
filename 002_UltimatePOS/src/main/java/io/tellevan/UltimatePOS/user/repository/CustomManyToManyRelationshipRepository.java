/*
 * Declares lookups on relationship rows where the caller passes the concrete
 * ManyToManyRelationship subclass as dtype. The implementation then queries that subtype's entity.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface CustomManyToManyRelationshipRepository {

    List<? extends ManyToManyRelationship> findById(Class<? extends ManyToManyRelationship> dtype, UUID id);

    /**
     * entitys holds the target uuids and entity is the class whose rows they identify. The result
     * tells whether every listed uuid has a relationship row for the enterprise.
     */
    boolean existAll(Class<? extends ManyToManyRelationship> dtype, List<UUID> entitys, Enterprise enterprise, Class entity);

    Optional<? extends ManyToManyRelationship> findByEntityAndEnterprise(Class<? extends ManyToManyRelationship> dtype, UUID entityUuid, Enterprise enterprise);

    List<? extends ManyToManyRelationship> findByEntity(Class<? extends ManyToManyRelationship> dtype, UUID entityUuid);

}
