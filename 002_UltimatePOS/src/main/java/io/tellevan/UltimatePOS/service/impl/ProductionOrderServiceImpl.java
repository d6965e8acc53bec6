/*
 * Creates production orders that turn recipe presentations into elaborated supplies, and lists
 * them in pages together with filter options. create runs validateBody first, then expands each
 * requested recipe into one parent item plus one supply item per kit component. Supplies are
 * costed from average costs when the enterprise config selects average costing, with IEPS and IVA
 * optionally applied. The order then goes to the batch service to produce stock, receives a folio,
 * is marked processed and is saved through the operation service. getAll reuses one Hibernate
 * criteria for a row count, the place and status filter lists, and the page rows.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.ProductionOrder;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.repository.ProductionOrderRepository;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.ProductionOrderService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductionOrderServiceImpl extends BaseServiceImpl implements ProductionOrderService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ProductionOrderServiceImpl.class.getName());
	/**
	 * These are keys of the response map returned by create and validateBody: IS_VALID holds a
	 * Boolean, and MESSAGE holds the reason when validation or processing fails.
	 */
	private static final String IS_VALID = "isValid";
	private static final String MESSAGE = "message";
	private static final Boolean TRUE = Boolean.TRUE;
	private static final Boolean FALSE = Boolean.FALSE;
	
	private ProductionOrderRepository productionOrderRepository;
	private EntityManager entityManager;
	private BatchService batchService;
	private FolioService folioService;
	private OperationService operationService;
	private PlaceService placeService;
	private PresentationService presentationService;
	private WarehouseService warehouseService;
	private AverageCostService averageCostService;
	private ConfigService configService;
		

	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	@Autowired
	public void setAverageCostService(AverageCostService averageCostService) {
		this.averageCostService = averageCostService;
	}

	@Autowired
	public void setProductionOrderRepository(ProductionOrderRepository productionOrderRepository) {
		this.productionOrderRepository = productionOrderRepository;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setBatchService(BatchService batchService) {
		this.batchService = batchService;
	}

	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}

	@Autowired
	public void setOperationService(OperationService operationService) {
		this.operationService = operationService;
	}

	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService = placeService;
	}

	@Autowired
	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}

	@Autowired
	public void setWarehouseService(WarehouseService warehouseService) {
		this.warehouseService = warehouseService;
	}

	@Override
	public void localForwarding(List<UUID> list) {
				
	}

	@Override
	public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
		 
		
	}
	
	/**
	 * When validation fails, the validateBody map is returned unchanged; on success the same map
	 * also gets the new order's uuid.
	 */
	@Transactional
	@Override
	public Map<String, Object> create(ProductionOrder body, Enterprise enterprise, OriginOperation origin) {
		Map<String, Object> response = validateBody(body, enterprise);
		if (!(Boolean) response.get(IS_VALID)){
			return response;
		}		
		Place place = placeService.get(body.getPlace().getUuid().toString()).orElse(null);
    	Warehouse warehouse = warehouseService.get(body.getWarehouse().getUuid().toString()).orElse(null);
    	Warehouse auxWarehouse = warehouseService.get(body.getAuxWarehouse().getUuid().toString()).orElse(null);
    	
    	// Supply taxes are applied only when the enterprise config enables them, and this is false
    	// when no place was found.
    	Boolean isTaxedSupplies = Objects.nonNull(place) ? configService.getApplySupplyTaxesOnProduction(place.getEnterprise().getUuid()) : false;
    	
    	
    	//Tipo de costeo de inventario
    	String inventory = Objects.nonNull(place) ? configService.getEnterpriceInvetoryControll(place.getEnterprise().getUuid()) : "FIFO";
    	// A null or empty setting falls back to FIFO. Only the exact AVERAGE_COST name turns on
    	// average costing; otherwise every supply cost below stays zero.
    	inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";
    	Boolean acOperations = inventory.equals(CostType.AVERAGE_COST.name());
    	
    	
		// A new order is built instead of saving the request body, so only the description, place,
		// warehouses and items of the body are carried over, with fresh uuids.
		ProductionOrder productionOrder = new ProductionOrder();
		productionOrder.setDescription(body.getDescription());
		productionOrder.setUuid(UUID.randomUUID());
		productionOrder.setPlace(place);
		productionOrder.setWarehouse(warehouse);
		productionOrder.setAuxWarehouse(auxWarehouse);
		productionOrder.setEnterprise(enterprise);
		productionOrder.setOwner(getOwner());
		productionOrder.setOrigin(origin);		
		// This collects the item uuid of each produced recipe; the list is passed to
		// adjustNegativeBatch after production.
		List<UUID> items = new ArrayList<>();		
		for (OperationItem opItem : body.getItems()) {
    		Presentation presentation = presentationService.get(opItem.getPresentation().getUuid().toString()).orElse(null);
    		items.add(presentation.getItem().getUuid());    		
    		// These are the item uuids of this recipe's ingredients, used as keys for the
    		// average-cost lookup.
    		List<UUID> itemsKitComponents = presentation.getKitComponents().stream().map(kitComponent -> kitComponent.getPresentation().getItem().getUuid()).collect(Collectors.toList());    		
    		opItem.setUuid(UUID.randomUUID());
    		opItem.setPresentation(presentation);
    		opItem.setDescription(presentation.getDescription());
    		opItem.setWaySale(WaySaleItem.ELABORATED_SUPPLY);
    		// The parent cost starts at zero and is summed from its supplies in the loop below.
    		opItem.setAverageCost(BigDecimal.ZERO);
    		//Invocar el metodo para calcular el costo promedio de los insumos
			Map<UUID, BigDecimal> averageCosts = null;
    		// The lookup runs only under average costing, so averageCosts stays null otherwise.
    		// The check inside the loop tests acOperations first, so the null map is never read.
    		if(acOperations){
    			averageCosts = averageCostService.findByItemsAndPlace(itemsKitComponents, place.getUuid()); 
    		}						
			for (Kit supply : presentation.getKitComponents()) {
				OperationItem opItemSupply = new OperationItem();
				UUID supplyItemUUID = supply.getPresentation().getItem().getUuid();
				BigDecimal totalMaybeTaxed = BigDecimal.ZERO;
				opItemSupply.setUuid(UUID.randomUUID());
				opItemSupply.setParentAccountItem(opItem);
				opItemSupply.setPresentation(supply.getPresentation());
				opItemSupply.setDescription(supply.getPresentation().getDescription());
				// The supply quantity is the produced quantity times the recipe quantity per unit,
				// rounded half-even to two decimals: 3 × 0.125 = 0.375 becomes 0.38.
				opItemSupply.setQuantity(opItem.getQuantity().multiply(supply.getQuantity()).setScale(2, RoundingMode.HALF_EVEN));				
				opItemSupply.setWaySale(WaySaleItem.SUPPLY);				
				// A supply with no average cost on record for this place is costed at zero.
				if (acOperations && averageCosts.keySet().contains(supplyItemUUID)) {
					if(isTaxedSupplies) {
			    		totalMaybeTaxed = applyIEPSandIVA(averageCosts.get(supplyItemUUID),
			    				Objects.nonNull(supply.getPresentation().getItem().getIeps()) ? supply.getPresentation().getItem().getIeps().getTaxrate() : null,
								Objects.nonNull(supply.getPresentation().getItem().getIva()) ? supply.getPresentation().getItem().getIva().getTaxrate() : null);
					}else {
						totalMaybeTaxed = averageCosts.get(supplyItemUUID);
					}				
				}else{
				  totalMaybeTaxed = BigDecimal.ZERO;
				}
				// The supply cost is set here and then added to the parent as cost × supply
				// quantity × the supply presentation's quantity: a cost of 2, quantity 0.38 and
				// presentation quantity 1 add 0.76.
				opItemSupply.setAverageCost(totalMaybeTaxed);
				/*Calcula el costo promedio del insumo en base a la cantidad de insumos*/
				opItem.setAverageCost(opItem.getAverageCost().add(opItemSupply.getAverageCost().multiply(opItemSupply.getQuantity().multiply(supply.getPresentation().getQuantity()))));								
				productionOrder.simpleAddItem(opItemSupply);
			}			
			opItem.setOperation(productionOrder);
			// The parent item is inserted at index 0 of the order's items, after its supplies have
			// been added.
			productionOrder.getItems().add(0, opItem);
		}
		// Stock is produced before the folio is consumed, and the status is set to PROCESSED
		// before saving. Only the two caught exception types become an invalid response with a
		// message; any other exception propagates out of the transactional method.
		try
		{
			batchService.produceElaboratedSupplies(productionOrder);
			productionOrder.setFolio(folioService.consumeFolio(place, TypeFolio.PRODUCTION_ORDER));
			productionOrder.setStatus(OperationStatus.PROCESSED);
			batchService.adjustNegativeBatch(warehouse,items);
			productionOrder = (ProductionOrder) operationService.save(productionOrder);
			response.put("uuid", productionOrder.getUuid().toString());
			response.put(IS_VALID, TRUE);			
		}
		catch (OperationAlreadyProcessedException | NonExistingWarehouse e) 
		{
			LOGGER.error(e.getMessage());	
			String message = e instanceof OperationAlreadyProcessedException ? "La operación ya ha sido procesada" :  "No existe warehouse" ;
			response.put(IS_VALID, FALSE);
			response.put(MESSAGE, message);
		}		
		return response;
	}
	
	/**
	 * The price is multiplied by (1 + IEPS) and (1 + IVA), skipping any missing rate, and rounded
	 * half-even to nine decimals: 10 with rates 0.08 and 0.16 gives 10 × 1.08 × 1.16 =
	 * 12.528000000. A null price yields zero.
	 */
	public BigDecimal applyIEPSandIVA(BigDecimal price, BigDecimal ieps, BigDecimal iva) {
		if (Objects.isNull(price)) {
			return BigDecimal.ZERO;
		}
		
		BigDecimal multiplyIEPS = (Objects.nonNull(ieps)) ? BigDecimal.ONE.add(ieps) : BigDecimal.ONE;
		
		BigDecimal multiplyIVA = (Objects.nonNull(iva)) ? BigDecimal.ONE.add(iva) : BigDecimal.ONE;
		
		return price.multiply(multiplyIEPS).multiply(multiplyIVA).setScale(9, RoundingMode.HALF_EVEN);
	}

	
	@Override
	public Optional<ProductionOrder> get(UUID uuid) {
		return productionOrderRepository.findById(uuid);
	}

	/**
	 * Results are always limited to the given enterprise and the current owner. One criteria
	 * object serves four queries, so every restriction added here applies to all of them, and each
	 * projection and result transformer must be replaced before the next list call.
	 */
	@Override
	public PagePos<Map<String, Object>> getAll(int pageNumber, int pageSize, SearchMovementOperationDTO filters,
			Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(ProductionOrder.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.add(Restrictions.eq("owner", getOwner()));
		// A left join keeps orders without a place in the results; their place projection is null.
		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);

		// Proyectores
		ProjectionList pjList =  Projections.projectionList();
		pjList.add(Projections.property("uuid").as("uuid"))
		.add(Projections.property("folio").as("folio"))
		.add(Projections.property("status").as("status"));
		pjList.add(Projections.property("place.name").as("place"))
		.add(Projections.property("description").as("description"))
		.add(Projections.property("audit.createdOn").as("createdOn"));

		List<OperationStatus> statusList = new ArrayList<>();		
		StatusDTO statusDTO = filters.getStatus();		
		List<String> descriptionList = filters.getDescriptionsList();
		List<String> folioList = filters.getFoliosList();

		// Only the first folio and the first description in their lists are used, each matched as
		// a case-insensitive substring.
		if(folioList!=null && !folioList.isEmpty()){
			String folioToSearch = folioList.get(0);
			criteria.add(Restrictions.ilike("folio", "%" + folioToSearch + "%"));
		}

		if(descriptionList!=null && !descriptionList.isEmpty()) {
			String descriptionToSearch = descriptionList.get(0);
			criteria.add(Restrictions.ilike("description", "%" + descriptionToSearch + "%"));
		}

		if(filters.getPlaceList() != null && !filters.getPlaceList().isEmpty()){

			List<UUID> uuids = new ArrayList<>();
			// Place ids must be UUID strings; an invalid one throws from UUID.fromString.
			filters.getPlaceList().forEach(pl -> uuids.add(UUID.fromString(pl)));
			criteria.add(Restrictions.in("place.uuid", uuids));
		}

		// The start date is inclusive and the end date is exclusive.
		if(filters.getStartDate() != null){
			criteria.add(Restrictions.ge("audit.createdOn", filters.getStartDate()));
		}
		
		if(filters.getEndDate() != null) {	
			criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));
		}

		// PROCESSED is the only status read from the DTO; when it is not set, no status
		// restriction is added.
		if (statusDTO != null) {
			if(statusDTO.isPROCESSED()){
				statusList.add(OperationStatus.PROCESSED);
			}
		}

		if (statusList.size() > 0){
			criteria.add(Restrictions.in("status", statusList));
		}

		criteria.setProjection(Projections.rowCount());
		Long count = (Long) criteria.uniqueResult();

		Long numPages;
		// The page count is rounded up: 25 rows with page size 10 give 3 pages. A page size of
		// zero throws ArithmeticException.
		if ((count % pageSize) == 0) {
			numPages = ((count / pageSize));
		} else {
			numPages = ((count / pageSize) + 1);
		}

		int initPage = (pageNumber * pageSize);
		
		//Filters
		Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();
		//Descriptions Filters
		List<Map<String, Object>> descriptionsFil = new ArrayList<>() ;
		// The descriptions and folios lists go into the filters empty, and nothing below fills
		// them.
		filtersOut.put("descriptions", descriptionsFil);
		
		criteria.setProjection(null);

		//Folio Filter
		List<Map<String, Object>> foliosFil = new ArrayList<>();
		filtersOut.put("folios", foliosFil);
		
		criteria.setProjection(null);

		//Place Filter
		List<Map<String, Object>> places = new ArrayList<>() ;
		// This lists each distinct place uuid with its name among all matching orders as place
		// filter options; paging is not set yet, so the list is not cut to one page.
		criteria.setProjection(
				Projections.projectionList()
						.add(Projections.distinct(Projections.property("place.uuid").as("key") ) )
						.add(Projections.property("place.name").as("name")  )
		);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		places = criteria.list();
		filtersOut.put("places", places);

		criteria.setProjection(null);

		//Status Filter
		List<Map<String, Object>> status = new ArrayList<>() ;
		// Statuses are listed the same way, with key and name both holding the status value.
		criteria.setProjection(
				Projections.projectionList()
						.add(Projections.distinct(Projections.property("status").as("key") ) )
						.add(Projections.property("status").as("name")  )
		);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		status = criteria.list();
		filtersOut.put("status", status);

		criteria.setProjection(null);
		// Paging and ordering are set only after the filter lists have been read, so those lists
		// cover every match.
		criteria.setMaxResults(pageSize);
		criteria.setFirstResult(initPage);
		criteria.setProjection(null);
		// The row projection and map transformer are applied again, so each row is a map keyed by
		// the aliases set in pjList.
		criteria.addOrder(Order.desc("audit.createdOn")).setProjection(pjList).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> data = new ArrayList<>();
		data = criteria.list();
		PagePos<Map<String, Object>> page = new PagePos<>();
		// Filters are attached only when there are matches; an empty result gets an empty list and
		// no filter map.
		if (count != 0) {
			page.setRequest(data);
			page.setFilters(filtersOut);
		} else {
			page.setRequest(new ArrayList<>(0));
		}

		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;	

	}

	/**
	 * The checks run in order, and the first failure returns with isValid false and a message. The
	 * place must be given and found, and the entry and exit warehouses must be given and found
	 * within that place. There must be at least one item, and each item needs a presentation of
	 * this enterprise that is a non-default RECIPE with kit components, plus a quantity.
	 */
	@Override
	public Map<String, Object> validateBody(ProductionOrder body, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>(); 
				
		if(body.getPlace() == null || body.getPlace().getUuid() == null) {
			response.put("isValid", false); 
			response.put("message", "La sucursal es requerida"); 
			return response; 
		}
		
    	Place place = this.placeService.get(body.getPlace().getUuid().toString()).orElse(null);
    	if(place == null) {
    		response.put(IS_VALID, false);
			response.put(MESSAGE, String.format("No se encontró sucursal con el id %s ", body.getPlace().getUuid().toString())); 
			return response;
    	}
    	
    	if(body.getWarehouse() == null || body.getWarehouse().getUuid() == null) {
			response.put(IS_VALID, false); 
			response.put(MESSAGE, "El almacén de entrada es requerido"); 
			return response; 
		}		
    	// The warehouse is looked up by place, so one that belongs to another place fails here
    	// even though it exists.
    	Warehouse warehouse = this.warehouseService.getByPlace(body.getWarehouse().getUuid(), place.getUuid().toString()).orElse(null);
    	if(warehouse == null) {
    		response.put(IS_VALID, false); 
			response.put(MESSAGE, String.format("No se encontró el almacén de entrada con el Id %s en la sucursal seleccionada", body.getWarehouse().getUuid().toString()));
			return response;    			
    	}

    	if(body.getAuxWarehouse() == null || body.getAuxWarehouse().getUuid() == null) {
			response.put(IS_VALID, false); 
			response.put(MESSAGE, "El almacén de salida es requerido"); 
			return response; 
		}		
    	warehouse = this.warehouseService.getByPlace(body.getAuxWarehouse().getUuid(), place.getUuid().toString()).orElse(null);
    	if(warehouse == null) {
    		response.put(IS_VALID, false); 
			response.put(MESSAGE, String.format("No se encontró el almacén de salida con el Id %s en la sucursal seleccionada", body.getAuxWarehouse().getUuid().toString()));
			return response;    			
    	}
    	warehouse = null;
    	place = null;
    	
    	if(body.getItems() == null || body.getItems().isEmpty()) {
    		response.put(IS_VALID, false);
    		response.put(MESSAGE, "Al menos un insumo a elaborar es requerido");
    		return response;    		
    	}    	
    	
    	for (OperationItem item : body.getItems()) {
    		Presentation presentation = this.presentationService.getPresentationByUuidAndEnterprise(item.getPresentation().getUuid(), enterprise);
    		
    		if(presentation == null) {
    			response.put(IS_VALID, false);    		
        		response.put(MESSAGE, String.format("No se encontró insumo el Id %s ", item.getPresentation().getUuid().toString()));
    			return response;
			}
    		
    		if(!presentation.getPresentationType().equals(PresentationType.RECIPE)) {
    			response.put(IS_VALID, false);    		
        		response.put(MESSAGE, "La presentación no es un insumo elaborado");
    			return response;
    		}
    		
    		if(presentation.getIsDefault()) {
    			response.put(IS_VALID, false);    		
        		response.put(MESSAGE, "La receta no es valida");
    			return response;
    		}
    		
    		if(presentation.getKitComponents() == null || presentation.getKitComponents().size() == 0) {
    			response.put(IS_VALID, false);    		
        		response.put(MESSAGE, "La receta no tiene ingredientes");
    			return response;
    		}
    		
    		presentation = null;
    		
    		if(item.getQuantity() == null) {
    			response.put(IS_VALID, false);    		
        		response.put(MESSAGE, "La cantidad del insumo es requerida");
    			return response;
    		}
    		
    		if(item.getQuantity().compareTo(BigDecimal.ONE) == -1) {
    			response.put(IS_VALID, false);    		
        		response.put(MESSAGE, "La cantidad del insumo debe ser mayor a cero");
    			return response;
    		}  		
		}
		
		response.put(IS_VALID, true);
		return response;
	}
	
}
