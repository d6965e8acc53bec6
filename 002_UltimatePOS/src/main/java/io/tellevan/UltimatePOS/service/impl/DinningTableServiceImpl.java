/*
 * Stores, reads and updates dining tables. Plain persistence goes through the Spring Data
 * repository, while the DTO reads and the status change use the Hibernate Session unwrapped from
 * the JPA EntityManager. Listing an area's tables projects columns into DinningTableDTO objects.
 * Then, for each table whose status is OCCUPIED or SENDED, it asks the injected AccountService for
 * the table's command and attaches it. Status changes are written with a bulk HQL update rather
 * than through a loaded entity.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.DinnigTableStatus;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.domain.dto.Command.CommandForDinningTableDTO;
import io.tellevan.UltimatePOS.domain.dto.DinningTable.DinningTableDTO;
import io.tellevan.UltimatePOS.repository.DinningTableRepository;
import io.tellevan.UltimatePOS.service.AccountService;
import io.tellevan.UltimatePOS.service.DinningTableService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DinningTableServiceImpl extends BaseServiceImpl implements DinningTableService {

    private DinningTableRepository dinningTableRepository;

    /**
     * Used only by getDinnigTablesDTO, to fetch the command for a table in use.
     */
    private AccountService commandService;

    private EntityManager em;

    @Autowired
    public void setDinningTableRepository(DinningTableRepository dinningTableRepository) {
        this.dinningTableRepository = dinningTableRepository;
    }

    @Autowired
    public void setCommandService(AccountService commandService) {
        this.commandService = commandService;
    }

    @Autowired
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public DinningTable save(DinningTable dinningTable) {
        return dinningTableRepository.save(dinningTable);
    }

    @Override
    public void delete(String dinningTableId) {
        // UUID.fromString rejects a malformed id with IllegalArgumentException before any delete
        // runs.
        dinningTableRepository.deleteById(UUID.fromString(dinningTableId));
    }

    @Override
    public DinningTable getDinningTable(DinningTableArea dinningTableArea, User Owner) {
        // The result depends on the area alone; with no match the method returns null rather than
        // an empty Optional.
        return dinningTableRepository.findByDinningTableArea(dinningTableArea).orElse(null);
    }

    @Override
    public DinningTable update(DinningTable dinningTable) {
        return dinningTableRepository.save(dinningTable);
    }

    @Override
    public Iterable<DinningTable> getAll() {
        return dinningTableRepository.findAll();
    }

    @Override
    @Transactional
    public List<DinningTableDTO> getDinnigTablesDTO(UUID areaUuid) {
        Session session = em.unwrap(Session.class);
        // Aliases must match DinningTableDTO properties; the entity's dinnigTableStatus is exposed
        // as status, which the loop below switches on.
        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.property("uuid").as("uuid"));
        projectionList.add(Projections.property("name").as("name"));
        projectionList.add(Projections.property("dinnigTableStatus").as("status"));
        projectionList.add(Projections.property("coordinateX").as("coordinateX"));
        projectionList.add(Projections.property("coordinateY").as("coordinateY"));
        projectionList.add(Projections.property("size").as("size"));
        projectionList.add(Projections.property("numOfChairs").as("numOfChairs"));

        Criteria crit = session.createCriteria(DinningTable.class)
                .add(Restrictions.eq("dinningTableArea.uuid", areaUuid))
                .addOrder(Order.asc("name"))
                .setProjection(projectionList)
                .setResultTransformer(Transformers.aliasToBean(DinningTableDTO.class));

        List<DinningTableDTO> tablesDTO = crit.list();
        // With no tables in the area the list is empty, the loop below does nothing and an empty
        // list is returned.
        if (tablesDTO == null) return new ArrayList<>();

        // Tables in use carry their open command
        tablesDTO.forEach(table -> {
            // Switching on a null status throws NullPointerException, so every table needs a
            // status. Each OCCUPIED or SENDED table costs one extra command lookup, so five busy
            // tables mean five further calls. Tables in any other status keep the command value
            // the DTO was built with.
            switch (table.getStatus()) {
                case OCCUPIED:
                case SENDED:
                    CommandForDinningTableDTO commandDTO = commandService.getCommandForDinningTable(table.getUuid());
                    table.setCommand(commandDTO);
                    break;
                default:
                    break;
            }

        });
        return tablesDTO;
    }

    @Override
    public DinningTable getDinningTableUuid(UUID uuid) {
        // Unlike getDinnigTableDTOUuid, this returns the full entity, or null when no table has
        // the UUID.
        return dinningTableRepository.findByUuid(uuid).orElse(null);
    }

    @Override
    @Transactional
    public DinningTableDTO getDinnigTableDTOUuid(UUID uuid) {
        Session session = em.unwrap(Session.class);
        Criteria crit = session.createCriteria(DinningTable.class);
        crit.add(Restrictions.eq("uuid", uuid));
        // Same columns and aliases as getDinnigTablesDTO, but no command is attached, even for a
        // table in use.
        crit.setProjection(Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("dinnigTableStatus").as("status"))
                .add(Projections.property("coordinateX").as("coordinateX"))
                .add(Projections.property("coordinateY").as("coordinateY"))
                .add(Projections.property("size").as("size"))
                .add(Projections.property("numOfChairs").as("numOfChairs")));
        crit.setResultTransformer(Transformers.aliasToBean(DinningTableDTO.class));
        // Null when no table has this UUID.
        return (DinningTableDTO) crit.uniqueResult();
    }

    @Override
    @Transactional
    public int updateTableStatus(UUID uuidTable, DinnigTableStatus status) {
        Session session = em.unwrap(Session.class);
        // A bulk HQL update writes straight to the database without touching loaded entities, so a
        // DinningTable already in this session keeps its old status until it is refreshed. Returns
        // the number of rows changed, which is 0 for an unknown UUID.
        int result = session.createQuery("UPDATE DinningTable table SET table.dinnigTableStatus = :status WHERE table.uuid = :uid")
                .setParameter("status", status)
                .setParameter("uid", uuidTable)
                .executeUpdate();
        return result;
    }

    @Override
    @Transactional
    public DinningTable getDinningTableInfo(UUID uuid) {
        Session session = em.unwrap(Session.class);
        Criteria crit = session.createCriteria(DinningTable.class)
                .createAlias("dinningTableArea", "dinningTableArea", JoinType.LEFT_OUTER_JOIN);
        crit.add(Restrictions.eq("uuid", uuid));

        // uniqueResult gives null for an unknown UUID and throws if more than one row matches.
        return (DinningTable) crit.uniqueResult();
    }

    @Override
    public DinningTable saveObjectFromMessage(DinningTable entity) {
        // Same repository save as save and update.
        return dinningTableRepository.save(entity);
    }

    @Override
    public Optional<DinningTable> get(String id) {
        // A string that is not a UUID throws IllegalArgumentException before the lookup; no match
        // gives an empty Optional.
        return dinningTableRepository.findById(UUID.fromString(id));
    }
}
