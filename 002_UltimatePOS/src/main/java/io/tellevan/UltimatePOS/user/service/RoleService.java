/*
 * Adds lookup of a role by its name to the CRUD contract for roles keyed by string ids.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.user.domain.Role;

@SuppressWarnings("PackageVisibleField")
public interface RoleService extends CrudService<Role, String> {

    Role getRoleByName(String name);

}
