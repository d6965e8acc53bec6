package io.tellevan.UltimatePOS.cloud.service;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.controller.ResponseWrapper;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.user.domain.User;

/**
 * Credit operations against the remote API. Each call takes a bearer token from getAccessTocken
 * and sends the current tenant with it.
 */
public interface CloudConnectionService {

    /**
     * Get Access Token For Remote Api Connection
     * @param user
     * @return
     */
    String getAccessTocken(User user);
    /**
     * Validate Credit
     * @return
     */
    ResponseWrapper<CreditAccount> validateOperation(Credit credit, String access_token) throws ErrorExceptionRollback;

    /**
     * Generate Credit
     * @param credit
     * @param access_token
     * @return
     * @throws ErrorExceptionRollback
     */
    ResponseWrapper<CreditAccount> generateOperation(Credit credit, String access_token) throws ErrorExceptionRollback;

    /**
     * Cancel Credit
     * @param credit
     * @param access_token
     * @return
     * @throws ErrorExceptionRollback
     */
    ResponseWrapper<CreditAccount> cancelOperation(Credit credit, String access_token) throws ErrorExceptionRollback;
}
