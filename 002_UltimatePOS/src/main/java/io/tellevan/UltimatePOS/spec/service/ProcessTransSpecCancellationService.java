/*
 * Declares the entry point that processes a special-cancellation request for a user, given the
 * origin of the operation.
 */
package io.tellevan.UltimatePOS.spec.service;

import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationDTO;
import io.tellevan.UltimatePOS.user.domain.User;

public interface ProcessTransSpecCancellationService {
    void processTransSpecCancellation(TransSpecCancellationDTO transSpecCancellationBody, User user, OriginOperation transactionOrigin);
}
