/*
 * Operation subtype persisted as its own entity, adding no fields.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class ReceiveOrder extends Operation{

	public ReceiveOrder() {
		super();
	}
}
