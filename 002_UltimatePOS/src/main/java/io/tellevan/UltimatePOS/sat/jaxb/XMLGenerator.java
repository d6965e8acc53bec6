/*
 * Builds CFDI 3.3 XML documents with JAXB and writes each one to a file. There are three kinds: an
 * income invoice for a single sale, a payment receipt for a credit-sale payment, and a global
 * income invoice that rolls up many operations. Each public build method consumes a folio from
 * FolioService and splits it into series and number. It then computes subtotal, discount and
 * total, fills emitter, receiver, concepts and taxes through private helpers, and hands the
 * Comprobante to marshaller, which names the file after a UUID. Single-invoice helpers read
 * OperationItem amounts, while global helpers read OperationDTO and TransferredTaxDTO rows matched
 * by operation UUID. The receiver's IEPS-breakdown flag decides throughout whether IEPS is
 * reported as its own tax or folded into base amounts.
 */
package io.tellevan.UltimatePOS.sat.jaxb;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentMethodDTO;
import io.tellevan.UltimatePOS.domain.dto.TransferredTaxDTO;
import io.tellevan.UltimatePOS.invoice.Extension;
import io.tellevan.UltimatePOS.invoice.InvoiceFile;
import io.tellevan.UltimatePOS.sat.jaxb.pagos.Pagos;
import io.tellevan.UltimatePOS.service.FolioService;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-document state: apart from the logger and constants it holds only the shared
 * ObjectFactory and FolioService, and every build call consumes one folio.
 */
