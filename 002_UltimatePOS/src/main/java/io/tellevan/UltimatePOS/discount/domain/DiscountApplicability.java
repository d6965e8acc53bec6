package io.tellevan.UltimatePOS.discount.domain;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A day of the week and an hour range, both ends inclusive, in which a discount applies. A
 * discount holds one row per day it applies on.
 */
@Entity
@Table(name = "dscnt_discount_applicability", indexes = { @Index(columnList = "discount_uuid") })
public class DiscountApplicability implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private UUID uuid;

	// Owning side of Discount.applicabilitys; Discount.addApplicability sets it.
	@ManyToOne(fetch = FetchType.LAZY)
	private Discount discount;

	@Enumerated(EnumType.STRING)
	private DayOfWeek dayOfWeek;

	private LocalTime fromHour;

	private LocalTime untilHour;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Discount getDiscount() {
		return discount;
	}

	public void setDiscount(Discount discount) {
		this.discount = discount;
	}

	public DayOfWeek getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(DayOfWeek dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public LocalTime getFromHour() {
		return fromHour;
	}

	public void setFromHour(LocalTime fromHour) {
		this.fromHour = fromHour;
	}

	public LocalTime getUntilHour() {
		return untilHour;
	}

	public void setUntilHour(LocalTime untilHour) {
		this.untilHour = untilHour;
	}

	// Equal by uuid only, so Discount.removeApplicability can find a stored row with a probe that
	// carries just the uuid.
	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DiscountApplicability))
			return false;
		DiscountApplicability other = (DiscountApplicability) obj;
		return Objects.equals(getUuid(), other.getUuid());
	}

}
