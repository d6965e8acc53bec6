/*
 * Extends CRUD over Item with String ids. It adds a paged search by Zone and Enterprise, body
 * validation that reports through a string-keyed map, and a Presentation listing filtered by
 * Provider, Zone, query text and Enterprise.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;

public interface SupplyService extends CrudService<Item, String>{

  public PagePos<Map<String, Object>> getPaginated(SearchItemDTO searchItemDTO, Zone zone, Enterprise enterprise);

  public Map<String, Object> validateBody(Item body, Enterprise enterprise);

  public List<Presentation> getSuppliesByProvider(Provider ent, Zone zone, String q, Enterprise enterprise);

}
