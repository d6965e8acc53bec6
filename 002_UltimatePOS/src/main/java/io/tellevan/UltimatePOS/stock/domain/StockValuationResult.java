/*
 * Persists one line of a stock valuation: the item and category as bare UUIDs with their names
 * copied as text, the measure unit, and physical, theoretical and variance figures for both amount
 * and price, plus a variance cost and extra movements. Each line points to its StockValuation
 * through the owning many-to-one, and the parent's cascade saves and deletes it. Every numeric
 * field starts at zero, so unset figures read as zero rather than null. No figure is computed
 * here; callers fill them in.
 */
package io.tellevan.UltimatePOS.stock.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Indexes cover the item, category, item description and valuation type columns, so queries
 * filtering on any one of them can use an index.
 */
@Entity
@Table(name = "tbl_stck_valuation_result", indexes = {
		@Index(columnList = "pos_item_uuid_item"),
		@Index(columnList = "pos_item_category_uuid_category"),
		@Index(columnList = "stck_valuation_result_str_item_description"),
		@Index(columnList = "stck_valuation_result_enum_valuation_type"), })
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class StockValuationResult implements Serializable, Auditable, SerializedEntity {

	// No-argument constructor required by JPA.
	public StockValuationResult() {
	}

	// Sets only the identifier; the numeric fields still start at zero.
	public StockValuationResult(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * uuid of the valuation result
	 */
	@Id
	@Column(name = "stck_valuation_result_uuid_uuid")
	private UUID uuid;

	/**
	 * description of the item
	 */
	@Column(name = "stck_valuation_result_str_item_description")
	private String itemDescription;

	/**
	 * pos_item_uuid_item
	 */
	@Column(name = "pos_item_uuid_item")
	private UUID item;
	/**
	 * stck_valuation_result_str_category_name
	 */
	@Column(name = "stck_valuation_result_str_category_name")
	private String categoryName;

	/**
	 * pos_item_category_uuid_category
	 */
	@Column(name = "pos_item_category_uuid_category")
	private UUID category;

	/**
	 * physical amount
	 */
	@Column(name = "stck_valuation_result_num_physical_amount", precision = 16, scale = 6)
	private BigDecimal physicalAmount = BigDecimal.ZERO;

	/**
	 * theoretical amount
	 */
	@Column(name = "stck_valuation_result_num_theoretical_amount", precision = 16, scale = 6)
	private BigDecimal theoreticalAmount = BigDecimal.ZERO;

	/**
	 * variance
	 */
	@Column(name = "stck_valuation_result_num_variance", precision = 16, scale = 6)
	private BigDecimal variance = BigDecimal.ZERO;

	/**
	 * physical Price
	 */
	@Column(name = "stck_valuation_result_num_physical_price", precision = 16, scale = 6)
	private BigDecimal physicalPrice = BigDecimal.ZERO;

	/**
	 * theoretical Price
	 */
	@Column(name = "stck_valuation_result_num_theoretical_price", precision = 16, scale = 6)
	private BigDecimal theoreticalPrice = BigDecimal.ZERO;

	/**
	 * variance Price
	 */
	@Column(name = "stck_valuation_result_num_variance_price", precision = 16, scale = 6)
	private BigDecimal variancePrice = BigDecimal.ZERO;

	/**
	 * variance Cost
	 */
	@Column(name = "stck_valuation_result_num_variance_cost", precision = 16, scale = 6)
	private BigDecimal varianceCost = BigDecimal.ZERO;

	/**
	 * measure unit
	 */
	@Column(name = "stck_valuation_result_str_measure_unit")
	private String measureUnit;

	/*
	 * Parent stock valuation
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JsonIgnoreProperties("stockValuationResult")
	@JoinColumn(name = "tbl_stck_valuation_uuid_stock_valuation")
	private StockValuation stockValuation;

	/**
	 * Type of the stock valuation.
	 */
	@Column(name = "stck_valuation_result_enum_valuation_type", length = 50)
	@Enumerated(EnumType.STRING)
	private StockValuationType valuationType;
	
	// Filled through the Auditable interface; AuditableListener receives this entity's lifecycle
	// callbacks.
	private Audit audit;

	/**
	 *  Sum of the movements between the requested time of stock valuation and the calculation moment.
	 */
	@Column(name = "stck_valuation_result_num_extra_movements", precision = 16, scale = 2)
	private BigDecimal extraMovements = BigDecimal.ZERO;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public UUID getItem() {
		return item;
	}

	// Only the UUID is stored, not a relation, so JPA does not load the item with this row.
	public void setItem(UUID item) {
		this.item = item;
	}

	public BigDecimal getPhysicalAmount() {
		return physicalAmount;
	}

	// These amount columns are declared with precision 16 and scale 6, allowing up to 10 digits
	// before the decimal point; e.g. 1234.5 is held as 1234.500000.
	public void setPhysicalAmount(BigDecimal physicalAmount) {
		this.physicalAmount = physicalAmount;
	}

	public BigDecimal getTheoreticalAmount() {
		return theoreticalAmount;
	}

	public void setTheoreticalAmount(BigDecimal theoreticalAmount) {
		this.theoreticalAmount = theoreticalAmount;
	}

	public BigDecimal getVariance() {
		return variance;
	}

	// Stored as given; nothing here derives it from the physical and theoretical amounts, so the
	// caller must keep them consistent.
	public void setVariance(BigDecimal variance) {
		this.variance = variance;
	}

	public BigDecimal getTheoreticalPrice() {
		return theoreticalPrice;
	}

	public void setTheoreticalPrice(BigDecimal theoreticalPrice) {
		this.theoreticalPrice = theoreticalPrice;
	}

	public BigDecimal getVariancePrice() {
		return variancePrice;
	}

	public void setVariancePrice(BigDecimal variancePrice) {
		this.variancePrice = variancePrice;
	}

	public StockValuation getStockValuation() {
		return stockValuation;
	}

	// This is the owning side: the join column tbl_stck_valuation_uuid_stock_valuation is written
	// from this field, so a result with a null parent is saved unlinked.
	// StockValuation.addStockValuationResult calls this before adding to its list.
	public void setStockValuation(StockValuation stockValuation) {
		this.stockValuation = stockValuation;
	}

	public BigDecimal getPhysicalPrice() {
		return physicalPrice;
	}

	public void setPhysicalPrice(BigDecimal physicalPrice) {
		this.physicalPrice = physicalPrice;
	}

	public StockValuationType getValuationType() {
		return valuationType;
	}

	// Stored by constant name; this is the result's own copy and is not read from the parent
	// StockValuation.
	public void setValuationType(StockValuationType valuationType) {
		this.valuationType = valuationType;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public String getCategoryName() {
		return categoryName;
	}

	// Plain text kept beside the category UUID, so reading it needs no category lookup.
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public UUID getCategory() {
		return category;
	}

	public void setCategory(UUID category) {
		this.category = category;
	}

	public BigDecimal getVarianceCost() {
		return varianceCost;
	}

	// Uses the same precision and scale as the other figures and starts at zero.
	public void setVarianceCost(BigDecimal varianceCost) {
		this.varianceCost = varianceCost;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	// Free text; null until set, unlike the numeric fields.
	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}

	public BigDecimal getExtraMovements() {
		return extraMovements;
	}

	// Unlike the other figures, this column has scale 2, so only two decimal places are kept in
	// storage; e.g. 1.256 would not keep its third decimal.
	public void setExtraMovements(BigDecimal extraMovements) {
		this.extraMovements = extraMovements;
	}

}
