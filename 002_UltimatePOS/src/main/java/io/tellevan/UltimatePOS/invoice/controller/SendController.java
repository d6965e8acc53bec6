/*
 * Asks the remote invoicing service to email the stamped invoice files to a list of addresses, and
 * turns the reply map into one status message. The three sendInvoice overloads differ only in how
 * they find the stamped invoice and its enterprise: from an operation, from a cash out's global
 * invoice, or from an invoice itself. Each returns an empty map when no stamped invoice is found.
 * getMsg then reads the "response" and "msg" entries of whatever map it is given.
 */
package io.tellevan.UltimatePOS.invoice.controller;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.ItemResult;
import io.tellevan.UltimatePOS.invoice.service.InvoiceRestService;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendController {

    private static Logger LOGGER = LoggerFactory.getLogger(SendController.class.getName());
    private CashOutService cashOutService;
    private InvoiceRestService invoiceRestService;
    private OperationService operationService;
    private InvoiceService invoiceService;
    private String msg = "";


    @Autowired
    public void setCashOutService(CashOutService cashOutService) {
        this.cashOutService = cashOutService;
    }
    @Autowired
    public void setInvoiceRestService(InvoiceRestService invoiceRestService) {
        this.invoiceRestService = invoiceRestService;
    }
    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }
    @Autowired
    public void setInvoiceService(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    public Map<String, Object> sendInvoice(Operation operation, List<String> emails) {
        LOGGER.info("It is on send single invoice process");
        Map<String, Object> response = new HashMap<>();
        if (operation != null) {
            // The enterprise comes from the passed operation, not from the stored copy loaded
            // next.
            Enterprise enterprise = operation.getEnterprise();
            // The cast throws ClassCastException if the stored stamped operation is not an
            // Invoice.
            Invoice invoice = (Invoice) this.operationService.getStampedOperation(operation.getUuid());
            if (invoice != null) {
                response = this.invoiceRestService.sendInvoiceFiles(emails, invoice.getFiscalFolio(), enterprise.getAccess_token());
            }
        }
        return response;
    }


    public Map<String, Object> sendInvoice(CashOut cashOut, List<String> emails) {
        LOGGER.info("It is on send global invoice process");
        Map<String, Object> response = new HashMap<>();
        // The argument must be non-null and only its uuid is used. The hydrated copy must carry a
        // register, place and enterprise for the next line.
        cashOut = this.cashOutService.getCashOutHidrated(cashOut.getUuid());
        if (cashOut != null) {
            Enterprise enterprise = cashOut.getRegister().getPlace().getEnterprise();
            // The global invoice is looked up by the cash out's uuid, not by an operation.
            Invoice invoice = this.operationService.getGlobalStampedOperation(cashOut.getUuid());
            if (invoice != null) {
                response = this.invoiceRestService.sendInvoiceFiles( emails, invoice.getFiscalFolio(), enterprise.getAccess_token());
            }
        }
        return response;
    }


    public String getMsg(Map<String, Object> map) {
        FactureResponse response = (FactureResponse) map.get("response");
        String msg = null;
        // With no response object, the map's "msg" text is reported instead; an empty map gives
        // "error: null".
        if (response != null) {
            if (response.isSucceed()) {
                // Each item overwrites msg, so the last item decides. For example, items ending
                // with one that failed with error X return "error: X".
                for (ItemResult ir : response.getResult().getItems()) {
                    if (ir.isSucceed()) {
                        // An item flagged as succeeded that still carries error text is reported
                        // as an error.
                        if (ir.getError() != null && !ir.getError().isEmpty()) {
                            msg = "error: " + ir.getError();
                            LOGGER.warn(msg);
                        } else {
                            msg = ir.getMessage();
                            LOGGER.info(msg);
                        }
                    } else {
                        msg = "error: " + ir.getError();
                        LOGGER.warn(msg);
                    }
                }
            } else {
                msg = "error: " + response.getMessage();
                LOGGER.warn(msg);
            }
        } else {
            msg = "error: " + (String) map.get("msg");
            LOGGER.warn(msg);
        }
        // Null when the response succeeded but listed no items.
        return msg;
    }

    public Map<String, Object> sendInvoice(Invoice invoice, List<String> emails) {
        Map<String, Object> response = new HashMap<>();
        // Only the uuid of the argument is used; if the lookup finds nothing, an empty map is
        // returned.
        invoice = invoiceService.getStamped(invoice.getUuid());
        if (invoice != null) {
            Enterprise enterprise = invoice.getEnterprise();
            response = this.invoiceRestService.sendInvoiceFiles(emails, invoice.getFiscalFolio(), enterprise.getAccess_token());
        }
        return response;
    }

}
