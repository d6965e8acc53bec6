/*
 * Declares dining table area operations: save, update and delete, lookup of an area by user and
 * place, DTO lists for a place, and enterprise-scoped DTO paging by a filter map or a single DTO
 * fetch by UUID.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.domain.dto.DinningTable.DinningTableAreaDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface DinningTableAreaService extends CrudService<DinningTableArea, String>{
	public DinningTableArea save(DinningTableArea t);
	public void delete(String id);
	public DinningTableArea getDinningTableArea(User user, Place place);
	public DinningTableArea update(DinningTableArea dinningTableArea);
	public Iterable<DinningTableArea> getAll();
	public List<DinningTableAreaDTO> getDinnintAreasDTO(Place place);
    /**
     * Overloads the inherited getAll with an enterprise and a filter map, returning a page of DTOs
     * instead of entities.
     */
    public PagePos<DinningTableAreaDTO> getAll(Enterprise enterprise, Map<String, Object> filters);
    public DinningTableAreaDTO get(Enterprise enterprise, UUID uuid);
}
