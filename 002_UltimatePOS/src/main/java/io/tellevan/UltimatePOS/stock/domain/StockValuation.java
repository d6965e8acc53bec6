/*
 * Persists the header of a stock valuation run: when it ran, for which warehouse, enterprise,
 * place and user, with their names copied as text, plus a type, a folio and a logical delete flag.
 * Its results are StockValuationResult rows owned through a cascading one-to-many, so saving or
 * deleting a valuation does the same to its results, and dropping one from the list deletes it.
 * Children should be attached through addStockValuationResult, which sets the back reference the
 * database column depends on. goingTo reports the valuation's place as its single destination.
 */
package io.tellevan.UltimatePOS.stock.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Represents the generation of a stock valuation
 *
 */
@Entity
@Table(name = "tbl_stck_valuation", indexes = {
		@Index(columnList = "usr_user_uuid_user"),
		@Index(columnList = "usr_enterprise_uuid_enterprise"),
		@Index(columnList = "usr_place_uuid_place"),})
@EntityListeners(AuditableListener.class)
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class StockValuation implements Serializable, Auditable, SerializedEntityDestination {

	// No-argument constructor required by JPA; it leaves the uuid null.
	public StockValuation() {
	}

	// Sets only the identifier; every other field keeps its default, including an empty result
	// list.
	public StockValuation(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * uuid of the valuation
	 */
	@Id
	@Column(name = "stck_valuation_uuid_uuid")
	private UUID uuid;

	/**
	 * date of the valuation
	 */
	@Column(name = "stck_valuation_tmt_date")
	private LocalDateTime date;

	/**
	 * folio of the valuation
	 */
	@Column(name = "stck_valuation_str_folio")
	private String folio;

	/**
	 * place name where the valuation was applied
	 */
	@Column(name = "stck_valuation_str_place_name")
	private String placeName;

	/**
	 * name of the associated stock
	 */
	@Column(name = "stck_valuation_str_stck_name")
	private String stckName;

	/**
	 * user name who applied the valuation
	 */
	@Column(name = "stck_valuation_str_user_name")
	private String userName;

	/*
	 * Reference of the enterprise
	 */
	@Column(name = "usr_enterprise_uuid_enterprise")
	private UUID enterprise;

	/*
	 * Reference of the place
	 */
	@Column(name = "usr_place_uuid_place")
	private UUID place;

	/*
	 * Reference of the user
	 */
	@Column(name = "usr_user_uuid_user")
	private UUID user;

	/**
	 * Type of the stock valuation.
	 */
	@Column(name = "stck_valuation_enum_valuation_type", length = 50)
	@Enumerated(EnumType.STRING)
	private StockValuationType valuationType;

	/**
	 * Logical delete
	 */
	@Column(name = "stck_valuation_is_delete")
	private Boolean delete;

	// Inverse side: the foreign key lives in StockValuationResult.stockValuation, so an entry
	// added here without setting that field is saved with no parent. orphanRemoval deletes a
	// result removed from this list on flush. @JsonIgnoreProperties stops each child from
	// serialising its parent back, which would otherwise recurse.
	@OneToMany(mappedBy = "stockValuation", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JsonIgnoreProperties("stockValuation")
	private List<StockValuationResult> stockValuationResult = new ArrayList<>();

	/*
	 * Warehouse of the valuation
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "stck_warehouse_uuid_warehouse")
	private Warehouse warehouse;

	// Set through the Auditable interface; AuditableListener is registered to receive this
	// entity's lifecycle callbacks.
	private Audit audit;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public LocalDateTime getDate() {
		return date;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public String getStckName() {
		return stckName;
	}

	public void setStckName(String stckName) {
		this.stckName = stckName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public UUID getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(UUID enterprise) {
		this.enterprise = enterprise;
	}

	public UUID getPlace() {
		return place;
	}

	public void setPlace(UUID place) {
		this.place = place;
	}

	public UUID getUser() {
		return user;
	}

	public void setUser(UUID user) {
		this.user = user;
	}

	public StockValuationType getValuationType() {
		return valuationType;
	}

	public void setValuationType(StockValuationType valuationType) {
		this.valuationType = valuationType;
	}

	public Boolean getDelete() {
		return delete;
	}

	// A Boolean, so besides true and false it can be null when never set.
	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	@Override
	public Audit getAudit() {
		return audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;

	}

	public List<StockValuationResult> getStockValuationResult() {
		return stockValuationResult;
	}

	public void setStockValuationResult(List<StockValuationResult> stockValuationResult) {
		// Replaces the managed list wholesale; the incoming entries' stockValuation is not updated
		// here.
		this.stockValuationResult = stockValuationResult;
	}

	// Sets the child's parent first and then appends it, keeping both sides in step; e.g. adding
	// two results leaves a list of size 2 whose entries both point back to this valuation.
	public void addStockValuationResult(StockValuationResult stockValuationResult) {
		stockValuationResult.setStockValuation(this);
		this.stockValuationResult.add(stockValuationResult);
	}

	// Wraps the place UUID in a new Place and returns it as a fixed-size one-element list, so
	// calling add or remove on the result throws UnsupportedOperationException.
	@Override
	public List<Place> goingTo() {
		return Arrays.asList(new Place(this.getPlace()));
	}
}
