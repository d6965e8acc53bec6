/*
 * Service contract for Club entities with UUID ids, taking all its operations from CrudService.
 */
package io.tellevan.UltimatePOS.crm.service;

import io.tellevan.UltimatePOS.crm.domain.Club;
import io.tellevan.UltimatePOS.service.CrudService;

import java.util.UUID;

public interface ClubService extends CrudService<Club, UUID> {
}
