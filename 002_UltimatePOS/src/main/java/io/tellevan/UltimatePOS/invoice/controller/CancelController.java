/*
 * Cancels fiscally stamped invoices through the remote invoicing service and records each attempt
 * locally. cancelSingle and cancelGlobal build a new cancellation Invoice from the stamped one,
 * send its fiscal folio with the enterprise access token, then save that Invoice linked to an
 * Operation or a CashOut. cancelInvoice(Invoice, ...) and cancelInvoice(UUID, ...) instead update
 * the existing Invoice and save an InvoiceRecord snapshot of the attempt. Every remote call
 * returns a map whose "response" key holds a FactureResponse, or null with the failure text under
 * "msg". Every public method returns a map keyed by "isSuccess", "msg" and the saved entities;
 * invoiceAbonoValidation checks later credit partialities before cancelling, and
 * cancelInvoiceLocal also emits backend messages.
 */
package io.tellevan.UltimatePOS.invoice.controller;

import io.tellevan.UltimatePOS.controller.WrapperResponseStatus;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceKind;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.OperationReferencesDTO;
import io.tellevan.UltimatePOS.domain.dto.operationReferences.ReferencesFromDTO;
import io.tellevan.UltimatePOS.invoice.Extension;
import io.tellevan.UltimatePOS.invoice.InvoiceFiles;
import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.ItemResult;
import io.tellevan.UltimatePOS.invoice.service.InvoiceRestService;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.CreditService;
import io.tellevan.UltimatePOS.service.OperationReferencesService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.PaymentService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CancelController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CancelController.class);
    /**
     * Each service is set only by a setter, so an instance created with new, outside Spring, has
     * every service null.
     */
    private OperationService operationService;
    private CashOutService cashOutService;
    private InvoiceRestService invoiceRestService;
    private InvoiceService invoiceService;
    private OperationReferencesService operationReferencesService;
    private CreditService creditService;
    private PaymentService paymentService;

    @Autowired
    public void setInvoiceRestService(CreditService creditService) {
        this.creditService = creditService;
    }

    @Autowired
    public void setInvoiceRestService(PaymentService paymentService) {
        this.paymentService = paymentService;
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
    public void setInvoiceRestService(InvoiceRestService invoiceRestService) {
        this.invoiceRestService = invoiceRestService;
    }

    @Autowired
    public void setInvoiceService(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    @Autowired
    public void setOperationReferencesService(OperationReferencesService operationReferencesService) {
        this.operationReferencesService = operationReferencesService;
    }

    /**
     * Returns an empty map when operation is null or no stamped invoice exists for its UUID;
     * otherwise returns the map built by saveCancelSingleInvoice, whose "isSuccess" is TRUE or
     * FALSE. The stamped invoice is never modified; a new Invoice carries the cancellation
     * attempt.
     */
    public Map<String, Object> cancelSingle(Operation operation, String xmlPath, String pdfPath, OriginOperation origin) {
        LOGGER.info("Is in cancel single");
        Map<String, Object> map = new HashMap<>();
        if (operation != null) {
            Invoice invoice = (Invoice) operationService.getStampedOperation(operation.getUuid());
            Invoice invoiceCancel = new Invoice();
            if (invoice != null) {
                LocalDateTime createdOn = operation.getAudit().getCreatedOn();
                UUID operationUuid = operation.getUuid();

                //Preparando operacion para mandar cancelar
                invoiceCancel.setSubTotal(invoice.getSubTotal());
                invoiceCancel.setDiscount(invoice.getDiscount());
                invoiceCancel.setTotal(invoice.getTotal());
                invoiceCancel.setFiscalFolio(invoice.getFiscalFolio());
                invoiceCancel.setInvoiceType(invoice.getInvoiceType());
                // The origin comes from the caller rather than the stamped invoice, so the
                // cancellation records where the request came from.
                invoiceCancel.setOrigin(origin);
                invoiceCancel.setReceiptType(invoice.getReceiptType());
                invoiceCancel.setWayToPay(invoice.getWayToPay());
                invoiceCancel.setReceiptType(invoice.getReceiptType());
                invoiceCancel.setVarCar32(invoice.getVarCar32());
                // The remote call is keyed only by the enterprise token and the stamped fiscal
                // folio; the copied amounts above are stored locally and are not sent.
                Map<String, Object> response = invoiceRestService.cancelInvoice(operation.getEnterprise().getAccess_token(),
                        invoice.getFiscalFolio());
                map = saveCancelSingleInvoice(response, operation, xmlPath, pdfPath, invoiceCancel);
            } else {
                LOGGER.error("Not find invoice to operation: " + operation.getUuid().toString());
            }
        }
        return map;
    }

    /**
     * Cash out counterpart of cancelSingle: the stamped invoice is found by cash out UUID, and
     * only folio, invoice type, origin and receipt type are copied, no amounts. An empty map comes
     * back when cashOut is null or has no stamped invoice.
     */
    public Map<String, Object> cancelGlobal(CashOut cashOut, String xmlPath, String pdfPath, OriginOperation origin) {
        Map<String, Object> map = new HashMap<>();
        if (cashOut != null) {
            Invoice invoice = operationService.getStampedInvoiceByCashOut(cashOut.getUuid());
            Invoice invoiceCancel = new Invoice();
            if (invoice != null) {
                invoiceCancel.setFiscalFolio(invoice.getFiscalFolio());
                invoiceCancel.setInvoiceType(invoice.getInvoiceType());
                invoiceCancel.setOrigin(origin);
                invoiceCancel.setReceiptType(invoice.getReceiptType());
                // The cash out is reloaded in hydrated form because the register, place and
                // enterprise chain is read for the token here and again when the result is saved.
                cashOut = cashOutService.getCashOutHidrated(cashOut.getUuid());
                LocalDateTime createdOn = cashOut.getStartDate();
                UUID operationUuid = cashOut.getUuid();

                Map<String, Object> response = invoiceRestService.cancelInvoice(cashOut
                        .getRegister()
                        .getPlace()
                        .getEnterprise()
                        .getAccess_token(),
                        invoice.getFiscalFolio());

                map = saveCancelGlobalInvoice(response, cashOut, xmlPath, pdfPath, invoiceCancel);
            } else {
                LOGGER.error("Not find invoice to cash out: " + cashOut.getUuid().toString());
            }
        }
        return map;
    }

    /**
     * Turns the remote reply into a saved cancellation Invoice. A null reply, an unsuccessful
     * reply or any unsuccessful item goes to mapResponseError, which saves the invoice as
     * STAMPED_CANCEL_ERROR. On success each item is checked: an item whose error text contains the
     * already-cancelled phrase marks the cancellation STAMPED_CANCEL, any other error text marks
     * it STAMPED_CANCEL_PROCESS, and an item without error text changes nothing. msg keeps the
     * last item error seen, or null.
     */
    private Map<String, Object> saveCancelSingleInvoice(Map<String, Object> map, Operation operation,
                                                        String xmlPath, String pdfPath, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse response = (FactureResponse) map.get("response");
        String msg = null;

        if (response == null) {
            return mapResponseError("Response error: " + (String) map.get("msg"), operation, invoice);
        } else {
            if (!response.isSucceed()) {
                return mapResponseError("Response error: " + response.getMessage(), operation, invoice);
            }

            // A failed item returns at once, so changes made for earlier items are kept on the
            // invoice and operation that mapResponseError then saves.
            for (ItemResult ir : response.getResult().getItems()) {
                if (ir.isSucceed()) {
                    if (ir.getError() != null && !ir.getError()
                            .isEmpty()) {
                        msg = ir.getError();

                        // The provider reports an earlier cancellation through this phrase in the
                        // item error, so the cancellation is treated as complete rather than
                        // pending.
                        if (msg.contains("ya se encuentra previamente cancelado")) {
                            // The fiscal folio is replaced by the UUID the provider returns for
                            // the item.
                            invoice.setFiscalFolio(ir.getUuid());
                            invoice.setStatus(OperationStatus.STAMPED_CANCEL);
                            // Credit operations keep their status; a CreditSalePayment reopens to
                            // OPEN and every other operation goes to CLOSE.
                            if (!(operation instanceof Credit)) {
                                if (operation instanceof CreditSalePayment) {
                                    operation.setStatus(OperationStatus.OPEN);
                                } else {
                                    operation.setStatus(OperationStatus.CLOSE);
                                }
                            }
                            // Stored files are found by operation UUID, base path and operation
                            // creation time; both the plain and the stamped XML live under
                            // xmlPath, and a null path skips that deletion.
                            if (xmlPath != null) {
                                InvoiceFiles.deleteInvoiceFile(operation.getUuid()
                                        .toString(), xmlPath,
                                        operation.getAudit()
                                                .getCreatedOn(), Extension.XML);
                                InvoiceFiles.deleteInvoiceFile(operation.getUuid()
                                        .toString(), xmlPath,
                                        operation.getAudit()
                                                .getCreatedOn(), Extension.STAMPED_XML);
                            }
                            if (pdfPath != null) {
                                InvoiceFiles.deleteInvoiceFile(operation.getUuid()
                                        .toString(), pdfPath,
                                        operation.getAudit()
                                                .getCreatedOn(), Extension.PDF);
                            }
                            LOGGER.info("Response Item message: " + msg);
                        } else {
                            // Any other error on a successful item means the cancellation is still
                            // pending, so invoice and, unless it is a Credit, the operation go to
                            // STAMPED_CANCEL_PROCESS.
                            invoice.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
                            if (!(operation instanceof Credit)) {
                                operation.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
                            }
                        }
                        invoice.setError(msg);
                        LOGGER.warn("Error:" + msg);
                    }
                } else {
                    return mapResponseError("Response error: " + ir.getError(), operation, invoice);
                }
            }

            //persisting invoice;
            invoice.setOwner(operation.getOwner());
            // A fresh random UUID makes every cancellation attempt a new Invoice row instead of an
            // update of the stamped invoice.
            invoice.setUuid(UUID.randomUUID());
            invoice.setEnterprise(operation.getEnterprise());
            // The invoice is saved first so that the relation added to the operation points at the
            // persisted entity returned by save.
            invoice = (Invoice) operationService.save(invoice);
            //Referencing invoice to operation
            operation.addRelatedOperation(invoice);

            operation = operationService.save(operation);
            // The saved operation is reloaded hydrated so the returned "operation" carries its
            // relations, including the new invoice.
            operation = operationService.getOperationHidrated(operation);
            result.put("msg", msg);
            result.put("operation", operation);
            result.put("invoice", invoice);
            result.put("isSuccess", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Same reply handling as saveCancelSingleInvoice without any operation status change; files
     * are keyed by cash out UUID and start date. The invoice is linked both ways, through
     * setGlobalCashout and addInvoice, and the cash out is saved after the invoice. The result has
     * no "operation" key.
     */
    private Map<String, Object> saveCancelGlobalInvoice(Map<String, Object> map, CashOut cashOut, String xmlPath,
                                                        String pdfPath, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse response = (FactureResponse) map.get("response");
        String msg = null;

        if (response == null) {
            return mapResponseError("Response error: " + (String) map.get("msg"), cashOut, invoice);
        } else {
            if (!response.isSucceed()) {
                return mapResponseError("Response error: " + response.getMessage(), cashOut, invoice);
            }

            for (ItemResult ir : response.getResult().getItems()) {
                if (ir.isSucceed()) {

                    if (ir.getError() != null && !ir.getError()
                            .isEmpty()) {
                        msg = ir.getError();

                        if (msg.contains("ya se encuentra previamente cancelado")) {
                            invoice.setFiscalFolio(ir.getUuid());
                            invoice.setStatus(OperationStatus.STAMPED_CANCEL);
                            if (xmlPath != null) {
                                InvoiceFiles.deleteInvoiceFile(cashOut.getUuid()
                                        .toString(), xmlPath,
                                        cashOut.getStartDate(), Extension.XML);
                                InvoiceFiles.deleteInvoiceFile(cashOut.getUuid()
                                        .toString(), xmlPath,
                                        cashOut.getStartDate(), Extension.STAMPED_XML);
                            }
                            if (pdfPath != null) {
                                InvoiceFiles.deleteInvoiceFile(cashOut.getUuid()
                                        .toString(), pdfPath,
                                        cashOut.getStartDate(), Extension.PDF);
                            }
                            LOGGER.info("Response Item message: " + msg);
                        } else {
                            invoice.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
                        }
                        invoice.setError(msg);
                        LOGGER.warn("Error:" + msg);
                    }

                } else {
                    return mapResponseError("Response error: " + ir.getError(), cashOut, invoice);
                }

            }
            //persisting invoice;
            invoice.setOwner(cashOut.getOwner());
            invoice.setUuid(UUID.randomUUID());
            invoice.setEnterprise(cashOut.getRegister()
                    .getPlace()
                    .getEnterprise());
            //Referencing invoice to cash out
            invoice.setGlobalCashout(cashOut);
            invoice = (Invoice) operationService.save(invoice);
            cashOut.addInvoice(invoice);
            cashOutService.saveThisCashOut(cashOut);

            result.put("msg", msg);
            result.put("invoice", invoice);
            result.put("isSuccess", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Failure path for single cancellations: the attempt is still stored as a new
     * STAMPED_CANCEL_ERROR invoice with the error text, linked to the operation and saved, so
     * failed attempts remain in the operation history.
     */
    private Map<String, Object> mapResponseError(String msg, Operation op, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
        invoice.setError(msg);
        invoice.setEnterprise(op.getEnterprise());
        invoice.setOwner(op.getOwner());
        invoice.setUuid(UUID.randomUUID());
        invoice = (Invoice) operationService.save(invoice);
        op.addRelatedOperation(invoice);
        operationService.save(op);
        result.put("msg", msg);
        result.put("invoice", invoice);
        result.put("isSuccess", Boolean.FALSE);
        return result;
    }

    /**
     * Cash out failure path: the attempt is stored as a STAMPED_CANCEL_ERROR invoice tied to the
     * cash out in both directions, and the cash out is saved.
     */
    private Map<String, Object> mapResponseError(String msg, CashOut co, Invoice invoice) {
        Map<String, Object> result = new HashMap<>();
        invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
        invoice.setError(msg);
        invoice.setEnterprise(co.getRegister()
                .getPlace()
                .getEnterprise());
        invoice.setOwner(co.getOwner());
        invoice.setUuid(UUID.randomUUID());
        invoice.setGlobalCashout(co);
        invoice = (Invoice) operationService.save(invoice);
        co.addInvoice(invoice);
        cashOutService.saveThisCashOut(co);
        result.put("msg", msg);
        result.put("invoice", invoice);
        result.put("isSuccess", Boolean.FALSE);
        return result;
    }

    /**
     * Reloads the stamped invoice by UUID and snapshots it in a new InvoiceRecord, then routes by
     * kind: THIRDPARTIE invoices go to saveCancelThirdPartieInvoice with the operation, all others
     * to the five-argument saveCancelGlobalInvoice without one. A null invoice argument gives an
     * empty map.
     */
    public Map<String, Object> cancelInvoice(Invoice invoice, String xmlPath, String pdfPath, OriginOperation origin, Operation operation) {
        LOGGER.info("Is in cancel single");
        Map<String, Object> map = new HashMap<>();
        if (invoice != null) {
            invoice = invoiceService.getStamped(invoice.getUuid());
            if (invoice != null) {
                // The record copies the invoice fields the cancellation needs; the invoice itself
                // is later updated in place, not copied.
                InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);
                //Preparando operacion para mandar cancelar
                invoiceRecord.setSubTotal(invoice.getSubTotal());
                invoiceRecord.setDiscount(invoice.getDiscount());
                invoiceRecord.setTotal(invoice.getTotal());
                invoiceRecord.setFiscalFolio(invoice.getFiscalFolio());
                invoiceRecord.setOrigin(origin);
                invoiceRecord.setWayToPay(invoice.getWayToPay());
                invoiceRecord.setReceiptType(invoice.getReceiptType());
                invoiceRecord.setVarCar32(invoice.getVarCar32());
                Map<String, Object> response = invoiceRestService.cancelInvoice(invoice.getEnterprise().getAccess_token(),
                        invoice.getFiscalFolio());
                if (invoice.getInvoiceKind().equals(InvoiceKind.THIRDPARTIE)) {
                    map = saveCancelThirdPartieInvoice(response, operation, xmlPath, pdfPath, invoice, invoiceRecord);
                } else {
                    map = saveCancelGlobalInvoice(response, xmlPath, pdfPath, invoice, invoiceRecord);
                }
            } else {
                // When no stamped invoice is found the map carries isSuccess false and a user
                // message, unlike cancelSingle which returns an empty map.
                LOGGER.error(String.format("Not find invoice to operation: %s ", operation.getUuid().toString()));
                map.put("isSuccess", false);
                map.put("msg", "No se pudo localizar la factura");
            }
        }
        return map;
    }

    /**
     * Updates an existing third party invoice rather than creating a new one. Failures go to the
     * five-argument mapResponseError with code "-1" when there is no reply, else the reply code.
     * An already-cancelled item sets invoice and record to STAMPED_CANCEL, adjusts the operation
     * status and deletes files keyed by the invoice UUID and creation time. Other error text only
     * marks the record, and a non-Credit operation, STAMPED_CANCEL_PROCESS; the invoice keeps its
     * status, and the error is stored only on the record.
     */
    private Map<String, Object> saveCancelThirdPartieInvoice(Map<String, Object> map, Operation operation,
                                                             String xmlPath, String pdfPath, Invoice invoice,
                                                             InvoiceRecord invoiceRecord) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse response = (FactureResponse) map.get("response");
        String msg = null;
        if (response == null) {
            return mapResponseError("Response error: " + (String) map.get("msg"), "-1", operation, invoice,
                    invoiceRecord);
        } else {
            if (!response.isSucceed()) {
                return mapResponseError("Response error: " + response.getMessage(), response.getCode(), operation,
                        invoice, invoiceRecord);
            }

            for (ItemResult ir : response.getResult().getItems()) {
                if (ir.isSucceed()) {
                    if (ir.getError() != null && !ir.getError().isEmpty()) {
                        msg = ir.getError();

                        if (msg.contains("ya se encuentra previamente cancelado")) {
                            invoice.setStatus(OperationStatus.STAMPED_CANCEL);
                            invoiceRecord.setStatus(OperationStatus.STAMPED_CANCEL);
                            if (!(operation instanceof Credit)) {
                                if (operation instanceof CreditSalePayment) {
                                    operation.setStatus(OperationStatus.OPEN);
                                } else {
                                    operation.setStatus(OperationStatus.CLOSE);
                                }
                            }
                            if (xmlPath != null) {
                                InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), xmlPath,
                                        invoice.getAudit().getCreatedOn(), Extension.XML);
                                InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), xmlPath,
                                        invoice.getAudit().getCreatedOn(), Extension.STAMPED_XML);
                            }
                            if (pdfPath != null) {
                                InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), pdfPath,
                                        invoice.getAudit().getCreatedOn(), Extension.PDF);
                            }
                            LOGGER.info("Response Item message: " + msg);
                        } else {
                            invoiceRecord.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
                            if (!(operation instanceof Credit)) {
                                operation.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
                            }
                        }
                        invoiceRecord.setError(msg);
                        LOGGER.warn("Error:" + msg);
                    }
                } else {
                    return mapResponseError("Response error: " + ir.getError(), response.getCode(), operation, invoice,
                            invoiceRecord);
                }
            }
            // The invoice is updated, the record saved as a new row, and the operation saved and
            // reloaded hydrated for the result.
            invoice = (Invoice) operationService.update(invoice);
            invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);
            operation = operationService.save(operation);
            operation = operationService.getOperationHidrated(operation);
            result.put("msg", msg);
            result.put("operation", operation);
            result.put("invoice", invoice);
            result.put("invoiceRecord", invoiceRecord);
            result.put("isSuccess", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Variant for invoices that are not third party, with no operation involved: the same item
     * rules as the third party variant, but the error text is written to both invoice and record,
     * and null is passed as the operation to the failure path.
     */
    private Map<String, Object> saveCancelGlobalInvoice(Map<String, Object> map, String xmlPath,
                                                        String pdfPath, Invoice invoice,
                                                        InvoiceRecord invoiceRecord) {
        Map<String, Object> result = new HashMap<>();
        FactureResponse response = (FactureResponse) map.get("response");
        String msg = null;

        if (response == null) {
            return mapResponseError("Response error: " + (String) map.get("msg"), "-1", null, invoice,
                    invoiceRecord);
        } else {
            if (!response.isSucceed()) {
                return mapResponseError("Response error: " + response.getMessage(), response.getCode(), null, invoice,
                        invoiceRecord);
            }

            for (ItemResult ir : response.getResult().getItems()) {
                if (ir.isSucceed()) {
                    if (ir.getError() != null && !ir.getError().isEmpty()) {
                        msg = ir.getError();
                        if (msg.contains("ya se encuentra previamente cancelado")) {
                            invoice.setStatus(OperationStatus.STAMPED_CANCEL);
                            invoiceRecord.setStatus(OperationStatus.STAMPED_CANCEL);
                            if (xmlPath != null) {
                                InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), xmlPath,
                                        invoice.getAudit().getCreatedOn(), Extension.XML);
                                InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), xmlPath,
                                        invoice.getAudit().getCreatedOn(), Extension.STAMPED_XML);
                            }
                            if (pdfPath != null) {
                                InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), pdfPath,
                                        invoice.getAudit().getCreatedOn(), Extension.PDF);
                            }
                            LOGGER.info("Response Item message: " + msg);
                        } else {
                            invoiceRecord.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
                        }
                        invoice.setError(msg);
                        invoiceRecord.setError(msg);
                        LOGGER.warn("Error:" + msg);
                    }
                } else {
                    return mapResponseError("Response error: " + ir.getError(), response.getCode(), null, invoice,
                            invoiceRecord);
                }
            }
            invoice = (Invoice) operationService.update(invoice);
            invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);
            result.put("msg", msg);
            result.put("invoice", invoice);
            result.put("invoiceRecord", invoiceRecord);
            result.put("isSuccess", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Failure path for the record-based flows: both invoice and record go back to STAMPED, because
     * the cancellation did not take effect, and keep the code and error text. Example: a null
     * reply gives code "-1" and "Response error: " followed by the map's "msg". The record is
     * saved, the invoice updated, and the operation saved only when one is given.
     */
    private Map<String, Object> mapResponseError(String msg, String code, Operation op, Invoice invoice,
                                                 InvoiceRecord invoiceRecord) {
        Map<String, Object> result = new HashMap<>();
        invoice.setCode(code);
        invoice.setStatus(OperationStatus.STAMPED);
        invoice.setError(msg);

        invoiceRecord.setCode(code);
        invoiceRecord.setStatus(OperationStatus.STAMPED);
        invoiceRecord.setError(msg);

        invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);
        invoice = (Invoice) operationService.update(invoice);
        if (op != null) {
            operationService.save(op);
        }

        result.put("msg", msg);
        result.put("invoice", invoice);
        result.put("invoiceRecord", invoiceRecord);
        result.put("isSuccess", Boolean.FALSE);
        return result;
    }

    /**
     * Valida si el abono a cancelar tiene parcialidades superiores que sean de una factura
     * que aún sigue activa
     */
    public Map<String, Object> invoiceAbonoValidation(UUID invoiceUuid) {
        // For each operation that references this invoice, such as a credit payment, it finds the
        // payment's credit, asks paymentService for partialities after that payment's partiality,
        // and loads the latest invoice of the first one. Example: the invoice covers partiality 2;
        // if partiality 3's latest invoice is STAMPED, cancellation is refused and names that
        // payment's UUID, while STAMPED_ERROR, STAMPED_CANCEL or CREATE lets the loop go on.
        Map<String, Object> response = new HashMap<>();
        Invoice invoice = invoiceService.getInvoiceWithReferencesFrom(invoiceUuid);
        if (invoice == null) {
            response.put("isSuccess", false);
            response.put("msg", String.format("No se encontró factura con el Id: %s", invoiceUuid.toString()));
        } else if (invoice.getStatus().equals(OperationStatus.CANCEL) || invoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)) {
            response.put("isSuccess", false);
            response.put("msg", "La factura ya se encuentra cancelada");
        } else {
            List<OperationReferences> opRs = operationReferencesService.getReferencesFrom(invoice);
            Operation csp = null;
            Credit credit = null;
            List<OperationReferences> partialities = null;

            for (OperationReferences o : opRs) {
                csp = o.getReferencesFrom();
                List<Credit> creditl = creditService.getCreditByPayment(csp);
                if (creditl != null && !creditl.isEmpty()) {
                    // Only the first credit returned for the payment is checked; a payment with no
                    // credit stops the whole validation with a failure.
                    credit = creditl.get(0);
                } else {
                    response.put("isSuccess", Boolean.FALSE);
                    response.put("msg", "No se encontró un crédito asociado a este pago");
                    return response;
                }

                partialities = paymentService.nextPartialityInvoice(credit.getUuid(), csp.getPartiality());

                if (Objects.nonNull(partialities) && !partialities.isEmpty()) {
                    Invoice lastInvoice = invoiceService.getLastInvoiceByOperationCreditSalePaymentUuid(partialities.get(0).getReferencesTo().getUuid());
                    // A later partiality with no invoice does not block cancellation.
                    if (lastInvoice != null) {
                        if (!lastInvoice.getStatus().equals(OperationStatus.STAMPED_ERROR) && !lastInvoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)
                                && !lastInvoice.getStatus().equals(OperationStatus.CREATE)) {
                            response.put("isSuccess", Boolean.FALSE);
                            response.put("msg", "Hay parcialidades superiores que aun están facturadas, cancele la factura del abono con id: " + partialities.get(0).getReferencesTo().getUuid());
                            return response;
                        }
                    }
                }

                csp = null;
                credit = null;
                partialities = null;
            }

            // Every reference passed, so the invoice is cancelled with WEB origin and null paths,
            // which means no stored files are deleted.
            return cancelInvoice(invoiceUuid, OriginOperation.WEB, null, null);
        }
        return response;
    }

    /**
     * Returns isSuccess false for an unknown or already cancelled invoice. Otherwise the outcome
     * depends on the current status: STAMPED_ERROR or CREATE is cancelled locally without any
     * remote call, STAMPED is sent to the provider, and any other status is saved unchanged and
     * reported as a failure with the invoice's stored error.
     */
    public Map<String, Object> cancelInvoice(UUID uuid, OriginOperation origin, String xmlPath, String pdfPath) {
        Map<String, Object> response = new HashMap<>();

        Invoice invoice = invoiceService.getInvoiceWithReferencesFrom(uuid);
        if (invoice == null) {
            response.put("isSuccess", false);
            response.put("msg", String.format("No se encontró factura con el Id: %s", uuid.toString()));
        } else if (invoice.getStatus().equals(OperationStatus.CANCEL) || invoice.getStatus().equals(OperationStatus.STAMPED_CANCEL)) {
            response.put("isSuccess", false);
            response.put("msg", "La factura ya se encuentra cancelada");
        } else {
            // Each call creates a new InvoiceRecord, so every attempt, failed or not, leaves its
            // own record.
            InvoiceRecord invoiceRecord = invoiceService.createRecordByInvoice(invoice);
            invoiceRecord.setSubTotal(invoice.getSubTotal());
            invoiceRecord.setDiscount(invoice.getDiscount());
            invoiceRecord.setTotal(invoice.getTotal());
            invoiceRecord.setFiscalFolio(invoice.getFiscalFolio());
            invoiceRecord.setOrigin(origin);
            invoiceRecord.setWayToPay(invoice.getWayToPay());
            invoiceRecord.setReceiptType(invoice.getReceiptType());
            invoiceRecord.setVarCar32(invoice.getVarCar32());
            //Aquí se valida si la factura ha sido timbrada
            if (invoice.getStatus().equals(OperationStatus.STAMPED_ERROR) || invoice.getStatus().equals(OperationStatus.CREATE)) {
                // A never-stamped invoice gets code "01", status CANCEL and one shared timestamp
                // on both invoice and record.
                invoice.setCode("01");
                invoiceRecord.setCode("01");
                invoice.setStatus(OperationStatus.CANCEL);
                invoiceRecord.setStatus(OperationStatus.CANCEL);
                LocalDateTime cancelDate = LocalDateTime.now();
                invoice.setCancelDate(cancelDate);
                invoiceRecord.setCancelDate(cancelDate);
            } else if (invoice.getStatus().equals(OperationStatus.STAMPED)) {
                Map<String, Object> restResponse = invoiceRestService.cancelInvoice(invoice.getEnterprise().getAccess_token(),
                        invoice.getFiscalFolio());
                processRestResponse(restResponse, invoice, invoiceRecord);
            }
            // Invoice and record are persisted in every branch, including the failure branches.
            invoice = (Invoice) operationService.update(invoice);
            invoiceRecord = (InvoiceRecord) operationService.save(invoiceRecord);
            // Only a final CANCEL invalidates the references to this invoice, clears the stamped
            // flag on its operations and removes its stored files; STAMPED_CANCEL_PROCESS and
            // STAMPED leave all of these in place.
            if (invoice.getStatus().equals(OperationStatus.CANCEL)) {
                operationReferencesService.updateReferencesStatusByReferencesTo(invoice.getUuid(), false);
                invoiceService.updateStampedStatusOnOperations(invoice.getUuid(), false);
                if (xmlPath != null) {
                    InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), xmlPath,
                            invoice.getAudit().getCreatedOn(), Extension.XML);
                    InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), xmlPath,
                            invoice.getAudit().getCreatedOn(), Extension.STAMPED_XML);
                }
                if (pdfPath != null) {
                    InvoiceFiles.deleteInvoiceFile(invoice.getUuid().toString(), pdfPath,
                            invoice.getAudit().getCreatedOn(), Extension.PDF);
                }
                response.put("msg", "La factura se canceló");
                response.put("isSuccess", true);
            } else {
                response.put("msg", invoice.getError());
                response.put("isSuccess", false);
            }
            response.put("invoice", invoice);
            response.put("invoiceRecord", invoiceRecord);
        }
        return response;
    }

    /**
     * Maps the provider reply onto invoice and record without saving either. A missing or
     * unsuccessful reply leaves the invoice STAMPED and marks the record STAMPED_CANCEL_ERROR with
     * code "-1" or the reply code. Items are read by error text alone, without checking
     * ir.isSucceed(): already cancelled means CANCEL and STAMPED_CANCEL with a cancel date;
     * "cancelled but not yet changed" or "in process" means STAMPED_CANCEL_PROCESS on both with a
     * verification note; other text keeps STAMPED with a STAMPED_CANCEL_ERROR record.
     */
    private void processRestResponse(Map<String, Object> map, Invoice invoice, InvoiceRecord invoiceRecord) {
        FactureResponse response = (FactureResponse) map.get("response");
        String error = null;
        String code = (response != null) ? response.getCode() : "-1";
        String msg = (response != null) ? response.getMessage() : (String) map.get("msg");

        if (response == null || !response.isSucceed()) {
            mapResponse(msg, code, null, OperationStatus.STAMPED,
                    OperationStatus.STAMPED_CANCEL_ERROR, invoice, invoiceRecord);
            return;
        }

        // Every item with error text rewrites both entities, so the last such item decides the
        // status; items without error text change nothing, and if none carries any the invoice
        // stays STAMPED.
        for (ItemResult ir : response.getResult().getItems()) {
            if (ir.getError() != null && !ir.getError().isEmpty()) {
                error = ir.getError();
                if (error.contains("ya se encuentra previamente cancelado")) {
                    LocalDateTime cancelDate = LocalDateTime.now();
                    invoice.setCancelDate(cancelDate);
                    invoiceRecord.setCancelDate(cancelDate);
                    mapResponse(error, response.getCode(), ir.getMessage(), OperationStatus.CANCEL,
                            OperationStatus.STAMPED_CANCEL, invoice, invoiceRecord);
                } else if (error.contains("fue cancelado, pero su estado no ha cambiado en el sistema del SAT")
                        || error.contains("en proceso de cancelación")) {
                    mapResponse(error, response.getCode(), "Debe verificar el estatus de la cancelación para comprobar cancelación",
                            OperationStatus.STAMPED_CANCEL_PROCESS, OperationStatus.STAMPED_CANCEL_PROCESS, invoice, invoiceRecord);
                } else {
                    mapResponse(error, response.getCode(), ir.getMessage(), OperationStatus.STAMPED,
                            OperationStatus.STAMPED_CANCEL_ERROR, invoice, invoiceRecord);
                }
            }
        }
    }

    /**
     * Writes the same code, error and notes to both entities and gives each its own status, so the
     * invoice can stay STAMPED while the record shows the failed attempt.
     */
    private void mapResponse(String error, String code, String notes,
                             OperationStatus statusInvoice, OperationStatus statusRecord,
                             Invoice invoice, InvoiceRecord invoiceRecord) {
        invoice.setCode(code);
        invoice.setStatus(statusInvoice);
        invoice.setError(error);
        invoice.setNotes(notes);
        invoiceRecord.setCode(code);
        invoiceRecord.setStatus(statusRecord);
        invoiceRecord.setError(error);
        invoiceRecord.setNotes(notes);
    }

    /**
     * Runs the UUID cancellation and reduces its map to "msg", "invoiceStatus" and a
     * WrapperResponseStatus name, OK or ERROR, then emits backend messages for the invoice and
     * record.
     */
    public Map<String, Object> cancelInvoiceLocal(UUID uuid, OriginOperation origin, String xmlPath, String pdfPath,
                                                  MessageCreatorService messageCreatorService) {
        Map<String, Object> map = cancelInvoice(uuid, origin, xmlPath, pdfPath);
        Invoice invoice = (Invoice) map.get("invoice");
        InvoiceRecord invoiceRecord = (InvoiceRecord) map.get("invoiceRecord");
        // Every branch of cancelInvoice(UUID, ...) puts a Boolean under "isSuccess", so this
        // unboxing always has a value.
        boolean isSuccess = (Boolean) map.get("isSuccess");
        Map<String, Object> response = new HashMap<>();
        response.put("msg", (String) map.get("msg"));
        // invoice is absent when it was not found or was already cancelled
        response.put("invoiceStatus", invoice != null ? invoice.getStatus().name() : null);
        if (!isSuccess) {
            response.put("status", WrapperResponseStatus.ERROR.name());
        } else {
            response.put("status", WrapperResponseStatus.OK.name());
        }
        // Messages are emitted whenever an invoice came back, including failed cancellations, so
        // the receiving side also gets error states.
        generateMessageToCloud(messageCreatorService, invoice, invoiceRecord);
        return response;
    }

    /**
     * Emits up to three backend messages in order: the reloaded invoice as MAKE_INVOICE, a
     * references DTO as MAKE_INVOICE_REFERENCES, and the reloaded record as MAKE_INVOICE_RECORD,
     * the last two tied to the invoice. A null invoice, or a null reload, sends nothing.
     */
    private void generateMessageToCloud(MessageCreatorService messageCreatorService, Invoice invoice,
                                        InvoiceRecord invoiceRecord) {

        if (invoice == null) {
            return;
        }

        invoice = (Invoice) operationService.getOperationForInvoice(invoice);

        if (invoice != null) {
            messageCreatorService.createBackendMessage(invoice, MessageAction.MAKE_INVOICE);

            OperationReferencesDTO referencesDTO = new OperationReferencesDTO();
            referencesDTO.setReferencesTo(invoice.getUuid().toString());
            List<ReferencesFromDTO> referencesFrom = new ArrayList<>();

            // Each referencing operation becomes a DTO entry holding its UUID and validity flag,
            // so a local CANCEL that invalidated the references sends them as invalid. A null list
            // skips the references message, while an empty list still sends one with no entries.
            List<OperationReferences> operationReferences = operationReferencesService.getReferencesFrom(invoice);
            if (operationReferences != null) {
                for (OperationReferences operationReference : operationReferences) {
                    ReferencesFromDTO reDto = new ReferencesFromDTO();
                    reDto.setReferencesFrom(operationReference.getReferencesFrom().getUuid().toString());
                    reDto.setValid(operationReference.getIsValid());
                    referencesFrom.add(reDto);
                }

                referencesDTO.setReferencesFrom(referencesFrom);

                messageCreatorService.createBackendMessage(referencesDTO, MessageAction.MAKE_INVOICE_REFERENCES, invoice);
            }

            if (invoiceRecord != null) {
                // The record is reloaded the same way as the invoice, and its message is skipped
                // if the reload returns null.
                invoiceRecord = (InvoiceRecord) operationService.getOperationForInvoice(invoiceRecord);
                if (invoiceRecord != null) {
                    messageCreatorService.createBackendMessage(invoiceRecord, MessageAction.MAKE_INVOICE_RECORD, invoice);
                }
            }
        }
    }

}
