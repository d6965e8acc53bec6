/*
 * Picks the DomainObjectSerializer to use either for a domain object being sent or for an incoming
 * message that has already been turned into a map. Spring fills one field per serializer through
 * the @Autowired setters when the bean is created, and after that the lookups here only read those
 * fields. getObjectSerializer routes an object through a chain of instanceof tests in which the
 * first match wins. getMessageDeserializer routes a map by comparing its "type" entry exactly
 * against fully qualified class names. validateMessage checks that a map has a "type" key, and
 * both lookups end in IllegalStateException when no branch matches.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.discount.domain.BenefitDiscount;
import io.tellevan.UltimatePOS.discount.domain.CurrencyDiscount;
import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.discount.domain.NTimesMDiscount;
import io.tellevan.UltimatePOS.discount.domain.PercentageDiscount;
import io.tellevan.UltimatePOS.discount.domain.PercentageDiscountOperation;
import io.tellevan.UltimatePOS.discount.domain.QuantityDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementBenefithDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementDiscount;
import io.tellevan.UltimatePOS.discount.dto.DeleteDiscounItemDTO;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.CashOrder;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.ClientPaymentBalance;
import io.tellevan.UltimatePOS.domain.CloseCashOut;
import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.DinningTable;
import io.tellevan.UltimatePOS.domain.DinningTableArea;
import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.domain.Folio;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.Modifier;
import io.tellevan.UltimatePOS.domain.OpenCashOut;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentsDetails;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PricePerPlace;
import io.tellevan.UltimatePOS.domain.ProductionOrder;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.ReceiveOrder;
import io.tellevan.UltimatePOS.domain.RequestOrder;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.SaleOrder;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.Waste;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.domain.dto.BatchAverageCostUpdateDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.AssignGlobalCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.DeleteDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemZoneDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.AssignCategoryDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.OperationReferencesDTO;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.messages.util.CashOut.AssignGlobalCashOutSerializer;
import io.tellevan.UltimatePOS.messages.util.CashOut.CloseCashOutSerializer;
import io.tellevan.UltimatePOS.messages.util.Credit.CreditAccountSerializer;
import io.tellevan.UltimatePOS.messages.util.Credit.CreditSalePaymentSerializer;
import io.tellevan.UltimatePOS.messages.util.Credit.CreditSerializer;
import io.tellevan.UltimatePOS.messages.util.spec.TransSpecCancellationProcessedSerializer;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodBehavior;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.stock.domain.AdjustmentBatch;
import io.tellevan.UltimatePOS.stock.domain.Batch;
import io.tellevan.UltimatePOS.stock.domain.BatchMovementDetail;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;
import io.tellevan.UltimatePOS.stock.domain.ReservedItem;
import io.tellevan.UltimatePOS.stock.domain.StockValuation;
import io.tellevan.UltimatePOS.stock.domain.StockValuationResult;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.WaiterTipAccount;
import io.tellevan.UltimatePOS.user.domain.Zone;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean with no scope annotation, so the container builds one shared
 * instance. Every caller that injects this factory gets the same serializer fields, which the
 * lookup methods never reassign.
 */
@Component
public class SerializerFactory {

    /**
     * Used for two kinds of log lines: a debug line on every lookup, naming the class or type
     * string, and an error line just before the IllegalStateException when no serializer matches.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializerFactory.class.getName());

    /**
     * Each serializer field starts as null and is set once, by its setter, during bean creation.
     * Several fields serve more than one domain type. For example, thirdPartieSerializer answers
     * for Client, Provider and ThirdPartie, and batchSerializer answers for both AdjustmentBatch
     * and Batch.
     */
    private ItemSerializer itemSerializer;

    /**
     * Returned for any object that passes the instanceof Operation test, provided no earlier test
     * in getObjectSerializer matched it first. In getMessageDeserializer it is also returned for
     * the plain Operation type name and for the operation type names listed in the existing
     * comment there.
     */
    private OperationSerializer operationSerializer;

    private CashOutSerializer cashOutSerializer;

