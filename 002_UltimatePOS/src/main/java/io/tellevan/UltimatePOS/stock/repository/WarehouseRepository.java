/*
 * Spring Data CRUD repository for Warehouse keyed by UUID, with lookups scoped to a place string.
 */
package io.tellevan.UltimatePOS.stock.repository;

import io.tellevan.UltimatePOS.stock.domain.Warehouse;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface WarehouseRepository extends CrudRepository<Warehouse, UUID> {

  public Iterable<Warehouse> findWarehousesByPlace (String place);
  /**
   * Derived query on the defaultWarehouse property; it throws if more than one warehouse in the
   * place matches.
   */
  public Optional<Warehouse> findByPlaceAndDefaultWarehouse (String place, Boolean defaultWarehouse);
  
  /**
   * Explicit JPQL on the separate defaultWarehouseIn property, so it can choose a different
   * warehouse than findByPlaceAndDefaultWarehouse.
   */
  @Query("from Warehouse w where w.place = :place and w.defaultWarehouseIn = :defaultWarehouseIn")
  public Optional<Warehouse> findByPlaceAndDefaultWarehouseIn (
      @Param("place") String place, 
      @Param("defaultWarehouseIn") Boolean defaultWarehouseIn);
  
  /**
   * Both uuid and place must match, so a warehouse of another place yields an empty Optional.
   */
  public Optional<Warehouse> findByUuidAndPlace (UUID uuid, String place);
  
}
