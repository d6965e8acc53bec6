/*
 * Removes the special-cancellation tag from a batch of sales, but only when every sale belongs to
 * the given enterprise and place and currently holds SPEC_CANCELLATION status.
 * unmarkSalesAsSpecCancellation runs validateSales over the entire list first and returns the
 * first failure it meets. If none fails, it untags all the UUIDs in one repository call.
 */
package io.tellevan.UltimatePOS.spec.service.impl;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.repository.SaleRepository;
import io.tellevan.UltimatePOS.spec.service.SpecCancellationUntaggerService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.util.ProcessResponse;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpecCancellationUntaggerServiceImpl implements SpecCancellationUntaggerService {

    private SaleRepository saleRepository;

    @Autowired
    public void setSaleRepository(SaleRepository saleRepository) {
	this.saleRepository = saleRepository;
    }

    @Override
    public ProcessResponse unmarkSalesAsSpecCancellation(List<UUID> salesUuid, Enterprise enterprise, Place place) {

	ProcessResponse response = new ProcessResponse();

	// All sales are validated before the single write, so one invalid UUID leaves the whole batch
	// tagged.
	ProcessResponse validateSales = validateSales(salesUuid, enterprise, place);

	if (!validateSales.isSuccess()) {
	    return validateSales;
	}

	saleRepository.untagSalesAsSpecialCancellation(salesUuid);

	response.markAsSuccess();

	return response;
    }

    private ProcessResponse validateSales(List<UUID> salesUuid, Enterprise enterprise, Place place) {

	ProcessResponse validationResponse = new ProcessResponse();

	for (UUID uuid : salesUuid) {

	    // The existence check is scoped to the enterprise and place, so a sale of another place
	    // fails here.
	    if (!saleRepository.existsSaleByUuidAndEnterpriseAndPlace(uuid, enterprise, place)) {
		validationResponse.markAsFailed();
		validationResponse.setMessage(String.format("No existe venta con el id: %s ", uuid.toString()));

		return validationResponse;

	    }

	    // The status is read by UUID only, after the scoped check above has confirmed the sale.
	    OperationStatus saleStatus = saleRepository.getOperationStatusByUuid(uuid);

	    ProcessResponse statusValidation = validateSaleStatus(uuid, saleStatus);

	    if (!statusValidation.isSuccess()) {
		return statusValidation;
	    }
	}

	validationResponse.markAsSuccess();

	return validationResponse;
    }

    private ProcessResponse validateSaleStatus(UUID uuid, OperationStatus saleStatus) {

	ProcessResponse statusValidation = new ProcessResponse();

	// Only SPEC_CANCELLATION passes. For example, a CANCELLATION_PROCESSED sale is rejected, so
	// processed cancellations cannot be untagged through this path; saleStatus must be non-null.
	if (!saleStatus.equals(OperationStatus.SPEC_CANCELLATION)) {
	    statusValidation.markAsFailed();
	    statusValidation.setMessage(String.format("La venta con id %s no ha sido como cancelación especial", uuid.toString()));

	    return statusValidation;

	}
	statusValidation.markAsSuccess();

	return statusValidation;
    }
}
