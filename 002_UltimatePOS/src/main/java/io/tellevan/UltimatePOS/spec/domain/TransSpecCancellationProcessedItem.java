/*
 * JPA entity for tbl_trans_scpi, holding one item's quantity, average cost and average price
 * inside a processed cancellation. The item repository fills instances in two ways. Criteria
 * queries read stored rows. A native preview query maps function columns by alias onto setters,
 * which is why the class needs a no-argument constructor and the non-persisted itemUuid field.
 */
package io.tellevan.UltimatePOS.spec.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.Item;

import java.math.BigDecimal;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "tbl_trans_scpi", indexes = {
        @Index(columnList = "trans_scp_uuid_id"),
        @Index(columnList = "pos_item_uuid_id")
})
public class TransSpecCancellationProcessedItem {
    @Id
    @Column(name ="trans_scpi_uuid_id")
    private UUID id;

    // This link and the parent link are lazy, so their rows are loaded only on access. Jackson
    // skips the item's presentations, zones and providerItems.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pos_item_uuid_id")
    @JsonIgnoreProperties({"presentations", "zones", "providerItems"})
    private Item item;

    // The column holds up to 1000 characters. Preview rows fill it from the function's description
    // column and leave item null.
    @Column(name = "trans_scpi_str_item_desc", length = 1000)
    private String itemDescription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trans_scp_uuid_id")
    private TransSpecCancellationProcessed transSpecCancellationProcessed;

    // The three numeric columns use precision 19 and scale 6, so a cost of 12.5 is stored as
    // 12.500000.
    @Column(name = "trans_scpi_num_item_qty", precision = 19, scale = 6)
    private BigDecimal itemQty;

    @Column(name = "trans_scpi_num_avg_cost", precision = 19, scale = 6)
    private BigDecimal avgCost;

    @Column(name = "trans_scpi_num_avg_price", precision = 19, scale = 6)
    private BigDecimal avgPrice;

    // Not persisted. Only the preview query sets it, from the function's item_uuid column, because
    // no Item entity is attached to a preview row.
    @Transient
    private UUID itemUuid;

    // AliasToBeanResultTransformer creates instances through this constructor, then calls one
    // setter per column alias.
    public TransSpecCancellationProcessedItem() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public TransSpecCancellationProcessed getTransSpecCancellationProcessed() {
        return transSpecCancellationProcessed;
    }

    public void setTransSpecCancellationProcessed(TransSpecCancellationProcessed transSpecCancellationProcessed) {
        this.transSpecCancellationProcessed = transSpecCancellationProcessed;
    }

    public BigDecimal getItemQty() {
        return itemQty;
    }

    public void setItemQty(BigDecimal itemQty) {
        this.itemQty = itemQty;
    }

    public BigDecimal getAvgCost() {
        return avgCost;
    }

    public void setAvgCost(BigDecimal avgCost) {
        this.avgCost = avgCost;
    }

    public BigDecimal getAvgPrice() {
        return avgPrice;
    }

    public void setAvgPrice(BigDecimal avgPrice) {
        this.avgPrice = avgPrice;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public UUID getItemUuid() {
        return itemUuid;
    }

    public void setItemUuid(UUID itemUuid) {
        this.itemUuid = itemUuid;
    }
}
