/*
 * Declares CRUD and catalog operations over Item with String ids. It adds two paged searches that
 * return rows as string-keyed maps; only getPaginated also takes a Zone.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;

public interface SaleProductService extends CrudService<Item, String>, CRUDCatalogService<Item, String>{

  public PagePos<Map<String, Object>> getPaginated(SearchItemDTO searchItemDTO, Zone zone, Enterprise enterprise);

  public PagePos<Map<String, Object>> findByDescAndKey(String desc, Enterprise enterprise);

}
