/*
 * Declares item category catalog operations for an enterprise: validating a category flagged as
 * new or not, listing parent categories as button DTOs, searching classifications, parents and
 * subcategories into pages, moving items to a new category from a request body, listing the items
 * in a category, checking whether a parent has children, and paging categories by item type.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategoryBtnDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategorySearchDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface ItemCategoryService extends MessageSupportService<ItemCategory, String>,
PaginableServiceFunction<ItemCategory, String, ItemCategoryBtnDTO>, PageableEnterpriseService<ItemCategory,String>, CRUDCatalogService<ItemCategory, String>{
    /**
     * Redeclares the CrudService members with ItemCategory as the type, matching the inherited
     * signatures.
     */
    public Optional<ItemCategory> get(String id);
    public  Iterable<ItemCategory> getAll();
    public  void delete(String id);
    public  ItemCategory save(ItemCategory itemCategory);
    public List<ItemCategoryBtnDTO> getParentCategories(Enterprise enterprise );
    public Map<String, Object> validateCategory(ItemCategory itemCategory,Boolean isNew, Enterprise enterprise);
    public PagePos<ItemCategoryBtnDTO> findAllClasifications(String search,Enterprise enterprise);
    public PagePos<ItemCategoryBtnDTO> findAllParentCategories(String search,Enterprise enterprise);
    public PagePos<ItemCategoryBtnDTO> findAllSubcategories(String search,Enterprise enterprise);
	/**
	 * Takes a raw request body map rather than typed parameters.
	 */
	public PagePos<ItemCategoryBtnDTO> itemsToNewCategory(Map<String, Object> requestBody);
	public List<String> findAllItemsIn(ItemCategory itemCategory);
	public boolean haveChilds(UUID parentUuid, Enterprise fromRequest);
    public PagePos<ItemCategory> getCategoriesByItemType(int pageNumber, int itemCategoriesPageSize,
        ItemCategorySearchDTO searchDTO, Enterprise enterprise);
}
