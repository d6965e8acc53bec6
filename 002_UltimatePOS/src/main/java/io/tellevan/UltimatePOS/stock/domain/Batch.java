/*
 * Persistent stock batch of one item in a warehouse, kept as a running balance plus a ledger of
 * movement details. Stock on hand is batchSize (grown by credits such as insertItems) minus
 * saledItems (grown by dispatches and waste, reduced by returns). Each movement method builds a
 * BatchMovementDetail pointing back at this batch and adds it to details, which cascade-persist
 * with the batch. Dispatch methods compute the remainder before changing anything, cap the debit
 * at the current stock and mark the batch EMPTY when it runs out. Subclasses share the table, told
 * apart by the dtype discriminator column.
 */
package io.tellevan.UltimatePOS.stock.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "stck_batch", indexes = { @Index(columnList = "dtype"), @Index(columnList = "item"),
		@Index(columnList = "receptionDate"), @Index(columnList = "status"), @Index(columnList = "warehouse_uuid"),
		@Index(columnList = "created_by"), @Index(columnList = "updated_by") })
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@EntityListeners(AuditableListener.class)
public class Batch implements Auditable, Serializable, SerializedEntity {

	private static final long serialVersionUID = 8799656478674716638L;

	@Id
	private UUID uuid;

	private String item;

	private String itemDescription;

	@ManyToOne(fetch = FetchType.LAZY)
	private Warehouse warehouse;

	private String placeDescription;

	private String batchNumber;

	// Total quantity credited into the batch; the divisor for getUnitPrice and the base of
	// getCurrentStock.
	private BigDecimal batchSize = BigDecimal.ZERO;

	// Cumulative outgoing quantity (sales, transfers, waste and others); return movements subtract
	// from it.
	private BigDecimal saledItems = BigDecimal.ZERO;

	private BigDecimal wastedItems = BigDecimal.ZERO;

	@Column(precision = 19, scale = 6)
	private BigDecimal taxrateIva;

	@Column(precision = 19, scale = 6)
	private BigDecimal taxrateIeps;

	@Column(precision = 19, scale = 6)
	private BigDecimal apartedItems = BigDecimal.ZERO;

	private BigDecimal purchasePrice = BigDecimal.ZERO;

	private LocalDateTime receptionDate;

	private LocalDateTime requestedDate;

	private LocalDateTime expirationDate;

	@Embedded
	private Audit audit;

	// New batches start as RECEIVED; the dispatch, waste and return methods move them between OPEN
	// and EMPTY.
	@Enumerated(EnumType.STRING)
	private BatchStatus status = BatchStatus.RECEIVED;

