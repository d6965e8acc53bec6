/*
 * Converts third-party entities (clients, providers and the base type) to and from message maps of
 * plain values, nested lists and nested maps. intermediateMessage walks an entity and writes its
 * scalar fields, address and contact lists, audit data and catalog links, storing references to
 * other entities as ids through the inherited helpers. deserializeMessage reverses this: it
 * recreates the concrete subclass named under "type" and resolves references through the injected
 * services. saveDeserializedObject then routes the rebuilt entity to the service matching its
 * subclass. The entity last passed to intermediateMessage is kept in a field that getTypeName
 * reads, so the two calls depend on each other's order.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.catalog.domain.ClientsCatalog;
import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;
import io.tellevan.UltimatePOS.catalog.domain.ProvidersCatalog;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.Direction;
import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.domain.InvoiceUse;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderType;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.ExpensesClassificationService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
import io.tellevan.UltimatePOS.service.ProviderService;
import io.tellevan.UltimatePOS.service.TaxPayerCodeService;
import io.tellevan.UltimatePOS.service.ThirdPartieService;
import io.tellevan.UltimatePOS.service.UseCfdiService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates one bean of this class by default and injects the services through the setters
 * below, so the field holding the last serialized entity is shared by every call made on that
 * bean.
 */
@Component
public class ThirdPartieSerializer extends BaseSerializer<ThirdPartie> implements DomainObjectSerializer<ThirdPartie> {

    private EnterpriseService enterpriseService;
    private PlaceService placeService;
    private ClientService clientService;
    private ProviderService providerService;
    /**
     * Set by intermediateMessage and read by getTypeName, so getTypeName reports the runtime class
     * of the entity most recently passed to intermediateMessage and needs that call to have
     * happened first.
     */
    private ThirdPartie thirdPartie;
    private TaxPayerCodeService taxPayerCodeService;
    private PaymentMethodService paymentMethodService;
    private ExpensesClassificationService expensesClassificationService;
    private UseCfdiService useCfdiService;
    private ThirdPartieService thirdPartieService;

    private static Logger LOGGER=LoggerFactory.getLogger(ThirdPartieSerializer.class.getName());


    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Autowired
    public void setClientService(ClientService clientService) {
        this.clientService = clientService;
    }

    @Autowired
    public void setProviderService(ProviderService providerService){
        this.providerService = providerService;
    }

    @Autowired
    public void setTaxPayerCodeService(TaxPayerCodeService taxPayerCodeService) {
        this.taxPayerCodeService = taxPayerCodeService;
    }

    @Autowired
    public void setPaymentMethodService(PaymentMethodService paymentMethodService) {
        this.paymentMethodService = paymentMethodService;
    }

    @Autowired
    public void setExpensesClassificationService(ExpensesClassificationService expensesClassificationService) {
        this.expensesClassificationService = expensesClassificationService;
    }

    @Autowired
    public void setUseCfdiService(UseCfdiService useCfdiService){
        this.useCfdiService = useCfdiService;
    }

    @Autowired
    public void setThirdPartieService(ThirdPartieService thirdPartieService){
        this.thirdPartieService = thirdPartieService;
    }

    /**
     * Rebuilds an entity from a map with the keys intermediateMessage writes. The message must
     * hold "type", "uuid", "directions" and "contacts": the class name is needed to instantiate,
     * UUID.fromString rejects a missing or malformed id, and both lists are iterated without a
     * null check, though an empty list is fine.
     */
    @Override
    public ThirdPartie deserializeMessage(Map<String, Object> deserializedMessage) {
        // The concrete class comes from the message rather than being fixed, so a Client message
        // becomes a Client and a Provider message a Provider; the catalog and save steps later
        // branch on exactly that runtime type.
        ThirdPartie thirdPartie = createInstanceObject((String) deserializedMessage.get("type"));

        thirdPartie.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        thirdPartie.setName((String) deserializedMessage.get("name"));
        thirdPartie.setTradename((String) deserializedMessage.get("tradename"));
        // Boolean flags are cast straight from the map, so a missing key passes null to the setter
        // rather than false.
        thirdPartie.setBreakdownIepss((Boolean) deserializedMessage.get("breakdownIepss"));
        thirdPartie.setRfc((String) deserializedMessage.get("rfc"));
        thirdPartie.setDelete((Boolean)deserializedMessage.get("delete"));
        // Enum fields are set only when the text is non-empty; an empty or absent value leaves the
        // field unset, while a non-empty name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        if(StringUtils.isNotEmpty((String) deserializedMessage.get("invoiceUse"))){
            thirdPartie.setInvoiceUse(InvoiceUse.valueOf((String) deserializedMessage.get("invoiceUse")));
        }
        thirdPartie.setEmail((String) deserializedMessage.get("email"));
        if(StringUtils.isNotEmpty((String) deserializedMessage.get("providerType"))){
            thirdPartie.setProviderType(ProviderType.valueOf((String) deserializedMessage.get("providerType")));
        }
        // References to other entities are resolved from their ids by the inherited
        // softHydrateObject, each with the service that can look up that type; the owner uses the
        // inherited userService.
        thirdPartie.setEnterprise((Enterprise) softHydrateObject("enterprise", enterpriseService, deserializedMessage, Enterprise.class));
        thirdPartie.setOwner((User) softHydrateObject("owner", userService, deserializedMessage, User.class));
        thirdPartie.setTaxPayerCode((TaxPayerCode) softHydrateObject("taxPayerCode", taxPayerCodeService, deserializedMessage, TaxPayerCode.class));

