/*
 * Manages transfer orders that move stock from a source place's warehouse to a destination place:
 * creating them, editing them while still editable, receiving them, listing them page by page, and
 * re-sending them as backend messages. Create and update check stock per item in base units
 * against the warehouse, then reserve the order's lines there. Update first releases the old
 * reservation and then replaces every line. Receiving needs the transfer in SENT status; it turns
 * the received lines into batches in the target warehouse, saves a ReceiveOrder child and marks
 * both RECEIVED. Validation failures come back in a map under the isValid and message keys, and
 * when the enterprise uses average-cost inventory, line costs and totals are set through
 * AverageCostService.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.ReceiveOrder;
import io.tellevan.UltimatePOS.domain.RequestOrder;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.TransferOrderRepository;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.TransferOrderService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class TransferOrderServiceImpl extends BaseServiceImpl implements TransferOrderService {

    /**
     * Boxed flags that the methods put into response maps under IS_VALID and compare against with
     * Boolean.FALSE.equals.
     */
    private static final Boolean TRUE = true;
    private static final Boolean FALSE = false;

    /**
     * Keys of the response maps: IS_VALID holds the Boolean outcome and MESSAGE a user-facing text
     * in Spanish. Maps returned by StringsUtils.validateVariables and validateItems are read
     * through the same IS_VALID key.
     */
    private static final String IS_VALID = "isValid";
    private static final String MESSAGE = "message";

    private static Logger logger = LoggerFactory.getLogger(TransferOrderServiceImpl.class.getName());

    private TransferOrderRepository transferOrderRepository;

    private BatchService batchService;

    private FolioService folioService;

    private ItemService itemService;

    private OperationItemService operationItemService;

    private OperationService operationService;

    private PlaceService placeService;

    private PresentationService presentationService;

    private ReservedItemService reservedItemService;

    private WarehouseService warehouseService;

    /**
     * Unwrapped to a Hibernate Session for the Criteria queries in the listing and forwarding
     * methods.
     */
    private EntityManager entityManager;

    /**
     * Decides whether an enterprise uses average-cost inventory when receiving, and prices each
     * new line in that mode.
     */
    private AverageCostService averageCostService;

    private ConfigService configService;

    private MessageCreatorService messageCreatorService;


    /**
     * Each collaborator is injected through a setter rather than the constructor, so none of the
     * fields is set until Spring has finished wiring the bean.
     */
    @Autowired
    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setAverageCostService(AverageCostService averageCostService) {
        this.averageCostService = averageCostService;
    }

    @Autowired
    public void setTransferOrderRepository(TransferOrderRepository transferOrderRepository) {
        this.transferOrderRepository = transferOrderRepository;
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
    public void setItemService(ItemService itemService) {
        this.itemService = itemService;
    }

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    @Autowired
    public void setOperationItemService(OperationItemService operationItemService) {
        this.operationItemService = operationItemService;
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
    public void setReservedItemService(ReservedItemService reservedItemService) {
        this.reservedItemService = reservedItemService;
    }

    @Autowired
    public void setWarehouseService(WarehouseService warehouseService) {
        this.warehouseService = warehouseService;
    }


    /**
     * Delegates straight to the repository; the enterprise scopes the lookup.
     */
    @Override
    public TransferOrder getForReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
        return transferOrderRepository.getForReadByUuidAndEnterprise(uuid, enterprise);
    }


    /**
     * Loads the order through the repository's for-update query; receiveTransferOrder and update
     * call this before they change the order.
     */
    @Override
    public TransferOrder getForUpdateByUuid(UUID uuid, Enterprise enterprise) {
        return transferOrderRepository.getForUpdateByUuidAndEnterprise(uuid, enterprise);
    }

    /**
     * Receives into the given warehouse the transfer that is the parent of order. The order
     * carries the new ReceiveOrder's uuid and the received lines with quantities in presentation
     * units. Every exception is caught below, so callers only ever get a response map.
     */
    @Override
    @Transactional
    public Map<String, Object> receiveTransferOrder(Operation order, Enterprise enterprise, Warehouse warehouse) {
        Map<String, Object> response = new HashMap<>();
        try {
            // The incoming order must have a parent operation; a missing one fails on getUuid and
            // lands in the catch below.
            TransferOrder _transferOrder = this.getForUpdateByUuid(order.getParentOperation().getUuid(), enterprise);

            if (_transferOrder == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, "No hay tranferencia con el Id especificado.");
                return response;
            }

            // Only a SENT transfer can be received; RECEIVED gets its own message and every other
            // status the generic refusal.
            if (_transferOrder.getStatus().equals(OperationStatus.RECEIVED)) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, "La orden de transferencia ya ha sido recibida");
                return response;
            } else if (!_transferOrder.getStatus().equals(OperationStatus.SENT)) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, "La orden de transferencia no puede ser recibida");
                return response;
            }

            // This validateItems result keeps its text under "error", not MESSAGE, so the text is
            // copied across by hand.
            Map<String, Object> itemsValidation = operationItemService.validateItems(order.getItems(), OperationStatus.CREATE, enterprise);

            if (!(Boolean) itemsValidation.get("isValid")) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, (String) itemsValidation.get("error"));
                return response;
            }

            //Operaciones si utiliza inventario promedio
            //Operaciones internas
            Place _place = this.placeService.getCurrentPlace(enterprise);
            // Average-cost mode is decided by the enterprise of the current place, not by the
            // enterprise argument.
            Boolean acOperations = averageCostService.isAverageCostInventory(_place.getEnterprise().getUuid());

            // Stamps the transfer with the receive time; it is written with the final save of the
            // transfer, so a rollback discards it as well.
            _transferOrder.setVarDateTime1(LocalDateTime.now());

            ReceiveOrder _receiveOrder = new ReceiveOrder();
            _receiveOrder.setUuid(order.getUuid());
            _receiveOrder.setParentOperation(_transferOrder);
            // The receive order's folio comes from the current place's RECEIVEORDER sequence.
            _receiveOrder.setFolio(this.folioService.consumeFolio(_place, TypeFolio.RECEIVEORDER));

            // Starts at zero and is only recalculated in average-cost mode below.
            _receiveOrder.setTotal(BigDecimal.ZERO);
            // Collects the item uuid of every received line so adjustNegativeBatch can revisit
            // those items once all batches are in.
            List<UUID> items = new ArrayList<>();

            for (OperationItem reOrdItem : order.getItems()) {
                // A presentation that is not found leaves _pres null; the next line then throws
                // and the catch rolls everything back.
                Presentation _pres = this.presentationService.get(reOrdItem.getPresentation().getUuid().toString()).orElse(null);
                items.add(_pres.getItem().getUuid());
                BigDecimal ordQuantity = reOrdItem.getQuantity();
                String reOrPres = reOrdItem.getPresentation().getUuid().toString();

                // The received quantity is spread over every transfer line with the same
                // presentation, in list order. Example: 5 received against lines of 3 and 4 gives
                // a receive line of 3 (2 left), then one of 2 (0 left). Quantity left after the
                // last matching line adds no batch.
                for (OperationItem transItem : _transferOrder.getItems()) {
                    if (reOrPres.equals(transItem.getPresentation().getUuid().toString())) {
                        // While some received quantity remains, this line consumes up to its own
                        // quantity and adds a batch for it.
                        if (ordQuantity.compareTo(BigDecimal.ZERO) > 0) {
                            OperationItem newRecOrdItem = new OperationItem();
                            newRecOrdItem.setPresentation(transItem.getPresentation());
                            newRecOrdItem.setTaxrateIeps(transItem.getTaxrateIeps());
                            newRecOrdItem.setTaxrateIva(transItem.getTaxrateIva());
                            BigDecimal realQuantity;

                            // The received amount covers the whole transfer line, so the full line
                            // quantity is taken and the remainder carries over to the next
                            // matching line.
                            if (ordQuantity.compareTo(transItem.getQuantity()) >= 0) {
                                // Batches are kept in base units: the quantity times the
                                // presentation's size. Example: 3 packs of a 12-unit presentation
                                // add a batch of 36.
                                realQuantity = transItem.getQuantity().multiply(_pres.getQuantity());
                                batchService.addBatchFromTransferOrder(transItem, _transferOrder, warehouse, realQuantity);
                                newRecOrdItem.setQuantity(transItem.getQuantity());
                                ordQuantity = ordQuantity.subtract(transItem.getQuantity());
                            } else {
                                // Less than the line remains, so the rest is taken here and
                                // ordQuantity drops to zero for any later matching line.
                                realQuantity = ordQuantity.multiply(_pres.getQuantity());
                                batchService.addBatchFromTransferOrder(transItem, _transferOrder, warehouse, realQuantity);
                                newRecOrdItem.setQuantity(ordQuantity);
                                ordQuantity = ordQuantity.subtract(ordQuantity);
                            }
                            //Calculo de costos promedios
                            if (acOperations) {
                                // warehouse.getPlace() must be a UUID string; UUID.fromString
                                // throws otherwise, which the catch turns into a rollback.
                                averageCostService.setAverageCostOnInternalOperations(newRecOrdItem, UUID.fromString(warehouse.getPlace()));
                            }
                            newRecOrdItem.setOperation(_receiveOrder);
                            _receiveOrder.getItems().add(newRecOrdItem);
                        } else {
                            // Once earlier lines used up the received quantity, each further
                            // matching transfer line still gets a receive line, carrying the
                            // left-over quantity (zero in that case) and no batch.
                            OperationItem newRecOrdItem = new OperationItem();
                            newRecOrdItem.setPresentation(transItem.getPresentation());
                            newRecOrdItem.setTaxrateIeps(transItem.getTaxrateIeps());
                            newRecOrdItem.setTaxrateIva(transItem.getTaxrateIva());
                            newRecOrdItem.setQuantity(ordQuantity);
                            newRecOrdItem.setOperation(_receiveOrder);
                            //Calculo de costos promedios
                            if (acOperations) {
                                averageCostService.setAverageCostOnInternalOperations(newRecOrdItem, UUID.fromString(warehouse.getPlace()));
                            }
                            _receiveOrder.getItems().add(newRecOrdItem);
                        }
                    }
                }
            }
            // Runs after every batch for this receipt has been added, over the items collected
            // above.
            batchService.adjustNegativeBatch(warehouse, items);

           //Totales de costos promedios
            if (acOperations) {
                // Totals are summed only after all lines carry their average costs.
                _receiveOrder.calculateTotalesIntern();
            }

            _receiveOrder.setStatus(OperationStatus.RECEIVED);
            // The receive order is saved before the transfer is marked received, and the result is
            // cast back because save returns the base Operation type.
            _receiveOrder = (ReceiveOrder) this.operationService.save(_receiveOrder);

            _transferOrder.setStatus(OperationStatus.RECEIVED);

            //Totales de costos promedios
            if (acOperations) {
                _transferOrder.calculateTotalesIntern();
            }

            // Persists the status, the receive time and, in average-cost mode, the recalculated
            // totals.
            _transferOrder = this.transferOrderRepository.save(_transferOrder);

            response.put(MESSAGE, "Transferencia recibida");
            response.put(IS_VALID, Boolean.TRUE);

        } catch (Exception e) {
            // The exception is swallowed here, so without setRollbackOnly the transaction would
            // commit whatever batches, folio and saves ran before the failure.
            logger.error("The transferOrder is locked", e);
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "No se puede actualizar la transferencia en este momento");
        }
        return response;
    }

    /**
     * Edits a transfer that is not cancelled, sent or received, replacing its destination,
     * free-text fields, description and all of its lines. The stored warehouse and source place
     * are kept; the incoming object only supplies new values.
     */
    @Override
    @Transactional
    public Map<String, Object> update(TransferOrder transferOrder, Enterprise enterprise) {

        Map<String, Object> response = new HashMap<>();

        // The uuid is checked for null first because the validation below calls toString on it.
        if (transferOrder.getUuid() == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "El id de la transferencia es requerido");
            return response;
        }
        // Each validateVariables call replaces response, so a failure returns the helper's own
        // map; the TRUE and FALSE arguments differ between ids and the description.
        response = StringsUtils.validateVariables(transferOrder.getUuid().toString(), TRUE, "Id de transferencia");
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        TransferOrder transfer = getForUpdateByUuid(transferOrder.getUuid(), enterprise);
        if (transfer == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró transferencia con el Id %s ", transferOrder.getUuid().toString()));
            return response;
        }
        response = StringsUtils.validateVariables(transferOrder.getDescription(), FALSE, "Descripción");
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        logger.info("Updating transfer order with uuid {}", transfer.getUuid());
        logger.info("Items size: {}", transfer.getItems());

        // Line validation runs against the incoming lines, not the stored ones, and its map
        // becomes the response on failure.
        response = operationItemService.validateItems(transferOrder.getItems(), OperationStatus.CREATE, enterprise);
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        // Cancelled, sent and received orders are refused, so any other status can be edited. Item
        // validation above runs before this check.
        if (transfer.getStatus().equals(OperationStatus.CANCEL)) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "No se pueder realizar la actualización porque esta cancelada");
            return response;
        }

        if (transfer.getStatus().equals(OperationStatus.SENT)) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "No se pueder realizar la actualización porque esta enviada");
            return response;
        }

        if (transfer.getStatus().equals(OperationStatus.RECEIVED)) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "No se pueder realizar la actualización porque esta recibida");
            return response;
        }

        // The warehouse comes from the stored transfer, so an update can never move the order to
        // another warehouse.
        UUID warehouseUuid = transfer.getWarehouse().getUuid();
        Warehouse warehouse = warehouseService.get(warehouseUuid.toString()).orElse(null);
        if (warehouse == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró almacén con el Id: %s", warehouseUuid.toString()));
            return response;
        }

        // The request must carry a destination place with a uuid; it is dereferenced here without
        // a null check.
        String destinyPlaceUuid = transferOrder.getAuxPlace().getUuid().toString();
        Place destinyPlace = placeService.getByUuidAndEnterprise(transferOrder.getAuxPlace().getUuid(), enterprise);

        if (destinyPlace == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró sucursal con el Id: %s", destinyPlaceUuid));
            return response;
        }

        // Only these fields and the lines are taken from the request; varCar32, place, warehouse
        // and status keep their stored values.
        transfer.setAuxPlace(destinyPlace);
        transfer.setVarCar64(transferOrder.getVarCar64());
        logger.info("new Varcar64: {}", transferOrder.getVarCar64());
        transfer.setVarCar128(transferOrder.getVarCar128());
        logger.info("new Varcar128: {}", transferOrder.getVarCar128());
        transfer.setVarCar256_1(transferOrder.getVarCar256_1());
        logger.info("new Varcar256_1: {}", transferOrder.getVarCar256_1());
        transfer.setVarCar256_2(transferOrder.getVarCar256_2());
        logger.info("new Varcar256_2: {}", transferOrder.getVarCar256_2());
        transfer.setDescription(transferOrder.getDescription());
        logger.info("new description: {}", transferOrder.getDescription());

        try {
            // Releases the reservation held by the current lines first, so the stock check below
            // doesn't count this order's own old reservation against its new quantities.
            reservedItemService.substractReservedItems(transfer.getItems(), warehouseUuid);
        } catch (NonExistingWarehouse e1) {
            logger.error(e1.getMessage(), e1);
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró el almacén con el Id: %s", warehouseUuid.toString()));
            return response;
        }

        //Si hay existencia con backorder, se agrega a la lista de items
        //De lo contrario regresar error de datos
        try {
            // Running totals per item uuid in base units; merge returns the new sum, so each check
            // covers all lines of that item seen so far. Example: a line asking for 12 and a later
            // one asking for 6 are checked at 12, then at 18.
            Map<String, BigDecimal> requestedByItem = new HashMap<>();
            for (OperationItem operationItem : transferOrder.getItems()) {
                Presentation supply = operationItem.getPresentation();
                supply = presentationService.get(supply.getUuid().toString()).orElse(null);
                Item item = itemService.getItemFromPresentation(supply);
                supply.setItem(item);
                BigDecimal presQuantity = supply.getQuantity().multiply(operationItem.getQuantity());
                presQuantity = requestedByItem.merge(item.getUuid().toString(), presQuantity, BigDecimal::add);
                boolean hasExistence = batchService.theresExistenceWithApartedItems(warehouse.getUuid().toString(),
                        item.getUuid().toString(), presQuantity);
                if (Boolean.FALSE.equals(hasExistence)) {
                    // On a shortage the released reservation is put back for the unchanged lines
                    // before returning, so the stored order keeps its hold on stock.
                    reservedItemService.addReservedItems(transfer.getItems(), warehouseUuid);
                    response.put(IS_VALID, FALSE);
                    response.put(MESSAGE, String.format("No hay existencia del artículo %s ", item.getDescription()));
                    return response;
                }
            }
        } catch (NonExistingWarehouse e) {
            logger.error(e.getMessage());
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, e.getMessage());
            return response;
        }

        // Every stored line is dropped and rebuilt from the request with a fresh random uuid; the
        // description here comes from the item rather than the presentation.
        transfer.getItems().clear();
        for (OperationItem opItem : transferOrder.getItems()) {
            String presId = opItem.getPresentation().getUuid().toString();
            Presentation supply = presentationService.get(presId).orElse(null);
            Item item = itemService.getItemFromPresentation(supply);
            supply.setItem(item);
            OperationItem transferOpItem = new OperationItem();
            transferOpItem.setUuid(UUID.randomUUID());
            transferOpItem.setQuantity(opItem.getQuantity());
            transferOpItem.setPresentation(supply);
            transferOpItem.setDescription(item.getDescription());
            transferOpItem.setOperation(transfer);
            transfer.getItems().add(transferOpItem);
            logger.info("New Item added: {}, with presentation: {}, and quantity: {}",
                    transfer.getUuid(), supply.getUuid(), transferOpItem.getQuantity());
        }

        try {
            // Reserves stock for the new lines in the same warehouse whose reservation was
            // released above.
            reservedItemService.addReservedItems(transfer.getItems(), warehouseUuid);
        } catch (NonExistingWarehouse e) {
            logger.error(e.getMessage(), e);
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró el almacén con el Id: %s", warehouseUuid.toString()));
            return response;
        }

        logger.info("Items size pre update: {}", transfer.getItems().size());
        // Persists the transfer with its rebuilt line list through OperationService.
        transfer = (TransferOrder) this.operationService.update(transfer);
        logger.info("Items size post update: {}", transfer.getItems().size());

        response.put(IS_VALID, TRUE);
        return response;
    }


    /**
     * Validates the request and builds a new transfer order in CREATE status, checks stock for its
     * lines, reserves them in the warehouse and saves it. When the request names a requisition as
     * parent, that request order is then marked PROCESSED and announced. origin is stored on the
     * new order as given.
     */
    @Override
    public Map<String, Object> create(TransferOrder transferOrder, Enterprise enterprise, OriginOperation origin) {

        //Costos promedios
        String inventory = configService.getEnterpriceInvetoryControll(enterprise.getUuid());
        // A missing or empty inventory setting falls back to "FIFO".
        inventory = (Objects.nonNull(inventory) && !inventory.isEmpty()) ? inventory : "FIFO";

        // CostType.valueOf throws IllegalArgumentException for a stored name that is not one of
        // its constants.
        Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST);

        // This map is reused for later failures, so their keys are added to whatever the
        // description check returned.
        Map<String, Object> response = StringsUtils.validateVariables(transferOrder.getDescription(), FALSE, "Descripción");
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        // Checks run in a fixed order: warehouse, source place, destination place, then lines; the
        // first failure is returned.
        if (transferOrder.getWarehouse() == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "El almacén es requerido");
            return response;
        }

        UUID warehouseUuid = transferOrder.getWarehouse().getUuid();
        if (warehouseUuid == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "El Id de almacén es requerido");
            return response;
        }

        response = StringsUtils.validateVariables(warehouseUuid.toString(), TRUE, "Id de almacén");
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        Warehouse warehouse = warehouseService.get(warehouseUuid.toString()).orElse(null);

        if (warehouse == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró almacén con el Id %s", warehouseUuid.toString()));
            return response;
        }

        if (transferOrder.getPlace() == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "La sucursal de origen es requerido");
            return response;
        }

        UUID placeUuid = transferOrder.getPlace().getUuid();
        if (placeUuid == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "El Id de la sucursal de origen es requerido");
            return response;
        }

        response = StringsUtils.validateVariables(placeUuid.toString(), TRUE, "Id de sucursal origen");
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        // Both places must belong to the given enterprise; a place of another enterprise is
        // reported as not found.
        Place sourcePlace = placeService.getByUuidAndEnterprise(placeUuid, enterprise);

        if (sourcePlace == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró sucursal con el Id %s", placeUuid.toString()));
            return response;
        }

        if (transferOrder.getAuxPlace() == null){
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "La sucursal destino es requerido");
            return response;
        }

        UUID auxPlaceUuid = transferOrder.getAuxPlace().getUuid();
        if  (auxPlaceUuid == null) {
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, "El Id de la sucursal destino es requerido");
            return response;
        }

        response = StringsUtils.validateVariables(auxPlaceUuid.toString(), TRUE, "Id de sucursal destino");
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        Place destinyPlace = placeService.getByUuidAndEnterprise(auxPlaceUuid, enterprise);
        if (destinyPlace == null){
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró sucursal con el Id %s", auxPlaceUuid.toString()));
            return response;
        }

        response = operationItemService.validateItems(transferOrder.getItems(), OperationStatus.CREATE, enterprise);
        if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;

        // A new entity is built instead of saving the request object; its uuid is the one the
        // caller supplied.
        TransferOrder transferOp = new TransferOrder();
        transferOp.setUuid(transferOrder.getUuid());
        transferOp.setAuxPlace(destinyPlace);
        transferOp.setPlace(sourcePlace);
        transferOp.setVarCar32(transferOrder.getVarCar32());
        transferOp.setVarCar64(transferOrder.getVarCar64());
        transferOp.setVarCar128(transferOrder.getVarCar128());
        transferOp.setVarCar256_1(transferOrder.getVarCar256_1());
        transferOp.setVarCar256_2(transferOrder.getVarCar256_2());
        transferOp.setWarehouse(warehouse);
        transferOp.setStatus(OperationStatus.CREATE);
        transferOp.setDescription(transferOrder.getDescription());
        transferOp.setEnterprise(enterprise);
        transferOp.setOrigin(origin);

        //Costos promedios
        transferOp.setTotal(BigDecimal.ZERO);

        // The parent is only attached when it has a uuid, and it is attached as the reference the
        // request carried.
        if (transferOrder.getParentOperation() != null && transferOrder.getParentOperation().getUuid() != null){
            response = StringsUtils.validateVariables(transferOrder.getParentOperation().getUuid().toString(), TRUE, "Id de requisición es requerido");
            if (Boolean.FALSE.equals(response.get(IS_VALID))) return response;
            transferOp.setParentOperation(transferOrder.getParentOperation());
        }
        // createdOn is what the listing filters on for date ranges and sorts by.
        Audit audit = new Audit();
        audit.setCreatedOn(LocalDateTime.now());
        transferOp.setAudit(audit);

        //Si hay existencia con backorder, se agrega a la lista de items
        //De lo contrario regresar error de datos
        try {
            // Stock is checked per item, not per line, so two lines of one item are tested against
            // their combined base-unit amount.
            Map<String, BigDecimal> requestedByItem = new HashMap<>();
            for (OperationItem operationItem : transferOrder.getItems()) {
                Presentation supply = operationItem.getPresentation();
                supply = presentationService.get(supply.getUuid().toString()).orElse(null);
                Item item = itemService.getItemFromPresentation(supply);
                supply.setItem(item);
                // The requested amount in base units, summed over all lines of the same item.
                // Example: 2 packs of a 6-unit presentation asks for 12.
                BigDecimal presQuantity = supply.getQuantity().multiply(operationItem.getQuantity());
                presQuantity = requestedByItem.merge(item.getUuid().toString(), presQuantity, BigDecimal::add);
                boolean hasExistence = batchService.theresExistenceWithApartedItems(warehouse.getUuid().toString(),
                        item.getUuid().toString(), presQuantity);

                // Nothing has been reserved or saved yet, so a shortage can return without undoing
                // anything.
                if (Boolean.FALSE.equals(hasExistence)) {
                    response.put(IS_VALID, FALSE);
                    response.put(MESSAGE, String.format("No hay existencias del artículo %s", item.getDescription()));
                    return response;
                }
            }
        } catch (NonExistingWarehouse e) {
            logger.error(e.getMessage());
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, e.getMessage());
            return response;
        }

        //Si hay existencia con los items reservados, se agrega el item a la lista
        Presentation supply;
        OperationItem transferOpItem;
        // Presentations are looked up again for each line to build the new OperationItems, with
        // descriptions taken from the presentation.
        for (OperationItem opItem : transferOrder.getItems()) {
            String presId = opItem.getPresentation().getUuid().toString();
            supply = presentationService.get(presId).orElse(null);
            Item item = itemService.getItemFromPresentation(supply);
            supply.setItem(item);
            transferOpItem = new OperationItem();
            transferOpItem.setUuid(UUID.randomUUID());
            transferOpItem.setQuantity(opItem.getQuantity());
            transferOpItem.setPresentation(supply);
            transferOpItem.setDescription(supply.getDescription());
            transferOpItem.setOperation(transferOp);

            //Calculo de costos promedios
            if(Boolean.TRUE.equals(acOperations)){
                // Lines are costed against the source place, since that is where the stock leaves
                // from.
                averageCostService.setAverageCostOnInternalOperations(transferOpItem, transferOrder.getPlace().getUuid());
            }
            transferOp.getItems().add(transferOpItem);
            logger.info("New Item added: {}, with presentation: {}, and quantity: {}",
                    transferOp.getUuid(), supply.getUuid(), transferOpItem.getQuantity());
        }

        // The folio is taken from the source place's sequence once all lines are in place.
        transferOp.setFolio(this.folioService.consumeFolio(transferOp.getPlace(), TypeFolio.PURCHASEORDER));

        //Totales de costos promedios
        if (Boolean.TRUE.equals(acOperations)) {
            // Totals are summed only after every line carries its average cost.
            transferOp.calculateTotalesIntern();
        }

        try {
            // Reservation happens before the save; if the warehouse is gone the order is not
            // saved.
            reservedItemService.addReservedItems(transferOp.getItems(), warehouseUuid );
        } catch (NonExistingWarehouse e) {
            logger.error(e.getMessage(), e);
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró el almacén con el Id: %s", warehouseUuid.toString()));
            return response;
        }

        logger.info("Items size pre update: {}", transferOp.getItems().size());
        // The cast is needed because save returns the base Operation type.
        transferOp = (TransferOrder) this.operationService.save(transferOp);
        logger.info("Items size post update: {}", transferOp.getItems().size());
        

        if (transferOp.getParentOperation() != null){
            // The request order is updated only after the transfer is saved; a parent uuid that
            // matches no request order is skipped silently.
            RequestOrder requestOrder = this.operationService.getRequestOrder(transferOp.getParentOperation().getUuid());
            if (requestOrder != null){
                requestOrder.setStatus(OperationStatus.PROCESSED);
                requestOrder = (RequestOrder) this.operationService.update(requestOrder);
                messageCreatorService.createBackendMessage(requestOrder, MessageAction.PROCESSED_REQUEST_ORDER);
                logger.debug("Creating tranfer from requisition {} , and sending message", requestOrder.getUuid());
            }
        }

        // The saved uuid is returned so callers can refer to the new transfer.
        response.put("uuid", transferOp.getUuid());
        response.put(IS_VALID, TRUE);
        return response;
    }

    /**
     * Builds one page of transfers owned by the current user with the given filters, plus lists of
     * the distinct destinations, origins and statuses in the filtered set. One Criteria object is
     * reused: it counts first, then its projection is replaced in turn for each filter list, and
     * finally the page query runs with pjList.
     */
    @Override
    @SuppressWarnings("unchecked")
    public PagePos<Map<?, ?>> getAllTransfers(String enterprise, SearchMovementOperationDTO filters) {
        Session session = entityManager.unwrap(Session.class);
        User owner = getOwner();
        // Only transfers whose owner is the current user are listed; the enterprise argument adds
        // no restriction.
        Criteria criteria = session.createCriteria(TransferOrder.class).add(Restrictions.eq("owner", owner));

        Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();

        // Row fields of the page; varCar32 is exposed to the client as the date.
        ProjectionList pjList = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("varCar32").as("date"))
                .add(Projections.property("status").as("status"));
                pjList
                .add(Projections.property("auxPlace.name").as("placeName"))
                .add(Projections.property("place.name").as("originPlace"))
                .add(Projections.property("description").as("description"));

        // pageSize must be non-zero, since it divides the count below.
        int pageSize = filters.getPageSize();
        int pageNumber = filters.getPageNumber();


        // Both date bounds are exclusive, on the audit creation time.
        if (filters.getStartDate() != null)
            criteria.add(Restrictions.gt("audit.createdOn", filters.getStartDate()));

        if (filters.getEndDate() != null)
            criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));


        List<String> placesList = filters.getPlaceList();
        List<UUID> places = new ArrayList<>();

        // Each entry must be a valid UUID string, or UUID.fromString throws
        // IllegalArgumentException.
        if (placesList != null) {
            for (String uuid : placesList) {
                places.add(UUID.fromString(uuid));
            }
        }

        // Each true flag in the status filter adds its status; with no flag set, no status
        // restriction is added at all. The status filter itself must be present.
        List<OperationStatus> statusList = new ArrayList<>();
        StatusDTO statusDTO = filters.getStatus();
        if(statusDTO.isCREATE()){
            statusList.add(OperationStatus.CREATE);
        }
        if(statusDTO.isCANCEL()){
            statusList.add(OperationStatus.CANCEL);
        }
        if(statusDTO.isSENT()){
            statusList.add(OperationStatus.SENT);
        }
        if(statusDTO.isRECEIVED()){
            statusList.add(OperationStatus.RECEIVED);
        }

        // In the "send" view the place list filters destinations and the origin list filters
        // sources; any other view value adds no aliases and no place filters.
        if (filters.getTypeView().equals("send")){
            criteria.createAlias("auxPlace", "auxPlace");
            criteria.createAlias("place", "place");
            if (!places.isEmpty())
                criteria.add(Restrictions.in("auxPlace.uuid", places));

                // traer los places del fitro
            if (filters.getPlaceOriginList()!= null && !filters.getPlaceOriginList().isEmpty())
                 {
                List<UUID> placesOrigin = new ArrayList<>();
                 for (String uuid : filters.getPlaceOriginList()) {
                     placesOrigin.add(UUID.fromString(uuid));
                 }
                criteria.add(Restrictions.in("place.uuid", placesOrigin));
                }
        }
        else if (filters.getTypeView().equals("receive")){
            // The "receive" view swaps the mapping: the place list filters the source place and
            // the origin list filters the destination.
            criteria.createAlias("auxPlace", "auxPlace");
            criteria.createAlias("place", "place");
            if (!places.isEmpty())
                criteria.add(Restrictions.in("place.uuid", places));

            // traer los places del fitro
            if (filters.getPlaceOriginList() != null && !filters.getPlaceOriginList().isEmpty())
            {
                List<UUID> placesDestiny = new ArrayList<>();
                for (String uuid : filters.getPlaceOriginList()) {
                    placesDestiny.add(UUID.fromString(uuid));
                }
                criteria.add(Restrictions.in("auxPlace.uuid", placesDestiny));
            }
        }

        // Only the first folio entry is used, as a case-insensitive substring match.
        if(filters.getFoliosList() != null && !filters.getFoliosList().isEmpty()){
            List<String> folios = filters.getFoliosList();
            String folioToSearch = folios.get(0);
            criteria.add(Restrictions.ilike("folio", folioToSearch, MatchMode.ANYWHERE));
        }

        // Likewise only the first description entry is matched, case-insensitively, anywhere in
        // the text.
        if(filters.getDescriptionsList() != null && !filters.getDescriptionsList().isEmpty()){
            List<String> descriptions = filters.getDescriptionsList();
            String descriptionToSearch = descriptions.get(0);
            criteria.add(Restrictions.ilike("description", descriptionToSearch, MatchMode.ANYWHERE));
        }

        if (statusList.size() > 0)
            criteria.add(Restrictions.in("status", statusList));


        // The count runs with every filter already added, so totals match the filtered set.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

        // Pages round up. Example: 25 transfers with pageSize 10 give 25 % 10 = 5, so 25 / 10 + 1
        // = 3 pages.
        Long numPages;
        if (count % pageSize == 0)
            numPages = count / pageSize;
        else
            numPages = (count / pageSize) + 1;

        // pageNumber is zero-based. Example: pageNumber 2 with pageSize 10 starts at row 20.
        int initPage = pageNumber * pageSize;

        // The descriptions and folios lists are returned empty; only destinations, origins and
        // statuses are filled.
        List<Map<String, Object>> descriptions = new ArrayList<>();
        filtersOut.put("descriptions", descriptions);

        List<Map<String, Object>> folios = new ArrayList<>();
        filtersOut.put("folios", folios);

        List<Map<String, Object>> placeDestiny = new ArrayList<>();
        // Each filter list replaces the projection on the same criteria, so it covers the whole
        // filtered set and not just one page.
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("auxPlace.uuid")
                .as("key"))).add(Projections.property("auxPlace.name").as("name")));
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        placeDestiny = (List<Map<String, Object>>) criteria.list();
        filtersOut.put("placeDestiny", placeDestiny);

        List<Map<String, Object>> placeOrigen = new ArrayList<>();
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("place.uuid")
                .as("key"))).add(Projections.property("place.name").as("name")));
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        placeOrigen = (List<Map<String, Object>>) criteria.list();
        filtersOut.put("placeOrigen", placeOrigen);
        
        
        // Status is both key and name here, giving one entry per distinct status.
        List<Map<String, Object>> statuses = new ArrayList<>();
        criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("status")
                .as("key"))).add(Projections.property("status").as("name")));
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        statuses = (List<Map<String, Object>>) criteria.list();
        filtersOut.put("status", statuses);

        // Paging and ordering are set only now, so the count and filter lists above are unpaged;
        // rows come newest first by creation time.
        criteria.setMaxResults(pageSize);
        criteria.setFirstResult(initPage);
        criteria.addOrder(Order.desc("audit.createdOn"))
                .setProjection(pjList)
                .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

        PagePos<Map<?, ?>> page = new PagePos<>();
        // With no matches the filter lists are not attached and the page holds an empty list.
        if (count != 0) {
            List<Map<?, ?>> presentations = criteria.list();
            page.setRequest(presentations);
            page.setFilters(filtersOut);
        }
        else{
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;

    }
    

    /**
     * Re-sends the given transfer orders as backend messages: each one is hydrated and sent as
     * FORWARD_TRANSFER_ORDER, and a received one also sends its receive order as
     * FORWARD_RECEIVE_ORDER together with the transfer message. A uuid that matches no transfer is
     * skipped.
     */
    @Override
    public void localForwarding(List<UUID> list) {
        logger.info("TransferOrder local fordwarding");
        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(TransferOrder.class);
        criteria.add(Restrictions.in("uuid", list));
        List<TransferOrder> transferOrders = criteria.list();

        if (transferOrders != null)
            for (TransferOrder transferOrder : transferOrders) {
                TransferOrder transferOrderMessage = (TransferOrder) operationService.getOperationHidrated(transferOrder);
                messageCreatorService.createBackendMessage(transferOrderMessage, MessageAction.FORWARD_TRANSFER_ORDER);
                try {
                    // A 10 ms pause between messages; it only delays, and no result depends on it.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop goes on; with the flag set, each
                    // later sleep throws at once, so the remaining pauses are skipped.
                    logger.warn("Interrupt!", e);
                    Thread.currentThread().interrupt();
                }

                // Only received transfers have a receive order to forward, found through its
                // parent uuid.
                if (transferOrder.getStatus().equals(OperationStatus.RECEIVED)) {
                    ReceiveOrder receiveOrder = (ReceiveOrder)operationService.getReceivedOrderByParentOperation(transferOrder.getUuid());
                    if (receiveOrder!= null) {
                        receiveOrder = (ReceiveOrder) operationService.getOperationHidrated(receiveOrder);
                        messageCreatorService.createBackendMessage(receiveOrder, MessageAction.FORWARD_RECEIVE_ORDER, transferOrderMessage);
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.warn("Interrupt!", e);
                    Thread.currentThread().interrupt();
                }

                count++;
                logger.info(String.format("TransferOrder messages created: %d", count));
            }

    }

    /**
     * Follows the same steps as localForwarding: the same lookup by uuid, the same two message
     * kinds in the same order and the same pauses.
     */
    @Override
    public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
        logger.info("TransferOrder cloud fordwarding");
        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(TransferOrder.class);
        criteria.add(Restrictions.in("uuid", list));
        List<TransferOrder> transferOrders = criteria.list();

        if (transferOrders != null)
            for (TransferOrder transferOrder : transferOrders) {
                TransferOrder transferOrderMessage = (TransferOrder) operationService.getOperationHidrated(transferOrder);
                messageCreatorService.createBackendMessage(transferOrderMessage, MessageAction.FORWARD_TRANSFER_ORDER);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.warn("Interrupt!", e);
                    Thread.currentThread().interrupt();
                }

                // A received transfer's receive order, when found, is sent after the transfer
                // message and carries that message along.
                if (transferOrder.getStatus().equals(OperationStatus.RECEIVED)) {
                    ReceiveOrder receiveOrder = (ReceiveOrder)operationService.getReceivedOrderByParentOperation(transferOrder.getUuid());
                    if (receiveOrder!= null) {
                        receiveOrder = (ReceiveOrder) operationService.getOperationHidrated(receiveOrder);
                        messageCreatorService.createBackendMessage(receiveOrder, MessageAction.FORWARD_RECEIVE_ORDER, transferOrderMessage);
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.warn("Interrupt!", e);
                    Thread.currentThread().interrupt();
                }

                count++;
                logger.info(String.format("TransferOrder messages created: %d", count));
            }
        }
    }
