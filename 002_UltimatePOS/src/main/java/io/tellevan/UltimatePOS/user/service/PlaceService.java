/*
 * Declares place operations for an enterprise, alongside the message-support operations keyed by
 * string ids. They cover lookups by id, UUID, user or enterprise, headquarters and current-place
 * queries, paged and map-shaped listings, and validation and deletion that report results as maps.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.domain.dto.place.PlaceInfoDTO;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Direction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

@SuppressWarnings("PackageVisibleField")
public interface PlaceService extends MessageSupportService<Place, String> {

    @Override
    Place save(Place grp);
    
    @Override
    void delete(String id);

    Optional<Place> getPlace(String id);

    Iterable<Place> getAll(Enterprise enterprise);
    
    Iterable<Place> getAllForMessage(Enterprise enterprise);
    
    Iterable<Place> getAllForEnterprises(List<UUID> enterprises);

    List<Map<String, Object>> findAll(Enterprise managed);
    
    /**
     * This findAll overload also takes the logged-in user, and both overloads return rows as maps
     * rather than Place entities.
     */
    List<Map<String, Object>> findAll(Enterprise managed, User loggedUser);

    Place update(Place toEdit);

    PlaceInfoDTO findForInfo(String id);

    boolean exist(String name);

    Direction getDirection(UUID uuid);

    Place getHeadQuarter(Enterprise enterprise);

    /**
     * Page and size are boxed Integers here, while getPlacesPaginated takes primitive ints.
     */
    List<Place> getPlacesAssignedToUser(UUID userUuid, Integer page, Integer size);

    Place getCurrentPlace(Enterprise enterprise);
    
    Place getLocalCurrentPlace();
    
    PagePos<Map<String, Object>> getPlacesPaginated(int page, int size, Map<String, Object> filters, Enterprise enterprise);
    
    Map<String, Object> validatePlace(Place place, Boolean isCreate);
    
    Map<String, Object> validatePlaceFromRequestBody(Place place, Boolean isCreate);
    
    /**
     * This delete overload takes a UUID and returns a result map, whereas the inherited
     * delete(String) returns nothing.
     */
    Map<String, Object> delete(UUID uuid);
    
    Place updatePlace(Place place);
    
    boolean existByEnterpriseAndHeadQuarter(Enterprise enterprise, boolean isHeadQuarter);
    
    Place getByUuidAndEnterprise(UUID uuid, Enterprise enterprise);
    
    List<Place> getAllValidPlacesByEnterprise(Enterprise enterprise);
}
