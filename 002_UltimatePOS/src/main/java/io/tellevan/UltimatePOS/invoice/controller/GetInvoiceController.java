/*
 * Fetches the stamped copy of an invoice from the remote invoicing service and turns the reply
 * into a PDF, either in memory or on disk. getInvoice reloads the invoice by uuid and returns a
 * map. getPdf and savePdf read that map's "response" entry as a FactureResponse, so the map from
 * getInvoice is meant to be passed straight into one of them. Both services arrive by setter
 * injection and stay null until Spring sets them.
 */
package io.tellevan.UltimatePOS.invoice.controller;

import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.invoice.Base64XML;
import io.tellevan.UltimatePOS.invoice.InvoiceFiles;
import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.ItemResult;
import io.tellevan.UltimatePOS.invoice.service.InvoiceRestService;
import io.tellevan.UltimatePOS.invoice.service.InvoiceService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetInvoiceController {

    private static final Logger LOGGER = LoggerFactory.getLogger(GetInvoiceController.class);
    private InvoiceRestService invoiceRestService;
    private InvoiceService invoiceService;


    @Autowired
    public void setInvoiceRestService(InvoiceRestService invoiceRestService) {
        this.invoiceRestService = invoiceRestService;
    }

    @Autowired
    public void setInvoiceService(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    public Map<String, Object> getInvoice(Invoice invoice) {
        Map<String, Object> response = new HashMap<>();
        // Only the uuid of the argument is used, and the stored stamped invoice replaces it. When
        // none is found the method returns an empty map, which getPdf turns into null and savePdf
        // into false.
        invoice = this.invoiceService.getStamped(invoice.getUuid());
        if (invoice != null) {
            Map<String, String> params = new HashMap<>();
            // The enterprise's access token and the fiscal folio are the only two parameters sent.
            params.put("access_token", invoice.getEnterprise().getAccess_token());
            params.put("fiscal_folio", invoice.getFiscalFolio());
            response = this.invoiceRestService.getInvoiceFiles( params);
        }
        return response;
    }

    public byte[] getPdf(Map<String, Object> map) {
        byte[] pdf = null;
        // The cast throws ClassCastException if "response" holds another type; a map without that
        // key gives null and the method returns null.
        FactureResponse response = (FactureResponse) map.get("response");
        if (response != null && response.isSucceed()) {
            // Every item is checked, so when several succeed the PDF of the last one is returned;
            // failed items are only logged.
            for (ItemResult ir : response.getResult().getItems()) {
                if (ir.isSucceed()) {
                    if (ir.getError() == null || ir.getError().isEmpty()) {
                        pdf = new Base64XML().decodeBase64(ir.getPdf());
                    } else {
                        LOGGER.warn(ir.getError());
                    }
                } else {
                    LOGGER.warn(ir.getError());
                }
            }
        }
        return pdf;
    }

    public boolean savePdf(Map<String, Object> map, String uuid, LocalDateTime localDateTime, String path) {
        FactureResponse response = (FactureResponse) map.get("response");
        if (response != null && response.isSucceed()) {
            // An empty item list counts as failure, so a reply with no items yields false.
            if (response.getResult().getItems().iterator().hasNext()) {
                // Only the first returned item is saved
                ItemResult ir = response.getResult().getItems().iterator().next();
                if (ir.isSucceed()) {
                    if (ir.getError() == null || ir.getError().isEmpty()) {
                        try {
                            InvoiceFiles.saveInvoicePDF( uuid, localDateTime, path, ir);
                        } catch (IOException e) {
                            // A write error is logged and reported as false rather than thrown.
                            LOGGER.error(e.getMessage());
                            return false;
                        }
                    } else {
                        LOGGER.warn(ir.getError());
                        return false;
                    }
                } else {
                    LOGGER.warn(ir.getError());
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
