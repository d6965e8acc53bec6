/*
 * Read-only-style projection of one stock batch: its id, number, size, sold and wasted counts,
 * reception date and status. StockRepository.findByWarehouseAndItem builds it straight from a JPQL
 * constructor expression, so that query relies on the exact shape of the only constructor. Because
 * there is no no-argument constructor, every instance needs all seven values at creation.
 */
package io.tellevan.UltimatePOS.stock.dto;

import io.tellevan.UltimatePOS.stock.domain.BatchStatus;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

public class StockDTO {

  private UUID id;
  private String batchNumber;
  private BigDecimal batchSize;
  private BigDecimal saledItems;
  private BigDecimal wastedItems;
  private LocalDateTime receptionDate;
  private BatchStatus status;

  /**
   * Parameter order and types must match the select new StockDTO(...) list in
   * StockRepository.findByWarehouseAndItem: uuid, batchNumber, batchSize, saledItems, wastedItems,
   * receptionDate, status. Reordering or retyping them breaks that query.
   */
  public StockDTO(UUID id, String batchNumber, BigDecimal batchSize, BigDecimal saledItems,
      BigDecimal wastedItems, LocalDateTime receptionDate, BatchStatus status) {
    this.id = id;
    this.batchNumber = batchNumber;
    this.batchSize = batchSize;
    this.saledItems = saledItems;
    this.wastedItems = wastedItems;
    this.receptionDate = receptionDate;
    this.status = status;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public String getBatchNumber() {
    return batchNumber;
  }

  public void setBatchNumber(String batchNumber) {
    this.batchNumber = batchNumber;
  }

  public BigDecimal getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(BigDecimal batchSize) {
    this.batchSize = batchSize;
  }

  public BigDecimal getSaledItems() {
    return saledItems;
  }

  public void setSaledItems(BigDecimal saledItems) {
    this.saledItems = saledItems;
  }

  public BigDecimal getWastedItems() {
    return wastedItems;
  }

  public void setWastedItems(BigDecimal wastedItems) {
    this.wastedItems = wastedItems;
  }

  public LocalDateTime getReceptionDate() {
    return receptionDate;
  }

  public void setReceptionDate(LocalDateTime receptionDate) {
    this.receptionDate = receptionDate;
  }

  public BatchStatus getStatus() {
    return status;
  }

  public void setStatus(BatchStatus status) {
    this.status = status;
  }

}
