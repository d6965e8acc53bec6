package io.tellevan.UltimatePOS.discount.service;

import io.tellevan.UltimatePOS.discount.domain.BenefitDiscount;
import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountDTO;
import io.tellevan.UltimatePOS.discount.domain.RequirementBenefithDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementDiscount;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Ids arrive here as String, while DiscountRepository keys discounts by UUID.
 */
public interface DiscountService extends MessageSupportService<Discount, String> {
	
	public Collection<OperationItem> applyDiscounts(Operation op, DiscountDTO discountDto);
	
	public Collection<Discount> getValidDiscounts(DiscountDTO discountDto);
	
	public Collection<Discount> getDiscountsForItem(Presentation prst, DiscountDTO discountDto);
	
	public Collection<Discount> getDiscountsForOperation(Operation prst,DiscountDTO discountDto);
	
	/**
	 * Obtiene el descuento que dispare uno de los items enviados
	 * @param discountDto
	 * @return
	 */
	public Collection<Discount>  getDiscountsTriggered(DiscountDTO discountDto);
	
	public Collection<Discount> getDiscountsRelated(Discount maestro);
	
	public Collection<Discount> getDiscountParent(Discount childs);
	
	public Collection<OperationItem> applyDiscounts(OperationItem item,DiscountDTO discountDto);
	
	public Collection<Discount> getDiscountsForCode(DiscountDTO discountDto);
	
	public Boolean isDiscountCodeValid(DiscountDTO discountDto);
	
	User getOwner();
	
	public Boolean existInPlace(DiscountDTO discountDto);
	
	public Map<String,Object> validateRequirementDiscount(List<RequirementDiscount> requirements, Enterprise place, Boolean forPresentation );
	
	public Map<String,Object> validateBenefitDiscount(List<BenefitDiscount> requirements, Enterprise place, Boolean forPresentation);
	
	public Map<String,Object> validateRequirementBenefitDiscount(RequirementBenefithDiscount reqben, Enterprise localPlace , Boolean forPresentation);
	
	/**
	 * Crear los elementos RequirementBenefithDiscount para asociar al descuento en un punto posterior
	 * @param reqben
	 * @param localPlace
	 * @return
	 */
	public Map<String,Object> createRequirementBenefitDiscount(RequirementBenefithDiscount reqben, Enterprise localPlace);
	
	/**
	 * Actualiza los elementos RequirementBenefithDiscount para asociar al descuento en un punto posterior
	 * @param reqben
	 * @param localPlace
	 * @return
	 */
	public Map<String,Object> updateRequirementBenefitDiscount(RequirementBenefithDiscount reqben, Enterprise localPlace);
	
	/**
	 * Crea descuento con los elementos pasados y con los asociados
	 * @param discount
	 * @param place
	 * @return
	 */
	public Map<String,Object> createDiscount(Discount discount, Enterprise place );
	
	public Map<String,Object> deleteDiscount(Discount discount );
	
	
	public Discount getForUpdate(UUID uuid);
	
	RequirementBenefithDiscount getHidrated(UUID uuid);
	
	PagePos<Map<String,Object>> getDiscountsPaginated(int inicio , int pagina, Map<String,Object> textSearch, Enterprise place);
	
	

}
