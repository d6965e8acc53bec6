/*
 * Spring Data repository for User entities keyed by UUID. It matches users by name, owner, role
 * and deletion flag.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Role;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface UserRepository extends CrudRepository<User, UUID> {

    Optional<User> findByNameAndOwnerAndDelete(String name, User owner, Boolean delete);

    /**
     * Matches the password by equality, so the caller must pass it in the same encoded form as it
     * is stored.
     */
    Optional<User> findByNameAndPassword(String name, String encryptPassword);

    Iterable<User> findByRoles(Role role);

    boolean existsByName(String name);

    Optional<User> findByUuidAndDelete(UUID uuid, Boolean delete);
}
