/*
 * Builds version 3.3 Comprobante documents from sales data and marshals them with JAXB, either
 * into an XML file under a path derived from a date or into a string returned under the
 * "encodeXML" key. Public builders cover single-sale income invoices, third-party invoices, global
 * invoices over many operations, credit notes, and payment receipts carrying a Pagos complement.
 * Each builder works out discount, subtotal and total with the private helpers, then fills the
 * header, emitter, receiver, concepts and taxes. It also writes the same amounts back onto the
 * caller's Invoice and, where one is passed, InvoiceRecord, so callers read the results from those
 * entities. Folios come either from FolioService or from an Invoice that already carries one, and
 * must have the form serie-folio. A per-call breakdown flag decides whether IEPS is broken out as
 * its own tax or folded into concept amounts, and every helper in a call receives the same flag.
 */
package io.tellevan.UltimatePOS.sat.jaxb.controller;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentMethodDTO;
import io.tellevan.UltimatePOS.domain.dto.TransferredTaxDTO;
import io.tellevan.UltimatePOS.invoice.Extension;
import io.tellevan.UltimatePOS.invoice.InvoiceFile;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.jaxb.CMetodoPago;
import io.tellevan.UltimatePOS.sat.jaxb.CMoneda;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoFactor;
import io.tellevan.UltimatePOS.sat.jaxb.CUsoCFDI;
import io.tellevan.UltimatePOS.sat.jaxb.Comprobante;
import io.tellevan.UltimatePOS.sat.jaxb.ObjectFactory;
import io.tellevan.UltimatePOS.sat.jaxb.pagos.Pagos;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose services arrive through setter injection, so both setters must have run
 * before any builder that consumes a folio or looks up the general public client.
 */
@Component
public class XMLGeneratorController {

    private final static Logger LOGGER = LoggerFactory.getLogger(XMLGeneratorController.class);
    /**
     * Impuesto code written on every IVA traslado; it is also the value that selects the IVA
     * branch in the item-based traslado builder.
     */
    private final static String IVA_TAX = "002";
    /**
     * Impuesto code written on IEPS traslados; in the DTO-based builders any tax type other than
     * "IVA" is written with this code.
     */
    private final static String IEPS_TAX = "003";
    private final static String SAT_VERSION = "3.3";
    private final static String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv33.xsd";
    private final static String ENCODING = "UTF-8";
    /**
     * Sentinel rate meaning an item carries no tax of that kind. It is compared with equals, which
     * for BigDecimal also compares scale, so only a rate stored with six decimals matches it.
     */
    private final static BigDecimal NEGATIVE_VALUE = new BigDecimal("-1.000000");
    /**
     * Product code for each concept of a global income invoice; credit notes over operations use
     * INVOICE_SERVICE_CODE instead.
     */
    private final static String GLOBAL_PRODUCT_CODE = "01010101";
    private final static String INVOICE_SERVICE_CODE = "84111506";
    private final static String GLOBAL_UNIT_CODE = "ACT";
    private final static String GLOBAL_DESCRIPTION = "Venta";

    /**
     * Constants for the single zero-valued concept that every payment receipt carries.
     */
    private final static String CLAVE_PROD_SERV_CONCEPTO_PAGO = "84111506";
    private final static String CLAVE_UNIDAD_CONCEPTO_PAGO = "ACT";
    private final static String DESC_CONCEPTO_PAGO = "Pago";
    private final static String VERISON_PAGOS = "1.0";


    /**
     * Scale for header amounts computed from items: subtotal, total and discount.
     */
    private static int SCALE_TOTAL = 2;
    /**
     * Scale for concept-level values: unit value, import, discount, and traslado base and import.
     */
    private static int SCALE_MATH = 6;

    /**
     * Shared JAXB factory; it only creates fresh element objects and keeps no per-document state.
     */
    private ObjectFactory objectFactory = new ObjectFactory();
    private FolioService folioService;
    private ClientService clientService;

    @Autowired
    public void setFolioService(FolioService folioService) {
        this.folioService = folioService;
    }

    @Autowired
    public void setClientService(ClientService clientService) {
        this.clientService = clientService;
    }

    /**
     * Creates an XML file for a ticket with the information specified in the
     * Operation.
     */
    public Map<String, Object> buildXml(Operation operation, String path, InvoiceType invoiceType, Boolean optionals, Invoice invoiceLocal) {
        // The returned map stays empty in this variant; the XML ends up only in the file written
        // by marshaller.
        Map<String, Object> response = new HashMap<>();
        Comprobante invoice = objectFactory.createComprobante();
        // The items from obtainCurrentItems drive every amount and concept below, and items whose
        // getPrice() is false are skipped by all helpers.
        List<OperationItem> items = operation.obtainCurrentItems();
        // The receiver's flag decides whether IEPS appears as separate traslados (true) or is
        // added into concept amounts and the subtotal (false).
        Boolean isBreakdownIepss = operation.getReceiver().getBreakdownIepss();
        // The subtotal is gross of discount: each item's positive discount is added back, and the
        // summed discount is subtracted once from the total. Example: an item with base 90.00,
        // discount 10.00 and IVA 14.40 gives subtotal 100.00 and total 100.00 + 14.40 − 10.00 =
        // 104.40.
        BigDecimal discount = getDiscountSingleInvoice(items);
        BigDecimal subTotal = getSubtotalSingleInvoice(items, isBreakdownIepss);
        BigDecimal total = getTotalSingleInvoice(items, subTotal, isBreakdownIepss);
        // A zero discount becomes null, so the Descuento attribute is left out rather than written
        // as 0, and the same null is stored on invoiceLocal.
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        String folio = "";
        // PPD invoices draw from their own folio sequence; both sequences use the place of the
        // operation's register and the operation's creation time.
        if (InvoiceType.PPD.compareTo(invoiceType) == 0) {
            folio = this.folioService.consumeFolioStamp(operation.getRegister().getPlace(), TypeFolio.PPD_SINGLE_INVOICE, operation.getAudit().getCreatedOn());
        } else {
            folio = this.folioService.consumeFolioStamp(operation.getRegister().getPlace(), TypeFolio.SINGLE_INVOICE, operation.getAudit().getCreatedOn());
        }
        // The folio must contain a hyphen. The part before the first hyphen becomes Serie and the
        // next part becomes Folio, so "A-123" gives Serie "A" and Folio "123". A folio without a
        // hyphen makes arr[1] throw ArrayIndexOutOfBoundsException.
        String[] arr = folio.split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        // Fecha is the current local time, not the time of the operation.
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setMoneda(CMoneda.MXN);
        // PPD invoices get the fixed FormaPago "99"; PUE invoices take the payment method with the
        // largest summed amount from getTypeOfPayment.
        if (InvoiceType.PPD.compareTo(invoiceType) == 0) {
            invoice.setMetodoPago(CMetodoPago.PPD);
            invoice.setFormaPago("99");
        } else {
            invoice.setMetodoPago(CMetodoPago.PUE);
            invoice.setFormaPago(getTypeOfPayment(operation));
        }
        // LugarExpedicion is the postal code of the register's place.
        invoice.setLugarExpedicion(operation.getRegister().getPlace().getDirection().getPostalCode());
        invoice.setSubTotal(subTotal);
        invoice.setDescuento(discount);
        invoice.setTotal(total);
        // The same subtotal, discount and total are copied onto the local Invoice, so its stored
        // amounts match the XML.
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceLocal.setFolio(folio);
        invoiceLocal.setInvoiceType(invoiceType);
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(invoice.getFormaPago());
        // In this variant varCar32 holds the receiver's tax payer code string.
        invoiceLocal.setVarCar32(operation.getTaxPayerCode().getCode());
        invoice.setEmisor(getDataForEmisor(operation.getEnterprise()));
        // The CFDI use falls back to G_03 when the operation has none; optionals controls whether
        // the receiver name is written.
        invoice.setReceptor(getDataForReceptor(operation.getTaxPayerCode(), operation.getcUseCfdi() != null ? operation.getcUseCfdi().getSatCode() : CUsoCFDI.G_03, optionals));
        invoice.setConceptos(getDataForConceptos(items, isBreakdownIepss));
        // The header Impuestos is null when no priced item yields a traslado, and the attribute is
        // then omitted.
        invoice.setImpuestos(getSingleDataForImpuestos(items, isBreakdownIepss));
        // The file is named by the operation UUID under the directory InvoiceFile derives from
        // path and the creation time. JAXB errors are only logged, so the caller gets the same
        // empty map either way.
        marshaller(invoice, operation.getUuid().toString(), operation.getAudit().getCreatedOn(), path);
        return response;
    }


