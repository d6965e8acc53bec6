/*
 * Holds String constants naming payment properties, from total, income and outcome to client,
 * account, payment method and folio. Unlike CashOutProperty, its private constructor is empty, so
 * only this class could create an instance, and it never does.
 */
package io.tellevan.UltimatePOS.domain.property;

public class PaymentProperty {


	private PaymentProperty() {

	}

	public static final String UUID = "uuid";

	public static final String TOTAL = "total";

	public static final String OPERATIONDATE = "operationDate";

	public static final String INCOME = "income";

	public static final String OUTCOME = "outcome";

	public static final String STATUS = "status";

	public static final String CLIENT = "client";

	public static final String TAXPAYERCODE = "taxPayerCode";

	public static final String ACCOUNT = "account";

	public static final String PAYMENTS = "payments";

	public static final String REFERENCE = "reference";

	public static final String PAYMENTMETHOD = "paymentMethod";

	public static final String AUDIT = "audit";

	public static final String FOLIO = "folio";

	public static final String ENTERPRISE = "enterprise";
}
