/*
 * Stores and finds warehouses through the repository, lists them for one enterprise one page at a
 * time, and checks warehouse request bodies before they are saved. Most methods pass straight to
 * the repository and turn string ids into UUIDs. The paged list uses Hibernate Criteria. It first
 * finds the enterprise's place ids, then counts and fetches the warehouses at those places, and
 * then looks up each row's place name with its own query. validateBody checks the fields in a
 * fixed order and stops at the first one that fails.
 */
package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.repository.WarehouseRepository;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WareHouseServiceImpl implements WarehouseService {
	/**
	 * Keys of the result map returned by validateBody.
	 */
	private static final String IS_VALID = "isValid";
	private static final String MESSAGE = "message";
	private static final Boolean TRUE = Boolean.TRUE;
	private static final Boolean FALSE = Boolean.FALSE;
	/**
	 * Set by Spring through the setters below; it is unwrapped to a Hibernate Session to build
	 * Criteria queries.
	 */
	private EntityManager entityManager;
	private WarehouseRepository warehouseRepository;
	private PlaceService placeService;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager=entityManager;
	}
	@Autowired
	public void setWarehouseRepository(WarehouseRepository warehouseRepository) {
		this.warehouseRepository=warehouseRepository;
	}
	
	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService=placeService;
	}
	
	@Override
	public Iterable<Warehouse> findWarehousesByPlace(String place) {
		return warehouseRepository.findWarehousesByPlace(place);
	}

	@Override
	public Optional<Warehouse> get(String id) {
		// UUID.fromString throws IllegalArgumentException when the id is not a valid UUID string,
		// before the repository is reached.
		return warehouseRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<Warehouse> getAll() {
		return warehouseRepository.findAll();
	}

	@Override
	public void delete(String id) {
		warehouseRepository.deleteById(UUID.fromString(id));
	}

	@Override
	public Warehouse save(Warehouse entity) {
		return warehouseRepository.save(entity);
	}

	@Override
	public Optional<Warehouse> findDefaultWarehouse(String place) {
		// Returns the warehouse of the place whose defaultWarehouse flag is true.
		return warehouseRepository.findByPlaceAndDefaultWarehouse(place, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public PagePos<Map<String, Object>> getAllPaginated(int pageNumber, int pageSize, Map<String, Object> filters, Enterprise enterprise) {
		// Both the place query and the warehouse queries run on the Hibernate Session behind the
		// JPA EntityManager.
		Session session =  entityManager.unwrap(Session.class);
		Criteria placeCrit = session.createCriteria(Place.class);
		placeCrit.createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN);		
		placeCrit.add(Restrictions.eq("enterprise.uuid", enterprise.getUuid()));
		placeCrit.setProjection(Projections.property("uuid"));
		// Only the place UUIDs are projected. They are turned into strings next because Warehouse
		// keeps its place as a string column.
		List<UUID> places = placeCrit.list();
		List<String> placeIds = places.stream().map(Object::toString).collect(Collectors.toList());
		
		
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name"))
				.add(Projections.property("defaultWarehouse").as("isDefault"))
				.add(Projections.property("place").as("placeUuid"));
				
		// With no places the always-false SQL restriction makes the count zero, so no empty IN
		// list is built.
		Criteria criteria = session.createCriteria(Warehouse.class).add(placeIds.isEmpty() ? Restrictions.sqlRestriction("1=0") : Property.forName("place").in(placeIds)); 
		// Each filter is applied only when its key is present and its value is not null, and
		// "list" also has to be non-empty. All restrictions are ANDed with the enterprise scope.
		if(filters.containsKey("name")) {
			String name = (String)  filters.get("name");
			if(name != null) {
				criteria.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
			}
		}
		
		if(filters.containsKey("list")) {
			List<UUID> uuids = (List<UUID>)  filters.get("list");
			if(uuids != null && !uuids.isEmpty()) {
				criteria.add(Restrictions.in("uuid", uuids));
			}
		}
		
		if(filters.containsKey("place")) {
			String place = (String)  filters.get("place");
			if(place != null) {
				criteria.add(Restrictions.eq("place", place));
			}
		}


		// The same criteria, with all filters, first runs as a row count. Its projection is
		// replaced further down.
		Long count = (Long) criteria   // query for counting how many rows
				.setProjection(Projections.rowCount()).uniqueResult();
		
		
		Long numPages = null;
		// Ceiling division: 25 rows at size 10 gives 2 rem 5, so 3 pages, while 20 rows gives
		// exactly 2. pageSize must not be zero, or the remainder throws ArithmeticException.
		if(count%pageSize==0) {
			numPages = count/pageSize;
		} else {
			numPages = count/pageSize + 1;
		}
		// pageNumber is zero-based, so page 2 at size 10 starts at offset 20.
		int initPage = pageNumber * pageSize;
		
		criteria.setProjection(null);
		criteria.setProjection(projections);
		// Each row becomes a map keyed by the aliases above: uuid, name, isDefault and placeUuid.
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		criteria.addOrder(Order.desc("name"));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		
		// A zero count skips the page query and returns an empty list with zero total pages.
		if(count != 0) {
			PagePos<Map<String, Object>> page = new PagePos<Map<String,Object>>();
			List<Map<String, Object>> results = criteria.list();
			// Runs one extra query per row to add "placeName". Reassigning criteria here is
			// harmless because the page results are already loaded.
			for(Map<String, Object> warehouse : results) {
				String place = (String) warehouse.get("placeUuid"); // get the place uuid from the warehouse row
				// Throws IllegalArgumentException if a stored place value is not a valid UUID
				// string.
				UUID placeUuid = UUID.fromString(place); // convert place string id to uuid
				projections = Projections.projectionList()
						.add(Projections.property("name").as("placeName")); // the place name comes from the place entity, so the query runs on the place class
				criteria = session.createCriteria(Place.class)
						.add(Restrictions.eq("uuid", placeUuid))
						.setProjection(projections)
						.setMaxResults(1); // just get one result because there're not duplicate ids
				String placeName = (String) criteria.uniqueResult(); // get only one object result
				warehouse.put("placeName",placeName);
			}
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}  else {
			PagePos<Map<String, Object>> page = new PagePos<Map<String,Object>>();
			page.setRequest(new ArrayList<Map<String, Object>>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}
	@Override
	public Warehouse saveObjectFromMessage(Warehouse warehouse) {
		// Goes through save, so a warehouse that arrives as a message is stored the same way as
		// one from a direct call.
		return save(warehouse);
	}

	@Override
	public Optional<Warehouse> findDefaultWarehouseIn(String place) {
		// Like findDefaultWarehouse, but matches the defaultWarehouseIn flag, which the validation
		// message ties to purchases and transfers.
		return warehouseRepository.findByPlaceAndDefaultWarehouseIn(place, true);
	}
	
	@Override
	public Map<String, Object> validateBody(Warehouse body, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>();
		
		String placeUuid = body.getPlace();
		// The map from StringsUtils replaces the response, so later entries are written into that
		// map.
		response = StringsUtils.validateVariables(placeUuid, TRUE, "Id de sucursal");
		if(!(boolean)response.get(IS_VALID)) {
			return response;
		}
		
		// Limits the place lookup to the given enterprise, so a place id from another enterprise
		// counts as not found.
		Place place = placeService.getByUuidAndEnterprise(UUID.fromString(placeUuid), enterprise);
		if(place == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, String.format("No se encontró sucursal con el Id %s", placeUuid));
			return response;
		}
		
		response = StringsUtils.validateVariables(body.getName(), FALSE, "Nombre de almacén");
		if(!(boolean)response.get(IS_VALID)) {
			return response;
		}
		
		// Both default flags are Boolean objects, so null means the field was left out, not false.
		if(body.getDefaultWarehouse() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo almacén por defecto para ventas es requerido");
			return response;
		}
		
		if(body.getDefaultWarehouseIn() == null) {
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, "Campo almacén por defecto para compras y transferencias es requerido");
			return response;
		}
		// Reached only after every check passes.
		response.put(IS_VALID, true);
		return response;
	}

	@Override
	public Optional<Warehouse> getByPlace(UUID uuid, String place) {
		// Matches only when the warehouse id and its place string both match.
		return warehouseRepository.findByUuidAndPlace(uuid, place);
	}

}
