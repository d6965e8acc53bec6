/*
 * Manages stock transfer orders between places. Each operation returns its result or its
 * validation failure inside a ResponseWrapper with an OK or ERROR status. Creating or updating a
 * CREATE-status transfer reserves base-unit quantities on the source warehouse's ReservedItem
 * rows. Sending releases those reservations, draws the stock from batches and replaces the order
 * lines with one line per batch movement. Cancelling undoes either the reservations or the batch
 * movements, depending on status. The seven transfer operations share a preamble: check the
 * enterprise argument, reload the user and check a TransferOrder.Send or TransferOrder.Receive
 * permission, then load the enterprise.
 */
package io.tellevan.UltimatePOS.controller.inventory;

import io.tellevan.UltimatePOS.controller.ResponseWrapper;
import io.tellevan.UltimatePOS.controller.WrapperResponseStatus;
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
import io.tellevan.UltimatePOS.domain.dto.OperationItemSearchDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementType;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NotEnoughStockException;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.service.BatchMovementDetailService;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.user.service.UserPermission;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Holds no per-request state. Apart from the static logger, its fields are collaborators wired
 * through the setters below, so one Spring instance serves every call.
 */
@Service
public class TransferService {

    private static Logger logger = LoggerFactory.getLogger(TransferService.class.getName());

    /**
     * The Autowired setters below fill these fields. An instance built outside the Spring
     * container keeps them null and fails at the first service call it reaches.
     */
    private BatchMovementDetailService batchMvntService;
    private BatchService batchService;
    private ConfigService configService;
    private EnterpriseService enterpriseService;
    private FolioService folioService;
    private ItemService itemService;
    private MessageCreatorService messageCreatorService;
    private MyUserDetailsService myUserDetailsService;
    private OperationService operationService;
    private OperationItemService operationItemService;
    /**
     * PlaceService instance that resolves both the source place and the destination place of a
     * transfer.
     */
    private PlaceService sucursalService;
    private PresentationService presentationService;
    private ReservedItemService reservedItemService;
    private WarehouseService wareHouseService;
    private ChannelService channelService;
    private AverageCostService averageCostService;

    @Autowired
    public void setBatchMvntService(BatchMovementDetailService batchMvntService) {
        this.batchMvntService = batchMvntService;
    }

    @Autowired
    public void setBatchService(BatchService batchService) {
        this.batchService = batchService;
    }

    @Autowired
    public void setAverageCostService(AverageCostService averageCostService) {
        this.averageCostService = averageCostService;
    }

    @Autowired
    public void setConfigService(ConfigService config) {
        this.configService = config;
    }

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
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
    public void setMyUserDetailsService(MyUserDetailsService myUserDetailsService) {
        this.myUserDetailsService = myUserDetailsService;
    }

    @Autowired
    public void setOperationService(OperationService opService) {
        this.operationService = opService;
    }

    @Autowired
    public void setOpItemService(OperationItemService opItemService) {
        this.operationItemService = opItemService;
    }

