/*
 * Manages stock valuations: paged listing with filter options, saving, and generating a valuation
 * from user counts. The listing reuses one Hibernate Criteria, first to count rows, then for
 * several option projections, then for the page itself. Generation first scales each counted line
 * and passes its variance to the batch service. It then asks database functions for system stock,
 * either from the latest earlier valuation of the warehouse or from the whole movement history. It
 * copies matched prices onto the user lines, attaches the system lines and saves everything in one
 * transaction.
 */
package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.stock.domain.StockValuationType;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.repository.StockValuationRepository;
import io.tellevan.UltimatePOS.stock.service.StockValuationService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.RoundingMode;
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
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean that reads data through the repository and also through a Hibernate Session
 * unwrapped from the JPA EntityManager, for Criteria queries and native SQL calls.
 */
@Service
public class StockValuationServiceImpl extends BaseServiceImpl  implements StockValuationService {
	
	/**
	 * Injected through its setter; used for id lookups, findAll and every save.
	 */
	private StockValuationRepository stockValuationRepository;
	/**
	 * Concrete FIFO batch service; it receives one stock-valuation movement per counted line in
	 * generateStockValuation.
	 */
	private BatchServiceFifoImpl batchService;

	/**
	 * Unwrapped to a Hibernate Session whenever Criteria or native SQL queries are needed.
	 */
	@Autowired
	private EntityManager entityManager;

	public StockValuationRepository getStockValuationRepository() {
		return stockValuationRepository;
	}
	@Autowired
	public void setStockValuationRepository(StockValuationRepository stockValuationRepository) {
		this.stockValuationRepository = stockValuationRepository;
	}
	@Autowired
	public void setBatchService(BatchServiceFifoImpl batchService) {
		this.batchService = batchService;
	}

	/**
	 * Builds a page of user-entered, non-deleted valuations for one enterprise, plus lists of
	 * distinct folios, places, warehouses and users that match the same restrictions. pageNumber
	 * is zero-based, and PageSize must not be zero, because the page-count arithmetic divides by
	 * it.
	 */
	@Override
 	public PagePos<StockValuation> findAllPaginableFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		Session session = entityManager.unwrap(Session.class);
		// The warehouse alias lets the restriction and the projection below use warehouse.uuid.
		// The outer join keeps valuations that have no warehouse.
		Criteria crit = session.createCriteria(StockValuation.class).createAlias("warehouse","warehouse", JoinType.LEFT_OUTER_JOIN);
		
		Map<String, List<Map<String, Object>>> filters = new HashMap<String, List<Map<String, Object>>>();

		// Dates must be ISO local date-time text with a T separator, or parse throws. The start
		// bound is inclusive and the end bound is exclusive.
		if(filtros.get("startDate") != null && !StringUtils.isEmpty((String) filtros.get("startDate"))){
			LocalDateTime startDate = LocalDateTime.parse((String) filtros.get("startDate"));
			if(startDate != null){
				crit.add(Restrictions.ge("date", startDate));
			}
		}
		if(filtros.get("endDate") != null && !StringUtils.isEmpty((String) filtros.get("endDate"))){
			LocalDateTime endDate = LocalDateTime.parse((String) filtros.get("endDate"));
			if(endDate != null){
				crit.add(Restrictions.lt("date", endDate));
			}
		}
		String folio = (String) filtros.get("folio");
		List<String> foliosList = (List<String>) filtros.get("foliosList");
		String enterprise = (String) filtros.get("enterprise");
		// The enterprise entry is required: a missing value or text that is not a UUID makes
		// UUID.fromString throw before any query runs.
		UUID enterpriseUUID = UUID.fromString(enterprise);
		List<String> placeList = (List<String>) filtros.get("placeList");
		List<String> userList = (List<String>) filtros.get("userList");
		List<String> warehouseList = (List<String>) filtros.get("warehouseList");
		// The incoming id strings are turned into UUIDs so the in-restrictions compare against the
		// UUID-typed properties. An entry that is not a valid UUID throws here.
		List<UUID> places = new ArrayList<>();
		List<UUID> users = new ArrayList<>();
		List<UUID> warehouses = new ArrayList<>();
		if(placeList != null){
			for(String uuid : placeList){
				places.add(UUID.fromString(uuid));
			}
		}
		if(userList != null){
			for(String uuid : userList){
				users.add(UUID.fromString(uuid));
			}
		}
		if(warehouseList != null){
			for(String uuid : warehouseList){
				warehouses.add(UUID.fromString(uuid));
			}
		}
		
