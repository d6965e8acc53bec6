/*
 * Mutable carrier for a stock purchase: the item and warehouse references, quantity, date, batch
 * price and number, and operation and detail ids, all as plain fields with getters and setters.
 * The ten-argument constructor fills every field except unitPrice, which only the setter assigns.
 * No field is checked on construction or in any setter, so any of them may be null. hasItems is
 * the single method with logic of its own, and it reads only the quantity.
 */
package io.tellevan.UltimatePOS.stock.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class BuyStockDTO {
  private String  item;
  private String  warehouse;
  private BigDecimal quantity;
  private LocalDateTime buyDate;
  private BigDecimal batchPrice;
  private String batchNumber;
  private String operationUuid;
  private String description;
  private String uuid;
  
  /**
   * detailUuid is held apart from uuid and operationUuid, so one object carries three separate
   * identifiers.
   */
  private String detailUuid;
  /**
   * The full constructor takes no unit price, so this stays null until setUnitPrice is called.
   */
  private BigDecimal unitPrice;
  
  /**
   * Leaves every field null, so hasItems returns false until a quantity is set.
   */
  public BuyStockDTO() {
  }
  
  public BuyStockDTO(String item, String warehouse, BigDecimal quantity, LocalDateTime buyDate, BigDecimal batchPrice,
      String batchNumber, String operationUuid, String description, String uuid, String detailUuid) {
    this.item = item;
    this.warehouse = warehouse;
    this.quantity = quantity;
    this.buyDate = buyDate;
    this.batchPrice = batchPrice;
    this.batchNumber = batchNumber;
    this.operationUuid = operationUuid;
    this.description = description;
    this.uuid = uuid;
    this.detailUuid = detailUuid;
  }

  public String getItem() {
    return item;
  }

  public void setItem(String item) {
    this.item = item;
  }

  public String getWarehouse() {
    return warehouse;
  }

  public void setWarehouse(String warehouse) {
    this.warehouse = warehouse;
  }

  public BigDecimal getQuantity() {
    return quantity;
  }

  public void setQuantity(BigDecimal quantity) {
    this.quantity = quantity;
  }

  public LocalDateTime getBuyDate() {
    return buyDate;
  }

  public void setBuyDate(LocalDateTime buyDate) {
    this.buyDate = buyDate;
  }

  public BigDecimal getBatchPrice() {
    return batchPrice;
  }

  public void setBatchPrice(BigDecimal batchPrice) {
    this.batchPrice = batchPrice;
  }

  public String getBatchNumber() {
    return batchNumber;
  }

  public void setBatchNumber(String batchNumber) {
    this.batchNumber = batchNumber;
  }

  public String getOperationUuid() {
    return operationUuid;
  }

  public void setOperationUuid(String operationUuid) {
    this.operationUuid = operationUuid;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }
  
  public String getDetailUuid() {
    return detailUuid;
  }

  public void setDetailUuid(String detailUuid) {
    this.detailUuid = detailUuid;
  }

  public BigDecimal getUnitPrice() {
    return unitPrice;
  }

  public void setUnitPrice(BigDecimal unitPrice) {
    this.unitPrice = unitPrice;
  }

  /**
   * True only for a non-null, strictly positive quantity: null gives false, 0 and 0.00 give false
   * (compareTo ignores scale), 0.5 gives true. The boxed Boolean returned here is never null.
   */
  public Boolean hasItems() {
    return getQuantity() != null &&  getQuantity().compareTo(BigDecimal.ZERO) > 0; 
  }
}
