/*
 * Keeps a TaxPayerCode's UUID as the target of an enterprise relationship row; passing a null code
 * throws NullPointerException.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.TaxPayerCode;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class TaxpayerCodeCatalog extends ManyToManyRelationship {
	public TaxpayerCodeCatalog() {
	}

	public TaxpayerCodeCatalog(UUID uuid) {
		super(uuid);

	}

	public void setTaxpayerCode(TaxPayerCode taxpayerCode) {
		setEntityUuid(taxpayerCode.getUuid());
	}

}
