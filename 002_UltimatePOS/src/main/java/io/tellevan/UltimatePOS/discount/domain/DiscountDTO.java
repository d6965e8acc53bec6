/*
 * Holds discount criteria: presentation and category UUIDs, coupon codes, an operation date, a
 * minimum order value, discount types, a place and an owner. Each with method sets a value or
 * appends to a list and returns this same instance, so calls can be chained. The list fields start
 * as empty lists, so appending works without any setter call. Repeated appends accumulate, and
 * duplicates are kept.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DiscountDTO {
	/**
	 * Every list field starts empty rather than null. A setter may replace a list, and later
	 * appends then go into whatever list the setter installed.
	 */
	private List<UUID> presentations = new ArrayList<>();
	private List<UUID> categories = new ArrayList<>();

	private LocalDateTime operationDate;
	private List<String> couponCodes = new ArrayList<>();
	private BigDecimal minimunOrderValue;
	private List<DiscountType> discountType = new ArrayList<>();
	private Place place;
	private User owner;

	public List<UUID> getPresentations() {
		return presentations;
	}

	public void setPresentations(List<UUID> presentations) {
		this.presentations = presentations;
	}

	public List<UUID> getCategories() {
		return categories;
	}

	public void setCategories(List<UUID> categories) {
		this.categories = categories;
	}

	public List<String> getCouponCodes() {
		return couponCodes;
	}

	public void setCouponCodes(List<String> couponCodes) {
		this.couponCodes = couponCodes;
	}

	public LocalDateTime getOperationDate() {
		return operationDate;
	}

	public void setOperationDate(LocalDateTime operationDate) {
		this.operationDate = operationDate;
	}

	public BigDecimal getMinimunOrderValue() {
		return minimunOrderValue;
	}

	public void setMinimunOrderValue(BigDecimal minimunOrderValue) {
		this.minimunOrderValue = minimunOrderValue;
	}

	public List<DiscountType> getDiscountType() {
		return discountType;
	}

	public void setDiscountType(List<DiscountType> discountType) {
		this.discountType = discountType;
	}

	public void addDiscountType(DiscountType discountType) {
		this.discountType.add(discountType);
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	/**
	 * Parses text in year-month-day form and stores midnight of that day, so a time part is never
	 * kept. Text that does not match the pattern makes LocalDate.parse throw a
	 * DateTimeParseException.
	 */
	public DiscountDTO withOperationDate(String date) {
		DateTimeFormatter dateformatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		LocalDate ld = LocalDate.parse(date, dateformatter);
		this.setOperationDate(ld.atStartOfDay());
		return this;
	}

	public DiscountDTO withOperationDate(LocalDateTime date) {
		this.setOperationDate(date);
		return this;
	}

	public DiscountDTO withPlace(Place place) {
		this.setPlace(place);
		return this;
	}

	/**
	 * Appends through the getter, so the code lands in whichever list is current, including one
	 * set earlier through setCouponCodes.
	 */
	public DiscountDTO withCouponCode(String code) {
		this.getCouponCodes().add(code);
		return this;
	}

	public DiscountDTO withCategoryUUID(UUID category) {
		this.getCategories().add(category);
		return this;
	}

	/**
	 * Stores only the category's UUID. A null category throws NullPointerException when getUuid is
	 * called.
	 */
	public DiscountDTO withCategory(ItemCategory category) {
		this.getCategories().add(category.getUuid());
		return this;
	}

	public DiscountDTO withPresentation(UUID presentation) {
		this.getPresentations().add(presentation);
		return this;
	}

	/**
	 * Like withCategory, this keeps only the UUID, so the presentations list holds identifiers and
	 * never entities.
	 */
	public DiscountDTO withPresentation(Presentation presentation) {
		this.getPresentations().add(presentation.getUuid());
		return this;
	}

	public DiscountDTO withMinimunOrderValue(BigDecimal minimunOrderValue) {
		this.setMinimunOrderValue(minimunOrderValue);
		return this;
	}

	/**
	 * Appends to the list, whereas withMinimunOrderValue and withPlace overwrite a single value.
	 */
	public DiscountDTO withType(DiscountType type) {
		this.getDiscountType().add(type);
		return this;
	}

	public DiscountDTO withOwner(User owner) {
		this.setOwner(owner);
		return this;
	}
}