    /**
     * Same construction as the file-writing buildXml, with three differences: the folio and
     * LugarExpedicion come from operation.getPlace() instead of the register's place, varCar32 is
     * not set, and the XML is returned as a string.
     */
    public Map<String, Object> buildXml(Operation operation, InvoiceType invoiceType, Boolean optionals, Invoice invoiceLocal) {
        Map<String, Object> response = new HashMap<>();
        Comprobante invoice = objectFactory.createComprobante();
        List<OperationItem> items = operation.obtainCurrentItems();
        Boolean isBreakdownIepss = operation.getReceiver().getBreakdownIepss();
        BigDecimal discount = getDiscountSingleInvoice(items);
        BigDecimal subTotal = getSubtotalSingleInvoice(items, isBreakdownIepss);
        BigDecimal total = getTotalSingleInvoice(items, subTotal, isBreakdownIepss);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        String folio = "";
        if (InvoiceType.PPD.compareTo(invoiceType) == 0) {
            folio = this.folioService.consumeFolioStamp(operation.getPlace(), TypeFolio.PPD_SINGLE_INVOICE, operation.getAudit().getCreatedOn());
        } else {
            folio = this.folioService.consumeFolioStamp(operation.getPlace(), TypeFolio.SINGLE_INVOICE, operation.getAudit().getCreatedOn());
        }
        String[] arr = folio.split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        if (InvoiceType.PPD.compareTo(invoiceType) == 0) {
            invoice.setMetodoPago(CMetodoPago.PPD);
            invoice.setFormaPago("99");
        } else {
            invoice.setMetodoPago(CMetodoPago.PUE);
            invoice.setFormaPago(getTypeOfPayment(operation));
        }
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setLugarExpedicion(operation.getPlace().getDirection().getPostalCode());
        invoice.setDescuento(discount);
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceLocal.setFolio(folio);
        invoiceLocal.setInvoiceType(invoiceType);
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(invoice.getFormaPago());
        invoice.setEmisor(getDataForEmisor(operation.getEnterprise()));
        invoice.setReceptor(getDataForReceptor(operation.getTaxPayerCode(), operation.getcUseCfdi() != null ? operation.getcUseCfdi().getSatCode() : CUsoCFDI.G_03, optionals));
        invoice.setConceptos(getDataForConceptos(items, isBreakdownIepss));
        invoice.setImpuestos(getSingleDataForImpuestos(items, isBreakdownIepss));
        // On a JAXB failure marshaller returns null, and that null is stored under "encodeXML".
        String encodeXML = marshaller(invoice, operation.getUuid().toString(), operation.getAudit().getCreatedOn());
        response.put("encodeXML", encodeXML);
        return response;
    }

    /**
     * Third-party variant. The folio and the invoice type are read from invoiceLocal, which must
     * already carry both, so no folio is consumed here. The amounts, way to pay and CFDI use are
     * written identically to invoiceLocal and invoiceRecord.
     */
    public Map<String, Object> buildThirdPartieXml(Operation operation, Boolean optionals, Invoice invoiceLocal, InvoiceRecord invoiceRecord) {
        Map<String, Object> response = new HashMap<>();
        Comprobante invoice = objectFactory.createComprobante();
        List<OperationItem> items = operation.obtainCurrentItems();
        Boolean isBreakdownIepss = operation.getReceiver().getBreakdownIepss();
        BigDecimal discount = getDiscountSingleInvoice(items);
        BigDecimal subTotal = getSubtotalSingleInvoice(items, isBreakdownIepss);
        BigDecimal total = getTotalSingleInvoice(items, subTotal, isBreakdownIepss);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        // invoiceLocal's folio must follow the serie-folio form.
        String[] arr = invoiceLocal.getFolio().split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setLugarExpedicion(operation.getPlace().getDirection().getPostalCode());
        invoice.setDescuento(discount);
        // Here PPD or PUE comes from invoiceLocal, whereas in buildXml the caller passes it in.
        if (InvoiceType.PPD.compareTo(invoiceLocal.getInvoiceType()) == 0) {
            invoice.setMetodoPago(CMetodoPago.PPD);
            invoice.setFormaPago("99");
        } else {
            invoice.setMetodoPago(CMetodoPago.PUE);
            invoice.setFormaPago(getTypeOfPayment(operation));
        }
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(invoice.getFormaPago());
        // The CFDI use entity itself is stored and may be null, while the XML falls back to G_03
        // in that case.
        invoiceLocal.setcUseCfdi(operation.getcUseCfdi());
        invoiceRecord.setSubTotal(subTotal);
        invoiceRecord.setDiscount(discount);
        invoiceRecord.setTotal(total);
        invoiceRecord.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceRecord.setReceiptType(CTipoDeComprobante.I);
        invoiceRecord.setWayToPay(invoice.getFormaPago());
        invoiceRecord.setcUseCfdi(operation.getcUseCfdi());
        invoice.setEmisor(getDataForEmisor(operation.getEnterprise()));
        invoice.setReceptor(getDataForReceptor(operation.getTaxPayerCode(), operation.getcUseCfdi() != null ? operation.getcUseCfdi().getSatCode() : CUsoCFDI.G_03, optionals));
        invoice.setConceptos(getDataForConceptos(items, isBreakdownIepss));
        invoice.setImpuestos(getSingleDataForImpuestos(items, isBreakdownIepss));
        String encodeXML = marshaller(invoice, operation.getUuid().toString(), operation.getAudit().getCreatedOn());
        response.put("encodeXML", encodeXML);
        return response;
    }

    /**
     * Same as the string-returning buildThirdPartieXml, except that the document is written to a
     * file under path and the response map stays empty.
     */
    public Map<String, Object> buildThirdPartieXml(Operation operation, String path, Boolean optionals, Invoice invoiceLocal, InvoiceRecord invoiceRecord) {
        Map<String, Object> response = new HashMap<>();
        Comprobante invoice = objectFactory.createComprobante();
        List<OperationItem> items = operation.obtainCurrentItems();
        Boolean isBreakdownIepss = operation.getReceiver().getBreakdownIepss();
        BigDecimal discount = getDiscountSingleInvoice(items);
        BigDecimal subTotal = getSubtotalSingleInvoice(items, isBreakdownIepss);
        BigDecimal total = getTotalSingleInvoice(items, subTotal, isBreakdownIepss);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        String[] arr = invoiceLocal.getFolio().split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setLugarExpedicion(operation.getPlace().getDirection().getPostalCode());
        invoice.setDescuento(discount);
        if (InvoiceType.PPD.compareTo(invoiceLocal.getInvoiceType()) == 0) {
            invoice.setMetodoPago(CMetodoPago.PPD);
            invoice.setFormaPago("99");
        } else {
            invoice.setMetodoPago(CMetodoPago.PUE);
            invoice.setFormaPago(getTypeOfPayment(operation));
        }
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(invoice.getFormaPago());
        invoiceLocal.setcUseCfdi(operation.getcUseCfdi());
        invoiceRecord.setSubTotal(subTotal);
        invoiceRecord.setDiscount(discount);
        invoiceRecord.setTotal(total);
        invoiceRecord.setTaxPayerCode(operation.getTaxPayerCode());
        invoiceRecord.setReceiptType(CTipoDeComprobante.I);
        invoiceRecord.setWayToPay(invoice.getFormaPago());
        invoiceRecord.setcUseCfdi(operation.getcUseCfdi());
        invoice.setEmisor(getDataForEmisor(operation.getEnterprise()));
        invoice.setReceptor(getDataForReceptor(operation.getTaxPayerCode(), operation.getcUseCfdi() != null ? operation.getcUseCfdi().getSatCode() : CUsoCFDI.G_03, optionals));
        invoice.setConceptos(getDataForConceptos(items, isBreakdownIepss));
        invoice.setImpuestos(getSingleDataForImpuestos(items, isBreakdownIepss));
        marshaller(invoice, operation.getUuid().toString(), operation.getAudit().getCreatedOn(), path);
        return response;
    }

