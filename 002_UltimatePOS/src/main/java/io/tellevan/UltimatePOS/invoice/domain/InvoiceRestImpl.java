/*
 * Builds requests for the remote invoicing API and posts them with Spring's RestTemplate. Apart
 * from the token call, each operation wraps a single Voucher in Data, EntityFacture and
 * RequestData. They differ only in which voucher fields are filled and which endpoint is used, and
 * all hand off to makeRequest. makeRequest adds the bearer token, serializes without null fields
 * and packs the outcome into a map with "msg" and "response" keys. The token call instead posts a
 * form body and returns the parsed Authorization directly. No state is shared between calls: every
 * request builds its own RestTemplate and ObjectMapper.
 */
package io.tellevan.UltimatePOS.invoice.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.invoice.Base64XML;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class InvoiceRestImpl implements InvoiceRest {

    /**
     * Endpoint addresses of the invoicing API; the token address already carries the password
     * grant type as a query parameter.
     */
    private static final String ACCESS_TOKEN_URL = "https://app.facture.com.mx/api/authorize?grant_type=password";
    private static final String STAMP_URL = "https://app.facture.com.mx/api/timbrado";
    private static final String SEND_URL = "https://app.facture.com.mx/api/facturacion/enviar";
    private static final String GET_URL = "https://app.facture.com.mx/api/facturacion/recuperar";
    private static final String CANCEL_URL = "https://app.facture.com.mx/api/cancelacion";
    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceRestImpl.class.getName());

    @Override
    public Authorization getAccessToken(Map<String, String> params) {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        // The token endpoint takes a form-encoded body, unlike the JSON used by makeRequest.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
        // A key missing from params is added with a null value rather than skipped.
        body.add("client_id", params.get("client_id"));
        body.add("client_secret", params.get("client_secret"));
        body.add("username", params.get("username"));
        body.add("password", params.get("password"));
        body.add("scope", params.get("scope"));
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<MultiValueMap<String, String>>(body, headers);
        // RestClientException from this call is not caught here, so network or HTTP errors reach
        // the caller.
        Authorization authorization = restTemplate.postForObject(ACCESS_TOKEN_URL, request, Authorization.class);
        return authorization;
    }

    @Override
    public Map<String, Object> getStampedInvoice(Map<String, String> params, LocalDateTime localDateTime, String path) {

        List<Voucher> vouchers = new ArrayList<>();
        Voucher voucher = new Voucher();
        // The same uuid serves as the request uuid and as the key for finding the XML file. That
        // file is base64-encoded into the voucher, located together with the date and path.
        String cashOutUuid = params.get("invoiceUuid");
        voucher.setRequestUuid(cashOutUuid);
        voucher.setEncode(new Base64XML().encodeBase64XmlByFile( cashOutUuid, localDateTime, path));
        vouchers.add(voucher);

        // Stamping is the only request that sets a branch; the others leave sucursal null, so
        // NON_NULL drops it from their JSON.
        Branch sucursal = new Branch();
        // Integer.parseInt throws NumberFormatException when "sucursal" is missing or not a
        // number.
        sucursal.setId(Integer.parseInt(params.get("sucursal")));

        Data data = new Data();
        data.setComprobantes(vouchers);
        data.setSucursal(sucursal);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        Map<String, Object> response = makeRequest(STAMP_URL, requestData, params.get("access_token"));

        return response;
    }

    @Override
    public Map<String, Object> sendSingleInvoice(List<String> emails, String fiscalFolio, String accessTocken) {

        List<Voucher> vouchers = new ArrayList<>();
        Voucher voucher = new Voucher();
        // Sending identifies the voucher by its uuid field set to the fiscal folio, plus the
        // recipient addresses.
        voucher.setUuid(fiscalFolio);
        voucher.setRecipients(emails);
        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        Map<String, Object> response = makeRequest(SEND_URL, requestData, accessTocken);

        return response;
    }


    @Override
    public Map<String, Object> sendGlobalInvoice(Operation operation, String fiscalFolio, List<Contact> contacts) {

        List<Voucher> vouchers = new ArrayList<>();

        List<String> mails = new ArrayList<>();
        // Each contact's value becomes a recipient address, in list order.
        for (Contact contact : contacts) {
            mails.add(contact.getValue());
        }

        Voucher voucher = new Voucher();
        voucher.setUuid(fiscalFolio);
        voucher.setRecipients(mails);
        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        // The token comes from the operation's enterprise rather than from a parameter.
        Map<String, Object> response = makeRequest(SEND_URL, requestData, operation.getEnterprise().getAccess_token());

        return response;
    }

    @Override
    public Map<String, Object> getInvoice(Operation operation, String fiscalFolio, String UUID) {

        List<Voucher> vouchers = new ArrayList<>();
        Voucher voucher = new Voucher();
        // Here the fiscal folio goes into requestUuid, not uuid.
        voucher.setRequestUuid(fiscalFolio);
        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        Map<String, Object> response = makeRequest(GET_URL, requestData, operation.getEnterprise().getAccess_token());

        return response;
    }

    @Override
    public Map<String, Object> cancelInvoice(Operation operation, String fiscalFolio) {

        List<Voucher> vouchers = new ArrayList<>();
        Voucher voucher = new Voucher();
        // Cancelling sends only the fiscal folio as the voucher uuid.
        voucher.setUuid(fiscalFolio);
        vouchers.add(voucher);

        Data data = new Data();
        data.setComprobantes(vouchers);

        EntityFacture entity = new EntityFacture();
        entity.setData(data);

        RequestData requestData = new RequestData();
        requestData.setEntity(entity);

        Map<String, Object> response = makeRequest(CANCEL_URL, requestData, operation.getEnterprise().getAccess_token());

        return response;
    }

    public Map<String, Object> verifyInvoice(Operation operation, String fiscalFolio) {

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

        Map<String, Object> response = makeRequest(CANCEL_URL, requestData, operation.getEnterprise().getAccess_token());

        return response;
    }

    /**
     * Whenever it returns, the map has two keys, "msg" and "response". On success "response" holds
     * the parsed FactureResponse. On a JSON or REST failure it holds null and "msg" carries the
     * reason. Other runtime exceptions are not caught and propagate.
     */
    private Map<String, Object> makeRequest(String urlName, RequestData requestData, String accessToken) {
        Map<String, Object> result = new HashMap<>();
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        // The token is sent as a bearer credential; a null token yields the header value "Bearer
        // null".
        String authToken = "Bearer " + accessToken;
        headers.add("Authorization", authToken);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL drops unset fields, so each request carries only the voucher fields its caller
        // filled in.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            // The body is serialized to a String first, so a JsonProcessingException is raised
            // before any network call.
            HttpEntity<String> requestEntity = new HttpEntity(mapper.writeValueAsString(requestData), headers);
            // Request and response are both logged in full at info level.
            LOGGER.info(mapper.writeValueAsString(requestData));
            FactureResponse response = restTemplate.postForObject(urlName, requestEntity, FactureResponse.class);
            LOGGER.info(mapper.writeValueAsString(response));
            result.put("msg", "Response is not null");
            result.put("response", response);
            return result;
        } catch (JsonProcessingException jsException) {
            LOGGER.error(jsException.getMessage());
            result.put("msg", jsException.getMessage());
            result.put("response", null);
            return result;
        } catch (RestClientException restException) {
            LOGGER.error(restException.getMessage());
            result.put("msg", "Error en la petición. Revise su conexión a Internet.");
            result.put("response", null);
            return result;
        }
    }
}
