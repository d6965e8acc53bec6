/*
 * Creates, validates, looks up and forwards invoices for the point of sale, working mostly through
 * Hibernate Criteria built on a Session unwrapped from the injected EntityManager, plus two native
 * SQL statements. An invoice is tied to the operations it covers by OperationReferences rows: the
 * operation sits on the referencesFrom side and the invoice on the referencesTo side, and most
 * lookups walk that link, many of them requiring isValid to be true. The create methods fill a new
 * Invoice, take a folio from FolioService for the place, persist it through OperationService and
 * then store the reference rows. The validate methods report problems in a map under the isValid
 * and message keys rather than throwing. The paged listings count first and then reuse the same
 * Criteria for the page.
 */
package io.tellevan.UltimatePOS.invoice.service.impl;

import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceKind;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.Operation.InvoiceOperationsSearch;
import io.tellevan.UltimatePOS.domain.dto.Operation.OperationInvoiceDataDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.OperationRepository;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.sat.jaxb.CUsoCFDI;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.TaxPayerCodeService;
import io.tellevan.UltimatePOS.service.UseCfdiService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Invoice operation's API service
 *
 */
@Service
public class InvoiceServiceImpl extends BaseServiceImpl implements InvoiceService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceRestServiceImpl.class.getName());
    /**
     * Key for the Boolean verdict in the maps returned by validateThirdPartieBody and
     * validateGlobalBody; maps produced by StringsUtils.validateVariables are read through the
     * same key.
     */
    private static final String IS_VALID = "isValid";
    /**
     * Key for the reason that goes with a false verdict; the success paths in this class never put
     * a message here themselves.
     */
    private static final String MESSAGE = "message";
    /**
     * Every Criteria and native query in this class unwraps this EntityManager to a Hibernate
     * Session, so each runs in the current persistence context.
     */
    private EntityManager entityManager;
    private OperationService operationService;
    private TaxPayerCodeService taxPayerCodeService;
    private UseCfdiService useCfdiService;
    private FolioService folioService;
    private PlaceService placeService;
    private OperationReferencesService operationReferencesService;
    private MessageCreatorService messageCreatorService;
    private OperationRepository operationRepository;

    /**
     * @param entityManager the entityManager to set
     */
    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
        this.messageCreatorService = messageCreatorService;
    }

    @Autowired
    public void setTaxPayerCodeService(TaxPayerCodeService taxPayerCodeService) {
        this.taxPayerCodeService = taxPayerCodeService;
    }

    @Autowired
    public void setUseCfdiService(UseCfdiService useCfdiService) {
        this.useCfdiService = useCfdiService;
    }

    @Autowired
    public void setFolioService(FolioService folioService) {
        this.folioService = folioService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Autowired
    public void setOperationReferencesService(OperationReferencesService operationReferencesService) {
        this.operationReferencesService = operationReferencesService;
    }

    @Autowired
    public void setOperationRepository(OperationRepository operationRepository) {
        this.operationRepository = operationRepository;
    }

    @Override
    @Transactional
    public void localForwarding(List<UUID> list) {
        // Queues one FORWARD_INVOICE backend message for each invoice whose uuid is in the list.
        LOGGER.info("Invoice local forwarding");
        int count = 0;
        // A single IN query loads all the matching invoices; uuids with no matching row are
        // skipped without notice.
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class);
        criteria.add(Restrictions.in("uuid", list));
        List<Invoice> invoices = criteria.list();
        if (invoices != null) {
            for (Invoice invoice : invoices) {
                // Each invoice is re-read through OperationService.getOperationHidrated, and that
                // copy, not the Criteria row, is what the message is built from.
                Invoice invoiceMessage = (Invoice) this.operationService.getOperationHidrated(invoice);
                this.messageCreatorService.createBackendMessage(invoiceMessage, MessageAction.FORWARD_INVOICE);
                try {
                    // Pauses 10 ms between messages. An interrupt only logs its message, and the
                    // loop goes on to the next invoice.
                    Thread.sleep((long) 10);
                } catch (InterruptedException e) {
                    LOGGER.error(e.getMessage());
                }
                count++;
                // The running total is logged after each message.
                LOGGER.info(String.format("Invoice messages created: %d", count));
            }
        }
        // The final count is logged even when nothing matched, in which case it reads 0.
        LOGGER.info(String.format("Invoice messages created: %d", count));
    }

    @Override
    @Transactional
    public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
        // Runs the same query, hydration, FORWARD_INVOICE message and 10 ms pause as
        // localForwarding, but logs no final count after the loop.
        LOGGER.info("Invoice cloud forwarding");
        int count = 0;
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class);
        criteria.add(Restrictions.in("uuid", list));
        List<Invoice> invoices = criteria.list();
        if (invoices != null) {
            for (Invoice invoice : invoices) {
                Invoice invoiceMessage = (Invoice) this.operationService.getOperationHidrated(invoice);
                this.messageCreatorService.createBackendMessage(invoiceMessage, MessageAction.FORWARD_INVOICE);
                try {
                    Thread.sleep((long) 10);
                } catch (InterruptedException e) {
                    LOGGER.error(e.getMessage());
                }
                count++;
                LOGGER.info(String.format("Invoice messages created: %d", count));
            }
        }
    }

    @Override
    @Transactional
    public Invoice getCreditNoticeOfGlobalInvoiceByChasoutAndOperation(UUID cashout, String operation) {
        // Finds the newest stamped E-type invoice whose global cashout has the given uuid and
        // whose varCar64 equals the operation string. Sorting by audit.createdOn descending with a
        // limit of 1 keeps uniqueResult to at most one row, and the result is null when nothing
        // matches.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("globalCashout", "globalCashout", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("globalCashout.uuid", cashout))
                .add(Restrictions.eq("varCar64", operation))
                .add(Restrictions.eq("receiptType", CTipoDeComprobante.E))
                .add(Restrictions.eq("status", OperationStatus.STAMPED))
                .addOrder(Order.desc("audit.createdOn"))
                .setMaxResults(1);
        Invoice invoice = (Invoice) criteria.uniqueResult();
        return invoice;
    }

    @Override
    @Transactional
    public Invoice getByLastStampedByParentUuid(UUID parentUuid) {
        // Returns the newest STAMPED invoice whose parentOperation has the given uuid, or null.
        // The alias is what lets the restriction reach the parent's uuid.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("parentOperation", "parentOperation", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("parentOperation.uuid", parentUuid))
                .add(Restrictions.eq("status", OperationStatus.STAMPED))
                .addOrder(Order.desc("audit.createdOn"))
                .setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    @Override
    @Transactional
    public Boolean hasInvoices(UUID uuid) {
        // Counts I-type invoices linked to the operation by a valid reference. The first alias
        // reaches the invoice's reference rows, and the second reaches the operation on their from
        // side. For example, an operation with one valid and one invalid reference to I-type
        // invoices counts 1 and returns true.
        Session session = this.entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList().add(Projections.rowCount());
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesFrom")
                .add(Restrictions.eq("referencesFrom.uuid", uuid))
                .add(Restrictions.eq("receiptType", CTipoDeComprobante.I))
                .add(Restrictions.eq("referencesFroms.isValid", true));
        criteria.setProjection(projections);
        Long count = (Long) criteria.uniqueResult();
        // rowCount returns a Long. If it is ever null, the answer falls back to false.
        if (null != count) {
            return count > 0;
        }
        return false;
    }

    @Override
    @Transactional
    public Invoice getLastInvoiceByOperationUuid(UUID uuid) {
        // Uses the same joins and filters as hasInvoices but returns a single invoice. Rows are
        // sorted by the linked operation's audit.createdOn, not the invoice's own, and the limit
        // of 1 takes the first row. The result is null when there is no match.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesF")
                .add(Restrictions.eq("referencesF.uuid", uuid))
                .add(Restrictions.eq("receiptType", CTipoDeComprobante.I))
                .add(Restrictions.eq("referencesFroms.isValid", true))
                .addOrder(Order.desc("referencesF.audit.createdOn"));
        criteria.setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    @Override
    @Transactional
    public Invoice getLastInvoiceByOperationCreditSalePaymentUuid(UUID uuid) {
        // Same as getLastInvoiceByOperationUuid but without the receipt-type filter, so an invoice
        // of any receipt type linked by a valid reference can be returned.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesF")
                .add(Restrictions.eq("referencesF.uuid", uuid))
                .add(Restrictions.eq("referencesFroms.isValid", true))
                .addOrder(Order.desc("referencesF.audit.createdOn"));
        criteria.setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    @Override
    @Transactional
    public List<Invoice> getRelatedInvoiceEFromInvoice(UUID invoiceUUID) {
        // Lists the E-type invoices that hold a valid reference whose from side is the given
        // invoice. These are the credit notes attached to it by createCreditNoteInvoice. The list
        // is empty when there are none.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesFrom")
                .add(Restrictions.eq("referencesFrom.uuid", invoiceUUID))
                .add(Restrictions.eq("receiptType", CTipoDeComprobante.E))
                .add(Restrictions.eq("referencesFroms.isValid", true))
                .addOrder(Order.desc("referencesFrom.audit.createdOn"));
        return criteria.list();
    }

    @Override
    public Map<String, Object> validateThirdPartieBody(Map<String, Object> body, Enterprise enterprise) {
        // The checks run in a fixed order and the first failure returns. Taxpayer id present,
        // taxpayer id well formed, payment method present, CFDI use id present, CFDI use id well
        // formed, taxpayer found for the enterprise, CFDI use found.
        Map<String, Object> response = new HashMap<>();
        if (!body.containsKey("taxPayerCodeId") || body.get("taxPayerCodeId") == null) {
            response.put(IS_VALID, false);
            // The message quotes the body's taxPayerCode entry, not the missing id. The String
            // cast throws ClassCastException if that entry holds some other type.
            response.put(MESSAGE, String.format("No se encontró el RFC: %s. Debe de darlo de alta primero", (String) body.get("taxPayerCode")));
            return response;
        }
        String taxPayerCodeId = (String) body.get("taxPayerCodeId");
        // validateVariables replaces the response map as a whole, so on failure the caller sees
        // whatever message it produced, with isValid written again as false.
        response = StringsUtils.validateVariables(taxPayerCodeId, true, "Id de RFC");
        if (!(Boolean) response.get(IS_VALID)) {
            response.put(IS_VALID, false);
            return response;
        }
        // paymentMethod is only checked for presence. Its value is never looked at or resolved
        // here.
        if (!body.containsKey("paymentMethod") || body.get("paymentMethod") == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El método de pago es requerido");
            return response;
        }
        if (!body.containsKey("cfdiUseId") || body.get("cfdiUseId") == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El uso de CFDI es requerido");
            return response;
        }
        String cfdiUseId = (String) body.get("cfdiUseId");
        response = StringsUtils.validateVariables(cfdiUseId, true, "Id de uso de CFDI");
        if (!(Boolean) response.get(IS_VALID)) {
            response.put(IS_VALID, false);
            return response;
        }
        // The service lookups run only after every format check has passed, so a malformed id
        // never reaches them. The taxpayer lookup is given the enterprise.
        TaxPayerCode taxPayerCode = this.taxPayerCodeService.get(taxPayerCodeId, enterprise).orElse(null);
        if (taxPayerCode == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String.format("No se encontró el RFC con el Id: %s. Debe de darlo de alta primero", taxPayerCodeId));
            return response;
        }
        // Unlike the taxpayer lookup, the CFDI use lookup takes no enterprise argument.
        UseCfdi useCfdi = this.useCfdiService.get(cfdiUseId).orElse(null);
        if (useCfdi == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String.format("No se encontró el uso de CFDI con el Id: %s.", cfdiUseId));
            return response;
        }
        // On success the map still holds whatever validateVariables put in it for the CFDI use id,
        // now with isValid set to true.
        response.put(IS_VALID, true);
        return response;
    }

    @Override
    @Transactional
    public Invoice createThirdPartieInvoice(Operation operation, InvoiceType invoiceType, OriginOperation origin) {
        // Builds a CREATE-status, I-type, THIRDPARTIE invoice using the operation's place,
        // enterprise, owner and CFDI use. It is saved once without a folio. The folio is then
        // consumed and the invoice updated, and only after that is the reference from the
        // operation to the invoice stored.
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setStatus(OperationStatus.CREATE);
        invoice.setOrigin(origin);
        invoice.setInvoiceType(invoiceType);
        invoice.setInvoiceKind(InvoiceKind.THIRDPARTIE);
        invoice.setPlace(operation.getPlace());
        invoice.setEnterprise(operation.getEnterprise());
        invoice.setOwner(operation.getOwner());
        invoice.setcUseCfdi(operation.getcUseCfdi());
        invoice.setReceiptType(CTipoDeComprobante.I);
        invoice = (Invoice) this.operationService.save(invoice);
        // PPD invoices take their folio from the PPD_SINGLE_INVOICE sequence and every other type
        // from SINGLE_INVOICE. The folio is dated with the operation's creation time, so
        // operation.getAudit() must not be null.
        if (invoiceType.equals(InvoiceType.PPD)) {
            invoice.setFolio(this.folioService.consumeFolioStamp(operation.getPlace(), TypeFolio.PPD_SINGLE_INVOICE,
                    operation.getAudit().getCreatedOn()));
        } else {
            invoice.setFolio(this.folioService.consumeFolioStamp(operation.getPlace(), TypeFolio.SINGLE_INVOICE,
                    operation.getAudit().getCreatedOn()));
        }
        // The instance returned by update replaces the local one, and that instance is used for
        // the reference row and returned to the caller.
        invoice = (Invoice) this.operationService.update(invoice);
        OperationReferences referencesTo = new OperationReferences(operation, invoice);
        this.operationReferencesService.saveOperationReferences(operation, referencesTo);
        return invoice;
    }

    @Override
    @Transactional
    public List<OperationDTO> getSalesToStampByDays(LocalDate startDate, LocalDate endDate, UUID placeUuid) {
        // Returns light OperationDTOs for the place's CLOSE sales whose operationDate falls
        // between startDate and endDate, both ends included. Any sale that already has a valid
        // outgoing reference is left out.
        Session session = this.entityManager.unwrap(Session.class);
        ProjectionList projetions = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("subTotal").as("subTotal"))
                .add(Projections.property("total").as("total"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("discount").as("discount"));
        Criteria criteria = session.createCriteria(Sale.class);
        criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("place.uuid", placeUuid))
                .add(Restrictions.eq("status", OperationStatus.CLOSE))
                .add(Restrictions.ge("operationDate", startDate))
                .add(Restrictions.le("operationDate", endDate));
        // The subquery picks the ids of closed sales at the same place and dates that have a
        // reference with isValid true. Although its joins are outer, that condition removes sales
        // with no reference at all. Example: sale A with no reference, sale B with a valid
        // reference and sale C with only an invalid one, all on the same day, give A and C.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Sale.class);
        detachedCriteria.createAlias("referencesTo", "referencesTos", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTos.referencesTo", "referencesTo", JoinType.LEFT_OUTER_JOIN)
                .createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("status", OperationStatus.CLOSE))
                .add(Restrictions.eq("referencesTos.isValid", true))
                .add(Restrictions.ge("operationDate", startDate))
                .add(Restrictions.le("operationDate", endDate))
                .add(Restrictions.eq("place.uuid", placeUuid))
                .setProjection(Projections.id());
        // NOT IN against the subquery ids is what drops the already-referenced sales from the
        // outer query.
        criteria.add(Property.forName("uuid").notIn(detachedCriteria));
        criteria.setProjection(projetions);
        // Each projection alias must match an OperationDTO property for the bean transformer to
        // fill it.
        criteria.setResultTransformer(new AliasToBeanResultTransformer(OperationDTO.class));
        List<OperationDTO> operations = criteria.list();
        return operations;
    }

    @Override
    public Map<String, Object> validateGlobalBody(SearchSaleDTO body, Enterprise enterprise) {
        // The checks run in order, and the first failure returns: place uuid present, place found
        // for the enterprise, start date present, end date present. The two dates are not compared
        // with each other.
        Map<String, Object> response = new HashMap<>();
        if (body.getPlaceUuid() == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "El id de la sucursal es requerido");
            return response;
        }
        // When the place service returns null for this uuid and enterprise, the place is reported
        // as not found.
        Place place = this.placeService.getByUuidAndEnterprise(body.getPlaceUuid(), enterprise);
        if (place == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, String.format("No se encontró place con el id %s ", body.getPlaceUuid().toString()));
            return response;
        }
        if (body.getStartDate() == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La fecha inicial es requerida");
            return response;
        }
        if (body.getEndDate() == null) {
            response.put(IS_VALID, false);
            response.put(MESSAGE, "La fecha final es requerida");
            return response;
        }
        response.put(IS_VALID, true);
        return response;
    }

    @Override
    public InvoiceRecord createRecordByInvoice(Invoice invoice) {
        // Builds a new InvoiceRecord whose parentOperation is the invoice and which copies the
        // invoice's folio, enterprise, place, origin, invoice type, kind and CFDI use. Nothing is
        // saved here, and status, totals and audit are left unset.
        InvoiceRecord invoiceRecord = new InvoiceRecord();
        invoiceRecord.setUuid(UUID.randomUUID());
        invoiceRecord.setFolio(invoice.getFolio());
        invoiceRecord.setParentOperation(invoice);
        invoiceRecord.setEnterprise(invoice.getEnterprise());
        invoiceRecord.setPlace(invoice.getPlace());
        invoiceRecord.setOrigin(invoice.getOrigin());
        invoiceRecord.setInvoiceType(invoice.getInvoiceType());
        invoiceRecord.setInvoiceKind(invoice.getInvoiceKind());
        invoiceRecord.setcUseCfdi(invoice.getcUseCfdi());
        return invoiceRecord;
    }

    @Override
    public Invoice createGlobalInvoice(List<OperationDTO> operations, Place place, OriginOperation origin) {
        // Creates a PUE, GLOBAL, I-type invoice for the place. It is owned by the current owner
        // from BaseServiceImpl and audited with the current user and the current time.
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setStatus(OperationStatus.CREATE);
        invoice.setOrigin(origin);
        invoice.setInvoiceType(InvoiceType.PUE);
        invoice.setInvoiceKind(InvoiceKind.GLOBAL);
        invoice.setPlace(place);
        invoice.setEnterprise(place.getEnterprise());
        invoice.setReceiptType(CTipoDeComprobante.I);
        invoice.setOwner(this.getOwner());
        // Global invoices always get the G_03 CFDI use and the taxpayer code found by the fixed
        // code string below for the place's enterprise. The sales' own settings are not consulted.
        UseCfdi useCfdi = this.useCfdiService.getBySatCode(CUsoCFDI.G_03);
        invoice.setcUseCfdi(useCfdi);
        TaxPayerCode taxPayerCode = this.taxPayerCodeService.getByCodeAndEnterprise("XAXX010101000", place.getEnterprise());
        invoice.setTaxPayerCode(taxPayerCode);
        Audit audit = new Audit();
        audit.setCreatedBy(this.getUser());
        audit.setCreatedOn(LocalDateTime.now());
        invoice.setAudit(audit);
        // Unlike the third-party path, the folio is taken from the GLOBAL_INVOICE sequence before
        // the first save. It is dated with the audit time set just above, so the audit has to be
        // assigned first.
        invoice.setFolio(this.folioService.consumeFolioStamp(place, TypeFolio.GLOBAL_INVOICE, invoice.getAudit().getCreatedOn()));
        invoice = (Invoice) this.operationService.save(invoice);
        // Each DTO is reloaded as a full Operation by its uuid and linked to the saved invoice. A
        // DTO without a uuid throws NullPointerException at toString, and an empty list leaves the
        // invoice with no references.
        for (OperationDTO operation : operations) {
            Operation sale = this.operationService.getOperation(operation.getUuid().toString());
            OperationReferences referencesTo = new OperationReferences(sale, invoice);
            this.operationReferencesService.saveOperationReferences(sale, referencesTo);
        }
        return invoice;
    }

    @Override
    @Transactional
    public Invoice getStamped(UUID uuid) {
        // Returns the invoice with this uuid only if its status is STAMPED, and null otherwise.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("status", OperationStatus.STAMPED))
                .add(Restrictions.eq("uuid", uuid))
                .setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    /**
     * Matches on the operation linked through referencesFrom, without the isValid filter used by
     * the other lookups.
     */
    @Override
    @Transactional
    public Invoice getLastInvoiceStampedByOperationUuid(UUID uuid) {
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesFrom")
                .add(Restrictions.eq("referencesFrom.uuid", uuid))
                .add(Restrictions.eq("status", OperationStatus.STAMPED));
        // Unlike the lookups sorted by the linked operation, this one sorts by the invoice's own
        // creation time, so the newest stamped invoice comes first.
        criteria.addOrder(Order.desc("audit.createdOn"));
        criteria.setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Invoice> getStampedCreditPaymentsInvoices(UUID uuid) {
        // Follows the references back two levels. The invoice's incoming references lead to
        // operations aliased payment, and their incoming references lead to operations aliased
        // credit, whose uuid must match. It returns every stamped invoice at the end of that
        // chain, newest first, with no isValid filter at either level.
        Session session = this.entityManager.unwrap(Session.class);

        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "payments", JoinType.LEFT_OUTER_JOIN)
                .createAlias("payments.referencesFrom", "payment", JoinType.LEFT_OUTER_JOIN)
                .createAlias("payment.referencesFrom", "credits")
                .createAlias("credits.referencesFrom", "credit")
                .add(Restrictions.eq("credit.uuid", uuid))
                .add(Restrictions.eq("status", OperationStatus.STAMPED));

        criteria.addOrder(Order.desc("audit.createdOn"));
        List<Invoice> list = criteria.list();

        return list;
    }

    @Override
    public Invoice createPaymentInvoice(Operation operation, OriginOperation origin) {
        // Creates a PPD, THIRDPARTIE invoice that carries the operation's taxpayer, place,
        // enterprise and owner, with the P_01 CFDI use. No receipt type is set in this method.
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setStatus(OperationStatus.CREATE);
        invoice.setOrigin(origin);
        invoice.setInvoiceType(InvoiceType.PPD);
        invoice.setInvoiceKind(InvoiceKind.THIRDPARTIE);
        invoice.setTaxPayerCode(operation.getTaxPayerCode());
        invoice.setPlace(operation.getPlace());
        invoice.setEnterprise(operation.getEnterprise());
        invoice.setOwner(operation.getOwner());
        UseCfdi useCfdi = this.useCfdiService.getBySatCode(CUsoCFDI.P_01);
        invoice.setcUseCfdi(useCfdi);
        invoice = (Invoice) this.operationService.save(invoice);
        // The folio comes from the SINGLE_INVOICE sequence, dated with the operation's creation
        // time. Here the reference is saved before the update, the reverse of the order in
        // createThirdPartieInvoice.
        invoice.setFolio(this.folioService.consumeFolioStamp(operation.getPlace(), TypeFolio.SINGLE_INVOICE,
                operation.getAudit().getCreatedOn()));
        OperationReferences referencesTo = new OperationReferences(operation, invoice);
        this.operationReferencesService.saveOperationReferences(operation, referencesTo);
        invoice = (Invoice) this.operationService.update(invoice);
        return invoice;
    }

    @Override
    @Transactional
    public void saveFromMessage(Invoice invoice) {
        // Refuses an invoice without an owner, naming its uuid in the exception. The invoice is
        // then saved straight through the repository, so no folio or references are created here.
        if (invoice.getOwner() == null) {
            throw new IllegalArgumentException(String.format("The provided operation doesn't have an owner <operationId>: %s", invoice.getUuid()));
        }
        invoice = this.operationRepository.save(invoice);
    }

    @Override
    public PagePos<Invoice> getAll(int pageNumber, int pageSize, SearchMovementOperationDTO filters, Enterprise enterprise) {
        // Lists one page of the current owner's top-level invoices in the enterprise, meaning
        // those with no parentOperation and no globalCashout. The same Criteria serves the count,
        // three facet queries and the page query, so every filter added before the count applies
        // to all of them.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .add(Restrictions.isNull("parentOperation"))
                .add(Restrictions.isNull("globalCashout"))
                .add(Restrictions.eq("owner", this.getOwner()));
        // The place alias is needed both by the place filter and by the place facet below.
        criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);

        ProjectionList pjList = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("fiscalFolio").as("fiscalFolio"))
                .add(Projections.property("status").as("status"))
                .add(Projections.property("place").as("place"))
                .add(Projections.property("enterprise").as("enterprise"));
        pjList.add(Projections.property("receiptType").as("receiptType"))
                .add(Projections.property("invoiceType").as("invoiceType"))
                .add(Projections.property("wayToPay").as("wayToPay"))
                .add(Projections.property("invoiceKind").as("invoiceKind"))
                .add(Projections.property("audit").as("audit"));
        List<OperationStatus> statusList = new ArrayList<>();
        StatusDTO statusDTO = filters.getStatus();
        List<String> folioList = filters.getFoliosList();
        // Only the first folio in the list is used. It is matched case-insensitively anywhere in
        // the folio, so "12" matches "A-0123".
        if (folioList != null && !folioList.isEmpty()) {
            String folioToSearch = folioList.get(0);
            criteria.add(Restrictions.ilike("folio", "%" + folioToSearch + "%"));
        }
        // Place ids arrive as strings, and UUID.fromString throws IllegalArgumentException on a
        // malformed one.
        if (filters.getPlaceList() != null && !filters.getPlaceList().isEmpty()) {
            List<UUID> uuids = new ArrayList<>();
            filters.getPlaceList().forEach(pl -> {
                uuids.add(UUID.fromString(pl));
            });
            criteria.add(Restrictions.in("place.uuid", uuids));
        }
        // The date bounds are half-open: createdOn must be at or after the start and strictly
        // before the end.
        if (filters.getStartDate() != null) {
            criteria.add(Restrictions.ge("audit.createdOn", filters.getStartDate()));
        }
        if (filters.getEndDate() != null) {
            criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));
        }
        // Each true flag adds one status to the list. With no flags set, or no StatusDTO at all,
        // no status filter is applied.
        if (statusDTO != null) {
            if (statusDTO.isCANCEL()) {
                statusList.add(OperationStatus.CANCEL);
            }
            if (statusDTO.isCREATE()) {
                statusList.add(OperationStatus.CREATE);
            }
            if (statusDTO.isSTAMPED()) {
                statusList.add(OperationStatus.STAMPED);
            }
            if (statusDTO.isStampedError()) {
                statusList.add(OperationStatus.STAMPED_ERROR);
            }
            if (statusDTO.isStampedCancel()) {
                statusList.add(OperationStatus.STAMPED_CANCEL);
            }
        }
        if (statusList.size() > 0) {
            criteria.add(Restrictions.in("status", statusList));
        }
        if (filters.getInvoiceKinds() != null && filters.getInvoiceKinds().size() > 0) {
            criteria.add(Restrictions.in("invoiceKind", filters.getInvoiceKinds()));
        }
        // The count runs first, before any paging limits are set.
        criteria.setProjection(Projections.rowCount());
        Long count = (Long) criteria.uniqueResult();
        Long numPages;
        // Ceiling division: 25 rows with pageSize 10 give 3 pages, and 20 rows give 2. pageSize
        // must be non-zero.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = count / pageSize + 1;
        }
        // Pages are numbered from zero, so pageNumber 2 with pageSize 10 skips 20 rows.
        int initPage = pageNumber * pageSize;

        @SuppressWarnings("rawtypes")
        Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();
        // The descriptions and folios facets are always returned as empty lists.
        List<Map<String, Object>> descriptionsFil = new ArrayList<>();

        filtersOut.put("descriptions", descriptionsFil);
        criteria.setProjection(null);
        List<Map<String, Object>> foliosFil = new ArrayList<>();

        filtersOut.put("folios", foliosFil);
        criteria.setProjection(null);
        List<Map<String, Object>> places = new ArrayList<>();

        // Distinct place uuids with their names, returned as maps with the entries key and name.
        criteria.setProjection(Projections.projectionList()
                .add(Projections.distinct(Projections.property("place.uuid").as("key")))
                .add(Projections.property("place.name").as("name"))
        );
        // The facet queries run before setMaxResults and setFirstResult, so they cover every
        // matching invoice and not only the current page.
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        places = criteria.list();
        filtersOut.put("places", places);
        criteria.setProjection(null);

        List<Map<String, Object>> status = new ArrayList<>();

        // The status facet puts the status value in both key and name, and the invoiceKind facet
        // below does the same.
        criteria.setProjection(Projections.projectionList()
                .add(Projections.distinct(Projections.property("status").as("key")))
                .add(Projections.property("status").as("name"))
        );
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        status = criteria.list();
        filtersOut.put("status", status);
        criteria.setProjection(null);

        List<Map<String, Object>> invoiceKinds = new ArrayList<>();

        criteria.setProjection(Projections.projectionList()
                .add(Projections.distinct(Projections.property("invoiceKind").as("key")))
                .add(Projections.property("invoiceKind").as("name"))
        );
        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        invoiceKinds = criteria.list();
        filtersOut.put("invoiceKinds", invoiceKinds);
        criteria.setProjection(null);

        // The page limits and the newest-first order apply only to this final query.
        criteria.setMaxResults(pageSize);
        criteria.setFirstResult(initPage);
        criteria.setProjection(null);
        // The bean transformer builds a detached Invoice from each projected row, so only the
        // projected fields are filled.
        criteria.addOrder(Order.desc("audit.createdOn")).setProjection(pjList).setResultTransformer(new AliasToBeanResultTransformer(Invoice.class));
        @SuppressWarnings("unchecked")
        List<Invoice> data = new ArrayList<>();
        data = criteria.list();
        PagePos<Invoice> page = new PagePos<>();

        // With no matches the page gets an empty list and no filters map. The totals are still
        // set, with 0 pages.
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

    @Override
    public Invoice getById(String id) {
        // Returns an Invoice built from the listed projections for this uuid, but only if it
        // belongs to the current owner, and null otherwise. Joined associations that are not
        // projected, such as records, are not filled. A malformed id throws
        // IllegalArgumentException.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .createAlias("records", "records", JoinType.LEFT_OUTER_JOIN)
                .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                .createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("status").as("status"))
                .add(Projections.property("audit").as("audit"))
                .add(Projections.property("place").as("place"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("fiscalFolio").as("fiscalFolio"))
                .add(Projections.property("dueDate").as("dueDate"))
                .add(Projections.property("error").as("error"))
                .add(Projections.property("invoiceType").as("invoiceType"))
                .add(Projections.property("receiptType").as("receiptType"))
                .add(Projections.property("wayToPay").as("wayToPay"))
                .add(Projections.property("invoiceKind").as("invoiceKind"))
                .add(Projections.property("code").as("code"))
                .add(Projections.property("subTotal").as("subTotal"))
                .add(Projections.property("discount").as("discount"))
                .add(Projections.property("total").as("total"))
                .add(Projections.property("cUseCfdi").as("cUseCfdi"))
                .add(Projections.property("origin").as("origin"))
                .add(Projections.property("varCar32").as("varCar32"));
        criteria.add(Restrictions.eq("uuid", UUID.fromString(id)))
                .add(Restrictions.eq("owner", this.getOwner()))
                .setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(Invoice.class))
                .setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public PagePos<Operation> getInvoiceOperations(int pageNumber, int pageSize, InvoiceOperationsSearch filters,
                                                   Enterprise enterprise) {
        // Pages the current owner's operations in the enterprise that reference the invoice given
        // by filters.getUuid(), sorted newest first.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Operation.class, "operations")
                .createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTo", "referencesTos", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTos.referencesTo", "referencesTo", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("enterprise", enterprise))
                .add(Restrictions.eq("referencesTo.uuid", filters.getUuid()))
                .add(Restrictions.eq("owner", this.getOwner()));
        // operations.class compares the entity subclass, so only Sale, Credit and
        // CreditSalePayment rows are kept and other Operation subtypes linked to the invoice are
        // dropped.
        Criterion salesRest = Restrictions.eq("operations.class", Sale.class);
        Criterion creditRest = Restrictions.eq("operations.class", Credit.class);
        Criterion payRest = Restrictions.eq("operations.class", CreditSalePayment.class);
        Criterion completeCriterion = Restrictions.disjunction().add(salesRest).add(creditRest).add(payRest);
        criteria.add(completeCriterion);
        ProjectionList pjList = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("fiscalFolio").as("fiscalFolio"))
                .add(Projections.property("status").as("status"))
                .add(Projections.property("place").as("place"))
                .add(Projections.property("subTotal").as("subTotal"))
                .add(Projections.property("total").as("total"))
                .add(Projections.property("discount").as("discount"))
                .add(Projections.property("audit").as("audit"));
        // param is applied as folio >= param, which is a string comparison. With param "B", the
        // folios "B-1" and "C-5" are kept and "A-9" is dropped.
        if (filters.getParam() != null) {
            criteria.add(Restrictions.ge("folio", filters.getParam()));
        }
        if (filters.getStartDate() != null) {
            criteria.add(Restrictions.ge("audit.createdOn", filters.getStartDate()));
        }
        if (filters.getEndDate() != null) {
            criteria.add(Restrictions.lt("audit.createdOn", filters.getEndDate()));
        }
        // The count, page count and offset follow the same rules as in getAll, including the need
        // for a non-zero pageSize.
        criteria.setProjection(Projections.rowCount());
        Long count = (Long) criteria.uniqueResult();
        Long numPages;
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = count / pageSize + 1;
        }
        int initPage = pageNumber * pageSize;
        criteria.setMaxResults(pageSize);
        criteria.setFirstResult(initPage);
        criteria.setProjection(null);
        criteria.addOrder(Order.desc("audit.createdOn")).setProjection(pjList).setResultTransformer(new AliasToBeanResultTransformer(Operation.class));
        List<Operation> data = new ArrayList<>();
        data = criteria.list();
        PagePos<Operation> page = new PagePos<>();
        // An empty result still returns a page, with an empty list and totals of 0.
        if (count != 0) {
            page.setRequest(data);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    /**
     * Copies the invoice's CFDI usage, kind and taxpayer onto every operation linked through its
     * referencesFrom. When the invoice is not STAMPED, these three fields are set to null on those
     * operations instead.
     */
    @Override
    @Transactional
    public void updateValuesOfInvoiceOperations(Invoice invoice) {
        // The invoice is reloaded through OperationService first, so the referencesFrom collection
        // iterated below comes from that copy and not from the argument.
        invoice = (Invoice) this.operationService.getOperationForInvoice(invoice);
        UseCfdi cfdi = null;
        InvoiceKind invoiceKind = null;
        TaxPayerCode taxPayerCode = null;
        if (invoice.getStatus().equals(OperationStatus.STAMPED)) {
            cfdi = invoice.getcUseCfdi();
            invoiceKind = invoice.getInvoiceKind();
            taxPayerCode = invoice.getTaxPayerCode();
        }
        // Each linked operation is updated one at a time, with no isValid check. An invoice with
        // no references changes nothing.
        for (OperationReferences referencesFrom : invoice.getReferencesFrom()) {
            Operation operation = referencesFrom.getReferencesFrom();
            operation.setcUseCfdi(cfdi);
            operation.setTaxPayerCode(taxPayerCode);
            operation.setInvoiceKind(invoiceKind);
            this.operationService.update(operation);
        }

    }

    @Override
    @Transactional
    public Invoice getInvoiceWithReferencesFrom(UUID uuid) {
        // Loads the invoice by uuid with its reference rows left-joined, or returns null if the
        // uuid is unknown.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("uuid", uuid));
        return (Invoice) criteria.uniqueResult();

    }

    @Override
    public List<OperationDTO> getSalesToStampByInvoice(UUID invoiceId) {
        // Returns DTOs for every Sale that references the invoice, whatever its status or the
        // reference's isValid flag. It uses the same projection as getSalesToStampByDays.
        Session session = this.entityManager.unwrap(Session.class);
        ProjectionList projetions = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("subTotal").as("subTotal"))
                .add(Projections.property("total").as("total"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("discount").as("discount"));
        Criteria criteria = session.createCriteria(Sale.class);
        criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTo", "referencesTos", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTos.referencesTo", "referencesTo", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("referencesTo.uuid", invoiceId));
        criteria.setProjection(projetions);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(OperationDTO.class));
        List<OperationDTO> operations = criteria.list();
        return operations;
    }

    @Override
    @Transactional
    public Operation getOperationToStampByInvoiceId(UUID invoiceId) {
        // Looks up every operation whose outgoing references point at the invoice.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Operation.class);
        criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTo", "referencesTos", JoinType.LEFT_OUTER_JOIN)
                .createAlias("referencesTos.referencesTo", "referencesTo", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("referencesTo.uuid", invoiceId));
        List<Operation> operations = criteria.list();
        // An operation is returned only when exactly one row matched. No match and several matches
        // both give null.
        if (operations != null && !operations.isEmpty() && operations.size() == 1) {
            return operations.get(0);
        }
        return null;
    }

    @Override
    public PagePos<InvoiceRecord> getRecordsByInvoice(int pageNumber, int pageSize, UUID invoiceId) {
        // Pages the InvoiceRecords whose parentOperation is the given invoice, newest first, using
        // the same page arithmetic as getAll.
        Session session = this.entityManager.unwrap(Session.class);
        ProjectionList projetions = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("status").as("status"))
                .add(Projections.property("audit").as("audit"))
                .add(Projections.property("folio").as("folio"))
                .add(Projections.property("subTotal").as("subTotal"))
                .add(Projections.property("total").as("total"))
                .add(Projections.property("discount").as("discount"))
                .add(Projections.property("fiscalFolio").as("fiscalFolio"))
                .add(Projections.property("error").as("error"))
                .add(Projections.property("varCar32").as("varCar32"))
                .add(Projections.property("cUseCfdi").as("cUseCfdi"))
                .add(Projections.property("place").as("place"))
                .add(Projections.property("invoiceType").as("invoiceType"))
                .add(Projections.property("receiptType").as("receiptType"))
                .add(Projections.property("wayToPay").as("wayToPay"))
                .add(Projections.property("invoiceKind").as("invoiceKind"))
                .add(Projections.property("origin").as("origin"))
                .add(Projections.property("notes").as("notes"));
        Criteria criteria = session.createCriteria(InvoiceRecord.class);
        criteria.createAlias("parentOperation", "invoice", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("parentOperation.uuid", invoiceId));
        criteria.setProjection(Projections.rowCount());
        Long count = (Long) criteria.uniqueResult();
        Long numPages;
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = count / pageSize + 1;
        }
        int initPage = pageNumber * pageSize;
        criteria.setMaxResults(pageSize);
        criteria.setFirstResult(initPage);
        criteria.setProjection(null);
        criteria.addOrder(Order.desc("audit.createdOn"))
                .setProjection(projetions)
                .setResultTransformer(new AliasToBeanResultTransformer(InvoiceRecord.class));
        List<InvoiceRecord> data = criteria.list();
        PagePos<InvoiceRecord> page = new PagePos<>();
        if (count != 0) {
            page.setRequest(data);
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    @Override
    @Transactional
    public Invoice get(String id) {
        // Plain lookup by uuid, with no owner or status check. A malformed id throws
        // IllegalArgumentException.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class);
        criteria.add(Restrictions.eq("uuid", UUID.fromString(id)));
        return (Invoice) criteria.uniqueResult();
    }

    @Override
    @Transactional
    public Invoice getCreditNoteByOperation(UUID uuid) {
        // Returns one E-type invoice that holds a valid reference from the given operation. It has
        // the same shape as getLastInvoiceByOperationUuid, with E in place of I.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesFrom")
                .add(Restrictions.eq("referencesFrom.uuid", uuid))
                .add(Restrictions.eq("receiptType", CTipoDeComprobante.E))
                .add(Restrictions.eq("referencesFroms.isValid", true))
                .addOrder(Order.desc("referencesFrom.audit.createdOn"));
        criteria.setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }

    @Override
    public Invoice createCreditNoteInvoice(Invoice invoice, Operation operation, OriginOperation origin) {
        // Creates a CREATE-status, E-type credit note with the G_02 CFDI use. It copies place,
        // enterprise, owner, invoice type, kind, taxpayer and varCar32 from the invoice it is
        // issued against.
        Invoice creditNote = new Invoice();
        creditNote.setUuid(UUID.randomUUID());
        creditNote.setStatus(OperationStatus.CREATE);
        creditNote.setOrigin(origin);
        creditNote.setPlace(invoice.getPlace());
        creditNote.setEnterprise(invoice.getEnterprise());
        creditNote.setOwner(invoice.getOwner());
        creditNote.setInvoiceType(invoice.getInvoiceType());
        creditNote.setInvoiceKind(invoice.getInvoiceKind());
        creditNote.setTaxPayerCode(invoice.getTaxPayerCode());
        creditNote.setVarCar32(invoice.getVarCar32());
        creditNote.setReceiptType(CTipoDeComprobante.E);
        UseCfdi useCfdi = this.useCfdiService.getBySatCode(CUsoCFDI.G_02);
        creditNote.setcUseCfdi(useCfdi);
        Audit audit = new Audit();
        audit.setCreatedBy(this.getUser());
        audit.setCreatedOn(LocalDateTime.now());
        creditNote.setAudit(audit);
        // The folio comes from the CREDIT_NOTE sequence, dated with the audit time set just above
        // and taken before the first save.
        String folio = this.folioService.consumeFolioStamp(invoice.getPlace(), TypeFolio.CREDIT_NOTE,
                creditNote.getAudit().getCreatedOn());
        creditNote.setFolio(folio);
        creditNote = (Invoice) this.operationService.save(creditNote);
        // Two references are stored, one from the operation and one from the original invoice, and
        // both point at the credit note. The second is the link that the invoice-to-credit-note
        // lookups in this class follow.
        OperationReferences referencesToSale = new OperationReferences(operation, creditNote);
        this.operationReferencesService.saveOperationReferences(operation, referencesToSale);
        OperationReferences referencesToInvoice = new OperationReferences(invoice, creditNote);
        this.operationReferencesService.saveOperationReferences(invoice, referencesToInvoice);
        return creditNote;
    }

    @Override
    @Transactional
    public int updateStampedStatusOnOperations(UUID uuid, boolean stampedStatus) {
        // The native UPDATE ... FROM joins the references table and sets pos_operation_is_stamped
        // on every operation whose reference points at the invoice, without looking at isValid. It
        // returns the number of rows changed, which is 0 when nothing is linked.
        String queryStr = "update pos_operation  "
                + "set pos_operation_is_stamped = :value "
                + "from pos_operation_references_to port where pos_operation.uuid = port.references_from_uuid "
                + "and port.references_to_uuid = :invoiceId";
        Session session = this.entityManager.unwrap(Session.class);
        Query<?> query = (Query<?>) session.createNativeQuery(queryStr)
                .setParameter("value", stampedStatus)
                .setParameter("invoiceId", uuid);
        return query.executeUpdate();
    }

    @Override
    public OperationInvoiceDataDTO getOperationInvoiceData(UUID operationUuid) {
        // Builds a summary of the operation's latest I-type invoice. hasInvoice starts from the
        // valid-reference count. The stamp date and the credit-note flag are filled only when that
        // invoice is STAMPED, and otherwise stay unset.
        OperationInvoiceDataDTO invoiceData = new OperationInvoiceDataDTO();
        invoiceData.setOperationUuid(operationUuid);
        invoiceData.setHasInvoice(hasInvoicesByType(operationUuid, CTipoDeComprobante.I));
        if (invoiceData.getHasInvoice()) {
            Invoice invoice = getLastInvoiceByOperationUuid(operationUuid);
            if (invoice != null) {
                invoiceData.setInvoiceUuid(invoice.getUuid());
                invoiceData.setInvoiceStatus(invoice.getStatus());
                invoiceData.setInvoiceFolio(invoice.getFolio());
                invoiceData.setInvoiceKind(invoice.getInvoiceKind());
                if (invoiceData.getInvoiceStatus().equals(OperationStatus.STAMPED)) {
                    invoiceData.setStampDate(invoice.getStampDate());
                    // Credit notes are detected as E-type invoices with a valid reference whose
                    // from side is this invoice.
                    invoiceData.setHasInvoiceCreditNotes(hasInvoicesByType(invoice.getUuid(), CTipoDeComprobante.E));
                }
            } else {
                // If the count was positive but the lookup returned no row, hasInvoice is reset to
                // false.
                invoiceData.setHasInvoice(false);
            }
        }
        return invoiceData;
    }

    @Override
    @Transactional
    public Boolean hasInvoicesByType(UUID uuid, CTipoDeComprobante type) {
        // General form of hasInvoices with the receipt type as a parameter. It returns true when
        // at least one invoice of that type holds a valid reference from the given uuid.
        Session session = this.entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList().add(Projections.rowCount());
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesFrom")
                .add(Restrictions.eq("referencesFrom.uuid", uuid))
                .add(Restrictions.eq("receiptType", type))
                .add(Restrictions.eq("referencesFroms.isValid", true));
        criteria.setProjection(projections);
        Long count = (Long) criteria.uniqueResult();
        if (null != count) {
            return count > 0;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Invoice> getRelatedInvoiceByInvoiceId(UUID invoiceId) {
        // Native query that covers both directions. It returns invoices that reference the given
        // invoice, followed by invoices that it references, each side filtered by the Invoice
        // discriminator. UNION ALL keeps duplicates, and isValid is not checked.
        String queryStr = "select opfrom.* from pos_operation_references_to port "
                + "inner join pos_operation opfrom on opfrom.uuid = port.references_from_uuid "
                + "where port.references_to_uuid  = :invoiceId "
                + "and opfrom.dtype = 'Invoice' "
                + "union "
                + " all select opto.* from pos_operation_references_to port "
                + "inner join pos_operation opto on opto.uuid = port.references_to_uuid "
                + "where port.references_from_uuid  = :invoiceId "
                + "and opto.dtype = 'Invoice';";

        Session session = this.entityManager.unwrap(Session.class);
        // The rows map straight to Invoice entities because both halves select full pos_operation
        // columns.
        Query<Invoice> query = (Query<Invoice>) session.createNativeQuery(queryStr, Invoice.class)
                .setParameter("invoiceId", invoiceId);
        List<Invoice> transferredTaxes = query.getResultList();
        return transferredTaxes;
    }

    @Override
    @Transactional
    public List<Invoice> getInvoiceByStatusAndPlce(OperationStatus status, Place place) {
        // Returns all invoices of the place with the given status, unpaged and unsorted, or an
        // empty list when nothing matches.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .add(Restrictions.eq("place", place))
                .add(Restrictions.eq("status", status));

        List<Invoice> data = criteria.list();

        if (data == null) {
            return Collections.emptyList();
        }
        return data;
    }

    @Override
    @Transactional
    public Invoice getLastInvoiceByOperationUuidAndReceiptType(UUID uuid, CTipoDeComprobante receiptType) {
        // Parameterised form of getLastInvoiceByOperationUuid. It uses the same valid-reference
        // join and the same sort on the linked operation's createdOn, with the receipt type
        // supplied by the caller.
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Invoice.class)
                .createAlias("referencesFrom", "referencesFroms")
                .createAlias("referencesFroms.referencesFrom", "referencesF")
                .add(Restrictions.eq("referencesF.uuid", uuid))
                .add(Restrictions.eq("receiptType", receiptType))
                .add(Restrictions.eq("referencesFroms.isValid", true))
                .addOrder(Order.desc("referencesF.audit.createdOn"));
        criteria.setMaxResults(1);
        return (Invoice) criteria.uniqueResult();
    }
}