        List<Map<String, Object>> directions = (List<Map<String, Object>>) deserializedMessage.get("directions");

        // Each address map becomes a new Direction that keeps the id from the message and is
        // attached through addDirection, so the entity gains one direction per list entry.
        for (Map<String, Object> direction : directions) {

            Direction dDirection = new Direction();
            dDirection.setUuid(UUID.fromString((String) direction.get("uuid")));
            dDirection.setStreet((String) direction.get("street"));
            dDirection.setNumber((String) direction.get("number"));
            dDirection.setIntNumber((String) direction.get("intNumber"));
            dDirection.setSuburb((String) direction.get("suburb"));
            dDirection.setCity((String) direction.get("city"));
            dDirection.setStateCode((String) direction.get("stateCode"));
            dDirection.setPostalCode((String) direction.get("postalCode"));
            dDirection.setCountry((String) direction.get("country"));
            thirdPartie.addDirection(dDirection);

        }

        List<Map<String, Object>> contacts = (List<Map<String, Object>>) deserializedMessage.get("contacts");

        // Contacts are rebuilt the same way, but each resolves its own enterprise and place from
        // ids nested in the contact map, not from the top-level message.
        for (Map<String, Object> contact : contacts) {

            Contact dContact = new Contact();
            dContact.setUuid(UUID.fromString((String) contact.get("uuid")));
            if(StringUtils.isNotEmpty((String) contact.get("type"))){
                dContact.setType(ContactType.valueOf((String) contact.get("type")));
            }
            dContact.setTypeDetail((String) contact.get("typeDetail"));
            dContact.setValue((String) contact.get("value"));
            dContact.setEnterprise((Enterprise) softHydrateObject("enterprise", enterpriseService, contact, Enterprise.class));
            dContact.setPlace((Place) softHydrateObject("place", placeService, contact, Place.class));
            dContact.setDefaultContact((Boolean) contact.get("defaultContact"));
            thirdPartie.addContact(dContact);

        }

