/*
 * Stamps fiscal invoices through a remote stamping service. It covers single sales, cash-out and
 * date-range global invoices, credit payment complements and credit notes. Each public entry point
 * validates its inputs and earlier invoices, has XMLGeneratorController build the XML, and
 * Base64-encodes it, either from a file under an xmlPath or from the "encodeXML" string the
 * builder returns. It then checks that the enterprise has an access token and a branch id, and
 * sends the payload through InvoiceRestService.stampInvoice with access_token, sucursal_id and
 * request_uuid parameters. A matching proccess...Response method reads the FactureResponse and
 * persists the Invoice, any InvoiceRecord and the related operations as STAMPED, or hands the
 * failure to a mapResponseError overload that stores the attempt as STAMPED_ERROR. Each returned
 * map carries an IS_SUCCESS Boolean and usually a message; the injected services are the only
 * state shared between calls.
 */
package io.tellevan.UltimatePOS.invoice.controller;

import io.tellevan.UltimatePOS.catalog.domain.TaxpayerCodeCatalog;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceKind;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.Payment;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentMethodDTO;
import io.tellevan.UltimatePOS.domain.dto.TransferredTaxDTO;
import io.tellevan.UltimatePOS.invoice.Base64XML;
import io.tellevan.UltimatePOS.invoice.Extension;
import io.tellevan.UltimatePOS.invoice.InvoiceFile;
import io.tellevan.UltimatePOS.invoice.InvoiceFiles;
import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.ItemResult;
import io.tellevan.UltimatePOS.invoice.service.InvoiceRestService;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.sat.jaxb.controller.XMLGeneratorController;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.CreditService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentMethodService;
import io.tellevan.UltimatePOS.service.PaymentService;
import io.tellevan.UltimatePOS.service.TaxPayerCodeService;
import io.tellevan.UltimatePOS.service.TaxService;
import io.tellevan.UltimatePOS.service.UseCfdiService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component holding only collaborators in its fields. Every request keeps its working
 * objects (invoice, record, response maps) in local variables, so concurrent calls on the
 * singleton do not share per-call data through this class.
 */
@Component
public class StampController {

    private static final Logger LOGGER = LoggerFactory.getLogger(StampController.class);

    /**
     * Key of the Boolean outcome in every result map, including the maps returned by
     * operationItemService.validateStampItems that some methods pass straight back.
     */
    private static final String IS_SUCCESS = "isSuccess";
    /**
     * Key of the human-readable outcome. Several methods write the literal "msg" instead, which is
     * the same key, so callers can read either spelling.
     */
    private static final String MESSAGE = "msg";

    private OperationService operationService;
    private CashOutService cashOutService;
    private TaxService taxService;
    private PaymentMethodService paymentMethodService;
    private InvoiceRestService invoiceRestService;
    private XMLGeneratorController xMLGeneratorController;
    private Base64XML base64XML;
    private TaxPayerCodeService taxPayerCodeService;
    private InvoiceService invoiceService;
    private PlaceService placeService;
    private OperationReferencesService operationReferencesService;
    private UseCfdiService useCfdiService;
    private PaymentService paymentService;
    private CreditService creditService;
    private OperationItemService operationItemService;
    private ManyToManyRelationshipService manyToManyRelationshipService;

