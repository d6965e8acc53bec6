/*
 * A commission agent: a ThirdPartie that carries its commission rate.
 */
package io.tellevan.UltimatePOS.domain;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A ComissionAgent.
 */
@Entity
public class ComissionAgent extends ThirdPartie {
    /**
     * New agents start at 0.10; precision 8 with scale 6 allows at most two digits before the
     * decimal point, e.g. 99.999999.
     */
    @Column(precision = 8, scale = 6)
	private BigDecimal comissionPercentage = new BigDecimal("0.10");

	
	public ComissionAgent() {
		
	}
	/**
	 * @return the comissionPercentage
	 */
	public BigDecimal getComissionPercentage() {
		return comissionPercentage;
	}

	/**
	 * @param comissionPercentage the comissionPercentage to set
	 */
	public void setComissionPercentage(BigDecimal comissionPercentage) {
		this.comissionPercentage = comissionPercentage;
	}
	
}