    @Autowired
    public void setSucursalService(PlaceService sucursalService) {
        this.sucursalService = sucursalService;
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
    public void setWareHouseService(WarehouseService warehouseService) {
        this.wareHouseService = warehouseService;
    }

    @Autowired
    public void setChannelService(ChannelService channelService) {
        this.channelService = channelService;
    }

    /**
     * Validates in a fixed order (enterprise text, CREATE permission, enterprise, warehouse,
     * unused uuid, description, destination, source, lines) and returns at the first failure. A
     * second stage then checks stock for every line before any reservation is touched. A third
     * stage reserves stock, builds fresh lines, consumes a folio from the source place and saves.
     * origin is stored on the new transfer as given.
     */
    public ResponseWrapper createTransfer(Operation order, String enterprise, Authentication auth, OriginOperation origin) {
        ResponseWrapper theResponse = new ResponseWrapper();

        // Rejects a null or empty enterprise, or any value containing the literal text undefined,
        // before any lookup runs; the other operations open with the same check.
        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }
        // The principal from the Authentication is reloaded by uuid, so the permission check runs
        // on the hydrated user rather than the authenticated snapshot. Creating requires CREATE on
        // TransferOrder.Send.
        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, "TransferOrder.Send", UserPermission.CREATE)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        /**
         * Busca la empresa
         */
        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));
            return theResponse;
        }

        // OK and a timestamp are set here. Every later failure overwrites the status with ERROR
        // before returning, so the status only stays OK when all checks pass.
        theResponse.setStatus(WrapperResponseStatus.OK);
        theResponse.setTimestamp(LocalDateTime.now());

        //valida almacen
        if (order.getWarehouse() == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("El almacén es requerido");

            return theResponse;
        }

        if (order.getWarehouse().getUuid() == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("El uuid del almacén es requerido");

            return theResponse;
        }

        // The request's warehouse is only a reference carrying a uuid. The stored Warehouse is
        // loaded and used for the stock checks, the reservations and the saved transfer.
        String warehouse = order.getWarehouse().getUuid().toString();
        Optional<Warehouse> optWarehouse = wareHouseService.get(warehouse);

        if (!optWarehouse.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró almacén con el uuid %s", warehouse));

            return theResponse;
        }

        Warehouse _warehouse = optWarehouse.get();

        //verifica que no exista ya la transferencia
        TransferOrder _transferOrder = operationService.getTransferHidrated(order.getUuid());

        if (_transferOrder != null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("Ya existe una transferencia con el uuid %s", order.getUuid().toString()));
            return theResponse;
        }

        if (order.getDescription() == null || StringUtils.isEmpty(order.getDescription().trim())) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La descripción de la compra es requerida");

            return theResponse;
        }

        // auxPlace is the destination and place is the source. Both must be non-null and carry
        // uuids, because they are dereferenced before the lookup; a missing one raises
        // NullPointerException instead of producing an ERROR response.
        String destinyPlace = order.getAuxPlace().getUuid().toString();
        Optional<Place> optDestinyPlace = sucursalService.get(destinyPlace);
        if (!optDestinyPlace.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró sucursal con el uuid %s", destinyPlace));

            return theResponse;
        }
        String sourcePlace = order.getPlace().getUuid().toString();
        Optional<Place> optSourcePlace = sucursalService.get(sourcePlace);
        if (!optSourcePlace.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró sucursal con el uuid %s", sourcePlace));

            return theResponse;
        }

        if (order.getItems() == null || order.getItems().isEmpty()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La transferencia debe tener al menos un artículo");

            return theResponse;
        }

        List<OperationItem> items = order.getItems();

        // Line validation is delegated and comes back as a map with an isValid boolean and, on
        // failure, an error message. The cast assumes isValid is always present.
        Map<String, Object> itemsValidation = operationItemService.validateItems(order.getItems(), OperationStatus.CREATE, _enterprise);

        if (!(boolean) itemsValidation.get("isValid")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage((String) itemsValidation.get("error"));

            return theResponse;
        }

        // The persisted transfer is a new TransferOrder that copies selected request fields. The
        // request's own lines are never attached to it, and its status always starts as CREATE.
        TransferOrder transferOp = new TransferOrder();
        transferOp.setUuid(order.getUuid());
        transferOp.setAuxPlace(optDestinyPlace.get());
        transferOp.setPlace(optSourcePlace.get());
        transferOp.setVarCar32(order.getVarCar32());
        transferOp.setVarCar64(order.getVarCar64());
        transferOp.setVarCar128(order.getVarCar128());
        transferOp.setVarCar256_1(order.getVarCar256_1());
        transferOp.setVarCar256_2(order.getVarCar256_2());
        transferOp.setWarehouse(_warehouse);
        transferOp.setStatus(OperationStatus.CREATE);
        transferOp.setDescription(order.getDescription());
        transferOp.setEnterprise(_enterprise);
        transferOp.setOrigin(origin);
        // The parent link is kept only when it names a uuid. When kept, it is used after saving to
        // look up a request order and mark it processed.
        if (order.getParentOperation() != null && order.getParentOperation().getUuid() != null) {
            transferOp.setParentOperation(order.getParentOperation());
        }

        // Only the creation time is filled on the new audit record.
        Audit audit = new Audit();
        audit.setCreatedOn(LocalDateTime.now());

        transferOp.setAudit(audit);

        // The first pass only checks: every line needs enough stock and an existing ReservedItem
        // row in the warehouse. Checking all lines first means a failure on, for example, the
        // third line returns before the reservations for the first two have been raised.
        try {
            for (OperationItem operationItem : items) {
                Presentation _pres = operationItem.getPresentation();
                _pres = presentationService.get(_pres.getUuid().toString()).orElse(null);
                Item item = itemService.getItemFromPresentation(_pres);
                _pres.setItem(item);
                // Stock is compared in base units, meaning the presentation's quantity times the
                // ordered quantity. Example: a presentation holding 12 units ordered 3 times gives
                // presQuantity 36.
                BigDecimal presQuantity = _pres.getQuantity().multiply(operationItem.getQuantity());

                boolean hasExistence = batchService.theresExistenceWithApartedItems(_warehouse.getUuid().toString(), item.getUuid().toString(), presQuantity);
                if (!hasExistence) {
                    throw new NotEnoughStockException(String.format("No hay existencia del artículo %s en el almacen %s", item.getUuid(), _warehouse.getUuid()));
                }
                if (reservedItemService.findByItemAndWarehouse(item.getUuid(), _warehouse.getUuid()) == null) {
                    theResponse.setStatus(WrapperResponseStatus.ERROR);
                    theResponse.setMessage(String.format("No se encontró reservas del artículo con uuid %s", item.getUuid()));

                    return theResponse;
                }
            }
        } catch (NonExistingWarehouse | NotEnoughStockException e) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setEntity(null);

            logger.error(e.getMessage());

            if (e instanceof NonExistingWarehouse) {
                theResponse.setMessage(e.getMessage());
            } else if (e instanceof NotEnoughStockException) {
                theResponse.setMessage(e.getMessage());
            }

            return theResponse;
        }

        // The second pass repeats the same per-line checks. It then raises the reservation by
        // presQuantity and attaches a new OperationItem whose quantity stays in presentation units
        // (3 in the example above, not 36).
        try {
            for (OperationItem operationItem : items) {
                String presId = operationItem.getPresentation().getUuid().toString();
                Presentation _pres = presentationService.get(presId).orElse(null);
                Item item = itemService.getItemFromPresentation(_pres);
                _pres.setItem(item);

                BigDecimal presQuantity = _pres.getQuantity().multiply(operationItem.getQuantity());

                boolean hasExistence = batchService.theresExistenceWithApartedItems(_warehouse.getUuid().toString(), item.getUuid().toString(), presQuantity);
                if (!hasExistence) {
                    throw new NotEnoughStockException(String.format("No hay existencia del artículo %s en el almacen %s", item.getUuid(), _warehouse.getUuid()));
                }

                ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item.getUuid(), _warehouse.getUuid());
                if (reservedItem == null) {
                    theResponse.setStatus(WrapperResponseStatus.ERROR);
                    theResponse.setMessage(String.format("No se encontró reservas del artículo con uuid %s", item.getUuid()));

                    return theResponse;
                }

                // Each line saves the reservation row right away, so two lines for presentations
                // of the same item add to the same row. Example: lines of 36 and 12 base units
                // raise it by 48.
                reservedItem.addReservedItem(presQuantity);
                reservedItem = reservedItemService.save(reservedItem);

                OperationItem transferOpItem = new OperationItem();
                transferOpItem.setQuantity(operationItem.getQuantity());
                transferOpItem.setPresentation(_pres);
                transferOpItem.setDescription("Item de " + _pres.getClave());
                transferOpItem.setOperation(transferOp);
                transferOp.getItems().add(transferOpItem);
            }
            // The folio is drawn from the source place's counter only after every line is built,
            // so the validation failures above consume no folio number.
            transferOp.setFolio(folioService.consumeFolio(transferOp.getPlace(), TypeFolio.PURCHASEORDER));
            transferOp = (TransferOrder) operationService.save(transferOp);

            // When the saved transfer has a parent and the lookup finds a request order for that
            // uuid, the order is set to PROCESSED, updated, and announced through a backend
            // message. Otherwise nothing else happens.
            if (transferOp.getParentOperation() != null) {
                RequestOrder requestOrder = operationService.getRequestOrder(transferOp.getParentOperation().getUuid());
                if (requestOrder != null) {
                    requestOrder.setStatus(OperationStatus.PROCESSED);
                    requestOrder = (RequestOrder) operationService.update(requestOrder);
                    messageCreatorService.createBackendMessage(requestOrder, MessageAction.PROCESSED_REQUEST_ORDER);
                }
            }

            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("Procesada correctamente.");

            return theResponse;
        } catch (NonExistingWarehouse | NotEnoughStockException e) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setEntity(null);

            logger.error(e.getMessage());

            if (e instanceof NotEnoughStockException) {
                theResponse.setMessage(e.getMessage());
            }

            return theResponse;
        }
    }

    /**
     * Returns one hydrated transfer. module picks the permission: envio needs READ on
     * TransferOrder.Send, recepcion needs READ on TransferOrder.Receive, and any other value is
     * rejected before the user is loaded.
     */
    public ResponseWrapper getTranfer(String enterprise, String transfer, String module, Authentication auth) {
        ResponseWrapper theResponse = new ResponseWrapper();

        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }
        if (StringUtils.isEmpty(transfer) || transfer.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable almacén no puede ser nulo o indefinido");

            return theResponse;
        }

        if (StringUtils.isEmpty(module) || module.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable módulo no puede ser nulo o indefinido");

            return theResponse;
        }
        // The initial value is always replaced or the method returns, so only the two accepted
        // module values reach the permission check.
        String role = "TransferOrder.Send";
        if (module.equals("envio")) {
            role = "TransferOrder.Send";
        } else if (module.equals("recepcion")) {
            role = "TransferOrder.Receive";
        } else {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable módulo no es valida");

            return theResponse;
        }

        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, role, UserPermission.READ)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        /**
         * Busca la empresa
         */
        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));

            return theResponse;
        }

        if (StringUtils.isEmpty(transfer) || transfer.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No se puede procesar el valor de la orden de tranferencia es nulo o indefinido");

            return theResponse;
        }

        // transfer must parse as a UUID; a malformed string makes UUID.fromString throw
        // IllegalArgumentException instead of producing an ERROR response.
        TransferOrder _transfer = operationService.getTransferHidrated(UUID.fromString(transfer));
        if (_transfer == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró transferencia con el uuid %s", transfer));

            return theResponse;
        }

        // Audit and owner are nulled on the returned instance, so the response entity carries
        // neither.
        _transfer.setAudit(null);
        _transfer.setOwner(null);

        theResponse.setStatus(WrapperResponseStatus.OK);
        theResponse.setEntity(_transfer);
        theResponse.setMessage("Datos recuperados correctamente");

        return theResponse;
    }

    /**
     * Returns one page of transfer summaries as maps keyed by the projection aliases, together
     * with the total row count and the page count. filters must supply a view type, a place uuid,
     * a page size and a page number.
     */
    public ResponseWrapper getAllTransfers(String enterprise, SearchMovementOperationDTO filters, Authentication auth) {
        ResponseWrapper theResponse = new ResponseWrapper();

        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }

        String role = "TransferOrder.Send";

        if (filters.getTypeView() == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("El tipo de vista es requerido.");

            return theResponse;
        }

        // Only the exact value send selects TransferOrder.Send. Every other value, including
        // receive, requires READ on TransferOrder.Receive.
        if (filters.getTypeView().equals("send")) {
            role = "TransferOrder.Send";
        } else {
            role = "TransferOrder.Receive";
        }
        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, role, UserPermission.READ)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        /**
         * Busca la empresa
         */
        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));

            return theResponse;
        }

        // pageNumber is zero-based. pageSize must be non-null and non-zero: null fails on unboxing
        // and zero fails on the modulo below with ArithmeticException.
        Integer pageSize = filters.getPageSize();
        Integer pageNumber = filters.getPageNumber();
        final Integer items = pageSize;
        Long count = operationService.getTotalRows(filters, TransferOrder.class);

        // Ceiling division. With 25 rows and 10 per page, 25 % 10 = 5, so 25 / 10 + 1 = 3 pages;
        // 20 rows give exactly 2.
        Long numPages;
        if (count % pageSize == 0) {
            numPages = (count / pageSize);
        } else {
            numPages = (count / pageSize) + 1;
        }

        // Row offset of the requested page: page 2 with size 10 starts at row 20.
        final int initPage = pageNumber * pageSize;

        // The callback shapes the Criteria query on TransferOrder. The count above comes from
        // operationService.getTotalRows with the same filters, so the page count depends on that
        // method applying matching restrictions.
        List<Map<?, ?>> orders = operationService.getOperationWithSubClassAndRestirctions(TransferOrder.class, new Function< Criteria, Criteria>() {
            @Override
            public Criteria apply(Criteria t) {
                // varCar32 is exposed under the alias date. placeName is the destination place's
                // name, read through the auxPlace alias.
                ProjectionList pjList = Projections.projectionList()
                        .add(Projections.property("uuid").as("uuid"))
                        .add(Projections.property("folio").as("folio"))
                        .add(Projections.property("varCar32").as("date"))
                        .add(Projections.property("status").as("status"));
                pjList
                        .add(Projections.property("auxPlace.name").as("placeName"))
                        .add(Projections.property("description").as("description"));

                t.createAlias("auxPlace", "auxPlace");
                t.createAlias("place", "place");

                // filters.getPlace() must be a valid uuid string. It matches the source place in
                // the send view and the destination place in the receive view.
                UUID _place = UUID.fromString(filters.getPlace());
                List<OperationStatus> statusList = new ArrayList<>();
                StatusDTO statusDTO = filters.getStatus();

                // The send view filters on the source place and may include CREATE. The receive
                // view filters on the destination and never adds CREATE, so receivers only see
                // draft transfers when no status flag is set at all. Any other view value adds
                // neither a place nor a status restriction, and statusDTO must be non-null for
                // both named views.
                if (!StringUtils.isEmpty(filters.getTypeView())) {
                    if (filters.getTypeView().equals("send")) {
                        t.add(Restrictions.eq("place.uuid", _place));

                        if (statusDTO.isCREATE()) {
                            statusList.add(OperationStatus.CREATE);
                        }
                        if (statusDTO.isCANCEL()) {
                            statusList.add(OperationStatus.CANCEL);
                        }

                        if (statusDTO.isSENT()) {
                            statusList.add(OperationStatus.SENT);
                        }

                        if (statusDTO.isRECEIVED()) {
                            statusList.add(OperationStatus.RECEIVED);
                        }
                    } else if (filters.getTypeView().equals("receive")) {
                        t.add(Restrictions.eq("auxPlace.uuid", _place));

                        if (statusDTO.isCANCEL()) {
                            statusList.add(OperationStatus.CANCEL);
                        }

                        if (statusDTO.isSENT()) {
                            statusList.add(OperationStatus.SENT);
                        }

                        if (statusDTO.isRECEIVED()) {
                            statusList.add(OperationStatus.RECEIVED);
                        }
                    }
                }

                // Paging is applied in the query itself: page 0 of size 10 reads rows 0 to 9, and
                // page 1 reads rows 10 to 19.
                t.setMaxResults(items);
                t.setFirstResult(initPage);

                if (!StringUtils.isEmpty(filters.getFolio())) {
                    t.add(Restrictions.eq("folio", filters.getFolio()));
                }

                // An empty status list adds no restriction, so every status matches rather than
                // none.
                if (statusList.size() > 0) {
                    t.add(Restrictions.in("status", statusList));
                }

                // Newest transfers come first by audit creation time. ALIAS_TO_ENTITY_MAP turns
                // each projected row into a map keyed by the aliases above.
                t.addOrder(Order.desc("audit.createdOn"))
                        .setProjection(pjList)
                        .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
                return t;
            }
        });

        PagePos<Map<?, ?>> page = new PagePos<>();
        // When the count is zero, an empty list is returned in place of the query result.
        if (count != 0) {
            List<Map<?, ?>> presentations = orders;
            page.setRequest(presentations);
        } else {
            page.setRequest(new ArrayList(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);

        theResponse.setStatus(WrapperResponseStatus.OK);
        theResponse.setEntity(page);
        theResponse.setMessage("Datos recuperados correctamente");

        return theResponse;
    }

    /**
     * Returns the transfer's lines grouped by presentation with summed quantities, then adjusts
     * each row according to the transfer's status. READ on either TransferOrder.Send or
     * TransferOrder.Receive is enough. transfer must parse as a UUID.
     */
    public ResponseWrapper getTransferItems(String enterprise, String transfer, Authentication auth) {
        ResponseWrapper theResponse = new ResponseWrapper();

        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }
        if (StringUtils.isEmpty(transfer) || transfer.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable transferencia no puede ser nulo o indefinido");

            return theResponse;
        }
        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, "TransferOrder.Send", UserPermission.READ)
                && !myUserDetailsService.check(usr, "TransferOrder.Receive", UserPermission.READ)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));

            return theResponse;
        }

        TransferOrder _transferOrder = operationService.getTransferHidrated(UUID.fromString(transfer));

        if (_transferOrder == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró transferencia con el uuid %s", transfer));

            return theResponse;
        }
        // A transfer belonging to another enterprise gets the same not-found message as a missing
        // one. A transfer with no enterprise passes this check.
        if (_transferOrder.getEnterprise() != null && !_enterprise.getUuid().equals(_transferOrder.getEnterprise().getUuid())) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró transferencia con el uuid %s", transfer));

            return theResponse;
        }
        // The warehouse is re-read from the service, and the result is the one used for
        // availability lookups below.
        String warehouse = _transferOrder.getWarehouse().getUuid().toString();
        Optional<Warehouse> optWarehouse = wareHouseService.get(warehouse);

        if (!optWarehouse.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se econtró almacén con el uuid %s", warehouse));

            return theResponse;
        }
        Warehouse _warehouse = optWarehouse.get();

        // Groups the lines by presentation uuid, unit name, description and clave, and sums their
        // quantity. After a send, one original line may have become several per-batch lines, and
        // they come back here as a single OperationItemSearchDTO row.
        List<OperationItemSearchDTO> items = operationService.getTransferItems(OperationItem.class, new Function<Criteria, Criteria>() {
            @Override
            public Criteria apply(Criteria t) {
                ProjectionList pjList = Projections.projectionList()
                        .add(Projections.property("presentation.uuid").as("presentationUuid"))
                        .add(Projections.property("presentation.clave").as("clave"))
                        .add(Projections.property("measureUnit.name").as("measureUnit"))
                        .add(Projections.sum("quantity").as("quantity"))
                        .add(Projections.property("presentation.description").as("description"))
                        .add(Projections.groupProperty("presentation.uuid"))
                        .add(Projections.groupProperty("measureUnit.name"))
                        .add(Projections.groupProperty("presentation.description"))
                        .add(Projections.groupProperty("presentation.clave"));

                // Left outer joins keep lines whose presentation, item, category or measure unit
                // is absent; such rows show nulls in the projected columns.
                t.createAlias("presentation", "presentation", JoinType.LEFT_OUTER_JOIN)
                        .createAlias("presentation.item", "item", JoinType.LEFT_OUTER_JOIN)
                        .createAlias("item.category", "category", JoinType.LEFT_OUTER_JOIN)
                        .createAlias("presentation.measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
                        .createAlias("operation", "operation", JoinType.LEFT_OUTER_JOIN);

                t.add(Restrictions.eq("operation.uuid", _transferOrder.getUuid()));

                t.setProjection(pjList)
                        .setResultTransformer(new AliasToBeanResultTransformer(OperationItemSearchDTO.class));

                return t;
            }
        });

        // Each row's presentation is looked up within the enterprise. The lookup result is
        // dereferenced directly, so a presentation that is not found raises NullPointerException.
        for (OperationItemSearchDTO opItem : items) {
            Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(opItem.getPresentationUuid(), _enterprise);
            // Divides the summed quantity by the presentation's quantity, to three decimals with
            // HALF_EVEN rounding. Sent lines hold base-unit batch debits, so 24 units of a 12-unit
            // presentation become 2.000. A presentation quantity of zero throws
            // ArithmeticException, and the value is only applied for SENT and RECEIVED transfers.
            BigDecimal realQuantity = opItem.getQuantity().divide(presentation.getQuantity(), 3, RoundingMode.HALF_EVEN);
            // Draft lines are already in presentation units as stored at creation. They gain the
            // current availability for the presentation in the transfer's warehouse, with a
            // missing value reported as zero.
            if (_transferOrder.getStatus().equals(OperationStatus.CREATE)) {
                try {
                    BigDecimal availability = batchService.getAvailabilityByPresentation(presentation.getUuid(), _warehouse.getUuid());
                    if (availability == null) {
                        availability = BigDecimal.ZERO;
                    }
                    opItem.setAvailability(availability);
                } catch (NonExistingWarehouse e) {
                    theResponse.setStatus(WrapperResponseStatus.ERROR);
                    theResponse.setMessage(e.getMessage());

                    return theResponse;
                }
            } else if (_transferOrder.getStatus().equals(OperationStatus.RECEIVED)) {
                ReceiveOrder _receiveOrder = (ReceiveOrder) operationService.getReceivedOrderByParentOperation(_transferOrder.getUuid());
                OperationItemSearchDTO recOpItem = operationItemService.getOperationItemSearchDTOByOperation(_receiveOrder.getUuid(), opItem.getPresentationUuid());
                opItem.setReceived(recOpItem.getQuantity());
                opItem.setQuantity(realQuantity);

            } else if (_transferOrder.getStatus().equals(OperationStatus.SENT)) {
                opItem.setQuantity(realQuantity);
            }
        }

        theResponse.setEntity(items);
        theResponse.setStatus(WrapperResponseStatus.OK);
        theResponse.setMessage("Datos recuperados correctamente");

        return theResponse;
    }

    /**
     * Replaces the lines of a CREATE-status transfer inside one transaction. The request supplies
     * only the destination place, varCar64, varCar128, both varCar256 fields and the description.
     * The warehouse, source place and varCar32 keep their stored values, so reservations stay in
     * the original warehouse. After the old reservations are released, each failure marks the
     * transaction rollback-only so that release is undone.
     */
    @Transactional
    public ResponseWrapper updateTransfer(String enterprise, TransferOrder transfer, Authentication auth) {
        ResponseWrapper theResponse = new ResponseWrapper();

        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }
        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, "TransferOrder.Send", UserPermission.UPDATE)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        /**
         * Busca la empresa
         */
        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));

            return theResponse;
        }

        // The stored transfer, not the request object, is the one modified and saved. The request
        // contributes only the fields copied below and its lines.
        TransferOrder _transfer;
        _transfer = operationService.getTransferHidrated(transfer.getUuid());
        if (_transfer == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró transferencia con el uuid %s", transfer.getUuid()));

            return theResponse;
        }

        //valida manualmente que la descripcion no sea nula
        if (transfer.getDescription() == null || StringUtils.isEmpty(transfer.getDescription().trim())) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La descripción de la compra es requerida");

            return theResponse;
        }

        logger.info(String.format("Updating transfer order with uuid %s", _transfer.getUuid().toString()));
        logger.info(String.format("Items size: %d", _transfer.getItems().size()));
        if (transfer.getItems() == null || transfer.getItems().isEmpty()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La transferencia debe tener al menos un artículo");

            return theResponse;
        }
        Map<String, Object> itemsValidation = operationItemService.validateItems(transfer.getItems(), OperationStatus.CREATE, _enterprise);
        if (!(boolean) itemsValidation.get("isValid")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage((String) itemsValidation.get("error"));

            return theResponse;
        }

        // Only a CREATE transfer can be edited. Cancelled, sent and received transfers are
        // rejected, each with its own message, before any reservation changes.
        if (_transfer.getStatus().equals(OperationStatus.CANCEL)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No se puede actualizar porque ya esta cancelada");

            return theResponse;
        }
        if (_transfer.getStatus().equals(OperationStatus.SENT)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No se puede actualizar porque ya ha sido enviada");

            return theResponse;
        }
        if (_transfer.getStatus().equals(OperationStatus.RECEIVED)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No se puede actualizar porque ya ha sido recibida");

            return theResponse;
        }

        //busca el almacén de la transferencia por su id
        //si no lo encuentra muestra un mensaje que dice que el almacén no existe
        String _strOldWarehouse = _transfer.getWarehouse().getUuid().toString();
        // The stored warehouse is both where the old lines' reservations are released and where
        // the new lines are checked and reserved.
        Optional<Warehouse> optOldWarehouse = wareHouseService.get(_strOldWarehouse);

        if (!optOldWarehouse.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró almacen con el uuid %s", _strOldWarehouse));

            return theResponse;
        }

        Warehouse _oldWarehouse = optOldWarehouse.get();

        String destinyPlace = transfer.getAuxPlace().getUuid().toString();
        Optional<Place> optDestinyPlace = sucursalService.get(destinyPlace);
        if (!optDestinyPlace.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró sucursal con el uuid %s", destinyPlace));

            return theResponse;
        }

        _transfer.setAuxPlace(optDestinyPlace.get());
        _transfer.setVarCar64(transfer.getVarCar64());
        logger.info(String.format("new Varcar64: %s", transfer.getVarCar64()));
        _transfer.setVarCar128(transfer.getVarCar128());
        logger.info(String.format("new Varcar128: %s", transfer.getVarCar128()));
        _transfer.setVarCar256_1(transfer.getVarCar256_1());
        logger.info(String.format("new Varcar256_1: %s", transfer.getVarCar256_1()));
        _transfer.setVarCar256_2(transfer.getVarCar256_2());
        logger.info(String.format("new Varcar256_2: %s", transfer.getVarCar256_2()));
        _transfer.setDescription(transfer.getDescription());
        logger.info(String.format("new description: %s", transfer.getDescription()));

        // Releases what creation or a previous update reserved for each existing line, using
        // presentation quantity times line quantity. Example: 12 × 3 = 36 base units are
        // subtracted from the item's row. The item is read from the hydrated line's presentation,
        // not from a fresh lookup.
        for (OperationItem opItem : _transfer.getItems()) {
            String presId = opItem.getPresentation().getUuid().toString();
            Presentation _pres = presentationService.get(presId).orElse(null);
            logger.info(String.format("Item deleted: %s, with presentation: %s, and quantity: %s",
                    _transfer.getUuid().toString(), _pres.getUuid().toString(), opItem.getQuantity().toString()));
            Item item = opItem.getPresentation().getItem();

            ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item.getUuid(), _oldWarehouse.getUuid());
            BigDecimal presQuantity = _pres.getQuantity().multiply(opItem.getQuantity());
            reservedItem.subtractReservedItem(presQuantity);
            reservedItem = reservedItemService.update(reservedItem);
        }
        // The old lines are removed and the transfer saved before the new lines are examined.
        // Because the release comes first, the checks below run against reservation totals that no
        // longer include this transfer's old amounts.
        _transfer.getItems().clear();
        _transfer = (TransferOrder) operationService.save(_transfer);
        // Validation pass over the requested lines. Unlike creation, every failure here calls
        // setRollbackOnly, because the release and clearing above already happened in this
        // transaction.
        try {
            for (OperationItem operationItem : transfer.getItems()) {
                Presentation _pres = operationItem.getPresentation();
                _pres = presentationService.get(_pres.getUuid().toString()).orElse(null);
                Item item = itemService.getItemFromPresentation(_pres);
                _pres.setItem(item);
                BigDecimal presQuantity = _pres.getQuantity().multiply(operationItem.getQuantity());

                boolean hasExistence = batchService.theresExistenceWithApartedItems(_oldWarehouse.getUuid().toString(), item.getUuid().toString(), presQuantity);
                if (!hasExistence) {
                    throw new NotEnoughStockException(String.format("No hay existencia del artículo %s en el almacén %s", item.getUuid(), _oldWarehouse.getUuid()));
                }
                if (reservedItemService.findByItemAndWarehouse(item.getUuid(), _oldWarehouse.getUuid()) == null) {
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                    theResponse.setStatus(WrapperResponseStatus.ERROR);
                    theResponse.setMessage(String.format("No se encontró reservas del artículo %s", item.getUuid()));

                    return theResponse;
                }
            }
        } catch (NonExistingWarehouse | NotEnoughStockException e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setEntity(null);

            logger.error(e.getMessage());

            if (e instanceof NonExistingWarehouse) {
                theResponse.setMessage(e.getMessage());
            } else if (e instanceof NotEnoughStockException) {
                theResponse.setMessage(e.getMessage());
            }

            return theResponse;
        }
        // Reservation pass: each requested line raises the reservation by its base-unit quantity
        // and is attached to the stored transfer as a new OperationItem. On success the response
        // entity stays empty.
        try {
            for (OperationItem operationItem : transfer.getItems()) {
                String presId = operationItem.getPresentation().getUuid().toString();
                Presentation _pres = presentationService.get(presId).orElse(null);
                Item item = itemService.getItemFromPresentation(_pres);

                _pres.setItem(item);
                BigDecimal presQuantity = _pres.getQuantity().multiply(operationItem.getQuantity());

                boolean hasExistence = batchService.theresExistenceWithApartedItems(_oldWarehouse.getUuid().toString(), item.getUuid().toString(), presQuantity);
                if (!hasExistence) {
                    throw new NotEnoughStockException(String.format("No hay existencia del artículo %s en el almacén %s", item.getUuid(), _oldWarehouse.getUuid()));
                }

                ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item.getUuid(), _oldWarehouse.getUuid());
                if (reservedItem == null) {
                    TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                    theResponse.setStatus(WrapperResponseStatus.ERROR);
                    theResponse.setMessage(String.format("No se encontró reservas del artículo %s", item.getUuid()));

                    return theResponse;
                }

                reservedItem.addReservedItem(presQuantity);
                reservedItem = reservedItemService.save(reservedItem);

                OperationItem transferOpItem = new OperationItem();
                // Lines added here get an explicit random uuid; lines built at creation are given
                // none.
                transferOpItem.setUuid(UUID.randomUUID());
                transferOpItem.setQuantity(operationItem.getQuantity());
                transferOpItem.setPresentation(_pres);
                transferOpItem.setDescription("Item de " + _pres.getClave());
                transferOpItem.setOperation(_transfer);
                _transfer.getItems().add(transferOpItem);
                logger.info(String.format("New Item added: %s, with presentation: %s, and quantity: %s",
                        _transfer.getUuid().toString(), _pres.getUuid().toString(), transferOpItem.getQuantity().toString()));

            }
            logger.info(String.format("Items size pre update: %d", _transfer.getItems().size()));
            // One update persists the rebuilt line set. The sizes logged before and after let the
            // stored line count be compared with the built one.
            _transfer = (TransferOrder) operationService.update(_transfer);
            logger.info(String.format("Items size post update: %d", _transfer.getItems().size()));

            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("Actualizada correctamente");

            return theResponse;
        } catch (NonExistingWarehouse | NotEnoughStockException e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setEntity(null);

            logger.error(e.getMessage());

            if (e instanceof NotEnoughStockException) {
                theResponse.setMessage(e.getMessage());
            }

            return theResponse;
        }
    }

    /**
     * Cancela una transferencia dependiendo de su estado. Si esta en estado
     * CREADO, simplemente se cambia el estado a CANCELADA y se libera el
     * inventario reservado. Si esta en estado ENVIADA, se regresan los
     * artículos a sus batches de origen y se cambia el estado a CANCELADA.
     */
    public ResponseWrapper cancelTransfer(String enterprise, String transfer, Authentication auth, Map<String, Object> params) {
        // This method carries no Transactional annotation, so each service save below takes effect
        // on its own.
        ResponseWrapper theResponse = new ResponseWrapper();

        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }
        if (StringUtils.isEmpty(transfer) || transfer.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable transferencia no puede ser nulo o indefinido");

            return theResponse;
        }
        // Cancelling requires DELETE on TransferOrder.Send, checked against the reloaded user.
        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, "TransferOrder.Send", UserPermission.DELETE)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        /**
         * Busca la empresa
         */
        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));

            return theResponse;
        }

        TransferOrder _transfer;
        _transfer = operationService.getTransferHidrated(UUID.fromString(transfer));
        if (_transfer == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró transferencia con el uuid %s", transfer));

            return theResponse;
        }

        // A repeated cancel is reported as OK with no side effects. A received transfer cannot be
        // cancelled.
        if (_transfer.getStatus().equals(OperationStatus.CANCEL)) {
            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("La transferencia ya ha sido cancelada");

            return theResponse;
        } else if (_transfer.getStatus().equals(OperationStatus.RECEIVED)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La transferencia no ha podido ser cancelada porque ya ha sido resibida");

            return theResponse;
        }

        // The enterprise's inventory control mode, defaulting to FIFO when it is null or empty. It
        // must name a CostType constant, because CostType.valueOf throws IllegalArgumentException
        // otherwise. It is read for CREATE transfers too, although only the SENT branch uses it.
        String inventory = configService.getEnterpriceInvetoryControll(UUID.fromString(enterprise));
        inventory = Objects.nonNull(inventory) && !inventory.isEmpty() ? inventory : "FIFO";
        //busca el almacén de la transferencia por su id
        String _strOldWarehouse = _transfer.getWarehouse().getUuid().toString();
        Optional<Warehouse> optOldWarehouse = wareHouseService.get(_strOldWarehouse);

        if (!optOldWarehouse.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró almacen con el uuid %s", _strOldWarehouse));

            return theResponse;
        }

        Warehouse _oldWarehouse = optOldWarehouse.get();

        // A draft only has reservations to undo. Each line's presentation quantity times line
        // quantity is subtracted from the item's ReservedItem row, mirroring what creation added.
        // params must be non-null, because the cancel notes are read from its notesByCancel key.
        if (_transfer.getStatus().equals(OperationStatus.CREATE)) {
            for (OperationItem opItem : _transfer.getItems()) {
                Item item = opItem.getPresentation().getItem();
                Presentation _pres = presentationService.get(opItem.getPresentation().getUuid().toString()).orElse(null);
                BigDecimal presQuantity = _pres.getQuantity().multiply(opItem.getQuantity());
                ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item.getUuid(), _oldWarehouse.getUuid());
                reservedItem.subtractReservedItem(presQuantity);
                reservedItem = reservedItemService.update(reservedItem);
            }
            _transfer.setStatus(OperationStatus.CANCEL);
            _transfer.setCancelNotes((String) params.get("notesByCancel"));
            _transfer = (TransferOrder) operationService.save(_transfer);
        } else if (_transfer.getStatus().equals(OperationStatus.SENT)) {
            // A sent transfer has moved stock out of batches. Every TRANSFERED movement recorded
            // for this operation is reversed by returning its debit and unit price to the same
            // batch.
            List<BatchMovementDetail> _transferDetails = batchMvntService.getDetailsFromOperationAndType(_transfer.getUuid(), BatchMovementType.TRANSFERED);

            for (BatchMovementDetail transferDetail : _transferDetails) {
                //regresa los artículos al batch de origen
                Batch batch = batchService.get(transferDetail.getBatch().getUuid().toString()).orElse(null);

                // The return is recorded as an UNTRANSFERED movement tagged with the transfer
                // uuid, and it stays linked to the operation item the original movement belonged
                // to.
                BatchMovementDetail detail = batch.returnItems(transferDetail.getDebit(), transferDetail.getUnitPrice(), _transfer.getUuid().toString(), BatchMovementType.UNTRANSFERED, "Transfer order canceled");
                detail.setOperationItem(transferDetail.getOperationItem());
                // addToReservedItem receives the batch's item and warehouse, the return's credit
                // and the batch's average cost. The row it returns is saved along with the batch.
                ReservedItem ri = reservedItemService.addToReservedItem(UUID.fromString(detail.getBatch().getItem()), detail.getBatch().getWarehouse().getUuid(), detail.getCredit(), batch.getAverageCost());
                // Under AVERAGE_COST the return is costed at the batch's average cost; FIFO and
                // any other mode record zero.
                detail.setCostType(CostType.valueOf(inventory));
                detail.setCost(inventory.equals(CostType.AVERAGE_COST.name()) ? batch.getAverageCost() : BigDecimal.ZERO);

                reservedItemService.save(ri);
                batchService.save(batch);
            }
            _transfer.setStatus(OperationStatus.CANCEL);
            _transfer.setCancelNotes((String) params.get("notesByCancel"));
            _transfer = (TransferOrder) operationService.save(_transfer);

            // Only the destination place's channel, when one exists, receives the cancellation
            // message.
            Optional<Channel> channel = channelService.getChannelByPlace(_transfer.getAuxPlace());
            if (channel.isPresent()) {
                messageCreatorService.createBackendMessage(_transfer, MessageAction.CANCEL_TRANSFER_ORDER, Arrays.asList(channel.get()));
            }
        }
        // A status other than CREATE, SENT, CANCEL or RECEIVED passes the checks above unchanged
        // and ends here as an error.
        if (!_transfer.getStatus().equals(OperationStatus.CANCEL)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("Algo salió mal durante el proceso de cancelación de la transferencia con uuid %s", transfer));

            return theResponse;
        }

        theResponse.setStatus(WrapperResponseStatus.OK);
        theResponse.setMessage("Cancelada correctamente");

        return theResponse;
    }

    /**
     * Ships a CREATE transfer in one transaction. It checks stock for every line, draws each
     * line's base quantity from the warehouse's batches as TRANSFERED movements, and releases the
     * reservations made at creation. It then replaces the lines with one line per batch movement,
     * marks the transfer SENT and notifies the destination place's channel.
     */
    @Transactional
    public ResponseWrapper sendTransfer(String enterprise, String transfer, Authentication auth) {
        ResponseWrapper theResponse = new ResponseWrapper();

        if (StringUtils.isEmpty(enterprise) || enterprise.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable empresa no puede ser nulo o indefinido");

            return theResponse;
        }

        if (StringUtils.isEmpty(transfer) || transfer.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("La variable transferencia no puede ser nulo o indefinido");

            return theResponse;
        }
        User usr = (User) auth.getPrincipal();
        usr = myUserDetailsService.getByIdHidrated(usr.getUuid().toString());
        if (!myUserDetailsService.check(usr, "TransferOrder.Send", UserPermission.UPDATE)) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No cuenta con los privilegios necesarios para realizar esta operación");

            return theResponse;
        }

        /**
         * Busca la empresa
         */
        Enterprise _enterprise = enterpriseService.get(enterprise).orElse(null);
        if (_enterprise == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró empresa con el uuid %s", enterprise));

            return theResponse;
        }

        if (StringUtils.isEmpty(transfer) || transfer.contains("undefined")) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No se puede procesar el valor de la orden de tranferencia es nulo o indefinido");

            return theResponse;
        }

        TransferOrder _transfer = operationService.getTransferHidrated(UUID.fromString(transfer));
        if (_transfer == null) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró transferencia con el uuid %s", transfer));

            return theResponse;
        }
        // A transfer without lines is rejected before its status is examined.
        if (_transfer.getItems() == null || _transfer.getItems().isEmpty()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage("No se puede enviar la transferencia porque no tiene items");

            return theResponse;
        }

        // Received, cancelled and already-sent transfers are reported as OK with a message and
        // nothing changes, so a repeated send call is not treated as an error.
        if (_transfer.getStatus().equals(OperationStatus.RECEIVED)) {
            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("La transferencia ya ha sido recibida");

            return theResponse;
        } else if (_transfer.getStatus().equals(OperationStatus.CANCEL)) {
            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("La transferencia esta cancelada");

            return theResponse;
        } else if (_transfer.getStatus().equals(OperationStatus.SENT)) {
            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("La transferencia ya ha sido enviada");

            return theResponse;
        }

        String strOldWarehouse = _transfer.getWarehouse().getUuid().toString();
        Optional<Warehouse> optOldWarehouse = wareHouseService.get(strOldWarehouse);

        if (!optOldWarehouse.isPresent()) {
            theResponse.setStatus(WrapperResponseStatus.ERROR);
            theResponse.setMessage(String.format("No se encontró almacén con el uuid %s", strOldWarehouse));

            return theResponse;
        }

        /*
                Getting enterprise inventory controll
         */
        Warehouse oldWarehouse = optOldWarehouse.get();
        // acOperations is true only when the enterprise's inventory control is AVERAGE_COST, with
        // FIFO as the default when unset. It decides how the prices of the new lines are set
        // below.
        String inventory = configService.getEnterpriceInvetoryControll(UUID.fromString(enterprise));
        inventory = Objects.nonNull(inventory) && !inventory.isEmpty() ? inventory : "FIFO";
        Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST);

        // Check-only pass, so nothing has been written yet and its catch returns without marking
        // the transaction for rollback. Presentations are taken from the hydrated lines instead of
        // a fresh lookup.
        try {
            for (OperationItem operationItem : _transfer.getItems()) {
                Presentation _pres = operationItem.getPresentation();
                Item item = itemService.getItemFromPresentation(_pres);
                _pres.setItem(item);
                BigDecimal presQuantity = _pres.getQuantity().multiply(operationItem.getQuantity());

                boolean hasExistence = batchService.theresExistenceWithApartedItems(oldWarehouse.getUuid().toString(), item.getUuid().toString(), presQuantity);
                if (!hasExistence) {
                    throw new NotEnoughStockException(String.format("No hay existencia del artículo %s en el almacén %s", item.getUuid(), oldWarehouse.getUuid()));
                }
            }
        } catch (NonExistingWarehouse | NotEnoughStockException e) {
            logger.error(e.getMessage(), e);
            theResponse.setStatus(WrapperResponseStatus.ERROR);

            theResponse.setMessage(e.getMessage());

            return theResponse;
        }

        // From here on batches are changed, so every caught failure marks the transaction
        // rollback-only.
        try {
            List<OperationItem> preItems = new ArrayList<>();
            for (OperationItem opItem : _transfer.getItems()) {
                Presentation _pres = opItem.getPresentation();
                Item item = itemService.getItemFromPresentation(_pres);
                _pres.setItem(item);
                BigDecimal presQuantity = _pres.getQuantity().multiply(opItem.getQuantity());

                boolean hasExistence = batchService.theresExistenceWithApartedItems(oldWarehouse.getUuid().toString(), item.getUuid().toString(), presQuantity);
                if (!hasExistence) {
                    throw new NotEnoughStockException(String.format("No hay existencia del artículo %s en el almacén %s", item.getUuid(), oldWarehouse.getUuid()));
                }

                // Consumes presQuantity from the warehouse's batches and returns one movement
                // detail per batch touched, each tied to this transfer, the line's unit price and
                // the original line uuid. Example: 10 units drawn as 6 from one batch and 4 from
                // another yield two details, and later two lines.
                List<BatchMovementDetail> details = batchService.proccesItemWithoutMessages(oldWarehouse, item.getUuid().toString(), presQuantity,
                        _transfer, opItem.getUnitPrice(), BatchMovementType.TRANSFERED, opItem.getUuid());

                //Proccess previous operation items
                if (!details.isEmpty()) {
                    for (BatchMovementDetail batchMovementDetail : details) {

                        // cost is the batch's average cost; detailQuantity is the detail's debit,
                        // in base units.
                        BigDecimal cost = batchMovementDetail.getBatch().getAverageCost();
                        BigDecimal detailQuantity = batchMovementDetail.getDebit();

                        Batch _batch = batchService.get(batchMovementDetail.getBatch().getUuid().toString()).orElse(null);
                        // Tax rates prefer the batch's own rate, then the item's IEPS or IVA rate,
                        // and fall back to -1 at six decimals (-1.000000) when neither exists.
                        BigDecimal iepsRate = _batch.getTaxrateIeps();
                        BigDecimal ivaRate = _batch.getTaxrateIva();
                        if (iepsRate == null) {
                            if (item.getIeps() != null) {
                                iepsRate = item.getIeps().getTaxrate();
                            } else {
                                iepsRate = new BigDecimal("-1").setScale(6, RoundingMode.HALF_EVEN);
                            }
                        }
                        if (ivaRate == null) {
                            if (item.getIva() != null) {
                                ivaRate = item.getIva().getTaxrate();
                            } else {
                                ivaRate = new BigDecimal("-1").setScale(6, RoundingMode.HALF_EVEN);
                            }
                        }
                        OperationItem transferOpItem = new OperationItem();
                        transferOpItem.setQuantity(detailQuantity);
                        // Outside average-cost mode both prices come from the batch: the unit
                        // price is its average cost and the price base is that cost times the
                        // debit (2.50 × 4 = 10.00). In average-cost mode the original line's unit
                        // price and price base are copied, then passed to averageCostService with
                        // the uuid of the warehouse's place.
                        transferOpItem.setUnitPrice(Boolean.TRUE.equals(acOperations) ? opItem.getUnitPrice() : cost);
                        transferOpItem.setPriceBase(Boolean.TRUE.equals(acOperations) ? opItem.getPriceBase() : cost.multiply(detailQuantity));
                        transferOpItem.setTaxrateIeps(iepsRate);
                        transferOpItem.setTaxrateIva(ivaRate);
                        transferOpItem.setPresentation(_pres);
                        transferOpItem.setDescription("Item de " + _pres.getClave());

                        if (Boolean.TRUE.equals(acOperations)) {
                            averageCostService.setAverageCostOnInternalOperations(transferOpItem, UUID.fromString(oldWarehouse.getPlace()));
                        }

                        // New lines collect in preItems and are attached only after the old lines
                        // are cleared, so building the new lines never changes the collection
                        // being iterated.
                        preItems.add(transferOpItem);

                    }
                }
            }

            // The transfer is reloaded after batch processing. Then each original line's
            // reservation is released by the same presentation quantity times line quantity that
            // creation or update added.
            _transfer = operationService.getTransferHidrated(_transfer.getUuid());
            for (OperationItem opItem : _transfer.getItems()) {
                String presId = opItem.getPresentation().getUuid().toString();
                Presentation _pres = presentationService.get(presId).orElse(null);
                Item item = opItem.getPresentation().getItem();
                ReservedItem reservedItem = reservedItemService.findByItemAndWarehouse(item.getUuid(), oldWarehouse.getUuid());

                BigDecimal presQuantity = _pres.getQuantity().multiply(opItem.getQuantity());
                reservedItem.subtractReservedItem(presQuantity);
                reservedItem = reservedItemService.update(reservedItem);
            }

            // Old lines are cleared and the transfer updated before the per-batch lines are
            // attached, the status set to SENT and the transfer saved. Line quantities are now
            // base-unit debits, which is why getTransferItems divides them by the presentation
            // quantity.
            _transfer.getItems().clear();
            _transfer = (TransferOrder) operationService.update(_transfer);
            //Reassign new Items
            for (OperationItem opItem : preItems) {
                opItem.setOperation(_transfer);
                _transfer.getItems().add(opItem);
            }
            _transfer.setStatus(OperationStatus.SENT);
            _transfer = (TransferOrder) operationService.save(_transfer);

            Optional<Channel> channel = channelService.getChannelByPlace(_transfer.getAuxPlace());
            if (channel.isPresent()) {
                messageCreatorService.createBackendMessage(_transfer, MessageAction.SENT_TRANSFER_ORDER, Arrays.asList(channel.get()));
            }

            theResponse.setStatus(WrapperResponseStatus.OK);
            theResponse.setMessage("Transferencia enviada correctamente");

            return theResponse;
        } catch (NonExistingWarehouse | NotEnoughStockException | OperationAlreadyProcessedException e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            logger.error(e.getMessage());
            theResponse.setStatus(WrapperResponseStatus.ERROR);

            if (e instanceof NonExistingWarehouse) {
                theResponse.setMessage(e.getMessage());
            } else if (e instanceof NotEnoughStockException) {
                theResponse.setMessage(e.getMessage());
            }

            return theResponse;
        }
    }

    /**
     * Line amount as quantity times the line's unit price, for example 3 × 4.50 = 13.50. A null
     * unit price raises NullPointerException.
     */
    private BigDecimal calculateAmountOnOperationItem(OperationItem opItem, BigDecimal quantity) {
        BigDecimal amount = BigDecimal.ZERO;

        amount = quantity.multiply(opItem.getUnitPrice());

        return amount;
    }

}