		// Only the first folio in the list is used, as a case-insensitive match anywhere inside
		// the folio.
		if(foliosList != null && !foliosList.isEmpty()){
			String folioText = foliosList.get(0);
			crit.add(Restrictions.ilike("folio", folioText, MatchMode.ANYWHERE));
		}
		
		if(places != null && !places.isEmpty()){
			crit.add(Restrictions.in("place", places));
		}
		if(users != null && !users.isEmpty()){
			crit.add(Restrictions.in("user", users));
		}
		if(warehouses != null && !warehouses.isEmpty()){
			crit.add(Restrictions.in("warehouse.uuid", warehouses));
		}
		
		// Every restriction must be added before the count, because the same Criteria object then
		// serves the option projections and the page query.
		crit.add(Restrictions.eq("valuationType", StockValuationType.USER));
		crit.add(Restrictions.eq("delete", Boolean.FALSE));
		crit.add(Restrictions.eq("enterprise", enterpriseUUID));
		
		// numPages is the ceiling of count over PageSize. For example, 25 rows at 10 per page
		// gives 25 % 10 = 5, so 2 + 1 = 3 pages; 20 rows gives exactly 2.
		Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		if (count % PageSize == 0) {
			numPages = count / PageSize;
		} else {
			numPages = count / PageSize + 1;
		}
		
		
		// The row offset is pageNumber times PageSize, so page 2 of size 10 starts at row 20.
		int initPage = pageNumber * PageSize;
		
		
		// Each projection list replaces the previous one on the shared Criteria.
		// ALIAS_TO_ENTITY_MAP turns every row into a map with the keys key and name. The distinct
		// marker applies to the whole selected row, so the options are distinct key/name pairs.
		// Paging is not set yet, so the options cover all matching rows, not just the current
		// page.
		List<Map<String, Object>> folios = new ArrayList<>();
		crit.setProjection(Projections.projectionList()
		.add(Projections.distinct(Projections.property("folio").as("key")))
		.add(Projections.property("folio").as("name")));
		
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		folios = crit.list();
		filters.put("folios", folios);
		
		List<Map<String, Object>> placeOrigin = new ArrayList<>();
		crit.setProjection(Projections.projectionList()
		.add(Projections.distinct(Projections.property("place").as("key")))
		.add(Projections.property("placeName").as("name")));
		
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		placeOrigin = crit.list();
		filters.put("placeOrigin", placeOrigin);
		
		List<Map<String, Object>> warehouse = new ArrayList<>();
		// The key comes through the warehouse alias, while the display name is read from the
		// valuation's own stckName property.
		crit.setProjection(Projections.projectionList()
		.add(Projections.distinct(Projections.property("warehouse.uuid").as("key")))
		.add(Projections.property("stckName").as("name")));
		
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		warehouse = crit.list();
		filters.put("warehouse", warehouse);
		
		List<Map<String, Object>> usersIn = new ArrayList<>();
		crit.setProjection(Projections.projectionList()
		.add(Projections.distinct(Projections.property("user").as("key")))
		.add(Projections.property("userName").as("name")));
		
		crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		usersIn = crit.list();
		filters.put("users", usersIn);
		
		
		// Clearing the projection brings back full entity rows. DISTINCT_ROOT_ENTITY overrides the
		// ROOT_ENTITY set just before and removes duplicate roots that a join can produce.
		crit.setProjection(null);
		crit.setResultTransformer(Criteria.ROOT_ENTITY);
		crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		crit.addOrder(Order.desc("date"));
		crit.setFirstResult(initPage);
		crit.setMaxResults(PageSize);
		
