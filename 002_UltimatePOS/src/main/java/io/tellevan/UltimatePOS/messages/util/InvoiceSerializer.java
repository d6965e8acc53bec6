/*
 * Extends the operation serializer so that invoices travel as operations with extra invoice
 * fields. In both directions the OperationSerializer logic runs first, then the invoice-specific
 * keys are added or read. The parent must therefore produce an Invoice instance for the cast in
 * deserializeMessage to succeed. saveDeserializedObject casts back to Invoice and persists it
 * through the invoice service.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceKind;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InvoiceSerializer extends OperationSerializer implements DomainObjectSerializer<Operation> {
    private InvoiceService invoiceService;

    @Autowired
    public void setInvoiceService(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    @Override
    public Operation deserializeMessage(Map<String, Object> serializedMessage) {
        // The parent fills the shared operation fields; the cast throws ClassCastException if the
        // object it built is not an Invoice.
        Invoice invoice = (Invoice) super.deserializeMessage(serializedMessage);
        invoice.setError((String)serializedMessage.get("error"));
        // cashOutService is inherited, and it resolves the global cashout from its reference key.
        invoice.setGlobalCashout((CashOut) softHydrateObject("globalCashout", cashOutService, serializedMessage, CashOut.class));
        // A get(...) != null test covers both a missing key and a null value, so the enum fields
        // stay unset in either case.
        if (serializedMessage.get("invoiceType") != null)
            invoice.setInvoiceType(InvoiceType.valueOf((String)serializedMessage.get("invoiceType")));
        if (serializedMessage.get("receiptType") != null)
            invoice.setReceiptType(CTipoDeComprobante.valueOf((String)serializedMessage.get("receiptType")));
        invoice.setWayToPay((String)serializedMessage.get("wayToPay"));
        if (serializedMessage.get("invoiceKind") != null)
            invoice.setInvoiceKind(InvoiceKind.valueOf((String) serializedMessage.get("invoiceKind")));
        invoice.setCode((String) serializedMessage.get("code"));
        // The operations list is taken as a list of strings and used without conversion.
        if (serializedMessage.containsKey("operations") && serializedMessage.get("operations") != null) {
            List<String> operations = (List<String>) serializedMessage.get("operations");
            invoice.setOperations(operations);
        }
        return invoice;
    }

    @Override
    public Map<String, Object> intermediateMessage(Operation operation, MessageAction messageAction, UUID uuid) {
        // Starts from the parent's map so that the common operation keys and the invoice keys
        // share one message.
        Map<String, Object> intermediateMessage = super.intermediateMessage(operation, messageAction, uuid);
        Invoice invoice = (Invoice) operation;
        intermediateMessage.put("error", invoice.getError());
        if (invoice.getInvoiceType() != null)
            intermediateMessage.put("invoiceType", invoice.getInvoiceType().name());
        // The global cashout goes out as a reference, the form softHydrateObject resolves on the
        // way back.
        addIdFromObject(intermediateMessage, invoice.getGlobalCashout(),"globalCashout", CashOut.class);
        if (invoice.getReceiptType() != null)
            intermediateMessage.put("receiptType", invoice.getReceiptType());
        intermediateMessage.put("wayToPay", invoice.getWayToPay());
        if (invoice.getInvoiceKind() != null)
            intermediateMessage.put("invoiceKind", invoice.getInvoiceKind());
        intermediateMessage.put("code", invoice.getCode());
        // Operations are omitted when null or empty, so the receiver leaves the invoice's list
        // unset in both cases.
        if (invoice.getOperations() != null && !invoice.getOperations().isEmpty())
            intermediateMessage.put("operations", invoice.getOperations());
        return intermediateMessage;
    }

    @Override
    public Boolean saveDeserializedObject(Operation operation) {
        // Callers must pass an Invoice; any other Operation subtype fails this cast.
        Invoice invoice = (Invoice)operation;
        invoiceService.saveFromMessage(invoice);
        return Boolean.TRUE;
    }
}
