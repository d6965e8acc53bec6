/*
 * A credit operation lazily linked to the CreditAccount it is charged to; JSON skips the Hibernate
 * proxy internals and the account, enterprise, issuer, related operations and payment
 * descriptions.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler" , "creditAccount",
			"enterprise", "issuer", "relatedOperations", "paymentMethodsDescriptions" })
public class Credit extends Operation {
	
	// Owning side of CreditAccount.credits, holding the foreign key fk_credit_account.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="fk_credit_account")
	private CreditAccount creditAccount;

	public CreditAccount getCreditAccount() {
		return creditAccount;
	}

	public void setCreditAccount(CreditAccount creditAccount) {
		this.creditAccount = creditAccount;
	}
	
}
