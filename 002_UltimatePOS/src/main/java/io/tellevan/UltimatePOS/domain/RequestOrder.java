/*
 * Operation subtype persisted as its own entity, adding no fields.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class RequestOrder extends Operation{
	
	public RequestOrder() {
		super();
	}
}
