/*
 * Turns a quantity discount into an extra free line. apply keeps the incoming item and, only when
 * getAddToOperation is true, appends a zero-priced line for the discount's presentation. The
 * LinkedHashSet keeps insertion order, so the original item comes first in the result.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.WaySaleItem;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Entity;

@Entity
public class QuantityDiscount extends Discount {
   
   @Override
   public Set<OperationItem> apply(OperationItem operationItem) {
       
       Set<OperationItem> results = new LinkedHashSet<>();
       results.add(operationItem);
       
       
   
       if (this.getAddToOperation() ){
           
          OperationItem newOperationItem = new OperationItem();
           newOperationItem.setPresentation(this.getPresentation());
           // The free quantity scales with the purchase: a discount value of 1 on a quantity of 3
           // gives 3 free units.
           newOperationItem.setQuantity(this.getDiscountValue().multiply(operationItem.getQuantity()));
           newOperationItem.setWaySale(WaySaleItem.DISCOUNT);
           newOperationItem.setUnitPrice(BigDecimal.ZERO);
           newOperationItem.setDescription(this.getPresentation().getItem().getDescription());
           newOperationItem.setUnit(this.getPresentation().getMeasureUnit().getCode());
           // Taxes are computed before the amount is taken from calculateTotal on this zero-priced
           // line.
           newOperationItem.calculateTaxesOverOperationItem();
           newOperationItem.setAmount(newOperationItem.calculateTotal());
           newOperationItem.setPrice(Boolean.FALSE);
           newOperationItem.setVisible(Boolean.TRUE);
          
           results.add(newOperationItem);
           
       }
       return results;
       
   }
}
