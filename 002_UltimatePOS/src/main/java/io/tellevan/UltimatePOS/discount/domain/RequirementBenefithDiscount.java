/*
 * Models a promotion made of requirement and benefit child discounts that share counters held on
 * this parent. filter or filterandPrepareItems walks the order lines through each child, records
 * the children that matched in the transient applies lists, and sets satistyfilter from the
 * requirement and benefit quantity bounds. Requirement children add their matched quantities into
 * this parent's suppliedQuantityReq. filterandPrepareItems also fills each child's supplied
 * operations, so apply must run after it, because apply only turns those gathered lines into
 * results.
 */
package io.tellevan.UltimatePOS.discount.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.OperationItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Where;
import org.springframework.cache.annotation.CachePut;

@Entity
@CachePut
public class RequirementBenefithDiscount extends TriggeredDiscount {
	
	private static final long serialVersionUID = -4527369270280858309L;
	
	/**
	 * Both child lists share one join column and are told apart by the dtype clause, so a row
	 * lands here only when its discriminator is BenefitDiscount.
	 */
	@OneToMany(cascade= CascadeType.ALL, fetch=FetchType.LAZY)
	@Where(clause="dtype = 'BenefitDiscount'")
	@JoinColumn(name="parent_discount_uuid")
	@JsonIgnoreProperties(value = { "parentDiscount", "owner", "relatedDiscounts" }, allowSetters=true)
	protected List<BenefitDiscount> relatedBenefits = new ArrayList<>();
	
	@OneToMany(cascade= CascadeType.ALL, fetch=FetchType.LAZY)
	@Where(clause="dtype = 'RequirementDiscount'")
	@JoinColumn(name="parent_discount_uuid")
	@JsonIgnoreProperties(value = { "parentDiscount", "owner", "relatedDiscounts" }, allowSetters=true)
	protected List<RequirementDiscount> relatedRequeriments = new ArrayList<>();

	public List<BenefitDiscount> getRelatedBenefits() {
		return relatedBenefits;
	}


	/**
	 * Holds children that matched at least one line during filtering. It is not persisted and
	 * neither filter method clears it, so the contains checks below keep a child from being listed
	 * twice across repeated calls.
	 */
	@Transient
	protected List<BenefitDiscount> benefitsApplies = new ArrayList<>();

	@Transient
	protected List<RequirementDiscount> requiredApplies = new ArrayList<>();

	/**
	 * Benefit bounds live in generic numeric columns and must be non-null before filtering, since
	 * the range checks call compareTo on them.
	 */
	@Column(name = "numeric_1")
	private BigDecimal maxBenefithItems;
	
	@Column(name = "numeric_2")
	private BigDecimal minBenefithtItems;

	public void setRelatedBenefits(List<BenefitDiscount> relatedBenefits) {
		this.relatedBenefits = relatedBenefits;
	}

	public List<RequirementDiscount> getRelatedRequeriments() {
		return relatedRequeriments;
	}

	public void setRelatedRequeriments(List<RequirementDiscount> relatedRequeriments) {
		this.relatedRequeriments = relatedRequeriments;
	}


	public List<BenefitDiscount> getBenefitsApplies() {
		return benefitsApplies;
	}

	public List<RequirementDiscount> getRequiredApplies() {
		return requiredApplies;
	}


	public void setBenefitsApplies(List<BenefitDiscount> benefitsApplies) {
		this.benefitsApplies = benefitsApplies;
	}


	public void setRequiredApplies(List<RequirementDiscount> requiredApplies) {
		this.requiredApplies = requiredApplies;
	}
	
	/**
	 * Results come in a fixed order: each matched requirement's supplied lines go through that
	 * requirement's apply, then each matched benefit's lines go through its apply, then this
	 * discount's own supplied lines follow. The own list is cleared afterwards, so a second call
	 * returns none of them.
	 */
	@Override
	public Collection<OperationItem> apply(OperationItem operationItem) {
		Collection<OperationItem> ops = new ArrayList<>();
		for(RequirementDiscount reqDisc : this.getRequiredApplies()) 
		{
			for(OperationItem opItem : reqDisc.getSupplieOperations()) 
			{
				ops.addAll(reqDisc.apply(opItem));
			}
		}
		for(BenefitDiscount benDisc : this.getBenefitsApplies()) 
		{
			for(OperationItem opItem : benDisc.getSupplieOperations()) 
			{
				ops.addAll(benDisc.apply(opItem));
			}
		}
		ops.addAll(this.supplieOperations);
		this.supplieOperations.clear();
		return ops;
	}


