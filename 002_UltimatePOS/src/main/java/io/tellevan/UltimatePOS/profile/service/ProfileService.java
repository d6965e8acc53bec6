/*
 * Profile CRUD service contract with String identifiers, inherited from CrudService.
 */
package io.tellevan.UltimatePOS.profile.service;

import io.tellevan.UltimatePOS.domain.Profile;
import io.tellevan.UltimatePOS.service.CrudService;

public interface ProfileService extends CrudService<Profile, String> {
}
