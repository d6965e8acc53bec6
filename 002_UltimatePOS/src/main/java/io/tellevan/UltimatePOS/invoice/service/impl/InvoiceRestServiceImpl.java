/*
 * Sends invoice operations to a remote JSON HTTP API and turns each reply into a map with two
 * keys. Each public voucher method wraps one Voucher in Data, EntityFacture and RequestData, then
 * hands it with an endpoint and a bearer token to makeRequest. makeRequest serializes the body,
 * posts it, maps the reply onto FactureResponse, and reports caught failures through the same map
 * with a null response. getAccessToken posts form-encoded credentials and returns the parsed
 * Authorization.
 */
package io.tellevan.UltimatePOS.invoice.service.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tellevan.UltimatePOS.invoice.domain.Authorization;
import io.tellevan.UltimatePOS.invoice.domain.Branch;
import io.tellevan.UltimatePOS.invoice.domain.Data;
import io.tellevan.UltimatePOS.invoice.domain.EntityFacture;
import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.RequestData;
import io.tellevan.UltimatePOS.invoice.domain.Voucher;
import io.tellevan.UltimatePOS.invoice.service.InvoiceRestService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class InvoiceRestServiceImpl implements InvoiceRestService {

    /**
     * Each voucher method posts to one of these endpoints. The token endpoint carries
     * grant_type=password in its query string, so getAccessToken does not put it in the form body.
     */
    private static final String ACCESS_TOKEN_URL = "https://app.facture.com.mx/api/authorize?grant_type=password";
    private static final String STAMP_URL = "https://app.facture.com.mx/api/timbrado";
    private static final String SEND_URL = "https://app.facture.com.mx/api/facturacion/enviar";
    private static final String GET_URL = "https://app.facture.com.mx/api/facturacion/recuperar";
    private static final String CANCEL_URL = "https://app.facture.com.mx/api/cancelacion";
    private static final String ACUSE_URL = "https://app.facture.com.mx/api/cancelacion/acuse";


    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    /**
     * These are the keys of every map makeRequest returns: msg holds a status or error text, and
     * response holds the parsed FactureResponse, or null after any caught failure.
     */
    private static final String MESSAGEKEY = "msg";
    private static final String RESPONSEKEY = "response";

    private static final Logger LOGGER = LoggerFactory
            .getLogger(InvoiceRestServiceImpl.class.getName());

    @Override
    public Map<String, Object> getInvoiceFiles(Map<String, String> params){
        List<Voucher> vouchers = new ArrayList<>();
        // A key missing from params gives null, and a null access_token becomes the header value
        // "Bearer null" through string concatenation rather than an exception.
        String fiscalFolio = params.get("fiscal_folio");
        String accessToken = params.get("access_token");

        Voucher voucher = new Voucher();
        // Retrieval and stamping put the folio into requestUuid, whereas send, cancel and acuse
        // put it into uuid.
        voucher.setRequestUuid(fiscalFolio);
        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        // The request nests RequestData, EntityFacture, Data and a list holding a single Voucher;
        // the other voucher methods build the same shape.
        RequestData requestData = new RequestData();
        requestData.setEntity(entity);
        return makeRequest(GET_URL, requestData, accessToken);

    }

    @Override
    public Map<String, Object> stampInvoice(Map<String, String> params, String encodeBase64Xml){
        List<Voucher> vouchers = new ArrayList<>();

        Voucher voucher = new Voucher();
        String invoiceUuid = params.get("request_uuid");
        voucher.setRequestUuid(invoiceUuid);
        voucher.setEncode(encodeBase64Xml);

        vouchers.add(voucher);

        Branch sucursal = new Branch();
        // Integer.parseInt throws NumberFormatException when sucursal_id is absent or not numeric,
        // and because this runs before makeRequest, the exception reaches the caller instead of
        // becoming a result map.
        sucursal.setId(Integer.parseInt(params.get("sucursal_id")));

        Data data = new Data();
        data.setComprobantes(vouchers);
        data.setSucursal(sucursal);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        // Unlike the other methods, stampInvoice reads the token from the same params map as
        // request_uuid and sucursal_id.
        return makeRequest(STAMP_URL, requestData, params.get("access_token"));
    }

    @Override
    public Map<String, Object> sendInvoiceFiles(List<String> emails, String fiscalFolio, String accessToken){

        List<Voucher> vouchers = new ArrayList<>();

        Voucher voucher = new Voucher();
        voucher.setUuid(fiscalFolio);
        voucher.setRecipients(emails);

        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        return makeRequest(SEND_URL, requestData, accessToken);
    }

    @Override
    public Map<String, Object> cancelInvoice(String accessToken, String fiscalFolio) {
        List<Voucher> vouchers = new ArrayList<>();

        Voucher voucher = new Voucher();
        voucher.setUuid(fiscalFolio);

        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        return makeRequest(CANCEL_URL, requestData, accessToken);
    }

    @Override
    public Map<String, Object> acuseInvoice(String accessToken, String fiscalFolio) {

        List<Voucher> vouchers = new ArrayList<>();

        Voucher voucher = new Voucher();
        voucher.setUuid(fiscalFolio);

        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        return makeRequest(ACUSE_URL, requestData, accessToken);
    }

    @Override
    public Map<String, Object> makeRequest(String url, RequestData requestData, String accessToken) {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        String authToken = BEARER + accessToken;

        headers.add(AUTHORIZATION, authToken);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);

        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL leaves null fields out of the JSON, so each body carries only the fields its
        // builder method filled in.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        try {
            String requestDataString = mapper.writeValueAsString(requestData);
            LOGGER.info(requestDataString);
            //If succesful, return a FactureResponse Object
            HttpEntity<String> requestEntity = new HttpEntity<>(mapper.writeValueAsString(requestData), headers);
            // With the default error handler, a 4xx or 5xx reply throws HttpStatusCodeException,
            // so reaching the next lines means a non-error status whose JSON was mapped onto
            // FactureResponse.
            FactureResponse response = restTemplate.postForObject(url, requestEntity, FactureResponse.class);
            String responseString = mapper.writeValueAsString(response);
            LOGGER.info(responseString);

            Map<String, Object> result = new HashMap<>();
            result.put(MESSAGEKEY, "Response is not null");
            result.put(RESPONSEKEY, response);

            return result;
        }catch (JsonProcessingException e){
            return generateResponseError("JsonProcessingException when processing requestData", e);
        }catch (HttpStatusCodeException e){
            Map<String, Object> result = generateResponseError("HttpStatusCodeException, response from Facture: ", e);
            // For 401 and 403, the error body is parsed as FactureResponse and msg is replaced
            // with its code and message, e.g. code 401 with message "expired" gives "Code: 401,
            // Msg: expired"; response stays null.
            if(e.getStatusCode() == HttpStatus.UNAUTHORIZED || e.getStatusCode() == HttpStatus.FORBIDDEN) {
                String responseString = e.getResponseBodyAsString();
                try {
                    FactureResponse response = mapper.readValue(responseString, FactureResponse.class);
                    result.put(MESSAGEKEY, "Code: " + response.getCode() + ", Msg: " +response.getMessage());
                    return result;
                }catch (IOException parseException){
                    // If that body cannot be parsed, a fresh error map is built from the HTTP
                    // exception, not the parse exception, so msg carries the HTTP exception's
                    // message.
                    return generateResponseError("Next IOException, not mapping response: ", e);
                }
            }
            // Other error statuses return msg set to the exception message and a null response.
            return result;
        }catch (RestClientException e){
            return generateResponseError("RestClientException, response from Facture app: ", e);
        }
    }

    /**
     * Logs the text with the stack trace and returns a map that holds both keys, with response
     * explicitly null, so callers can test that key to tell a failure from a success.
     */
    private Map<String, Object> generateResponseError(String msgLog, Exception e){
        Map<String, Object> result = new HashMap<>();
        LOGGER.error(msgLog, e);
        result.put(MESSAGEKEY, e.getMessage());
        result.put(RESPONSEKEY, null);
        return result;
    }

    @Override
    public Authorization getAccessToken(Map<String, String> map) {
        RestTemplate restTemplate = new RestTemplate();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("client_id", map.get("client_id"));
        body.add("client_secret", map.get("client_secret"));
        body.add("username", map.get("username"));
        body.add("password", map.get("password"));
        body.add("scope", map.get("scope"));

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(body, headers);

        return restTemplate.postForObject(ACCESS_TOKEN_URL, request, Authorization.class);
    }
}
