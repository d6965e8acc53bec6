/*
 * Carries the input for creating a discount over a list of claves: the discount value with its
 * DiscountType and DiscountApplyTo, a validity window, the weekdays it applies on, and a parent
 * Discount. It also holds coupon, minimum order and maximum amount settings and two flags. The
 * nine-argument constructor sets the core values and leaves the rest at their field defaults, so
 * those can change only through setters.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplyTo;
import io.tellevan.UltimatePOS.discount.domain.DiscountType;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

public class MassiveDiscountCreationDTO {

	private UUID uuid;

	private List<String> claves;

	private BigDecimal discountValue;

	private DiscountType discountType;

	private DiscountApplyTo applyTo;

	private LocalDateTime validFrom;

	private LocalDateTime validUntil;

	/**
	 * Starts non-null, like the three fields below it: couponCode is an empty string, both amounts
	 * start at BigDecimal.ZERO and addToOperation starts at FALSE, and neither constructor changes
	 * them.
	 */
	private String couponCode = "";

	private BigDecimal minimumOrderValue = BigDecimal.ZERO;

	private BigDecimal maximunDiscountAmount = BigDecimal.ZERO;

	private Boolean addToOperation = Boolean.FALSE;

	/**
	 * Holds a whole Discount object rather than an identifier, so the DTO references that entity
	 * directly.
	 */
	private Discount parentDiscount;

	private List<DayOfWeek> daysApplicability;

	/**
	 * Starts FALSE like addToOperation; neither constructor sets it, so only setPersist changes
	 * it.
	 */
	private Boolean persist = Boolean.FALSE;

	public MassiveDiscountCreationDTO() {
	}

	/**
	 * Assigns nine fields in parameter order, with the parameter daysAlicability filling
	 * daysApplicability. Both list arguments are stored by reference, so later changes to the
	 * caller's claves or days list show up in this object.
	 */
	public MassiveDiscountCreationDTO(UUID uuid, List<String> claves, BigDecimal discountValue,
			DiscountType discountType, DiscountApplyTo applyTo, LocalDateTime validFrom, LocalDateTime validUntil,
			Discount parentDiscount, List<DayOfWeek> daysAlicability) {
		super();
		this.uuid = uuid;
		this.claves = claves;
		this.discountValue = discountValue;
		this.discountType = discountType;
		this.applyTo = applyTo;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.parentDiscount = parentDiscount;
		this.daysApplicability = daysAlicability;
	}

	public List<String> getClaves() {
		return claves;
	}

	public void setClaves(List<String> claves) {
		this.claves = claves;
	}

	public BigDecimal getDiscountValue() {
		return discountValue;
	}

	public void setDiscountValue(BigDecimal discountValue) {
		this.discountValue = discountValue;
	}

	public DiscountType getDiscountType() {
		return discountType;
	}

	public void setDiscountType(DiscountType discountType) {
		this.discountType = discountType;
	}

	public DiscountApplyTo getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(DiscountApplyTo applyTo) {
		this.applyTo = applyTo;
	}

	public List<DayOfWeek> getDaysApplicability() {
		return daysApplicability;
	}

	public void setDaysApplicability(List<DayOfWeek> daysApplicability) {
		this.daysApplicability = daysApplicability;
	}

	public LocalDateTime getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(LocalDateTime validFrom) {
		this.validFrom = validFrom;
	}

	public LocalDateTime getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(LocalDateTime validUntil) {
		this.validUntil = validUntil;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public BigDecimal getMinimumOrderValue() {
		return minimumOrderValue;
	}

	public void setMinimumOrderValue(BigDecimal minimumOrderValue) {
		this.minimumOrderValue = minimumOrderValue;
	}

	public BigDecimal getMaximunDiscountAmount() {
		return maximunDiscountAmount;
	}

	public void setMaximunDiscountAmount(BigDecimal maximunDiscountAmount) {
		this.maximunDiscountAmount = maximunDiscountAmount;
	}

	public Boolean getAddToOperation() {
		return addToOperation;
	}

	public void setAddToOperation(Boolean addToOperation) {
		this.addToOperation = addToOperation;
	}

	public Discount getParentDiscount() {
		return parentDiscount;
	}

	public void setParentDiscount(Discount parentDiscount) {
		this.parentDiscount = parentDiscount;
	}

	public Boolean getPersist() {
		return persist;
	}

	public void setPersist(Boolean persist) {
		this.persist = persist;
	}

}
