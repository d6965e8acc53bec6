/*
 * Ties an enterprise to an ExpensesClassification by UUID; setting a classification whose UUID is
 * still null stores a null target.
 */
package io.tellevan.UltimatePOS.catalog.domain;

import io.tellevan.UltimatePOS.domain.ExpensesClassification;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class ExpensesClassificationCatalog extends ManyToManyRelationship {
	public ExpensesClassificationCatalog() {
	}

	public ExpensesClassificationCatalog(UUID uuid) {
		super(uuid);

	}

	public void setExpensesClassification(ExpensesClassification expensesClassification) {
		setEntityUuid(expensesClassification.getUuid());
	}

}
