/*
 * Manages internal transfer orders, which move stock between two warehouses of the same place
 * within an enterprise. Every create, update and process call first runs validateBody and returns
 * its map unchanged on failure; results are maps with an isValid flag, a message on failure and a
 * uuid on success. An order created here starts in CREATE status, can then be edited by update or
 * moved to CANCEL by cancel, while process builds a new order and moves stock in one transaction,
 * ending in PROCESSED. The get methods and getAll only return orders whose isInternal flag is
 * true, and getAll pages them with Hibernate Criteria queries and filter option lists.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.repository.TransferOrderRepository;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.InternalTransferOrderService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Owner scoping uses getOwner, which is not declared in this class and so comes from the inherited
 * hierarchy; create and process stamp it on new orders and getAll filters by it.
 */
@Service
public class InternalTransferOrderServiceImpl extends BaseServiceImpl implements InternalTransferOrderService
{
    /**
     * Keys shared by every response map; callers unbox response.get(IS_VALID) with a Boolean cast,
     * so a map lacking this key would throw NullPointerException on the negation.
     */
    private static final String IS_VALID = "isValid";
    private static final String MESSAGE = "message";
    
    private TransferOrderRepository transferOrderRepository;
    /**
     * Only getAll uses the EntityManager, unwrapping it to a Hibernate Session to build Criteria
     * queries.
     */
    private EntityManager entityManager;
    private BatchService batchService;
    private ConfigService configService;
    private FolioService folioService;
    private OperationService operationService;
    private OperationItemService operationItemService;
    private PlaceService placeService;
    private PresentationService presentationService;
    private WarehouseService warehouseService;
    
    
    @Autowired
    public void setTransferOrderRepository(TransferOrderRepository transferOrderRepository)
    {
        this.transferOrderRepository = transferOrderRepository;
    }
    
    
    @Autowired
    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }
    
    
    @Autowired
    public void setBatchService(BatchService batchService)
    {
        this.batchService = batchService;
    }
    
    
    @Autowired
    public void setConfigService(ConfigService configService)
    {
        this.configService = configService;
    }
    
    
    @Autowired
    public void setFolioService(FolioService folioService)
    {
        this.folioService = folioService;
    }
    
    
    @Autowired
    public void setOperationService(OperationService operationService)
    {
        this.operationService = operationService;
    }
    
    
    @Autowired
    public void setOperationItemService(OperationItemService operationItemService)
    {
        this.operationItemService = operationItemService;
    }
    
    
    @Autowired
    public void setPlaceService(PlaceService placeService)
    {
        this.placeService = placeService;
    }
    
    
    @Autowired
    public void setPresentationService(PresentationService presentationService)
    {
        this.presentationService = presentationService;
    }
    
    
    @Autowired
    public void setWarehouseService(WarehouseService warehouseService)
    {
        this.warehouseService = warehouseService;
    }
    
    
    @Override
    public void localForwarding(List<UUID> placesID)
    {
    }
    
    
    @Override
    public void cloudForwarding(List<UUID> placesID, Enterprise enterprise, Place origin)
    {
    }
    
    
    /**
     * A stored order whose isInternal is null or false is treated as absent, because
     * Boolean.TRUE.equals returns false for both, so callers cannot tell it apart from a missing
     * order.
     */
    @Override
    public TransferOrder getForReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise)
    {
        var operation = this.transferOrderRepository.getForReadByUuidAndEnterprise(uuid, enterprise);
        if (operation != null && Boolean.TRUE.equals(operation.getIsInternal()))
        {
            return operation;
        }
        else
        {
            return null;
        }
    }
    
    
    /**
     * Same internal-only filter as the read variant, but via the repository's update lookup;
     * update and cancel both load through this before changing the order.
     */
    @Override
    public TransferOrder getForUpdateByUuid(UUID uuid, Enterprise enterprise)
    {
        var operation = this.transferOrderRepository.getForUpdateByUuidAndEnterprise(uuid, enterprise);
        if (operation != null && Boolean.TRUE.equals(operation.getIsInternal()))
        {
            return operation;
        }
        else
        {
            return null;
        }
    }
    
    
    @Override
    public Map<String, Object> receiveTransferOrder(Operation order, Enterprise enterprise, Warehouse warehouse)
    {
        return null;
    }
    
    
    @Override
    public Map<String, Object> validateBody(TransferOrder body, Enterprise enterprise)
    {
        // The map returned by the description check is reused as the response for every later
        // check, so each failure only overwrites isValid and message on it.
        var response = StringsUtils.validateVariables(body.getDescription(), false, "Descripci\u00f3n");
        if (!(Boolean) response.get(IS_VALID))
        {
            return response;
        }
        
        body.getPlace();
        if (body.getPlace() == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La sucursal es requerida");
            return response;
        }
        
        if (body.getPlace().getUuid() == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El ID de la sucursal es requerida");
            return response;
        }
        
        // The place is resolved within the given enterprise, so a place UUID belonging to another
        // enterprise fails here with the not-found message.
        var place = this.placeService.getByUuidAndEnterprise(body.getPlace().getUuid(),
            enterprise);
        if (place == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String.format("No se encontr\u00f3 la sucursal con Id %s",
                body.getPlace().getUuid().toString()));
            return response;
        }
        
        if (body.getWarehouse() == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El almac\u00e9n origen es requerido");
            return response;
        }
        
        if (body.getWarehouse().getUuid() == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El Id del almac\u00e9n origen es requerido");
            return response;
        }
        
        // Both warehouses are looked up through the validated place, so a warehouse that exists
        // but belongs to another place is reported as not found.
        var warehouse = this.warehouseService
            .getByPlace(body.getWarehouse().getUuid(), place.getUuid().toString()).orElse(null);
        if (warehouse == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String.format("No se encontr\u00f3 el almac\u00e9n origen con Id %s",
                body.getWarehouse().getUuid().toString()));
            return response;
        }
        
        if (body.getAuxWarehouse() == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El almac\u00e9n destino es requerido");
            return response;
        }
        
        if (body.getAuxWarehouse().getUuid() == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El Id del almac\u00e9n destino es requerido");
            return response;
        }
        
        var auxWarehouse = warehouseService
            .getByPlace(body.getAuxWarehouse().getUuid(), place.getUuid().toString())
            .orElse(null);
        if (auxWarehouse == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String.format("No se encontr\u00f3 el almac\u00e9n destino con Id %s",
                body.getAuxWarehouse().getUuid().toString()));
            return response;
        }
        
        // Compares the resolved warehouses, not just the request: sending the same warehouse UUID
        // as both origin and destination fails here.
        if (warehouse.getUuid().equals(auxWarehouse.getUuid()))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE,
                "Almac\u00e9n origen no puede ser el mismo que el almac\u00e9n destino");
            return response;
        }
        
        // Item validation is done last and its map replaces the current response, with CREATE
        // passed as the status to validate against.
        response = this.operationItemService.validateSupplies(body.getItems(),
            OperationStatus.CREATE, enterprise);
        if (!(Boolean) response.get(IS_VALID))
        {
            return response;
        }
        
        response.put(IS_VALID, true);
        return response;
    }
    
    
    /**
     * Only an order still in CREATE status can be edited; the status checks run before body
     * validation, so a cancelled or processed order is rejected even when the body is invalid.
     */
    @Override
    @Transactional
    public Map<String, Object> update(UUID uuid, TransferOrder body, Enterprise enterprise)
    {
        Map<String, Object> response = new HashMap<>();
        var transferOrder = this.getForUpdateByUuid(uuid, enterprise);
        
        if (transferOrder == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "No se encontr\u00f3 la transferencia");
            return response;
        }
        
        if (transferOrder.getStatus().equals(OperationStatus.CANCEL))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La transferencia se encuentra cancelada");
            return response;
        }
        
        if (transferOrder.getStatus().equals(OperationStatus.PROCESSED))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La transferencia se encuentra procesada");
            return response;
        }
        
        // The freshly built map above is discarded here; from this point the response is the
        // validation map.
        response = this.validateBody(body, enterprise);
        if (!(Boolean) response.get(IS_VALID))
        {
            return response;
        }
        
        // The place is fixed once the order exists: the body's place must match the stored one
        // even though validateBody accepted it.
        if (!transferOrder.getPlace().getUuid().equals(body.getPlace().getUuid()))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La sucursal de la transferencia no puede cambiarse");
            return response;
        }
        
        transferOrder.setDescription(body.getDescription());
        
        // validateBody resolves the place and warehouses but does not return them, so they are
        // fetched again here; these lookups are expected to succeed because validation just
        // passed.
        var place = this.placeService
            .get(transferOrder.getPlace().getUuid().toString()).orElse(null);
        var warehouse = this.warehouseService
            .getByPlace(body.getWarehouse().getUuid(), place.getUuid().toString()).orElse(null);
        transferOrder.setWarehouse(warehouse);
        
        var auxWarehouse = warehouseService
            .getByPlace(body.getAuxWarehouse().getUuid(), place.getUuid().toString())
            .orElse(null);
        transferOrder.setAuxWarehouse(auxWarehouse);
        
        // Items are replaced wholesale: the stored list is cleared and rebuilt from the body,
        // keeping a client-supplied item UUID and generating one only when it is absent.
        transferOrder.getItems().clear();
        
        for (var opItem : body.getItems())
        {
            var presId = opItem.getPresentation().getUuid().toString();
            var presentation = this.presentationService.get(presId).orElse(null);
            
            var transferOpItem = new OperationItem();
            
            if (opItem.getUuid() != null)
            {
                transferOpItem.setUuid(opItem.getUuid());
            }
            else
            {
                transferOpItem.setUuid(UUID.randomUUID());
            }
            
            transferOpItem.setQuantity(opItem.getQuantity());
            transferOpItem.setPresentation(presentation);
            // Each item's description is copied from its presentation rather than taken from the
            // request.
            transferOpItem.setDescription(presentation.getDescription());
            transferOpItem.setWaySale(WaySaleItem.SUPPLY);
            
            transferOrder.simpleAddItem(transferOpItem);
        }
        
        // The order is persisted through the generic operation service, whose result is cast back
        // to TransferOrder to read its UUID.
        transferOrder = (TransferOrder) this.operationService.update(transferOrder);
        response.put(IS_VALID, true);
        response.put("uuid", transferOrder.getUuid().toString());
        return response;
    }
    
    
    /**
     * Builds a new internal order from the request, overwriting any UUID, enterprise and owner it
     * carried, and saves it in CREATE status without touching stock.
     */
    @Override
    public Map<String, Object> create(TransferOrder body, Enterprise enterprise,
        OriginOperation origin)
    {
        Map<String, Object> response = new HashMap<>();
        response = this.validateBody(body, enterprise);
        
        if (!(Boolean) response.get(IS_VALID))
        {
            return response;
        }
        
        body.setUuid(UUID.randomUUID());
        body.setEnterprise(enterprise);
        body.setOwner(this.getOwner());
        body.setIsInternal(true);
        
        var place = this.placeService
            .get(body.getPlace().getUuid().toString()).orElse(null);
        body.setPlace(place);
        
        var warehouse = this.warehouseService
            .getByPlace(body.getWarehouse().getUuid(), place.getUuid().toString()).orElse(null);
        body.setWarehouse(warehouse);
        
        var auxWarehouse = warehouseService
            .getByPlace(body.getAuxWarehouse().getUuid(), place.getUuid().toString())
            .orElse(null);
        body.setAuxWarehouse(auxWarehouse);
        
        // Fill operation items from their presentations
        for (var opItem : body.getItems())
        {
            // Client item UUIDs are always replaced with random ones, unlike update, which keeps
            // them.
            opItem.setUuid(UUID.randomUUID());
            
            var presentation = this.presentationService
                .get(opItem.getPresentation().getUuid().toString()).orElse(null);
            
            opItem.setPresentation(presentation);
            opItem.setDescription(presentation.getDescription());
            opItem.setWaySale(WaySaleItem.SUPPLY); 
            // Each item is linked back to the order before saving.
            opItem.setOperation(body);
        }
        
        body.setStatus(OperationStatus.CREATE);
        // The folio is drawn from the place's PURCHASEORDER series only after validation has
        // passed, so a rejected request does not consume a folio number.
        body.setFolio(this.folioService.consumeFolio(place, TypeFolio.PURCHASEORDER));
        body = (TransferOrder) this.operationService.save(body);
        
        response.put(IS_VALID, true);
        response.put("uuid", body.getUuid().toString());
        return response;
    }
    
    
    /**
     * Moves an order from CREATE to CANCEL; cancelled or processed orders are rejected with their
     * own messages.
     */
    @Override
    @Transactional
    public Map<String, Object> cancel(UUID uuid, Map<String, Object> params,
        Enterprise enterprise)
    {
        var response = new HashMap<String, Object>();
        var transferOrder = this.getForUpdateByUuid(uuid, enterprise);
        
        if (transferOrder == null)
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "No se encontr\u00f3 la transferencia");
            return response;
        }
        
        if (transferOrder.getStatus().equals(OperationStatus.CANCEL))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La transferencia ya se encuentra cancelada");
            return response;
        }
        
        if (transferOrder.getStatus().equals(OperationStatus.PROCESSED))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La transferencia ya se encuentra procesada");
            return response;
        }
        
        transferOrder.setStatus(OperationStatus.CANCEL);
        // Notes are read from the "notesByCancel" key; a missing key stores null notes and a
        // non-String value throws ClassCastException.
        transferOrder.setCancelNotes((String) params.get("notesByCancel"));
        
        transferOrder = (TransferOrder) this.operationService.save(transferOrder);
        
        if (!transferOrder.getStatus().equals(OperationStatus.CANCEL))
        {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La transferencia no se pudo cancelar");
            return response;
        }
        
        response.put(IS_VALID, true);
        return response;
    }
    
    
    /**
     * Creates and processes an order in one step; with rollbackOn = Exception.class, checked
     * exceptions such as NonExistingWarehouse also roll back the stock moves and the save.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public Map<String, Object> process(TransferOrder body, Enterprise enterprise,
        OriginOperation origin)
        throws OperationAlreadyProcessedException, NonExistingWarehouse
    {
        var response = this.validateBody(body, enterprise);
        if (!(Boolean) response.get(IS_VALID))
        {
            return response;
        }
        
        body.setUuid(UUID.randomUUID());
        body.setEnterprise(enterprise);
        body.setOwner(this.getOwner());
        body.setIsInternal(true);
        // Unlike create, process records the origin on the order.
        body.setOrigin(origin);
        
        var place = this.placeService
            .get(body.getPlace().getUuid().toString()).orElse(null);
        body.setPlace(place);
        
        var warehouse = this.warehouseService
            .getByPlace(body.getWarehouse().getUuid(), place.getUuid().toString()).orElse(null);
        body.setWarehouse(warehouse);
        
        var auxWarehouse = warehouseService
            .getByPlace(body.getAuxWarehouse().getUuid(), place.getUuid().toString())
            .orElse(null);
        body.setAuxWarehouse(auxWarehouse);
        
        // The creation timestamp set here is what getAll filters and sorts by.
        var audit = new Audit();
        audit.setCreatedOn(LocalDateTime.now());
        body.setAudit(audit);
        
        // Fill operation items from their presentations
        for (var opItem : body.getItems())
        {
            opItem.setUuid(UUID.randomUUID());
            
            var presentation = this.presentationService
                .get(opItem.getPresentation().getUuid().toString()).orElse(null);
            
            opItem.setPresentation(presentation);
            opItem.setDescription(presentation.getDescription());
            opItem.setWaySale(WaySaleItem.SUPPLY);
            opItem.setCostAndTaxAs0OnInternals();
            opItem.setOperation(body);
        }
        
        // VERIFYSTOCK is read per place; only the exact string "true" enables the check, so a
        // missing setting, "false", "TRUE" or any other value leaves it off.
        var verifyStock = false;
        var setting = this.configService.getConfiguration(body.getPlace(), "VERIFYSTOCK");
        if (setting != null)
        {
            if (setting.getValue().equals("true") || setting.getValue().equals("false"))
            {
                verifyStock = Boolean.parseBoolean(setting.getValue());
            }
            else
            {
                verifyStock = false;
            }
        }
        else
        {
            verifyStock = false;
        }
        if (verifyStock)
        {
            // When enabled, stock in the origin warehouse is checked for all items before any
            // movement, and its failure map is returned with nothing changed.
            response = this.batchService.theresExistence(body.getItems(), body.getWarehouse());
            if (!(Boolean) response.get(IS_VALID))
            {
                return response;
            }
        }
        
        // Stock leaves the origin side before any batch is added to the destination, so both sides
        // happen within the same transaction.
        this.batchService.dispatchInternalTransfer(body);
        
        // Add stock to order auxwarehouse
        for (var opItem : body.getItems())
        {
            // Item quantity is in presentations, so it is multiplied by the presentation's unit
            // quantity: 3 items of a presentation holding 12 units add 36 units to the
            // auxWarehouse.
            BigDecimal realQuantity = opItem.getQuantity()
                .multiply(opItem.getPresentation().getQuantity());
            this.batchService.addBatchFromTransferOrder(opItem, body, body.getAuxWarehouse(),
                realQuantity);
        }
        
        // The folio comes from the same PURCHASEORDER series as create, drawn only after the stock
        // movements have run.
        body.setFolio(this.folioService.consumeFolio(place, TypeFolio.PURCHASEORDER));
        body.setStatus(OperationStatus.PROCESSED);
        body.calculateTotalesIntern();
        
        // The order is saved once, already PROCESSED, so no CREATE-state copy of a processed order
        // is ever stored.
        body = (TransferOrder) this.operationService.save(body);
        response.put("uuid", body.getUuid().toString());
        response.put(IS_VALID, true);
        
        return response;
    }
    
    
    /**
     * Lists the current owner's internal orders as row maps, applying the optional filters and
     * returning one page plus filter option lists built from the same filtered query.
     */
    @Override
    public PagePos<Map<String, Object>> getAll(String enterprise, SearchMovementOperationDTO filters)
    {
        // Unwrap the Hibernate session
        var session = entityManager.unwrap(Session.class);
        var owner = this.getOwner();
    
        // Creates Criteria object for querying.
        var criteria = session.createCriteria(TransferOrder.class)
            .add(Restrictions.eq("owner", owner));
    
        // Left outer joins keep orders whose place or warehouses are null; their name columns come
        // back null instead of dropping the row.
        criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
        criteria.createAlias("warehouse", "warehouse", JoinType.LEFT_OUTER_JOIN);
        criteria.createAlias("auxWarehouse", "auxWarehouse", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("isInternal", true));
    
        // Filters to send to the response
        Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();
    
        // Properties for the result
        var pjList = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("folio").as("folio"))
            .add(Projections.property("varCar32").as("date"))
            .add(Projections.property("status").as("status"));
    
        // Alias names become the keys of each row map, so renaming one changes what clients
        // receive.
        pjList.add(Projections.property("place.name").as("originPlace"))
            .add(Projections.property("description").as("description"))
            .add(Projections.property("warehouse.name").as("warehouse"))
            .add(Projections.property("auxWarehouse.name").as("auxWarehouse"))
            .add(Projections.property("audit.createdOn").as("createdOn"));
    
        // Pagination variables
        var pageSize = filters.getPageSize();
        // Pages are zero-based: pageNumber 2 with pageSize 10 starts at record 20.
        var pageNumber = filters.getPageNumber();
        
        /* Filters */
    
        // Filters by date
        if (filters.getStartDate() != null)
        {
            // Both date bounds are exclusive because gt and lt are used; a record created exactly
            // at a bound is left out.
            criteria.add(Restrictions.gt("audit.createdOn", filters.getStartDate()));
        }
        
        if (filters.getEndDate() != null)
        {
            criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));
        }
        
        if (filters.getPlace() != null)
        {
            // The place filter string must be a valid UUID; UUID.fromString throws
            // IllegalArgumentException otherwise, and the same holds for each placeList entry.
            criteria.add(Restrictions.eq("place.uuid", UUID.fromString(filters.getPlace())));
        }
    
        List<String> placesList = filters.getPlaceList();
    
        List<UUID> places = new ArrayList<>();
    
        if (placesList != null)
        {
            for (String uuid : placesList)
            {
                places.add(UUID.fromString(uuid));
            }
        }
        
        // Single place and place list filters are both ANDed, so using both keeps only orders
        // matching each.
        if (!places.isEmpty())
        {
            criteria.add(Restrictions.in("place.uuid", places));
        }
    
        List<OperationStatus> statusList = new ArrayList<>();
        var statusDTO = filters.getStatus();
        // The status DTO is dereferenced directly, so filters must carry a non-null status object.
        if (statusDTO.isCREATE())
        {
            statusList.add(OperationStatus.CREATE);
        }
        if (statusDTO.isCANCEL())
        {
            statusList.add(OperationStatus.CANCEL);
        }
        if (statusDTO.isPROCESSED())
        {
            statusList.add(OperationStatus.PROCESSED);
        }
    
        // Only the first folio entry is used, matched case-insensitively anywhere in the folio.
        if (filters.getFoliosList() != null && !filters.getFoliosList().isEmpty())
        {
            List<String> folios = filters.getFoliosList();
            var folioToSearch = folios.get(0);
            criteria.add(Restrictions.ilike("folio", folioToSearch, MatchMode.ANYWHERE));
        }
    
        // As with folios, only the first description is searched, as a case-insensitive substring.
        if (filters.getDescriptionsList() != null && !filters.getDescriptionsList().isEmpty())
        {
            List<String> descriptions = filters.getDescriptionsList();
            var descriptionToSearch = descriptions.get(0);
            criteria.add(Restrictions.ilike("description", descriptionToSearch, MatchMode.ANYWHERE));
        }
    
        // Filter by status
        if (statusList.size() > 0)
        {
            // With no status selected, no status restriction is added and every status is
            // returned.
            criteria.add(Restrictions.in("status", statusList));
        }
        
        // Perform count to know total number of records
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        // numPages is count divided by pageSize rounded up: 25 records at size 10 give 2 remainder
        // 5, so 3 pages; 20 records give exactly 2. A pageSize of 0 throws ArithmeticException
        // here.
        Long numPages;
        
        // Compute pages
        if (count % pageSize == 0)
        {
            numPages = count / pageSize;
        }
        else
        {
            numPages = (count / pageSize) + 1;
        }
        // Compute page initial page
        var initPage = pageNumber * pageSize;
    
        // Filters lists
    
        List<Map<String, Object>> descriptions = new ArrayList<>();
        // The descriptions and folios entries are returned as empty lists.
        filtersOut.put("descriptions", descriptions);
    
        List<Map<String, Object>> folios = new ArrayList<>();
        filtersOut.put("folios", folios);
    
        List<Map<String, Object>> placeOrigen = new ArrayList<>();
    
        // The filtered criteria is reused with a new projection to list distinct place key and
        // name pairs, so the options reflect the current filters rather than all orders.
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("place.uuid").as("key"))).add(Projections.property("place.name").as("name"))).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
    
        placeOrigen = criteria.list();
        filtersOut.put("placeOrigen", placeOrigen);
    
        List<Map<String, Object>> statuses = new ArrayList<>();
    
        // The projection is replaced again to list the distinct statuses, with the status value
        // used as both key and name.
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("status").as("key"))).add(Projections.property("status").as("name"))).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
    
        statuses = criteria.list();
        filtersOut.put("status", statuses);
    
        // Paging and ordering are set only after the option queries have run, so those lists are
        // not cut to one page.
        criteria.setMaxResults(pageSize);
        criteria.setFirstResult(initPage);
        // Rows come newest first by creation time, with the full row projection restored.
        criteria.addOrder(Order.desc("audit.createdOn"))
            .setProjection(pjList).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
    
        PagePos<Map<String, Object>> page = new PagePos<>();
        // When nothing matches, the row query is skipped, the request list is empty and the page's
        // filters are left unset.
        if (count != 0)
        {
            List<Map<String, Object>> presentations = criteria.list();
            page.setRequest(presentations);
            page.setFilters(filtersOut);
            
        }
        else
        {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }
}
