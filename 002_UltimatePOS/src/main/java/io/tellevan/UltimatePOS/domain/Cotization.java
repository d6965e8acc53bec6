/*
 * A quotation entity: an Operation whose JSON omits the paid amount, payment totals and
 * payment-method descriptions.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;

@Entity
@JsonIgnoreProperties(value = {"payedAmount", "totalPaymentsIncludingRelatedOperations", "totalPaymentsIncludingRelated"
		,"paymentMethodsDescriptions"})
public class Cotization extends Operation{
}
