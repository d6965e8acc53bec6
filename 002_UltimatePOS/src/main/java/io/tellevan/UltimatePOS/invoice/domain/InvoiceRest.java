/*
 * Declares the calls made to the remote invoicing service: token request, stamping, sending,
 * fetching and cancelling. InvoiceRestImpl's versions of all calls but the token request return a
 * map whose "msg" and "response" entries describe the outcome.
 */
package io.tellevan.UltimatePOS.invoice.domain;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.Operation;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public interface InvoiceRest {


    /**
     * Returns the parsed token reply rather than a result map.
     */
    Authorization getAccessToken(Map<String, String> params);
    Map<String, Object> getStampedInvoice(Map<String, String> params, LocalDateTime localDateTime, String path);
    Map<String, Object> sendSingleInvoice(List<String> emails, String fiscalFolio, String accessToken);
    Map<String, Object> sendGlobalInvoice( Operation operation, String folioFiscal, List<Contact> contacts);
    Map<String, Object> getInvoice(Operation operation, String fiscalFolio, String UUID);
    Map<String, Object> cancelInvoice(Operation operation, String fiscalFolio);
}
