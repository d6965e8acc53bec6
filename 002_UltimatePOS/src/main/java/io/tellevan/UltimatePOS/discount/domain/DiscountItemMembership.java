/*
 * Subtype of DiscountItem kept in the same single table. It adds an eagerly loaded Membership and
 * the credit earned, stored in col_double_2 next to the base amount in col_double_1.
 * DiscountItem.copy returns a plain DiscountItem, so these two fields are lost on copying.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.crm.domain.Membership;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

@Entity
public class DiscountItemMembership extends DiscountItem {
	private static final long serialVersionUID = 334496907845640363L;

	@ManyToOne(fetch=FetchType.EAGER)
	private Membership	membership;
	@Column (name="col_double_2")
	private BigDecimal 	creaditEarned;

	public Membership getMembership() {
		return membership;
	}

	public BigDecimal getCreaditEarned() {
		return creaditEarned;
	}

	public void setMembership(Membership membership) {
		this.membership = membership;
	}

	public void setCreaditEarned(BigDecimal creaditEarned) {
		this.creaditEarned = creaditEarned;
	}
	
}
