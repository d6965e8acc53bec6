/*
 * Declares marking the sales given by UUID as special cancellations for an enterprise and place,
 * answering with a ProcessResponse.
 */
package io.tellevan.UltimatePOS.spec.service;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.util.ProcessResponse;

import java.util.List;
import java.util.UUID;

public interface SpecCancellationTaggerService {

    ProcessResponse markSalesAsSpecCancellation(List<UUID> data, Enterprise enterprise, Place place);

}
