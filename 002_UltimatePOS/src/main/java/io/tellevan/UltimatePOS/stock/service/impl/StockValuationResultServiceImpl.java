/*
 * Serves stock valuation result rows: a filtered, paged listing with filter choices for the
 * screen, fresh rows computed from stock movements for a new count, and an adjustment of a
 * finished count whose recorded totals no longer match the movement ledger. Listing reuses one
 * Hibernate Criteria for a row count, two distinct-value lists and the page itself, so the order
 * of projection changes matters. The computed and adjustment data come from native SQL and
 * database functions. Their column aliases are mapped by name onto StockValuationResult or
 * StockValuationResultDTO properties. adjustStockValuation runs getDataToAdjust, then
 * updateStockValuationResult, then getDataToAdjust again.
 */
package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.domain.dto.StockValuationResultDTO;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.stock.domain.StockValuationType;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.repository.StockValuationResultRepository;
import io.tellevan.UltimatePOS.stock.repository.WarehouseRepository;
import io.tellevan.UltimatePOS.stock.service.StockValuationResultService;
import io.tellevan.UltimatePOS.stock.service.StockValuationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; all collaborators arrive by injection, the repositories and valuation
 * service through setters and the EntityManager as a field.
 */
@Service
public class StockValuationResultServiceImpl extends BaseServiceImpl  implements StockValuationResultService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StockValuationResultServiceImpl.class);
	
	private StockValuationResultRepository stockValuationResultRepository;
	private StockValuationService stockValuationService;
	private WarehouseRepository warehouseRepository;
	
	/**
	 * Codes for the "variance" filter: 1 keeps rows with variance above zero, 0 below zero, -1
	 * exactly zero. The same codes are sent back to the client in the "variances" filter list.
	 */
	static final int GREATER_THAN = 1;
	static final int SMALLER_THAN = 0;
	static final int EQUALS = -1;
	
	/**
	 * Unwrapped to a Hibernate Session in every query method, for Criteria and native SQL that the
	 * repositories do not cover.
	 */
	@Autowired
	private EntityManager entityManager;
	
	@Autowired
	public void setStockValuationResultRepository(StockValuationResultRepository stockValuationResultRepository) {
		this.stockValuationResultRepository = stockValuationResultRepository;
	}
	
	@Autowired
	public void setStockValuationService(StockValuationService stockValuationService) {
		this.stockValuationService = stockValuationService;
	}
	
	@Autowired
	public void setWarehouseRepository(WarehouseRepository warehouseRepository) {
		this.warehouseRepository = warehouseRepository;
	}
	
	@Override
	public PagePos<StockValuationResult> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		Session session = this.entityManager.unwrap(Session.class);
		Criteria crit = session.createCriteria(StockValuationResult.class).createAlias("stockValuation", "stockValuation");

		Map<String, List<Map<String, Object>>> filters = new HashMap<>();

		String itemDescription = (String) filtros.get("itemDescription");
		List<UUID> item = (List<UUID>) filtros.get("item");
		Integer variance= (Integer) filtros.get("variance");
		StockValuation stockValuation= (StockValuation) filtros.get("stockValuation");

		// Case-insensitive substring match, so "cola" matches "Coca Cola 1L".
		if (itemDescription != null && !StringUtils.isEmpty(itemDescription))
			crit.add(Restrictions.ilike("itemDescription", itemDescription, MatchMode.ANYWHERE));
		if (item != null && !item.isEmpty())
			crit.add(Restrictions.in("item",item));
		// A variance code other than 1, 0 or -1 adds no restriction, so every variance passes.
		if (variance != null) {
			if(variance == GREATER_THAN)
				crit.add(Restrictions.gt("variance",BigDecimal.ZERO));
			else if(variance == SMALLER_THAN)
				crit.add(Restrictions.lt("variance",BigDecimal.ZERO));
			else if(variance == EQUALS)
				crit.add(Restrictions.eq("variance",BigDecimal.ZERO));
		}
		// The valuation and USER type restrictions are always added, whatever the other filters
		// are, so only user-entered rows of the given valuation are counted and listed.
		crit.add(Restrictions.eq("stockValuation",stockValuation));
		crit.add(Restrictions.eq("valuationType",StockValuationType.USER));
		
		// The count runs first, while only restrictions are set. Ordering and paging are added
		// later so they do not limit the total.
		Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		// Rounds the page count up: 23 rows with pageSize 10 leave a remainder of 3, so numPages =
		// 2 + 1 = 3. With 0 rows numPages is 0.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}

		// Offset of the first row: pageNumber 2 with pageSize 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		
		List<Map<String, Object>> items = new ArrayList<>();
		// Replaces the count projection with distinct item/description pairs over all matching
		// rows, not just the current page, so the client can build an item filter.
		crit.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("item").as("key")))
				.add(Projections.property("itemDescription").as("itemDescription")));
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		items = crit.list();
		filters.put("items", items);
		
		List<Map<String, Object>> categories = new ArrayList<>();
		// Same Criteria with a new projection: distinct category keys. Their names go under the
		// "itemDescription" key, so both lists share one shape.
		crit.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("category").as("key")))
				.add(Projections.property("categoryName").as("itemDescription")));
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		categories = crit.list();
		filters.put("categories", categories);
		
		
		// Fixed variance choices built in code rather than queried; each carries its filter code
		// and a display name.
		List<Map<String, Object>> variances = new ArrayList<>();
		Map<String, Object> positive = new HashMap<String, Object>();
		positive.put("kye", GREATER_THAN);
		positive.put("name", "Positive");
		
		Map<String, Object> negative = new HashMap<String, Object>();
		negative.put("kye", SMALLER_THAN);
		negative.put("name", "Negative");
		
		Map<String, Object> cero = new HashMap<String, Object>();
		cero.put("kye", EQUALS);
		cero.put("name", "Zero");
		
		variances.add(positive);
		variances.add(negative);
		variances.add(cero);
		
		filters.put("variances", variances);
		
		
		// Removing the projection and setting an entity transformer makes the next list() return
		// StockValuationResult entities again instead of maps.
		crit.setProjection(null);

		crit.setResultTransformer(Criteria.ROOT_ENTITY);
		crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		// Sorted by description, descending, before the offset and limit, so pages follow one
		// stable order.
		crit.addOrder(Order.desc("itemDescription"));
		crit.setFirstResult(initPage);
		crit.setMaxResults(pageSize);

		// With no matching rows the page query is skipped and an empty list is returned, and the
		// filter lists are not attached to the page.
		if (count != 0) {
			PagePos<StockValuationResult> page = new PagePos<>();
			List<StockValuationResult> results = crit.list();
			page.setRequest(results);
			page.setFilters(filters);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<StockValuationResult> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	public Optional<StockValuationResult> get(String id) {
		// UUID.fromString throws IllegalArgumentException on a malformed id, before the repository
		// is reached.
		return stockValuationResultRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<StockValuationResult> getAll() {
		return stockValuationResultRepository.findAll();
	}

	@Override
	public void delete(String id) {
		
	}

	@Override
	public StockValuationResult save(StockValuationResult entity) {
		// A row without a key gets a random UUID before saving, so new rows can be stored without
		// a preassigned key.
		if(entity.getUuid() == null) {
			entity.setUuid(UUID.randomUUID());
		}
		return stockValuationResultRepository.save(entity);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<StockValuationResult> getDataForExercise(Map<String, Object> params , Enterprise enterprise) {
		Session session = this.entityManager.unwrap(Session.class);
		String warehouse = (String) params.get("warehouse");
		String typeOf= (String) params.get("type_of");
		typeOf="";
		// A warehouse id that matches no row gives null here, and the raw id string is still
		// passed to the SQL below.
		Warehouse _warehouse = warehouseRepository.findById(UUID.fromString(warehouse)).orElse(null);
		String date=(String) params.get("date");
		LocalDateTime exerciseDate= LocalDateTime.parse(date);
		List<String> categories= (List<String>) params.get("categories");
		String categoriesList= String.join(",", categories);
		 List<String> items = (List<String>) params.get("items");
		String itemsList= String.join(",", items);
		
		List<StockValuationResult> page ;
		String consulta= "";
		// Picks the starting point: with an earlier valuation for this warehouse at or before the
		// date, stock is computed from that valuation forward. Without one, it is computed from
		// all movements.
		StockValuation stockValuationOrigin= stockValuationService.getLastStockValuation(_warehouse, exerciseDate);
		if(stockValuationOrigin != null) {
			
			String stockValuation= stockValuationOrigin.getUuid().toString();
			LocalDateTime stockValuationDate = stockValuationOrigin.getDate();
			
			// Physical and theoretical amounts both start at the computed stock total, so every
			// returned row begins with the two amounts equal. Aliases must match
			// StockValuationResult property names for AliasToBeanResultTransformer.
			consulta= "select  item_description as itemDescription, "
					+ "item_uuid as item, "
					+ "item_category as category, "
					+ "item_category_name as categoryName, "
					+ "total_stock_amount as physicalAmount, "
					+ "total_stock_amount as theoreticalAmount, "
					+ "price_current_stock as theoreticalPrice, "
					+ "item_measure_unit as measureUnit "
					+ "from "
					+ "get_movement_stock_between_date_and_reference_stock_valuation(:stockValuation, :warehouse, :typeOf , :stockValuationDate, :exerciseDate, :itemsList, :categoriesList, :ownerUuid);";
			
			// The scalar types fix how each column is read. UUID_CHAR turns the text item and
			// category columns into UUID values on the bean.
			page= this.entityManager.unwrap(Session.class).createSQLQuery(consulta)

			.addScalar("itemDescription", StandardBasicTypes.STRING)

			.addScalar("item", StandardBasicTypes.UUID_CHAR)

			.addScalar("category", StandardBasicTypes.UUID_CHAR)

			.addScalar("categoryName", StandardBasicTypes.STRING)

			.addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL)

			.addScalar("theoreticalAmount",
				StandardBasicTypes.BIG_DECIMAL)

			.addScalar("theoreticalPrice", StandardBasicTypes.BIG_DECIMAL)

			
				.addScalar("measureUnit", StandardBasicTypes.STRING)
				.setResultTransformer(new AliasToBeanResultTransformer(StockValuationResult.class))
				.setParameter("stockValuation", stockValuation)
				.setParameter("warehouse",warehouse)
				.setParameter("typeOf", typeOf)
				.setParameter("stockValuationDate", stockValuationDate)
				.setParameter("exerciseDate", exerciseDate)
				.setParameter("itemsList", itemsList)
				.setParameter("categoriesList", categoriesList)
				.setParameter("ownerUuid", enterprise.getUuid().toString())
				
				
				
				.getResultList();

			}
		else {
			// Fallback with no previous valuation: it also fills physicalPrice, using the current
			// price for both prices.
			String consultaSystem = "select description as itemDescription, "
					+ "item as item, "
					+ "category as category, "
					+ "category_name as categoryName, "
					+ "total_stock as physicalAmount, "
					+ "total_stock as theoreticalAmount, "
					+ "price_actually as theoreticalPrice, "
					+ "price_actually as physicalPrice, "
					+ "measure_unit as measureUnit "
					+ "from get_movement_stock_between_date(:warehouse , :startDate, :endDate, :typeOf, :categoriesList, :itemsList, :ownerUuid);";
			page = this.entityManager.unwrap(Session.class).createSQLQuery(consultaSystem)

					.addScalar("itemDescription", StandardBasicTypes.STRING)

					.addScalar("item", StandardBasicTypes.UUID_CHAR)

					.addScalar("category", StandardBasicTypes.UUID_CHAR)

					.addScalar("categoryName", StandardBasicTypes.STRING)

					.addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL)

					.addScalar("theoreticalAmount", StandardBasicTypes.BIG_DECIMAL)

					.addScalar("theoreticalPrice", StandardBasicTypes.BIG_DECIMAL)

					.addScalar("physicalPrice", StandardBasicTypes.BIG_DECIMAL)

					.addScalar("measureUnit", StandardBasicTypes.STRING)

					.setResultTransformer(new AliasToBeanResultTransformer(StockValuationResult.class))
					.setParameter("warehouse", warehouse)
					.setParameter("startDate", LocalDateTime.parse("1800-01-01T01:01:01"))
					.setParameter("endDate", exerciseDate)
					.setParameter("typeOf", typeOf)
					.setParameter("categoriesList", categoriesList)
					.setParameter("itemsList", itemsList)
					.setParameter("ownerUuid", enterprise.getUuid().toString())
					.getResultList();
		}
		
		return page;
	}
	@Override
	public StockValuationResult saveObjectFromMessage(StockValuationResult entity) {
		return stockValuationResultRepository.save(entity);
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		return null;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<StockValuationResultDTO> getDataToAdjust(StockValuation valuation) {
		List<StockValuationResultDTO> items = new ArrayList<StockValuationResultDTO>();
		String query = "select kardex.result_uuid as resultUuid, item.uuid as item, item.description as itemDescription, sum(detail.credit) - sum(detail.debit) as totalDetail, "
				+ "        kardex.total_toma as totalValuation, (sum(detail.credit) - sum(detail.debit))-kardex.total as extra, "
				+ "        kardex.type as valuationType, kardex.physical as physicalAmount, kardex.theoretical as theoreticalAmount, kardex.\"variance\" as variance "
				+ "    from "
				+ " stck_batch_detail as detail inner join stck_batch as batch on (detail.batch_uuid = batch.uuid) "
				+ "inner join pos_item item on (item.uuid = cast(batch.item as uuid)) "
				+ "inner join ( "
				+ "    select tbl_stck_valuation_result.stck_valuation_result_uuid_uuid as result_uuid, pos_item_uuid_item as item, stck_valuation_result_num_physical_amount as total_toma, "
				+ "    movement.total as total_stock, stck_valuation_result_num_physical_amount+coalesce(movement.total,0) as total, "
				+ "    stck_valuation_result_enum_valuation_type as type, "
				+ "    stck_valuation_result_num_physical_amount as physical, "
				+ "    stck_valuation_result_num_theoretical_amount as theoretical, "
				+ "    stck_valuation_result_num_variance as \"variance\" from tbl_stck_valuation_result "
				+ "    left join ( select batch.item, sum(detail.credit) - sum(detail.debit) as total "
				+ "        from  stck_batch_detail as detail "
				+ "        inner join stck_batch as batch on (detail.batch_uuid = batch.uuid) "
				+ "        where movement_date > (select stck_valuation_tmt_date + interval '1 seconds' from tbl_stck_valuation "
				+ "                                where stck_valuation_uuid_uuid = :stockValuationId) "
				+ "        and batch.warehouse_uuid = :warehouseId "
				+ "        and detail.movement_date > :valuationDate and detail.movement_date < :valuationDate "
				+ "        group by batch.item "
				+ "    ) as movement on (cast(movement.item as uuid) = pos_item_uuid_item) "
				+ "    where tbl_stck_valuation_uuid_stock_valuation = :stockValuationId "
				+ ") as kardex on (kardex.item = cast(batch.item as uuid)) "
				+ "where  batch.warehouse_uuid = :warehouseId and detail.movement_date >= :initialDate and detail.movement_date < :valuationDate "
				+ "group by kardex.result_uuid, item.uuid, item.description, kardex.total, kardex.total_toma, kardex.type, kardex.physical, kardex.theoretical, kardex.\"variance\" "
				+ "having (sum(detail.credit) - sum(detail.debit))<> kardex.total";
		
		// Aliases are mapped by name onto StockValuationResultDTO. resultUuid ties each row back
		// to its stored valuation result.
		items = this.entityManager.unwrap(Session.class).createSQLQuery(query)
				.addScalar("itemDescription", StandardBasicTypes.STRING)
				.addScalar("item", StandardBasicTypes.UUID_CHAR)
				.addScalar("resultUuid", StandardBasicTypes.UUID_CHAR)
				.addScalar("valuationType", StandardBasicTypes.STRING)
				.addScalar("totalDetail", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("totalValuation", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("extra", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("theoreticalAmount", StandardBasicTypes.BIG_DECIMAL)
				.addScalar("variance", StandardBasicTypes.BIG_DECIMAL)
				.setResultTransformer(new AliasToBeanResultTransformer(StockValuationResultDTO.class))
				.setParameter("stockValuationId", valuation.getUuid())
				.setParameter("warehouseId", valuation.getWarehouse().getUuid())
				.setParameter("valuationDate", valuation.getDate().plusSeconds(1))
				.setParameter("initialDate", LocalDateTime.parse("1800-01-01T01:01:01"))
				.getResultList();
		return items;
	}
	
	@Override
	public int updateStockValuationResult(StockValuation stockValuation, String items) {
		String queryStr = "SELECT * FROM adjuststockvaluation(:stockValuationId, :warehouseId, :valuationDate, :initialDate, :items)";
		Session session = entityManager.unwrap(Session.class);
		@SuppressWarnings({ "deprecation", "rawtypes" })
		Query<?> query = (Query) session.createNativeQuery(queryStr)
				.setParameter("stockValuationId", stockValuation.getUuid().toString())
				.setParameter("warehouseId", stockValuation.getWarehouse().getUuid().toString())
				.setParameter("valuationDate", stockValuation.getDate().plusSeconds(1))
				.setParameter("initialDate", LocalDateTime.parse("1800-01-01T01:01:01"))
				.setParameter("items", items);
		// The function must return exactly one row whose value is an Integer, which is reported as
		// the number of rows affected.
		return (int) query.getSingleResult();
	};

	@Override
	public Map<String, Object> adjustStockValuation(UUID stockValuationUuid) {
		StockValuation stockValuation = stockValuationService.get(stockValuationUuid.toString()).orElse(null);
		Map<String,Object> response = new HashMap<String,Object>();
		List<StockValuationResultDTO> items= new ArrayList<StockValuationResultDTO>();
		if(stockValuation != null) {
			// Mismatches are gathered before the update because their item ids drive the function
			// call and their result ids are what the response reports.
			items = getDataToAdjust(stockValuation);
			LOGGER.info("first result size: "+items.size());
			if(items != null && !items.isEmpty()) {
				items.forEach(item -> LOGGER.info(item.toString()));
				List<String> itemsStr = new ArrayList<String>();
				List<String> resultList = new ArrayList<String>();
				// Builds two parallel lists from the same rows: item ids for the database function
				// and result ids for the caller.
				items.forEach(item -> {
					itemsStr.add(item.getItem().toString());
					resultList.add(item.getResultUuid().toString());
				}); ;
				String strItems = String.join(",", itemsStr);
				LOGGER.info(strItems);
				int rows = updateStockValuationResult(stockValuation, strItems);
				LOGGER.info("Rows affected: "+rows);
				// Re-runs the mismatch query after the update only for logging. The response still
				// lists the result ids found before the update.
				items = getDataToAdjust(stockValuation);
				items.forEach(item -> LOGGER.info(item.toString()));
				LOGGER.info("new result size: "+items.size());
				response.put("isSuccess", true);
				response.put("message", "Toma de inventario ajustado.");
				response.put("resultUuid", resultList);
				
			}else {
				response.put("isSuccess", false);
				response.put("message", String.format("No se encontró desajuste en la toma de inventario con el Id: %s",stockValuationUuid.toString()));
			}
		}else 
		{
			response.put("isSuccess", false);
			response.put("message", String.format("No existe la toma de inventario con el Id: %s",stockValuationUuid.toString()));
		}
		return response;
	};

	
}
