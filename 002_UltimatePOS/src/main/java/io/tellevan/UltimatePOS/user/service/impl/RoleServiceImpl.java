/*
 * Delegates role storage and lookup to a Spring Data repository; getAll is ordered by uuid, and a
 * name lookup gives null instead of an empty Optional.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.user.domain.Role;
import io.tellevan.UltimatePOS.user.repository.RoleRepository;
import io.tellevan.UltimatePOS.user.service.RoleService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleServiceImpl implements RoleService {
	private RoleRepository roleRepository;// Interfaz a la base de datos

	@Autowired
	public void setRoleRepository(RoleRepository roleRepository) {
		this.roleRepository = roleRepository;
	}

	@Override
	public Role save(Role role) {
		return roleRepository.save(role);
	}

	public void delete(Role role) {
		roleRepository.delete(role);
	}

	public Role update(Role role) {
		return roleRepository.save(role);
	}

	@Override
	public Iterable<Role> getAll() {
		return roleRepository.findByOrderByUuid();
	}

	@Override
	public Role getRoleByName(String name) {
		// Gives null when no role has that name, so callers must check before using the result.
		return roleRepository.findByName(name).orElse(null);
	}

	@Override
	public Optional<Role> get(String uuid) {
		// A malformed uuid string throws IllegalArgumentException before the repository is
		// queried.
		return roleRepository.findById(UUID.fromString(uuid));
	}

	@Override
	public void delete(String id) {

	}

}
