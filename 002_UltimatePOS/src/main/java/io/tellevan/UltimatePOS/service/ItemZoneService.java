/*
 * Declares the link between items and zones: paging ItemZone entries by search criteria within a
 * zone and enterprise, a second paging variant named getOnlyItemsPaginated, and saving or removing
 * an ItemZone for a request Item. It extends no generic CRUD contract.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemZone;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

public interface ItemZoneService {
    public PagePos<ItemZone> getPaginated(int pageNumber, int itemCategoriesPageSize, SearchItemDTO searchDTO,Zone zone, Enterprise enterprise);
    public PagePos<ItemZone> getOnlyItemsPaginated(int pageNumber, int itemCategoriesPageSize, SearchItemDTO searchDTO,
                                                   Zone zone, Enterprise enterprise);
    public void saveItemZone(Item itemFromRequest, ItemZone itemZoneRequest);
    public void removeItemZone(Item itemFromRequest, ItemZone itemZoneRequest);
}