    /**
     * Credit note (type E) over a set of operations. A CREDIT_NOTE folio is consumed for the place
     * on the cash-out's start date, the receiver is the enterprise's default general public client
     * with use P_01, and each operation becomes one concept. The note is related to the given
     * CFDIs with relation type "01". The file is named by invoiceLocal's UUID, so invoiceLocal
     * must already have one.
     */
    public Map<String, Object> buildCrediteNoteForGlobalInvoiceXml(List<OperationDTO> operations, Place place, List<TransferredTaxDTO> conceptTaxes, PaymentMethodDTO payment, CashOut cashOut, String path, Boolean breakdownIeps, Invoice invoiceLocal, List<String> relatedCfdis) {
        Map<String, Object> response = new HashMap<>();
        Comprobante invoice = objectFactory.createComprobante();
        Enterprise enterprise = place.getEnterprise();
        String folio = this.folioService.consumeFolioStamp(place, TypeFolio.CREDIT_NOTE, cashOut.getStartDate());
        String[] arr = folio.split("-");
        // getSubtotal adds discounts back, so subtracting the summed discount from the total
        // leaves the net amount. Example: subtotals 90.00 and 50.00, a 10.00 discount on the
        // first, and IVA rows of 14.40 and 8.00 give subtotal 150.00 and total 172.40 − 10.00 =
        // 162.40.
        BigDecimal discount = getDiscount(operations);
        BigDecimal subTotal = getSubtotal(operations, conceptTaxes, breakdownIeps);
        BigDecimal total = getTotal(conceptTaxes, subTotal, breakdownIeps);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        // FormaPago is the SAT code of the chosen payment method DTO, and this method fixes
        // MetodoPago to PUE.
        invoice.setFormaPago(payment.getSatCode());
        invoice.setSubTotal(subTotal.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setDescuento(discount);
        invoice.setTipoDeComprobante(CTipoDeComprobante.E);
        invoice.setMetodoPago(CMetodoPago.PUE);
        invoice.setLugarExpedicion(place.getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(enterprise));
        Client generalPublic = this.clientService.findDefaultGeneralPublic(enterprise);
        invoice.setReceptor(getDataForReceptor(generalPublic, CUsoCFDI.P_01));
        invoice.setConceptos(getDataForConceptos(operations, conceptTaxes, breakdownIeps, CTipoDeComprobante.E));
        invoice.setImpuestos(getDataForImpuestos(conceptTaxes, breakdownIeps));
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setFolio(folio);
        // The local record is stored as PUE with receipt type E, matching the XML header.
        invoiceLocal.setInvoiceType(InvoiceType.PUE);
        invoiceLocal.setReceiptType(CTipoDeComprobante.E);
        invoiceLocal.setWayToPay(payment.getSatCode());
        invoice.setCfdiRelacionados(getCfdiRelated("01", relatedCfdis));
        marshaller(invoice, invoiceLocal.getUuid().toString(), cashOut.getStartDate(), path);
        return response;

    }

    /**
     * Same credit note as buildCrediteNoteForGlobalInvoiceXml, but returned as a string under
     * "encodeXML" instead of written to a file.
     */
    public Map<String, Object> buildCreditNoteForGlobalInvoiceXml(List<OperationDTO> operations, Place place, List<TransferredTaxDTO> conceptTaxes, PaymentMethodDTO payment, CashOut cashOut, Boolean breakdownIeps, Invoice invoiceLocal, List<String> relatedCfdis) {
        Map<String, Object> response = new HashMap<>();
        Comprobante invoice = objectFactory.createComprobante();
        Enterprise enterprise = place.getEnterprise();
        String folio = this.folioService.consumeFolioStamp(place, TypeFolio.CREDIT_NOTE, cashOut.getStartDate());
        String[] arr = folio.split("-");
        BigDecimal discount = getDiscount(operations);
        BigDecimal subTotal = getSubtotal(operations, conceptTaxes, breakdownIeps);
        BigDecimal total = getTotal(conceptTaxes, subTotal, breakdownIeps);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setFormaPago(payment.getSatCode());
        invoice.setSubTotal(subTotal.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setDescuento(discount);
        invoice.setTipoDeComprobante(CTipoDeComprobante.E);
        invoice.setMetodoPago(CMetodoPago.PUE);
        invoice.setLugarExpedicion(place.getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(enterprise));
        Client generalPublic = this.clientService.findDefaultGeneralPublic(enterprise);
        invoice.setReceptor(getDataForReceptor(generalPublic, CUsoCFDI.P_01));
        invoice.setConceptos(getDataForConceptos(operations, conceptTaxes, breakdownIeps, CTipoDeComprobante.E));
        invoice.setImpuestos(getDataForImpuestos(conceptTaxes, breakdownIeps));
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setFolio(folio);
        invoiceLocal.setInvoiceType(InvoiceType.PUE);
        invoiceLocal.setReceiptType(CTipoDeComprobante.E);
        invoiceLocal.setWayToPay(payment.getSatCode());
        invoice.setCfdiRelacionados(getCfdiRelated("01", relatedCfdis));
        String encodeXML = marshaller(invoice, invoiceLocal.getUuid().toString(), cashOut.getStartDate());
        response.put("encodeXML", encodeXML);
        return response;
    }


    /**
     * Payment receipt (type P) for one payment against a PPD invoice. Header amounts are zero and
     * Moneda is XXX. The paid amount lives in the Pagos complement, which links to pueOriginal
     * through its fiscal folio, serie and folio. The folio comes from consumeFolio on the
     * SINGLE_INVOICE sequence and is returned under "folio" along with the XML.
     */
    public Map<String, Object> buildPago(Operation abono, String path, Operation original, List<Operation> doctos, int index, Operation pueOriginal) {
        Comprobante invoice = objectFactory.createComprobante();
        Map<String, Object> response = new HashMap<>();
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        // The discount starts at zero, so this branch sets it to null and no Descuento is written
        // on the receipt.
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        String folio = this.folioService.consumeFolio(abono.getRegister().getPlace(), TypeFolio.SINGLE_INVOICE);
        String[] arr = folio.split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.XXX);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.P);
        invoice.setLugarExpedicion(abono.getRegister().getPlace().getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(abono.getEnterprise()));
        invoice.setReceptor(getDataForReceptor(abono.getTaxPayerCode(), CUsoCFDI.P_01, false));
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();
        // The receipt carries exactly one concept, with quantity 1 and zero unit value and import.
        Comprobante.Conceptos.Concepto uniqueConcept = new Comprobante.Conceptos.Concepto();
        uniqueConcept.setClaveProdServ(CLAVE_PROD_SERV_CONCEPTO_PAGO);
        uniqueConcept.setClaveUnidad(CLAVE_UNIDAD_CONCEPTO_PAGO);
        uniqueConcept.setDescripcion(DESC_CONCEPTO_PAGO);
        uniqueConcept.setValorUnitario(BigDecimal.ZERO);
        uniqueConcept.setImporte(BigDecimal.ZERO);
        uniqueConcept.setCantidad(BigDecimal.ONE);
        conceptos.getConcepto().add(uniqueConcept);
        invoice.setConceptos(conceptos);
        Pagos pagos = new Pagos();
        pagos.setVersion(VERISON_PAGOS);
        Pagos.Pago pago = new Pagos.Pago();
        // The lines that follow replace this amount with the first payment method's amount rounded
        // to 2 decimals.
        pago.setMonto(abono.getTotal());
        // Only the first entry from the payment methods iterator is used; an empty collection
        // makes next() throw NoSuchElementException.
        PaymentMethodsDescription payment = abono.getPaymentMethodsDescriptions().iterator().next();
        pago.setMonto(payment.getAmount().setScale(2, RoundingMode.HALF_EVEN));
        pago.setFormaDePagoP(payment.getPaymentMethod().getSatCode());
        // The reference is copied as it is, even when empty or null.
        pago.setNumOperacion(payment.getReference());
        pago.setMonedaP(CMoneda.MXN);
        pago.setFechaPago(getXMLGregorianCalendar());
        pagos.getPago().add(pago);
        Comprobante.Complemento complemento = new Comprobante.Complemento();
        // Pagos is attached to the complement before its related document is added. The lists hold
        // the same objects, so the later additions still appear in the marshalled output.
        complemento.getAny().add(pagos);
        Pagos.Pago.DoctoRelacionado docto = new Pagos.Pago.DoctoRelacionado();
        docto.setIdDocumento(pueOriginal.getFiscalFolio());
        docto.setImpPagado(pago.getMonto());
        // NumParcialidad is the caller's index, so the caller decides the instalment number.
        docto.setNumParcialidad(BigInteger.valueOf(index));
        docto.setMonedaDR(CMoneda.MXN);
        docto.setSerie(pueOriginal.getFolio().split("\\-")[0]);
        docto.setFolio(pueOriginal.getFolio().split("\\-")[1]);
        docto.setMetodoDePagoDR(CMetodoPago.PPD);
        // The payment operation's varBigDecimal1 and varBigDecimal2 become the previous and
        // remaining balances, each rounded to 2 decimals; a null in either throws
        // NullPointerException.
        docto.setImpSaldoAnt(abono.getVarBigDecimal1().setScale(2, RoundingMode.HALF_EVEN));
        docto.setImpSaldoInsoluto(abono.getVarBigDecimal2().setScale(2, RoundingMode.HALF_EVEN));
        pago.getDoctoRelacionado().add(docto);
        invoice.getComplemento().add(complemento);
        // marshallerSTDO returns the XML as a string; that string is the result placed in the
        // response.
        String encodeXML = marshallerSTDO(invoice, abono.getUuid().toString(), abono.getAudit().getCreatedOn(), path);
        response.put("folio", folio);
        response.put("encodeXML", encodeXML);
        return response;
    }

