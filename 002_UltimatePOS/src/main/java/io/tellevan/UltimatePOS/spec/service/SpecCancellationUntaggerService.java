/*
 * Declares removing the special-cancellation mark from the sales given by UUID for an enterprise
 * and place, answering with a ProcessResponse.
 */
package io.tellevan.UltimatePOS.spec.service;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.util.ProcessResponse;

import java.util.List;
import java.util.UUID;

public interface SpecCancellationUntaggerService {

    ProcessResponse unmarkSalesAsSpecCancellation(List<UUID> data, Enterprise enterprise, Place place);

}
