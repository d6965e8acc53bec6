package io.tellevan.UltimatePOS.stock.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One negative adjustment batch of a warehouse, filled by a native query whose column aliases are
 * these property names. amount is the batch's negative balance, and quantity the stock left in
 * the item's regular batches.
 */
public class BatchInfoState {

  private UUID uuid;
  private UUID item;
  private BigDecimal amount;
  private BigDecimal quantity;
  private UUID warehouse;

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public UUID getItem() {
    return item;
  }

  public void setItem(UUID item) {
    this.item = item;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public BigDecimal getQuantity() {
    return quantity;
  }

  public void setQuantity(BigDecimal quantity) {
    this.quantity = quantity;
  }

  public void setWarehouse(UUID warehouse) {
    this.warehouse = warehouse;
  }

}