    private PresentationSerializer presentationSerializer;
    /**
     * In getObjectSerializer this serves any Discount instance that is not first caught by the
     * RequirementBenefithDiscount test. In getMessageDeserializer each discount variant's name is
     * mapped to it one by one, because string comparison does not follow subclassing.
     */
    private DiscountSerializer discountSerializer;
    private DeleteSerializer deleteSerializer;
    /**
     * Shared by two message type names, Invoice and InvoiceRecord. Objects reach it through the
     * instanceof Invoice test.
     */
    private InvoiceSerializer invoiceSerializer;
    /**
     * Shared by AdjustmentBatch and Batch in both lookups, so a message or object of either type
     * is handled by the same instance.
     */
    private BatchSerializer batchSerializer;
    private BatchMovementDetailSerializer batchMovementDetailSerializer;
    /**
     * Serves Client, Provider and ThirdPartie in both lookups. ComissionAgent is tested before
     * ThirdPartie and goes to commissionAgentSerializer instead.
     */
    private ThirdPartieSerializer thirdPartieSerializer;
    private ProcessedOperationSerializer processedOperationSerializer;
    private DepositSerializer depositSerializer;
    private WithdrawalSerializer withdrawalSerializer;
    private ProviderItemSerializer providerItemSerializer;
    /**
     * Receives CloseCashOutDTO objects and type names. The CloseCashOut type name goes to
     * operationSerializer instead, so the two names route differently.
     */
    private CloseCashOutSerializer closeCashOutSerializer;
    private AssignGlobalCashOutSerializer assignGlobalCashOutSerializer;
    private PricePerPlaceSerializer pricePerPlaceSerializer;
    private ReservedItemSerializer reservedItemSerializer;
    private ItemCategorySerializer itemCategorySerializer;
    private MeasureUnitSerializer measureUnitSerializer;
    /**
     * Gets RequirementBenefithDiscount ahead of the general discount handling. In
     * getObjectSerializer its test sits above the Discount test, so such objects reach this
     * serializer rather than discountSerializer.
     */
    private RequirementBenefitDiscountSerializer requirementBenefitDiscountSerializer;
    private TaxPayerCodeSerializer taxPayerCodeSerializer;
    private CreditAccountSerializer creditAccountSerializer;
    private AccountSerializer accountSerializer;
    private ItemZoneSerializer itemZoneSerializer;
    private PlaceSerializer placeSerializer;
    private ZoneSerializer zoneSerializer;
    private UserSerializer userSerializer;
    private CreditSerializer creditSerializer;
    private FolioSerializer folioSerializer;
    private StockValuationSerializer stockValuationSerializer;
    private WarehouseSerializer warehouseSerializer;
    private PaymentMethodSerializer paymentMethodSerializer;
    private CommissionAgentSerializer commissionAgentSerializer;
    private ImpresionAreaSerializer impresionAreaSerializer;
    private ExpensesClassificationSerializer expensesClassificationSerializer;
    private StockValuationResultSerializer stockValuationResultSerializer;
    private ModifierSerializer modifierSerializer;
    private CreditSalePaymentSerializer creditSalePaymentSerializer;
    private DiscountItemSerializer discountItemSerializer;
    private PaymentMethodBehaviorSerializer paymentMethodBehaviorSerializer;
    private AssignCategorySerializer assignCategorySerializer;
    private AverageCostSerializer averageCostSerializer;
    private BatchAverageCostUpdateSerializer batchAverageCostUpdateSerializer;
    private OperationReferencesSerializer operationReferencesSerializer;
    private ImpresionAreaConfigSerializer impresionAreaConfigSerializer;
    private PlacePresentationSerializer placePresentationSerializer;
    private PaymentSerializer paymentSerializer;
    private ClientPaymentBalanceSerializer clientPaymentBalanceSerializer;
    private PaymentsDetailsSerializer paymentsDetailsSerializer;
    private DeleteDiscountItemDTOSerializer deleteDiscountItemDTOSerializer;
    private ChannelSerializer channelSerializer;
    private RegisterSerializer registerSerializer;
    private WaiterTipAccountSerializer waiterTipAccountSerializer;
    private DinningTableAreaSerializer dinningTableAreaSerializer;
    private DinningTableSerializer dinningTableSerializer;
    private BuyOrderSerializer buyOrderSerializer;
    private SaleOrderSerializer saleOrderSerializer;
    /**
     * Last entry in both lookup chains. A type reaches it only after every earlier test has
     * failed.
     */
    private TransSpecCancellationProcessedSerializer transSpecCancellationProcessedSerializer;

    @Autowired
    public void setZoneSerializer(ZoneSerializer zoneSerializer) {
        this.zoneSerializer = zoneSerializer;
    }

    @Autowired
    public void setPaymentSerializer(PaymentSerializer paymentSerializer) {
        this.paymentSerializer = paymentSerializer;
    }

    @Autowired
    public void setClientPaymentBalanceSerializer(ClientPaymentBalanceSerializer clientPaymentBalanceSerializer) {
        this.clientPaymentBalanceSerializer = clientPaymentBalanceSerializer;
    }

    /**
     * Spring matches this setter by its parameter type, PaymentsDetailsSerializer, not by the
     * method name. The field it fills is paymentsDetailsSerializer, which both lookups return for
     * PaymentsDetails.
     */
    @Autowired
    public void setClientPaymentsDetailsSerializer(PaymentsDetailsSerializer paymentsDetailsSerializer) {
        this.paymentsDetailsSerializer = paymentsDetailsSerializer;
    }

    @Autowired
    public void setPlaceSerializer(PlaceSerializer placeSerializer) {
        this.placeSerializer = placeSerializer;
    }

    @Autowired
    public void setItemZoneSerializer(ItemZoneSerializer itemZoneSerializer) {
        this.itemZoneSerializer = itemZoneSerializer;
    }

    @Autowired
    public void setPresentationSerializer(PresentationSerializer presentationSerializer) {
        this.presentationSerializer = presentationSerializer;
    }

    @Autowired
    public void setItemSerializer(ItemSerializer itemSerializer) {
        this.itemSerializer = itemSerializer;
    }

