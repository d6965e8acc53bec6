/*
 * Declares dining table operations on top of CRUD and message-save: lookup by area and user, by
 * UUID as an entity, as detailed info or as a DTO, DTO lists keyed by a UUID, and status changes.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.DinnigTableStatus;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.domain.dto.DinningTable.DinningTableDTO;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.List;
import java.util.UUID;

public interface DinningTableService extends MessageSupportService<DinningTable, String>{
	public DinningTable save(DinningTable t);
	public DinningTable getDinningTable(DinningTableArea dinningTablearea, User user);
	public DinningTable getDinningTableUuid(UUID uuid);
	public DinningTable getDinningTableInfo(UUID uuid);
	public DinningTableDTO getDinnigTableDTOUuid(UUID uuid);
	public void delete(String id);
	public DinningTable update(DinningTable dinningTable);
	public Iterable<DinningTable> getAll();
	public List<DinningTableDTO> getDinnigTablesDTO(UUID uuid);
    /**
     * Changes the status of the table identified by uuid to the given DinnigTableStatus and
     * returns an int rather than the updated entity.
     */
    public int updateTableStatus(UUID uuid, DinnigTableStatus freeStatus);
}
