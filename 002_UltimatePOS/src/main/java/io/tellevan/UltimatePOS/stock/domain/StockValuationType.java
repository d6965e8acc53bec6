package io.tellevan.UltimatePOS.stock.domain;

/**
 * Defines the type of process used on computing stock valuation
 */
public enum StockValuationType {
  /**
   * Two kinds of valuation only; anything switching on this type must handle both.
   */
  SYSTEM, USER
}
