/*
 * Declares the remote invoicing calls. In InvoiceRestServiceImpl, each of the five voucher
 * operations builds a request holding one voucher and passes it to makeRequest, which returns a
 * result map. getAccessToken exchanges credential entries for an Authorization.
 */
package io.tellevan.UltimatePOS.invoice.service;

import io.tellevan.UltimatePOS.invoice.domain.Authorization;
import io.tellevan.UltimatePOS.invoice.domain.RequestData;

import java.util.List;
import java.util.Map;

public interface InvoiceRestService {
    Map<String, Object> getInvoiceFiles(Map<String, String> getInvoiceFiles);

    Map<String, Object> stampInvoice(Map<String, String> getInvoiceFiles, String encodeBase64Xml);

    Map<String, Object> sendInvoiceFiles(List<String> emails, String fiscalFolio, String accessToken);

    Map<String, Object> cancelInvoice(String accessToken, String fiscalFolio);

    Map<String, Object> acuseInvoice(String accessToken, String fiscalFolio);

    Map<String, Object> makeRequest(String url, RequestData requestData, String accessToke);

    Authorization getAccessToken(Map<String, String> userInfo);
}
