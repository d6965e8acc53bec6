/*
 * Base for discounts that trigger on matching order lines. It holds per-evaluation state that is
 * not persisted: the satisfy flag, the requirement and benefit quantity counters, and the list of
 * supplied lines. The defaults of filter and filterAndPrepareItems here accept every line, while
 * RequirementDiscount overrides them and combines the two match helpers with OR. reset, which the
 * parent promotion calls on each child before scanning, clears that state.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
public class TriggeredDiscount extends Discount {

	private static final long serialVersionUID = 691848441953624007L;

	@Column(name = "var_char_32_1")
	protected DiscountSelectionStatus statusSelection;

	@Transient
	protected BigDecimal suppliedQuantityReq = BigDecimal.ZERO;
	
	@Transient
	protected BigDecimal suppliedQuantityBen = BigDecimal.ZERO;


	@Transient
	protected List<OperationItem> supplieOperations = new ArrayList<>();

	@Transient
	protected boolean satistyfilter = false;

	public boolean isSatistyfilter() {
		return this.satistyfilter;
	}

	public void setSatistyfilter(boolean satistyfilter) {
		this.satistyfilter = satistyfilter;
	}

	public Boolean filter(OperationItem operationItem, ApplicableDiscountsManager.Filterdeep deep)
	{ 
		return true;
	}

	
	public Boolean filterAndPrepareItems(OperationItem operationItem)
	{ 
		return true;
	}


	/**
	 * With the two helpers ORed, a discount with neither presentation nor category matches every
	 * line. One with only a presentation matches by its uuid, one with only a category matches by
	 * category uuid, and one with both matches either.
	 */
	protected Boolean filterPresentationRelated(OperationItem operationItem) 
	{
		if (this.getPresentation() == null)
		{
			if (this.getCategory() == null)
				return true;
			else
				return false;
		}
		else 
		{	final Presentation presentation = this.getPresentation();
		
			if (presentation.getUuid().equals(operationItem.getPresentation().getUuid())) 
			{
				return true;
			} 

			else 
			{
				return false;
			}
		}
	}

	protected Boolean filterCategorynRelated(OperationItem operationItem) 
	{
		if (this.getCategory() == null)
		{
			if (this.getPresentation() == null)
				return true;
			else
				return false;
		}

		final ItemCategory cat = this.getCategory();

		// Any missing link from the line to its category uuid counts as no match.
		if (operationItem.getPresentation().getItem() != null && operationItem.getPresentation().getItem().getCategory() != null
				&& operationItem.getPresentation().getItem().getCategory().getUuid() != null)
			if (cat.getUuid().equals(operationItem.getPresentation().getItem().getCategory().getUuid())) 
			{
				return true;
			} 

			else 
			{
				return false;
			}

		else 
		{
			return false;
		}
	}

	/**
	 * Requirement children write this counter through their parent.
	 */
	public BigDecimal getSuppliedQuantityReq() {
		return this.suppliedQuantityReq;
	}

	public List<OperationItem> getSupplieOperations() {
		return this.supplieOperations;
	}

	public void setSuppliedQuantityReq(BigDecimal suppliedQuantity) {
		this.suppliedQuantityReq = suppliedQuantity;
	}

	public void setSupplieOperations(List<OperationItem> supplieOperations) {
		this.supplieOperations = supplieOperations;
	}

	/**
	 * supplieOperations gets a new list instead of being cleared, so a list obtained earlier keeps
	 * its lines. The persisted statusSelection is also set to null.
	 */
	public void reset() 
	{
		this.satistyfilter =false;
		this.suppliedQuantityReq = BigDecimal.ZERO;
		this.suppliedQuantityBen = BigDecimal.ZERO;
		this.supplieOperations = new ArrayList<>();
		this.statusSelection = null;
	}

	@Override
	public String toString() {
		return String.format("SupplyQuantity: [%s]   %s  -- Presentation : %s", this.suppliedQuantityReq, this.supplieOperations, this.getPresentation());
	}

	public BigDecimal getSuppliedQuantityBen() {
		return suppliedQuantityBen;
	}

	public void setSuppliedQuantityBen(BigDecimal suppliedQuantityBen) {
		this.suppliedQuantityBen = suppliedQuantityBen;
	}
}
