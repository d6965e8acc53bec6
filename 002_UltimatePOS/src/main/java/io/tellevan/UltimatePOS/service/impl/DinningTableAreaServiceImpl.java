/*
 * Stores and reads dining table areas. Plain save, update, delete and lookup calls go through the
 * Spring Data repository. The listing and detail reads unwrap the JPA EntityManager into a
 * Hibernate Session and use Criteria projections to fill DinningTableAreaDTO objects directly. The
 * paged listing first counts the matching rows, then reuses the same Criteria with a column
 * projection, name ordering and an offset to fetch one page. The detail read fetches one area
 * scoped to an enterprise, then runs a second query for that area's tables and attaches them to
 * the DTO.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.domain.dto.DinningTable.DinningTableAreaDTO;
import io.tellevan.UltimatePOS.domain.dto.DinningTable.DinningTableDTO;
import io.tellevan.UltimatePOS.repository.DinningTableAreaRepository;
import io.tellevan.UltimatePOS.service.DinningTableAreaService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DinningTableAreaServiceImpl extends BaseServiceImpl implements DinningTableAreaService {

    private DinningTableAreaRepository dinningTableAreaRepository;

    /**
     * Used only to get the underlying Hibernate Session for the Criteria queries in the three DTO
     * read methods.
     */
    private EntityManager em;

    @Autowired
    public void setDinningTableAreaRepository(DinningTableAreaRepository dinningTableAreaRepository) {
        this.dinningTableAreaRepository = dinningTableAreaRepository;
    }

    @Autowired
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public DinningTableArea save(DinningTableArea dinningTableArea) {
        // Same call as update: the repository save inserts a new entity or merges one whose id
        // already exists.
        return dinningTableAreaRepository.save(dinningTableArea);
    }

    @Override
    public void delete(String dinningTableAreaId) {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, before any
        // delete runs.
        dinningTableAreaRepository.deleteById(UUID.fromString(dinningTableAreaId));
    }

    @Override
    public DinningTableArea getDinningTableArea(User owner, Place place) {
        // The result depends on place alone; with no matching area the method returns null rather
        // than an empty Optional.
        return dinningTableAreaRepository.findByPlace(place).orElse(null);
    }

    @Override
    public DinningTableArea update(DinningTableArea dinningTableArea) {
        return dinningTableAreaRepository.save(dinningTableArea);
    }

    @Override
    public Iterable<DinningTableArea> getAll() {
        return dinningTableAreaRepository.findAll();
    }

    @Override
    @Transactional
    public List<DinningTableAreaDTO> getDinnintAreasDTO(Place place) {
        // The Criteria API is Hibernate-specific, so the JPA EntityManager is unwrapped to its
        // Session; the transaction keeps that session open for the query.
        Session session = em.unwrap(Session.class);

        // Each alias must match a DTO property, because aliasToBean fills the DTO by alias name.
        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.property("uuid").as("uuid"));
        projectionList.add(Projections.property("name").as("name"));
        projectionList.add(Projections.property("resolution").as("resolution"));
        projectionList.add(Projections.property("numOfColumns").as("numOfColumns"));
        projectionList.add(Projections.property("numOfRows").as("numOfRows"));

        Criteria crit = session.createCriteria(DinningTableArea.class)
                .add(Restrictions.eq("place", place))
                .setProjection(projectionList)
                .setResultTransformer(Transformers.aliasToBean(DinningTableAreaDTO.class));
        List<DinningTableAreaDTO> areasDTO = crit.list();

        // An empty result is turned into null, so callers must check for null rather than for an
        // empty list.
        if (areasDTO != null && areasDTO.size() != 0) {
            return areasDTO;
        }
        return null;
    }

    @Override
    public PagePos<DinningTableAreaDTO> getAll(Enterprise enterprise, Map<String, Object> params) {

        // pageSize and pageNumber must be present as Integer values: a missing entry fails on
        // unboxing and another type fails on the cast. pageNumber counts from zero.
        int pageSize = (Integer) params.get("pageSize");
        int pageNumber = (Integer) params.get("pageNumber");
        Long numPages;

        Session session = em.unwrap(Session.class);
        // Cantidad de items-------------------------------------------------------------------------
        Criteria criteria = session.createCriteria(DinningTableArea.class)
                .createAlias("place", "place")
                .add(Restrictions.eq("place.enterprise", enterprise));

        // The optional place filter narrows the count and the page query alike, because both share
        // this Criteria. A value that is not a UUID string is reported as IllegalStateException.
        if (params.containsKey("place")) {
            try {
                UUID uuid = UUID.fromString((String) params.get("place"));
                criteria.add(Restrictions.eq("place.uuid", uuid));
            } catch (Exception e) {
                throw new IllegalStateException("Confirma el formato de la variable place");
            }
        }

        // The row count is taken before the column projection replaces it, so it covers every
        // matching area, not just one page.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

        // Ceiling division: 25 areas with pageSize 10 give 2 full pages plus 1, so numPages is 3,
        // while 20 areas give exactly 2. A pageSize of zero makes the modulo throw
        // ArithmeticException.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }

        // Turns the zero-based page into a row offset: pageNumber 2 with pageSize 10 starts at row
        // 20, which for 25 areas returns the last 5.
        int initPage = pageNumber * pageSize;
        //-------------------------------------------------------------------------------------------


        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.property("uuid").as("uuid"));
        projectionList.add(Projections.property("name").as("name"));
        projectionList.add(Projections.property("resolution").as("resolution"));
        // place.name is reachable through the place alias created for the enterprise filter.
        projectionList.add(Projections.property("place.name").as("placeName"));
        projectionList.add(Projections.property("numOfColumns").as("numOfColumns"));
        projectionList.add(Projections.property("numOfRows").as("numOfRows"));

        // setProjection replaces the rowCount projection on the same Criteria and resets its
        // result transformer, so the transformer must be set after it for rows to come back as
        // DTOs.
        criteria.setProjection(projectionList);
        criteria.setResultTransformer(Transformers.aliasToBean(DinningTableAreaDTO.class));
        // A fixed order is what makes offset paging return consistent pages; areas that share a
        // name have no further order.
        criteria.addOrder(Order.asc("name"));

        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);


        //Creamos pagina
        PagePos<DinningTableAreaDTO> page = new PagePos<>();

        //Lista de areas
        if (count != 0) {
            List<DinningTableAreaDTO> presentations = criteria.list();
            page.setRequest(presentations);
        } else {
            // With no matching areas the page query is skipped and the page carries an empty list,
            // zero items and zero pages, since 0 % pageSize is 0.
            page.setRequest(new ArrayList<>(0));
        }

        page.setTotalItems(count);
        page.setTotalPages(numPages);

        return page;
    }

    @Override
    public DinningTableAreaDTO get(Enterprise enterprise, UUID uuid) {

        Session session = null;
        session = em.unwrap(Session.class);
        // Because of the enterprise restriction through the place alias, an area id that belongs
        // to another enterprise yields null, as if it did not exist.
        Criteria criteria = session.createCriteria(DinningTableArea.class)
                .createAlias("place", "place")
                .add(Restrictions.eq("place.enterprise", enterprise))
                .add(Restrictions.eq("uuid", uuid));

        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.property("uuid").as("uuid"));
        projectionList.add(Projections.property("name").as("name"));
        projectionList.add(Projections.property("resolution").as("resolution"));
        projectionList.add(Projections.property("place.name").as("placeName"));
        // The place's UUID, not the Place entity, goes into the DTO's place property.
        projectionList.add(Projections.property("place.uuid").as("place"));
        projectionList.add(Projections.property("numOfColumns").as("numOfColumns"));
        projectionList.add(Projections.property("numOfRows").as("numOfRows"));
        projectionList.add(Projections.property("description").as("description"));


        criteria.setProjection(projectionList);
        criteria.setResultTransformer(Transformers.aliasToBean(DinningTableAreaDTO.class));
        // uniqueResult returns null when nothing matches and throws if more than one row does.
        DinningTableAreaDTO area = (DinningTableAreaDTO) criteria.uniqueResult();

        //Mesas del area
        if (area == null) return area;

        // Tables come from a second query ordered by name, with the same columns and aliases as
        // DinningTableServiceImpl.getDinnigTablesDTO. No command is attached to any table here.
        ProjectionList projectionTableList = Projections.projectionList();
        projectionTableList.add(Projections.property("uuid").as("uuid"));
        projectionTableList.add(Projections.property("name").as("name"));
        projectionTableList.add(Projections.property("dinnigTableStatus").as("status"));
        projectionTableList.add(Projections.property("coordinateX").as("coordinateX"));
        projectionTableList.add(Projections.property("coordinateY").as("coordinateY"));
        projectionTableList.add(Projections.property("size").as("size"));
        projectionTableList.add(Projections.property("numOfChairs").as("numOfChairs"));

        Criteria crit = session.createCriteria(DinningTable.class)
                .add(Restrictions.eq("dinningTableArea.uuid", area.getUuid()))
                .addOrder(Order.asc("name"))
                .setProjection(projectionTableList)
                .setResultTransformer(Transformers.aliasToBean(DinningTableDTO.class));

        List<DinningTableDTO> tablesDTO = crit.list();

        // An area with no tables gets an empty list, not null.
        area.setTables(tablesDTO);

        return area;
    }

    @Override
    public Optional<DinningTableArea> get(String id) {
        // Returns an empty Optional when no area has this id; a string that is not a UUID throws
        // before the lookup.
        return dinningTableAreaRepository.findById(UUID.fromString(id));
    }

}