    @Autowired
    public void setOperationSerializer(OperationSerializer operationSerializer) {
        this.operationSerializer = operationSerializer;
    }

    @Autowired
    public void setCashOutSerializer(CashOutSerializer cashOutSerializer) {
        this.cashOutSerializer = cashOutSerializer;
    }

    @Autowired
    public void setBuyOrderSerializer(BuyOrderSerializer buyOrderSerializer) {
        this.buyOrderSerializer = buyOrderSerializer;
    }

    @Autowired
    public void setSaleOrderSerializer(SaleOrderSerializer saleOrderSerializer) {
        this.saleOrderSerializer = saleOrderSerializer;
    }

    @Autowired
    public void setDiscountSerializer(DiscountSerializer discountSerializer) {
        this.discountSerializer = discountSerializer;
    }

    @Autowired
    public void setDeleteSerializer(DeleteSerializer deleteSerializer) {
        this.deleteSerializer = deleteSerializer;
    }

    @Autowired
    public void setInvoiceSerializer(InvoiceSerializer invoiceSerializer) {
        this.invoiceSerializer = invoiceSerializer;
    }

    @Autowired
    public void setBatchSerializer(BatchSerializer batchSerializer) {
        this.batchSerializer = batchSerializer;
    }

    @Autowired
    public void setBatchMovementDetailSerializer(BatchMovementDetailSerializer batchMovementDetailSerializer) {
        this.batchMovementDetailSerializer = batchMovementDetailSerializer;
    }

    @Autowired
    public void setThirdPartieSerializer(ThirdPartieSerializer thirdPartieSerializer) {
        this.thirdPartieSerializer = thirdPartieSerializer;
    }

    @Autowired
    public void setProcessedOperationSerializer(ProcessedOperationSerializer processedOperationSerializer) {
        this.processedOperationSerializer = processedOperationSerializer;
    }

    @Autowired
    public void setDepositSerializer(DepositSerializer depositSerializer) {
        this.depositSerializer = depositSerializer;
    }

    @Autowired
    public void setWithdrawalSerializer(WithdrawalSerializer withdrawalSerializer) {
        this.withdrawalSerializer = withdrawalSerializer;
    }

    @Autowired
    public void setProviderItemSerializer(ProviderItemSerializer providerItemSerializer) {
        this.providerItemSerializer = providerItemSerializer;
    }

    @Autowired
    public void setCloseCashOutSerializer(CloseCashOutSerializer closeCashOutSerializer) {
        this.closeCashOutSerializer = closeCashOutSerializer;
    }

    @Autowired
    public void setAssignGlobalCashOutSerializer(AssignGlobalCashOutSerializer assignGlobalCashOutSerializer) {
        this.assignGlobalCashOutSerializer = assignGlobalCashOutSerializer;
    }

    @Autowired
    public void setPricePerPlaceSerializer(PricePerPlaceSerializer pricePerPlaceSerializer) {
        this.pricePerPlaceSerializer = pricePerPlaceSerializer;
    }

    @Autowired
    public void setReservedItemSerializer(ReservedItemSerializer reservedItemSerializer) {
        this.reservedItemSerializer = reservedItemSerializer;
    }

    @Autowired
    public void setItemCategorySerializer(ItemCategorySerializer itemCategorySerializer) {
        this.itemCategorySerializer = itemCategorySerializer;
    }

    @Autowired
    public void setMeasureUnitSerializer(MeasureUnitSerializer measureUnitSerializer) {
        this.measureUnitSerializer = measureUnitSerializer;
    }

    @Autowired
    public void setTaxPayerCodeSerializer(TaxPayerCodeSerializer taxPayerCodeSerializer) {
        this.taxPayerCodeSerializer = taxPayerCodeSerializer;
    }

    @Autowired
    public void setCreditAccountSerializer(CreditAccountSerializer creditAccountSerializer) {
        this.creditAccountSerializer = creditAccountSerializer;
    }

    @Autowired
    public void setAccountSerializer(AccountSerializer accountSerializer) {
        this.accountSerializer = accountSerializer;
    }

    @Autowired
    public void setRequirementBenefitDiscountSerializer(RequirementBenefitDiscountSerializer requirementBenefitDiscountSerializer) {
        this.requirementBenefitDiscountSerializer = requirementBenefitDiscountSerializer;
    }

    @Autowired
    public void setCreditSerializer(CreditSerializer creditSerializer) {
        this.creditSerializer = creditSerializer;
    }

    @Autowired
    public void setUserSerializer(UserSerializer userSerializer) {
        this.userSerializer = userSerializer;
    }

    @Autowired
    public void setFolioSerializer(FolioSerializer folioSerializer) {
        this.folioSerializer = folioSerializer;
    }

    @Autowired
    public void setWarehouseSerializer(WarehouseSerializer warehouseSerializer) {
        this.warehouseSerializer = warehouseSerializer;
    }

    @Autowired
    public void setPaymentMethodSerializer(PaymentMethodSerializer paymentMethodSerializer) {
        this.paymentMethodSerializer = paymentMethodSerializer;
    }

