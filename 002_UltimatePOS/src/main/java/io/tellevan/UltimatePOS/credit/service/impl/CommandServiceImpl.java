/*
 * Saves point-of-sale operations with their stock movements and discount items, cancels items of
 * an open account or a sale (returning their supplies to stock or moving them to a new waste
 * record), and removes a promotion's discount items. Stock is moved through the batch service
 * before operations and discount items are saved, and saved entities are announced to the backend
 * through the message creator service. Discount persistence has one shape throughout: a father
 * discount item is saved, then one CHILD item is built for every operation item supplied by each
 * requirement and benefit of its discount. The transactional methods mark the running transaction
 * rollback-only on any runtime exception, so stock changes and saves made so far are undone
 * together.
 */
package io.tellevan.UltimatePOS.credit.service.impl;

import io.tellevan.UltimatePOS.credit.service.CommandService;
import io.tellevan.UltimatePOS.discount.domain.BenefitDiscount;
import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountGenerated;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.discount.domain.DiscountItemType;
import io.tellevan.UltimatePOS.discount.domain.RequirementBenefithDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementDiscount;
import io.tellevan.UltimatePOS.discount.dto.DeleteDiscounItemDTO;
import io.tellevan.UltimatePOS.discount.service.DiscountItemService;
import io.tellevan.UltimatePOS.discount.service.DiscountManager;
import io.tellevan.UltimatePOS.discount.service.DiscountService;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.CheckTypeOfService;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.Waste;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.dto.ReturnDTO;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.OperationRepository;
import io.tellevan.UltimatePOS.service.AccountService;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NotEnoughStockException;
import io.tellevan.UltimatePOS.stock.domain.exceptions.OperationAlreadyProcessedException;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.util.ItemDestiny;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class CommandServiceImpl implements CommandService {
    private final Logger logger = LoggerFactory.getLogger(CommandServiceImpl.class.getName());
    /**
     * Protected fields are visible to subclasses and classes in the same package; the private ones
     * are reachable only here.
     */
    protected DiscountItemService discountItemService;
    protected DiscountService discountService;
    protected AccountService accountService;
    protected OperationService operationService;
    protected BatchService batchService;
    protected DiscountManager discountManager;
    protected PresentationService presentationService;
    protected FolioService folioService;
    private AverageCostService averageCostService;
    private MessageCreatorService messageCreatorService;
    protected OperationRepository operationRepository;


    /**
     * Setter injection: Spring calls each of these setters once after creating the bean, before
     * any service method runs.
     */
    @Autowired
    public void setAverageCostService(AverageCostService averageCostService) {
        this.averageCostService = averageCostService;
    }

    @Autowired
    public void setOperationRepository(OperationRepository operationRepository) {
        this.operationRepository = operationRepository;
    }

    @Autowired
    public void setBatchService(BatchService batchService) {
        this.batchService = batchService;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setDiscountService(DiscountService discountService) {
        this.discountService = discountService;
    }

    @Autowired
    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    @Autowired
    public void setDiscountItemService(DiscountItemService discountService) {
        this.discountItemService = discountService;
    }

    @Autowired
    public void setDiscountManager(DiscountManager discountManager) {
        this.discountManager = discountManager;
    }

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    @Autowired
    public void setFolioService(FolioService folioService) {
        this.folioService = folioService;
    }

    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    /**
     * Guarda la operacion normalmente.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {NotEnoughStockException.class,
            OperationAlreadyProcessedException.class, NonExistingWarehouse.class})
    public Operation saveCommand(final Operation op,
                                 final List<DiscountItem> discounts,
                                 List<OperationItem> newItems) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {
        // Stock for the new items is processed first; its checked exceptions are listed in
        // rollbackFor, so a shortage rolls back the whole transaction even though this call sits
        // outside the try.
        batchService.proccessOperationOnStock(op, newItems);
        Operation opSaved = null;
        // Accounts are saved through the account service and every other operation type through
        // the generic operation service.
        if (op instanceof Account) {
            opSaved = accountService.save((Account) op);
        } else {
            opSaved = operationService.save(op);
        }
        // The hydrated reload is the instance that is sent to the backend and attached to every
        // discount item, and it is the value returned.
        opSaved = operationService.getOperationHidrated(opSaved);
        //ENVIAMOS MENSAJE AL BACKEND
        messageCreatorService.createBackendMessage(opSaved, MessageAction.MAKE_ACCOUNT);
        // Waits 10 ms after the operation message before discount messages are created.
        sleep();
        try {
            // An empty discounts list skips straight to returning the saved operation.
            for (DiscountItem discountItemFather : discounts) {
                // The cast throws ClassCastException for any other discount type; that runtime
                // exception reaches the catch below and triggers the rollback.
                RequirementBenefithDiscount fatherDisc = (RequirementBenefithDiscount) discountItemFather.getDiscount();
                discountItemFather.setOperation(opSaved);
                discountItemFather.setDeleted(false);
                // The saved instance replaces the loop variable so the messages and every child
                // built below reference the persisted father.
                discountItemFather = discountItemService.save(discountItemFather);
                messageCreatorService.createBackendMessage(discountItemFather, MessageAction.MAKE_DISCOUNT_ITEM, opSaved);
                sleep();
                // Because of the cast above, this test is false only when the father's discount is
                // null; then only the father item is saved and sent.
                if (fatherDisc instanceof RequirementBenefithDiscount) {
                    List<RequirementDiscount> requirements = fatherDisc.getRequiredApplies();
                    for (RequirementDiscount requirementDiscount : requirements) {
                        // One child item is created per operation item that supplies this
                        // requirement; a requirement with no supplying items adds nothing.
                        List<OperationItem> opsReq = requirementDiscount.getSupplieOperations();
                        for (OperationItem operationItem : opsReq) {
                            DiscountItem discItemReq = new DiscountItem();
                            discItemReq.setDiscount(requirementDiscount);
                            discItemReq.setOperationItem(operationItem);
                            // The child's amount is the discount already recorded on the operation
                            // item, while value and type are copied from the requirement discount.
                            discItemReq.setAmount(operationItem.getDiscount());
                            discItemReq.setDescription(requirementDiscount.getDescription());
                            discItemReq.setDiscountType(requirementDiscount.getDiscountType());
                            discItemReq.setValue(requirementDiscount.getDiscountValue());
                            discItemReq.setDateApply(LocalDateTime.now());
                            discItemReq.setDiscountApplyTo(requirementDiscount.getApplyTo());
                            // Children are always marked USER-generated; deletePromotion relies on
                            // this marker to look up the parent discount.
                            discItemReq.setGeneratedBy(DiscountGenerated.USER);
                            discItemReq.setDiscountItemType(DiscountItemType.CHILD);
                            discItemReq.setUuid(UUID.randomUUID());
                            discItemReq.setDeleted(false);
                            // Linking to the father lets deletePromotion find the father and all
                            // its children later.
                            discItemReq.setParentDiscountItem(discountItemFather);
                            discItemReq = discountItemService.save(discItemReq);
                            messageCreatorService.createBackendMessage(discItemReq, MessageAction.MAKE_DISCOUNT_ITEM, opSaved);
                        }
                    }
                    // Benefit children are built exactly like requirement children, only taking
                    // their discount data from the benefit.
                    List<BenefitDiscount> benefits = fatherDisc.getBenefitsApplies();
                    for (BenefitDiscount benefith : benefits) {
                        List<OperationItem> opsReq = benefith.getSupplieOperations();
                        for (OperationItem operationItem : opsReq) {
                            DiscountItem discItemBen = new DiscountItem();
                            discItemBen.setDiscount(benefith);
                            discItemBen.setOperationItem(operationItem);
                            discItemBen.setAmount(operationItem.getDiscount());
                            discItemBen.setDescription(benefith.getDescription());
                            discItemBen.setDiscountType(benefith.getDiscountType());
                            discItemBen.setValue(benefith.getDiscountValue());
                            discItemBen.setDateApply(LocalDateTime.now());
                            discItemBen.setDiscountApplyTo(benefith.getApplyTo());
                            discItemBen.setGeneratedBy(DiscountGenerated.USER);
                            discItemBen.setDiscountItemType(DiscountItemType.CHILD);
                            discItemBen.setUuid(UUID.randomUUID());
                            discItemBen.setParentDiscountItem(discountItemFather);
                            discItemBen.setDeleted(false);
                            discItemBen = discountItemService.save(discItemBen);
                            messageCreatorService.createBackendMessage(discItemBen, MessageAction.MAKE_DISCOUNT_ITEM, opSaved);
                        }
                    }
                }
            }
            // Returning inside the try keeps the hydrated operation as the result; the catch only
            // handles failures.
            return opSaved;
        } catch (RuntimeException e) {
            // Marks the surrounding transaction rollback-only before rethrowing, so the stock
            // processing and saves already done are discarded when it ends.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            throw e;
        }
    }

    /*
     * Pauses the execution for a few milliseconds.
     */
    private void sleep() {
        // Pauses the calling thread for 10 ms; called after father discount messages and after the
        // operation message in saveCommand.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            logger.warn("Interrupt! ", e);
            // Restores the interrupt flag cleared by Thread.sleep so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cancels items of an open account: each item's kit supplies go back to stock or into one new
     * waste operation, the items are reflected negatively on the account, and the account is
     * saved.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {NotEnoughStockException.class,
            OperationAlreadyProcessedException.class, NonExistingWarehouse.class})
    public void deleteProducCommanded(Account op, List<OperationItem> accountItems, ItemDestiny stockDestiny, String cancelNote) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {
        try {
            // The waste uuid is generated up front because every wasted batch movement is tied to
            // it before the waste itself is saved.
            UUID uuidWasteOperation = UUID.randomUUID();
            Waste waste = null;
            // A waste record is built only for the WASTE destiny; for other destinies it stays
            // null and is never touched below.
            if (stockDestiny == ItemDestiny.WASTE) {
                waste = new Waste();
                waste.setUuid(uuidWasteOperation);
                waste.setPlace(op.getPlace());
                // The waste uses the warehouse that the batch service resolves for this account,
                // so the removed stock is recorded against the same warehouse.
                Warehouse warehouse = batchService.findWarehouseForOperation(op);
                waste.setWarehouse(warehouse);
                waste.setStatus(OperationStatus.PROCESSED);
                waste.setEnterprise(op.getEnterprise());
                waste.setDescription(cancelNote);
                waste.setOwner(op.getOwner());
                waste.setOrigin(OriginOperation.POS);
            }
            // Asked once per call; when true every wasted supply line receives an average cost for
            // the account's place.
            Boolean acOperations = averageCostService.isAverageCostInventory(op.getEnterprise().getUuid());
            // Cancelled items get consecutive sequences after the last one: with last sequence 7
            // and two items, they are reflected as 8 and 9.
            int sequence = op.getLastSequence();
            for (OperationItem operationItem : accountItems) {
                // A product is expanded into its supplies; the returned quantity of each is the
                // supply's kit quantity times the cancelled item's quantity.
                List<KitComplexItemDTO> kits = presentationService.findSuppliesOfProduct(operationItem.getPresentation());
                BigDecimal quantityReturn = operationItem.getQuantity();
                for (KitComplexItemDTO kitComplexItemDTO : kits) {
                    // A supply presentation that cannot be found aborts the cancellation with
                    // NotEnoughStockException, which is in rollbackFor.
                    Presentation supply = presentationService.get(kitComplexItemDTO.getPresentationUuid()).orElse(null);
                    if (supply == null) {
                        throw new NotEnoughStockException("No existe el producto con uuid: " + kitComplexItemDTO.getItemUuid());
                    }
                    // Example: a kit using 0.25 of a supply per unit, cancelled at quantity 4,
                    // returns 1.00 of that supply.
                    ReturnDTO returnDTO = new ReturnDTO(op.getUuid().toString(),
                            operationItem.getUuid().toString(),
                            supply.getItem().getDescription(),
                            kitComplexItemDTO.getQuantity().multiply(quantityReturn),
                            stockDestiny,
                            kitComplexItemDTO.getItemUuid());
                    // For any destiny other than STOCK or WASTE no supply movement is made, but
                    // the item is still reflected and marked ignorable below.
                    if (stockDestiny == ItemDestiny.STOCK) {
                        batchService.returnItemStock(returnDTO);
                    } else if (stockDestiny == ItemDestiny.WASTE) {
                        // Each wasted supply becomes its own line on the waste operation with the
                        // same multiplied quantity that the batch service removes.
                        OperationItem opItem = new OperationItem();
                        opItem.setUuid(UUID.randomUUID());
                        opItem.setPresentation(supply);
                        opItem.setDescription(supply.getDescription());
                        opItem.setQuantity(kitComplexItemDTO.getQuantity().multiply(quantityReturn));
                        if (Boolean.TRUE.equals(acOperations)) {
                            averageCostService.setAverageCostOnInternalOperations(opItem, op.getPlace().getUuid());
                        }
                        // The line is added before its notes are set; the notes are written to
                        // this same object.
                        waste.simpleAddItem(opItem);
                        opItem.setNotes(cancelNote);
                        // The batch movement carries the waste uuid generated above, matching the
                        // waste operation saved after the loop.
                        batchService.returnItemWasted(returnDTO, uuidWasteOperation);
                    }
                }
                // Promoted items also lose their promotion discount items; deletePromotion's
                // boolean result does not change what happens next.
                if (operationItem.getPromotionated() != null && operationItem.getPromotionated() == true) {
                    if (!deletePromotion(op, operationItem)) {
                    }
                }
                // The item is reflected with its quantity negated (quantity 2 becomes -2) under
                // the next sequence and the cancel note, then flagged ignorable.
                op.reflectSimpleItem(operationItem, operationItem.getQuantity().negate(), ++sequence, cancelNote);
                operationItem.setIgnorable(true);
            }
            // Totals are recalculated after all negative reflections, then the account is saved
            // once.
            op.calculateTotales();
            op = accountService.save(op);
            // The waste is saved only after all its lines are added, so its totals cover every
            // wasted supply.
            if (stockDestiny == ItemDestiny.WASTE) {
                waste.calculateTotalesIntern();
                waste = (Waste) operationService.save(waste);
                // The waste folio is consumed from the account's place after the waste has been
                // saved, and the waste is then announced to the backend.
                waste.setFolio(folioService.consumeFolio(op.getPlace(), TypeFolio.WASTE));
                messageCreatorService.createBackendMessage(waste, MessageAction.CREATE_WASTE_OPERATION);
            }
        } catch (RuntimeException e) {
            // Runtime failures anywhere in the cancellation roll back stock returns, waste
            // movements and saves together.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            throw e;
        }
    }

    /**
     * Cancel items of a sale operation.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {NotEnoughStockException.class,
            OperationAlreadyProcessedException.class, NonExistingWarehouse.class, IllegalStateException.class})
    public void deleteProducSold(Operation op, List<OperationItem> accountItems, ItemDestiny stockDestiny, String cancelNote) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {
        // Cancels items of a sale; unlike the account version, the warehouse is resolved for every
        // destiny and IllegalStateException is also in rollbackFor.
        try {
            UUID uuidWasteOperation = UUID.randomUUID();
            Waste waste = null;
            Warehouse warehouse = null;
            String operation = null;
            // For a sale of a command service, stock is referenced through the account behind the
            // sale, both for the warehouse and for the operation uuid sent to the batch service.
            if (op instanceof Sale && ((Sale) op).getTypeOfservice().equals(CheckTypeOfService.COMMAND)) {
                //If the operation is a sale of command service.
                Account account = operationService.getAccountFromSale(op);
                operation = account.getUuid().toString();
                warehouse = batchService.findWarehouseForOperation(account);
            } else {
                //If the operation is a sale regular service.
                operation = op.getUuid().toString();
                // A regular sale uses its own uuid and warehouse.
                warehouse = batchService.findWarehouseForOperation(op);
            }

            // equals is called on the destiny, so a null destiny throws NullPointerException here
            // and the catch marks the transaction for rollback.
            if (stockDestiny.equals(ItemDestiny.WASTE)) {
                waste = new Waste();
                waste.setUuid(uuidWasteOperation);
                waste.setPlace(op.getPlace());
                waste.setStatus(OperationStatus.PROCESSED);
                waste.setEnterprise(op.getEnterprise());
                waste.setDescription(cancelNote);
                waste.setOwner(op.getOwner());
                waste.setOrigin(OriginOperation.POS);
                // The waste points back to the sale and starts at a zero total before its lines
                // are added.
                waste.setParentOperation(op);
                waste.setWarehouse(warehouse);
                waste.setTotal(BigDecimal.ZERO);
            }
            int sequence = op.getLastSequence();
            // The enterprise is taken through the sale's place, while the account version uses the
            // operation's enterprise directly.
            UUID enterprise = op.getPlace().getEnterprise().getUuid();
            Boolean acOperations = averageCostService.isAverageCostInventory(enterprise);
            for (OperationItem operationItem : accountItems) {
                List<KitComplexItemDTO> kits = presentationService.findSuppliesOfProduct(operationItem.getPresentation());
                BigDecimal quantityReturn = operationItem.getQuantity();
                for (KitComplexItemDTO kitComplexItemDTO : kits) {
                    Presentation supply = presentationService.get(kitComplexItemDTO.getPresentationUuid()).orElse(null);
                    if (supply == null) {
                        throw new NotEnoughStockException("No existe el producto con uuid: " + kitComplexItemDTO.getItemUuid());
                    }
                    // The operation reference is the account uuid for command sales and the sale
                    // uuid otherwise, as chosen above.
                    ReturnDTO returnDTO = new ReturnDTO(operation,
                            operationItem.getUuid().toString(),
                            supply.getItem().getDescription(),
                            kitComplexItemDTO.getQuantity().multiply(quantityReturn),
                            stockDestiny,
                            kitComplexItemDTO.getItemUuid());
                    if (stockDestiny == ItemDestiny.STOCK) {
                        // Restock the found Supplie
                        returnDTO.setOpItem(operationItem.getUuid().toString());
                        batchService.returnItemStock(returnDTO);
                    } else if (stockDestiny == ItemDestiny.WASTE) {
                        OperationItem opItem = new OperationItem();
                        opItem.setUuid(UUID.randomUUID());
                        opItem.setPresentation(supply);
                        opItem.setDescription(supply.getDescription());
                        opItem.setQuantity(kitComplexItemDTO.getQuantity().multiply(quantityReturn));
                        // Wasted supply lines carry a zero amount; any cost comes only from the
                        // average cost service when enabled.
                        opItem.setAmount(BigDecimal.ZERO);
                        if (Boolean.TRUE.equals(acOperations)) {
                            averageCostService.setAverageCostOnInternalOperations(opItem, op.getPlace().getUuid());
                        }
                        waste.simpleAddItem(opItem);
                        opItem.setNotes(cancelNote);
                        // When wasting, the movement references the new waste line instead of the
                        // sold item, tying it to the waste uuid passed alongside.
                        returnDTO.setOpItem(opItem.getUuid().toString());
                        batchService.returnItemWasted(returnDTO, uuidWasteOperation);
                    }
                }
                if (operationItem.getPromotionated() != null && operationItem.getPromotionated() == true) {
                    if (!deletePromotion(op, operationItem)) {
                    }
                }
                // Same reflection as for accounts: the negated quantity under the next sequence,
                // and the item is flagged ignorable.
                op.reflectSimpleItem(operationItem, operationItem.getQuantity().negate(), ++sequence, cancelNote);
                operationItem.setIgnorable(true);
            }
            // Sales use the internal totals calculation and are saved through the operation
            // service, not the account service.
            op.calculateTotalesIntern();
            op = operationService.save(op);
            // The waste is only saved, given a folio and announced after the sale itself has been
            // saved.
            if (stockDestiny == ItemDestiny.WASTE) {
                waste.calculateTotalesIntern();
                waste = (Waste) operationService.save(waste);
                waste.setFolio(folioService.consumeFolio(op.getPlace(), TypeFolio.WASTE));
                messageCreatorService.createBackendMessage(waste, MessageAction.CREATE_WASTE_OPERATION);
            }
        } catch (RuntimeException e) {
            // Marks the transaction rollback-only and rethrows, undoing restocks, waste movements
            // and saves made before the failure.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            throw e;
        }
    }

    /**
     * Ajusta el inventario y guarda los descuentos de la operacion.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = {NotEnoughStockException.class,
            OperationAlreadyProcessedException.class, NonExistingWarehouse.class})
    public Operation saveDiscountAdjustInventory(final Operation op,
                                                 final List<DiscountItem> discounts,
                                                 List<OperationItem> newItems) throws NotEnoughStockException, OperationAlreadyProcessedException, NonExistingWarehouse {
        // Moves stock for the new items of an operation that is not saved here; the operation
        // passed in is returned unchanged after its discount items are saved.
        batchService.proccessOperationOnStock(op, newItems);
        try {
            // Unlike saveCommand, the father's operation and deleted flag are not set here; they
            // are saved as the caller left them.
            for (DiscountItem discountItemFather : discounts) {
                RequirementBenefithDiscount fatherDisc = (RequirementBenefithDiscount) discountItemFather.getDiscount();
                // The returned instance is discarded, so children and messages reference the
                // object that was passed in.
                discountItemService.save(discountItemFather);
                messageCreatorService.createBackendMessage(discountItemFather, MessageAction.MAKE_DISCOUNT_ITEM, op);
                sleep();
                if (fatherDisc instanceof RequirementBenefithDiscount) {
                    List<RequirementDiscount> requirements = fatherDisc.getRequiredApplies();
                    for (RequirementDiscount requirementDiscount : requirements) {
                        List<OperationItem> opsReq = requirementDiscount.getSupplieOperations();
                        for (OperationItem operationItem : opsReq) {
                            DiscountItem discItemReq = new DiscountItem();
                            discItemReq.setDiscount(requirementDiscount);
                            discItemReq.setOperationItem(operationItem);
                            discItemReq.setAmount(operationItem.getDiscount());
                            discItemReq.setDescription(requirementDiscount.getDescription());
                            discItemReq.setDiscountType(requirementDiscount.getDiscountType());
                            discItemReq.setValue(requirementDiscount.getDiscountValue());
                            discItemReq.setDateApply(LocalDateTime.now());
                            discItemReq.setDiscountApplyTo(requirementDiscount.getApplyTo());
                            discItemReq.setGeneratedBy(DiscountGenerated.USER);
                            discItemReq.setDiscountItemType(DiscountItemType.CHILD);
                            discItemReq.setUuid(UUID.randomUUID());
                            discItemReq.setDeleted(false);
                            discItemReq.setParentDiscountItem(discountItemFather);
                            discountItemService.save(discItemReq);
                            messageCreatorService.createBackendMessage(discItemReq, MessageAction.MAKE_DISCOUNT_ITEM, op);
                        }
                    }
                    // Benefit children mirror the requirement children, taking their data from the
                    // benefit discount.
                    List<BenefitDiscount> benefits = fatherDisc.getBenefitsApplies();
                    for (BenefitDiscount benefith : benefits) {
                        List<OperationItem> opsReq = benefith.getSupplieOperations();
                        for (OperationItem operationItem : opsReq) {
                            DiscountItem discItemBen = new DiscountItem();
                            discItemBen.setDiscount(benefith);
                            discItemBen.setOperationItem(operationItem);
                            discItemBen.setAmount(operationItem.getDiscount());
                            discItemBen.setDescription(benefith.getDescription());
                            discItemBen.setDiscountType(benefith.getDiscountType());
                            discItemBen.setValue(benefith.getDiscountValue());
                            discItemBen.setDateApply(LocalDateTime.now());
                            discItemBen.setDiscountApplyTo(benefith.getApplyTo());
                            discItemBen.setGeneratedBy(DiscountGenerated.USER);
                            discItemBen.setDiscountItemType(DiscountItemType.CHILD);
                            discItemBen.setUuid(UUID.randomUUID());
                            discItemBen.setParentDiscountItem(discountItemFather);
                            discItemBen.setDeleted(false);
                            discountItemService.save(discItemBen);
                            messageCreatorService.createBackendMessage(discItemBen, MessageAction.MAKE_DISCOUNT_ITEM, op);
                        }
                    }
                }
            }
            // The same operation reference the caller passed is returned.
            return op;
        } catch (RuntimeException e) {
            // Any runtime failure undoes the stock processing and discount saves of this call.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            throw e;
        }
    }

    /**
     * Delete a discount of the account with the sale.
     */
    @Override
    public boolean deletePromotion(Operation operation, OperationItem accountItem) {

        //1. Retrieve the discount.
        //2. Retrieve the parent of that discount...
        //3. delete your childs
        List<DiscountItem> discountItems = (List) discountItemService.getDiscountByOperationItem(accountItem);
        // Returns false without any change when the item has no discount items.
        if (discountItems == null || discountItems.isEmpty()) {
            return false;
        }
        // Only the first discount item found for the account item is treated as the one to delete.
        DiscountItem discItemOperationItemToDelete = discountItems.get(0);
        // The logical delete is requested before the parent checks, so it has already been
        // requested when the method returns false below.
        discountItemService.logicDelete(discItemOperationItemToDelete);
        //1. Now get the parent discount of discItemOperationItemToDelete.
        if (discItemOperationItemToDelete.getGeneratedBy().equals(DiscountGenerated.USER)) {
            Discount discountReqOrBen = discItemOperationItemToDelete.getDiscount();
            // The parent lookup must yield exactly one discount; none or several make the method
            // return false.
            Collection<Discount> dscFather = discountService.getDiscountParent(discountReqOrBen);

            if (dscFather.isEmpty() || dscFather.size() > 1) {
                return false;
            }
            // The single parent is set on the discount so the father discount item lookup below
            // can use it.
            discountReqOrBen.setParentDiscount(dscFather.iterator().next());

            if (dscFather.isEmpty() || dscFather.size() > 1) {
                return false;
            }
        }
        //At this point we have 1. The discount that originates the deleteItem.
        //                      2. The parentDiscount prepared for getDiscountItem.

        //Query a single parent discount item for the deleted one
        PageRequest pageRequest = PageRequest.of(0, 1);
        // A page of size one asks for at most one father discount item.
        Collection<DiscountItem> discountItemFatherCollection = discountItemService.getFatherDiscount(discItemOperationItemToDelete, pageRequest);
        // Expects at least one father; next() on an empty collection throws
        // NoSuchElementException.
        DiscountItem discountItemFather = discountItemFatherCollection.iterator().next();
        //And now the childs of the parent.
        Collection<DiscountItem> dscToDeleteCollection = discountItemService.getChildsDiscounts(discountItemFather);
        //2. Delete the childs of the parent
        discountManager.deleteDiscountDB(accountItem, operation, discountItemFather, (List) dscToDeleteCollection);

        // Collects the child uuids once so they serve both the related-discount deletion and the
        // backend message.
        List<UUID> uuidsDiscountChilds = dscToDeleteCollection.stream().map(DiscountItem::getUuid).
                collect(Collectors.toList());
        discountItemService.deleteDiscountItemByRelatedDiscount(uuidsDiscountChilds);
        // The father is deleted by related discount separately, after its children.
        discountItemService.deleteDiscountItemByRelatedDiscount(Arrays.asList(discountItemFather.getUuid()));
        //Send the message to the backend for delete.
        DeleteDiscounItemDTO deleteDiscounItemDTO = new DeleteDiscounItemDTO();
        // The backend message lists the father as the single parent together with all child uuids.
        deleteDiscounItemDTO.setPatertsUUID(Arrays.asList(discountItemFather.getUuid()));
        deleteDiscounItemDTO.setChildsUUID(uuidsDiscountChilds);
        // Returns true only after the full chain of deletions and the backend message.
        messageCreatorService.createBackendMessage(deleteDiscounItemDTO, MessageAction.DELETE_DISCOUNT_ITEM, operation);
        return true;
    }

    /**
     * Saves father discount items and builds their requirement and benefit children for an already
     * saved operation; it has no transactional annotation and no catch, so exceptions reach the
     * caller unchanged.
     */
    @Override
    public void persistDiscount(Operation opSaved, List<DiscountItem> discounts) {
        // Fathers are saved as given, without setting their operation or deleted flag.
        for (DiscountItem discountItemFather : discounts) {
            RequirementBenefithDiscount fatherDisc = (RequirementBenefithDiscount) discountItemFather.getDiscount();
            discountItemService.save(discountItemFather);
            messageCreatorService.createBackendMessage(discountItemFather, MessageAction.MAKE_DISCOUNT_ITEM, opSaved);
            sleep();
            // False only for a null discount, since the cast above fails for other discount types.
            if (fatherDisc instanceof RequirementBenefithDiscount) {
                List<RequirementDiscount> requirements = fatherDisc.getRequiredApplies();
                for (RequirementDiscount requirementDiscount : requirements) {
                    List<OperationItem> opsReq = requirementDiscount.getSupplieOperations();
                    for (OperationItem operationItem : opsReq) {
                        DiscountItem discItemReq = new DiscountItem();
                        discItemReq.setDiscount(requirementDiscount);
                        discItemReq.setOperationItem(operationItem);
                        discItemReq.setAmount(operationItem.getDiscount());
                        discItemReq.setDescription(requirementDiscount.getDescription());
                        discItemReq.setDiscountType(requirementDiscount.getDiscountType());
                        discItemReq.setValue(requirementDiscount.getDiscountValue());
                        discItemReq.setDateApply(LocalDateTime.now());
                        discItemReq.setDiscountApplyTo(requirementDiscount.getApplyTo());
                        discItemReq.setGeneratedBy(DiscountGenerated.USER);
                        discItemReq.setDiscountItemType(DiscountItemType.CHILD);
                        discItemReq.setUuid(UUID.randomUUID());
                        discItemReq.setDeleted(false);
                        discItemReq.setParentDiscountItem(discountItemFather);
                        discountItemService.save(discItemReq);
                        messageCreatorService.createBackendMessage(discItemReq, MessageAction.MAKE_DISCOUNT_ITEM, opSaved);
                    }
                }
                List<BenefitDiscount> benefits = fatherDisc.getBenefitsApplies();
                for (BenefitDiscount benefith : benefits) {
                    List<OperationItem> opsReq = benefith.getSupplieOperations();
                    for (OperationItem operationItem : opsReq) {
                        DiscountItem discItemBen = new DiscountItem();
                        discItemBen.setDiscount(benefith);
                        discItemBen.setOperationItem(operationItem);
                        discItemBen.setAmount(operationItem.getDiscount());
                        discItemBen.setDescription(benefith.getDescription());
                        discItemBen.setDiscountType(benefith.getDiscountType());
                        discItemBen.setValue(benefith.getDiscountValue());
                        discItemBen.setDateApply(LocalDateTime.now());
                        discItemBen.setDiscountApplyTo(benefith.getApplyTo());
                        discItemBen.setGeneratedBy(DiscountGenerated.USER);
                        discItemBen.setDiscountItemType(DiscountItemType.CHILD);
                        discItemBen.setUuid(UUID.randomUUID());
                        discItemBen.setParentDiscountItem(discountItemFather);
                        discItemBen.setDeleted(false);
                        discountItemService.save(discItemBen);
                        messageCreatorService.createBackendMessage(discItemBen, MessageAction.MAKE_DISCOUNT_ITEM, opSaved);
                    }
                }
            }
        }
    }

    @Override
    public Operation getOperation(Operation operation) {
        // Looks the operation up again by its uuid and returns null when it is not found.
        return operationRepository.findById(operation.getUuid()).orElse(null);
    }
}