	/**
	 * Works like filter but calls each child's filterAndPrepareItems, which also splits lines and
	 * fills the child's supplied operations for apply.
	 */
	public Boolean filterandPrepareItems(List<OperationItem> ops)
	{
		List<RequirementDiscount> reqs = this.getRelatedRequeriments();
		List<BenefitDiscount> benefits = this.getRelatedBenefits();
		
		reqsitem:for(RequirementDiscount  requirementDiscount : reqs) 
		{
			// Only the child's own state is reset here; the parent's counters keep whatever
			// earlier calls left in them.
			requirementDiscount.reset();
			for(OperationItem opItem : ops) 
			{
				final OperationItem operationItem =opItem;
				requirementDiscount.filterAndPrepareItems(operationItem);
				if(requirementDiscount.isSatistyfilter()) 
				{
					if(!this.requiredApplies.contains(requirementDiscount)) 
					{
						this.requiredApplies.add(requirementDiscount);
					}
					boolean ban = false;
					if(ban) 
					{
						continue reqsitem;
					}
					else 
					{
						// The scan over all requirements stops once the shared requirement count
						// lies within the bounds. For example, with min 2 and max 3, a first
						// matching line of 2 units brings the count to 2 and ends the loop.
						if(this.getSuppliedQuantityReq().compareTo(this.getMaxRequirementItems() ) <= 0 && this.getSuppliedQuantityReq().compareTo(this.getMinRequirementItems())>=0) 
						{
							break reqsitem;
						}
					}		
				}
			}
		}
		benefitsitem:for(BenefitDiscount benefitDiscount : benefits) 
		{
			benefitDiscount.reset();
			for(OperationItem opItem : ops) 
			{
				final OperationItem operationItem =opItem;
				benefitDiscount.filterAndPrepareItems(operationItem);
				if(benefitDiscount.isSatistyfilter()) 
				{
					if(!this.benefitsApplies.contains(benefitDiscount)) 
					{
						this.benefitsApplies.add(benefitDiscount);
					}
					boolean ban = false;
					if(ban) 
					{
						continue benefitsitem;
					}
					else 
					{
						if(this.getSuppliedQuantityBen().compareTo(this.getMaxBenefithItems() ) <= 0 && this.getSuppliedQuantityBen().compareTo(this.getMinBenefithtItems())>=0) 
						{
							break benefitsitem;
						}
					}		
				}
			}
		}
		
		// A success needs both counts within their bounds and at least one matched benefit. It
		// also needs at least one matched requirement, unless no requirements are configured.
		if(this.getSuppliedQuantityBen().compareTo(this.getMaxBenefithItems() ) <= 0 && this.suppliedQuantityBen.compareTo(this.getMinBenefithtItems())>=0) 
		{
			this.satistyfilter=true;
		}
		else 
		{
			this.satistyfilter=false;
		}
		if(this.getSuppliedQuantityReq().compareTo(this.getMaxRequirementItems() ) <= 0 && this.getSuppliedQuantityReq().compareTo(this.getMinRequirementItems())>=0) 
		{
			this.satistyfilter&=true;
		}
		else 
		{
			this.satistyfilter&=false;
		}
		if(this.benefitsApplies.isEmpty()) 
		{
			this.satistyfilter&=false;
		}
		if(!this.relatedRequeriments.isEmpty() && this.requiredApplies.isEmpty()) 
		{
			this.satistyfilter&=false;
		}
		if(this.satistyfilter) 
		{
			// After success, lines flagged as the father of a split are reset, and any line left
			// with zero or negative quantity is removed from the caller's list.
			ops.stream().filter(e->e.isFatherOperationDiscount()).forEach(e->e.reset());
			ops.removeIf(e->e.getQuantity().compareTo(BigDecimal.ZERO)<=0);
		}
		return this.satistyfilter;
	}
	