    /**
     * Payment receipt whose folio is taken from paymentInvoice instead of being consumed, and
     * which links to creditInvoice. NumParcialidad is the payment's partiality truncated to an
     * integer, or 1 when the partiality is null. The resulting amounts and way to pay are copied
     * to paymentInvoice and invoiceRecord.
     */
    public Map<String, Object> buildPago(Operation creditPayment, String path, Invoice creditInvoice, Invoice paymentInvoice, InvoiceRecord invoiceRecord, int index) {
        Comprobante invoice = objectFactory.createComprobante();
        Map<String, Object> response = new HashMap<>();
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        String folio = paymentInvoice.getFolio();
        String[] arr = folio.split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.XXX);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.P);
        invoice.setLugarExpedicion(creditPayment.getRegister().getPlace().getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(creditPayment.getEnterprise()));
        invoice.setReceptor(getDataForReceptor(creditPayment.getTaxPayerCode(), CUsoCFDI.P_01, false));
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();
        Comprobante.Conceptos.Concepto uniqueConcept = new Comprobante.Conceptos.Concepto();
        uniqueConcept.setClaveProdServ(CLAVE_PROD_SERV_CONCEPTO_PAGO);
        uniqueConcept.setClaveUnidad(CLAVE_UNIDAD_CONCEPTO_PAGO);
        uniqueConcept.setDescripcion(DESC_CONCEPTO_PAGO);
        uniqueConcept.setValorUnitario(BigDecimal.ZERO);
        uniqueConcept.setImporte(BigDecimal.ZERO);
        uniqueConcept.setCantidad(BigDecimal.ONE);
        conceptos.getConcepto().add(uniqueConcept);
        invoice.setConceptos(conceptos);
        Pagos pagos = new Pagos();
        pagos.setVersion(VERISON_PAGOS);
        Pagos.Pago pago = new Pagos.Pago();
        pago.setMonto(creditPayment.getTotal());
        PaymentMethodsDescription payment = creditPayment.getPaymentMethodsDescriptions().iterator().next();
        pago.setMonto(payment.getAmount().setScale(2, RoundingMode.HALF_EVEN));
        pago.setFormaDePagoP(payment.getPaymentMethod().getSatCode());
        // NumOperacion is written only when the reference is non-empty, so both null and "" leave
        // it out.
        if (StringUtils.isNotEmpty(payment.getReference()))
            pago.setNumOperacion(payment.getReference());
        pago.setMonedaP(CMoneda.MXN);
        pago.setFechaPago(getXMLGregorianCalendar());
        pagos.getPago().add(pago);
        Comprobante.Complemento complemento = new Comprobante.Complemento();
        complemento.getAny().add(pagos);
        Pagos.Pago.DoctoRelacionado docto = new Pagos.Pago.DoctoRelacionado();
        docto.setIdDocumento(creditInvoice.getFiscalFolio());
        docto.setImpPagado(pago.getMonto());
        // toBigInteger drops any fraction, so a partiality of 2.7 becomes 2.
        docto.setNumParcialidad(Objects.nonNull(creditPayment.getPartiality()) ? creditPayment.getPartiality().toBigInteger() : BigDecimal.ONE.toBigInteger());
        docto.setMonedaDR(CMoneda.MXN);
        docto.setSerie(creditInvoice.getFolio().split("\\-")[0]);
        docto.setFolio(creditInvoice.getFolio().split("\\-")[1]);
        docto.setMetodoDePagoDR(CMetodoPago.PPD);
        docto.setImpSaldoAnt(creditPayment.getVarBigDecimal1().setScale(2, RoundingMode.HALF_EVEN));
        docto.setImpSaldoInsoluto(creditPayment.getVarBigDecimal2().setScale(2, RoundingMode.HALF_EVEN));
        pago.getDoctoRelacionado().add(docto);
        invoice.getComplemento().add(complemento);
        paymentInvoice.setDiscount(discount);
        paymentInvoice.setSubTotal(subTotal);
        // The stored total is the operation total, while the complement's Monto is the first
        // payment method's amount, so the two can differ.
        paymentInvoice.setTotal(creditPayment.getTotal());
        paymentInvoice.setReceiptType(CTipoDeComprobante.P);
        paymentInvoice.setWayToPay(pago.getFormaDePagoP());
        invoiceRecord.setDiscount(discount);
        invoiceRecord.setSubTotal(subTotal);
        invoiceRecord.setTotal(creditPayment.getTotal());
        invoiceRecord.setReceiptType(CTipoDeComprobante.P);
        invoiceRecord.setWayToPay(pago.getFormaDePagoP());
        String encodeXML = marshallerSTDO(invoice, creditPayment.getUuid().toString(), creditPayment.getAudit().getCreatedOn(), path);
        response.put("encodeXML", encodeXML);
        return response;
    }
    /**
     * Payment receipt covering several credit sales in one Pagos element. The list must be
     * non-empty, because the place, emitter, receiver, payment method and file name all come from
     * its first element. Each payment becomes one related document, found in creditInvoice by the
     * payment's UUID, and Monto is the sum of the paid amounts.
     */
    public Map<String, Object> buildMultiPago(List<CreditSalePayment> creditPayment, String path, HashMap<UUID, Invoice> creditInvoice, Invoice paymentInvoice, InvoiceRecord invoiceRecord) {
        Comprobante invoice = objectFactory.createComprobante();
        Map<String, Object> response = new HashMap<>();
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        String folio = paymentInvoice.getFolio();
        String[] arr = folio.split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.XXX);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.P);
        invoice.setLugarExpedicion(creditPayment.get(0).getRegister().getPlace().getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(creditPayment.get(0).getEnterprise()));
        invoice.setReceptor(getDataForReceptor(creditPayment.get(0).getTaxPayerCode(), CUsoCFDI.P_01, false));
        // The same single zero-valued concept as in the other payment receipts.
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();
        Comprobante.Conceptos.Concepto uniqueConcept = new Comprobante.Conceptos.Concepto();
        uniqueConcept.setClaveProdServ(CLAVE_PROD_SERV_CONCEPTO_PAGO);
        uniqueConcept.setClaveUnidad(CLAVE_UNIDAD_CONCEPTO_PAGO);
        uniqueConcept.setDescripcion(DESC_CONCEPTO_PAGO);
        uniqueConcept.setValorUnitario(BigDecimal.ZERO);
        uniqueConcept.setImporte(BigDecimal.ZERO);
        uniqueConcept.setCantidad(BigDecimal.ONE);
        conceptos.getConcepto().add(uniqueConcept);
        invoice.setConceptos(conceptos);
        // Running sum of ImpPagado over all related documents; it becomes Monto and the stored
        // total.
        BigDecimal totalMulti = BigDecimal.ZERO;
        List<Pagos.Pago.DoctoRelacionado> doctos = new ArrayList<Pagos.Pago.DoctoRelacionado>();
        for (CreditSalePayment op : creditPayment) {
            Pagos.Pago.DoctoRelacionado docto = new Pagos.Pago.DoctoRelacionado();
            // A UUID missing from creditInvoice yields null here and then a NullPointerException.
            docto.setIdDocumento(creditInvoice.get(op.getUuid()).getFiscalFolio());
            // ImpPagado is the paid amount without rounding, and it feeds the Monto sum as it is.
            docto.setImpPagado(op.getPayedAmount());
            docto.setNumParcialidad(op.getPartiality().toBigInteger());
            docto.setMonedaDR(CMoneda.MXN);
            docto.setSerie(creditInvoice.get(op.getUuid()).getFolio().split("\\-")[0]);
            docto.setFolio(creditInvoice.get(op.getUuid()).getFolio().split("\\-")[1]);
            docto.setMetodoDePagoDR(CMetodoPago.PPD);
            docto.setImpSaldoAnt(op.getVarBigDecimal1().setScale(2, RoundingMode.HALF_EVEN));
            docto.setImpSaldoInsoluto(op.getVarBigDecimal2().setScale(2, RoundingMode.HALF_EVEN));
            // Example: payments of 150.00 and 50.00 give Monto 200.00, which also becomes the
            // stored total on both paymentInvoice and invoiceRecord.
            totalMulti = totalMulti.add(docto.getImpPagado());
            doctos.add(docto);
        }
        Pagos pagos = new Pagos();
        pagos.setVersion(VERISON_PAGOS);
        Pagos.Pago pago = new Pagos.Pago();
        // The way to pay and the reference come only from the first payment's first method, so
        // every related document is reported as paid the same way.
        PaymentMethodsDescription payment = creditPayment.get(0).getPaymentMethodsDescriptions().iterator().next();
        pago.setMonto(totalMulti);
        if (StringUtils.isNotEmpty(payment.getReference()))
            pago.setNumOperacion(payment.getReference());
        pago.setFormaDePagoP(payment.getPaymentMethod().getSatCode());
        pago.setMonedaP(CMoneda.MXN);
        pago.setFechaPago(getXMLGregorianCalendar());
        pago.getDoctoRelacionado().addAll(doctos);
        pagos.getPago().add(pago);
        Comprobante.Complemento complemento = new Comprobante.Complemento();
        complemento.getAny().add(pagos);
        invoice.getComplemento().add(complemento);
        paymentInvoice.setDiscount(discount);
        paymentInvoice.setSubTotal(subTotal);
        paymentInvoice.setTotal(totalMulti);
        paymentInvoice.setReceiptType(CTipoDeComprobante.P);
        paymentInvoice.setWayToPay(pago.getFormaDePagoP());
        invoiceRecord.setDiscount(discount);
        invoiceRecord.setSubTotal(subTotal);
        invoiceRecord.setTotal(totalMulti);
        invoiceRecord.setReceiptType(CTipoDeComprobante.P);
        invoiceRecord.setWayToPay(pago.getFormaDePagoP());
        // The file name is "payment-" plus the UUID of the first element's payment, placed by that
        // payment's creation time.
        String encodeXML = marshallerSTDO(invoice, "payment-"+creditPayment.get(0).getPayment().getUuid().toString(), creditPayment.get(0).getPayment().getAudit().getCreatedOn(), path);
        response.put("encodeXML", encodeXML);
        return response;
    }

    /**
     * Global income invoice over a cash-out's operations, written to a file named by the cash-out
     * UUID under a path built from the cash-out's start date. A GLOBAL_INVOICE folio is consumed,
     * the receiver is the general public client with use P_01, and each operation becomes one
     * concept under GLOBAL_PRODUCT_CODE.
     */
    public Map<String, Object> buildGlobalXml(List<OperationDTO> operations, Place place,List<TransferredTaxDTO> conceptTaxes, PaymentMethodDTO payment, CashOut cashOut, String path, Boolean breakdownIeps, Invoice invoiceLocal) {
        Map<String, Object> response = new HashMap<>();
        // A local ObjectFactory shadows the field; it creates the same element types.
        ObjectFactory objectFactory = new ObjectFactory();
        Comprobante invoice = objectFactory.createComprobante();
        String folio = this.folioService.consumeFolioStamp(place, TypeFolio.GLOBAL_INVOICE, cashOut.getStartDate());
        Enterprise enterprise = place.getEnterprise();
        String[] arr = folio.split("-");
        BigDecimal discount = getDiscount(operations);
        BigDecimal subTotal = getSubtotal(operations, conceptTaxes, breakdownIeps);
        BigDecimal total = getTotal(conceptTaxes, subTotal, breakdownIeps);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setFormaPago(payment.getSatCode());
        invoice.setSubTotal(subTotal.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setDescuento(discount);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setMetodoPago(CMetodoPago.PUE);
        invoice.setLugarExpedicion(place.getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(enterprise));
        Client generalPublic = this.clientService.findDefaultGeneralPublic(enterprise);
        invoice.setReceptor(getDataForReceptor(generalPublic, CUsoCFDI.P_01));
        invoice.setConceptos(getDataForConceptos(operations, conceptTaxes, breakdownIeps, CTipoDeComprobante.I));
        invoice.setImpuestos(getDataForImpuestos(conceptTaxes, breakdownIeps));
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setFolio(folio);
        invoiceLocal.setInvoiceType(InvoiceType.PUE);
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(payment.getSatCode());
        marshaller(invoice, cashOut.getUuid().toString(), cashOut.getStartDate(), path);
        return response;
    }

    /**
     * Same global invoice as the file-writing variant, returned under "encodeXML" instead of
     * written to a file.
     */
    public Map<String, Object> buildGlobalXml(List<OperationDTO> operations, Place place,List<TransferredTaxDTO> conceptTaxes, PaymentMethodDTO payment, CashOut cashOut, Boolean breakdownIeps, Invoice invoiceLocal) {
        Map<String, Object> response = new HashMap<>();
        ObjectFactory objectFactory = new ObjectFactory();
        Comprobante invoice = objectFactory.createComprobante();
        String folio = this.folioService.consumeFolioStamp(place, TypeFolio.GLOBAL_INVOICE, cashOut.getStartDate());
        Enterprise enterprise = place.getEnterprise();
        String[] arr = folio.split("-");
        BigDecimal discount = getDiscount(operations);
        BigDecimal subTotal = getSubtotal(operations, conceptTaxes, breakdownIeps);
        BigDecimal total = getTotal(conceptTaxes, subTotal, breakdownIeps);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setFormaPago(payment.getSatCode());
        invoice.setSubTotal(subTotal.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setDescuento(discount);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setMetodoPago(CMetodoPago.PUE);
        invoice.setLugarExpedicion(place.getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(enterprise));
        Client generalPublic = this.clientService.findDefaultGeneralPublic(enterprise);
        invoice.setReceptor(getDataForReceptor(generalPublic, CUsoCFDI.P_01));
        invoice.setConceptos(getDataForConceptos(operations, conceptTaxes, breakdownIeps, CTipoDeComprobante.I));
        invoice.setImpuestos(getDataForImpuestos(conceptTaxes, breakdownIeps));
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setFolio(folio);
        invoiceLocal.setInvoiceType(InvoiceType.PUE);
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(payment.getSatCode());
        String encodeXML = marshaller(invoice, cashOut.getUuid().toString(), cashOut.getStartDate());
        response.put("encodeXML", encodeXML);

        return response;
    }

    /**
     * Global invoice whose folio comes from invoiceLocal and which is named by invoiceLocal's UUID
     * and creation time; no cash-out is involved. Amounts, way to pay and the general public RFC
     * in varCar32 go to both invoiceLocal and invoiceRecord, while the invoice type and folio on
     * invoiceLocal are left as they are.
     */
    public Map<String, Object> buildGlobalXml(List<OperationDTO> operations, Place place,List<TransferredTaxDTO> conceptTaxes, PaymentMethodDTO payment, Boolean breakdownIeps, Invoice invoiceLocal,  InvoiceRecord invoiceRecord) {
        Map<String, Object> response = new HashMap<>();
        ObjectFactory objectFactory = new ObjectFactory();
        Comprobante invoice = objectFactory.createComprobante();
        Enterprise enterprise = place.getEnterprise();
        String[] arr = invoiceLocal.getFolio().split("-");
        BigDecimal discount = getDiscount(operations);
        BigDecimal subTotal = getSubtotal(operations, conceptTaxes, breakdownIeps);
        BigDecimal total = getTotal(conceptTaxes, subTotal, breakdownIeps);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setFormaPago(payment.getSatCode());
        invoice.setSubTotal(subTotal.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setDescuento(discount);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setMetodoPago(CMetodoPago.PUE);
        invoice.setLugarExpedicion(place.getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(enterprise));
        Client generalPublic = this.clientService.findDefaultGeneralPublic(enterprise);
        invoice.setReceptor(getDataForReceptor(generalPublic, CUsoCFDI.P_01));
        invoice.setConceptos(getDataForConceptos(operations, conceptTaxes, breakdownIeps, CTipoDeComprobante.I));
        invoice.setImpuestos(getDataForImpuestos(conceptTaxes, breakdownIeps));
        invoiceLocal.setSubTotal(subTotal);
        invoiceLocal.setDiscount(discount);
        invoiceLocal.setTotal(total);
        invoiceLocal.setReceiptType(CTipoDeComprobante.I);
        invoiceLocal.setWayToPay(payment.getSatCode());
        invoiceLocal.setVarCar32(generalPublic.getRfc());
        invoiceRecord.setSubTotal(subTotal);
        invoiceRecord.setDiscount(discount);
        invoiceRecord.setTotal(total);
        invoiceRecord.setReceiptType(CTipoDeComprobante.I);
        invoiceRecord.setWayToPay(payment.getSatCode());
        invoiceRecord.setVarCar32(generalPublic.getRfc());
        String encodeXML = marshaller(invoice, invoiceLocal.getUuid().toString(), invoiceLocal.getAudit().getCreatedOn());
        response.put("encodeXML", encodeXML);
        return response;
    }

    /**
     * Writes the document to the file fileName plus the XML extension inside the directory
     * InvoiceFile.getPath gives for path and localDateTime. A new JAXBContext is built on each
     * call. JAXB failures are logged and swallowed, so callers cannot tell whether the file was
     * written.
     */
    private void marshaller(Comprobante invoice, String fileName, LocalDateTime localDateTime, String path) {
        try {
            JAXBContext context = JAXBContext.newInstance(invoice.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // Adds an xsi:schemaLocation attribute with the schema constant to the root element.
            marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, SCHEMA_LOCATION);
            String PATH = InvoiceFile.getPath(path, localDateTime) + "/" + fileName + Extension.XML.getExtension();
            marshaller.marshal(invoice, new File(PATH));
        } catch (JAXBException e) {
            LOGGER.error(JAXBContext.class + " :" + e.getMessage());
        }
    }

    /**
     * Marshals to a string, logs the whole XML at info level and returns it; on JAXBException it
     * logs the error and returns null. Closing a StringWriter has no effect, so both return paths
     * yield the same string.
     */
    private String marshallerSTDO(Comprobante invoice, String fileName, LocalDateTime localDateTime, String path) {
        try {
            JAXBContext context = JAXBContext.newInstance(invoice.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, SCHEMA_LOCATION);
            String PATH = InvoiceFile.getPath(path, localDateTime) + "/" + fileName + Extension.XML.getExtension();
            StringWriter writer = new StringWriter();
            marshaller.marshal(invoice, writer);
            String response = writer.toString();
            LOGGER.info(response);
            try {
                writer.close();
                return response;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        } catch (JAXBException e) {
            LOGGER.error(JAXBContext.class + " :" + e.getMessage());
            return null;
        }
    }
    /**
     * Same string marshalling as marshallerSTDO, without file name or path; it produces every
     * "encodeXML" result except those of payment receipts.
     */
    private String marshaller(Comprobante invoice, String fileName, LocalDateTime localDateTime) {
        try {
            JAXBContext context = JAXBContext.newInstance(invoice.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, SCHEMA_LOCATION);
            StringWriter writer = new StringWriter();
            marshaller.marshal(invoice, writer);
            String response = writer.toString();
            LOGGER.info(response);
            try {
                writer.close();
                return response;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        } catch (JAXBException e) {
            LOGGER.error(JAXBContext.class + " :" + e.getMessage());
            return null;
        }
    }

    /**
     * Value for Fecha: the current local date-time at second precision and with no time zone
     * offset, because the parsed string carries none. Returns null when no DatatypeFactory can be
     * created.
     */
    private XMLGregorianCalendar getXMLGregorianCalendar() {
        LocalDateTime localDateTime = LocalDateTime.now();
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(localDateTime.format(formatter));
        } catch (DatatypeConfigurationException e) {
            LOGGER.error(DatatypeConfigurationException.class + " :" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the SAT code of the payment method with the largest total across the operation's
     * payment descriptions, with amounts summed per method as doubles. Only a total strictly
     * greater than the best so far replaces it, so on a tie the first method met in map iteration
     * wins, and the result is "" when no total is positive. Example: cash 50 + 30 and card 60 give
     * cash 80 against card 60, so the cash code is returned.
     */
    private String getTypeOfPayment(Operation operation) {
        String typeOfPayment = "";
        BigDecimal paymentMax = BigDecimal.ZERO;

        Map<PaymentMethod, Double> paymentsByType = operation
                .getPaymentMethodsDescriptions()
                .stream()
                .collect(Collectors.groupingBy(PaymentMethodsDescription::getPaymentMethod,
                        Collectors.summingDouble(payment -> { return payment.getAmount().doubleValue(); })));

        // Running maximum; it starts at zero so totals of zero or less never qualify.
        Double cero = 0.0;

        for (Map.Entry<PaymentMethod, Double> element : paymentsByType.entrySet()) {
            LOGGER.info("Key: " + element.getKey().getName() + " : value -> " + element.getValue().toString());
            int res = (Double.compare(element.getValue(), cero));
            if(res > 0){
                typeOfPayment = element.getKey().getSatCode();
                cero = element.getValue();
            }
        }
        return typeOfPayment;
    }

    /**
     * Adds tax rows to the subtotal, each rounded to 2 decimals first. Without breakdown only IVA
     * rows count, because getSubtotal already folded IEPS into the subtotal; with breakdown every
     * row counts. Example: subtotal 100.00 and an IVA row of 16.004 give 116.00. Tax types must
     * match the exact strings used here.
     */
    private BigDecimal getTotal(List<TransferredTaxDTO> conceptTaxes, BigDecimal subTotal, Boolean breakdownIeps) {
        BigDecimal total = subTotal;
        if (!breakdownIeps) {
            for (TransferredTaxDTO tax : conceptTaxes) {
                if (tax.getTaxtype().equals("IVA")) {
                    BigDecimal _tax = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                    total = total.add(_tax);
                }
            }
        } else{
            for (TransferredTaxDTO tax : conceptTaxes) {
                BigDecimal _tax = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                total = total.add(_tax);
            }
        }
        return total;
    }

    /**
     * Sums each operation's subtotal plus its positive discount, so the result is before discount.
     * Without breakdown it also adds every IEPS row rounded to 2 decimals, whatever operation the
     * row belongs to. Example: subtotals 90.00 and 50.00, a 10.00 discount and an IEPS row of
     * 4.00, without breakdown, give 154.00.
     */
    private BigDecimal getSubtotal(List<OperationDTO> operations, List<TransferredTaxDTO> taxes, Boolean breakdownIeps) {
        BigDecimal subTotal = BigDecimal.ZERO;
        for (OperationDTO operation : operations) {
            BigDecimal discount = operation.getDiscount();
            subTotal = subTotal.add(operation.getSubTotal());
            // Testing compareTo for 1 works because BigDecimal.compareTo returns only -1, 0 or 1.
            if (discount != null && discount.compareTo(BigDecimal.ZERO) == 1) {
                subTotal = subTotal.add(discount);
            }
        }
        if (!breakdownIeps) {
            for (TransferredTaxDTO tax : taxes) {
                if (tax.getTaxtype().equals("IEPS")) {
                    BigDecimal _tax = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                    subTotal = subTotal.add(_tax);
                }
            }
        }
        subTotal =  subTotal.setScale(2, RoundingMode.HALF_EVEN);
        return subTotal;
    }

    /**
     * Sums every non-null operation discount, zero and negative values included, and rounds to 2
     * decimals; callers treat a result of zero or less as no discount.
     */
    private BigDecimal getDiscount(List<OperationDTO> operations) {
        BigDecimal discount = BigDecimal.ZERO;
        for (OperationDTO oDTO : operations) {
            discount = oDTO.getDiscount() != null ? discount.add(oDTO.getDiscount()) : discount;
        }
        discount = discount.setScale(2, RoundingMode.HALF_EVEN);
        return discount;
    }

    /**
     * Starts from the subtotal and adds, for each priced item, its generated IVA unless its IVA
     * rate equals the sentinel. With breakdown it also adds generated IEPS, which is otherwise
     * already inside the subtotal. The discount is not subtracted here. Example: subtotal 100.00,
     * IVA 16.00 and, with breakdown, IEPS 8.00 give 124.00.
     */
    private BigDecimal getTotalSingleInvoice(List<OperationItem> items, BigDecimal subTotal, Boolean breakdownIepss) {
        BigDecimal total = subTotal;
        for (OperationItem opItem : items) {
            if (opItem.getPrice()) {
                if (!NEGATIVE_VALUE.equals(opItem.getTaxrateIva())) {
                    total = total.add(opItem.getIvaGenerated());
                }
                if (breakdownIepss) {
                    if (!NEGATIVE_VALUE.equals(opItem.getTaxrateIeps())) {
                        total = total.add(opItem.getIepsGenerated());
                    }
                }
            }
        }
        return total.setScale(SCALE_TOTAL, RoundingMode.HALF_EVEN);
    }

    /**
     * For each priced item takes the base price, adds generated IEPS when IEPS is not broken out,
     * adds back a positive discount, and rounds the sum to 2 decimals. Example: base 100.00, IEPS
     * 8.00 and discount 5.00 give 113.00 without breakdown and 105.00 with it.
     */
    private BigDecimal getSubtotalSingleInvoice(List<OperationItem> items, Boolean breakdownIepss) {
        BigDecimal subTotal = BigDecimal.ZERO;
        for (OperationItem opItem : items) {
            if (opItem.getPrice()) {
                BigDecimal amount = breakdownIepss ? opItem.getPriceBase() : opItem.getPriceBase().add(opItem.getIepsGenerated());
                if (opItem.getDiscount() != null && opItem.getDiscount().compareTo(BigDecimal.ZERO) == 1) {
                    amount = amount.add(opItem.getDiscount());
                }
                subTotal = subTotal.add(amount);
            }
        }
        return subTotal.setScale(SCALE_TOTAL, RoundingMode.HALF_EVEN);
    }

    /**
     * Sums the non-null discounts of priced items only, at 2 decimals; unpriced items never
     * contribute.
     */
    private BigDecimal getDiscountSingleInvoice(List<OperationItem> operations) {
        BigDecimal discount = BigDecimal.ZERO;
        for (OperationItem opItem : operations) {
            if (opItem.getPrice()) {
                discount = opItem.getDiscount() != null ? discount.add(opItem.getDiscount()) : discount;
            }
        }
        return discount.setScale(SCALE_TOTAL, RoundingMode.HALF_EVEN);
    }
    /**
     * Emitter: the enterprise name, its taxpayer code as Rfc, and the SAT code of its tax regime.
     */
    private Comprobante.Emisor getDataForEmisor(Enterprise enterprise) {
        Comprobante.Emisor emisor = objectFactory.createComprobanteEmisor();
        emisor.setNombre(enterprise.getName());
        emisor.setRfc(enterprise.getTaxpayerCode());
        emisor.setRegimenFiscal(enterprise.getTaxRegime().getSatCode());
        return emisor;
    }

    /**
     * Receiver built from a third party, with the name always set; used for the general public
     * client on global invoices and credit notes over operations.
     */
    private Comprobante.Receptor getDataForReceptor(ThirdPartie treceptor, CUsoCFDI cUsoCFDI) {
        Comprobante.Receptor receptor = objectFactory.createComprobanteReceptor();
        receptor.setRfc(treceptor.getRfc());
        receptor.setNombre(treceptor.getName());
        receptor.setUsoCFDI(cUsoCFDI);
        return receptor;
    }

    /**
     * Receiver built from a tax payer code. The name is written only when optionals is true and
     * the business name is non-empty; otherwise Nombre is omitted.
     */
    private Comprobante.Receptor getDataForReceptor(TaxPayerCode treceptor, CUsoCFDI cUsoCFDI, Boolean optionals) {
        Comprobante.Receptor receptor = objectFactory.createComprobanteReceptor();
        receptor.setRfc(treceptor.getCode());
        if (optionals && !StringUtils.isEmpty(treceptor.getBusinessName())) receptor.setNombre(treceptor.getBusinessName());
        receptor.setUsoCFDI(cUsoCFDI);
        return receptor;
    }

    /**
     * One concept per item that is priced and has a positive quantity and a positive amount; any
     * other item produces no concept.
     */
    private Comprobante.Conceptos getDataForConceptos(List<OperationItem> items, Boolean isBreakdownIepss) {
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();
        for (OperationItem oi : items) {
            if (oi.getPrice() && oi.getQuantity().compareTo(BigDecimal.ZERO) > 0 && oi.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                Comprobante.Conceptos.Concepto concepto = objectFactory.createComprobanteConceptosConcepto();
                concepto.setClaveProdServ(oi.getPresentation().getItem().getSatKey());
                concepto.setNoIdentificacion(oi.getPresentation().getClave());
                concepto.setClaveUnidad(oi.getPresentation().getMeasureUnit().getSatCode());
                concepto.setUnidad(oi.getPresentation().getMeasureUnit().getCode());
                concepto.setDescripcion(oi.getDescription());

                BigDecimal unitValue = BigDecimal.ZERO;
                // The import uses the same gross-of-discount formula as getSubtotalSingleInvoice.
                // Example: base 90, discount 10 and quantity 3 give import 100.000000 and unit
                // value 33.333333, at six decimals rounded half-even.
                BigDecimal amount = isBreakdownIepss ? oi.getPriceBase() : oi.getPriceBase().add(oi.getIepsGenerated());
                if (oi.getDiscount() != null && oi.getDiscount().compareTo(BigDecimal.ZERO) == 1) {
                    amount = amount.add(oi.getDiscount());
                }
                concepto.setCantidad(oi.getQuantity());
                // The filter above guarantees a positive quantity, so this division never divides
                // by zero.
                unitValue = amount.divide(oi.getQuantity(), SCALE_MATH, RoundingMode.HALF_EVEN);
                concepto.setValorUnitario(unitValue);
                concepto.setImporte(amount.setScale(SCALE_MATH, RoundingMode.HALF_EVEN));

                // Descuento is set only for a positive discount, at six decimals.
                if(oi.getDiscount() != null && oi.getDiscount().compareTo(BigDecimal.ZERO) == 1){
                    concepto.setDescuento(oi.getDiscount().setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
                }

                concepto.setImpuestos(getImpuestosForConcepto(oi, isBreakdownIepss));
                // No ComplementoConcepto is written for any concept.
                concepto.setComplementoConcepto(null);
                conceptos.getConcepto().add(concepto);
            }
        }
        return conceptos;
    }

    /**
     * One concept per operation, with quantity 1 and with unit and description taken from
     * constants. The product code is GLOBAL_PRODUCT_CODE for income (I) vouchers and
     * INVOICE_SERVICE_CODE for any other type. The operation folio becomes NoIdentificacion.
     */
    private Comprobante.Conceptos getDataForConceptos(List<OperationDTO> operations, List<TransferredTaxDTO> concepTaxes, Boolean breakdownIeps, CTipoDeComprobante voucherType) {
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();
        for (OperationDTO oDTO : operations) {
            Comprobante.Conceptos.Concepto concepto = objectFactory.createComprobanteConceptosConcepto();
            // The amount is the operation subtotal plus, without breakdown, the operation's own
            // IEPS rows. A positive discount is then added back, so Importe is gross and Descuento
            // carries the discount.
            BigDecimal amount = getAmountForConcept(oDTO, concepTaxes, breakdownIeps);
            BigDecimal discount = oDTO.getDiscount();
            BigDecimal quantity = BigDecimal.ONE;
            if (discount != null && discount.compareTo(BigDecimal.ZERO) == 1) {
                amount = amount.add(discount);
            }
            if (voucherType.equals(CTipoDeComprobante.I)) {
                concepto.setClaveProdServ(GLOBAL_PRODUCT_CODE);
            } else {
                concepto.setClaveProdServ(INVOICE_SERVICE_CODE);
            }
            concepto.setNoIdentificacion(oDTO.getFolio());
            concepto.setCantidad(quantity);
            concepto.setClaveUnidad(GLOBAL_UNIT_CODE);
            concepto.setDescripcion(GLOBAL_DESCRIPTION);
            // Quantity is 1, so unit value and import are the same amount.
            concepto.setValorUnitario(amount.multiply(quantity));
            concepto.setImporte(amount);
            concepto.setDescuento(oDTO.getDiscount() != null && oDTO.getDiscount().compareTo(BigDecimal.ZERO) == 1 ? oDTO.getDiscount() : null);
            concepto.setImpuestos(getImpuestosForConcepto(oDTO, concepTaxes, breakdownIeps));
            conceptos.getConcepto().add(concepto);
        }
        return conceptos;
    }

    /**
     * Returns the operation subtotal plus, without breakdown, each IEPS row whose operation UUID
     * string equals this operation's, each row rounded to 2 decimals. Example: subtotal 50.00 with
     * IEPS rows of 4.00 for this operation and 3.00 for another gives 54.00.
     */
    private BigDecimal getAmountForConcept(OperationDTO opDto, List<TransferredTaxDTO> taxes, Boolean breakdownIeps) {
        BigDecimal amount = opDto.getSubTotal();
        String opDtoUuid = opDto.getUuid().toString();
        if (!breakdownIeps) {
            for (TransferredTaxDTO tax : taxes) {
                BigDecimal _tax = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                if (tax.getOperationuuid().equals(opDtoUuid) && tax.getTaxtype().equals("IEPS")) {
                    amount = amount.add(_tax);
                }
            }
        }
        return amount;
    }

    /**
     * Builds per-concept traslados from the rows whose operation UUID matches: only IVA rows
     * without breakdown, every matching row with breakdown. Returns null when nothing matches, so
     * the concept carries no Impuestos element.
     */
    private Comprobante.Conceptos.Concepto.Impuestos getImpuestosForConcepto(OperationDTO oDTO, List<TransferredTaxDTO> taxes, Boolean breakdownIeps) {
        Comprobante.Conceptos.Concepto.Impuestos impuestos = null;
        Comprobante.Conceptos.Concepto.Impuestos.Traslados traslados = objectFactory.createComprobanteConceptosConceptoImpuestosTraslados();
        if (!breakdownIeps) {
            for (TransferredTaxDTO tDTO : taxes) {
                if (oDTO.getUuid().toString().equals(tDTO.getOperationuuid()) && tDTO.getTaxtype().equals("IVA")) {
                    traslados.getTraslado().add(getTrasladoForTraslados(tDTO));
                }
            }
        } else {
            for (TransferredTaxDTO tDTO : taxes) {
                if (oDTO.getUuid().toString().equals(tDTO.getOperationuuid())) {
                    traslados.getTraslado().add(getTrasladoForTraslados(tDTO));
                }
            }
        }
        if (traslados.getTraslado().size() > 0) {
            impuestos = objectFactory.createComprobanteConceptosConceptoImpuestos();
            impuestos.setTraslados(traslados);
        }
        return impuestos;
    }

    /**
     * Per-item traslados: IVA when the IVA rate is zero or more, and IEPS when IEPS is broken out
     * and its rate is zero or more, so a negative sentinel rate skips that tax. A zero rate still
     * produces a traslado. Returns null when neither applies.
     */
    private Comprobante.Conceptos.Concepto.Impuestos getImpuestosForConcepto(OperationItem oi, boolean isBreakdownIepss) {
        Comprobante.Conceptos.Concepto.Impuestos impuestos = null;
        Comprobante.Conceptos.Concepto.Impuestos.Traslados traslados = objectFactory.createComprobanteConceptosConceptoImpuestosTraslados();
        if (BigDecimal.ZERO.compareTo(oi.getTaxrateIva()) <= 0) {
            traslados.getTraslado().add(getTrasladoForTraslados(IVA_TAX, oi));
        }
        if (isBreakdownIepss) {
            if (BigDecimal.ZERO.compareTo(oi.getTaxrateIeps()) <= 0) {
                traslados.getTraslado().add(getTrasladoForTraslados(IEPS_TAX, oi));
            }
        }
        if (traslados.getTraslado().size() > 0) {
            impuestos = objectFactory.createComprobanteConceptosConceptoImpuestos();
            impuestos.setTraslados(traslados);
        }
        return impuestos;
    }

    /**
     * The base is copied unrounded and the import is rounded to 2 decimals. Any tax type other
     * than "IVA" gets the IEPS code, and every traslado uses the Tasa factor.
     */
    private Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado getTrasladoForTraslados(TransferredTaxDTO tax) {
        Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteConceptosConceptoImpuestosTrasladosTraslado();
        BigDecimal base = tax.getBase();
        BigDecimal amount = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
        traslado.setBase(base);
        traslado.setImporte(amount);
        traslado.setImpuesto(tax.getTaxtype().equals("IVA") ? IVA_TAX : IEPS_TAX);
        traslado.setTasaOCuota(tax.getRate());
        traslado.setTipoFactor(CTipoFactor.TASA);
        return traslado;
    }

    /**
     * The IVA base includes generated IEPS, while the IEPS base is the price base alone. Example:
     * base 100.00 with IEPS 8.00 gives an IEPS base of 100.000000 and an IVA base of 108.000000.
     */
    private Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado getTrasladoForTraslados(String taxType, OperationItem oi) {
        Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteConceptosConceptoImpuestosTrasladosTraslado();
        traslado.setTipoFactor(CTipoFactor.TASA);
        if (IVA_TAX.equals(taxType)) {
            traslado.setBase(oi.getPriceBase().add(oi.getIepsGenerated()).setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
            traslado.setImporte(oi.getIvaGenerated().setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
            traslado.setImpuesto(IVA_TAX);
            traslado.setTasaOCuota(oi.getTaxrateIva());
        } else {
            traslado.setBase(oi.getPriceBase().setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
            traslado.setImporte(oi.getIepsGenerated().setScale(SCALE_MATH, RoundingMode.HALF_EVEN));
            traslado.setImpuesto(IEPS_TAX);
            traslado.setTasaOCuota(oi.getTaxrateIeps());
        }
        return traslado;
    }

    /**
     * Header taxes for item-based documents: one traslado per distinct IVA rate and, with
     * breakdown, one per distinct IEPS rate, each holding the sum for that rate.
     * TotalImpuestosTrasladados is the IVA plus IEPS sum rounded to 2 decimals. Returns null when
     * no traslado was built.
     */
    private Comprobante.Impuestos getSingleDataForImpuestos(List<OperationItem> items, Boolean isBreakdownIepss) {
        Comprobante.Impuestos impuestos = null;
        Comprobante.Impuestos.Traslados traslados = objectFactory.createComprobanteImpuestosTraslados();
        BigDecimal totalIeps = BigDecimal.ZERO;
        BigDecimal totalIva = BigDecimal.ZERO;
        BigDecimal totalTraslados = BigDecimal.ZERO;

        Map<BigDecimal, BigDecimal> ivaList = getIvaList(items);
        for (Map.Entry<BigDecimal, BigDecimal> entry : ivaList.entrySet()) {
            traslados.getTraslado().add(getTrasladoForTraslados(entry, IVA_TAX));
            totalIva = totalIva.add(entry.getValue());
        }

        if (isBreakdownIepss) {
            Map<BigDecimal, BigDecimal> iepsList = getIepsList(items);
            for (Map.Entry<BigDecimal, BigDecimal> entry : iepsList.entrySet()) {
                traslados.getTraslado().add(getTrasladoForTraslados(entry, IEPS_TAX));
                totalIeps = totalIeps.add(entry.getValue());
            }
        }

        totalTraslados = totalIva.add(totalIeps);

        // The element is created only when at least one traslado exists and the combined total is
        // not negative.
        if (totalTraslados.compareTo(BigDecimal.ZERO) >= 0 && !traslados.getTraslado().isEmpty()) {
            impuestos = objectFactory.createComprobanteImpuestos();
            impuestos.setTotalImpuestosTrasladados(totalTraslados.setScale(2, RoundingMode.HALF_EVEN));
            impuestos.setTraslados(traslados);
        }
        return impuestos;
    }

    /**
     * Groups tax rows by rate alone. Each group's amount is the sum of its rows, each rounded to 2
     * decimals first. With breakdown, IVA and IEPS rows are grouped separately, so rows of
     * different tax types never share a traslado. Keys compare with equals, so 0.16 and 0.160000
     * form separate groups. IVA traslados come first; order within each type follows HashMap
     * iteration. Returns null when no row
     * qualifies, so the Impuestos element is omitted.
     */
    private Comprobante.Impuestos getDataForImpuestos(List<TransferredTaxDTO> taxes, Boolean breakdownIeps) {
        Comprobante.Impuestos impuestos = null;
        Comprobante.Impuestos.Traslados traslados = objectFactory.createComprobanteImpuestosTraslados();
        BigDecimal totalTaxes = BigDecimal.ZERO;
        Map<BigDecimal, Comprobante.Impuestos.Traslados.Traslado> taxesMap = new HashMap<>();
        Map<BigDecimal, Comprobante.Impuestos.Traslados.Traslado> iepsMap = new HashMap<>();
        // Without breakdown, IEPS rows are skipped entirely because getSubtotal has folded them
        // into the subtotal, and only IVA rows count toward TotalImpuestosTrasladados.
        if (!breakdownIeps) {
            for (TransferredTaxDTO tax : taxes) {
                BigDecimal index = tax.getRate();
                BigDecimal amount = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                if (tax.getTaxtype().equals("IVA")) {
                    if (!taxesMap.containsKey(index)) {
                        Comprobante.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();
                        traslado.setTipoFactor(CTipoFactor.TASA);
                        traslado.setImporte(amount);
                        traslado.setTasaOCuota(index);
                        traslado.setImpuesto(tax.getTaxtype().equals("IVA") ? IVA_TAX : IEPS_TAX);
                        taxesMap.put(tax.getRate(), traslado);
                    } else {
                        // Adding to an existing traslado changes the object already held in the
                        // map, so no second put is needed.
                        BigDecimal mapAmount = taxesMap.get(index).getImporte();
                        taxesMap.get(index).setImporte(mapAmount.add(amount));
                    }
                    totalTaxes = totalTaxes.add(amount);
                }
            }
        } else {
            for (TransferredTaxDTO tax : taxes) {
                BigDecimal index = tax.getRate();
                BigDecimal amount = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                Map<BigDecimal, Comprobante.Impuestos.Traslados.Traslado> typeMap = tax.getTaxtype().equals("IVA") ? taxesMap : iepsMap;
                if (!typeMap.containsKey(index)) {
                    Comprobante.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();
                    traslado.setTipoFactor(CTipoFactor.TASA);
                    traslado.setImporte(amount);
                    traslado.setTasaOCuota(index);
                    traslado.setImpuesto(tax.getTaxtype().equals("IVA") ? IVA_TAX : IEPS_TAX);
                    typeMap.put(tax.getRate(), traslado);
                } else {
                    BigDecimal mapAmount = typeMap.get(index).getImporte();
                    typeMap.get(index).setImporte(mapAmount.add(amount));
                }
                // With breakdown, every row, IVA or IEPS, adds to TotalImpuestosTrasladados.
                totalTaxes = totalTaxes.add(amount);
            }
        }

        for (Map.Entry<BigDecimal, Comprobante.Impuestos.Traslados.Traslado> entry : taxesMap.entrySet()) {
            traslados.getTraslado().add(entry.getValue());
        }
        traslados.getTraslado().addAll(iepsMap.values());
        if (traslados.getTraslado().size() > 0) {
            impuestos = objectFactory.createComprobanteImpuestos();
            impuestos.setTotalImpuestosTrasladados(totalTaxes.setScale(2, RoundingMode.HALF_EVEN));
            impuestos.setTraslados(traslados);
        }
        return impuestos;
    }

    /**
     * Builds one IVA header traslado for a whole operation. The rate comes from the first priced
     * item whose IVA rate is not the sentinel, and the import is the operation's total IVA.
     * Returns null when no item qualifies.
     */
    private Comprobante.Impuestos.Traslados.Traslado getTrasladoForTraslados(Operation operation) {
        Comprobante.Impuestos.Traslados.Traslado traslado = null;
        for (OperationItem oi : operation.getItems()) {
            if (!oi.getPrice() || NEGATIVE_VALUE.equals(oi.getTaxrateIva())) {
                continue;
            }
            traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();
            traslado.setImpuesto(IVA_TAX);
            traslado.setImporte(operation.getTotalIva());
            traslado.setTasaOCuota(oi.getTaxrateIva());
            traslado.setTipoFactor(CTipoFactor.TASA);
            break;
        }
        return traslado;
    }

    /**
     * Turns a rate-to-amount entry into a header traslado with the given Impuesto code and the
     * Tasa factor; the rate key becomes TasaOCuota.
     */
    private Comprobante.Impuestos.Traslados.Traslado getTrasladoForTraslados(Map.Entry<BigDecimal, BigDecimal> entry, String tax) {
        Comprobante.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();
        traslado.setImporte(entry.getValue().setScale(2, SCALE_MATH));
        traslado.setImpuesto(tax);
        traslado.setTasaOCuota(entry.getKey());
        traslado.setTipoFactor(CTipoFactor.TASA);
        return traslado;
    }

    /**
     * Sums generated IEPS by IEPS rate over priced items whose rate does not equal the sentinel.
     * Keys compare with equals, so rates that differ only in scale form separate groups.
     */
    private Map<BigDecimal, BigDecimal> getIepsList(List<OperationItem> items) {
        Map<BigDecimal, BigDecimal> iepsList = new HashMap<>();
        for (OperationItem oi : items) {
            if (oi.getPrice() && !NEGATIVE_VALUE.equals(oi.getTaxrateIeps())) {
                if (!iepsList.containsKey(oi.getTaxrateIeps())) {
                    iepsList.put(oi.getTaxrateIeps(), oi.getIepsGenerated());
                } else {
                    BigDecimal bd = iepsList.get(oi.getTaxrateIeps());
                    iepsList.put(oi.getTaxrateIeps(), bd.add(oi.getIepsGenerated()));
                }
            }
        }
        return iepsList;
    }

    /**
     * Sums generated IVA by IVA rate over priced items whose rate is zero or more. Example: two
     * items at 0.16 with 16.00 and 8.00 of IVA, plus one item at rate 0, give two groups: 24.00 at
     * 0.16 and 0 at 0.
     */
    private Map<BigDecimal, BigDecimal> getIvaList(List<OperationItem> items) {
        Map<BigDecimal, BigDecimal> ivaList = new HashMap<>();
        for (OperationItem oi : items) {
            if (oi.getPrice() && BigDecimal.ZERO.compareTo(oi.getTaxrateIva()) <= 0) {
                if (!ivaList.containsKey(oi.getTaxrateIva())) {
                    ivaList.put(oi.getTaxrateIva(), oi.getIvaGenerated());
                } else {
                    BigDecimal bd = ivaList.get(oi.getTaxrateIva());
                    ivaList.put(oi.getTaxrateIva(), bd.add(oi.getIvaGenerated()));
                }
            }
        }
        return ivaList;
    }

    /**
     * Creates one CfdiRelacionado per string, in list order, all under the given relation type.
     * Duplicates are kept, and an empty list yields an element with no related entries.
     */
    private Comprobante.CfdiRelacionados getCfdiRelated(String relationType, List<String> relatedCfdi) {
        Comprobante.CfdiRelacionados cfdiRelacionados = objectFactory.createComprobanteCfdiRelacionados();
        cfdiRelacionados.setTipoRelacion(relationType);
        for (String uuid : relatedCfdi) {
            Comprobante.CfdiRelacionados.CfdiRelacionado cfdiRelacionado = objectFactory.createComprobanteCfdiRelacionadosCfdiRelacionado();
            cfdiRelacionado.setUUID(uuid);
            cfdiRelacionados.getCfdiRelacionado().add(cfdiRelacionado);
        }
        return cfdiRelacionados;
    }

    /**
     * Credit note (type E) for an invoice already issued, built from the invoice record's current
     * items. The folio, place, way to pay and receiver come from invoice, and the CFDI use falls
     * back to G_02. The recomputed amounts are written to both invoice and invoiceRecord. With a
     * non-null path the XML goes to a file and the map stays empty; otherwise the XML is returned
     * under "encodeXML".
     */
    public Map<String, Object> buildCrediteNoteInvoiceXml(Invoice invoice, InvoiceRecord invoiceRecord, Boolean optionals, String path, boolean isBreakdownIepss, List<String> relatedCfdis) {
        Map<String, Object> response = new HashMap<>();
        Comprobante voucher = objectFactory.createComprobante();
        Enterprise enterprise = invoice.getEnterprise();
        List<OperationItem> items = invoiceRecord.obtainCurrentItems();
        BigDecimal discount = getDiscountSingleInvoice(items);
        BigDecimal subTotal = getSubtotalSingleInvoice(items, isBreakdownIepss);
        BigDecimal total = getTotalSingleInvoice(items, subTotal, isBreakdownIepss);
        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }
        // invoice must already hold a serie-folio folio; none is consumed here.
        String[] arr = invoice.getFolio().split("-");
        voucher.setVersion(SAT_VERSION);
        voucher.setSerie(arr[0]);
        voucher.setFolio(arr[1]);
        voucher.setFecha(getXMLGregorianCalendar());
        voucher.setSubTotal(subTotal);
        voucher.setMoneda(CMoneda.MXN);
        voucher.setTotal(total);
        voucher.setTipoDeComprobante(CTipoDeComprobante.E);
        voucher.setLugarExpedicion(invoice.getPlace().getDirection().getPostalCode());
        voucher.setDescuento(discount);
        // The note is PUE and reuses the way to pay already stored on the invoice.
        voucher.setMetodoPago(CMetodoPago.PUE);
        voucher.setFormaPago(invoice.getWayToPay());
        invoice.setSubTotal(subTotal);
        invoice.setDiscount(discount);
        invoice.setTotal(total);
        invoiceRecord.setSubTotal(subTotal);
        invoiceRecord.setDiscount(discount);
        invoiceRecord.setTotal(total);
        voucher.setEmisor(getDataForEmisor(enterprise));
        voucher.setReceptor(getDataForReceptor(invoice.getTaxPayerCode(), invoice.getcUseCfdi() != null ? invoice.getcUseCfdi().getSatCode() : CUsoCFDI.G_02, optionals));
        voucher.setConceptos(getDataForConceptos(items, isBreakdownIepss));
        voucher.setImpuestos(getSingleDataForImpuestos(items, isBreakdownIepss));
        voucher.setCfdiRelacionados(getCfdiRelated("01", relatedCfdis));
        if (path != null) {
            marshaller(voucher, invoice.getUuid().toString(), invoice.getAudit().getCreatedOn(), path);
        } else {
            String encodeXML = marshaller(voucher, invoice.getUuid().toString(), invoice.getAudit().getCreatedOn());
            response.put("encodeXML", encodeXML);
        }
        return response;
    }

}
