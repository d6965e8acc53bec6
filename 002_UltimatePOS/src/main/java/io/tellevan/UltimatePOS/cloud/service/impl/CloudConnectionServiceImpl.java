/*
 * Talks to a remote POS API over HTTP on behalf of the current tenant. getAccessTocken obtains an
 * OAuth2 password-grant token for a user, and the three credit operations post a credit as JSON
 * with that token to approve, generate or cancel it. Every request carries the tenant from
 * TenantContext in an X-TenantID header. The credit calls share one ObjectMapper field, unwrap the
 * reply's entity into a CreditAccount, and turn any non-OK status or failure into
 * ErrorExceptionRollback, while token failures yield null instead.
 */
package io.tellevan.UltimatePOS.cloud.service.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.cloud.service.CloudConnectionService;
import io.tellevan.UltimatePOS.controller.ResponseWrapper;
import io.tellevan.UltimatePOS.controller.WrapperResponseStatus;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.multitenant.schema.TenantContext;
import io.tellevan.UltimatePOS.user.domain.User;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class CloudConnectionServiceImpl implements CloudConnectionService {

    /**
     * Base URL of the remote API; if the property is absent Spring injects the literal text
     * "default", so the token URL becomes "default/oauth/token".
     */
    @Value("${io.tellevan.UltimatePOS.controller.pos.api.url:default}")
    private String api;

    private static final String ACCESS_TOKEN_URL = "/oauth/token";
    /**
     * Shared by the three credit operations; the modules let it handle constructor parameter
     * names, Optional, java.time types and Hibernate proxies when writing a Credit, and each
     * operation reconfigures it before use.
     */
    private ObjectMapper mapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .registerModule(new Hibernate5Module())
            ;
    private static final Logger logger = LoggerFactory.getLogger(CloudConnectionServiceImpl.class.getName());

    /**
     * Performs the OAuth2 password grant: the user's name and password plus the API's client
     * credentials are posted as a form, and the access_token field of the JSON reply is returned.
     * Returns null on any failure, so callers must check it; a null token passed on would produce
     * the header "Bearer null".
     */
    @Override
    public String getAccessTocken(User user) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        RestTemplate restTemplate = new RestTemplate();

        try {

            final HttpHeaders headers = new HttpHeaders();
            // Client credentials travel in an HTTP Basic header as Base64 of "id:secret", encoded
            // with the platform default charset.
            final String userPass = "<client-id>:<client-secret>";
            final String authHeaderValue = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes());
            headers.set("Authorization", authHeaderValue);
            // Tells the remote API which tenant the token is for, using whatever TenantContext
            // holds on this call.
            headers.set("X-TenantID", TenantContext.getCurrentTenant());
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            // Form fields of the password grant; the requested scope is limited to read.
            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            map.add("grant_type", "password");
            map.add("username", user.getName());
            map.add("password", user.getPassword());
            map.add("scope", "read");

            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

            try {
                HttpEntity<MultiValueMap<String, String>> requestEntity =
                        new HttpEntity<MultiValueMap<String, String>>(map, headers);

                // The reply is read as a raw LinkedHashMap of string values; a reply without
                // access_token returns null, and a null body throws NullPointerException, which
                // escapes this inner catch and is turned into null by the outer one.
                LinkedHashMap<String, String> response = restTemplate.postForObject(api + ACCESS_TOKEN_URL, requestEntity, LinkedHashMap.class);
                return response.get("access_token");
            }catch (RestClientException e){
                logger.error("RestClientException", e);
                return null;
            }

        }catch (Exception eek){
            logger.error("General", eek);
            return null;
        }
    }

    /**
     * Asks the API to approve the credit for its enterprise. It joins the caller's transaction or
     * starts one, and because rollbackFor names the checked ErrorExceptionRollback, a failed
     * approval marks that transaction for rollback; Spring would otherwise commit on checked
     * exceptions.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
    public ResponseWrapper<CreditAccount> validateOperation(Credit credit, String access_token) throws ErrorExceptionRollback {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        ResponseWrapper<CreditAccount> response = null;

        final String authToken = "Bearer " + access_token;
        headers.add("Authorization", authToken);
        headers.set("X-TenantID", TenantContext.getCurrentTenant());
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Built outside the try, so a null credit or enterprise throws NullPointerException
        // directly instead of ErrorExceptionRollback. For enterprise UUID e the URL is api +
        // "/api/credit/" + e + "/approve".
        String url = api + "/api/credit/" + credit.getEnterprise().getUuid()+"/approve";
        // Inserted first so the pre-serialized JSON String body is written as UTF-8; the default
        // String converter would use ISO-8859-1 and mangle non-ASCII text.
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        // Lets replies carry fields CreditAccount lacks and omits null fields from the request
        // JSON; these settings are applied to the shared mapper on every call.
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        try {
            HttpEntity<String> requestEntity = new HttpEntity<>(mapper.writeValueAsString(credit), headers);
            logger.info(mapper.writeValueAsString(credit));
            // ResponseWrapper.class is raw, so the entity arrives as a generic map; convertValue
            // then rebuilds it as a CreditAccount using the tolerant mapper.
            response =  restTemplate.postForObject(url, requestEntity, ResponseWrapper.class);
            response.setEntity(this.mapper.convertValue(response.getEntity(), CreditAccount.class));
            logger.info(mapper.writeValueAsString(response));
            // A reply that parsed but reports a non-OK status becomes ErrorExceptionRollback with
            // the server's message; the catch below rewraps it with the same message.
            if (!response.getStatus().equals(WrapperResponseStatus.OK)){
                throw new ErrorExceptionRollback(response.getMessage());
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ErrorExceptionRollback(e.getMessage());
        }

    }

    /**
     * Same request flow as validateOperation but posts to the /generate path. It has no
     * transactional annotation, so rollback depends on the caller's own transaction settings.
     */
    @Override
    public ResponseWrapper<CreditAccount> generateOperation(Credit credit, String access_token) throws ErrorExceptionRollback {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        ResponseWrapper<CreditAccount> response = null;

        final String authToken = "Bearer " + access_token;
        headers.add("Authorization", authToken);
        headers.set("X-TenantID", TenantContext.getCurrentTenant());
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        String url = api + "/api/credit/" + credit.getEnterprise().getUuid()+"/generate";
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            HttpEntity<String> requestEntity = new HttpEntity<>(mapper.writeValueAsString(credit), headers);
            logger.info(mapper.writeValueAsString(credit));
            response =  restTemplate.postForObject(url, requestEntity, ResponseWrapper.class);
            response.setEntity(this.mapper.convertValue(response.getEntity(), CreditAccount.class));
            logger.info(mapper.writeValueAsString(response));

            if (!response.getStatus().equals(WrapperResponseStatus.OK)){
                throw new ErrorExceptionRollback(response.getMessage());
            }
            return response;
        } catch (Exception e) {
            // Unlike validateOperation, the failure is not printed here, so only its message
            // survives.
            throw new ErrorExceptionRollback(e.getMessage());
        }
    }

    /**
     * Same flow, posting to /cancel. The credit JSON and the reply are logged at info level before
     * the status check, so a rejected cancel still leaves the reply in the log.
     */
    @Override
    public ResponseWrapper<CreditAccount> cancelOperation(Credit credit, String access_token) throws ErrorExceptionRollback {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        ResponseWrapper<CreditAccount> response = null;

        final String authToken = "Bearer " + access_token;
        headers.add("Authorization", authToken);
        headers.set("X-TenantID", TenantContext.getCurrentTenant());
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        String url = api + "/api/credit/" + credit.getEnterprise().getUuid()+"/cancel";
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

        try {
            HttpEntity<String> requestEntity = new HttpEntity<>(mapper.writeValueAsString(credit), headers);
            logger.info(mapper.writeValueAsString(credit));
            response =  restTemplate.postForObject(url, requestEntity, ResponseWrapper.class);
            response.setEntity(this.mapper.convertValue(response.getEntity(), CreditAccount.class));
            logger.info(mapper.writeValueAsString(response));
            if (!response.getStatus().equals(WrapperResponseStatus.OK)){
                throw new ErrorExceptionRollback(response.getMessage());
            }
            return response;
        } catch (Exception e) {
            throw new ErrorExceptionRollback(e.getMessage());
        }
    }
}