        // Audit data is rebuilt from the whole message by the inherited getAuditObject.
        thirdPartie.setAudit(getAuditObject(deserializedMessage));
        thirdPartie.setClave((String) deserializedMessage.get("clave"));
        thirdPartie.setIsPaymentReceiver((Boolean) deserializedMessage.get("isPaymentReceiver"));
        thirdPartie.setPaymentMethod((PaymentMethod) softHydrateObject("paymentMethod", paymentMethodService, deserializedMessage, PaymentMethod.class));
        thirdPartie.setExpensesClassification((ExpensesClassification) softHydrateObject("expensesClassification", expensesClassificationService, deserializedMessage, ExpensesClassification.class));
        thirdPartie.setUseCfdi((UseCfdi) softHydrateObject("useCfdi", useCfdiService, deserializedMessage, UseCfdi.class));
        // The external enterprise id is optional: an absent key or a null value leaves it unset,
        // matching intermediateMessage, which writes it only when the entity has one.
        if(deserializedMessage.containsKey("externalEnterpriseId") && deserializedMessage.get("externalEnterpriseId") != null){
            thirdPartie.setExternalEnterpriseId(UUID.fromString((String) deserializedMessage.get("externalEnterpriseId")));
        }
        // Catalog links are read only when the key exists, which intermediateMessage guarantees
        // only for a non-empty catalog. They are applied only to Client or Provider instances, so
        // for any other subclass they are dropped.
        if(deserializedMessage.containsKey("catalog")){
            List<Map<String,Object>> catalogs = (List<Map<String,Object>>) deserializedMessage.get("catalog");
            if(thirdPartie instanceof Client){
                setCatalogInClient(thirdPartie,catalogs);
            }
            else if(thirdPartie instanceof Provider){
                setCatalogInProvider(thirdPartie,catalogs);
            }
        }
        return thirdPartie;

    }

    /**
     * Builds one ClientsCatalog per map, each with its own id, the linked entity's id and an
     * enterprise resolved through the inherited hidrateObject, then replaces the entity's catalog
     * with the new list; an empty input yields an empty catalog.
     */
    private void setCatalogInClient(ThirdPartie thirdPartie, List<Map<String, Object>> catalogs) {
        List<ClientsCatalog> catalogList = new ArrayList<>();

        for( Map<String, Object> catalog : catalogs) {

            ClientsCatalog clientCatalog = new ClientsCatalog();
            clientCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
            clientCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));
            clientCatalog.setEnterprise((Enterprise) hidrateObject("enterprise",enterpriseService,catalog));

            catalogList.add(clientCatalog);
        }
        thirdPartie.setCatalog(catalogList);
    }

    /**
     * Mirrors setCatalogInClient but produces ProvidersCatalog entries for a provider.
     */
    private void setCatalogInProvider(ThirdPartie thirdPartie, List<Map<String, Object>> catalogs) {
        List<ProvidersCatalog> catalogList = new ArrayList<>();
        for(Map<String,Object> catalog:catalogs){
            ProvidersCatalog providerCatalog = new ProvidersCatalog();
            providerCatalog.setUuid(UUID.fromString((String) catalog.get("uuid")));
            providerCatalog.setEntityUuid(UUID.fromString((String) catalog.get("entityUuid")));
            providerCatalog.setEnterprise((Enterprise) hidrateObject("enterprise",enterpriseService,catalog));

            catalogList.add(providerCatalog);
        }
        thirdPartie.setCatalog(catalogList);
    }

    /**
     * Routes by runtime type so clients and providers reach their own services: Client is checked
     * before Provider, and anything else goes to the general third-party service. It returns true
     * whenever the service call returns, so failures surface only as exceptions.
     */
    @Override
    public Boolean saveDeserializedObject(ThirdPartie object) {

        if(object instanceof Client) {
            clientService.saveObjectFromMessage((Client) object);
        } else if(object instanceof Provider) {
            providerService.saveObjectFromMessage((Provider) object);
        } else {
            thirdPartieService.saveObjectFromMessage(object);
        }

        return true;


    }

    /**
     * For example, after a client was serialized this returns the Client class name, which
     * deserializeMessage later hands to createInstanceObject to recreate the same subclass.
     */
    @Override
    public String getTypeName() {
        return thirdPartie.getClass().getName();
    }

    /**
     * Flattens the entity into a message map keyed by field name, with the envelope keys
     * messageUUID, type and messageAction first. It stores the entity in the shared field before
     * calling getTypeName, which depends on it. Related entities go in as ids through
     * addIdFromObject. The invoice use, audit map, external id and catalog are written only when
     * present, and deserializeMessage treats their absence as unset.
     */
    @Override
    public Map<String, Object> intermediateMessage(ThirdPartie object, MessageAction messageAction, UUID uuid) {

        this.thirdPartie = object;
        Map<String, Object> message = new HashMap<>();

        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());

        // The entity's uuid must be non-null because toString is called on it.
        message.put("uuid", object.getUuid().toString());
        message.put("name", object.getName());
        message.put("tradename", object.getTradename());
        message.put("breakdownIepss", object.getBreakdownIepss());
        message.put("rfc", object.getRfc());
        message.put("delete", object.getDelete());
        message.put("email",object.getEmail());
        message.put("providerType",object.getProviderType());
        addIdFromObject(message, object.getEnterprise(), "enterprise", Enterprise.class);
        if (object.getInvoiceUse() != null) {
            message.put("invoiceUse", object.getInvoiceUse().toString());
        }

        addIdFromObject(message, object.getOwner(), "owner", User.class);
        addIdFromObject(message, object.getTaxPayerCode(), "taxPayerCode",  TaxPayerCode.class);

        // The directions and contacts lists are always written, empty when the entity has none,
        // because deserializeMessage iterates them without a null check.
        List<Map<String, Object>> directions = new ArrayList<>();

        for (Direction direction : object.getDirections()) {

            Map<String, Object> serializedDirection = new HashMap<>();
            serializedDirection.put("uuid", direction.getUuid());
            serializedDirection.put("street", direction.getStreet());
            serializedDirection.put("number", direction.getNumber());
            serializedDirection.put("intNumber", direction.getIntNumber());
            serializedDirection.put("suburb", direction.getSuburb());
            serializedDirection.put("city", direction.getCity());
            serializedDirection.put("stateCode", direction.getStateCode());
            serializedDirection.put("postalCode", direction.getPostalCode());
            serializedDirection.put("country", direction.getCountry());

            directions.add(serializedDirection);

        }

        message.put("directions", directions);

        List<Map<String, Object>> contacts = new ArrayList<>();

        for (Contact contact : object.getContacts()) {

            Map<String, Object> serializedContact = new HashMap<>();
            serializedContact.put("uuid", contact.getUuid());
            // A null contact type leaves the key out, which the read side handles as an unset
            // type.
            if (contact.getType() != null) {
                serializedContact.put("type", contact.getType().toString());
            }
            serializedContact.put("typeDetail", contact.getTypeDetail());
            serializedContact.put("value", contact.getValue());
            serializedContact.put("defaultContact", contact.getDefaultContact());
            addIdFromObject(serializedContact, contact.getEnterprise(), "enterprise", Enterprise.class);
            // Contacts also carry their owning third party's id, which deserializeMessage does not
            // read back.
            addIdFromObject(serializedContact, contact.getThirdPartie(), "thirdPartie", ThirdPartie.class);
            addIdFromObject(serializedContact, contact.getPlace(), "place", Place.class);

            contacts.add(serializedContact);

        }

        message.put("contacts", contacts);

        message.put("clave", object.getClave());

        if(object.getAudit() != null){
            message.put("audit", object.getAudit().getMapRepresentation());
        }

        message.put("isPaymentReceiver",object.getIsPaymentReceiver());
        message.put("paymentMethod",object.getPaymentMethod());
        message.put("expensesClassification",object.getExpensesClassification());
        addIdFromObject(message, object.getUseCfdi(), "useCfdi", UseCfdi.class);
        if(object.getExternalEnterpriseId() != null){
            message.put("externalEnterpriseId", object.getExternalEnterpriseId().toString());
        }
        // Catalog entries are written only for a non-null, non-empty catalog. Each entry is read
        // through the ManyToManyRelationship view so client and provider catalogs share one loop,
        // keeping the entry's id, the linked entity's id and the enterprise id.
        if(object.getCatalog()!= null && !object.getCatalog().isEmpty()){
            List<Map<String,Object>> catalogs = new ArrayList<>();
            List<ManyToManyRelationship> catalogList = (List<ManyToManyRelationship>) object.getCatalog();
            for(ManyToManyRelationship catalog : catalogList){
                Map<String, Object> data = new HashMap<>();
                data.put("uuid",catalog.getUuid());
                data.put("entityUuid",catalog.getEntityUuid());
                addIdFromObject(data,catalog.getEnterprise(),"enterprise",Enterprise.class);
                catalogs.add(data);
            }
            message.put("catalog",catalogs);
        }


        return message;

    }

    /**
     * Loads the named class without running its static initializers (the false argument) and
     * narrows it to ThirdPartie, so the name of an unrelated class makes asSubclass throw
     * ClassCastException. The instance is made through the no-argument constructor;
     * InstantiationException and IllegalAccessException are logged and leave the result null.
     */
    private ThirdPartie createInstanceObject(String className){
        Class<? extends ThirdPartie> c = null;
        try {
            c = Class.forName(className, false, ThirdPartieSerializer.class.getClassLoader()).asSubclass(ThirdPartie.class);
        } catch (ClassNotFoundException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);

        }

        ThirdPartie thirdPartie = null;
        try{
            thirdPartie = (ThirdPartie) c.newInstance();
        } catch (InstantiationException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        } catch (IllegalAccessException ex) {
            LoggerFactory.getLogger(OperationSerializer.class.getName()).error(null, ex);
        }

        return thirdPartie;
    }

}
