/*
 * Links an enterprise to a PaymentMethod from the sat package, storing just its UUID in the single
 * relationship table.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class PaymentMethodCatalog extends ManyToManyRelationship {

	public PaymentMethodCatalog() {
		super();
	}
	
	public PaymentMethodCatalog(UUID uuid) {
		super(uuid);
	}
	
	public void setPaymentMethod(PaymentMethod entity) {
		setEntityUuid(entity.getUuid());
	}
	

}
