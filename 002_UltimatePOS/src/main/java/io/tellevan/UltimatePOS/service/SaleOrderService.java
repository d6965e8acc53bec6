/*
 * Declares the sale order contract, scoped by Enterprise and UUID. It covers reading and saving
 * orders, checking and secluding items against a Warehouse, dispatching, creating an order from a
 * BuyOrder, and the authorization and cancellation steps. Most of the action methods return a
 * string-keyed result map. Several declare ErrorExceptionRollback or NonExistingWarehouse as
 * checked exceptions that callers must handle.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.SaleOrder;
import io.tellevan.UltimatePOS.stock.domain.Warehouse;
import io.tellevan.UltimatePOS.stock.domain.exceptions.NonExistingWarehouse;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.UUID;

public interface SaleOrderService {
  
  PagePos<Map<String, Object>> getAll(int page , int size, Map<String, Object> filtersDTO, Enterprise enterprise);

  SaleOrder getToUpdateByUuidAndEnterprise(UUID uuid , Enterprise enterprise);

  SaleOrder getToReadByUuidAndEnterprise(UUID uuid , Enterprise enterprise);

  Map<String, Object> secludeItems(UUID uuid, SaleOrder so, Enterprise enterprise) throws NonExistingWarehouse;

  /**
   * Takes the same arguments as secludeItems but declares no checked exception.
   */
  Map<String, Object> validateToSeclude(UUID uuid, SaleOrder so, Enterprise enterprise);

  /**
   * Unlike the other order lookups, takes the order id as a String rather than a UUID.
   */
  Map<String, Object> dispath(String uuid, Enterprise ent, OriginOperation sale) throws ErrorExceptionRollback;

  SaleOrder save(SaleOrder saleOrder);

  /**
   * Returns one boolean for the whole order against a single Warehouse, and may throw
   * NonExistingWarehouse.
   */
  boolean getItemsAvailabity(SaleOrder saleOrder, Warehouse warehouse) throws NonExistingWarehouse;

  public Map<String, Object> createFromBuyOrder(BuyOrder buyOrder, OriginOperation liverStockOperation) throws ErrorExceptionRollback;

  Map<String, Object> authorize(UUID uuid, Enterprise ent);

  Map<String, Object> unauthorize(UUID uuid, Enterprise ent);

  public Map<String, Object> cancel(UUID uuid, Enterprise ent,String reason) throws ErrorExceptionRollback;

  public Map<String, Object> cancelRequest(UUID uuid, Enterprise ent,String reason) throws ErrorExceptionRollback;

  /**
   * Takes a boolean answer instead of a reason text, unlike cancel and cancelRequest.
   */
  Map<String, Object> responseCancelRequest(UUID uuid, Enterprise ent,boolean authorized) throws ErrorExceptionRollback;

  SaleOrder getByBuyOrder(UUID uuid);
}
