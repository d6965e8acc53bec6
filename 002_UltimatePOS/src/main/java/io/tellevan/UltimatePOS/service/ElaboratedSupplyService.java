/*
 * Declares operations on elaborated supplies, kept as Item entities: listing the Presentation
 * recipes for a supply UUID, validating an item body for an enterprise, and paging items by search
 * criteria within a zone and enterprise.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ElaboratedSupplyService extends CrudService<Item, String>{
    public List<Presentation> getRecipesBySupply(UUID uuid);

   Map<String, Object> validateBody(Item item, Enterprise enterprise);

   PagePos<Map<String, Object>> getPaginated(int pageNumber, int pageSize, SearchItemDTO searchDTO, Zone zone,
			Enterprise enterprise);
    
}
