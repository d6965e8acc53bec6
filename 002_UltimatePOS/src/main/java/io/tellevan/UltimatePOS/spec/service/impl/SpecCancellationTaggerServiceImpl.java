/*
 * Tags a batch of sales as special cancellation, but only after every sale in the list passes its
 * checks. markSalesAsSpecCancellation first runs validateSales, which checks each sale in order
 * for ownership, then status through validateSaleStatus, then payment methods through
 * salePaymentValidation. The first failing check returns its response at once. Only when the whole
 * list passes does the sale repository tag every UUID in one bulk call, so one bad sale means none
 * are tagged. Both repositories are injected through setters before any call.
 */
package io.tellevan.UltimatePOS.spec.service.impl;

import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.repository.PaymentMethodsDescriptionRepository;
import io.tellevan.UltimatePOS.repository.SaleRepository;
import io.tellevan.UltimatePOS.spec.service.SpecCancellationTaggerService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.util.ProcessResponse;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SpecCancellationTaggerServiceImpl implements SpecCancellationTaggerService{

    /**
     * Used to check each sale's existence and status, and then to apply the tag to the whole
     * batch.
     */
    private SaleRepository saleRepository;
    /**
     * Supplies the payment lines of a sale, whose payment methods decide whether the sale may be
     * tagged.
     */
    private PaymentMethodsDescriptionRepository paymentMethodsDescriptionRepository;

    @Autowired
    public void setSaleRepository(SaleRepository saleRepository) {
        this.saleRepository = saleRepository;
    }

    @Autowired
    public void setPaymentMethodsDescriptionRepository(
	    PaymentMethodsDescriptionRepository paymentMethodsDescriptionRepository) {
	this.paymentMethodsDescriptionRepository = paymentMethodsDescriptionRepository;
    }

    @Override
    public ProcessResponse markSalesAsSpecCancellation(List<UUID> salesUuid, Enterprise enterprise, Place place) {

	ProcessResponse response = new ProcessResponse();

	// Validation covers the whole list before any write, so tagging is all-or-nothing: in a list
	// of three where the third is stamped, all three stay untouched.
	ProcessResponse validateSales = validateSales(salesUuid, enterprise, place);

	if(!validateSales.isSuccess()) {
	    return validateSales;
	}

	// Reached only when every UUID passed; an empty list passes validation without any check and
	// still reaches this call.
	saleRepository.tagSalesAsSpecialCancellation(salesUuid);

	response.markAsSuccess();

	return response;
    }

    private ProcessResponse validateSales(List<UUID> salesUuid, Enterprise enterprise, Place place) {

	ProcessResponse validationResponse = new ProcessResponse();

	// The checks for each sale run as ownership, then status, then payments, and the first failure
	// ends the loop.
	for (UUID uuid : salesUuid) {

	    // Existence is scoped to the given enterprise and place, so a sale of another place is
	    // reported as not existing.
	    if (!saleRepository.existsSaleByUuidAndEnterpriseAndPlace(uuid, enterprise, place)) {
		validationResponse.markAsFailed();
		validationResponse.setMessage(String.format("No existe venta con el id: %s ", uuid.toString()));
		
		return validationResponse;
		
	    }
	    
	    // The status is read by UUID alone, because the scoped check above has already tied this
	    // sale to the enterprise and place.
	    OperationStatus saleStatus = saleRepository.getOperationStatusByUuid(uuid);

	    ProcessResponse statusValidation = validateSaleStatus(uuid, saleStatus);

	    if (!statusValidation.isSuccess()) {
		// The status failure is returned unchanged, carrying the message built in
		// validateSaleStatus.
		return statusValidation;
	    }
	    
	    List<PaymentMethodsDescription> salePaymentDescription = paymentMethodsDescriptionRepository.getByOperationUuid(uuid); 
	    
	    ProcessResponse salePaymentsValidation = salePaymentValidation(salePaymentDescription);

	    if (!salePaymentsValidation.isSuccess()) {
	    	validationResponse.markAsFailed();
	    	// Prefixes the payment method message with the sale id, so the caller can tell which
	    	// sale of the batch was rejected.
	    	validationResponse.setMessage(String.format("La venta con id %s no se puede etiquetar. %s", uuid.toString(), salePaymentsValidation.getMessage()));
	    
	    	return validationResponse;
	    }
	}

	validationResponse.markAsSuccess();

	return validationResponse;
    }
    
    /**
     * Fails on the first payment line whose method does not allow cancel; an empty payment list
     * passes.
     */
    private ProcessResponse salePaymentValidation(List<PaymentMethodsDescription> salePayments) {
    	
    	ProcessResponse salePaymentValidationResponse = new ProcessResponse();
    	
    	for (PaymentMethodsDescription paymentMethodsDescription : salePayments) {
    	    
    	    // Boolean.TRUE.equals treats a null allowCancel as not allowed, and it avoids unboxing
    	    // a null.
    	    if (!Boolean.TRUE.equals(paymentMethodsDescription.getPaymentMethod().getAllowCancel())) {
    		salePaymentValidationResponse.markAsFailed();
    		salePaymentValidationResponse.setMessage(String.format("El método de pago %s no permite etiquetar la venta como cancelación especial.", paymentMethodsDescription.getPaymentMethod().getName()));

    		return salePaymentValidationResponse;
    	    }
    	}
    	
    	salePaymentValidationResponse.markAsSuccess();
    	
    	return salePaymentValidationResponse;
    }

    /**
     * Rejects four statuses, each with its own message, and passes any other status; saleStatus
     * must be non-null because equals is called on it.
     */
    private ProcessResponse validateSaleStatus(UUID uuid, OperationStatus saleStatus) {

	ProcessResponse statusValidation = new ProcessResponse();

	if (saleStatus.equals(OperationStatus.CANCEL)) {
	    statusValidation.markAsFailed();
	    statusValidation.setMessage(String.format("La venta con id %s se encuentra cancelada", uuid.toString()));

	    return statusValidation;

	} else if (saleStatus.equals(OperationStatus.CANCELLATION_PROCESSED)) {
	    statusValidation.markAsFailed();
	    statusValidation
		    .setMessage(String.format("La venta con id %s ya fue procesada como cancelación especial", uuid.toString()));

	    return statusValidation;

	} else if (saleStatus.equals(OperationStatus.SPEC_CANCELLATION)) {
	    statusValidation.markAsFailed();
	    statusValidation
		    .setMessage(String.format("La venta con id %s ya fue etiqueda como cancelación especial", uuid.toString()));

	    return statusValidation;

	} else if (saleStatus.equals(OperationStatus.STAMPED)) {
	    statusValidation.markAsFailed();
	    statusValidation.setMessage(String.format("La venta con id %s se encuentra facturada", uuid.toString()));

	    return statusValidation;
	}

	statusValidation.markAsSuccess();

	return statusValidation;
    }
}
