/*
 * Base JPA entity and JSON root for every discount kind. All subclasses share one table, and
 * Jackson picks the subclass from the "type" property. It holds the target (a presentation or
 * category), the value and type, a validity window, a coupon and limits, the owner, enterprise and
 * places, and weekly time windows in applicabilitys. Discounts nest through parentDiscount and
 * relatedDiscounts; the benefit kinds keep a shared quota counter on the parent. Pricing lives in
 * apply, which this class leaves unimplemented, so each usable kind overrides it.
 */
package io.tellevan.UltimatePOS.discount.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang3.NotImplementedException;

/**
 * SINGLE_TABLE keeps every subclass in dscnt_discount, told apart by a discriminator column. The
 * indexes cover lookups by target, validity window, coupon, parent and owner.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Table(name = "dscnt_discount", indexes = { @Index(columnList = "presentation_uuid"),
		@Index(columnList = "category_uuid"), @Index(columnList = "validFrom"), @Index(columnList = "validUntil"),
		@Index(columnList = "couponCode"), @Index(columnList = "parent_discount_uuid"),
		@Index(columnList = "owner_uuid"), })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = CurrencyDiscount.class),
		@JsonSubTypes.Type(value = NTimesMDiscount.class),
		@JsonSubTypes.Type(value = PercentageDiscount.class),
		@JsonSubTypes.Type(value = PercentageDiscountOperation.class),
		@JsonSubTypes.Type(value = QuantityDiscount.class),
		@JsonSubTypes.Type(value = TriggeredDiscount.class),
		@JsonSubTypes.Type(value = BenefitDiscount.class),
		@JsonSubTypes.Type(value = RequirementBenefithDiscount.class),
		@JsonSubTypes.Type(value = RequirementDiscount.class), })
public class Discount implements SerializedEntityDestination,  Serializable {

	private static final long serialVersionUID = 1828952815611060091L;
	// No generator is declared, so the uuid must be assigned before persisting.
	@Id
	private UUID uuid;
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "measureUnit", "kitComponents" }, allowSetters = true)
	private Presentation presentation;
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "itemCategory", "owner" }, allowSetters = true)
	private ItemCategory category;
	// Read as a percent of the line amount when discountType is PERCENTAGE in the benefit kinds,
	// and as a fixed amount off the unit price in CurrencyDiscount.
	private BigDecimal discountValue;

	// Stored by constant name, so renaming a constant leaves existing rows holding text that no
	// longer matches.
	@Enumerated(EnumType.STRING)
	private DiscountType discountType;

	@Enumerated(EnumType.STRING)
	private DiscountApplyTo applyTo;

	private LocalDateTime dateCreated;

	private LocalDateTime validFrom;
	private LocalDateTime validUntil;
	private String couponCode;
	private BigDecimal minimunOrderValue;
	private BigDecimal maximunDiscountAmount;
	private BigDecimal maxUsePerOp;

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "name", "password", "owner", "type", "roles", "enterprises", "places", "pin",
			"authorities", "accountNonExpired", "accountNonLocked", "credentialsNonExpired", "enabled", "username",
			"parent" }, allowSetters = true)
	private User owner;

	private Boolean addToOperation;

	// Child side of the nesting; benefit kinds cast it to RequirementBenefithDiscount and keep
	// their supplied quantity there.
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "relatedDiscounts", "applicabilitys", "owner", "place" }, allowSetters = true)
	private Discount parentDiscount;

	// Cascade ALL makes saving or deleting a parent do the same to its children. mappedBy means
	// the link column is written from each child's parentDiscount.
	@OneToMany(mappedBy = "parentDiscount", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "parentDiscount", "relatedDiscounts", "applicabilitys", "owner", "place" }, allowSetters = true)
	protected List<Discount> relatedDiscounts = new ArrayList<>();

	// orphanRemoval deletes an applicability row once it leaves this list.
	@OneToMany(mappedBy = "discount", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JsonIgnoreProperties(value = "discount", allowSetters = true)
	private List<DiscountApplicability> applicabilitys = new ArrayList<>();

	private Boolean delete = false;
	private String description;

	// REMOVE is not cascaded, so removing a discount through JPA deletes only its join rows and
	// leaves the shared Place entities in place.
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH,
			CascadeType.DETACH }, fetch = FetchType.LAZY)
	@JoinTable(name = "tbldscnt_place", joinColumns = @JoinColumn(name = "discount_uuid"), inverseJoinColumns = @JoinColumn(name = "place_uuid"))
	@JsonIgnoreProperties(value = { "enterprise", "chanel", "contacts", "audit" }, allowSetters = true)
	private Set<Place> place = new HashSet<Place>();

	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties(value = { "owner", "contacts", "creditAccounts", "audit", "users" }, allowSetters = true)
	private Enterprise enterprise;

	public Discount() {
	}

	// Leaves uuid, category and the limits unset. The given place set is stored as is, so the
	// caller's later changes to it show here.
	public Discount(Presentation presentation, BigDecimal discountValue, DiscountApplyTo applyTo, DiscountType discountType, LocalDateTime dateCreated,
			LocalDateTime validFrom, LocalDateTime validUntil, User owner, Set<Place> place) {
		super();
		this.presentation = presentation;
		this.discountValue = discountValue;
		this.discountType = discountType;
		this.applyTo = applyTo;
		this.dateCreated = dateCreated;
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.owner = owner;
		this.place = place;
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	public ItemCategory getCategory() {
		return category;
	}

	public void setCategory(ItemCategory category) {
		this.category = category;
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

	public LocalDateTime getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(LocalDateTime dateCreated) {
		this.dateCreated = dateCreated;
	}

	public BigDecimal getMinimunOrderValue() {
		return minimunOrderValue;
	}

	public void setMinimunOrderValue(BigDecimal minimunOrderValue) {
		this.minimunOrderValue = minimunOrderValue;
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

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public BigDecimal getMaximunDiscountAmount() {
		return maximunDiscountAmount;
	}

	public void setMaximunDiscountAmount(BigDecimal maximunDiscountAmount) {
		this.maximunDiscountAmount = maximunDiscountAmount;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public Boolean getAddToOperation() {
		return addToOperation;
	}

	public void setAddToOperation(Boolean addToOperation) {
		this.addToOperation = addToOperation;
	}

	public DiscountApplyTo getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(DiscountApplyTo applyTo) {
		this.applyTo = applyTo;
	}

	public List<Discount> getRelatedDiscounts() {
		return relatedDiscounts;
	}

	public void setRelatedDiscounts(List<Discount> relatedDiscounts) {
		this.relatedDiscounts = relatedDiscounts;
	}

	// Sets both sides of the link; adding to the list alone would leave the child's parentDiscount
	// null, and the link would not be persisted.
	public void addRelatedDiscount(Discount discount) {
		getRelatedDiscounts().add(discount);
		discount.setParentDiscount(this);
	}

	public Discount getParentDiscount() {
		return parentDiscount;
	}

	public void setParentDiscount(Discount parentDiscount) {
		this.parentDiscount = parentDiscount;
	}

	public List<DiscountApplicability> getApplicabilitys() {
		return applicabilitys;
	}

	public void setApplicabilitys(List<DiscountApplicability> applicabilitys) {
		this.applicabilitys = applicabilitys;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public void removeApplicability(String uuid) {
		removeApplicability(UUID.fromString(uuid));
	}

	// Builds a probe holding only the uuid. List.remove compares with equals, so whether the
	// stored entry is found depends on how DiscountApplicability defines equality.
	public void removeApplicability(UUID uuid) {
		DiscountApplicability applicability = new DiscountApplicability();
		applicability.setUuid(uuid);

		removeApplicability(applicability);
	}

	// Removes the entry from the list and clears the back-reference on the object passed in.
	public void removeApplicability(DiscountApplicability applicability) {
		getApplicabilitys().remove(applicability);
		applicability.setDiscount(null);
	}

	public BigDecimal getMaxUsePerOp() {
		return maxUsePerOp;
	}

	public void setMaxUsePerOp(BigDecimal maxUsePerOp) {
		this.maxUsePerOp = maxUsePerOp;
	}

	// Adds seven all-day windows, one per day. The list allows duplicates, so a second call
	// doubles them.
	public void addApplicabilityFullWeek() {

		addApplicability(DayOfWeek.MONDAY);
		addApplicability(DayOfWeek.TUESDAY);
		addApplicability(DayOfWeek.WEDNESDAY);
		addApplicability(DayOfWeek.THURSDAY);
		addApplicability(DayOfWeek.FRIDAY);
		addApplicability(DayOfWeek.SATURDAY);
		addApplicability(DayOfWeek.SUNDAY);

	}

	// Covers the whole day, from LocalTime.MIN (00:00) to LocalTime.MAX (23:59:59.999999999).
	public void addApplicability(DayOfWeek dayOfWeek) {

		DiscountApplicability applicability = new DiscountApplicability();
		applicability.setDayOfWeek(dayOfWeek);
		applicability.setFromHour(LocalTime.MIN);
		applicability.setUntilHour(LocalTime.MAX);
		addApplicability(applicability);

	}

	public void addApplicability(DiscountApplicability applicability) {
		getApplicabilitys().add(applicability);
		applicability.setDiscount(this);
	}

	// Calling this on a kind that does not override it throws NotImplementedException.
	public Collection<OperationItem> apply(OperationItem operationItem) {

		throw new NotImplementedException("Method not implemented ");
	}

	// Throws unless a subclass overrides it; the subclasses here override only the single-item
	// form.
	public Collection<OperationItem> apply(List<OperationItem> operationItems, DiscountItem discountItem) {
		throw new NotImplementedException("Method not implemented ");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set<Place> getPlace() {
		return place;
	}

	public void setPlace(Set<Place> place) {
		this.place = place;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	// Returns a new list built from the set, so its order follows the set's iteration order.
	@Override
	public List<Place> goingTo() {
		return getPlace().stream().collect(Collectors.toList());
	}

}
