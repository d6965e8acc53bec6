package io.tellevan.UltimatePOS.user.service;

/**
 * The four flags of an AssignedRole, one per kind of access; MyUserDetailsService maps the HTTP
 * methods POST, GET, PUT and DELETE onto them.
 */
public enum UserPermission {
	CREATE, READ, UPDATE, DELETE;
}
