/*
 * Joins the message-support, enterprise-paging and catalog CRUD contracts for zones, and adds a
 * zone detail map scoped to an enterprise plus the zone of a place.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.service.CRUDCatalogService;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.service.PageableEnterpriseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Zone;

import java.util.Map;

public interface ZoneService extends MessageSupportService<Zone, String>, PageableEnterpriseService<Zone, String>, CRUDCatalogService<Zone, String> {
    
    /**
     * Returns a map rather than a Zone, and takes the zone id as a string.
     */
    Map<String, Object> getZoneDetail(String idZone, Enterprise enterprise);
        
    Zone getZoneForPlace(Place place);
    
}