public class XMLGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(XMLGenerator.class);

    /**
     * Tax codes written into each Impuesto attribute; rows whose tax type is the string "IVA" get
     * IVA_TAX, and every other type gets IEPS_TAX.
     */
    private static final String IVA_TAX = "002";

    private static final String IEPS_TAX = "003";

    private static final String SAT_VERSION = "3.3";

    private static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv33.xsd";

    private static final String ENCODING = "UTF-8";

    /**
     * Sentinel rate marking an item that does not carry that tax. Matching uses BigDecimal.equals,
     * which also compares scale, so only a rate stored exactly as -1.000000 is skipped; -1 or
     * -1.00 would not match.
     */
    private static final BigDecimal NEGATIVE_VALUE = new BigDecimal("-1.000000");

    /**
     * Fixed product code, unit code and description used for every concept of the global invoice,
     * where each concept stands for a whole operation rather than a product.
     */
    private static final String GLOBAL_PRODUCT_CODE = "01010101";

    private static final String GLOBAL_UNIT_CODE = "ACT";

    private static final String GLOBAL_DESCRIPTION = "Venta";

    /**
     * Fixed values for the single zero-valued concept that a payment receipt carries.
     */
    private static final String CLAVE_PROD_SERV_CONCEPTO_PAGO = "84111506";

    private static final String CLAVE_UNIDAD_CONCEPTO_PAGO = "ACT";

    private static final String DESC_CONCEPTO_PAGO = "Pago";

    /**
     * Version written on the Pagos complement.
     */
    private static final String VERISON_PAGOS = "1.0";

    /**
     * Factory for the JAXB element objects; all private helpers build their elements through this
     * field.
     */
    private ObjectFactory objectFactory;

    /**
     * Source of the "series-number" folio strings; each build method consumes one.
     */
    private FolioService folioService;

    public XMLGenerator(FolioService folioService) {
        this.folioService = folioService;
        objectFactory = new ObjectFactory();
    }

    /**
     * Builds a one-sale income invoice marked PUE. The discount is reported only when positive and
     * is then subtracted from total; otherwise Descuento is set to null. Example: base 100 with
     * discount 10 added back gives subtotal 110, IVA 16 gives 126, and subtracting the discount
     * gives a total of 116.
     */
    public void buildXml(Operation operation, String path) {
        Comprobante invoice = objectFactory.createComprobante();
        BigDecimal discount = getDiscountSingleInvoice(operation.getItems());
        BigDecimal subTotal = getSubtotalSingleInvoice(operation);
        // The total is built on the subtotal, so subtotal must be computed first.
        BigDecimal total = getTotalSingleInvoice(operation, subTotal);

        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }

        // The folio must contain a dash: "A-15" gives series "A" and number "15". Without a dash,
        // arr has one element and arr[1] throws ArrayIndexOutOfBoundsException.
        String folio = this.folioService.consumeFolio(operation.getRegister().getPlace(), TypeFolio.SINGLE_INVOICE);
        String[] arr = folio.split("-");

        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        // FormaPago is the SAT code of the payment method with the largest amount; see
        // getTypeOfPayment.
        invoice.setFormaPago(getTypeOfPayment(operation)); // ver como obtenerlo
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.MXN);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setMetodoPago(CMetodoPago.PUE);
        invoice.setLugarExpedicion(operation.getRegister().getPlace().getDirection().getPostalCode());
        invoice.setDescuento(discount);
        invoice.setEmisor(getDataForEmisor(operation));
        invoice.setReceptor(getDataForReceptor(operation));
        invoice.setConceptos(getDataForConceptos(operation));
        invoice.setImpuestos(getDataForImpuestos(operation));

        // The file is named after the operation's UUID and placed under a folder that InvoiceFile
        // derives from the operation's creation time.
        marshaller(invoice, operation.getUuid().toString(), operation.getAudit().getCreatedOn(), path);
    }

    /**
     * Builds a type P payment receipt for a credit-sale payment. It uses currency XXX, zero
     * subtotal and total, and one fixed concept of value zero, and puts the paid amount in a Pagos
     * complement. No FormaPago, MetodoPago, Descuento or Impuestos are set on the receipt itself,
     * and its folio comes from the same SINGLE_INVOICE sequence as buildXml.
     */
    public void buildPago(CreditSalePayment operation, String path) {
        Comprobante invoice = objectFactory.createComprobante();

        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal subTotal = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;

        if (discount.compareTo(BigDecimal.ZERO) > 0) {
            total = total.subtract(discount);
        } else {
            discount = null;
        }

        String folio = this.folioService.consumeFolio(operation.getRegister().getPlace(), TypeFolio.SINGLE_INVOICE);
        String[] arr = folio.split("-");
        invoice.setVersion(SAT_VERSION);
        invoice.setSerie(arr[0]);
        invoice.setFolio(arr[1]);
        invoice.setFecha(getXMLGregorianCalendar());
        invoice.setSubTotal(subTotal);
        invoice.setMoneda(CMoneda.XXX);
        invoice.setTotal(total);
        invoice.setTipoDeComprobante(CTipoDeComprobante.P);
        invoice.setLugarExpedicion(operation.getRegister().getPlace().getDirection().getPostalCode());
        // CreditSalePayment is passed to helpers that take an Operation, so it must be assignable
        // to Operation.
        invoice.setEmisor(getDataForEmisor(operation));
        invoice.setReceptor(getDataForReceptor(operation));

        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();
        Comprobante.Conceptos.Concepto uniqueConcept = new Comprobante.Conceptos.Concepto();
        uniqueConcept.setClaveProdServ(CLAVE_PROD_SERV_CONCEPTO_PAGO);
        uniqueConcept.setClaveUnidad(CLAVE_UNIDAD_CONCEPTO_PAGO);
        uniqueConcept.setDescripcion(DESC_CONCEPTO_PAGO);
        uniqueConcept.setValorUnitario(BigDecimal.ZERO);
        uniqueConcept.setImporte(BigDecimal.ZERO);
        conceptos.getConcepto().add(uniqueConcept);
        invoice.setConceptos(conceptos);

        Pagos pagos = new Pagos();
        pagos.setVersion(VERISON_PAGOS);
        Pagos.Pago pago = new Pagos.Pago();
        pago.setMonto(operation.getTotal());
        // Only the first payment description is read; on an empty collection next() throws
        // NoSuchElementException. Its amount replaces the operation total set just above, so Monto
        // ends up as this one payment's amount.
        PaymentMethodsDescription payment = operation.getPaymentMethodsDescriptions().iterator().next();
        pago.setMonto(payment.getAmount());
        pago.setFormaDePagoP(payment.getPaymentMethod().getSatCode());
        pago.setNumOperacion(payment.getReference());
        pago.setMonedaP(CMoneda.MXN); // se debe de definir que pasara paracuando sea extranjero
        pagos.getPago().add(pago);

        // The Pagos element goes into the complement's any-list, which holds elements from another
        // schema.
        Comprobante.Complemento complemento = new Comprobante.Complemento();
        complemento.getAny().add(pagos);
        invoice.getComplemento().add(complemento);

        marshaller(invoice, operation.getUuid().toString(), operation.getAudit().getCreatedOn(), path);
    }

    /**
     * Builds one income invoice covering many operations. operation supplies emitter, receiver,
     * place and the IEPS-breakdown flag, operations give per-concept subtotals, discounts and
     * folios, and conceptTaxes hold tax rows linked to operations by UUID. The payment gives
     * FormaPago, and the file is named after cashOut's UUID and dated by its start date.
     */
    public void buildGlobalXml(
            List<OperationDTO> operations,
            Operation operation,
            List<TransferredTaxDTO> conceptTaxes,
            PaymentMethodDTO payment,
            CashOut cashOut,
            String path) {

        // This local factory only creates the Comprobante; the helpers called below still use the
        // instance field.
        ObjectFactory objectFactory = new ObjectFactory();
        Comprobante invoice = objectFactory.createComprobante();
        // The Boolean is unboxed by the helpers' if tests, so a null flag throws
        // NullPointerException there.
        Boolean breakdownIeps = operation.getReceiver().getBreakdownIepss();
        String folio = this.folioService.consumeFolio(operation.getRegister().getPlace(), TypeFolio.GLOBAL_INVOICE);
        String[] arr = folio.split("-");
        BigDecimal discount = getDiscount(operations);
        BigDecimal subTotal = getSubtotal(operations, conceptTaxes, breakdownIeps);
        // Example without breakdown: subtotals 60 and 40, discount 10 and IEPS 8 give subtotal
        // 118. IVA 17.28 then gives 135.28, and subtracting the discount gives a total of 125.28.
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
        // Subtotal and total are rounded half-even to two places here; the discount already has
        // scale 2 from getDiscount.
        invoice.setSubTotal(subTotal.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setMoneda(CMoneda.MXN); // aqui ponemos MXN o XXX?
        invoice.setTotal(total.setScale(2, RoundingMode.HALF_EVEN));
        invoice.setDescuento(discount);
        invoice.setTipoDeComprobante(CTipoDeComprobante.I);
        invoice.setMetodoPago(CMetodoPago.PUE); // verificar configuracion para metodos de pago
        invoice.setLugarExpedicion(operation.getRegister().getPlace().getDirection().getPostalCode());
        invoice.setEmisor(getDataForEmisor(operation));
        // The receiver gets the fixed usage code P_01 instead of the operation's own usage code.
        invoice.setReceptor(getDataForReceptor(operation, CUsoCFDI.P_01));
        invoice.setConceptos(getDataForConceptos(operations, conceptTaxes, breakdownIeps));
        invoice.setImpuestos(getDataForImpuestos(conceptTaxes, breakdownIeps));

        marshaller(invoice, cashOut.getUuid().toString(), cashOut.getStartDate(), path);
    }

    /**
     * Creates a new JAXBContext on each call and writes UTF-8, indented output with the schema
     * location attribute. A JAXBException is only logged; the method returns normally and the
     * caller gets no signal.
     */
    private void marshaller(Comprobante invoice, String fileName, LocalDateTime localDateTime, String path) {
        try {
            JAXBContext context = JAXBContext.newInstance(invoice.getClass());
            Marshaller marshaller = context.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, SCHEMA_LOCATION);
            // InvoiceFile.getPath chooses the folder from the base path and date, and the file
            // name is the UUID plus the XML extension.
            String PATH = InvoiceFile.getPath(path, localDateTime) + "/" + fileName + Extension.XML.getExtension();
            marshaller.marshal(invoice, new File(PATH));
        } catch (JAXBException e) {
            LOGGER.error(JAXBContext.class + " :" + e.getMessage());
        }
    }

    /**
     * Returns the current local time with second precision and no time-zone offset, because the
     * formatted string has no zone part. If no DatatypeFactory can be created it returns null, and
     * Fecha is then set to null.
     */
    private XMLGregorianCalendar getXMLGregorianCalendar() {
        LocalDateTime localDateTime = LocalDateTime.now();

        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(localDateTime.format(formatter));
        } catch (DatatypeConfigurationException e) {
            LOGGER.error(DatatypeConfigurationException.class + " :" + e.getMessage());
        }

        return null;
    }

    /**
     * Picks the SAT code of the payment method with the largest amount. The comparison is strictly
     * greater, so on a tie the first one seen wins. With no payments, or only zero or negative
     * amounts, the result is "". Example: cash 50 and card 120 gives the card's code.
     */
    private String getTypeOfPayment(Operation operation) {
        String typeOfPayment = "";
        BigDecimal amount = BigDecimal.ZERO;
        for (PaymentMethodsDescription pmd : operation.getPaymentMethodsDescriptions()) {
            int res = pmd.getAmount().compareTo(amount);
            if (res > 0) {
                typeOfPayment = pmd.getPaymentMethod().getSatCode();
                amount = pmd.getAmount();
            }
        }
        return typeOfPayment;
    }

    /**
     * Adds rounded tax rows to the subtotal. Without breakdown only "IVA" rows are added, since
     * getSubtotal already folded IEPS into the subtotal; with breakdown every row is added,
     * whatever its type. Discount is not applied here.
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
        } else {
            for (TransferredTaxDTO tax : conceptTaxes) {
                BigDecimal _tax = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                total = total.add(_tax);
            }
        }

        return total;
    }

    /**
     * Sums each operation's subtotal plus its positive discount, giving a pre-discount amount that
     * the caller later reduces by getDiscount. Without breakdown the rounded "IEPS" rows are added
     * as well. Example: subtotals 60 and 40 with a discount of 10 on the second and IEPS 8 give
     * 118.00.
     */
    private BigDecimal getSubtotal(List<OperationDTO> operations, List<TransferredTaxDTO> taxes, Boolean breakdownIeps) {
        BigDecimal subTotal = BigDecimal.ZERO;

        for (OperationDTO operation : operations) {
            BigDecimal discount = operation.getDiscount();
            subTotal = subTotal.add(operation.getSubTotal());

            // BigDecimal.compareTo returns only -1, 0 or 1, so == 1 means strictly positive; zero
            // and negative discounts are not added back.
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

        subTotal = subTotal.setScale(2, RoundingMode.HALF_EVEN);
        return subTotal;
    }

    /**
     * Sums every non-null discount, including zero or negative ones, and rounds half-even to two
     * places; the caller keeps the result only when it is positive.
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
     * Adds each item's IVA unless its IVA rate is the sentinel. It adds each item's IEPS only when
     * breakdown is on and the IEPS rate is not the sentinel; with breakdown off, IEPS is already
     * inside the subtotal. Only the final sum is rounded.
     */
    private BigDecimal getTotalSingleInvoice(Operation operation, BigDecimal subTotal) {
        BigDecimal total = subTotal;

        for (OperationItem opItem : operation.getItems()) {
            if (!NEGATIVE_VALUE.equals(opItem.getTaxrateIva())) {
                total = total.add(opItem.getIvaGenerated());
            }

            if (operation.getReceiver().getBreakdownIepss() && !NEGATIVE_VALUE.equals(opItem.getTaxrateIeps())) {
                total = total.add(opItem.getIepsGenerated());
            }
        }

        return total.setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Left unrounded, unlike the total. Each item adds its base price, plus its IEPS when
     * breakdown is off, plus any positive discount, so the result is a pre-discount figure.
     * Example: base 90, IEPS 8 and discount 10 with breakdown off give 108.
     */
    private BigDecimal getSubtotalSingleInvoice(Operation operation) {
        BigDecimal subTotal = BigDecimal.ZERO;

        for (OperationItem opItem : operation.getItems()) {
            BigDecimal amount = operation.getReceiver().getBreakdownIepss() ? opItem.getPriceBase() : opItem.getPriceBase().add(opItem.getIepsGenerated());
            if (opItem.getDiscount() != null && opItem.getDiscount().compareTo(BigDecimal.ZERO) == 1) {
                amount = amount.add(opItem.getDiscount());
            }
            subTotal = subTotal.add(amount);
        }

        return subTotal;
    }

    /**
     * Sums non-null item discounts without rounding; buildXml keeps the result only when positive.
     */
    private BigDecimal getDiscountSingleInvoice(List<OperationItem> operations) {

        BigDecimal discount = BigDecimal.ZERO;

        for (OperationItem opItem : operations) {
            discount = opItem.getDiscount() != null ? discount.add(opItem.getDiscount()) : discount;
        }

        return discount;
    }

    /**
     * Emitter name, RFC and tax regime all come from the enterprise of the register's place.
     */
    private Comprobante.Emisor getDataForEmisor(Operation operation) {
        Comprobante.Emisor emisor = objectFactory.createComprobanteEmisor();
        emisor.setNombre(operation.getRegister().getPlace().getEnterprise().getName());
        emisor.setRfc(operation.getRegister().getPlace().getEnterprise().getTaxpayerCode());
        emisor.setRegimenFiscal(operation.getRegister().getPlace().getEnterprise().getTaxRegime().getSatCode());
        return emisor;
    }

    /**
     * The usage code comes from the operation when set, otherwise G_03 is used.
     */
    private Comprobante.Receptor getDataForReceptor(Operation operation) {
        Comprobante.Receptor receptor = objectFactory.createComprobanteReceptor();
        receptor.setRfc(operation.getReceiver().getRfc());
        receptor.setNombre(operation.getReceiver().getName());
        if (operation.getcUseCfdi() != null) {
            receptor.setUsoCFDI(operation.getcUseCfdi().getSatCode());
        } else {
            receptor.setUsoCFDI(CUsoCFDI.G_03);
        }
        return receptor;
    }

    /**
     * Same receiver data, but with a usage code chosen by the caller.
     */
    private Comprobante.Receptor getDataForReceptor(Operation operation, CUsoCFDI cUsoCFDI) {
        Comprobante.Receptor receptor = objectFactory.createComprobanteReceptor();
        receptor.setRfc(operation.getReceiver().getRfc());
        receptor.setNombre(operation.getReceiver().getName());
        receptor.setUsoCFDI(cUsoCFDI);
        return receptor;
    }

    /**
     * Emits one concept per item whose quantity and amount are both positive; other items are left
     * out. Importe is the pre-discount amount built the same way as in getSubtotalSingleInvoice,
     * and the positive discount goes in Descuento.
     */
    private Comprobante.Conceptos getDataForConceptos(Operation operation) {
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();

        for (OperationItem oi : operation.getItems()) {
            if (oi.getQuantity().compareTo(BigDecimal.ZERO) > 0 && oi.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                Comprobante.Conceptos.Concepto concepto = objectFactory.createComprobanteConceptosConcepto();
                BigDecimal unitValue = BigDecimal.ZERO;
                BigDecimal amount = operation.getReceiver().getBreakdownIepss() ? oi.getPriceBase() : oi.getPriceBase().add(oi.getIepsGenerated());

                if (oi.getDiscount() != null && oi.getDiscount().compareTo(BigDecimal.ZERO) == 1) {
                    amount = amount.add(oi.getDiscount());
                }

                concepto.setClaveProdServ(oi.getPresentation().getItem().getSatKey());
                concepto.setNoIdentificacion(oi.getPresentation().getClave());
                concepto.setCantidad(oi.getQuantity());
                concepto.setClaveUnidad(oi.getPresentation().getMeasureUnit().getSatCode());
                concepto.setUnidad(oi.getPresentation().getMeasureUnit().getCode());
                concepto.setDescripcion(oi.getDescription());
                // The unit value is rounded half-even to two places, so unit value times quantity
                // can differ from Importe: 100 over 3 gives 33.33, and 33.33 times 3 is 99.99.
                // Zero quantity never reaches this division because of the filter above.
                unitValue = amount.divide(oi.getQuantity(), 2, RoundingMode.HALF_EVEN);
                concepto.setValorUnitario(unitValue);
                concepto.setImporte(amount);

                if (oi.getDiscount() != null && oi.getDiscount().compareTo(BigDecimal.ZERO) == 1) {
                    concepto.setDescuento(oi.getDiscount());
                }

                concepto.setImpuestos(getImpuestosForConcepto(oi, operation.getReceiver().getBreakdownIepss()));
                concepto.setComplementoConcepto(null);
                conceptos.getConcepto().add(concepto);
            }
        }

        return conceptos;
    }

    /**
     * Emits one concept per operation with quantity one, the fixed global codes, and the operation
     * folio as its identification. Importe is the subtotal, plus that operation's IEPS when
     * breakdown is off, plus any positive discount, which matches what getSubtotal adds per
     * operation.
     */
    private Comprobante.Conceptos getDataForConceptos(List<OperationDTO> operations, List<TransferredTaxDTO> concepTaxes, Boolean breakdownIeps) {
        Comprobante.Conceptos conceptos = objectFactory.createComprobanteConceptos();

        for (OperationDTO oDTO : operations) {
            Comprobante.Conceptos.Concepto concepto = objectFactory.createComprobanteConceptosConcepto();
            BigDecimal amount = getAmountForConcept(oDTO, concepTaxes, breakdownIeps);
            BigDecimal discount = oDTO.getDiscount();
            BigDecimal quantity = BigDecimal.ONE;

            if (discount != null && discount.compareTo(BigDecimal.ZERO) == 1) {
                amount = amount.add(discount);
            }

            concepto.setClaveProdServ(GLOBAL_PRODUCT_CODE);
            concepto.setNoIdentificacion(oDTO.getFolio());
            concepto.setCantidad(quantity);
            concepto.setClaveUnidad(GLOBAL_UNIT_CODE);
            concepto.setDescripcion(GLOBAL_DESCRIPTION);
            // With quantity one, the unit value equals the amount.
            concepto.setValorUnitario(amount.multiply(quantity));
            concepto.setImporte(amount);
            concepto.setDescuento(oDTO.getDiscount() != null && oDTO.getDiscount().compareTo(BigDecimal.ZERO) == 1 ? oDTO.getDiscount() : null);
            concepto.setImpuestos(this.getImpuestosForConcepto(oDTO, concepTaxes, breakdownIeps));
            conceptos.getConcepto().add(concepto);
        }

        return conceptos;
    }

    /**
     * Adds the rounded "IEPS" rows whose operation UUID matches, and only when breakdown is off.
     * Rows are matched by comparing the UUID's string form with getOperationuuid.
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
     * Without breakdown only this operation's "IVA" rows become Traslados, since IEPS is inside
     * the amount; with breakdown every matching row does. Returns null when nothing matches, so
     * the concept then has no Impuestos.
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
     * Adds an IVA traslado, then an IEPS one, each unless its rate is the sentinel; IEPS is added
     * only when ieps is true. Returns null when neither applies.
     */
    private Comprobante.Conceptos.Concepto.Impuestos getImpuestosForConcepto(OperationItem oi, boolean ieps) {
        Comprobante.Conceptos.Concepto.Impuestos impuestos = null;
        Comprobante.Conceptos.Concepto.Impuestos.Traslados traslados = objectFactory.createComprobanteConceptosConceptoImpuestosTraslados();

        if (!NEGATIVE_VALUE.equals(oi.getTaxrateIva())) {
            traslados.getTraslado().add(getTrasladoForTraslados(IVA_TAX, oi));
        }

        if (ieps && !NEGATIVE_VALUE.equals(oi.getTaxrateIeps())) {
            traslados.getTraslado().add(getTrasladoForTraslados(IEPS_TAX, oi));
        }

        if (traslados.getTraslado().size() > 0) {
            impuestos = objectFactory.createComprobanteConceptosConceptoImpuestos();
            impuestos.setTraslados(traslados);
        }

        return impuestos;
    }

    /**
     * Base is copied unrounded while Importe is rounded half-even to two places. Any tax type
     * other than "IVA" is written as IEPS_TAX.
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
     * For IVA the base includes the item's IEPS, so base 100 with IEPS 8 gives an IVA base of 108.
     * Any taxType other than IVA_TAX uses the item's IEPS values and its plain base.
     */
    private Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado getTrasladoForTraslados(String taxType, OperationItem oi) {
        Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteConceptosConceptoImpuestosTrasladosTraslado();
        traslado.setTipoFactor(CTipoFactor.TASA);

        if (IVA_TAX.equals(taxType)) {
            traslado.setBase(oi.getPriceBase().add(oi.getIepsGenerated()));
            traslado.setImporte(oi.getIvaGenerated());
            traslado.setImpuesto(IVA_TAX);
            traslado.setTasaOCuota(oi.getTaxrateIva());
        } else {
            traslado.setBase(oi.getPriceBase());
            traslado.setImporte(oi.getIepsGenerated());
            traslado.setImpuesto(IEPS_TAX);
            traslado.setTasaOCuota(oi.getTaxrateIeps());
        }

        return traslado;
    }

    /**
     * The first traslado is the operation's total IVA at the rate of the first item whose IVA rate
     * is not the sentinel. With breakdown on, one IEPS traslado per distinct rate follows.
     * Impuestos is returned only when IVA plus IEPS is positive; otherwise the result is null.
     */
    private Comprobante.Impuestos getDataForImpuestos(Operation operation) {
        Comprobante.Impuestos impuestos = null;
        Comprobante.Impuestos.Traslados traslados = objectFactory.createComprobanteImpuestosTraslados();
        BigDecimal totalIeps = BigDecimal.ZERO;
        BigDecimal totalTraslados = BigDecimal.ZERO;

        traslados.getTraslado().add(getTrasladoForTraslados(operation));

        if (operation.getReceiver().getBreakdownIepss()) {
            Map<BigDecimal, BigDecimal> iepsList = getIepsList(operation);

            for (Map.Entry<BigDecimal, BigDecimal> entry : iepsList.entrySet()) {
                traslados.getTraslado().add(getTrasladoForTraslados(entry));
                totalIeps = totalIeps.add(entry.getValue());
            }
        }

        // totalIeps stays zero when breakdown is off, so only IVA counts then. The IEPS sums are
        // added unrounded, while each IEPS traslado shows a rounded value.
        totalTraslados = operation.getTotalIva().add(totalIeps);

        if (totalTraslados.compareTo(BigDecimal.ZERO) == 1) {
            impuestos = objectFactory.createComprobanteImpuestos();
            impuestos.setTotalImpuestosTrasladados(totalTraslados);
            impuestos.setTraslados(traslados);
        }

        return impuestos;
    }

    /**
     * Groups the rounded tax amounts by tax and rate into one Traslado per pair. TotalImpuestosTrasladados
     * is the sum of those same rounded amounts.
     */
    private Comprobante.Impuestos getDataForImpuestos(List<TransferredTaxDTO> taxes, Boolean breakdownIeps) {
        Comprobante.Impuestos impuestos = null;
        Comprobante.Impuestos.Traslados traslados = objectFactory.createComprobanteImpuestosTraslados();
        BigDecimal totalTaxes = BigDecimal.ZERO;
        // Keys combine the tax type with the rate as written, so 0.16 and 0.160000 become
        // separate entries.
        Map<String, Comprobante.Impuestos.Traslados.Traslado> taxesMap = new HashMap<>();

        // Without breakdown only "IVA" rows are grouped and totalled, because IEPS went into the
        // subtotal; with breakdown every row is. Example: two IVA rows of 8.004 at rate 0.16 each
        // round to 8.00 and merge into one traslado of 16.00, with a total of 16.00.
        if (!breakdownIeps) {
            for (TransferredTaxDTO tax : taxes) {
                // The rate serves both as TasaOCuota and as part of the grouping key.
                BigDecimal index = tax.getRate();
                BigDecimal amount = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);

                if (tax.getTaxtype().equals("IVA")) {
                    String key = tax.getTaxtype() + index;

                    if (!taxesMap.containsKey(key)) {
                        Comprobante.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();
                        traslado.setTipoFactor(CTipoFactor.TASA);
                        traslado.setImporte(amount);
                        traslado.setTasaOCuota(index);
                        traslado.setImpuesto(tax.getTaxtype().equals("IVA") ? IVA_TAX : IEPS_TAX);
                        taxesMap.put(key, traslado);
                    } else {
                        BigDecimal mapAmount = taxesMap.get(key).getImporte();
                        taxesMap.get(key).setImporte(mapAmount.add(amount));
                    }

                    totalTaxes = totalTaxes.add(amount);
                }
            }
        } else {
            for (TransferredTaxDTO tax : taxes) {
                BigDecimal index = tax.getRate();
                BigDecimal amount = tax.getTaxes().setScale(2, RoundingMode.HALF_EVEN);
                String key = tax.getTaxtype() + index;

                if (!taxesMap.containsKey(key)) {
                    Comprobante.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();
                    traslado.setTipoFactor(CTipoFactor.TASA);
                    traslado.setImporte(amount);
                    traslado.setTasaOCuota(index);
                    traslado.setImpuesto(tax.getTaxtype().equals("IVA") ? IVA_TAX : IEPS_TAX);
                    taxesMap.put(key, traslado);
                } else {
                    BigDecimal mapAmount = taxesMap.get(key).getImporte();
                    taxesMap.get(key).setImporte(mapAmount.add(amount));
                }

                totalTaxes = totalTaxes.add(amount);
            }
        }

        // Traslado elements follow HashMap iteration order, not the order of the input rows.
        for (Map.Entry<String, Comprobante.Impuestos.Traslados.Traslado> entry : taxesMap.entrySet()) {
            traslados.getTraslado().add(entry.getValue());
        }

        // No Impuestos when no row was grouped, for example when every row is IEPS and breakdown
        // is off.
        if (traslados.getTraslado().size() > 0) {
            impuestos = objectFactory.createComprobanteImpuestos();
            impuestos.setTotalImpuestosTrasladados(totalTaxes.setScale(2, RoundingMode.HALF_EVEN));
            impuestos.setTraslados(traslados);
        }

        return impuestos;
    }

    /**
     * Uses only the first item whose IVA rate is not the sentinel: its rate is taken, and Importe
     * is the whole operation's IVA. Returns null when every item has the sentinel rate.
     */
    private Comprobante.Impuestos.Traslados.Traslado getTrasladoForTraslados(Operation operation) {
        Comprobante.Impuestos.Traslados.Traslado traslado = null;

        for (OperationItem oi : operation.getItems()) {
            if (NEGATIVE_VALUE.equals(oi.getTaxrateIva())) continue;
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
     * Rounds the summed IEPS to two places with the int rounding mode 6, which is
     * BigDecimal.ROUND_HALF_EVEN, the same mode as RoundingMode.HALF_EVEN used elsewhere.
     */
    private Comprobante.Impuestos.Traslados.Traslado getTrasladoForTraslados(Map.Entry<BigDecimal, BigDecimal> entry) {
        Comprobante.Impuestos.Traslados.Traslado traslado = objectFactory.createComprobanteImpuestosTrasladosTraslado();

        traslado.setImporte(entry.getValue().setScale(2, 6));
        traslado.setImpuesto(IEPS_TAX);
        traslado.setTasaOCuota(entry.getKey());
        traslado.setTipoFactor(CTipoFactor.TASA);

        return traslado;
    }

    /**
     * Sums generated IEPS per IEPS rate and skips sentinel rates. Keys use BigDecimal.equals, so
     * 0.08 and 0.080000 become separate entries. Example: items with IEPS 8 and 4, both at rate
     * 0.08, give one entry of 12.
     */
    private Map<BigDecimal, BigDecimal> getIepsList(Operation operation) {
        Map<BigDecimal, BigDecimal> iepsList = new HashMap<>();

        for (OperationItem oi : operation.getItems()) {
            if (NEGATIVE_VALUE.equals(oi.getTaxrateIeps())) continue;
            if (!iepsList.containsKey(oi.getTaxrateIeps())) {
                iepsList.put(oi.getTaxrateIeps(), oi.getIepsGenerated());
            } else {
                BigDecimal bd = iepsList.get(oi.getTaxrateIeps());
                iepsList.put(oi.getTaxrateIeps(), bd.add(oi.getIepsGenerated()));
            }
        }
        return iepsList;
    }
}
