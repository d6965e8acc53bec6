/*
 * Turns an Operation of any concrete subtype into a map of plain values for messaging, rebuilds an
 * Operation from such a map, and saves the rebuilt object through OperationService.
 * intermediateMessage writes scalar fields as they are, enum fields as their name(), date fields
 * as toString(), and items, changelogs and payment descriptions as lists of nested maps; related
 * entities go through addIdFromObject. deserializeMessage creates the concrete class named under
 * "type", reads those lists back in the same layout, and resolves related entities through the
 * injected services with hidrateObject or softHydrateObject. The operation field is written by
 * intermediateMessage and read by getTypeName, so getTypeName depends on an earlier
 * intermediateMessage call.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.BuyType;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CheckTypeOfService;
import io.tellevan.UltimatePOS.domain.CloseCashOut;
import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.ComissionStatus;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.MealTimes;
import io.tellevan.UltimatePOS.domain.OpenCashOut;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationChangelog;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.ReceptionPriceType;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
import io.tellevan.UltimatePOS.service.PaymentService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.TaxPayerCodeService;
import io.tellevan.UltimatePOS.service.ThirdPartieService;
import io.tellevan.UltimatePOS.service.UseCfdiService;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.service.WarehouseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.user.service.RegisterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton component that serves both directions of the Operation message format; the
 * services below are used only when deserializing, to resolve references written into the map by
 * id.
 */
@Component
public class OperationSerializer extends BaseSerializer<Operation> implements DomainObjectSerializer<Operation> {
    
    public OperationService operationService;
    private ThirdPartieService thirdPartieService;
    public CashOutService cashOutService;
    private RegisterService registerService;
    private PlaceService placeService;
    private EnterpriseService enterpriseService;
    private PaymentMethodService paymentMethodService;
    private PresentationService presentationService;
    private ItemService itemService;
    /**
     * Last operation passed to intermediateMessage; it stays null until that method has run once,
     * and getTypeName depends on it.
     */
    private Operation operation;
    private UseCfdiService useCfdiService;
    private WarehouseService warehouseService;
    private TaxPayerCodeService taxPayerCodeService;
    private PaymentService paymentService;
    private OperationItemService operationItemService;
    