    @Autowired
    public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
        this.manyToManyRelationshipService = manyToManyRelationshipService;
    }

    /**
     * Spring resolves these same-named overloads by parameter type, so this one fills
     * creditService, the next fills paymentService and the third fills invoiceRestService.
     */
    @Autowired
    public void setInvoiceRestService(CreditService creditService) {
        this.creditService = creditService;
    }

    @Autowired
    public void setInvoiceRestService(PaymentService paymentService) {
        this.paymentService = paymentService;
    }

    @Autowired
    public void setInvoiceRestService(InvoiceRestService invoiceRestService) {
        this.invoiceRestService = invoiceRestService;
    }

    @Autowired
    public void setxMLGeneratorController(XMLGeneratorController xMLGeneratorController) {
        this.xMLGeneratorController = xMLGeneratorController;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setCashOutService(CashOutService cashOutService) {
        this.cashOutService = cashOutService;
    }

    @Autowired
    public void setTaxService(TaxService taxService) {
        this.taxService = taxService;
    }

    @Autowired
    public void setPaymentMethodService(PaymentMethodService paymentMethodService) {
        this.paymentMethodService = paymentMethodService;
    }

    @Autowired
    public void setBase64XML(Base64XML base64XML) {
        this.base64XML = base64XML;
    }

    @Autowired
    public void setTaxPayerCodeService(TaxPayerCodeService taxPayerCodeService) {
        this.taxPayerCodeService = taxPayerCodeService;
    }

    @Autowired
    public void setInvoiceService(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    /**
     * @param operationReferencesService the operationReferencesService to set
     */
    @Autowired
    public void setOperationReferencesService(OperationReferencesService operationReferencesService) {
        this.operationReferencesService = operationReferencesService;
    }

    /**
     * @param useCfdiService the useCfdiService to set
     */
    @Autowired
    public void setUseCfdiService(UseCfdiService useCfdiService) {
        this.useCfdiService = useCfdiService;
    }

    /**
     * @param operationItemService the operationItemService to set
     */
    @Autowired
    public void setOperationItemService(OperationItemService operationItemService) {
        this.operationItemService = operationItemService;
    }

    /**
     * File-based single-sale stamp. The XML goes to disk under xmlPath, is read back by operation
     * UUID and creation date, and is sent to the service. proccessSingleInvoiceResponse then
     * persists a new Invoice linked to the operation and, because path is passed on, saves the
     * stamped XML next to the original.
     */
    public Map<String, Object> stampSingleInvoice(Operation operation, String xmlPath, InvoiceType invoiceType, Boolean optionals, OriginOperation origin) {
        Enterprise enterprise = operation.getEnterprise();
        Invoice invoice = new Invoice();
        // Placeholder identity for the XML build. proccessSingleInvoiceResponse and
        // mapResponseError both replace it with a fresh UUID before saving.
        invoice.setUuid(UUID.randomUUID());
        invoice.setOrigin(origin);
        Map<String, Object> response = new HashMap<>();
        File xmlFile = new File(
                InvoiceFile.getPath(
                        xmlPath, operation.getAudit().getCreatedOn()
                ) + "/" + operation.getUuid()
                        + Extension.XML.getExtension()
        );

        // Must run before the encode call, because encodeBase64XmlByFile looks the XML up under
        // the same xmlPath, operation UUID and creation date.
        xMLGeneratorController.buildXml(operation, xmlPath, invoiceType, optionals, invoice);
        String enconde = base64XML.encodeBase64XmlByFile(operation.getUuid().toString(),
                operation.getAudit().getCreatedOn(), xmlPath);
        // An empty encoding returns a failure without persisting any invoice, unlike a rejected
        // stamp, which leaves a STAMPED_ERROR invoice behind.
        if (StringUtils.isEmpty(enconde)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
        // The credentials are checked only after the XML has been built and encoded, so this
        // failure still follows the XML build.
        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }
        Map<String, String> param = new HashMap<>();
        param.put("access_token", enterprise.getAccess_token());
        param.put("sucursal_id", enterprise.getSucursal());
        // The service request is keyed by the sale's UUID, so repeated attempts for the same sale
        // reuse the same request_uuid.
        param.put("request_uuid", operation.getUuid().toString());
        // The returned map holds a FactureResponse under "response" when the service answered, and
        // a text under "msg" otherwise. The processor reads both keys.
        response = invoiceRestService.stampInvoice(param, enconde);
        return proccessSingleInvoiceResponse(response, operation, xmlPath, invoice);
    }

    /**
     * In-memory variant of the single-sale stamp. buildXml returns the XML in its result map
     * instead of the caller reading a file. Passing a null path to the processor means no stamped
     * XML file is written.
     */
    public Map<String, Object> stampSingleInvoice(Operation operation, InvoiceType invoiceType, Boolean optionals, OriginOperation origin) {
        Enterprise enterprise = operation.getEnterprise();
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setOrigin(origin);
        // The CFDI use is copied from the operation so the persisted invoice keeps the same value
        // the XML builder sees.
        invoice.setcUseCfdi(operation.getcUseCfdi());
        Map<String, Object> xml = xMLGeneratorController.buildXml(operation, invoiceType, optionals, invoice);
        String encodeXML = (String) xml.get("encodeXML");
        // Only the encoding can throw IOException here. That path logs and returns a failure
        // without persisting an error invoice.
        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);
            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }
            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }
            Map<String, String> param = new HashMap<>();
            param.put("access_token", enterprise.getAccess_token());
            param.put("sucursal_id", enterprise.getSucursal());
            param.put("request_uuid", operation.getUuid().toString());
            response = invoiceRestService.stampInvoice(param, enconde);
            return proccessSingleInvoiceResponse(response, operation, null, invoice);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo");
            return response;
        }
    }

    /**
     * Older payment-complement flow for one credit payment (abonoR) against its credit. It rejects
     * payments already stamped and credits whose last invoice is not a stamped non-PUE invoice. It
     * also requires every earlier payment, ordered by creation time, to have been stamped. Only
     * then does it build and stamp the complement.
     */
    public Map<String, Object> stampPago(Operation abonoR, Operation credit, Boolean optionals) {
        Enterprise enterprise = abonoR.getEnterprise();
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        Operation lastInvoice = operationService.getLastInvoice(abonoR);
        // A previous invoice for this payment blocks a new stamp unless it ended in STAMPED_ERROR
        // or STAMPED_CANCEL. The cast requires getLastInvoice to return an Invoice.
        if (lastInvoice != null && (!((Invoice) lastInvoice).getStatus().equals(OperationStatus.STAMPED_ERROR)
                && !((Invoice) lastInvoice).getStatus().equals(OperationStatus.STAMPED_CANCEL))) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "Abono timbrado anteriormente");
            return response;
        }
        // abonos lists every payment of the credit. abonoStamped lists the hydrated stamped ones,
        // which point back to their payment through getParentOperation and are matched on that in
        // the loop below.
        List<Operation> abonos = operationService.getPaidsForOperation(credit);
        List<Operation> abonoStamped = operationService.getPaidsForOperationHidrated(credit);
        // The credit's own last invoice must exist, be STAMPED and not be PUE before a payment
        // complement can reference it.
        Operation pueOriginal = operationService.getLastInvoice(credit);
        if (pueOriginal == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No existe la factura PPD para este credito");
            return response;
        }
        if (!pueOriginal.getStatus().equals(OperationStatus.STAMPED)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La factura PPD tiene un estado diferente a \"Timbrado\"");
            return response;
        }
        if (((Invoice) pueOriginal).getInvoiceType().equals(InvoiceType.PUE)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La factura del credito es de tipo PUE, no se puede generar un complemento de pago.");
            return response;
        }
        // Sorts the credit's payments by ascending creation time, so a position in the list is the
        // order in which the payments were made.
        abonos.sort(new Comparator() {
            public int compare(final Object left, final Object right) {
                return ((Operation) left).getAudit().getCreatedOn().compareTo(
                        ((Operation) right).getAudit().getCreatedOn()
                );
            }
        });
        // After the loop, index holds the zero-based position of abonoR in the sorted list. If
        // abonoR is not found it stays 0 and is treated as the first payment. Example: sorted [A,
        // B, C] with abonoR = C gives index 2.
        int index = 0;
        int otherIndex = 0;
        for (Operation operation : abonos) {
            if (operation.getUuid().toString().equals(abonoR.getUuid().toString())) {
                index = otherIndex;
            }
            otherIndex++;
        }
        // Shortcut for a later payment when nothing has been stamped yet. The message points to
        // the oldest payment.
        if (index > 0 && abonoStamped.isEmpty()) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "Favor facturar el abono " + abonos.get(0).getUuid() + " antes");
            return response;
        }
        // Every payment before abonoR must have a stamped counterpart. With index 2, payments A
        // and B are checked in turn, and the first one missing is named in the failure message.
        for (int i = 0; i < index; i++) {
            final int abonoIndex = i;
            if (!abonoStamped.stream().filter(abS -> abS.getParentOperation().getUuid()
                    .equals(abonos.get(abonoIndex).getUuid())).findFirst().isPresent()) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "Favor facturar el abono " + abonos.get(abonoIndex).getUuid() + " antes");
                return response;
            }
        }
        // Turns the zero-based position into the one-based partiality number given to the XML
        // builder. The third payment (index 2) becomes partiality 3.
        index++;
        // The payment inherits the credit's taxpayer code before the XML is built, so the
        // complement uses the same receiver. The processors later read this code.
        abonoR.setTaxPayerCode(credit.getTaxPayerCode());
        // Returns the XML under "encodeXML" and the folio under "folio". The folio is copied onto
        // the invoice before processing.
        Map<String, Object> xml = xMLGeneratorController.buildPago(abonoR, "C:\\Users\\posuser\\Documents",
                credit, abonos, index, pueOriginal);
        String encodeXML = (String) xml.get("encodeXML");
        String folio = (String) xml.get("folio");
        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);
            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }
            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }
            Map<String, String> param = new HashMap<>();
            param.put("access_token", enterprise.getAccess_token());
            param.put("sucursal_id", enterprise.getSucursal());
            param.put("request_uuid", abonoR.getUuid().toString());
            response = invoiceRestService.stampInvoice(param, enconde);
            // Type, folio and total are set after the service call but before processing, so they
            // are included whether the processor saves a stamped or an error invoice.
            invoice.setInvoiceType(InvoiceType.PPD);
            invoice.setFolio(folio);
            invoice.setTotal(abonoR.getTotal());
            return proccessSingleInvoiceResponse(response, abonoR, null, invoice);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
    }

    /**
     * File-based global invoice for one cash out. It loads the hydrated cash out to reach its
     * register, place and enterprise, aggregates the cash out's sales, taxes and payment method
     * into one XML, and stamps it. The processor then attaches the resulting invoice to the cash
     * out passed in.
     */
    public Map<String, Object> stampGlobalInvoice(CashOut cashOut, String xmlPath, Boolean breakdownIeps,
            InvoiceType invoiceType, OriginOperation origin) {
        CashOut global = cashOutService.getCashOutHidrated(cashOut.getUuid());
        Enterprise enterprise = global.getRegister().getPlace().getEnterprise();
        Place place = global.getRegister().getPlace();
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setOrigin(origin);
        // Unlike the single-sale flow, credentials are checked before any XML is built, so a
        // missing token or branch stops the process early.
        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }
        List<OperationDTO> operations = operationService.getOperationsResume(global);
        // A cash out with no sales returns a failure without persisting anything.
        if (operations.size() == 0) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No existen ventas para una factura global");
            return response;
        }
        List<TransferredTaxDTO> conceptsTaxes = taxService.getConceptTransferredTaxesForGlobalInvoice(global);
        PaymentMethodDTO payment = paymentMethodService.getPaymentMethodForGlobalInvoice(global);
        // Writes the XML under xmlPath. The file is later read back by the cash out's UUID and
        // start date, not by the invoice UUID.
        xMLGeneratorController.buildGlobalXml(operations, place, conceptsTaxes, payment, cashOut, xmlPath, breakdownIeps, invoice);
        Map<String, String> map = new HashMap<>();
        map.put("access_token", enterprise.getAccess_token());
        map.put("sucursal_id", enterprise.getSucursal());
        // The cash out's UUID identifies the request, so every global stamp attempt for the same
        // cash out shares it.
        map.put("request_uuid", cashOut.getUuid().toString());
        String enconde = base64XML.encodeBase64XmlByFile(cashOut.getUuid().toString(),
                cashOut.getStartDate(), xmlPath);
        if (StringUtils.isEmpty(enconde)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
        response = invoiceRestService.stampInvoice(map, enconde);
        // Dispatches to the CashOut overload of proccessGlobalInvoiceResponse, which saves the
        // invoice and adds it to this cash out's invoices.
        return proccessGlobalInvoiceResponse(response, cashOut, xmlPath, invoice);
    }

    /**
     * In-memory variant of the cash-out global invoice. It has the same checks and aggregation,
     * but the XML comes back under "encodeXML", and the null path keeps the stamped XML from being
     * written to disk.
     */
    public Map<String, Object> stampGlobalInvoice(CashOut cashOut, Boolean breakdownIeps, InvoiceType InvoiceType, OriginOperation origin) {

        CashOut global = cashOutService.getCashOutHidrated(cashOut.getUuid());
        Enterprise enterprise = global.getRegister().getPlace().getEnterprise();
        Place place = global.getRegister().getPlace();
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setOrigin(origin);
        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }
        List<OperationDTO> operations = operationService.getOperationsResume(global);
        if (operations.size() == 0) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No existen ventas para una factura global");
            return response;
        }
        List<TransferredTaxDTO> conceptsTaxes = taxService.getConceptTransferredTaxesForGlobalInvoice(global);
        PaymentMethodDTO payment = paymentMethodService.getPaymentMethodForGlobalInvoice(global);
        Map<String, Object> xml = xMLGeneratorController.buildGlobalXml(operations, place, conceptsTaxes, payment, cashOut, breakdownIeps, invoice);
        String encodeXML = (String) xml.get("encodeXML");
        Map<String, String> map = new HashMap<>();
        map.put("access_token", enterprise.getAccess_token());
        map.put("sucursal_id", enterprise.getSucursal());
        map.put("request_uuid", cashOut.getUuid().toString());
        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);
            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }
            response = invoiceRestService.stampInvoice(map, enconde);
            return proccessGlobalInvoiceResponse(response, cashOut, null, invoice);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
    }

    /**
     * File-based credit note for a sale that was already included in a global invoice. It goes
     * from the sale's cash out to its general cash out, requires that global cash out to have a
     * stamped invoice with a fiscal folio, and relates the note to that folio. It then stamps an
     * XML built only from this sale's concepts and taxes.
     */
    public Map<String, Object> createNoteCreditoForGlobalInvoice(Operation operation, String xmlPath, Boolean breakdownIeps, InvoiceType invoiceType, OriginOperation origin) {
        OperationDTO operationDTO = operationService.getOperationDTOByUuid(operation.getUuid());
        CashOut cashOut = operation.getCashOut();
        // The note belongs to the general cash out, not the sale's own cash out. Both the related
        // global invoice and the persisted note hang off this hydrated general cash out.
        CashOut global = cashOutService.getCashOutHidrated(cashOut.getGeneralCashOut().getUuid());
        Enterprise enterprise = global.getRegister().getPlace().getEnterprise();
        Place place = global.getRegister().getPlace();
        Map<String, Object> response = new HashMap<>();
        Invoice globalInvoice = operationService.getStampedInvoiceByCashOut(global.getUuid());
        List<String> relatedCfdi = new ArrayList<>();
        // Without a stamped global invoice, or with one lacking a fiscal folio, there is nothing
        // to relate the note to, so the method stops before creating any invoice.
        if (globalInvoice == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se encontró documento relacionado");
            return response;
        } else if (StringUtils.isEmpty(globalInvoice.getFiscalFolio())) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "Documento relacionado no tiene folio fiscal");
            return response;
        }
        // The global invoice's fiscal folio becomes the only related CFDI of the note.
        relatedCfdi.add(globalInvoice.getFiscalFolio());
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setOrigin(origin);
        // Links the note to the general cash out. varCar64 keeps the sale's UUID as text so the
        // note can be traced back to the sale.
        invoice.setGlobalCashout(global);
        invoice.setVarCar64(operation.getUuid().toString());
        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }
        // The credit note covers exactly one operation, so the list always holds a single DTO.
        List<OperationDTO> operations = new ArrayList<>();
        operations.add(operationDTO);
        if (operations.size() == 0) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo obtener la operación");
            return response;
        }
        // Taxes come from this single operation, not from the whole cash out as in the global
        // invoice.
        List<TransferredTaxDTO> conceptsTaxes = taxService.getConceptTransferredTaxesByOperation(operation);
        // The payment method code is fixed here rather than looked up from the sale's payments.
        PaymentMethodDTO payment = new PaymentMethodDTO();
        payment.setSatCode("01");
        xMLGeneratorController.buildCrediteNoteForGlobalInvoiceXml(operations, place,conceptsTaxes, payment,cashOut,xmlPath,breakdownIeps,invoice,relatedCfdi);
        Map<String, String> map = new HashMap<>();
        map.put("access_token", enterprise.getAccess_token());
        map.put("sucursal_id", enterprise.getSucursal());
        // request_uuid is the note's UUID. The file is named by the note's UUID and
        // dated by the start date of the sale's cash out.
        map.put("request_uuid", invoice.getUuid().toString());
        String enconde = base64XML.encodeBase64XmlByFile(invoice.getUuid().toString(),
                cashOut.getStartDate(), xmlPath);
        if (StringUtils.isEmpty(enconde)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
        response = invoiceRestService.stampInvoice(map, enconde);
        // Processing runs against the general cash out, so the note is saved with globalCashout
        // set to it and added to its invoices.
        return proccessGlobalInvoiceResponse(response, global, xmlPath, invoice);
    }

    /**
     * In-memory variant of the global credit note. It has the same lookups and relations, with the
     * XML returned under "encodeXML" and a null path so no stamped file is saved.
     */
    public Map<String, Object> createNoteCreditoForGlobalInvoice(Operation operation, Boolean breakdownIeps, InvoiceType invoiceType, OriginOperation origin) {
        OperationDTO operationDTO = operationService.getOperationDTOByUuid(operation.getUuid());
        CashOut cashOut = operation.getCashOut();
        CashOut global = cashOutService.getCashOutHidrated(cashOut.getGeneralCashOut().getUuid());
        Enterprise enterprise = global.getRegister().getPlace().getEnterprise();
        Place place = global.getRegister().getPlace();
        Map<String, Object> response = new HashMap<>();
        Invoice globalInvoice = operationService.getStampedInvoiceByCashOut(global.getUuid());
        List<String> relatedCfdi = new ArrayList<>();
        if (globalInvoice == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se encontró documento relacionado");
            return response;
        } else if (StringUtils.isEmpty(globalInvoice.getFiscalFolio())) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "Documento relacionado no tiene folio fiscal");
            return response;
        }
        relatedCfdi.add(globalInvoice.getFiscalFolio());
        Invoice invoice = new Invoice();
        invoice.setUuid(UUID.randomUUID());
        invoice.setOrigin(origin);
        invoice.setGlobalCashout(global);
        invoice.setVarCar64(operation.getUuid().toString());
        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }
        List<OperationDTO> operations = new ArrayList<>();
        operations.add(operationDTO);
        if (operations.size() == 0) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo obtener la operación");
            return response;
        }
        List<TransferredTaxDTO> conceptsTaxes = taxService.getConceptTransferredTaxesByOperation(operation);
        PaymentMethodDTO payment = new PaymentMethodDTO();
        payment.setSatCode("01");
        Map<String, Object> xml = xMLGeneratorController.buildCreditNoteForGlobalInvoiceXml(operations, place,conceptsTaxes, payment,cashOut,breakdownIeps,invoice,relatedCfdi);
        Map<String, String> map = new HashMap<>();
        map.put("access_token", enterprise.getAccess_token());
        map.put("sucursal_id", enterprise.getSucursal());
        map.put("request_uuid", invoice.getUuid().toString());
        String encodeXML = (String) xml.get("encodeXML");
        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);
            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }
            response = invoiceRestService.stampInvoice(map, enconde);
            return proccessGlobalInvoiceResponse(response, global, null, invoice);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
    }

    /**
     * Interprets the service answer for a single sale. There are three failure levels, each ending
     * in mapResponseError with a persisted STAMPED_ERROR invoice: no FactureResponse at all (text
     * from "msg"), a top-level failure, and an item that fails or reports an error. On success,
     * the taxpayer code and its catalog links are saved, a new Invoice is persisted, and the
     * operation is linked to it and saved.
     */
    private Map<String, Object> proccessSingleInvoiceResponse(Map<String, Object> response, Operation operation,
            String path, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        // The cast requires "response" to hold a FactureResponse or be absent. Absence means the
        // service gave no parsed answer.
        FactureResponse fresponse = (FactureResponse) response.get("response");
        String msg = null;
        if (fresponse == null) {
            return mapResponseError(
                    (String) response.get("msg"),
                    operation,
                    invoice
            );
        }
        if (!fresponse.isSucceed()) {
            return mapResponseError(
                    fresponse.getMessage(),
                    operation,
                    invoice
            );
        }
        // Items are handled in order. The first failing item aborts, and mapResponseError then
        // overwrites the STAMPED status any earlier item set. When several succeed, the last
        // item's fiscal folio and message are kept.
        for (ItemResult ir : fresponse.getResult().getItems()) {
            if (ir.isSucceed()) {
                if (ir.getError() != null && !ir.getError().isEmpty()) {
                    return mapResponseError(
                            ir.getError(),
                            operation,
                            invoice
                    );
                }
                // The decoded bytes become a String with the platform default charset.
                String xmldecode = new String(base64XML.decodeBase64(ir.getEncode()));
                // Only the file-based entry points pass a path. The in-memory ones pass null, so
                // the stamped XML exists only in the service response.
                if (path != null) {
                    InvoiceFiles.saveStampedInvoice(
                            xmldecode,
                            ir.getRequestUuid(),
                            path,
                            Extension.STAMPED_XML,
                            operation.getAudit().getCreatedOn()
                    );
                }
                invoice.setFiscalFolio(ir.getUuid());
                invoice.setStatus(OperationStatus.STAMPED);
                // Credit operations keep their status. Only the invoice is marked STAMPED for
                // them.
                if (!(operation instanceof Credit)) {
                    operation.setStatus(OperationStatus.STAMPED);
                }
                msg = ir.getMessage();
                LOGGER.info("Response Item message: " + msg);
            } else {
                return mapResponseError(
                        ir.getError(),
                        operation,
                        invoice
                );
            }
        }
        // The catalog list is read before saving the taxpayer code, and each entry is saved after
        // it, so the many-to-many links are stored once the code itself has been saved.
        operation.getTaxPayerCode().setOwner(operation.getOwner());
        List<TaxpayerCodeCatalog> catalog = operation.getTaxPayerCode().getCatalog();
        TaxPayerCode taxPayerCode = taxPayerCodeService.save(operation.getTaxPayerCode());
        for (TaxpayerCodeCatalog taxpayerCodeCatalog : catalog) {
            manyToManyRelationshipService.save(taxpayerCodeCatalog);
        }
        // varCar32 keeps the taxpayer code as plain text on the invoice, which survives even if
        // the entity link is later cleared.
        invoice.setVarCar32(operation.getTaxPayerCode().getCode());
        // The persisted invoice gets a UUID generated here, not the one assigned when the stamp
        // call began.
        invoice.setUuid(UUID.randomUUID());
        invoice.setOwner(operation.getOwner());
        invoice.setEnterprise(operation.getEnterprise());
        // The invoice is saved first so the saved instance can be linked to the operation. The
        // operation is then saved and updated.
        invoice = (Invoice) operationService.save(invoice);
        operation.addRelatedOperation(invoice);
        operation = operationService.save(operation);
        operationService.update(operation);
        result.put("msg", msg);
        result.put("invoice", invoice);
        result.put(IS_SUCCESS, Boolean.TRUE);
        return result;
    }

    /**
     * Cash-out counterpart of the single-sale processor, with the same three failure levels. There
     * is no taxpayer code handling. The stamped XML is dated by the cash out's start date, and the
     * saved invoice is added to the cash out, which is then saved.
     */
    private Map<String, Object> proccessGlobalInvoiceResponse(Map<String, Object> response, CashOut cashOut, String path, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse fresponse = (FactureResponse) response.get("response");
        String msg = null;
        if (fresponse == null) {
            return mapResponseError((String) response.get("msg"), cashOut, invoice);
        }
        if (!fresponse.isSucceed()) {
            return mapResponseError(fresponse.getMessage(), cashOut, invoice);
        }
        for (ItemResult ir : fresponse.getResult().getItems()) {
            if (ir.isSucceed()) {
                if (ir.getError() != null && !ir.getError().isEmpty()) {
                    return mapResponseError(ir.getError(), cashOut, invoice);
                }
                String xmldecode = new String(base64XML.decodeBase64(ir.getEncode()));
                if (path != null) {
                    InvoiceFiles.saveStampedInvoice(xmldecode, ir.getRequestUuid(), path, Extension.STAMPED_XML, cashOut.getStartDate());
                }
                invoice.setFiscalFolio(ir.getUuid());
                invoice.setStatus(OperationStatus.STAMPED);
                msg = ir.getMessage();
                LOGGER.info("Response Item message: " + msg);
            } else {
                return mapResponseError(ir.getError(), cashOut, invoice);
            }
        }
        // The pre-stamp UUID is replaced here, as in the single-sale processor. The CashOut error
        // path keeps the original one.
        invoice.setUuid(UUID.randomUUID());
        invoice.setOwner(cashOut.getOwner());
        invoice.setEnterprise(cashOut.getRegister().getPlace().getEnterprise());
        invoice.setGlobalCashout(cashOut);
        invoice = (Invoice) operationService.save(invoice);
        cashOut.addInvoice(invoice);
        cashOutService.saveThisCashOut(cashOut);
        result.put("invoice", invoice);
        result.put(IS_SUCCESS, Boolean.TRUE);
        result.put("msg", msg);
        return result;
    }

    /**
     * Error path for single sales and payments. It requires the operation to still have a taxpayer
     * code, because the code text is copied into varCar32 before both the invoice and the
     * operation lose their taxpayer code link. The failed invoice is saved with a fresh UUID and
     * linked to the operation, so each failed attempt leaves its own record.
     */
    private Map<String, Object> mapResponseError(String msg, Operation op, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        invoice.setVarCar32(op.getTaxPayerCode().getCode());
        invoice.setTaxPayerCode(null);
        op.setTaxPayerCode(null);
        invoice.setStatus(OperationStatus.STAMPED_ERROR);
        invoice.setError(msg);
        invoice.setUuid(UUID.randomUUID());
        invoice.setOwner(op.getOwner());
        invoice.setEnterprise(op.getEnterprise());
        invoice = (Invoice) operationService.save(invoice);
        op.addRelatedOperation(invoice);
        op = operationService.save(op);
        result.put(MESSAGE, msg);
        result.put("invoice", invoice);
        result.put(IS_SUCCESS, Boolean.FALSE);
        LOGGER.error("Response error: " + msg);
        return result;
    }

    /**
     * Error path for cash-out global invoices and global credit notes. The failed invoice keeps
     * the UUID assigned by the caller, is tied to the cash out and enterprise, and is added to the
     * cash out's invoices before the cash out is saved.
     */
    private Map<String, Object> mapResponseError(String msg, CashOut co, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        invoice.setStatus(OperationStatus.STAMPED_ERROR);
        invoice.setError(msg);
        invoice.setEnterprise(co.getRegister().getPlace().getEnterprise());
        invoice.setOwner(co.getOwner());
        invoice.setGlobalCashout(co);
        invoice = (Invoice) operationService.save(invoice);
        co.addInvoice(invoice);
        cashOutService.saveThisCashOut(co);
        result.put("invoice", invoice);
        result.put(MESSAGE, msg);
        result.put(IS_SUCCESS, Boolean.FALSE);
        LOGGER.error("Response error: " + msg);
        return result;
    }

    /**
     * File-based third-party stamp of a sale. It validates the items, then reuses the sale's last
     * invoice unless that invoice is a global one or already STAMPED, in which case it fails. It
     * creates an invoice when none exists, records the attempt as an InvoiceRecord, builds the XML
     * under xmlPath and stamps it.
     */
    public Map<String, Object> stampThirdPatieInvoice(Operation operation,
            String xmlPath, InvoiceType invoiceType, Boolean optionals, OriginOperation origin) throws IOException {
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = null;
        Enterprise enterprise = operation.getEnterprise();

        // A missing enterprise is a programming error here and is thrown rather than returned as a
        // failure map.
        if (enterprise == null) {
            throw new IllegalStateException("The Operation entity should has field Enterprise");
        }

        // The validator's own map becomes the response. Its "message" entry is copied to MESSAGE
        // so callers can read the same key as everywhere else.
        response = operationItemService.validateStampItems(operation.obtainCurrentItems(), enterprise);
        if (!(Boolean) response.get(IS_SUCCESS)) {
            response.put(MESSAGE, (String) response.get("message"));
            return response;
        }

        // Three outcomes: a global invoice blocks the stamp, a STAMPED invoice blocks it, and any
        // other status (for example CREATE or STAMPED_ERROR) lets the existing invoice be stamped
        // again. If the lookup returns null despite hasInvoices, a new invoice is created.
        if (invoiceService.hasInvoices(operation.getUuid())) {
            invoice = invoiceService.getLastInvoiceByOperationUuid(operation.getUuid());
            if (invoice != null) {
                if (invoice.getInvoiceKind().equals(InvoiceKind.GLOBAL)) {
                    // The message depends on whether the global invoice holding this sale is
                    // already STAMPED or still in another state.
                    String msg = invoice.getStatus().equals(OperationStatus.STAMPED)
                            ? "Ya se encuentra timbrada dentro de una factura global"
                            : "Se encuentra en proceso de timbrado dentro de una factura global";
                    response.put(IS_SUCCESS, false);
                    response.put(MESSAGE, msg);
                    return response;
                }

                if (invoice.getStatus().equals(OperationStatus.STAMPED)) {
                    response.put(IS_SUCCESS, false);
                    response.put(MESSAGE, "Ya se encuentra facturada");
                    return response;
                }
            } else {
                invoice = invoiceService.createThirdPartieInvoice(operation, invoiceType, origin);
            }
        } else {
            invoice = invoiceService.createThirdPartieInvoice(operation, invoiceType, origin);
        }

        // Each attempt gets its own InvoiceRecord built from the invoice. The processor updates
        // the invoice in place and saves the record separately, keeping a history of attempts.
        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);
        xMLGeneratorController.buildThirdPartieXml(operation, xmlPath, optionals, invoice, invoiceRecord);

        // The file is looked up by the sale's UUID and creation date, not by the invoice UUID.
        String enconde = base64XML.encodeBase64XmlByFile(operation.getUuid().toString(),
                operation.getAudit().getCreatedOn(), xmlPath);

        if (StringUtils.isEmpty(enconde)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }

        if (StringUtils.isEmpty(enconde)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }

        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }

        Map<String, String> param = new HashMap<>();
        param.put("access_token", enterprise.getAccess_token());
        param.put("sucursal_id", enterprise.getSucursal());
        // The sale's UUID is the request id, so retries for the same sale reuse it even when a new
        // invoice was created.
        param.put("request_uuid", operation.getUuid().toString());
        response = invoiceRestService.stampInvoice(param, enconde);

        // Passing xmlPath makes the processor save the stamped XML under the invoice's UUID.
        return proccessThirdPartieInvoiceResponse(response, operation, xmlPath, invoice, invoiceRecord);
    }

    /**
     * In-memory third-party stamp. The reuse rule differs from the file variant: the last invoice
     * is reused only while it is CREATE or STAMPED_ERROR. Any other status, including STAMPED or a
     * global invoice, leads to a new invoice being created instead of a rejection.
     */
    public Map<String, Object> stampThirdPatieInvoice(Operation operation,
            InvoiceType invoiceType, Boolean optionals, OriginOperation origin) {
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = null;
        Enterprise enterprise = operation.getEnterprise();

        if (enterprise == null) {
            throw new IllegalStateException("The Operation entity should has field Enterprise");
        }

        response = operationItemService.validateStampItems(operation.obtainCurrentItems(), enterprise);
        if (!(Boolean) response.get(IS_SUCCESS)) {
            response.put(MESSAGE, (String) response.get("message"));
            return response;
        }

        if (invoiceService.hasInvoices(operation.getUuid())) {
            invoice = invoiceService.getLastInvoiceByOperationUuid(operation.getUuid());
            if (invoice == null || (invoice != null) && (!invoice.getStatus().equals(OperationStatus.CREATE)
                    && !invoice.getStatus().equals(OperationStatus.STAMPED_ERROR))) {
                invoice = invoiceService.createThirdPartieInvoice(operation, invoiceType, origin);
            }
        } else {
            invoice = invoiceService.createThirdPartieInvoice(operation, invoiceType, origin);
        }

        // The record's origin is set explicitly after creation, so it reflects this call's origin.
        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);    invoiceRecord.setOrigin(origin);
        Map<String, Object> xml = xMLGeneratorController.buildThirdPartieXml(operation, optionals, invoice,
                invoiceRecord);
        String encodeXML = (String) xml.get("encodeXML");

        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);

            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }

            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }

            Map<String, String> param = new HashMap<>();
            param.put("access_token", enterprise.getAccess_token());
            param.put("sucursal_id", enterprise.getSucursal());
            param.put("request_uuid", operation.getUuid().toString());
            response = invoiceRestService.stampInvoice(param, enconde);

            return proccessThirdPartieInvoiceResponse(response, operation, null, invoice, invoiceRecord);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo");
            return response;
        }
    }

    /**
     * Retries the stamp of an existing third-party invoice by id. It rejects invoices that are
     * STAMPED or CANCEL and operations that are missing, STAMPED, CANCEL or without an enterprise.
     * It applies the taxpayer code, CFDI use and optional business name from the request body,
     * then stamps from an in-memory XML.
     */
    public Map<String, Object> stampThirdPatieInvoiceById(Map<String, Object> body, UUID invoiceId, OriginOperation origin) {
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = invoiceService.get(invoiceId.toString());

        if (invoice == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, String.format("No se encontró factura con el Id: %s", invoiceId.toString()));
            return response;
        }

        if (invoice.getStatus().equals(OperationStatus.STAMPED)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "Ya se encuentra facturada.");
            return response;
        }

        if (invoice.getStatus().equals(OperationStatus.CANCEL)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La factura se encuentra cancelada");
            return response;
        }

        // The operation to stamp is resolved from the invoice, so body values apply to that
        // operation rather than to one named by the caller.
        Operation operation = invoiceService.getOperationToStampByInvoiceId(invoiceId);

        if (operation == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se encontró operación a facturar");
            return response;
        }

        if (operation.getStatus() == OperationStatus.STAMPED) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La venta se encuentra facturada!");
            return response;
        }

        if (operation.getStatus() == OperationStatus.CANCEL) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La venta se encuentra cancelada!");
            return response;
        }

        if (operation.getEnterprise() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La venta no esta relacionada a una empresa!");
            return response;
        }

        // Item validation runs against the operation's current items, after the status checks.
        response = operationItemService.validateStampItems(operation.obtainCurrentItems(), operation.getEnterprise());
        if (!(Boolean) response.get(IS_SUCCESS)) {
            response.put(MESSAGE, (String) response.get("message"));
            return response;
        }

        // optional turns true only when a valid business name is supplied. It is handed to the XML
        // builder as its optionals flag.
        Boolean optional = false;
        String taxPayerCodeId = (String) body.get("taxPayerCodeId");
        String cfdiUseId = (String) body.get("cfdiUseId");
        String strBusinessName = (String) body.get("businessName");

        Enterprise enterprise = operation.getEnterprise();
        // The taxpayer code is looked up within the operation's enterprise. An id not found there
        // fails the request.
        TaxPayerCode taxPayerCode = taxPayerCodeService.get(taxPayerCodeId, enterprise)
                .orElse(null);
        if (taxPayerCode == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se encontró el código de contribuyente");
            return response;
        }

        // When the business name validates, it overwrites the name on the taxpayer code entity.
        // proccessThirdPartieInvoiceResponse saves that entity on success, so the new name is
        // persisted only when the stamp succeeds.
        Map<String, Object> map = StringsUtils.validateVariables(strBusinessName, false, "Razón social");
        if ((Boolean) map.get("isValid")) {
            taxPayerCode.setBusinessName(strBusinessName);
            optional = true;
        }

        // An unknown or absent CFDI use id yields null, which is still set on the operation and
        // the invoice.
        UseCfdi useCfdi = useCfdiService.get(cfdiUseId)
                .orElse(null);

        operation.setTaxPayerCode(taxPayerCode);
        operation.setcUseCfdi(useCfdi);
        invoice.setcUseCfdi(useCfdi);

        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);    invoiceRecord.setOrigin(origin);
        Map<String, Object> xml = xMLGeneratorController.buildThirdPartieXml(operation, optional, invoice,
                invoiceRecord);
        String encodeXML = (String) xml.get("encodeXML");

        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);

            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }

            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE,
                        "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }

            Map<String, String> param = new HashMap<>();
            param.put("access_token", enterprise.getAccess_token());
            param.put("sucursal_id", enterprise.getSucursal());
            param.put("request_uuid", operation.getUuid().toString());

            response = invoiceRestService.stampInvoice(param, enconde);

            return proccessThirdPartieInvoiceResponse(response, operation, null, invoice, invoiceRecord);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo");
            return response;
        }
    }

    /**
     * Processor shared by the third-party, payment and multi-payment flows. It keeps an Invoice
     * and its InvoiceRecord in step: on success both get the same fiscal folio, status, code and
     * stamp date, and the invoice's earlier error is cleared. It then saves the taxpayer code and
     * catalog links, saves the operation, updates the invoice, saves the record, and propagates
     * the stamp to all operations tied to the invoice. The result also includes "operation".
     */
    private Map<String, Object> proccessThirdPartieInvoiceResponse(Map<String, Object> response, Operation operation, String path, Invoice invoice, InvoiceRecord invoiceRecord) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse fresponse = (FactureResponse) response.get("response");
        String msg = null;
        if (fresponse == null) {
            // "-1" marks a failure with no FactureResponse. Otherwise the service's own code is
            // stored with the error.
            return mapResponseError((String) response.get("msg"), "-1", operation, invoice, invoiceRecord);
        }

        if (!fresponse.isSucceed()) {
            return mapResponseError(
                    fresponse.getMessage(),
                    fresponse.getCode(),
                    operation,
                    invoice,
                    invoiceRecord);
        }
        for (ItemResult ir : fresponse.getResult().getItems()) {
            if (ir.isSucceed()) {
                if (ir.getError() != null && (!ir.getError().isEmpty())) {
                    return mapResponseError(
                            ir.getError(),
                            fresponse.getCode(),
                            operation,
                            invoice,
                            invoiceRecord);
                }

                String xmldecode = new String(base64XML.decodeBase64(ir.getEncode()));
                if (path != null) {
                    // Unlike the single-sale processor, the stamped file is named by the invoice's
                    // UUID and dated by the operation's creation date.
                    InvoiceFiles.saveStampedInvoice(
                            xmldecode,
                            invoice.getUuid().toString(),
                            path,
                            Extension.STAMPED_XML,
                            operation.getAudit().getCreatedOn()
                    );
                }

                // One timestamp is taken per item, so the invoice and its record carry identical
                // stamp dates.
                LocalDateTime stampDate = LocalDateTime.now();
                invoice.setFiscalFolio(ir.getUuid());
                invoice.setStatus(OperationStatus.STAMPED);
                invoice.setCode(fresponse.getCode());
                invoice.setStampDate(stampDate);
                invoice.setError(null);

                invoiceRecord.setFiscalFolio(ir.getUuid());
                invoiceRecord.setStatus(OperationStatus.STAMPED);
                invoiceRecord.setCode(fresponse.getCode());
                invoiceRecord.setStampDate(stampDate);

                // Credit operations keep their status. Other operations, such as the payment in
                // stampPayment, become STAMPED.
                if (!(operation instanceof Credit)) {
                    operation.setStatus(OperationStatus.STAMPED);
                }

                msg = ir.getMessage();
                LOGGER.info("Response Item message: " + msg);
            } else {
                return mapResponseError(
                        ir.getError(),
                        fresponse.getCode(),
                        operation,
                        invoice,
                        invoiceRecord);
            }
        }
        // Requires the operation to have a taxpayer code. Its owner is aligned with the
        // operation's before the code and its catalog links are saved.
        operation.getTaxPayerCode().setOwner(operation.getOwner());

        invoice.setVarCar32(operation.getTaxPayerCode().getCode());
        invoiceRecord.setVarCar32(operation.getTaxPayerCode().getCode());

        List<TaxpayerCodeCatalog> catalog = operation.getTaxPayerCode().getCatalog();
        taxPayerCodeService.save(operation.getTaxPayerCode());

        for (TaxpayerCodeCatalog taxpayerCodeCatalog : catalog) {
            manyToManyRelationshipService.save(taxpayerCodeCatalog);
        }

        // The taxpayer code is read from the saved operation and set on both the invoice and the
        // record, so they point at the persisted code.
        operation = operationService.save(operation);
        invoice.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceRecord.setTaxPayerCode(operation.getTaxPayerCode());

        // The invoice already exists, so it is updated. The record is a new row per attempt and is
        // saved.
        invoice = (Invoice) operationService.update(invoice);
        invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);

        // These service calls spread the invoice's values and the stamped flag to the operations
        // linked to the invoice. The returned row count is only logged.
        invoiceService.updateValuesOfInvoiceOperations(invoice);
        int rows = invoiceService.updateStampedStatusOnOperations(invoice.getUuid(), true);

        LOGGER.info("Rows: " + rows);
        result.put("msg", msg);
        result.put("invoice", invoice);
        result.put("invoiceRecord", invoiceRecord);
        result.put("operation", operation);
        result.put(IS_SUCCESS, Boolean.TRUE);

        return result;
    }

    /**
     * Error path for the third-party processor. The taxpayer code text survives in varCar32 on
     * both invoice and record while their entity links and the operation's link are cleared. The
     * existing invoice is updated, the record saved as a new attempt, and the operation saved.
     */
    private Map<String, Object> mapResponseError(
            String msg, String code, Operation op, Invoice invoice,
            InvoiceRecord invoiceRecord
    ) {
        Map<String, Object> result = new HashMap<>();
        invoice.setVarCar32(op.getTaxPayerCode().getCode());
        invoice.setTaxPayerCode(null);

        op.setTaxPayerCode(null);
        invoice.setStatus(OperationStatus.STAMPED_ERROR);
        invoice.setCode(code);
        invoice.setError(msg);

        // The record copies varCar32 from the invoice, which was filled just above from the
        // operation's taxpayer code.
        invoiceRecord.setVarCar32(invoice.getVarCar32());
        invoiceRecord.setTaxPayerCode(null);
        invoiceRecord.setStatus(OperationStatus.STAMPED_ERROR);
        invoiceRecord.setError(msg);
        invoiceRecord.setCode(code);

        invoice = (Invoice) operationService.update(invoice);
        invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);
        op = operationService.save(op);

        result.put(MESSAGE, msg);
        result.put("invoice", invoice);
        result.put("invoiceRecord", invoiceRecord);
        result.put(IS_SUCCESS, Boolean.FALSE);
        LOGGER.error(String.format("Response error: %s", msg));
        return result;
    }

    // Proceso por sucursal y fecha => ir por ventas y detalles de manera separada
    // respecto a la fecha
    public Map<String, Object> stampGlobalInvoice(SearchSaleDTO body, Boolean breakdownIeps, OriginOperation origin) {
        // Global invoice over a date range for one place. It collects that place's sales to stamp
        // for the range, creates a global invoice and its record, builds the XML in memory and
        // stamps it. The Invoice overload of proccessGlobalInvoiceResponse handles the answer.
        Map<String, Object> response = new HashMap<>();
        // The place UUID must match a place, since its enterprise is read on the next line.
        Place place = placeService.get(body.getPlaceUuid().toString())
                .orElse(null);
        Enterprise enterprise = place.getEnterprise();
        List<OperationDTO> operations = invoiceService.getSalesToStampByDays(body.getStartDate(), body.getEndDate(),
                body.getPlaceUuid());

        // An empty range returns a failure before any global invoice is created.
        if (operations.size() == 0) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No existen ventas para una factura global");
            return response;
        }

        List<TransferredTaxDTO> taxes = taxService.getConceptTransferredTaxesForGlobalInvoice(body);
        PaymentMethodDTO paymentMethodDTO = paymentMethodService.getPaymentMethodForGlobalInvoice(body);

        Invoice invoice = invoiceService.createGlobalInvoice(operations, place, origin);
        // The range is kept on both invoice and record as start-of-day timestamps. Example: an end
        // date is stored as 00:00 of that day.
        invoice.setVarDateTime1(body.getStartDate().atTime(LocalTime.MIN));
        invoice.setVarDateTime2(body.getEndDate().atTime(LocalTime.MIN));
        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);
        invoiceRecord.setVarDateTime1(body.getStartDate().atTime(LocalTime.MIN));
        invoiceRecord.setVarDateTime2(body.getEndDate().atTime(LocalTime.MIN));

        // Credentials are checked only after the global invoice and record have been created.
        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }

        // The builder's result map becomes response, so a later encoding failure returns that map
        // with its XML entries alongside IS_SUCCESS and MESSAGE.
        response = xMLGeneratorController.buildGlobalXml(operations, place, taxes, paymentMethodDTO,
                false, invoice, invoiceRecord);

        String encodeXML = (String) response.get("encodeXML");
        Map<String, String> map = new HashMap<>();
        map.put("access_token", enterprise.getAccess_token());
        map.put("sucursal_id", enterprise.getSucursal());
        // The request id is the new global invoice's UUID, not a cash out's.
        map.put("request_uuid", invoice.getUuid().toString());
        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);

            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }

            response = invoiceRestService.stampInvoice(map, enconde);
            return proccessGlobalInvoiceResponse(response, invoice, null, invoiceRecord);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
    }

    /**
     * Retries the stamp of an existing global invoice. Sales, taxes and payment method are all
     * read through the invoice id, and the new record copies the invoice's date range. The answer
     * goes to the Invoice overload of proccessGlobalInvoiceResponse.
     */
    public Map<String, Object> stampGlobalInvoiceById(UUID invoiceId, OriginOperation origin) {
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = invoiceService.get(invoiceId.toString());

        if (invoice == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, String.format("No se encontró factura con el Id: %s", invoiceId.toString()));
            return response;
        }

        // If none of the invoice's sales remain to stamp, the method fails without creating a
        // record.
        List<OperationDTO> operations = invoiceService.getSalesToStampByInvoice(invoice.getUuid());
        if (operations.size() == 0) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No existen ventas para una factura global");
            return response;
        }

        List<TransferredTaxDTO> taxes = taxService.getConceptTransferredTaxesByInvoice(invoice.getUuid());
        PaymentMethodDTO paymentMethodDTO = paymentMethodService.getPaymentMethodByInvoice(invoiceId);

        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);
        invoiceRecord.setOrigin(origin);
        invoiceRecord.setVarDateTime1(invoice.getVarDateTime1());
        invoiceRecord.setVarDateTime2(invoice.getVarDateTime2());

        // Enterprise and place come from the stored invoice rather than from the sales.
        Enterprise enterprise = invoice.getEnterprise();
        Place place = invoice.getPlace();

        if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
            return response;
        }

        // As in the range variant, the builder map replaces response and is what a later encoding
        // failure returns.
        response = xMLGeneratorController.buildGlobalXml(operations, place, taxes, paymentMethodDTO,
                false, invoice, invoiceRecord);

        String encodeXML = (String) response.get("encodeXML");
        Map<String, String> map = new HashMap<>();
        map.put("access_token", enterprise.getAccess_token());
        map.put("sucursal_id", enterprise.getSucursal());
        map.put("request_uuid", invoice.getUuid().toString());

        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);

            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }

            response = invoiceRestService.stampInvoice(map, enconde);
            return proccessGlobalInvoiceResponse(response, invoice, null, invoiceRecord);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
    }

    /**
     * Processor for global invoices that have an InvoiceRecord. It uses the same three failure
     * levels as the other processors, with "-1" when there is no FactureResponse. On success it
     * stamps invoice and record with one folio, code and timestamp, updates the invoice, saves the
     * record, and propagates the values and stamped flag to the invoice's operations.
     */
    private Map<String, Object> proccessGlobalInvoiceResponse(Map<String, Object> response, Invoice invoice,
            String path, InvoiceRecord invoiceRecord) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse fresponse = (FactureResponse) response.get("response");
        String msg = null;

        if (fresponse == null) {
            return mapResponseError((String) response.get("msg"),
                    "-1", invoiceRecord, invoice);
        }

        if (!fresponse.isSucceed()) {
            return mapResponseError(
                    fresponse.getMessage(),
                    fresponse.getCode(),
                    invoiceRecord, invoice
            );
        }
        for (ItemResult ir : fresponse.getResult().getItems()) {
            if (ir.isSucceed()) {
                if (ir.getError() != null && !ir.getError().isEmpty()) {
                    return mapResponseError(
                            ir.getError(),
                            fresponse.getCode(),
                            invoiceRecord, invoice
                    );
                }

                String xmldecode = new String(base64XML.decodeBase64(ir.getEncode()));
                if (path != null) {
                    // The file is named by the invoice UUID and dated by the invoice's own
                    // creation date. All current callers pass a null path, so this branch is
                    // skipped for them.
                    InvoiceFiles.saveStampedInvoice(
                            xmldecode,
                            invoice.getUuid().toString(),
                            path,
                            Extension.STAMPED_XML,
                            invoice.getAudit().getCreatedOn()
                    );
                }

                LocalDateTime stampDate = LocalDateTime.now();
                invoice.setFiscalFolio(ir.getUuid());
                invoice.setStatus(OperationStatus.STAMPED);
                invoice.setCode(fresponse.getCode());
                invoice.setStampDate(stampDate);
                invoice.setError(null);

                invoiceRecord.setFiscalFolio(ir.getUuid());
                invoiceRecord.setStatus(OperationStatus.STAMPED);
                invoiceRecord.setCode(fresponse.getCode());
                invoiceRecord.setStampDate(stampDate);

                msg = ir.getMessage();
                LOGGER.info("Response Item message: " + msg);
            } else {
                return mapResponseError(
                        ir.getError(),
                        fresponse.getCode(),
                        invoiceRecord, invoice
                );
            }
        }

        invoice = (Invoice) operationService.update(invoice);
        invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);

        invoiceService.updateValuesOfInvoiceOperations(invoice);
        invoiceService.updateStampedStatusOnOperations(invoice.getUuid(), true);

        result.put("invoiceRecord", invoiceRecord);
        result.put("invoice", invoice);
        result.put(IS_SUCCESS, Boolean.TRUE);
        result.put(MESSAGE, msg);
        return result;
    }

    /**
     * Error path for global invoices and credit notes. Invoice and record both get STAMPED_ERROR
     * with the message and code. Both are saved (record first, then invoice), and no operation is
     * touched.
     */
    private Map<String, Object> mapResponseError(
            String msg, String code, InvoiceRecord invoiceRecord,
            Invoice invoice
    ) {
        Map<String, Object> result = new HashMap<>();
        invoice.setStatus(OperationStatus.STAMPED_ERROR);
        invoice.setCode(code);
        invoice.setError(msg);

        invoiceRecord.setStatus(OperationStatus.STAMPED_ERROR);
        invoiceRecord.setError(msg);
        invoiceRecord.setCode(code);

        invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);
        invoice = (Invoice) operationService.save(invoice);

        result.put("invoice", invoice);
        result.put("invoiceRecord", invoiceRecord);
        result.put(MESSAGE, msg);
        result.put(IS_SUCCESS, Boolean.FALSE);
        LOGGER.error("Response error: " + msg);
        return result;
    }

    // Pago
    public Map<String, Object> stampPayment(Operation abonoR,
            Operation credit, Boolean optionals) {
        // Payment complement for one credit payment. It rejects a payment whose last P-type
        // invoice is past CREATE, STAMPED_ERROR or STAMPED_CANCEL, and requires the credit's last
        // invoice to be STAMPED and not PUE. It checks that the earlier partiality was stamped,
        // reuses or creates the payment invoice, and stamps through the third-party processor.
        Enterprise enterprise = abonoR.getEnterprise();
        Map<String, Object> response = new HashMap<>();
        Invoice invoiceBefore = new Invoice();
        invoiceBefore.setUuid(UUID.randomUUID());

        // Only invoices with receipt type P count as this payment's complement. A complement left
        // in CREATE, STAMPED_ERROR or STAMPED_CANCEL is reused below instead of blocking.
        Invoice lastPaymentInvoice = invoiceService.getLastInvoiceByOperationUuidAndReceiptType(abonoR.getUuid(), CTipoDeComprobante.P);
        if (lastPaymentInvoice != null && (!lastPaymentInvoice.getStatus().equals(OperationStatus.STAMPED_ERROR)
                && !lastPaymentInvoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)
                && !lastPaymentInvoice.getStatus().equals(OperationStatus.CREATE))) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "Abono timbrado anteriormente");
            return response;
        }

        operationService.getPaidsForOperation(credit);
        invoiceService.getStampedCreditPaymentsInvoices(credit.getUuid());
        Invoice creditInvoice = invoiceService.getLastInvoiceByOperationUuid(credit.getUuid());
        if (creditInvoice == null) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No existe la factura PPD para este credito");
            return response;
        }

        if (!creditInvoice.getStatus().equals(OperationStatus.STAMPED)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La factura PPD tiene un estado diferente a \"Timbrado\"");
            return response;
        }

        if (creditInvoice.getInvoiceType().equals(InvoiceType.PUE)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "La factura del credito es de tipo PUE, no se puede generar un complemento de pago.");
            return response;
        }

        // The first reference returned for the credit and this payment's partiality names an
        // earlier payment. Its last invoice must exist and be past CREATE, STAMPED_ERROR and
        // STAMPED_CANCEL, or the request fails naming that payment. A null or empty list skips the
        // check.
        List<OperationReferences> partialities = paymentService.previousPartialityInvoice(credit.getUuid(),
                abonoR.getPartiality());
        if (Objects.nonNull(partialities)) {
            if (!partialities.isEmpty()) {
                Invoice lastInvoice = invoiceService.getLastInvoiceByOperationCreditSalePaymentUuid(partialities.get(0).getReferencesTo().getUuid());

                if (lastInvoice == null || (lastInvoice.getStatus().equals(OperationStatus.STAMPED_ERROR)
                        || lastInvoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)
                        || lastInvoice.getStatus().equals(OperationStatus.CREATE))) {
                    response.put(IS_SUCCESS, Boolean.FALSE);
                    response.put(MESSAGE, "Hay parcialidades anteriores que aun no son facturadas, facture el abono con id: " + partialities.get(0).getReferencesTo().getUuid());
                    return response;
                }
            }
        }
        // Procedemos con el timbrado.
        abonoR.setTaxPayerCode(credit.getTaxPayerCode());

        // A new payment invoice is created only when none exists. Otherwise the earlier attempt is
        // stamped again under its existing identity.
        if (lastPaymentInvoice == null) {
            lastPaymentInvoice = invoiceService.createPaymentInvoice(abonoR, OriginOperation.WEB);
        }

        // The record takes its taxpayer code from the payment invoice, not from abonoR.
        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(lastPaymentInvoice);
        invoiceRecord.setTaxPayerCode(lastPaymentInvoice.getTaxPayerCode());

        // The trailing 0 is passed as is to the XML builder, together with the credit's invoice
        // and the payment invoice being stamped.
        Map<String, Object> xml = xMLGeneratorController.buildPago(abonoR, "C:\\Users\\posuser\\Documents",
                creditInvoice, lastPaymentInvoice, invoiceRecord, 0);
        String encodeXML = (String) xml.get("encodeXML");

        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);
            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }

            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }

            Map<String, String> param = new HashMap<>();
            param.put("access_token", enterprise.getAccess_token());
            param.put("sucursal_id", enterprise.getSucursal());
            // The payment's UUID is the request id, so retries for the same payment share it.
            param.put("request_uuid", abonoR.getUuid().toString());
            response = invoiceRestService.stampInvoice(param, enconde);

            // The third-party processor marks abonoR STAMPED on success and saves its taxpayer
            // code, inherited from the credit above.
            return proccessThirdPartieInvoiceResponse(response, abonoR, null, lastPaymentInvoice, invoiceRecord);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }
    }

    /**
     * One complement for a payment split into several credit payments. Each part must belong to a
     * credit whose last invoice is STAMPED and not PUE, and whose earlier partiality is stamped.
     * Parts already stamped are skipped, and the remaining ones share one new payment invoice
     * stamped in a single request.
     */
    public Map<String, Object> stampMultiPayment(UUID payment) {
        // The placeholder is replaced by each part's enterprise in turn, so the last part's
        // enterprise supplies the credentials.
        Enterprise enterprise = new Enterprise();
        Payment p = paymentService.getPayment(payment);
        Map<String, Object> response = new HashMap<>();
        List<CreditSalePayment> listToInvoice = new ArrayList<CreditSalePayment>();
        HashMap<UUID, Invoice> abonosCreditInvoice = new HashMap<UUID, Invoice>();

        for (CreditSalePayment csp : p.getPayments()) {
            enterprise = csp.getEnterprise();
            csp.getReferencesFrom();
            // Only the first credit returned for a part is used. A part with no credit ends the
            // loop with a failure.
            List<Credit> creditl = creditService.getCreditByPayment(csp);

            if (creditl != null && !creditl.isEmpty()) {
                Credit credit = creditl.get(0);
                Invoice creditInvoice = invoiceService.getLastInvoiceByOperationUuid(credit.getUuid());
                if (creditInvoice == null) {
                    response.put(IS_SUCCESS, Boolean.FALSE);
                    response.put(MESSAGE, "No existe la factura PPD para el credito con folio " + credit.getFolio());
                    return response;
                }

                if (!creditInvoice.getStatus().equals(OperationStatus.STAMPED)) {
                    response.put(IS_SUCCESS, Boolean.FALSE);
                    response.put(MESSAGE, "La factura PPD tiene un estado diferente a \"Timbrado\"");
                    return response;
                }

                if (creditInvoice.getInvoiceType().equals(InvoiceType.PUE)) {
                    response.put(IS_SUCCESS, Boolean.FALSE);
                    response.put(MESSAGE, "La factura del credito es de tipo PUE, no se puede generar un complemento de pago.");
                    return response;
                }

                // Validamos si las parcialidades anteriores están facturadas, si no, tirar
                // error indicando el abono pendiente
                Invoice invoiceBefore = new Invoice();
                invoiceBefore.setUuid(UUID.randomUUID());

                // A part whose last invoice is past CREATE, STAMPED_ERROR and STAMPED_CANCEL is
                // skipped instead of failing the whole payment.
                Invoice lastPaymentInvoice = invoiceService.getLastInvoiceByOperationCreditSalePaymentUuid(csp.getUuid());
                if (lastPaymentInvoice != null && (!lastPaymentInvoice.getStatus().equals(OperationStatus.STAMPED_ERROR)
                        && !lastPaymentInvoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)
                        && !lastPaymentInvoice.getStatus().equals(OperationStatus.CREATE))) {
                    continue; // abono ya facturado, se omite
                }

                // Same earlier-partiality rule as stampPayment, applied per part. One unstamped
                // earlier payment fails the whole request and names that payment.
                List<OperationReferences> partialities = paymentService.previousPartialityInvoice(credit.getUuid(),
                        csp.getPartiality());
                if (Objects.nonNull(partialities)) {
                    if (!partialities.isEmpty()) {
                        Invoice lastInvoice = invoiceService
                                .getLastInvoiceByOperationCreditSalePaymentUuid(partialities.get(0).getReferencesTo().getUuid());

                        if (lastInvoice == null || (lastInvoice.getStatus().equals(OperationStatus.STAMPED_ERROR)
                                || lastInvoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)
                                || lastInvoice.getStatus().equals(OperationStatus.CREATE))) {
                            response.put(IS_SUCCESS, Boolean.FALSE);
                            response.put(MESSAGE, "Hay parcialidades anteriores que aun no son facturadas, facture el abono con id: "
                                    + partialities.get(0).getReferencesTo().getUuid());
                            return response;
                        }
                    }
                }
                // Procedemos con el timbrado.
                csp.setTaxPayerCode(credit.getTaxPayerCode());
                // Each pending part is mapped to its credit's invoice, so the multi-payment XML
                // can reference the right related document per part.
                abonosCreditInvoice.put(csp.getUuid(), creditInvoice);
                listToInvoice.add(csp);
                continue;
            }
            // Reached only when no credit is found for the part.
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se encontró un crpedito asociado a este pago");
            return response;
        }

        if (listToInvoice.isEmpty() || Objects.isNull(listToInvoice)) {
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No hay abonos pendientes de complemento de pago");
            return response;
        }

        Invoice newSharedInvoice = null;
        // The shared invoice is created from the first pending part.
        newSharedInvoice = invoiceService.createPaymentInvoice(listToInvoice.get(0), OriginOperation.WEB);

        InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(newSharedInvoice);
        invoiceRecord.setTaxPayerCode(newSharedInvoice.getTaxPayerCode());

        CreditSalePayment cx = null;
        // Relaciona los demás abonos con la factura compartida
        for (int i = 1; i < listToInvoice.size(); i++) {
            // Each remaining part is linked to the shared invoice through an OperationReferences
            // entry. Example: with three pending parts, parts 2 and 3 get references and part 1
            // owns the invoice.
            cx = listToInvoice.get(i);
            OperationReferences referencesTo = new OperationReferences(cx, newSharedInvoice);
            operationReferencesService.saveOperationReferences(cx, referencesTo);
        }

        Map<String, Object> xml = xMLGeneratorController.buildMultiPago(listToInvoice, "C:\\Users\\posuser\\Documents",
                abonosCreditInvoice, newSharedInvoice, invoiceRecord);

        String encodeXML = (String) xml.get("encodeXML");
        try {
            String enconde = base64XML.encodeBase64XmlByString(encodeXML);
            if (StringUtils.isEmpty(enconde)) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }
            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }
            Map<String, String> param = new HashMap<>();
            param.put("access_token", enterprise.getAccess_token());
            param.put("sucursal_id", enterprise.getSucursal());
            // The Payment's UUID, not any part's, identifies the request.
            param.put("request_uuid", p.getUuid().toString());
            response = invoiceRestService.stampInvoice(param, enconde);
            // Only the first part passes through the processor, so only it is saved with its new
            // status and taxpayer code there.
            response = proccessThirdPartieInvoiceResponse(response, listToInvoice.get(0), null, newSharedInvoice,
                    invoiceRecord);

            // The error path returns no "operation" entry
            Operation o3 = (Operation) response.get("operation");
            // The remaining parts copy the outcome onto their objects here: the stamped flag
            // always, and status and taxpayer code only when a success result carried the
            // operation.
            for (int i = 1; i < listToInvoice.size(); i++) {
                CreditSalePayment cs = listToInvoice.get(i);
                cs.setIsStamped((Boolean) response.get(IS_SUCCESS));
                if (o3 != null) {
                    cs.setStatus(o3.getStatus());
                    cs.setTaxPayerCode(o3.getTaxPayerCode());
                }
            }

            return response;
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            response.put(IS_SUCCESS, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
            return response;
        }

    }

    /**
     * ***********************************************************************************************
     *
     * Method creates a credit note for a third party invoice from an original sale.
     *
     * @param sale Original operation that generated the invoice which the credit
     * note is asociated.
     * @param body Operation for which sotores the receipt body and asociated
     * entities for credit note.
     * @param path Where credit note xmls files are saved. (Aprobados y
     * Timbrados).
     * @param breakdownIeps Used to identify IEPS on third party invoice xml
     * generation process.
     * @param origin The service where operation is invoked. (App - mobile, web).
     *
     * @return Map containing succeed value, message and the stamped invoice
     * after process.
     * ***********************************************************************************************
     */
    public Map<String, Object> createNoteCreditInvoice(Operation sale, Operation body, String path,
            Boolean breakdownIeps, OriginOperation origin) {
        // The comments below trace the steps of the credit-note flow described above.
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = null;
        Invoice creditNote = null;
        Enterprise enterprise = sale.getEnterprise();

        if (enterprise == null) {
            throw new IllegalStateException("The Operation entity should has field Enterprise");
        }

        // The note's own items, taken from body, are validated rather than the sale's.
        response = operationItemService.validateStampItems(body.getItems(), enterprise);
        if (!(Boolean) response.get(IS_SUCCESS)) {
            response.put(MESSAGE, (String) response.get("message"));
            return response;
        }

        // All work happens only when the sale has invoices. Otherwise the method falls through to
        // the failure at the end.
        if (invoiceService.hasInvoices(sale.getUuid())) {
            invoice = invoiceService.getLastInvoiceByOperationUuid(sale.getUuid());
            if (invoice == null) {
                response.put(IS_SUCCESS, false);
                response.put(MESSAGE, String.format("La venta %s no tiene facturas relacionadas", sale.getFolio()));
                return response;
            }

            creditNote = invoiceService.getCreditNoteByOperation(sale.getUuid());

            // With && binding tighter than ||, this reads as null or (not CREATE and not
            // STAMPED_ERROR). A note left in CREATE or STAMPED_ERROR is reused; anything else,
            // including STAMPED, leads to a new note built from the sale's last invoice.
            if (creditNote == null
                    || (!creditNote.getStatus().equals(OperationStatus.CREATE))
                    && (!creditNote.getStatus().equals(OperationStatus.STAMPED_ERROR))) {
                creditNote = invoiceService.createCreditNoteInvoice(invoice, sale, origin);
            }

            // Reset method of payment.
            String wayToPay = "";
            // Payment descriptions in body are summed per payment method, so several entries of
            // one method count as one total.
            Map<PaymentMethod, Double> paymentsByType = body.getPaymentMethodsDescriptions().stream().collect(
                    Collectors.groupingBy(PaymentMethodsDescription::getPaymentMethod,
                            Collectors.summingDouble(payment
                                    -> payment.getAmount().doubleValue()
                            )
                    )
            );

            Double cero = 0.0;
            // Picks the method with the largest positive total as wayToPay. Because the comparison
            // is strict, a tie keeps the first one met in map order. Example: cash 30 and card 70
            // select card's SAT code; if every total is zero or negative, wayToPay stays empty.
            for (Map.Entry<PaymentMethod, Double> element : paymentsByType.entrySet()) {
                LOGGER.info("Key: " + element.getKey().getName() + " : value -> " + element.getValue().toString());
                int res = Double.compare(element.getValue(), cero);
                if (res > 0) {
                    wayToPay = element.getKey().getSatCode();
                    cero = element.getValue();
                }
            }
            creditNote.setWayToPay(wayToPay);

            // The note is related only to the sale's last invoice, through that invoice's fiscal
            // folio.
            List<String> relatedCfdi = new ArrayList<>();
            relatedCfdi.add(invoice.getFiscalFolio());

            // The record describes this attempt: taxpayer code and varCar32 from the original
            // invoice, the chosen way to pay, receipt type E, and the note's items from body.
            InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(creditNote);
            invoiceRecord.setOrigin(origin);
            invoiceRecord.setTaxPayerCode(invoice.getTaxPayerCode());
            invoiceRecord.setVarCar32(invoice.getVarCar32());
            invoiceRecord.setWayToPay(wayToPay);
            invoiceRecord.setReceiptType(CTipoDeComprobante.E);
            invoiceRecord.setItems(body.getItems());

            // The record's items get fresh UUIDs and are re-parented to the record, so they can be
            // stored as the record's own lines.
            for (OperationItem recordItem : invoiceRecord.getItems()) {
                recordItem.setUuid(UUID.randomUUID());
                recordItem.setOperation(invoiceRecord);
            }

            // Credentials are checked after the note and record are prepared, but before the XML
            // is built.
            if (enterprise.getAccess_token() == null || enterprise.getSucursal() == null) {
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "La empresa no tiene las variables  de contacto con el pack (Accesstoken, Sucursal)");
                return response;
            }

            Map<String, Object> xml = xMLGeneratorController.buildCrediteNoteInvoiceXml(creditNote, invoiceRecord,
                    false, path, breakdownIeps, relatedCfdi);

            Map<String, String> map = new HashMap<>();
            map.put("access_token", enterprise.getAccess_token());
            map.put("sucursal_id", enterprise.getSucursal());
            // The note's UUID is the request id, so retries that reuse the note share it.
            map.put("request_uuid", creditNote.getUuid().toString());

            String encodeXML = (String) xml.get("encodeXML");
            try {
                String enconde = base64XML.encodeBase64XmlByString(encodeXML);

                if (StringUtils.isEmpty(enconde)) {
                    response.put(IS_SUCCESS, Boolean.FALSE);
                    response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                    return response;
                }

                response = invoiceRestService.stampInvoice(map, enconde);
                // No path is passed to the processor, so it saves no stamped XML.
                return proccessCreditNoteInvoiceResponse(response, creditNote, invoiceRecord);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
                response.put(IS_SUCCESS, Boolean.FALSE);
                response.put(MESSAGE, "No se pudo codificar el archivo, es posible que no exista.");
                return response;
            }
        }

        // Reached when the sale has no invoices at all.
        response.put(IS_SUCCESS, false);
        response.put(MESSAGE, String.format("La venta %s no tiene facturas relacionadas", sale.getFolio()));
        return response;
    }

    /**
     * ***********************************************************************************************
     *
     * Method for processing timbrado web service response.
     *
     * @param response Response from timbrado web service. Serves as a map which
     * contains the response objects and exceptions responses.
     * @param invoice Credit note which caconatins all the necessary fields.
     * @param invoiceRecord Record of the credit note stamping attempt.
     *
     * @return Map which contains the process result, message, the credit note
     * and its record.
     * ***********************************************************************************************
     */
    private Map<String, Object> proccessCreditNoteInvoiceResponse(Map<String, Object> response, Invoice invoice,
            InvoiceRecord invoiceRecord) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse fresponse = (FactureResponse) response.get("response");
        String msg = null;

        // "-1" marks a missing FactureResponse, as in the other processors. The
        // Invoice/InvoiceRecord error overload then saves both as STAMPED_ERROR.
        if (fresponse == null) {
            return mapResponseError((String) response.get("msg"),
                    "-1", invoiceRecord, invoice);
        }

        if (!fresponse.isSucceed()) {
            return mapResponseError(
                    fresponse.getMessage(),
                    fresponse.getCode(),
                    invoiceRecord, invoice
            );
        }
        for (ItemResult ir : fresponse.getResult().getItems()) {
            if (ir.isSucceed()) {
                if (ir.getError() != null && !ir.getError().isEmpty()) {
                    return mapResponseError(
                            ir.getError(),
                            fresponse.getCode(),
                            invoiceRecord, invoice
                    );
                }

                // The note and its record share the fiscal folio, code and timestamp of the
                // succeeding item.
                LocalDateTime stampDate = LocalDateTime.now();
                invoice.setFiscalFolio(ir.getUuid());
                invoice.setStatus(OperationStatus.STAMPED);
                invoice.setCode(fresponse.getCode());
                invoice.setStampDate(stampDate);
                invoice.setError(null);

                invoiceRecord.setFiscalFolio(ir.getUuid());
                invoiceRecord.setStatus(OperationStatus.STAMPED);
                invoiceRecord.setCode(fresponse.getCode());
                invoiceRecord.setStampDate(stampDate);

                msg = ir.getMessage();
                LOGGER.info("Response Item message: " + msg);
            } else {
                return mapResponseError(
                        ir.getError(),
                        fresponse.getCode(),
                        invoiceRecord, invoice
                );
            }
        }

        // A new timestamp taken after the loop replaces the per-item one on both note and record,
        // and is the value that gets saved.
        LocalDateTime stampDate = LocalDateTime.now();
        invoice.setStampDate(stampDate);
        invoiceRecord.setStampDate(stampDate);

        // The note already exists and is updated. The record is saved as a new row before its
        // items are copied.
        invoice = (Invoice) operationService.update(invoice);
        invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);

        // Copy record items to the credit note
        List<OperationItem> items = new ArrayList<OperationItem>();
        OperationItem invoiceItem;
        for (OperationItem recordItem : invoiceRecord.getItems()) {
            invoiceItem = new OperationItem();
            try {
                // commons-beanutils copies from recordItem (second argument) into invoiceItem
                // (first). Each copy then gets its own UUID and is re-parented to the note,
                // leaving the record's items untouched.
                BeanUtils.copyProperties(invoiceItem, recordItem);
                invoiceItem.setUuid(UUID.randomUUID());
                invoiceItem.setOperation(invoice);
                items.add(invoiceItem);
            } catch (IllegalAccessException | InvocationTargetException e1) {
                LOGGER.debug(e1.getMessage());
                e1.printStackTrace();
            }
        }
        // The copies are appended to the note's existing items, and the note is updated a second
        // time so they are persisted.
        invoice.getItems().addAll(items);
        invoice = (Invoice) operationService.update(invoice);

        result.put("msg", msg);
        result.put("invoice", invoice);
        result.put("invoiceRecord", invoiceRecord);
        result.put(IS_SUCCESS, Boolean.TRUE);

        return result;
    }

}
