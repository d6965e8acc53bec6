package io.tellevan.UltimatePOS.domain.dto.CashOut;

import io.tellevan.UltimatePOS.domain.CheckTypeOfService;

import java.math.BigDecimal;

/**
 * One line of a cash-out report: a name (payment method, category, tax rate or caption) with an
 * amount. tip, subfix, count, percentage and typeOfService are filled only by the reports that use
 * them; subfix is a text shown beside the name (a folio, a sign or a formatted value).
 */
public class CloseCashOutPMLDTO {

	private String name;
	private BigDecimal amount;
	private BigDecimal tip;
	private String subfix;
	private Long count;
	private Integer percentage;
	private CheckTypeOfService typeOfService;

	public CloseCashOutPMLDTO() {
	}

	public CloseCashOutPMLDTO(String name, BigDecimal amount) {
		this.name = name;
		this.amount = amount;
	}

	/**
	 * A caption line whose value is already text; amount stays null.
	 */
	public CloseCashOutPMLDTO(String name, String subfix) {
		this.name = name;
		this.subfix = subfix;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getTip() {
		return tip;
	}

	public void setTip(BigDecimal tip) {
		this.tip = tip;
	}

	public String getSubfix() {
		return subfix;
	}

	public void setSubfix(String subfix) {
		this.subfix = subfix;
	}

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public Integer getPercentage() {
		return percentage;
	}

	public void setPercentage(Integer percentage) {
		this.percentage = percentage;
	}

	public CheckTypeOfService getTypeOfService() {
		return typeOfService;
	}

	public void setTypeOfService(CheckTypeOfService typeOfService) {
		this.typeOfService = typeOfService;
	}
}