    @Autowired
    public void setOperationItemService(OperationItemService operationItemService) {
        this.operationItemService = operationItemService;
    }
    
    
    @Autowired
    public void setPaymentService(PaymentService paymentService) {
        this.paymentService = paymentService;
    }
    
    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }
    
    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }
    
    @Autowired
    public void setThirdPartieService(ThirdPartieService thirdPartieService) {
        this.thirdPartieService = thirdPartieService;
    }
    
    @Autowired
    public void setCashOutService(CashOutService cashOutService) {
        this.cashOutService = cashOutService;
    }
    
    @Autowired
    public void setRegisterService(RegisterService registerService) {
        this.registerService = registerService;
    }
    
    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }
    
    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }
    
    @Autowired
    public void setPaymentMethodService(PaymentMethodService paymentMethodService) {
        this.paymentMethodService = paymentMethodService;
    }
    
    @Autowired
    public void setItemService(ItemService itemService) {
        this.itemService = itemService;
    }
    
    @Autowired
    public void setUseCfdiService(UseCfdiService useCfdiService) {
        this.useCfdiService = useCfdiService;
    }
    
    @Autowired
    public void setWarehouseService(WarehouseService warehouseService) {
        this.warehouseService = warehouseService;
    }
    
    @Autowired
    public void setTaxPayerCodeService(TaxPayerCodeService taxPayerCodeService) {
        this.taxPayerCodeService = taxPayerCodeService;
    }
    
    /**
     * Reads the class of the operation stored by the latest intermediateMessage call, not a fixed
     * type; called before any intermediateMessage it throws NullPointerException because the field
     * is still null.
     */
    @Override
    public String getTypeName() {
        return operation.getClass().getName();
    }
    
    /**
     * Builds the map for one operation; the returned map holds strings, numbers, booleans, nested
     * maps and lists, and whatever the helper methods add. The uuid parameter names the message
     * itself, while the operation's own id goes under "uuid".
     */
    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        // This keeps the field that getTypeName reads. The bean is a shared Spring component, so
        // the field holds whichever operation the most recent call stored.
        this.operation = operation;
        // A HashMap is used, so key order in the result carries no meaning; readers look keys up
        // by name.
        Map<String, Object> message = new HashMap<>();
        message.put("messageUUID", uuid.toString());
        // The concrete class name, for example that of a Sale or an Account, is what
        // deserializeMessage later passes to Class.forName to choose the subclass to instantiate.
        message.put("type", operation.getClass().getName());
        message.put("messageAction", messageAction.name());
        // The operation must have a non-null uuid; toString() on a null id would throw
        // NullPointerException here.
        message.put("uuid", operation.getUuid().toString());
        // A null or empty item list writes no "items" key at all, and deserializeMessage then adds
        // no items, so both cases read back the same way.
        if (operation.getItems() != null && operation.getItems().size() > 0) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (OperationItem item : operation.getItems()) {
                Map<String, Object> serializedItem = new HashMap<>();
                // Item fields are copied one to one under the names that deserializeMessage reads;
                // a key added here needs a matching read in the item loop there.
                serializedItem.put("uuid", item.getUuid());
                serializedItem.put("description", item.getDescription());
                serializedItem.put("quantity", item.getQuantity());
                serializedItem.put("itemPrice", item.getItemPrice());
                serializedItem.put("amount", item.getAmount());
                serializedItem.put("priceBase", item.getPriceBase());
                serializedItem.put("unitPrice", item.getUnitPrice());
                serializedItem.put("ivaGenerated", item.getIvaGenerated());
                serializedItem.put("iepsGenerated", item.getIepsGenerated());
                serializedItem.put("taxrateIva", item.getTaxrateIva());
                serializedItem.put("taxrateIeps", item.getTaxrateIeps());
                serializedItem.put("unit", item.getUnit());
                serializedItem.put("discount", item.getDiscount());
                serializedItem.put("varCar64", item.getVarCar64());
                serializedItem.put("varCar128", item.getVarCar128());
                serializedItem.put("notes", item.getNotes());
                serializedItem.put("quantityReceived", item.getQuantityReceived());
                serializedItem.put("remainingQuantity", item.getRemainingQuantity());
                serializedItem.put("requestedQuantity", item.getRequestedQuantity());
                serializedItem.put("varBigDecimal1", item.getVarBigDecimal1());
                serializedItem.put("varBigDecimal2", item.getVarBigDecimal2());
                serializedItem.put("varBigDecimal3", item.getVarBigDecimal3());
                serializedItem.put("modifier", item.getModifier());
                serializedItem.put("varBol2", item.getVarBol2());
                serializedItem.put("price", item.getPrice());
                serializedItem.put("visible", item.getVisible());
                // The sequence is sent as text, for example 3 becomes "3", and is parsed back with
                // new Integer; a null sequence writes no key, so the reader leaves it unset.
                if (item.getSequence() != null) {
                    serializedItem.put("sequence", item.getSequence().toString());
                }
                serializedItem.put("promotionated", item.getPromotionated());
                serializedItem.put("ignorable", item.getIgnorable());
                serializedItem.put("sentQuantity", item.getSentQuantity());
                // Date-time and enum values in items are written only when non-null, so their
                // absence in the map stands for null; the reader tests containsKey or handles null
                // for these keys.
                if (item.getRequestedTime() != null) {
                    serializedItem.put("requestedTime", item.getRequestedTime().toString());
                }
                serializedItem.put("relatedProducItem", item.getRelatedProducItem());
                serializedItem.put("relatedWaiter", item.getRelatedWaiter());
                serializedItem.put("waiterName", item.getWaiterName());
                serializedItem.put("command", item.getCommand());
                // copyOf is handed to addPropertyIfNotNull rather than put directly, and the
                // reader parses it back with UUID.fromString only when the key is present.
                addPropertyIfNotNull(item.getCopyOf(), "copyOf", serializedItem);
                // The meal time goes out as its constant name and comes back through
                // MealTimes.valueOf.
                if (item.getMealTime() != null) {
                    serializedItem.put("mealTime", item.getMealTime().name());
                }
                // The parent account item is passed to addIdFromObject with its class; the reader
                // resolves it through operationItemService by the same key.
                addIdFromObject(serializedItem, item.getParentAccountItem(), "parentAccountItem", OperationItem.class);
                // The presentation goes out as a small map of its uuid and quantity; the reader
                // uses the "quantity" entry only when the resolved presentation has no quantity of
                // its own.
                if (item.getPresentation() != null) {
                    Map<String, Object> presentationMap = new HashMap<>();
                    presentationMap.put("uuid", item.getPresentation().getUuid());
                    presentationMap.put("quantity", item.getPresentation().getQuantity());
                    serializedItem.put("presentation", presentationMap);
                }
                
                // The presentation's item is written under "item" on the item map itself, next to
                // "presentation" and not inside it; the reader takes it from the same level.
                if (item.getPresentation() != null) {
                    addIdFromObject(serializedItem, item.getPresentation().getItem(), "item", Item.class);
                }
                // waySale is required on read for Sale operations, so a Sale item whose way of
                // sale is null produces a message that deserializeMessage rejects with
                // IllegalArgumentException.
                if (item.getWaySale() != null) {
                    serializedItem.put("waySale", item.getWaySale().name());
                }
                items.add(serializedItem);
            }
            message.put("items", items);
        }
        // As with items, the changelog list is written only when it has entries.
        if (operation.getOperationChangelogs() != null && operation.getOperationChangelogs().size() > 0) {
            List<Map<String, Object>> operationChangelogs = new ArrayList<>();
            for (OperationChangelog operationChangelog : operation.getOperationChangelogs()) {
                Map<String, Object> serializedOperationChangelog = new HashMap<>();
                // Each changelog needs a non-null uuid and date here, because both are converted
                // with toString() without a null check; status and movementStatus may be null and
                // are then left out.
                serializedOperationChangelog.put("uuid", operationChangelog.getUuid().toString());
                serializedOperationChangelog.put("userName", operationChangelog.getUserName());
                serializedOperationChangelog.put("date", operationChangelog.getDate().toString());
                serializedOperationChangelog.put("total", operationChangelog.getTotal());
                serializedOperationChangelog.put("subtotal", operationChangelog.getSubtotal());
                serializedOperationChangelog.put("totalIva", operationChangelog.getTotalIva());
                serializedOperationChangelog.put("totalIeps", operationChangelog.getTotalIeps());
                if (operationChangelog.getStatus() != null) {
                    serializedOperationChangelog.put("status", operationChangelog.getStatus().name());
                }
                if (operationChangelog.getMovementStatus() != null) {
                    serializedOperationChangelog.put("movementStatus", operationChangelog.getMovementStatus().name());
                }
                serializedOperationChangelog.put("tableName", operationChangelog.getTableName());
                operationChangelogs.add(serializedOperationChangelog);
            }
            message.put("operationChangelogs", operationChangelogs);
        }
        // Receiver and issuer both point to ThirdPartie records; on read both are resolved through
        // thirdPartieService.
        addIdFromObject(message, operation.getReceiver(), "receiver", ThirdPartie.class);
        addIdFromObject(message, operation.getIssuer(), "issuer", ThirdPartie.class);
        // cashOut is always passed on here, but the reader resolves it only for Sale, Account,
        // Withdrawal, Deposit, Credit, CloseCashOut and OpenCashOut; other subtypes ignore it.
        addIdFromObject(message, operation.getCashOut(), "cashOut", CashOut.class);
        // Totals are put as the getters return them and parsed back with
        // SerializerUtils.parseObjectIntoBigDecimal. Note that the operation's subtotal is stored
        // under lowercase "subtotal".
        message.put("total", operation.getTotal());
        message.put("subtotal", operation.getSubTotal());
        message.put("totalIeps", operation.getTotalIeps());
        message.put("totalIva", operation.getTotalIva());
        message.put("discount", operation.getDiscount());
        // Register, places, enterprise and owner are written by reference; on read register,
        // enterprise and owner use hidrateObject, while place and auxPlace use softHydrateObject
        // with Place.class.
        addIdFromObject(message, operation.getRegister(), "register", Register.class);
        addIdFromObject(message, operation.getPlace(), "place", Place.class);
        addIdFromObject(message, operation.getAuxPlace(), "auxPlace", Place.class);
        addIdFromObject(message, operation.getEnterprise(), "enterprise", Enterprise.class);
        addIdFromObject(message, operation.getOwner(), "owner", User.class);
        // A null status writes no key; the reader tests for a non-empty string before calling
        // OperationStatus.valueOf.
        if (operation.getStatus() != null) {
            message.put("status", operation.getStatus().name());
        }
        // Payment method descriptions follow the same pattern as items: one map per entry, and no
        // key when the list is null or empty.
        if (operation.getPaymentMethodsDescriptions() != null && operation.getPaymentMethodsDescriptions().size() > 0) {
            List<Map<String, Object>> paymentMethodsDescriptions = new ArrayList<>();
            for (PaymentMethodsDescription paymentDescription : operation.getPaymentMethodsDescriptions()) {
                Map<String, Object> deserializedPaymentDescription = new HashMap<>();
                // Note that the description uuid is put as returned by getUuid(), without
                // toString(), while the reader casts it to String before UUID.fromString.
                deserializedPaymentDescription.put("uuid", paymentDescription.getUuid());
                addIdFromObject(deserializedPaymentDescription, paymentDescription.getPaymentMethod(), "paymentMethod", PaymentMethod.class);
                deserializedPaymentDescription.put("amount", paymentDescription.getAmount());
                deserializedPaymentDescription.put("reference", paymentDescription.getReference());
                deserializedPaymentDescription.put("tip", paymentDescription.getTip());
                // Unlike the operation-level audit, this call has no null check, so each payment
                // description must carry an audit object.
                deserializedPaymentDescription.put("audit", paymentDescription.getAudit().getMapRepresentation());
                // The related payment method id is sent as text only when set; the reader parses
                // it back with UUID.fromString only when the key holds a non-null value.
                if (paymentDescription.getRelatedPaymentMethod() != null) {
                    deserializedPaymentDescription.put("relatedPaymentMethod", paymentDescription.getRelatedPaymentMethod().toString());
                }
                paymentMethodsDescriptions.add(deserializedPaymentDescription);
            }
            message.put("paymentMethodsDescriptions", paymentMethodsDescriptions);
        }
        // The folio and the generic var* slots are copied as plain values; the reader casts
        // strings and booleans back directly and parses numbers and longs through SerializerUtils.
        message.put("folio", operation.getFolio());
        // The operation audit is optional here; when present it is written as its map
        // representation, which getAuditObject reads back on the other side.
        if (operation.getAudit() != null) {
            message.put("audit", operation.getAudit().getMapRepresentation());
        }
        message.put("varCar32", operation.getVarCar32());
        message.put("varCar64", operation.getVarCar64());
        message.put("varCar128", operation.getVarCar128());
        message.put("varCar256_1", operation.getVarCar256_1());
        message.put("varCar256_2", operation.getVarCar256_2());
        message.put("varCar256_3", operation.getVarCar256_3());
        message.put("varBigDecimal1", operation.getVarBigDecimal1());
        message.put("varBigDecimal2", operation.getVarBigDecimal2());
        message.put("varBigDecimal3", operation.getVarBigDecimal3());
        message.put("varBol1", operation.getVarBol1());
        message.put("varBol2", operation.getVarBol2());
        message.put("varBol3", operation.getVarBol3());
        message.put("varLong1", operation.getVarLong1());
        message.put("varLong2", operation.getVarLong2());
        message.put("varLong3", operation.getVarLong3());
        // Each var date-time is written as text only when set; a missing key reads back as
        // whatever parseObjectIntoLocalDateTime returns for null.
        if (operation.getVarDateTime1() != null) {
            message.put("varDateTime1", operation.getVarDateTime1().toString());
        }
        if (operation.getVarDateTime2() != null) {
            message.put("varDateTime2", operation.getVarDateTime2().toString());
        }
        if (operation.getVarDateTime3() != null) {
            message.put("varDateTime3", operation.getVarDateTime3().toString());
        }
        if (operation.getDueDate() != null) {
            message.put("dueDate", operation.getDueDate().toString());
        }
        // The parent operation, commission agent, tax payer code and warehouse are sent by
        // reference; on read the commission agent goes through thirdPartieService and is cast to
        // ComissionAgent.
        addIdFromObject(message, operation.getParentOperation(), "parentOperation", Operation.class);
        addIdFromObject(message, operation.getComissionAgent(), "comissionAgent", ComissionAgent.class);
        addIdFromObject(message, operation.getTaxPayerCode(), "taxPayerCode", TaxPayerCode.class);
        addIdFromObject(message, operation.getWarehouse(), "warehouse", Warehouse.class);
        if (operation.getComissionStatus() != null) {
            message.put("comissionStatus", operation.getComissionStatus().name());
        }
        message.put("comissionPercentage", operation.getComissionPercentage());
        message.put("fiscalFolio", operation.getFiscalFolio());
        message.put("bankReference", operation.getBankReference());
        message.put("description", operation.getDescription());
        if (operation.getBuyType() != null) {
            message.put("buyType", operation.getBuyType().name());
        }
        // chargeType is already a plain value and is put unchanged, but only when non-null,
        // matching the containsKey check on read.
        if (operation.getChargeType() != null) {
            message.put("chargeType", operation.getChargeType());
        }
        // The CFDI use and provider enterprise go out by reference and are resolved on read
        // through useCfdiService and enterpriseService.
        addIdFromObject(message, operation.getcUseCfdi(), "cUseCfdi", UseCfdi.class);
        addIdFromObject(message, operation.getEnterpriseProvider(), "enterpriseProvider", Enterprise.class);
        message.put("cancelNotes", operation.getCancelNotes());
        if (operation.getOrigin() != null) {
            message.put("origin", operation.getOrigin().name());
        }
        message.put("notes", operation.getNotes());
        message.put("contact", operation.getContact());
        message.put("phone", operation.getPhone());
        message.put("email", operation.getEmail());
        // typeOfservice exists on Sale and on Account, so each subtype is tested and cast
        // separately; other operation types write no such key.
        if (operation instanceof Sale && ((Sale) operation).getTypeOfservice() != null) {
            message.put("typeOfservice", ((Sale) operation).getTypeOfservice().name());
        }
        if (operation instanceof Account && ((Account) operation).getTypeOfservice() != null) {
            message.put("typeOfservice", ((Account) operation).getTypeOfservice().name());
        }
        // isSymbolicPayment, isPaid, advancedPayment and isInternal are put even when null, and
        // the reader casts them straight back to Boolean.
        message.put("isSymbolicPayment", operation.getIsSymbolicPayment());
        addIdFromObject(message, operation.getAuxWarehouse(), "auxWarehouse", Warehouse.class);
        if (operation.getReceptionPriceType() != null) {
            message.put("receptionPriceType", operation.getReceptionPriceType().name());
        }
        if (operation.getDatePaid() != null) {
            message.put("datePaid", operation.getDatePaid().toString());
        }
        message.put("isPaid", operation.getIsPaid());
        message.put("advancedPayment", operation.getAdvancedPayment());
        message.put("isInternal", operation.getIsInternal());
        if (operation.getOperationDate() != null) {
            message.put("operationDate", operation.getOperationDate().toString());
        }
        // The payment reference is resolved on read only when the key holds a non-null value,
        // through paymentService.
        addIdFromObject(message, operation.getPayment(), "payment", Payment.class);
        message.put("partiality", operation.getPartiality());
        message.put("isStamped", operation.getIsStamped());
        // The map is handed back to the caller; this method does not send it anywhere.
        return message;
    }
    
    /**
     * Rebuilds an Operation from a map in the layout written by intermediateMessage. Returns null
     * when the "type" class cannot be loaded, is not an Operation or cannot be instantiated; a
     * malformed uuid, an unknown enum name or a Sale item without waySale throws instead.
     */
    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage) {
        // The message must carry a "type" key; a missing value reaches Class.forName as null,
        // which throws NullPointerException rather than taking the not-found path.
        Operation operation = createInstanceObject((String) serializedMessage.get("type"));
        if (operation == null) {
            return null;
        }
        // The operation id must be present and well formed: UUID.fromString throws on a null or
        // malformed string, and this happens before any other field is read.
        operation.setUuid(UUID.fromString((String) serializedMessage.get("uuid")));
        
        // Items are rebuilt in list order and appended with simpleAddItem; the loop variable is
        // named after presentations but each entry is one serialized OperationItem.
        if (serializedMessage.containsKey("items")) {
            for (Map<String, Object> serializedPresentation : (List<Map<String, Object>>) serializedMessage.get("items")) {
                
                // Each item is a new OperationItem filled only from the message; only its
                // presentation, parent item and presentation item are looked up through services.
                OperationItem saleItem = new OperationItem();
                saleItem.setUuid(UUID.fromString((String) serializedPresentation.get("uuid")));
                saleItem.setDescription((String) serializedPresentation.get("description"));
                saleItem.setUnit((String) serializedPresentation.get("unit"));
                // Numeric item fields go through parseObjectIntoBigDecimal, so the map may hold
                // them in whatever numeric or text form that helper accepts.
                saleItem.setQuantity(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("quantity")));
                saleItem.setItemPrice(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("itemPrice")));
                saleItem.setAmount(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("amount")));
                saleItem.setPriceBase(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("priceBase")));
                saleItem.setUnitPrice(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("unitPrice")));
                saleItem.setIvaGenerated(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("ivaGenerated")));
                saleItem.setIepsGenerated(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("iepsGenerated")));
                saleItem.setTaxrateIva(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("taxrateIva")));
                saleItem.setTaxrateIeps(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("taxrateIeps")));
                saleItem.setDiscount(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("discount")));
                // The presentation is resolved by softHydrateObject from the "presentation" entry,
                // which the serializer writes as a map of uuid and quantity.
                saleItem.setPresentation((Presentation) softHydrateObject("presentation", presentationService, serializedPresentation, Presentation.class));
                saleItem.setVarCar64((String) serializedPresentation.get("varCar64"));
                saleItem.setVarCar128((String) serializedPresentation.get("varCar128"));
                saleItem.setNotes((String) serializedPresentation.get("notes"));
                saleItem.setModifier((String) serializedPresentation.get("modifier"));
                saleItem.setQuantityReceived(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("quantityReceived")));
                saleItem.setRemainingQuantity(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("remainingQuantity")));
                saleItem.setRequestedQuantity(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("requestedQuantity")));
                saleItem.setVarBigDecimal1(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("varBigDecimal1")));
                saleItem.setVarBigDecimal2(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("varBigDecimal2")));
                saleItem.setVarBigDecimal3(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("varBigDecimal3")));
                // These Boolean fields are cast directly, so the map must hold real booleans or
                // nulls for them; any other type throws ClassCastException.
                saleItem.setVarBol2((Boolean) serializedPresentation.get("varBol2"));
                saleItem.setPrice((Boolean) serializedPresentation.get("price"));
                saleItem.setVisible((Boolean) serializedPresentation.get("visible"));
                // sequence is read only when present and must be a decimal integer string, for
                // example "3" becomes 3; other text throws NumberFormatException.
                if (serializedPresentation.containsKey("sequence")) {
                    saleItem.setSequence(new Integer((String) serializedPresentation.get("sequence")));
                }
                saleItem.setPromotionated((Boolean) serializedPresentation.get("promotionated"));
                saleItem.setIgnorable((Boolean) serializedPresentation.get("ignorable"));
                saleItem.setSentQuantity(SerializerUtils.parseObjectIntoBigDecimal(serializedPresentation.get("sentQuantity")));
                saleItem.setRequestedTime(SerializerUtils.parseObjectIntoLocalDateTime(serializedPresentation.get("requestedTime")));
                saleItem.setRelatedProducItem((String) serializedPresentation.get("relatedProducItem"));
                saleItem.setRelatedWaiter((String) serializedPresentation.get("relatedWaiter"));
                saleItem.setWaiterName((String) serializedPresentation.get("waiterName"));
                saleItem.setCommand((String) serializedPresentation.get("command"));
                // copyOf and mealTime are parsed only when the key exists; an unknown meal time
                // name makes MealTimes.valueOf throw IllegalArgumentException.
                if (serializedPresentation.containsKey("copyOf")) {
                    saleItem.setCopyOf(UUID.fromString((String) serializedPresentation.get("copyOf")));
                }
                if (serializedPresentation.containsKey("mealTime")) {
                    saleItem.setMealTime(MealTimes.valueOf((String) serializedPresentation.get("mealTime")));
                }
                // The parent account item is resolved through operationItemService, so it points
                // at a stored item rather than at one of the items in this message.
                saleItem.setParentAccountItem((OperationItem) softHydrateObject("parentAccountItem", operationItemService, serializedPresentation, OperationItem.class));
                // The raw presentation map is read again here so its quantity can fill a resolved
                // presentation that has none.
                Map<String, Object> presentationMap = (Map<String, Object>) serializedPresentation.get("presentation");
                // The message quantity is used only as a fallback: a resolved presentation that
                // already has a quantity keeps it. For example, a presentation found without a
                // quantity and a map quantity of 6 ends with quantity 6.
                if (saleItem.getPresentation() != null && saleItem.getPresentation().getQuantity() == null && presentationMap.containsKey("quantity")) {
                    saleItem.getPresentation().setQuantity(SerializerUtils.parseObjectIntoBigDecimal(presentationMap.get("quantity")));
                }
                
                // The item is looked up and set on the presentation only when the presentation has
                // none, so a presentation already tied to an item keeps that item.
                if (saleItem.getPresentation() != null && saleItem.getPresentation().getItem() == null && serializedPresentation.containsKey("item")) {
                    Item item = (Item) softHydrateObject("item", itemService, serializedPresentation, Item.class);
                    saleItem.getPresentation().setItem(item);
                }
                // An item with a waySale key gets that value through WaySaleItem.valueOf; without
                // the key, Sale operations fail while other types keep the item with no way of
                // sale.
                if (serializedPresentation.containsKey("waySale")) {
                    saleItem.setWaySale(WaySaleItem.valueOf((String) serializedPresentation.get("waySale")));
                } else if (operation instanceof Sale) {
                    throw new IllegalArgumentException(String.format("The item doesn't have an waySale especification <SaleId> %s", operation.getUuid()));
                }
                // Items are added in the order they appear in the list.
                operation.simpleAddItem(saleItem);
            }
        }
        // Changelogs are rebuilt in list order and attached through addLog.
        if (serializedMessage.containsKey("operationChangelogs")) {
            for (Map<String, Object> serializedOperationChangelog : (List<Map<String, Object>>) serializedMessage.get("operationChangelogs")) {
                OperationChangelog operationChangelog = new OperationChangelog();
                operationChangelog.setUuid(UUID.fromString((String) serializedOperationChangelog.get("uuid")));
                operationChangelog.setUserName((String) serializedOperationChangelog.get("userName"));
                operationChangelog.setDate(SerializerUtils.parseObjectIntoLocalDateTime(serializedOperationChangelog.get("date")));
                operationChangelog.setTotal(SerializerUtils.parseObjectIntoBigDecimal(serializedOperationChangelog.get("total")));
                operationChangelog.setSubtotal(SerializerUtils.parseObjectIntoBigDecimal(serializedOperationChangelog.get("subtotal")));
                operationChangelog.setTotalIva(SerializerUtils.parseObjectIntoBigDecimal(serializedOperationChangelog.get("totalIva")));
                operationChangelog.setTotalIeps(SerializerUtils.parseObjectIntoBigDecimal(serializedOperationChangelog.get("totalIeps")));
                // An absent or empty status string leaves the changelog status unset instead of
                // passing "" to OperationStatus.valueOf; the same applies to movementStatus, which
                // also uses OperationStatus.
                if (serializedOperationChangelog.containsKey("status") && !StringUtils.isEmpty((String) serializedOperationChangelog.get("status"))) {
                    operationChangelog.setStatus(OperationStatus.valueOf((String) serializedOperationChangelog.get("status")));
                }
                if (serializedOperationChangelog.containsKey("movementStatus") && !StringUtils.isEmpty((String) serializedOperationChangelog.get("movementStatus"))) {
                    operationChangelog.setMovementStatus(OperationStatus.valueOf((String) serializedOperationChangelog.get("movementStatus")));
                }
                operationChangelog.setTableName((String) serializedOperationChangelog.get("tableName"));
                operation.addLog(operationChangelog);
            }
        }
        
        // Receiver and issuer are resolved through hidrateObject by key from thirdPartieService.
        operation.setReceiver((ThirdPartie) hidrateObject("receiver", thirdPartieService, serializedMessage));
        operation.setIssuer((ThirdPartie) hidrateObject("issuer", thirdPartieService, serializedMessage));
        // cashOut is resolved only for the subtypes tested below; when the lookup gives null, the
        // cashOut the new instance already has is left as is.
        if (operation instanceof Sale) {
            CashOut cashOut = (CashOut) hidrateObject("cashOut", cashOutService, serializedMessage);
            if (cashOut != null) {
                operation.setCashOut(cashOut);
            }
            if (serializedMessage.containsKey("typeOfservice") && !StringUtils.isEmpty((String) serializedMessage.get("typeOfservice"))) {
                ((Sale) operation).setTypeOfservice(CheckTypeOfService.valueOf((String) serializedMessage.get("typeOfservice")));
            }
            
        }
        // Account repeats the Sale handling: cash out by reference plus an optional typeOfservice
        // enum name, skipped when empty.
        if (operation instanceof Account) {
            CashOut cashOut = (CashOut) hidrateObject("cashOut", cashOutService, serializedMessage);
            if (cashOut != null) {
                operation.setCashOut(cashOut);
            }
            if (serializedMessage.containsKey("typeOfservice") && !StringUtils.isEmpty((String) serializedMessage.get("typeOfservice"))) {
                ((Account) operation).setTypeOfservice(CheckTypeOfService.valueOf((String) serializedMessage.get("typeOfservice")));
            }
        }
        
        // Withdrawals, deposits, credits and cash-out open and close operations read only the
        // cashOut reference, with the same null guard.
        if (operation instanceof Withdrawal || operation instanceof Deposit) {
            CashOut cashOut = (CashOut) hidrateObject("cashOut", cashOutService, serializedMessage);
            if (cashOut != null) {
                operation.setCashOut(cashOut);
            }
        }
        
        if (operation instanceof Credit) {
            CashOut cashOut = (CashOut) hidrateObject("cashOut", cashOutService, serializedMessage);
            if (cashOut != null) {
                operation.setCashOut(cashOut);
            }
        }
        if (operation instanceof CloseCashOut) {
            CashOut cashOut = (CashOut) hidrateObject("cashOut", cashOutService, serializedMessage);
            if (cashOut != null) {
                operation.setCashOut(cashOut);
            }
        }
        if (operation instanceof OpenCashOut) {
            CashOut cashOut = (CashOut) hidrateObject("cashOut", cashOutService, serializedMessage);
            if (cashOut != null) {
                operation.setCashOut(cashOut);
            }
        }
        
        // Totals are parsed by the same helper as item amounts.
        operation.setTotal(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("total")));
        operation.setSubTotal(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("subtotal")));
        operation.setDiscount(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("discount")));
        // Register and enterprise use hidrateObject with the service alone, while place and
        // auxPlace go through softHydrateObject with the Place class.
        operation.setRegister((Register) hidrateObject("register", registerService, serializedMessage));
        operation.setPlace((Place) softHydrateObject("place", placeService, serializedMessage, Place.class));
        operation.setAuxPlace((Place) softHydrateObject("auxPlace", placeService, serializedMessage, Place.class));
        operation.setEnterprise((Enterprise) hidrateObject("enterprise", enterpriseService, serializedMessage));
        // Status is set here only for a non-empty name and is assigned again further down from the
        // same key.
        if (StringUtils.isNotEmpty((String) serializedMessage.get("status"))) {
            operation.setStatus(OperationStatus.valueOf((String) serializedMessage.get("status")));
        }
        // Payment method descriptions are rebuilt one per list entry and added with
        // addPaymentMethodsDescription.
        if (serializedMessage.containsKey("paymentMethodsDescriptions")) {
            for (Map<String, Object> serializedPayment : (List<Map<String, Object>>) serializedMessage.get("paymentMethodsDescriptions")) {
                PaymentMethodsDescription paymentMethodDescription = new PaymentMethodsDescription();
                paymentMethodDescription.setAmount(SerializerUtils.parseObjectIntoBigDecimal(serializedPayment.get("amount")));
                // Each description's uuid must be present and well formed, or UUID.fromString
                // throws and the whole deserialization stops.
                paymentMethodDescription.setUuid(UUID.fromString((String) serializedPayment.get("uuid")));
                paymentMethodDescription.setReference((String) serializedPayment.get("reference"));
                // The payment method reference is resolved through paymentMethodService by the
                // "paymentMethod" key in this entry's map.
                paymentMethodDescription.setPaymentMethod((PaymentMethod) hidrateObject("paymentMethod", paymentMethodService, serializedPayment));
                paymentMethodDescription.setTip(SerializerUtils.parseObjectIntoBigDecimal(serializedPayment.get("tip")));
                // getAuditObject reads the audit from this description's own map, the same helper
                // used for the operation audit further down.
                paymentMethodDescription.setAudit(getAuditObject(serializedPayment));
                // Both the key and a non-null value are checked before parsing, so a
                // relatedPaymentMethod entry holding null leaves the field unset.
                if (serializedPayment.containsKey("relatedPaymentMethod") && serializedPayment.get("relatedPaymentMethod") != null) {
                    paymentMethodDescription.setRelatedPaymentMethod(UUID.fromString((String) serializedPayment.get("relatedPaymentMethod")));
                }
                // Descriptions are added in list order.
                operation.addPaymentMethodsDescription(paymentMethodDescription);
            }
        }
        // String fields are cast directly; a non-string value under these keys throws
        // ClassCastException.
        operation.setFolio((String) serializedMessage.get("folio"));
        operation.setTotalIeps(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("totalIeps")));
        operation.setTotalIva(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("totalIva")));
        operation.setVarCar32((String) serializedMessage.get("varCar32"));
        operation.setVarCar64((String) serializedMessage.get("varCar64"));
        operation.setVarCar128((String) serializedMessage.get("varCar128"));
        operation.setVarCar256_1((String) serializedMessage.get("varCar256_1"));
        operation.setVarCar256_2((String) serializedMessage.get("varCar256_2"));
        operation.setVarCar256_3((String) serializedMessage.get("varCar256_3"));
        operation.setVarBigDecimal1(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("varBigDecimal1")));
        operation.setVarBigDecimal2(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("varBigDecimal2")));
        operation.setVarBigDecimal3(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("varBigDecimal3")));
        operation.setVarBol1((Boolean) serializedMessage.get("varBol1"));
        operation.setVarBol2((Boolean) serializedMessage.get("varBol2"));
        operation.setVarBol3((Boolean) serializedMessage.get("varBol3"));
        // The long slots are parsed by parseObjectIntoLong, so the map may hold them as whatever
        // numeric forms that helper accepts.
        operation.setVarLong1(SerializerUtils.parseObjectIntoLong(serializedMessage.get("varLong1")));
        operation.setVarLong2(SerializerUtils.parseObjectIntoLong(serializedMessage.get("varLong2")));
        operation.setVarLong3(SerializerUtils.parseObjectIntoLong(serializedMessage.get("varLong3")));
        // Date-time strings are turned back into LocalDateTime by SerializerUtils; absent keys
        // pass null to the helper.
        operation.setVarDateTime1(SerializerUtils.parseObjectIntoLocalDateTime(serializedMessage.get("varDateTime1")));
        operation.setVarDateTime2(SerializerUtils.parseObjectIntoLocalDateTime(serializedMessage.get("varDateTime2")));
        operation.setVarDateTime3(SerializerUtils.parseObjectIntoLocalDateTime(serializedMessage.get("varDateTime3")));
        operation.setDueDate(SerializerUtils.parseObjectIntoLocalDateTime(serializedMessage.get("dueDate")));
        // The operation audit is rebuilt from the top-level map.
        operation.setAudit(getAuditObject(serializedMessage));
        operation.setOwner((User) hidrateObject("owner", userService, serializedMessage));
        // The parent operation is looked up through operationService, so it refers to a stored
        // operation and is not rebuilt from this message.
        operation.setParentOperation((Operation) hidrateObject("parentOperation", operationService, serializedMessage));
        // The commission agent is resolved through thirdPartieService and cast to ComissionAgent,
        // so the record found under this key must be a ComissionAgent or the cast throws
        // ClassCastException.
        operation.setComissionAgent((ComissionAgent) hidrateObject("comissionAgent", thirdPartieService, serializedMessage));
        operation.setWarehouse((Warehouse) hidrateObject("warehouse", warehouseService, serializedMessage));
        operation.setTaxPayerCode((TaxPayerCode) hidrateObject("taxPayerCode", taxPayerCodeService, serializedMessage));
        operation.setComissionPercentage(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("comissionPercentage")));
        // Any non-null status is parsed again and assigned, giving the same result as the earlier
        // assignment for a valid name.
        if (serializedMessage.get("status") != null) {
            operation.setStatus(OperationStatus.valueOf((String) serializedMessage.get("status")));
        }
        // The serializer writes comissionStatus only when it is set, so a present key is expected
        // to hold a valid ComissionStatus name.
        if (serializedMessage.containsKey("comissionStatus")) {
            operation.setComissionStatus(ComissionStatus.valueOf((String) serializedMessage.get("comissionStatus")));
        }
        // The CFDI use is resolved through useCfdiService.
        operation.setcUseCfdi((UseCfdi) hidrateObject("cUseCfdi", useCfdiService, serializedMessage));
        operation.setFiscalFolio((String) serializedMessage.get("fiscalFolio"));
        operation.setBankReference((String) serializedMessage.get("bankReference"));
        operation.setDescription((String) serializedMessage.get("description"));
        // buyType and chargeType are read only when their keys exist, matching the null checks in
        // intermediateMessage.
        if (serializedMessage.containsKey("buyType")) {
            operation.setBuyType(BuyType.valueOf((String) serializedMessage.get("buyType")));
        }
        if (serializedMessage.containsKey("chargeType")) {
            operation.setChargeType((String) serializedMessage.get("chargeType"));
        }
        operation.setEnterpriseProvider((Enterprise) hidrateObject("enterpriseProvider", enterpriseService, serializedMessage));
        operation.setCancelNotes((String) serializedMessage.get("cancelNotes"));
        // origin, receptionPriceType and operationDate are applied only for a present, non-null
        // value; an unknown enum name still throws IllegalArgumentException.
        if (serializedMessage.containsKey("origin") && serializedMessage.get("origin") != null) {
            operation.setOrigin(OriginOperation.valueOf((String) serializedMessage.get("origin")));
        }
        operation.setContact((String) serializedMessage.get("contact"));
        operation.setPhone((String) serializedMessage.get("phone"));
        operation.setEmail((String) serializedMessage.get("email"));
        operation.setNotes((String) serializedMessage.get("notes"));
        operation.setIsSymbolicPayment((Boolean) serializedMessage.get("isSymbolicPayment"));
        operation.setAuxWarehouse((Warehouse) hidrateObject("auxWarehouse", warehouseService, serializedMessage));
        // datePaid is parsed without a presence check, so a missing key passes null to
        // parseObjectIntoLocalDateTime.
        operation.setDatePaid(SerializerUtils.parseObjectIntoLocalDateTime(serializedMessage.get("datePaid")));
        operation.setIsPaid((Boolean) serializedMessage.get("isPaid"));
        operation.setAdvancedPayment((Boolean) serializedMessage.get("advancedPayment"));
        if (serializedMessage.containsKey("receptionPriceType") && serializedMessage.get("receptionPriceType") != null) {
            operation.setReceptionPriceType(ReceptionPriceType.valueOf((String) serializedMessage.get("receptionPriceType")));
        }
        operation.setIsInternal((Boolean) serializedMessage.get("isInternal"));
        if (serializedMessage.containsKey("operationDate") && serializedMessage.get("operationDate") != null) {
            // operationDate is parsed as a LocalDate, not a LocalDateTime like the other dates.
            operation.setOperationDate(SerializerUtils.parseObjectIntoLocalDate(serializedMessage.get("operationDate")));
        }
        // payment is resolved only when the message holds a non-null reference, so an absent
        // payment leaves the new instance's value untouched.
        if (serializedMessage.containsKey("payment") && Objects.nonNull(serializedMessage.get("payment"))) {
            operation.setPayment((Payment) hidrateObject("payment", paymentService, serializedMessage));
        }
        // partiality is parsed only for a non-null value.
        if (serializedMessage.containsKey("partiality") && Objects.nonNull(serializedMessage.get("partiality"))) {
            operation.setPartiality(SerializerUtils.parseObjectIntoBigDecimal(serializedMessage.get("partiality")));
        }
        operation.setIsStamped((Boolean) serializedMessage.get("isStamped"));
        // The returned operation is not saved here; callers pass it to saveDeserializedObject for
        // that.
        return operation;
    }
    
    /**
     * Loads a class by its fully qualified name and creates it through its no-argument
     * constructor. Returns null when the class is not found, is not an Operation subtype, or
     * cannot be instantiated; each failure is logged, not thrown.
     */
    private Operation createInstanceObject(String className) {
        Class c = null;
        try {
            // A ClassNotFoundException is logged and leaves c null, which the check below turns
            // into a null result.
            c = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        // Only classes that are operations may be instantiated from a message
        if (c == null || !Operation.class.isAssignableFrom(c)) {
            return null;
        }
        Operation operation = null;
        try {
            // Class.newInstance calls the public no-argument constructor, so every Operation
            // subtype named in messages needs one; abstract classes and inaccessible constructors
            // end in the logged catch branches.
            operation = (Operation) c.newInstance();
        } catch (InstantiationException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        } catch (IllegalAccessException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }
        // Null here means instantiation failed, and deserializeMessage passes that null on to its
        // caller.
        return operation;
    }
    
    /**
     * Stores a deserialized operation through operationService.saveObjectFromMessage and returns
     * TRUE whenever that call returns; any exception it throws reaches the caller instead of a
     * FALSE result.
     */
    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        operationService.saveObjectFromMessage(operation);
        return Boolean.TRUE;
    }
    
}