    @Autowired
    public void setCommissionAgentSerializer(CommissionAgentSerializer commissionAgentSerializer) {
        this.commissionAgentSerializer = commissionAgentSerializer;
    }

    @Autowired
    public void setExpensesClassificationSerializer(ExpensesClassificationSerializer expensesClassificationSerializer) {
        this.expensesClassificationSerializer = expensesClassificationSerializer;
    }

    @Autowired
    public void setStockValuationSerializer(StockValuationSerializer stockValuationSerializer) {
        this.stockValuationSerializer = stockValuationSerializer;
    }

    @Autowired
    public void setStockValuationResultSerializer(StockValuationResultSerializer stockValuationResultSerializer) {
        this.stockValuationResultSerializer = stockValuationResultSerializer;
    }

    @Autowired
    public void setDiscountItemSerializer(DiscountItemSerializer discountItemSerializer) {
        this.discountItemSerializer = discountItemSerializer;
    }

    @Autowired
    public void setModifierSerializer(ModifierSerializer modifierSerializer) {
        this.modifierSerializer = modifierSerializer;
    }

    @Autowired
    public void setAssignCategorySerializer(AssignCategorySerializer assignCategorySerializer) {
        this.assignCategorySerializer = assignCategorySerializer;
    }

    @Autowired
    public void setPaymentMethodBehaviorSerializer(PaymentMethodBehaviorSerializer paymentMethodBehaviorSerializer) {
        this.paymentMethodBehaviorSerializer = paymentMethodBehaviorSerializer;
    }

    @Autowired
    public void setCreditSalePaymentSerializer(CreditSalePaymentSerializer creditSalePaymentSerializer) {
        this.creditSalePaymentSerializer = creditSalePaymentSerializer;
    }

    @Autowired
    public void setAverageCostSerializer(AverageCostSerializer averageCostSerializer) {
        this.averageCostSerializer = averageCostSerializer;
    }

    /**
     * As with the other setters, injection depends only on the BatchAverageCostUpdateSerializer
     * parameter type. The spelling of the method name has no effect on wiring.
     */
    @Autowired
    public void setBatchAverageCostUpdateSerializerr(BatchAverageCostUpdateSerializer batchAverageCostUpdateSerializer) {
        this.batchAverageCostUpdateSerializer = batchAverageCostUpdateSerializer;
    }

    @Autowired
    public void setOperationReferencesSerializer(OperationReferencesSerializer operationReferencesSerializer) {
        this.operationReferencesSerializer = operationReferencesSerializer;
    }

    @Autowired
    public void setImpresionAreaSerializer(ImpresionAreaSerializer impresionAreaSerializer) {
        this.impresionAreaSerializer = impresionAreaSerializer;
    }

    @Autowired
    public void setPlacePresentationSerializer(PlacePresentationSerializer placePresentationSerializer) {
        this.placePresentationSerializer = placePresentationSerializer;
    }

    @Autowired
    public void setImpresionAreaConfigSerializer(ImpresionAreaConfigSerializer impresionAreaConfigSerializer) {
        this.impresionAreaConfigSerializer = impresionAreaConfigSerializer;
    }

    @Autowired
    public void setDeleteDiscountItemDTOSerializer(DeleteDiscountItemDTOSerializer deleteDiscountItemDTOSerializer) {
        this.deleteDiscountItemDTOSerializer = deleteDiscountItemDTOSerializer;
    }

    @Autowired
    public void setChannelSerializer(ChannelSerializer channelSerializer) {
        this.channelSerializer = channelSerializer;
    }
    
    /**
     * Fills registerSerializer, which both lookups return for the Register domain type.
     */
    @Autowired
    public void setRegisterSerializer(RegisterSerializer registerSerializer){
        this.registerSerializer = registerSerializer;
    }
    
    @Autowired
    public void setWaiterTipAccountSerializer(WaiterTipAccountSerializer waiterTipAccountSerializer){
        this.waiterTipAccountSerializer = waiterTipAccountSerializer;
    }

    @Autowired
    public void setDinningTableAreaSerializer(DinningTableAreaSerializer dinningTableAreaSerializer) {
        this.dinningTableAreaSerializer = dinningTableAreaSerializer;
    }

    @Autowired
    public void setDinningTableSerializer(DinningTableSerializer dinningTableSerializer) {
        this.dinningTableSerializer = dinningTableSerializer;
    }

    /**
     * Fills the serializer for TransSpecCancellationProcessed, the final type checked in both
     * lookup chains.
     */
    @Autowired
    public void setTransSpecCancellationProcessedSerializer(TransSpecCancellationProcessedSerializer transSpecCancellationProcessedSerializer) {
        this.transSpecCancellationProcessedSerializer = transSpecCancellationProcessedSerializer;
    }

    /**
     * Guards the message format before routing. A map without a "type" key fails here with
     * IllegalArgumentException. A map whose "type" key is present but maps to null passes, because
     * containsKey only checks that the key exists. A null map throws NullPointerException on the
     * containsKey call.
     */
    public void validateMessage(Map<String, Object> deserializedMessage) {
        if (!deserializedMessage.containsKey("type")) {
            throw new IllegalArgumentException("The message is in a unknown format, doesn't contain the type field");
        }
    }

