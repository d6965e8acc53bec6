/*
 * Adds a permission check, by role name and user, to the message-support service contract for
 * assigned roles keyed by string ids.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.AssignedRole;
import io.tellevan.UltimatePOS.user.domain.User;

@SuppressWarnings("PackageVisibleField")
public interface AssignedRoleService extends MessageSupportService<AssignedRole, String> {

    boolean checkPermission(String string, User user);
}
