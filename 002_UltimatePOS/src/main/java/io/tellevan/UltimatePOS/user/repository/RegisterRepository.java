/*
 * Spring Data CRUD repository for Register entities keyed by UUID, with no extra queries.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Register;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface RegisterRepository extends CrudRepository<Register, UUID> {

}