    /**
     * Chooses a serializer from the runtime class of obj by testing instanceof branch by branch
     * from the top. Only the first passing test counts. For example, an object that is a BuyOrder
     * returns buyOrderSerializer even if it would also pass the later Operation test. Moving a
     * broader test above a narrower one therefore changes which serializer such objects get. An
     * object that passes no test is logged at error level and causes an IllegalStateException.
     */
    public DomainObjectSerializer getObjectSerializer(Object obj) {
        // The format string is built before the debug level is checked, so this runs on every
        // call. A null obj throws NullPointerException here through getClass, before any type
        // test.
        LOGGER.debug(String.format("Getting deserializer for %s", obj.getClass().getName()));
        if (obj instanceof Item) {
            return itemSerializer;
        }
        // BuyOrder and SaleOrder are tested before Operation. Any object that passes one of these
        // tests is settled here, so the operationSerializer branch never sees it.
        if (obj instanceof BuyOrder) {
            return this.buyOrderSerializer;
        }
        if (obj instanceof SaleOrder) {
            return this.saleOrderSerializer;
        }
        if (obj instanceof Invoice) {
            return invoiceSerializer;
        }
        if (obj instanceof Deposit) {
            return depositSerializer;
        }
        if (obj instanceof Withdrawal) {
            return withdrawalSerializer;
        }
        // CreditAccount, Credit and Account are tested in that order. If an object passes more
        // than one of these tests, the earliest one decides which serializer it gets.
        if (obj instanceof CreditAccount) {
            return this.creditAccountSerializer;
        }
        if (obj instanceof Credit) {
            return this.creditSerializer;
        }
        if (obj instanceof Account) {
            return this.accountSerializer;
        }
        if (obj instanceof CreditSalePayment) {
            return this.creditSalePaymentSerializer;
        }
        // Broad catch for operations that none of the tests above have claimed. It sits after the
        // order, invoice, deposit, withdrawal and credit tests, so an object that passed one of
        // those never reaches it.
        if (obj instanceof Operation) {
            return operationSerializer;
        }
        if (obj instanceof CashOut) {
            return cashOutSerializer;
        }
        if (obj instanceof Presentation) {
            return presentationSerializer;
        }
        // This test must stay above the Discount test. Otherwise any object that passes both would
        // be handed to discountSerializer instead of requirementBenefitDiscountSerializer.
        if (obj instanceof RequirementBenefithDiscount) {
            return requirementBenefitDiscountSerializer;
        }
        if (obj instanceof Discount) {
            return discountSerializer;
        }
        if (obj instanceof DeleteDTO) {
            return deleteSerializer;
        }
        // Both AdjustmentBatch and Batch return batchSerializer, so swapping these two tests would
        // not change any result.
        if (obj instanceof AdjustmentBatch) {
            return batchSerializer;
        }

        if (obj instanceof Batch) {
            return batchSerializer;
        }

        if (obj instanceof BatchMovementDetail) {
            return batchMovementDetailSerializer;
        }

        // Client, Provider and ComissionAgent are checked before ThirdPartie. A ComissionAgent
        // object therefore gets commissionAgentSerializer, while the other two get the same
        // serializer that ThirdPartie would give them.
        if (obj instanceof Client) {
            return thirdPartieSerializer;
        }

        if (obj instanceof Provider) {
            return thirdPartieSerializer;
        }

        if (obj instanceof ComissionAgent) {
            return this.commissionAgentSerializer;
        }

        if (obj instanceof ThirdPartie) {
            return thirdPartieSerializer;
        }

        if (obj instanceof ProcessedOperation) {
            return processedOperationSerializer;
        }

        if (obj instanceof ProviderItem) {
            return providerItemSerializer;
        }

        // CloseCashOutDTO and AssignGlobalCashOutDTO are tested after CashOut and Operation. They
        // reach their own serializers only if they passed neither of those earlier tests.
        if (obj instanceof CloseCashOutDTO) {
            return closeCashOutSerializer;
        }

        if (obj instanceof AssignGlobalCashOutDTO) {
            return assignGlobalCashOutSerializer;
        }

        if (obj instanceof PricePerPlace) {
            return pricePerPlaceSerializer;
        }
        
        if(obj instanceof ReservedItem){
            return this.reservedItemSerializer;
        }

        if (obj instanceof ItemCategory) {
            return itemCategorySerializer;
        }

        if (obj instanceof MeasureUnit) {
            return measureUnitSerializer;
        }

        if (obj instanceof TaxPayerCode) {
            return taxPayerCodeSerializer;
        }

        // ItemZoneDTO gets its own serializer, while the test for Item sits at the top of the
        // chain. The DTO lands here only if it did not already pass that first test.
        if (obj instanceof ItemZoneDTO) {
            return itemZoneSerializer;
        }

        if (obj instanceof Place) {
            return placeSerializer;
        }

        if (obj instanceof Zone) {
            return zoneSerializer;
        }

        if (obj instanceof User) {
            return userSerializer;
        }

        if (obj instanceof Folio) {
            return folioSerializer;
        }

        if (obj instanceof Warehouse) {
            return warehouseSerializer;
        }

        if (obj instanceof PaymentMethod) {
            return this.paymentMethodSerializer;
        }

        if (obj instanceof Modifier) {
            return this.modifierSerializer;
        }

        if (obj instanceof ExpensesClassification) {
            return this.expensesClassificationSerializer;
        }

        if (obj instanceof StockValuation) {
            return this.stockValuationSerializer;
        }

        if (obj instanceof StockValuationResult) {
            return this.stockValuationResultSerializer;
        }

        if (obj instanceof PaymentMethodBehavior) {
            return this.paymentMethodBehaviorSerializer;
        }

        if (obj instanceof DiscountItem) {
            return this.discountItemSerializer;
        }

        if (obj instanceof AssignCategoryDTO) {
            return this.assignCategorySerializer;
        }

        // BatchAverageCostUpdateDTO is tested before AverageCost. If an object passes both tests,
        // it goes to batchAverageCostUpdateSerializer.
        if (obj instanceof BatchAverageCostUpdateDTO) {
            return this.batchAverageCostUpdateSerializer;
        }

        if (obj instanceof AverageCost) {
            return this.averageCostSerializer;
        }

        if (obj instanceof OperationReferencesDTO) {
            return this.operationReferencesSerializer;
        }

        if (obj instanceof ImpresionArea) {
            return this.impresionAreaSerializer;
        }

        if (obj instanceof ImpresionAreaConfig) {
            return this.impresionAreaConfigSerializer;
        }

        if (obj instanceof PlacePresentation) {
            return this.placePresentationSerializer;
        }

        // Payment, ClientPaymentBalance and PaymentsDetails each map to a separate serializer,
        // matching their separate setters.
        if (obj instanceof Payment) {
            return this.paymentSerializer;
        }
        if (obj instanceof ClientPaymentBalance) {
            return this.clientPaymentBalanceSerializer;
        }
        if (obj instanceof PaymentsDetails) {
            return this.paymentsDetailsSerializer;
        }
        if (obj instanceof DeleteDiscounItemDTO) {
            return this.deleteDiscountItemDTOSerializer;
        }
        if (obj instanceof Channel) {
            return this.channelSerializer;
        }
        if (obj instanceof Register) {
            return this.registerSerializer;
        }
        if (obj instanceof WaiterTipAccount) {
            return this.waiterTipAccountSerializer;
        }
        if (obj instanceof DinningTableArea) {
            return this.dinningTableAreaSerializer;
        }

        if (obj instanceof DinningTable) {
            return this.dinningTableSerializer;
        }

        if (obj instanceof TransSpecCancellationProcessed) {
            return this.transSpecCancellationProcessedSerializer;
        }

        // Reached only when no instanceof test passed. The same message text goes to the error log
        // and into the exception, so the caller receives an IllegalStateException naming the
        // unmatched class.
        LOGGER.error(String.format("There isn't a configured serializer for type %s", obj.getClass().getName()));
        throw new IllegalStateException(String.format("There isn't a configured serializer for type %s", obj.getClass().getName()));
    }