	/**
	 * Checks whether the promotion can apply without preparing lines. At LOW depth, the first
	 * child that matches any line returns true at once, so no further children are checked.
	 */
	public Boolean filter(List<OperationItem> ops, ApplicableDiscountsManager.Filterdeep deep)
	{ 
		List<RequirementDiscount> reqs = this.getRelatedRequeriments();
		List<BenefitDiscount> benefits = this.getRelatedBenefits();
		

		reqsitem:for(RequirementDiscount  requirementDiscount : reqs) 
		{
			requirementDiscount.reset();
			for(OperationItem opItem : ops) 
			{
				final OperationItem operationItem =opItem;
				requirementDiscount.filter(operationItem, deep);
				
				if(requirementDiscount.isSatistyfilter()) 
				{
					if(!this.requiredApplies.contains(requirementDiscount)) 
					{
						this.requiredApplies.add(requirementDiscount);
					}
					
					switch(deep) 
					{	
						case LOW:
							this.satistyfilter = true;
							return this.satistyfilter;
						default:
							boolean ban = false;
							if(ban) 
							{
								continue reqsitem;
							}
							else 
							{
								if(this.getSuppliedQuantityReq().compareTo(this.getMaxRequirementItems() ) <= 0 && this.getSuppliedQuantityReq().compareTo(this.getMinRequirementItems())>=0) 
								{
								break reqsitem;
								}
							}
					}
				}
			}
		}

		benefitsitem:for(BenefitDiscount benefitDiscount : benefits) 
		{
			benefitDiscount.reset();
			for(OperationItem opItem : ops) 
			{
				final OperationItem operationItem =opItem;
				benefitDiscount.filter(operationItem, deep);
				if(benefitDiscount.isSatistyfilter()) 
				{
					if(!this.benefitsApplies.contains(benefitDiscount)) 
					{
						this.benefitsApplies.add(benefitDiscount);
					}
					
					switch(deep) 
					{	
						case LOW:
							this.satistyfilter = true;
							return this.satistyfilter;
						default:
							boolean ban = false;
							if(ban) 
							{
								continue benefitsitem;
							}
							else 
							{
								if(this.getSuppliedQuantityBen().compareTo(this.getMaxBenefithItems() ) <= 0 && this.getSuppliedQuantityBen().compareTo(this.getMinBenefithtItems())>=0) 
								{
									break benefitsitem;
								}
							}		
					}
				}
			}
		}
		
		// The same bounds and matched-children rules as in filterandPrepareItems decide the
		// result, but the ops list itself is not pruned here.
		if(this.getSuppliedQuantityBen().compareTo(this.getMaxBenefithItems() ) <= 0 && this.getSuppliedQuantityBen().compareTo(this.getMinBenefithtItems())>=0) 
		{
			this.satistyfilter=true;
		}
		else 
		{
			this.satistyfilter=false;
		}
		if(this.getSuppliedQuantityReq().compareTo(this.getMaxRequirementItems() ) <= 0 && this.getSuppliedQuantityReq().compareTo(this.getMinRequirementItems())>=0) 
		{
			this.satistyfilter&=true;
		}
		else 
		{
			this.satistyfilter&=false;
		}

		if(this.benefitsApplies.isEmpty()) 
		{
			this.satistyfilter&=false;
		}
		if(!this.relatedRequeriments.isEmpty() && this.requiredApplies.isEmpty()) 
		{
			this.satistyfilter&=false;
		}

		
		return this.satistyfilter;

	}

	@Override
	public String toString() {
		return String.format("uuid: [%s], SupplyOperations : [%s]", this.getUuid(),this.getSupplieOperations().size());
	}

	/**
	 * Requirement bounds reuse the inherited maximum discount amount and minimum order value
	 * fields, so setting either pair of accessors changes the other.
	 */
	public BigDecimal getMaxRequirementItems() {
		return super.getMaximunDiscountAmount();
	}
	public BigDecimal getMinRequirementItems() {
		return super.getMinimunOrderValue();
	}
	public BigDecimal getMaxBenefithItems() {
		return maxBenefithItems;
	}
	public BigDecimal getMinBenefithtItems() {
		return minBenefithtItems;
	}

	public void setMaxRequirementItems(BigDecimal maxRequirementItems) {
		super.setMaximunDiscountAmount(maxRequirementItems);
	}
	public void setMinRequirementItems(BigDecimal minRequirementItems) {
		super.setMinimunOrderValue(minRequirementItems);
	}
	
	public void setMaxBenefithItems(BigDecimal maxBenefithItems) {
		this.maxBenefithItems = maxBenefithItems;
	}

	public void setMinBenefithtItems(BigDecimal minBenefithtItems) {
		this.minBenefithtItems = minBenefithtItems;
	}

	/**
	 * Adds the child and sets this discount as its parent; RequirementDiscount casts that parent
	 * back to reach the shared counters.
	 */
	public void addRelatedRequeriment(RequirementDiscount requirementDiscount) {
		this.getRelatedRequeriments().add(requirementDiscount);
		requirementDiscount.setParentDiscount(this);
	}
	
	public void addRelatedBenefit(BenefitDiscount benefitDiscount) {
		this.getRelatedBenefits().add(benefitDiscount);
		benefitDiscount.setParentDiscount(this);
	}
}
