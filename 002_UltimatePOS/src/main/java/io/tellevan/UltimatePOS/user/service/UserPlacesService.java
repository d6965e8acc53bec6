/*
 * Combines the message-support and paging contracts for user-place links, and adds a method that
 * turns one user's UUID into a list of PlaceViewDTO views.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.service.PaginableService;
import io.tellevan.UltimatePOS.user.domain.UserPlaces;
import io.tellevan.UltimatePOS.user.domain.dto.PlaceViewDTO;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("PackageVisibleField")
public interface UserPlacesService extends MessageSupportService<UserPlaces, String>, PaginableService<UserPlaces, String> {

    List<PlaceViewDTO> getPlaceViewDTOs(UUID uuidUser);
}
