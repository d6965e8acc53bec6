/*
 * Declares item catalog operations for an enterprise: creating kits from a KitDTO, hydrating a
 * request item, resolving an item from a Presentation, and building an item's CRUD DTO along with
 * its presentations, taxes by TaxType, providers, category, measure unit, kit components and
 * presentation components, each fetched by UUID. It also pages item views by search criteria
 * within a zone and validates item, presentation and component bodies, with each validator
 * returning a result map.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.TaxType;
import io.tellevan.UltimatePOS.domain.dto.KitDTO;
import io.tellevan.UltimatePOS.domain.dto.MeasureUnitDTO;
import io.tellevan.UltimatePOS.domain.dto.ProviderDTO;
import io.tellevan.UltimatePOS.domain.dto.TaxDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemCrudDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemCrudView;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategoryDTO;
import io.tellevan.UltimatePOS.domain.dto.kit.KitComponentCrudDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationComponentDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationCrudDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ItemService extends MessageSupportService<Item, String>, CRUDCatalogService<Item, String>{
    public Iterable<Item> getAll();
    public Item createKit(KitDTO kitDTO, Enterprise enterprise);
    public Item getHidratedItem(Item requestItem, Enterprise fromRequest);

    public Item getItemFromPresentation(Presentation presentation);
    public ItemCrudDTO getItemDTO(UUID uuid, Enterprise enterprise);
    public List<PresentationCrudDTO> getPresentationCrudDTOs(UUID uuid);
    /**
     * The tax lookup needs the TaxType as well as the item UUID, so one item is queried separately
     * for each tax type.
     */
    public TaxDTO getTaxDTO(UUID itemUuid,TaxType taxType);
    public List<ProviderDTO> getProviderDTO(UUID uuid);
    public ItemCategoryDTO getItemCategoryDTo(UUID uuid);
    public MeasureUnitDTO getMeasureUnit(UUID uuid);
    public List<KitComponentCrudDTO> getComponents(UUID uuid);
    public PresentationComponentDTO getPresentationComponentDTO(UUID uuid);

    public PagePos<ItemCrudView> getItemsCrud(int pageNumber, int pageSize, SearchItemDTO searchs,Zone zone, Enterprise enterprise);
    /**
     * validateItem takes an isNew flag while validatePresentation and validateComponent do not,
     * and validateComponent checks a PresentationCrudDTO rather than the whole item DTO.
     */
    public Map<String, Object> validateItem(ItemCrudDTO body, Boolean isNew,  Enterprise enterprise);
    public Map<String, Object> validatePresentation(ItemCrudDTO body, Enterprise enterprise);
    public Map<String, Object> validateComponent(PresentationCrudDTO body,Enterprise enterprise);
}
