/*
 * Requirement side of a requirement-and-benefit promotion. It matches lines by presentation or
 * category and counts their quantity into the parent RequirementBenefithDiscount's
 * suppliedQuantityReq, which the parent compares with its bounds. The parent must be a
 * RequirementBenefithDiscount, since both filter methods cast to it. apply only marks a gathered
 * line as promoted and returns it alone.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Entity;

@Entity
public class RequirementDiscount extends TriggeredDiscount {
	
	@Override
	public Collection<OperationItem> apply(OperationItem operationItem) {
		operationItem.setPromotionated(true);
		List<OperationItem> auxOpList = new ArrayList<>(1);
		auxOpList.add(operationItem);
		return auxOpList;
	}

	@Override
	public Boolean filter(OperationItem operationItem, ApplicableDiscountsManager.Filterdeep deep)
	{
		boolean banIsProduct = this.filterPresentationRelated(operationItem) || this.filterCategorynRelated(operationItem);

		if(!banIsProduct)
		{
			return false;
		}
		else 
		{
			// The match is flagged before the quantity check, so a line with zero or negative
			// quantity still leaves satistyfilter true while the method returns false.
			this.setSatistyfilter(true);
			
			RequirementBenefithDiscount parentDiscount = (RequirementBenefithDiscount) this.getParentDiscount();
			
			BigDecimal remainMax = parentDiscount
									.getMaxRequirementItems()
									.subtract(parentDiscount.suppliedQuantityReq);
			BigDecimal remainMin = parentDiscount
									.getMinRequirementItems()
									.subtract(parentDiscount.suppliedQuantityReq);
			BigDecimal opItemQuantity = operationItem.getQuantity();
			
			if(opItemQuantity.compareTo(BigDecimal.ZERO)<=0) 
			{
				return false;
			}

			// Three cases follow: the line covers what is left up to the maximum, it reaches the
			// minimum, or it falls short of the minimum.
			if(remainMax.compareTo(opItemQuantity)<=0) 
			{
				parentDiscount.setSuppliedQuantityReq(parentDiscount.getMaxRequirementItems());

			}
			else 
				if(remainMin.compareTo(opItemQuantity)<=0) {
					parentDiscount.setSuppliedQuantityReq(parentDiscount.suppliedQuantityReq.add(opItemQuantity));
				}
			else 
			{
				operationItem.splitLineAccountByDiscountProcess(opItemQuantity);
				parentDiscount.suppliedQuantityReq = parentDiscount.suppliedQuantityReq.add(opItemQuantity);
			}
		}

		return true;
	}

	@Override
	public Boolean filterAndPrepareItems(OperationItem operationItem) 
	{
	
		boolean banIsProduct = this.filterPresentationRelated(operationItem) || this.filterCategorynRelated(operationItem);

		if(banIsProduct)
		{
			this.setSatistyfilter(true);
			RequirementBenefithDiscount parentDiscount = (RequirementBenefithDiscount) this.getParentDiscount();
			
			BigDecimal remain = parentDiscount
					.getMaxRequirementItems()
					.subtract(parentDiscount.suppliedQuantityReq);
			BigDecimal remainMin = parentDiscount
					.getMinRequirementItems()
					.subtract(parentDiscount.suppliedQuantityReq);
			BigDecimal opItemQuantity = operationItem.getQuantity();
			
			if(opItemQuantity.compareTo(BigDecimal.ZERO)<=0) 
			{
				return false;
			}
			
			
			// When the line covers what is left up to the maximum, the count is capped and only
			// the remainder is split off. For example, max 3, count 1 and quantity 5 give remain
			// 2, a count of 3 and a split of 2.
			if(remain.compareTo(opItemQuantity)<=0) 
			{
				parentDiscount.setSuppliedQuantityReq(parentDiscount.getMaxRequirementItems());
				
				OperationItem opAux = operationItem.splitLineAccountByDiscountProcess(remain);
				opAux.setDiscountApplied(this);
				operationItem.setFatherOperationDiscount(true);
				this.getSupplieOperations().add(opAux);
			}
			else 
				if(remainMin.compareTo(opItemQuantity)<=0) {
					parentDiscount.setSuppliedQuantityReq(parentDiscount.suppliedQuantityReq.add(opItemQuantity));
					operationItem.setDiscountApplied(this);
					OperationItem opAux = operationItem.splitLineAccountByDiscountProcess(opItemQuantity);
					opAux.setDiscountApplied(this);
					this.getSupplieOperations().add(opAux);
				}
			else 
			{
				// Below the minimum, the whole quantity is counted. The original line is kept as
				// the supplied one while its real quantity stays positive; otherwise the split
				// part is kept.
				operationItem.setDiscountApplied(this);
				OperationItem opAux = operationItem.splitLineAccountByDiscountProcess(opItemQuantity);
				
				if(operationItem.getRealQuantity().compareTo(BigDecimal.ZERO)>0) 
				{
					if(! this.getSupplieOperations().contains(operationItem))
					{
						this.getSupplieOperations().add(operationItem);
					}
				} 
				else 
				{
					this.getSupplieOperations().add(opAux);
					opAux.setDiscountApplied(this);
				}
				
				parentDiscount.suppliedQuantityReq = parentDiscount.suppliedQuantityReq.add(opItemQuantity); 
			}
			return true;
		}
		return false;
	}
}
