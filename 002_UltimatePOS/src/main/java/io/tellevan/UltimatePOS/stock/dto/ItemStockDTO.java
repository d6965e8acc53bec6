/*
 * Mutable view of one item's stock in one warehouse, pairing item and warehouse ids and
 * descriptions with a list of per-batch StockDTO rows and a total existence. With no declared
 * constructor, every field starts null.
 */
package io.tellevan.UltimatePOS.stock.dto;

import java.math.BigDecimal;
import java.util.List;

public class ItemStockDTO {

  private String itemUuid;
  private String itemDescription;
  private String warehouseUuid;
  private String warehouseDescription;
  
  /**
   * Per-batch rows for this item and warehouse; the class does not copy or check the list it is
   * given.
   */
  private List<StockDTO> stock;
  /**
   * Set on its own and never computed from the stock list here, so the two can disagree unless the
   * caller keeps them in step.
   */
  private BigDecimal existence;

  public String getItemUuid() {
    return itemUuid;
  }

  public void setItemUuid(String itemUuid) {
    this.itemUuid = itemUuid;
  }

  public String getItemDescription() {
    return itemDescription;
  }

  public void setItemDescription(String itemDescription) {
    this.itemDescription = itemDescription;
  }

  public String getWarehouseUuid() {
    return warehouseUuid;
  }

  public void setWarehouseUuid(String warehouseUuid) {
    this.warehouseUuid = warehouseUuid;
  }

  public String getWarehouseDescription() {
    return warehouseDescription;
  }

  public void setWarehouseDescription(String warehouseDescription) {
    this.warehouseDescription = warehouseDescription;
  }

  public List<StockDTO> getStock() {
    return stock;
  }

  public void setStock(List<StockDTO> stock) {
    this.stock = stock;
  }
  
  public BigDecimal getExistence() {
    return existence;
  }

  public void setExistence(BigDecimal existence) {
    this.existence = existence;
  }
  
}
