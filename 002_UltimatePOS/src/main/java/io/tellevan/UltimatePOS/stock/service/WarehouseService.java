/*
 * Declares the warehouse service. It extends both CrudService and MessageSupportService with
 * String keys, and adds lookups by place, paginated filtered listing per enterprise, and body
 * validation that returns a Map<String, Object>.
 */
package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface WarehouseService extends CrudService<Warehouse, String>, MessageSupportService<Warehouse, String> {

    public Iterable<Warehouse> findWarehousesByPlace(String placeUuid);

    /**
     * Both default-warehouse lookups return an Optional, so callers handle the case of no
     * warehouse found.
     */
    public Optional<Warehouse> findDefaultWarehouse(String placeUuid);


    public Optional<Warehouse> findDefaultWarehouseIn(String placeUuid);

    PagePos<Map<String, Object>> getAllPaginated(int page, int size, Map<String, Object> filters, Enterprise enterprise);

    Map<String, Object> validateBody(Warehouse warehouse, Enterprise enterprise);

    /**
     * Takes the place as a UUID, unlike the String place identifiers of the other lookups here,
     * and adds a name.
     */
    Optional<Warehouse> getByPlace(UUID placeUuid, String name);


}