    private Operation createInstanceObject(String className) {
        Class c = null;
        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        Operation operation = null;
        try {
            operation = (Operation) c.newInstance();
        } catch (InstantiationException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        } catch (IllegalAccessException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        return operation;
    }

    /**
     * Routes an incoming map by its "type" string, which must equal a class's getName(), the fully
     * qualified binary name. For example, a map whose "type" is
     * "io.tellevan.UltimatePOS.discount.domain.QuantityDiscount" matches the QuantityDiscount test
     * and returns discountSerializer. Each test compares against a different class name, so at
     * most one branch can match. Their order only changes how many comparisons run before the
     * match. Renaming or moving a listed class changes the string its messages must carry.
     */
    public DomainObjectSerializer getMessageDeserializer(Map<String, Object> deserializedMessage) {
        // The cast throws ClassCastException if the "type" value is not a String. If the key is
        // missing or its value is null, searchedSerializer is null. Every equals call below then
        // returns false, and the method ends in IllegalStateException naming "null".
        String searchedSerializer = (String) deserializedMessage.get("type");
        LOGGER.debug(String.format("Getting deserializer for %s", searchedSerializer));
        // Equality is on the full class name, so a short name or a value in a different letter
        // case never matches. The caller must send exactly what Class.getName() produces.
        if (Item.class.getName().equals(searchedSerializer)) {
            return itemSerializer;
        }
        // Example: a message whose "type" equals Sale.class.getName(),
        // "io.tellevan.UltimatePOS.domain.Sale", is handled by operationSerializer. CashOrder,
        // Sale, Cotization, RequestOrder, ReceiveOrder, TransferOrder, ProductionOrder, Waste,
        // OpenCashOut and CloseCashOut all share operationSerializer. BuyOrder and SaleOrder have
        // their own serializers.
        if (CashOrder.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (Sale.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        // Two type names share invoiceSerializer: Invoice here and InvoiceRecord just below. A
        // message of either name is handled by the same instance.
        if (Invoice.class.getName().equals(searchedSerializer)) {
            return invoiceSerializer;
        }

        if (InvoiceRecord.class.getName().equals(searchedSerializer)) {
            return invoiceSerializer;
        }
        
        // Credit, Account and CreditAccount are matched by exact name. Their relative order does
        // not matter here, unlike their order in getObjectSerializer.
        if (Credit.class.getName().equals(searchedSerializer)) {
            return this.creditSerializer;
        }
        
        if (Account.class.getName().equals(searchedSerializer)) {
            return this.accountSerializer;
        }
        
        if (Cotization.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (RequestOrder.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (ReceiveOrder.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (TransferOrder.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        // BuyOrder has its own serializer rather than operationSerializer, matching how
        // getObjectSerializer treats BuyOrder objects.
        if (BuyOrder.class.getName().equals(searchedSerializer)) {
            return this.buyOrderSerializer;
        }

        if (ProductionOrder.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (CreditSalePayment.class.getName().equals(searchedSerializer)) {
            return this.creditSalePaymentSerializer;
        }

        if (SaleOrder.class.getName().equals(searchedSerializer)) {
            return this.saleOrderSerializer;
        }

        if (Waste.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (Deposit.class.getName().equals(searchedSerializer)) {
            return depositSerializer;
        }

        if (Withdrawal.class.getName().equals(searchedSerializer)) {
            return withdrawalSerializer;
        }
        if (Operation.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }
        // The CashOut name maps to cashOutSerializer. The OpenCashOut and CloseCashOut names map
        // to operationSerializer further down, so the three cash-out related names take two
        // different routes.
        if (CashOut.class.getName().equals(searchedSerializer)) {
            return cashOutSerializer;
        }
        if (Presentation.class.getName().equals(searchedSerializer)) {
            return presentationSerializer;
        }
        // String comparison does not see subclassing, so each discount variant name needs its own
        // test. Discount, PercentageDiscount, PercentageDiscountOperation, CurrencyDiscount,
        // QuantityDiscount and NTimesMDiscount, together with RequirementDiscount and
        // BenefitDiscount further down, all go to discountSerializer. A new variant whose name is
        // not listed ends in IllegalStateException.
        if (Discount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }
        if (PercentageDiscount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }
        if (PercentageDiscountOperation.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }
        if (CurrencyDiscount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }
        if (QuantityDiscount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }
        if (NTimesMDiscount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }
        if (DeleteDTO.class.getName().equals(searchedSerializer)) {
            return deleteSerializer;
        }

        // Matches getObjectSerializer: both batch type names share batchSerializer.
        if (AdjustmentBatch.class.getName().equals(searchedSerializer)) {
            return batchSerializer;
        }

        if (Batch.class.getName().equals(searchedSerializer)) {
            return batchSerializer;
        }

        if (BatchMovementDetail.class.getName().equals(searchedSerializer)) {
            return batchMovementDetailSerializer;
        }

        // Client, Provider and ThirdPartie names share thirdPartieSerializer, while the
        // ComissionAgent name goes to its own serializer, the same split as the instanceof chain.
        if (Client.class.getName().equals(searchedSerializer)) {
            return thirdPartieSerializer;
        }

        if (Provider.class.getName().equals(searchedSerializer)) {
            return thirdPartieSerializer;
        }

        if (ComissionAgent.class.getName().equals(searchedSerializer)) {
            return this.commissionAgentSerializer;
        }

        if (ThirdPartie.class.getName().equals(searchedSerializer)) {
            return thirdPartieSerializer;
        }

        if (ProcessedOperation.class.getName().equals(searchedSerializer)) {
            return processedOperationSerializer;
        }

        if (ProviderItem.class.getName().equals(searchedSerializer)) {
            return providerItemSerializer;
        }

        // This is the DTO name, so it routes to closeCashOutSerializer. The similar CloseCashOut
        // domain name is routed separately further down.
        if (CloseCashOutDTO.class.getName().equals(searchedSerializer)) {
            return closeCashOutSerializer;
        }

        if (AssignGlobalCashOutDTO.class.getName().equals(searchedSerializer)) {
            return assignGlobalCashOutSerializer;
        }

        if (PricePerPlace.class.getName().equals(searchedSerializer)) {
            return pricePerPlaceSerializer;
        }
        
        if(ReservedItem.class.getName().equals(searchedSerializer)){
            return this.reservedItemSerializer;
        }

        if (ItemCategory.class.getName().equals(searchedSerializer)) {
            return itemCategorySerializer;
        }

        if (TaxPayerCode.class.getName().equals(searchedSerializer)) {
            return taxPayerCodeSerializer;
        }
        
        if (CreditAccount.class.getName().equals(searchedSerializer)) {
            return this.creditAccountSerializer;
        }

        if (MeasureUnit.class.getName().equals(searchedSerializer)) {
            return measureUnitSerializer;
        }

        // RequirementBenefithDiscount is the only discount type name with a separate serializer.
        // RequirementDiscount and BenefitDiscount, tested next, go back to discountSerializer.
        if (RequirementBenefithDiscount.class.getName().equals(searchedSerializer)) {
            return requirementBenefitDiscountSerializer;
        }

        if (RequirementDiscount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }

        if (BenefitDiscount.class.getName().equals(searchedSerializer)) {
            return discountSerializer;
        }

        if (ItemZoneDTO.class.getName().equals(searchedSerializer)) {
            return this.itemZoneSerializer;
        }

        if (Place.class.getName().equals(searchedSerializer)) {
            return this.placeSerializer;
        }
        if (Zone.class.getName().equals(searchedSerializer)) {
            return this.zoneSerializer;
        }

        // These two operation names go to operationSerializer, unlike CloseCashOutDTO, which was
        // matched earlier to closeCashOutSerializer.
        if (OpenCashOut.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (CloseCashOut.class.getName().equals(searchedSerializer)) {
            return operationSerializer;
        }

        if (User.class.getName().equals(searchedSerializer)) {
            return this.userSerializer;
        }

        if (Folio.class.getName().equals(searchedSerializer)) {
            return folioSerializer;
        }

        if (Warehouse.class.getName().equals(searchedSerializer)) {
            return warehouseSerializer;
        }

        if (PaymentMethod.class.getName().equals(searchedSerializer)) {
            return this.paymentMethodSerializer;
        }

        if (Modifier.class.getName().equals(searchedSerializer)) {
            return this.modifierSerializer;
        }

        if (ExpensesClassification.class.getName().equals(searchedSerializer)) {
            return this.expensesClassificationSerializer;
        }

        if (StockValuation.class.getName().equals(searchedSerializer)) {
            return this.stockValuationSerializer;
        }

        if (StockValuationResult.class.getName().equals(searchedSerializer)) {
            return this.stockValuationResultSerializer;
        }

        if (DiscountItem.class.getName().equals(searchedSerializer)) {
            return this.discountItemSerializer;
        }

        if (PaymentMethodBehavior.class.getName().equals(searchedSerializer)) {
            return this.paymentMethodBehaviorSerializer;
        }

        if (AverageCost.class.getName().equals(searchedSerializer)) {
            return this.averageCostSerializer;
        }

        // BatchAverageCostUpdateDTO and AverageCost each match only their own names. The
        // precedence between them in getObjectSerializer does not arise here.
        if (BatchAverageCostUpdateDTO.class.getName().equals(searchedSerializer)) {
            return this.batchAverageCostUpdateSerializer;
        }

        if (AssignCategoryDTO.class.getName().equals(searchedSerializer)) {
            return this.assignCategorySerializer;
        }

        if (OperationReferencesDTO.class.getName().equals(searchedSerializer)) {
            return this.operationReferencesSerializer;
        }

        if (ImpresionArea.class.getName().equals(searchedSerializer)) {
            return this.impresionAreaSerializer;
        }

        if (ImpresionAreaConfig.class.getName().equals(searchedSerializer)) {
            return this.impresionAreaConfigSerializer;
        }

        if (PlacePresentation.class.getName().equals(searchedSerializer)) {
            return this.placePresentationSerializer;
        }

        if (Payment.class.getName().equals(searchedSerializer)) {
            return this.paymentSerializer;
        }
        if (ClientPaymentBalance.class.getName().equals(searchedSerializer)) {
            return this.clientPaymentBalanceSerializer;
        }
        if (PaymentsDetails.class.getName().equals(searchedSerializer)) {
            return this.paymentsDetailsSerializer;
        }

        // The DeleteDiscounItemDTO name routes to the serializer filled by
        // setDeleteDiscountItemDTOSerializer. The class name and field name are spelled
        // differently, so matching rests on the imported class's getName(), not on the field.
        if (DeleteDiscounItemDTO.class.getName().equals(searchedSerializer)) {
            return this.deleteDiscountItemDTOSerializer;
        }

        if (Channel.class.getName().equals(searchedSerializer)) {
            return this.channelSerializer;
        }

        if (Register.class.getName().equals(searchedSerializer)) {
            return this.registerSerializer;
        }

        if (WaiterTipAccount.class.getName().equals(searchedSerializer)) {
            return this.waiterTipAccountSerializer;
        }

        if (DinningTableArea.class.getName().equals(searchedSerializer)) {
            return this.dinningTableAreaSerializer;
        }

        if (DinningTable.class.getName().equals(searchedSerializer)) {
            return this.dinningTableSerializer;
        }
        // Reads the "type" entry from the map again instead of using searchedSerializer. It is the
        // same value, so the comparison gives the same result as the other branches.
        if (TransSpecCancellationProcessed.class.getName().equals(deserializedMessage.get("type"))) {
            return this.transSpecCancellationProcessedSerializer;
        }
        // Reached when the type string matched no class name, including when it is null. The
        // failure is logged at error level and surfaces as IllegalStateException with the
        // unmatched string in its message.
        LOGGER.error(String.format("There isn't a configured serializer for type %s", searchedSerializer));
        throw new IllegalStateException(String.format("There isn't a configured serializer for type %s", searchedSerializer));
    }
}
