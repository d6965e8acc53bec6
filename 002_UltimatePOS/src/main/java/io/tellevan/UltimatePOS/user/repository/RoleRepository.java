/*
 * Spring Data repository for Role entities keyed by UUID. It finds a role by exact name or lists
 * all roles sorted by uuid ascending.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Role;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface RoleRepository extends CrudRepository<Role, UUID> {

    Optional<Role> findByName(String name);

    Iterable<Role> findByOrderByUuid();

}