		// When nothing matches, the page gets an empty list and zero totals and carries no filters
		// map.
		if (count != 0) {
			PagePos<StockValuation> page = new PagePos<>();
			List<StockValuation> results = crit.list();
			page.setRequest(results);
			page.setFilters(filters);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<StockValuation> page = new PagePos<>();
			page.setRequest(new ArrayList<StockValuation>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}
	@Override
	public Optional<StockValuation> get(String id) {
		// The id must be UUID text; anything else makes UUID.fromString throw.
		return this.stockValuationRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<StockValuation> getAll() {
		return this.stockValuationRepository.findAll();
	}

	@Override
	public void delete(String id) {

	}

	/**
	 * Gives a random UUID to the valuation and to each result line that lacks one, and keeps ids
	 * that are already set. The result collection must not be null, or the loop fails.
	 */
	@Override
	public StockValuation save(StockValuation entity) {
		if(entity.getUuid() == null){
			entity.setUuid(UUID.randomUUID());
		}
		for(StockValuationResult element : entity.getStockValuationResult()){
			if(element.getUuid() == null){
				element.setUuid(UUID.randomUUID());
			}
		}
		return stockValuationRepository.save(entity);
	}

	/**
	 * Runs in one transaction that rolls back on ErrorExceptionRollback, so the batch movements
	 * posted per line and the final save succeed or fail together. The warehouse, its UUID, the
	 * enterprise and the date must be set, and each line needs an item and both amounts.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
	public StockValuation generateStockValuation(StockValuation stockValuation) throws ErrorExceptionRollback {
		// The valuation always gets a fresh UUID, replacing any given id. It has to be set before
		// the loop, because the batch service receives it as the movement reference.
		stockValuation.setUuid(UUID.randomUUID());

 		String warehouse = stockValuation.getWarehouse().getUuid().toString();
		StringBuilder strBuilder = new StringBuilder();
		// Each user line is scaled to three decimals with banker's rounding before the variance is
		// taken. For example, physical 10.0005 becomes 10.000, theoretical 12.25 becomes 12.250,
		// and the variance is 10.000 - 12.250 = -2.250.
		for(StockValuationResult result : stockValuation.getStockValuationResult()){
			result.setUuid(UUID.randomUUID());
			result.setStockValuation(stockValuation);
			result.setValuationType(StockValuationType.USER);
			result.setPhysicalAmount(result.getPhysicalAmount().setScale(3, RoundingMode.HALF_EVEN));
			result.setTheoreticalAmount(result.getTheoreticalAmount().setScale(3, RoundingMode.HALF_EVEN));
			result.setVariance(result.getPhysicalAmount().subtract(result.getTheoreticalAmount()).setScale(3, RoundingMode.HALF_EVEN));
			// The batch service receives the warehouse, item, description, variance, valuation id,
			// movement type, date, theoretical amount and the line itself. Any
			// ErrorExceptionRollback it throws aborts the whole generation.
			this.batchService.processItemStockValuation(warehouse, result.getItem().toString(), result.getItemDescription(), result.getVariance(), stockValuation.getUuid().toString(), BatchMovementType.STOCKVALUATION, stockValuation.getDate(), result.getTheoreticalAmount(), result);
			// Builds a comma-separated list of the counted item ids, which the SQL functions
			// receive as itemsList.
			strBuilder.append(",");
			strBuilder.append(result.getItem().toString());
		}
		// substring(1) drops the leading comma. With no result lines the builder is empty and
		// substring throws StringIndexOutOfBoundsException.
		String itemsList = strBuilder.toString().substring(1);

		LocalDateTime exerciseDate =stockValuation.getDate();
 		// The reference is the latest non-deleted valuation of the same warehouse dated at or
 		// before this one. Its presence decides which pair of database functions is called.
 		StockValuation stockValuationOrigin = this.getLastStockValuation(stockValuation.getWarehouse(), exerciseDate);
 		String emptyValue = "";

        List<StockValuationResult> forSystem;
        List<StockValuationResult> forMatch;
 		// Without an earlier valuation, stock is computed from the beginning of the movement history
 		if(stockValuationOrigin == null){
 			 // Both functions get the same parameters: a start date far in the past to cover all
 			 // history, this valuation's date as the end, empty strings for typeOf and
 			 // categoriesList, and the counted items. The SQL aliases match StockValuationResult
 			 // properties, so AliasToBeanResultTransformer fills the beans. Each function's stock
 			 // column goes into both physicalAmount and theoreticalAmount, and its price column
 			 // into both prices.
 			 String consultaSystem  = "select description as itemDescription, item as item, category as category, category_name as categoryName, total_stock as physicalAmount"
					+ ", total_stock as theoreticalAmount, price_actually as theoreticalPrice, price_actually as physicalPrice from get_movement_stock_different_between_date(" + ":warehouse ," + " :startDate," + " :endDate," + " :typeOf," + " :categoriesList," +  " :itemsList," + " :ownerUuid);";
	 		forSystem = entityManager.unwrap(Session.class).createSQLQuery(consultaSystem).
	 				addScalar("itemDescription", StandardBasicTypes.STRING).
	 				addScalar("item", StandardBasicTypes.UUID_CHAR).
	 				addScalar("category", StandardBasicTypes.UUID_CHAR).
	 				addScalar("categoryName", StandardBasicTypes.STRING).
	 				addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL).
	 				addScalar("theoreticalAmount", StandardBasicTypes.BIG_DECIMAL).
	 				addScalar("theoreticalPrice", StandardBasicTypes.BIG_DECIMAL).
	 				addScalar("physicalPrice", StandardBasicTypes.BIG_DECIMAL).
	 				setResultTransformer(new AliasToBeanResultTransformer(StockValuationResult.class)).
	 				setParameter("warehouse", warehouse).
	 				setParameter("startDate", LocalDateTime.parse("1800-01-01T01:01:01")).
	 				setParameter("endDate", stockValuation.getDate()).
	 				setParameter("typeOf", emptyValue).
	 				setParameter("categoriesList", emptyValue).
	 				setParameter("itemsList", itemsList).
	 				setParameter("ownerUuid", stockValuation.getEnterprise().toString() ).getResultList();
	 			
	 	   	
	        String consultaUser  = "select description as itemDescription, item as item, category as category, category_name as categoryName, total_stock as physicalAmount"
			+ ", total_stock as theoreticalAmount, price_actually as theoreticalPrice, price_actually as physicalPrice from get_movement_stock_between_date(" + ":warehouse ," + " :startDate," + " :endDate," + " :typeOf," + " :categoriesList," +  " :itemsList," + " :ownerUuid);";
		 	forMatch = entityManager.unwrap(Session.class).createSQLQuery(consultaUser).
		 			addScalar("itemDescription", StandardBasicTypes.STRING).
		 			addScalar("item", StandardBasicTypes.UUID_CHAR).
		 			addScalar("category", StandardBasicTypes.UUID_CHAR).
		 			addScalar("categoryName", StandardBasicTypes.STRING).
		 			addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL).
		 			addScalar("theoreticalAmount", StandardBasicTypes.BIG_DECIMAL).
		 			addScalar("theoreticalPrice", StandardBasicTypes.BIG_DECIMAL).
		 			addScalar("physicalPrice", StandardBasicTypes.BIG_DECIMAL).
		 			setResultTransformer(new AliasToBeanResultTransformer(StockValuationResult.class)).
		 			setParameter("warehouse", warehouse).
		 			setParameter("startDate", LocalDateTime.parse("1800-01-01T01:01:01")).
		 			setParameter("endDate", stockValuation.getDate()).
		 			setParameter("typeOf", emptyValue).
		 			setParameter("categoriesList", emptyValue).
		 			setParameter("itemsList", itemsList).
		 			setParameter("ownerUuid", stockValuation.getEnterprise().toString() ).getResultList();

 		} else{
 			// The reference variants take the earlier valuation's id and date plus this
 			// valuation's date as exerciseDate. Their parameter order differs from the functions
 			// in the other branch.
 			String stockValuationUuid = stockValuationOrigin.getUuid().toString();
 			LocalDateTime stockValuationDate = stockValuationOrigin.getDate();

 			 String consultaSystem  = "select item_description as itemDescription, item_uuid as item, item_category as category, item_category_name as categoryName, total_stock_amount as physicalAmount"
					+ ", total_stock_amount as theoreticalAmount, price_current_stock as theoreticalPrice, price_current_stock as physicalPrice from get_movement_stock_different_between_date_and_reference_stock_valuation(" + ":stockValuation," + " :warehouse," + " :typeOf ," + " :stockValuationDate," + " :exerciseDate," +  " :itemsList," +  " :categoriesList," +  " :ownerUuid);";
	         forSystem = entityManager.unwrap(Session.class).createSQLQuery(consultaSystem).
	 				addScalar("itemDescription", StandardBasicTypes.STRING).
	 				addScalar("item", StandardBasicTypes.UUID_CHAR).
	 				addScalar("category", StandardBasicTypes.UUID_CHAR).
	 				addScalar("categoryName", StandardBasicTypes.STRING).
	 				addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL).
	 				addScalar("theoreticalAmount", StandardBasicTypes.BIG_DECIMAL).
	 				addScalar("theoreticalPrice", StandardBasicTypes.BIG_DECIMAL).
	 				addScalar("physicalPrice", StandardBasicTypes.BIG_DECIMAL).
	 				setResultTransformer(new AliasToBeanResultTransformer(StockValuationResult.class)).
	 				setParameter("stockValuation", stockValuationUuid).
	 				setParameter("warehouse", warehouse).
	 				setParameter("typeOf", emptyValue).
	 				setParameter("stockValuationDate", stockValuationDate).
	 				setParameter("exerciseDate", exerciseDate).
	 				setParameter("itemsList", itemsList).
	 				setParameter("categoriesList", emptyValue).
	 				setParameter("ownerUuid", stockValuation.getEnterprise().toString()).getResultList();
	 			
	 	   	
	        String consultaUser  = "select item_description as itemDescription, item_uuid as item, item_category as category, item_category_name as categoryName, total_stock_amount as physicalAmount"
			+ ", total_stock_amount as theoreticalAmount, price_current_stock as theoreticalPrice, price_current_stock as physicalPrice from get_movement_stock_between_date_and_reference_stock_valuation(" + ":stockValuation," + " :warehouse," + " :typeOf ," + " :stockValuationDate," + " :exerciseDate," +  " :itemsList," +  " :categoriesList," + " :ownerUuid);";
		 	forMatch = entityManager.unwrap(Session.class).createSQLQuery(consultaUser).
		 			addScalar("itemDescription", StandardBasicTypes.STRING).
		 			addScalar("item", StandardBasicTypes.UUID_CHAR).
		 			addScalar("category", StandardBasicTypes.UUID_CHAR).
		 			addScalar("categoryName", StandardBasicTypes.STRING).
		 			addScalar("physicalAmount", StandardBasicTypes.BIG_DECIMAL).
		 			addScalar("theoreticalAmount", StandardBasicTypes.BIG_DECIMAL).
		 			addScalar("theoreticalPrice", StandardBasicTypes.BIG_DECIMAL).
		 			addScalar("physicalPrice", StandardBasicTypes.BIG_DECIMAL).
		 			setResultTransformer(new AliasToBeanResultTransformer(StockValuationResult.class)).
		 			setParameter("stockValuation", stockValuationUuid).
		 			setParameter("warehouse", warehouse).
		 			setParameter("typeOf", emptyValue).
		 			setParameter("stockValuationDate", stockValuationDate).
		 			setParameter("exerciseDate", exerciseDate).
		 			setParameter("itemsList", itemsList).
		 			setParameter("categoriesList", emptyValue).
		 			setParameter("ownerUuid", stockValuation.getEnterprise().toString()).getResultList();
 		}
 		
 		
 		// Each user line takes physicalPrice from the first matching forMatch row for the same
 		// item. variancePrice is then that price minus the line's own theoreticalPrice; for
 		// example, 12.50 - 11.00 = 1.50. Lines without a match keep their prices and get no
 		// variancePrice. A null theoreticalPrice on a matched line throws.
 		for(StockValuationResult stockValuationResult : stockValuation.getStockValuationResult() ){
 			for(StockValuationResult stockValuationMatch : forMatch){
 				if(stockValuationResult.getItem().equals(stockValuationMatch.getItem())){
 					stockValuationResult.setPhysicalPrice(stockValuationMatch.getPhysicalPrice());
 					stockValuationResult.setVariancePrice(stockValuationResult.getPhysicalPrice().subtract(stockValuationResult.getTheoreticalPrice()));
 					break;
 				}
 			}
 		}
 		

 		// System lines get new ids and the SYSTEM type and are added to the same valuation. Unlike
 		// user lines, they are not rescaled and are not sent to the batch service.
 		for(StockValuationResult stockValuationResult : forSystem){
 			stockValuationResult.setUuid(UUID.randomUUID());
 			stockValuationResult.setValuationType(StockValuationType.SYSTEM);
 			stockValuation.addStockValuationResult(stockValuationResult);
 		}
 		
 		// save finds every id already assigned and only persists the valuation together with its
 		// user and system lines.
 		stockValuation = this.save(stockValuation);

 		return stockValuation;
	}
	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}

	/**
	 * Returns the newest non-deleted valuation of the warehouse dated at or before the given date,
	 * or null if there is none. Neither valuation type nor enterprise is filtered.
	 */
	@Override
	public StockValuation getLastStockValuation(Warehouse warehouse, LocalDateTime date) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(StockValuation.class)
				.add(Restrictions.eq("warehouse", warehouse))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.add(Restrictions.le("date", date))
				.addOrder(Order.desc("date"))
				.setMaxResults(1);
		
		StockValuation stockValuation = (StockValuation) criteria.uniqueResult();
		return stockValuation;
	}
	/**
	 * Selects non-deleted valuations of the warehouse dated at or after the given date. The
	 * descending order means the single row returned is the latest of them, not the one closest to
	 * the date. Returns null if none exists.
	 */
	@Override
	public StockValuation getStockValuationAfter(Warehouse warehouse, LocalDateTime date) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(StockValuation.class)
				.add(Restrictions.eq("warehouse", warehouse))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.add(Restrictions.ge("date", date))
				.addOrder(Order.desc("date"))
				.setMaxResults(1);
		
		StockValuation stockValuation = (StockValuation) criteria.uniqueResult();
		return stockValuation;
	}
	/**
	 * Persists the entity exactly as received, with no id assignment for it or its lines, unlike
	 * save.
	 */
	@Override
	public StockValuation saveObjectFromMessage(StockValuation entity) {
		return stockValuationRepository.save(entity); 
	}

}