	// Inverse side of the detail-to-batch link, so each detail must have its batch set;
	// CascadeType.ALL saves added details with the batch, and the JSON ignore stops the detail's
	// batch back-reference from looping in serialisation.
	@OneToMany(mappedBy = "batch", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonIgnoreProperties("batch")
	private Set<BatchMovementDetail> details = new HashSet<BatchMovementDetail>();

	// This cost field is mapped to a column named unit_price_taxed, so queries on the column use
	// that name.
	@Column(name = "unit_price_taxed", precision = 19, scale = 6)
	private BigDecimal unitCostTaxed;

	@Column(name = "unit_price_no_taxed", precision = 19, scale = 6)
	private BigDecimal unitCostNoTaxed;

	@Column(name = "purchace_price_no_taxed", precision = 19, scale = 6)
	private BigDecimal purchasePriceNoTaxed;

	@Column(name = "average_cost", precision = 19, scale = 6)
	private BigDecimal averageCost;

	public Batch() {

	}

	public BigDecimal getAverageCost() {
		return averageCost;
	}

	public void setAverageCost(BigDecimal averageCost) {
		this.averageCost = averageCost;
	}

	public BigDecimal getUnitCostTaxed() {
		return unitCostTaxed;
	}

	public void setUnitCostTaxed(BigDecimal unitCostTaxed) {
		this.unitCostTaxed = unitCostTaxed;
	}

	public BigDecimal getUnitCostNoTaxed() {
		return unitCostNoTaxed;
	}

	public void setUnitCostNoTaxed(BigDecimal unitCostNoTaxed) {
		this.unitCostNoTaxed = unitCostNoTaxed;
	}

	public BigDecimal getPurchasePriceNoTaxed() {
		return purchasePriceNoTaxed;
	}

	public void setPurchasePriceNoTaxed(BigDecimal purchasePriceNoTaxed) {
		this.purchasePriceNoTaxed = purchasePriceNoTaxed;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public Batch(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	public BigDecimal getTaxrateIva() {
		return taxrateIva;
	}

	public void setTaxrateIva(BigDecimal taxrateIva) {
		this.taxrateIva = taxrateIva;
	}

	public BigDecimal getTaxrateIeps() {
		return taxrateIeps;
	}

	public void setTaxrateIeps(BigDecimal taxrateIeps) {
		this.taxrateIeps = taxrateIeps;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getItem() {
		return this.item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getItemDescription() {
		return this.itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public Warehouse getWarehouse() {
		return this.warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

	public String getPlaceDescription() {
		return this.placeDescription;
	}

	public void setPlaceDescription(String placeDescription) {
		this.placeDescription = placeDescription;
	}

	public String getBatchNumber() {
		return this.batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BigDecimal getBatchSize() {
		return this.batchSize;
	}

	public void setBatchSize(BigDecimal batchSize) {
		this.batchSize = batchSize;
	}

	public BigDecimal getUnitPrice() {
		// Divides at the scale of purchasePrice with banker's rounding, e.g. 100.00 / 3 = 33.33; a
		// zero batchSize throws ArithmeticException.
		return this.getPurchasePrice().divide( getBatchSize() , RoundingMode.HALF_EVEN );
	}

	public BigDecimal getPriceOfSaledItems() {
		// E.g. 2 sold items at a unit price of 33.33 gives 66.66.
		return getSaledItems().multiply(getUnitPrice());
	}

	public BigDecimal getSaledItems() {
		return this.saledItems;
	}

	public void setSaledItems(BigDecimal saledItems) {
		this.saledItems = saledItems;
	}

	public LocalDateTime getReceptionDate() {
		return this.receptionDate;
	}

	public void setReceptionDate(LocalDateTime receptionDate) {
		this.receptionDate = receptionDate;
	}

	public LocalDateTime getExpirationDate() {
		return this.expirationDate;
	}

	public void setExpirationDate(LocalDateTime expirationDate) {
		this.expirationDate = expirationDate;
	}

	public LocalDateTime getRequestedDate() {
		return this.requestedDate;
	}

	public void setRequestedDate(LocalDateTime requestedDate) {
		this.requestedDate = requestedDate;
	}

	public BigDecimal getCurrentStock() {
		BigDecimal nsaleItems = BigDecimal.ZERO;

		if (this.saledItems != null) {
			nsaleItems = this.saledItems;
		}
		BigDecimal nwastedItems = BigDecimal.ZERO;
		if (this.wastedItems != null) {
			nwastedItems = this.wastedItems;
		}
		BigDecimal napartedItems = BigDecimal.ZERO;
		if (this.apartedItems != null) {
			napartedItems = this.apartedItems;
		}

		// Stock is batchSize minus saledItems, with a null saledItems counted as zero; waste shows
		// up here because wasteItems adds to saledItems. E.g. 10 − 4 = 6.
		return this.batchSize.subtract(nsaleItems);
	}

	public BigDecimal getWastedItems() {
		return this.wastedItems;
	}

	public void setWastedItems(BigDecimal wastedItems) {
		this.wastedItems = wastedItems;
	}

	@Override
	public Audit getAudit() {
		return this.audit;
	}

	@Override
	public void setAudit(Audit audit) {
		this.audit = audit;
	}

	public BigDecimal getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(BigDecimal purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public BatchStatus getStatus() {
		return status;
	}

	public void setStatus(BatchStatus status) {
		this.status = status;
	}

	/**
	 * @return the movement details
	 */
	public Set<BatchMovementDetail> getDetails() {
		return details;
	}

	/**
	 * @param details the movement details to set
	 */
	public void setDetails(Set<BatchMovementDetail> details) {
		this.details = details;
	}

	public BatchMovementDetail dispatchItems(BigDecimal quantity, BigDecimal unitPrice, String operationUuid,
			BatchMovementType batchMvnt) {

		// The remainder is taken before saledItems changes; zero or negative means this dispatch
		// uses up the batch.
		BigDecimal batchRemainder = getCurrentStock().subtract(quantity);

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setMovementType(batchMvnt);
		saleDetail.setUnitPrice(unitPrice);

		BigDecimal movementQuantity = null;

		// Treats unitPrice as the average unit cost and costs no more than the stock on hand, e.g.
		// 8 requested from 5 in stock costs 5 units.
		setInfoFromAverageCostOnBatchDetails(saleDetail, unitPrice, quantity.min(getCurrentStock()));

		// E.g. stock 5, quantity 8: remainder −3, so the debit is 5 and the batch becomes EMPTY.
		// getCurrentStock still reads 5 here because saledItems is only updated in the switch
		// below.
		if (batchRemainder.compareTo(BigDecimal.ZERO) <= 0) {

			setStatus(BatchStatus.EMPTY);
			saleDetail.setDebit(getCurrentStock());

			movementQuantity = getCurrentStock();
			
		} else {
			
			movementQuantity = quantity;
			saleDetail.setDebit(quantity);

		}

		// Only the listed movement types add to saledItems; any other type leaves a detail in the
		// ledger without changing stock.
		switch (batchMvnt) {
		case SALE:

			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case TRANSFERED:
			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case CANCELED:
			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case INCOMINGADJUST:
				setSaledItems(getSaledItems().add(movementQuantity));
				break;
			default:
				break;
		}

		this.details.add(saleDetail);

		return saleDetail;

	}

	public BatchMovementDetail dispatchItemsStockValuation(BigDecimal quantity, String itemDescription, BigDecimal unitPrice,
			String operationUuid, BatchMovementType batchMvnt, LocalDateTime date) {

		// Same capping rule as dispatchItems; here the detail also carries a description, a
		// movement date and the item id.
		BigDecimal batchRemainder = getCurrentStock().subtract(quantity);

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setDescription(itemDescription);
		saleDetail.setMovementType(batchMvnt);
		saleDetail.setMovementDate( date );
		// The item field must hold a UUID string, or UUID.fromString throws
		// IllegalArgumentException.
		saleDetail.setOperationItem(UUID.fromString(this.getItem()));
		
		BigDecimal movementQuantity = null;

		if (batchRemainder.compareTo(BigDecimal.ZERO) <= 0) {

			setStatus(BatchStatus.EMPTY);
			saleDetail.setDebit(getCurrentStock());

			movementQuantity = getCurrentStock();
			
		} else {
			
			movementQuantity = quantity;
			saleDetail.setDebit(quantity);

		}

		// Only SALE, TRANSFERED and STOCKVALUATION reduce the stock here.
		switch (batchMvnt) {
		
		case SALE:

			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case TRANSFERED:
			setSaledItems(getSaledItems().add(movementQuantity));
			break;
		case STOCKVALUATION:
			setSaledItems(getSaledItems().add(movementQuantity));
			break;
		default:
			break;
		}

		this.details.add(saleDetail);

		return saleDetail;

	}

    // Debits the full quantity and adds it to saledItems without comparing against stock or
    // touching the status, so the stock can go below zero.
    public BatchMovementDetail debitItemsStockValuationAdjustment(BigDecimal quantity, String itemDescription, BigDecimal unitPrice,
			String operationUuid, BatchMovementType batchMvnt, LocalDateTime date) {

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setDescription(itemDescription);
		saleDetail.setMovementType(batchMvnt);
		saleDetail.setMovementDate( date );

		saleDetail.setDebit(quantity);
	
        setSaledItems(getSaledItems().add(quantity));
		
		this.details.add(saleDetail);
		
		return saleDetail;

	}

	// A credit adjustment grows batchSize, leaving saledItems and the status as they are; e.g. a
	// batch of 10 with 4 sold, credited 3, holds 9.
	public BatchMovementDetail creditItemsStockValuationAdjustment(BigDecimal quantity, String itemDescription, BigDecimal unitPrice,
			String operationUuid, BatchMovementType batchMvnt, LocalDateTime date) {

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setDescription(itemDescription);
		saleDetail.setMovementType(batchMvnt);
		saleDetail.setMovementDate( date );

		saleDetail.setCredit(quantity);
	    setBatchSize(getBatchSize().add(quantity));	
		
		this.details.add(saleDetail);

		return saleDetail;

	}
	
	// Receives quantity into the batch: records a credit dated now and grows batchSize. The status
	// is not changed, so an EMPTY batch stays EMPTY.
	public BatchMovementDetail insertItems(BigDecimal quantity,  BigDecimal unitPrice,
			BigDecimal unitCost,String operationUuid, BatchMovementType batchMvnt) {
		
		BatchMovementDetail movementDetail = new BatchMovementDetail();

		movementDetail.setUuid(UUID.randomUUID());
		movementDetail.setBatch(this);
		movementDetail.setUnitPrice(unitPrice);
		movementDetail.setUnitCost(unitCost);
		
		movementDetail.setOperationUuid(operationUuid);
		movementDetail.setMovementType( batchMvnt );

		movementDetail.setMovementDate( LocalDateTime.now() );

		movementDetail.setCredit( quantity );
		
		setBatchSize( this.getBatchSize().add( quantity ) );
		this.getDetails().add( movementDetail );

	    return movementDetail;   

	}

	// Same capping and EMPTY rule as the four-argument dispatchItems. The unit cost is stored as
	// given, with no total cost computed. PRODUCTION here also reduces stock.
	public BatchMovementDetail dispatchItems(BigDecimal quantity, BigDecimal unitPrice, BigDecimal unitCost,
			String operationUuid, BatchMovementType batchMvnt) {

		BigDecimal batchRemainder = getCurrentStock().subtract(quantity);

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);

		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setMovementType(batchMvnt);
		saleDetail.setUnitCost(unitCost);

		BigDecimal movementQuantity = null;

		if (batchRemainder.compareTo(BigDecimal.ZERO) <= 0) {

			setStatus(BatchStatus.EMPTY);
			saleDetail.setDebit(getCurrentStock());
			movementQuantity = getCurrentStock();

		} else {

			movementQuantity = quantity;

			saleDetail.setDebit(quantity);

		}

		switch (batchMvnt) {
		case SALE:

			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case TRANSFERED:
			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case PRODUCTION:
			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		default:
			break;
		}

		this.details.add(saleDetail);

		return saleDetail;

	}

	public BatchMovementDetail dispatchItemsList(BigDecimal quantity, BigDecimal unitPrice, String operationUuid,
			BatchMovementType batchMvnt) {

		BigDecimal batchRemainder = getCurrentStock().subtract(quantity);

		// A first dispatch opens a RECEIVED batch; the check below may then set it straight to
		// EMPTY.
		if (getStatus() == BatchStatus.RECEIVED) {
			this.setStatus(BatchStatus.OPEN);
		}

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setMovementType(batchMvnt);

		BigDecimal movementQuantity = null;

		if (batchRemainder.compareTo(BigDecimal.ZERO) <= 0) {

			setStatus(BatchStatus.EMPTY);
			saleDetail.setDebit(getCurrentStock());

			movementQuantity = getCurrentStock();

		} else {

			movementQuantity = quantity;

			saleDetail.setDebit(quantity);

		}

		// Only SALE and TRANSFERED reduce the stock in this variant.
		switch (batchMvnt) {
		case SALE:

			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		case TRANSFERED:
			setSaledItems(getSaledItems().add(movementQuantity));

			break;
		default:
			break;
		}

		this.details.add(saleDetail);

		return saleDetail;

	}

	public BigDecimal getStockRemainder(BigDecimal quantity) {
		// A negative result is the shortfall, e.g. stock 3 and quantity 5 give −2.
		BigDecimal stockRemainder = getCurrentStock().subtract(quantity);
		return stockRemainder;
	}

	// Records a credit without growing batchSize. A return gives stock back by lowering
	// saledItems, but only for RETURN and UNTRANSFERED.
	public BatchMovementDetail returnItems(BigDecimal quantity, BigDecimal price, String operationUuid,
			BatchMovementType movement, String description) {

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		saleDetail.setCredit(quantity);
		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(price);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setMovementType(movement);
		saleDetail.setDescription(description);

		this.details.add(saleDetail);

		switch (movement) {
		case RETURN:
			setSaledItems(getSaledItems().subtract(quantity));

			break;
		case UNTRANSFERED:
			setSaledItems(getSaledItems().subtract(quantity));

			break;
		default:
			break;
		}

		// Any return movement reopens an EMPTY batch, even a type that left saledItems as it was.
		if (this.getStatus() == BatchStatus.EMPTY) {
			this.setStatus(BatchStatus.OPEN);
		}

		return saleDetail;

	}

	// The local names are swapped: debitBalance sums each detail's credit monetary value and
	// creditBalance its debit value. The margin is total debit value minus total credit value
	// minus the purchase value of sold items. This throws when batchSize is zero, through
	// getUnitPrice.
	public BigDecimal getProfitMargin() {

		BigDecimal debitBalance = BigDecimal.ZERO;
		BigDecimal creditBalance = BigDecimal.ZERO;

		for (BatchMovementDetail stockMovementDetail : details) {

			debitBalance = debitBalance.add(stockMovementDetail.getCreditMonetaryValue());
			creditBalance = creditBalance.add(stockMovementDetail.getDebitMonetaryValue());

		}

	    return creditBalance.subtract(debitBalance).subtract(getPriceOfSaledItems());

	}

	// Returns the part of the quantity that exceeded the current stock, or zero
	public BigDecimal wasteItems(BigDecimal quantity, BigDecimal unitPrice, String operationUuid, String description, BigDecimal cost, String inventory) {

		// A positive remainder means the waste fits in the stock; zero or less means it uses up
		// the batch.
		BigDecimal remainder = getCurrentStock().subtract(quantity);

		BatchMovementDetail saleDetail = new BatchMovementDetail();

		saleDetail.setUuid(UUID.randomUUID());
		
		// A null cost becomes zero, so the average-cost path below still records a cost of zero.
		cost =   Objects.nonNull( cost )? cost : BigDecimal.ZERO ;

		saleDetail.setBatch(this);
		saleDetail.setUnitPrice(unitPrice);
		saleDetail.setOperationUuid(operationUuid);
		saleDetail.setDescription(description);
		saleDetail.setMovementType(BatchMovementType.WASTED);
		// inventory must be the exact name of a CostType constant, or valueOf throws.
		saleDetail.setCostType( CostType.valueOf( inventory  ));
		saleDetail.setOperationItem(UUID.fromString(this.getItem()));

		if (remainder.compareTo(BigDecimal.ZERO) <= 0) {

			setStatus(BatchStatus.EMPTY);
			// The debit is read before saledItems grows, while getCurrentStock still returns the
			// full stock; reading it afterwards would give zero.
			saleDetail.setDebit(getCurrentStock());
			setSaledItems(getSaledItems().add(getCurrentStock()));
			
			if( saleDetail.getCostType().equals(CostType.AVERAGE_COST) ) {
				this.setInfoFromAverageCostOnBatchDetails( saleDetail, cost, saleDetail.getDebit() );
			}

			details.add(saleDetail);

			setStatus(BatchStatus.EMPTY);

			// Returns the excess waste as a positive number, e.g. stock 5, waste 8: remainder −3,
			// so 3 is returned; an exact match returns zero.
			return remainder.multiply(new BigDecimal(-1));

		}

		// Partial waste leaves the batch OPEN, even if it was only RECEIVED before.
		setStatus(BatchStatus.OPEN);
		setSaledItems(getSaledItems().add(quantity));
		saleDetail.setDebit(quantity);
		
		// Average cost gives a total cost of unit cost times debit, e.g. 2.50 × 4 = 10.00.
		if( saleDetail.getCostType().equals( CostType.AVERAGE_COST ) ) {
			this.setInfoFromAverageCostOnBatchDetails( saleDetail, cost, saleDetail.getDebit() );
		}
		
		details.add(saleDetail);

		return BigDecimal.ZERO;
	}

	// Writes the total and unit cost onto the detail; a null avgCost leaves the detail unchanged.
	// E.g. 1.20 × 5 = 6.00.
	public void setInfoFromAverageCostOnBatchDetails(BatchMovementDetail m , BigDecimal avgCost , BigDecimal qty) {
		
		if ( Objects.nonNull( avgCost ) ) {
			m.setCost( avgCost.multiply( qty ) );
			m.setUnitCost( avgCost );
		}
	}

	public BigDecimal getApartedItems() {
		return apartedItems;
	}

	public void setApartedItems(BigDecimal apartedItems) {
		this.apartedItems = apartedItems;
	}

	// Sets the back-reference that the mappedBy relation needs for saving. Quantities and status
	// are not touched, so the caller must keep batchSize and saledItems in step.
	public void addMovementDetail( BatchMovementDetail detail) {
		detail.setBatch( this );
		getDetails().add( detail );
		
	}

}
