/*
 * Finds which discounts an operation's items qualify for, turns a chosen discount into discount
 * records and new operation items, and undoes those records. startFilter narrows the items and
 * walks an iterator of candidate discounts, keeping qualifying copies in discountsToApply. An
 * applyDiscount overload has to come after it, because each one throws IllegalStateException while
 * that list is empty. The applyDiscount overloads store DiscountItem parents, and in two of them
 * children, in appliesDiscounts. Later filters count those records, together with
 * appliesDiscountsDB, against each discount's per-operation limit. The delete methods clear
 * promotion state from the affected items and remove the matching records from those lists.
 */
package io.tellevan.UltimatePOS.discount.domain;

import io.tellevan.UltimatePOS.discount.service.DiscountManager;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.predicate.DiscountItemPredicate;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Candidate and applied-discount state lives in instance fields, so one instance must follow one
 * operation through filter, apply and delete calls.
 */
@Service
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ApplicableDiscountsManager implements DiscountManager{
    
    /**
     * Depth passed to startFilter: LOW keeps any partial match, NORMAL keeps only discounts whose
     * filter reports success, and DEEP throws NotImplementedException.
     */
    public enum Filterdeep {
        LOW, NORMAL, DEEP
    }
    
    private final static Logger LOGGER = LoggerFactory.getLogger(ApplicableDiscountsManager.class);
    
    
    /**
     * The bean is a prototype, so each injection point gets its own manager and these lists.
     */
    private List<Discount> discountsToApply = new ArrayList<>();
    
    
    /**
     * DiscountItem records created by the applyDiscount overloads. normalFilter and deepFilter
     * count them per discount UUID, and the delete methods remove them. getAppliedDiscounts
     * returns this same list.
     */
    private  List<DiscountItem> appliesDiscounts = new ArrayList<>();
    
    
    /**
     * Records counted with appliesDiscounts toward the per-operation limit. This class only reads
     * this list and removes from it in deleteDiscountDB; getAppliedDiscountsDB hands out this same
     * list.
     */
    private  List<DiscountItem> appliesDiscountsDB = new ArrayList<>();
    
    
    
    @Override
    public List<Discount> startFilter(Iterator<Discount> iter, List<OperationItem> ops,  Filterdeep deep){
    	 // A list with a single item skips the narrowing entirely. Larger lists are rebuilt, so
    	 // the caller's list is never changed here.
    	 if(ops.size() > 1){
	         ops = ops.stream().filter(line -> {
	        	 // A null promotion flag counts as not promoted, so the line stays eligible.
	        	 Boolean ban = true;
	        	 if(line.getPromotionated() != null){
	        		 ban = !line.getPromotionated();
	        	 }
	        	 // The non-short-circuit & evaluates getWaySale() and getPrice() even when ban is
	        	 // already false. A line is kept only if it is not promoted, sold by UNIT, has
	        	 // getPrice() true and has a quantity above zero.
	        	 ban = ban
	        			 & (line.getWaySale().equals(WaySaleItem.UNIT) && line
	        			 .getPrice());
	        	 return ban && 
	        			 line.getQuantity().compareTo(BigDecimal.ZERO) > 0;
	         }).collect(Collectors.toList());
    	 }
         // Clearing first keeps candidates from an earlier call out of this result, because both
         // filters append to the same list.
         discountsToApply.clear();
         // A null deep makes the switch throw NullPointerException. The default branch is reached
         // by no constant of the enum.
         switch (deep) {
         case LOW:
             return veryLowFilter(iter, ops);
             
         case NORMAL:
             return normalFilter(iter, ops);
             
         case DEEP:
             throw new NotImplementedException("Method not implemented ");
         default:
             return normalFilter(iter, ops);
             
         }
    }
    
    
    
    /**
     * Recurses once per remaining discount, so stack depth grows with the number of candidates.
     * Every candidate is cast to RequirementBenefithDiscount, and any other type throws
     * ClassCastException.
     */
    private List<Discount> veryLowFilter(Iterator<Discount> iter, List<OperationItem> ops){
        
        if(!iter.hasNext()){
            return discountsToApply;
        }
        // Preguntamos aca porque si aplicamos el primer descuento
        // y borramos todo no podemos seguir aplicando nada, sin tener en cuenta el resto de descuentos
        if( ops.isEmpty()){
            return discountsToApply;
        }
        // hacemos una copia del ciclo para analizar todos los casos
        RequirementBenefithDiscount currentVikingo = deepCopyDiscount((RequirementBenefithDiscount) iter.next());
        // The boolean result of filter is ignored here. The discount is kept if even one benefit
        // or one requirement matched, which is a looser test than the one normalFilter uses.
        currentVikingo.filter(deepCopy(ops), Filterdeep.LOW);
        if(!currentVikingo.getBenefitsApplies().isEmpty() || !currentVikingo.getRequiredApplies().isEmpty())
            this.discountsToApply.add(currentVikingo);
        
        // The untouched ops goes to the next discount, so each candidate is tested against the
        // same items.
        return veryLowFilter(iter, ops);
    }
    
    
    /**
     * Same recursive walk as veryLowFilter, but it first skips discounts that have reached their
     * per-operation limit, then keeps only discounts whose filter returns true.
     */
    private List<Discount> normalFilter(Iterator<Discount> iter, List<OperationItem> ops){
        
        if(!iter.hasNext()){
            return discountsToApply;
        }
        
        RequirementBenefithDiscount currentVikingo = deepCopyDiscount((RequirementBenefithDiscount) iter.next());
        // How many times was used the discount in memory
        BigDecimal timesUsed = BigDecimal.valueOf(appliesDiscounts.stream().filter(dsc -> {
            if(dsc.getDiscount() == null)
                return false;
            return  dsc.getDiscount().getUuid().equals(currentVikingo.getUuid());
        }).mapToInt(new ToIntFunction<DiscountItem>() {
            @Override
            public int applyAsInt(DiscountItem value) {
                return 1;
            }
        }).sum());
        
         // How many times was used the discount in DB
        
        timesUsed = timesUsed.add(BigDecimal.valueOf(appliesDiscountsDB.stream().filter(dsc -> {
            if(dsc.getDiscount() == null)
                return false;
            return  dsc.getDiscount().getUuid().equals(currentVikingo.getUuid());
        }).mapToInt(new ToIntFunction<DiscountItem>() {
            @Override
            public int applyAsInt(DiscountItem value) {
                return 1;
            }
        }).sum()));
        
        // si el descuento acepta mas de una vez por operación, comprobamos la cantidad de veces si todavia se puede aplicar.
        if(timesUsed.compareTo(currentVikingo.getMaxUsePerOp()) >= 0){
            return normalFilter(iter, ops);
        }
        
        // el ultimo parrameto es para diferenciar entre otros filtros
        // le pasamos una copia para que si rompe en el filtro no se lleve los cambios
        if(currentVikingo.filter(deepCopy(ops), Filterdeep.NORMAL)){
            discountsToApply.add(currentVikingo);
        }
        else{
            // A rejected discount is only logged, with the quantities its copy supplied, and the
            // walk goes on.
            LOGGER.warn(String.format("Discount: %s, doesnt fill the requirements in normal filter, "
                + "requirements supplied [%s]  - benefiths supplied [%s]",currentVikingo.getUuid(), currentVikingo.getSuppliedQuantityReq(), 
                currentVikingo.getSuppliedQuantityBen()));
        }
            
            
        return normalFilter(iter, ops);
    }
    
    /**
     * @param currentDisc
     * @param ops
     * @return 
     */
    private List<Discount> deepFilter(Discount currentDisc, List<OperationItem> ops){
        
        // Called only from the UUID applyDiscount overload, after that method has emptied
        // discountsToApply. The cast throws ClassCastException for any other discount type.
        RequirementBenefithDiscount currentVikingo = (RequirementBenefithDiscount) currentDisc;
         // How many times was used the discount in memory
        BigDecimal timesUsed = BigDecimal.valueOf(appliesDiscounts.stream().filter(dsc -> {
            if(dsc.getDiscount() == null)
                return false;
            return  dsc.getDiscount().getUuid().equals(currentVikingo.getUuid());
        }).mapToInt(new ToIntFunction<DiscountItem>() {
            @Override
            public int applyAsInt(DiscountItem value) {
                return 1;
            }
        }).sum());
        
         // How many times was used the discount in DB
        
        timesUsed = timesUsed.add(BigDecimal.valueOf(appliesDiscountsDB.stream().filter(dsc -> {
            if(dsc.getDiscount() == null)
                return false;
            return  dsc.getDiscount().getUuid().equals(currentVikingo.getUuid());
        }).mapToInt(new ToIntFunction<DiscountItem>() {
            @Override
            public int applyAsInt(DiscountItem value) {
                return 1;
            }
        }).sum()));
        
        // si el descuento acepta mas de una vez por operacion, comprobamos la cantidad de veces si todavia se puede aplicar.
        if(timesUsed.compareTo(currentVikingo.getMaxUsePerOp()) >= 0){
            // At the limit, the candidate list comes back unchanged, which after the clear in
            // applyDiscount means empty.
            return discountsToApply;
        }
        // timesUsed is passed on so the recursion can keep counting from the uses already
        // recorded.
        return filterMaxUse(currentVikingo, ops, timesUsed);
    }
    
    /**
     * @param currentVikingo
     * @param ops
     * @param timesUsed
     * @return 
     */
    private List<Discount> filterMaxUse(RequirementBenefithDiscount currentVikingo, List<OperationItem> ops, BigDecimal timesUsed){
        
        // Each round adds one use. For example, with maxUsePerOp 3 and timesUsed 1, at most two
        // copies are added, in the rounds at 1 and 2.
        if(timesUsed.compareTo(currentVikingo.getMaxUsePerOp()) >= 0)
            return discountsToApply;
        
        // A fresh copy for each round, so every added entry is a separate object with its own
        // applies lists.
        RequirementBenefithDiscount aux = deepCopyDiscount(currentVikingo);
        
        // To deep filter, we use filterandPrepareItems
        if(aux.filterandPrepareItems(ops)){
            discountsToApply.add(aux);
            return filterMaxUse(currentVikingo, ops, timesUsed.add(BigDecimal.ONE));
        }else{
            // The first round that fails ends the recursion, and copies added in earlier rounds
            // stay in the list.
            LOGGER.warn(String.format("Discount: %s, doesnt fill the requirements in deep filter "
                + " requirements supplied [%s]  - benefiths supplied [%s]",currentVikingo.getUuid(), currentVikingo.getSuppliedQuantityReq(), 
                currentVikingo.getSuppliedQuantityBen()));
            return discountsToApply;
        }
       
    }
    
    @Override
    public List<Discount> getDiscountsToApply() {
        // Returns the live list, not a copy, so clear() and the filters change what callers hold.
        return discountsToApply;
    }
    
    
    /**
     * Builds an independent copy so filtering can change it without touching the source discount.
     * BeanUtils.copyProperties(dest, orig) copies property values shallowly, so the list
     * properties are replaced with new lists below.
     */
    private RequirementBenefithDiscount deepCopyDiscount(RequirementBenefithDiscount oldDiscount){
        RequirementBenefithDiscount copiedDiscount = new RequirementBenefithDiscount();
        try {
             // copy the discount
            BeanUtils.copyProperties(copiedDiscount, oldDiscount);
        } catch (IllegalAccessException |InvocationTargetException e) {
            // A copy failure is printed and swallowed, and the partly copied discount is still
            // used.
            e.printStackTrace();
        }
        
        copiedDiscount.setRelatedBenefits(new ArrayList<>());
        copiedDiscount.setRelatedRequeriments(new ArrayList<>());
        
        // Each related benefit becomes a new BenefitDiscount whose parent points back to the copy
        // and not to oldDiscount. A benefit that fails to copy is left out.
        for(TriggeredDiscount oldBenefith : oldDiscount.getRelatedBenefits()){
            BenefitDiscount newBenefith = new BenefitDiscount();
            try {
                BeanUtils.copyProperties(newBenefith, oldBenefith);
                copiedDiscount.getRelatedBenefits().add(newBenefith);
                newBenefith.setParentDiscount(copiedDiscount);
            } catch (IllegalAccessException |InvocationTargetException e) {
            e.printStackTrace();
            }
            
            
        }
        // Requirements are copied the same way, into new RequirementDiscount objects owned by the
        // copy.
        for(TriggeredDiscount oldRequirement : oldDiscount.getRelatedRequeriments()){
            RequirementDiscount copiedReq = new RequirementDiscount();
            
            try {
                BeanUtils.copyProperties(copiedReq, oldRequirement);
                copiedDiscount.getRelatedRequeriments().add(copiedReq);
                copiedReq.setParentDiscount(copiedDiscount);
            } catch (IllegalAccessException |InvocationTargetException e) {
            e.printStackTrace();
            }
        }
        // init it
        copiedDiscount.setBenefitsApplies(new ArrayList<>());
        // Starts the copy with empty applies lists, so matches left on the source discount do not
        // count toward the veryLowFilter check.
        copiedDiscount.setRequiredApplies(new ArrayList<>());
        copiedDiscount.reset();
        
        return copiedDiscount;
    }
    
    /**
     * Returns a new list of new OperationItem objects, so removing or replacing entries in the
     * result leaves src alone.
     */
    private List<OperationItem> deepCopy(List<OperationItem> src){
        
        List<OperationItem> dest = new ArrayList<>(src.size());
        for(OperationItem acc : src){
            dest.add(new OperationItem(acc));
        }
        return dest;
    }

    @Override
    public List<OperationItem> applyDiscount(UUID uuid, OperationItem operationItem, Operation operation) throws IllegalStateException{
        
        // ops starts as the operation's own list. It is reassigned to a filtered list only in the
        // RequirementBenefithDiscount branch.
        List<OperationItem> ops = operation.getItems();
        if(discountsToApply.isEmpty()){
            throw new IllegalStateException("empty discounts to apply");
        }

        
        // The first candidate with the given UUID is the target. Copies added by filterMaxUse
        // share the UUID of their source.
        Optional<Discount> optDiscount = discountsToApply
                .stream().filter((d) -> d.getUuid().equals(uuid)).findFirst();
    
        
        if(!optDiscount.isPresent()){
            throw new IllegalStateException("Discount Not found");
        }
        Discount discoutTargetAux = optDiscount.get();
        
        // The chosen discount is refiltered from scratch: the candidates are emptied and
        // deepFilter adds as many copies as the per-operation limit and filterandPrepareItems
        // allow.
        if(discoutTargetAux instanceof RequirementBenefithDiscount){
            // borramos los que queremos apilar el resto
            discountsToApply.clear();
            // filtramos los items eliminados
            ops = ops.stream()
            		.filter(e ->
	            		e.getPromotionated() != null  ? !e.getPromotionated() && e.getPrice() &&
	            		e.getWaySale().equals(WaySaleItem.UNIT) : e.getWaySale().equals(WaySaleItem.UNIT) && e.getPrice()).collect(Collectors.toList());
            
            // The return value is not needed because deepFilter fills discountsToApply directly.
            deepFilter(discoutTargetAux, ops);
            // Drops father-discount lines with zero or negative quantity from the operation
            // itself, not from the filtered ops.
            operation.getItems().removeIf
            (e ->
            	e.isFatherOperationDiscount() && e.getQuantity().compareTo(BigDecimal.ZERO) <= 0
            );
        }
            
        // Each candidate gets one USER-generated PARENT record. If deepFilter added nothing, no
        // record is made and ops comes back without new items.
        for (Discount discountTarget : discountsToApply){
            

             DiscountItem dsc = new DiscountItem();
             dsc.setDiscount(discountTarget);
             dsc.setOperation(operation);
             dsc.setAmount(BigDecimal.ZERO);
             dsc.setDescription(discountTarget.getDescription());
             dsc.setDiscountType(discountTarget.getDiscountType());
             dsc.setValue(discountTarget.getDiscountValue());
             dsc.setDateApply(LocalDateTime.now());
             dsc.setDiscountApplyTo(discountTarget.getApplyTo());
             dsc.setGeneratedBy(DiscountGenerated.USER);
             dsc.setDiscountItemType(DiscountItemType.PARENT);
             dsc.setUuid(UUID.randomUUID());
             appliesDiscounts.add(dsc);
             // firstNew marks where the appended items start, so the subList below covers only
             // this discount's new items.
             int firstNew = ops.size();
             // the model apply is difined in all discounts
             ops.addAll(discountTarget.apply(operationItem));
             
             // se actualiza el descuento
             for (OperationItem operationItem2 : ops.subList(firstNew, ops.size())) {
             	// The parent amount is the sum of the new items' discounts. For example, new items
             	// discounted 1.50 and 2.00 give an amount of 3.50.
             	dsc.setAmount(dsc.getAmount().add(operationItem2.getDiscount()));
             }
        }
        // Only the candidates are cleared. The recorded DiscountItems stay for later limit counts
        // and deletes.
        this.clear();
        return ops;
    }

    @Override
    public void clear() {
        // Leaves appliesDiscounts and appliesDiscountsDB untouched.
        discountsToApply.clear();
    }



	@Override
	public void deleteDiscountInMemory(OperationItem opITem, Operation operation) {
		// The item loses its promotion flag first on both paths, including the system-discount
		// path.
		opITem.setPromotionated(false);
		// look a trigger discount
		TriggeredDiscount dsc = opITem.getDiscountApplied();
		
		// An item with no triggered discount is treated as carrying a system-generated discount.
		if(dsc == null){
			// search in applistedDiscount
			deleteDiscountSystem(opITem, operation);
			return;
		}
			
		// Throws ClassCastException if the parent is not a RequirementBenefithDiscount.
		RequirementBenefithDiscount fatherDisc = (RequirementBenefithDiscount) dsc.getParentDiscount();
		
		// Removing a requirement undoes the whole parent discount: its records are dropped, and
		// the items of every benefit and of the remaining requirements are reset.
		if(dsc instanceof RequirementDiscount){
			// The requirement is removed before the reset loop below, so that loop covers only the
			// other requirements.
			fatherDisc.getRequiredApplies().remove(dsc);
			List<BenefitDiscount> benefiths = fatherDisc.getBenefitsApplies();
			// Drops every in-memory record of the parent discount's UUID, which frees its uses for
			// normalFilter and deepFilter.
			appliesDiscounts.removeIf(e -> e.getDiscount() != null && e.getDiscount().getUuid().equals( fatherDisc.getUuid() ));
			
			// eliminamos todo lo que se deba y restamos la logic relation
			
			benefiths.forEach(disc -> disc.getSupplieOperations().forEach(op -> {
				op.reset();
				op.setPromotionated(false);
				op.setDiscountApplied(null);
			}));
			
			List<RequirementDiscount> reqs = fatherDisc.getRequiredApplies();
            
            reqs.forEach(disc -> disc.getSupplieOperations().forEach( op -> {
            	op.setPromotionated(false);
            	op.reset();
            	op.setDiscountApplied(null);
            }));
            
            
			return;
		}
		
		// is a benefith discount
		
		// delete related Supplied opetaion
		dsc.getSupplieOperations().forEach(op ->{
			op.setPromotionated(false);
			op.reset();
			op.setDiscountApplied(null);
		});
		
		fatherDisc.getBenefitsApplies().remove(dsc);
		
		// When the last benefit goes, the requirement items are freed too, because nothing is left
		// that they would trigger.
		if(fatherDisc.getBenefitsApplies().isEmpty()){
			// Now deleting 
			List<RequirementDiscount> reqs = fatherDisc.getRequiredApplies();
            
            reqs.forEach(disc -> disc.getSupplieOperations().forEach( op -> {
            	op.reset();
            	op.setPromotionated(false);
            	op.setDiscountApplied(null);
            }));
		}
		
		// Runs for every benefit removal, even when other benefits remain.
		appliesDiscounts.removeIf(e -> e.getDiscount() != null && e.getDiscount().getUuid().equals( fatherDisc.getUuid() ));
	}
	
	/**
	 * Elimina el descuento generado por el sistema. Implementation in memory
	 * @param opITem
	 * @param operation
	 */
	private void deleteDiscountSystem(OperationItem opITem, Operation operation ){
		// Is a simple discoutn system in amount

		Optional<DiscountItem> searchChild = DiscountItemPredicate.findFirstDiscountItem(appliesDiscounts
				,DiscountItemPredicate.isChildSistem(opITem));
		
		if(!searchChild.isPresent()){
			// Both missing-record cases log first and then throw IllegalStateException.
			LOGGER.warn("in method deleteDiscounSystem is't posible find discount item, item {}",opITem.getUuid());
			throw new IllegalStateException("No es posible encontrar un descuento.");
		}
	
		//siempre ncesitamos el padre porque podemos tener uno o mas descuentos hijos
		//si es generado en sistema y es un hijo el padre es obligatorio y de ese modo se
		// restan los descuentos de la operacion
		DiscountItem childDiscounItem = searchChild.get();
		
		// A system child must carry its parent, because the parent holds the amount that has to be
		// reduced.
		if(childDiscounItem.getParentDiscountItem() == null){
			LOGGER.warn("in method deleteDiscounSystem is't posible find parent discount item, is null");
			throw new IllegalStateException("No es posible encontrar un descuento padre.");
		}

		// buscamos en las listas de descuentos aplicados.
		Optional<DiscountItem> searchParent = DiscountItemPredicate.findFirstDiscountItem(appliesDiscounts, DiscountItemPredicate.isParentSystem(operation)
		.and(DiscountItemPredicate.isSame(childDiscounItem.getParentDiscountItem())));
		
		
		if(!searchParent.isPresent()){
			LOGGER.warn("in method deleteDiscounSystem is't posible find parent discount item in appliesDiscounts collection");
			throw new IllegalStateException("No es posible encontrar un descuento padre.");
		}

		// lo encontramos elimamos el padre y los hijos
		DiscountItem parentDiscountItem = searchParent.get();
		// Decides what to remove from the number of children the parent still has.
		List<DiscountItem> dscItemChilds = DiscountItemPredicate.filterDiscountItems(appliesDiscounts, DiscountItemPredicate.imChildFrom(parentDiscountItem));
		
		// Without a child list, only the parent is removed.
		if(dscItemChilds == null){
			appliesDiscounts.remove(parentDiscountItem);
		}
		else if(dscItemChilds.size() == 1){
			// With one child, which is the one being deleted, parent and child are both removed.
			appliesDiscounts.remove(parentDiscountItem);
			appliesDiscounts.remove(childDiscounItem);
		}else{
			// si tiene mas de un hijo le restamos al padre el total que le aporta el hijo
			parentDiscountItem.setAmount(parentDiscountItem.getAmount().subtract(childDiscounItem.getAmount()));
			appliesDiscounts.remove(childDiscounItem);
		}
			

		// ya lo eliminamos viendo si es padre o hijo.
		
	}
	
	/**
	 * Takes one discount from the iterator and returns at once if the iterator is empty. Each
	 * supplied item of its benefits and requirements is freed, moved to the end of the operation's
	 * item list, and removed from its supplied list.
	 */
	public void recursivityDelete(Iterator<TriggeredDiscount> iterator, Operation op){
			
			if(!iterator.hasNext())
				return;
			
			Discount disc = iterator.next();
			// Throws ClassCastException for any other discount type.
			RequirementBenefithDiscount fatherdisc = (RequirementBenefithDiscount) disc;
			
			for(TriggeredDiscount _disc : fatherdisc.getBenefitsApplies() ){
				// The predicate changes every supplied item before the test: it restores the full
				// amount and drops the promotion. For example, unit price 2.50 with quantity 4
				// gives an amount of 10.00.
				List<OperationItem> newOps = _disc.getSupplieOperations().stream().filter(e ->
					{
						// mutable
						e.setAmount(e.getUnitPrice().multiply(e.getQuantity()));
						OperationItem aux = e;
						aux.setPromotionated(false);
						aux.setDiscountApplied(null);
						// end mute
						return !aux.isFatherOperationDiscount();
					}
				).collect(Collectors.toList());
				
				// Removing and then re-adding moves the kept items to the end of the list, and
				// adds any that were not in it. Father-discount items are not in newOps, so they
				// stay where they are.
				op.getItems().removeAll(newOps);
				
				op.getItems().addAll(newOps);
				
				// Emptying the supplied list unlinks the items from this benefit.
				_disc.getSupplieOperations().clear();
			}
			
			// Requirement items are freed the same way, except that their amount is not recomputed
			// and no item is filtered out.
			for(TriggeredDiscount _disc : fatherdisc.getRequiredApplies() ){
				_disc.getSupplieOperations().forEach(e -> {
					e.setPromotionated(false);
					e.setDiscountApplied(null);
				});
				
				op.getItems().removeAll(_disc.getSupplieOperations());
				
				op.getItems().addAll(_disc.getSupplieOperations());
				
				_disc.getSupplieOperations().clear();
			}
	}



	@Override
	public List<DiscountItem> getAppliedDiscounts() {
		// Returns the live list, not a copy.
		return appliesDiscounts;
	}

	@Override
	public List<DiscountItem> getAppliedDiscountsParents() {
		// Only the records the isParent predicate accepts.
		return DiscountItemPredicate.filterDiscountItems(getAppliedDiscounts(), DiscountItemPredicate.isParent());
	}

	@Override
	public List<DiscountItem> getAppliedDiscountsChilds() {
		// Only the records the isChild predicate accepts.
		return DiscountItemPredicate.filterDiscountItems( getAppliedDiscounts(), DiscountItemPredicate.isChild());	
	}


	@Override
	public void deleteDiscountDB(OperationItem opITem, Operation operation,
			DiscountItem fatherDiscount,  List<DiscountItem> triggeredDiscount ) {
		
		// The deleted item is reset even when triggeredDiscount is empty. In that case nothing
		// else happens, and the DB list keeps the father record.
		opITem.reset();
		opITem.setPromotionated(false);
		opITem.setDiscountApplied(null);
		
		// si llego hasta aca el padre tiene al menos un elemento.
			for (DiscountItem triggerDiscount : triggeredDiscount) {
				// Matches on the DiscountItem UUID of the father, not on a discount UUID. Only the
				// first pass removes anything.
				appliesDiscountsDB.removeIf(e -> e.getUuid().equals(fatherDiscount.getUuid()));
				
				// Finds the other lines of the operation with the trigger's item UUID and a
				// positive quantity, and excludes the deleted item itself.
				List<OperationItem> opsToReste = operation.getItems().stream().filter(opItem -> !opItem.equals(opITem) && 
					opItem.getUuid().equals(triggerDiscount.getOperationItem().getUuid()) && opItem.getQuantity().compareTo(BigDecimal.ZERO) > 0)
					.collect(Collectors.toList());
				
				opsToReste.stream().forEach(op -> {
						
					op.reset();
					op.setPromotionated(false);
					op.setDiscountApplied(null);
				});
			}
			
	}

	@Override
	public List<DiscountItem> getAppliedDiscountsDB() {
		return appliesDiscountsDB;
	}
        
        @Override
        public String toString(){
            // Reports only the sizes of the three lists.
            return String.format("Discount to Apply [%s] -- DiscountApplyMem [%s] -- DiscountApplyDB [%s]", 
                    discountsToApply.size(),appliesDiscounts.size(), appliesDiscountsDB.size());
        }

	@Override
	public List<OperationItem> applyDiscount(Operation operation) {
		List<OperationItem> ops = operation.getItems();
		if(discountsToApply.isEmpty()){
			throw new IllegalStateException("empty discounts to apply");
		}

		// The exact class must match, so subclasses of GeneralDiscountOperation are not found.
		Optional<Discount> optDiscount = discountsToApply.stream().filter(d -> d.getClass().equals(GeneralDiscountOperation.class)).findFirst();
		if(!optDiscount.isPresent()){
			throw new IllegalStateException("Discount Not found");
		}
		Discount discoutTargetAux = optDiscount.get();

		// Always true once the exact-class search has succeeded.
		if(discoutTargetAux instanceof GeneralDiscountOperation){
			// filtramos los items eliminados
			ops = ops.stream().filter(e -> e.getPromotionated() != null  ? !e.getPromotionated() && e.getPrice() : e.getPrice()).collect(Collectors.toList());

			if(ops == null || ops.isEmpty()){
				throw new IllegalStateException("No hay productos disponibles para aplicar el descuento.");
			}

			// we need to delete the 0 quantity item
			operation.getItems().removeIf(e -> e.isFatherOperationDiscount() && e.getQuantity().compareTo(BigDecimal.ZERO) <= 0);
		}

		List<OperationItem> ops2 = new ArrayList<>();

		// Every candidate is processed, not only the general discount found above.
		for (Discount discountTarget : discountsToApply){

			DiscountItem dsc = null;

			// validations for system discount
			if(appliesDiscounts != null && !appliesDiscounts.isEmpty()){
				// An undeleted SYSTEM PARENT record is reused if one exists, so later general
				// discounts accumulate under that first parent.
				final DiscountItem localize = this.appliesDiscounts.stream().filter( (item) -> 
					item.getGeneratedBy().equals(DiscountGenerated.SYSTEM) 
					&& item.getDiscountItemType().equals(DiscountItemType.PARENT)
					&& !item.getDeleted()
				).findFirst().orElse(null);

				if(localize != null ){
					dsc = localize;
				}
			}
			// A new parent is created only when none was found, and the candidate is cast to
			// GeneralDiscountOperation to read its note.
			if(dsc == null){
				dsc = fillDiscountItemParent(operation, discountTarget);
			  	dsc.setNote(((GeneralDiscountOperation) discountTarget).getNote());
			  	// save it
			  	appliesDiscounts.add(dsc);
			}

			// the model apply is difined in all discounts
			int firstNew = ops2.size();
			// The parent record is passed to apply together with the filtered items. Each new item
			// then gets its own CHILD record below.
			ops2.addAll(discountTarget.apply(ops, dsc));

		 	for (OperationItem operationItem : ops2.subList(firstNew, ops2.size())) {
			 	DiscountItem discItemChild = this.fillDiscountItemChild(discountTarget, dsc, operationItem);
			 	// save it
			  	appliesDiscounts.add(discItemChild);
		 	}

		}

		// we accumulate al new descount items to the operation
		ops.addAll(ops2);
		
        // ops is the filtered list from collect, so the new items go only into the returned list
        // and not into operation.getItems(). discountsToApply is not cleared here.
        return ops;

	}

	@Override
	public List<OperationItem> applyDiscount(OperationItem operationItem, Operation operation) throws IllegalStateException{
        
		// Starts empty, so the result holds only items created by the discounts.
		List<OperationItem> ops = new ArrayList<>();
        
        if(discountsToApply.isEmpty()){
            throw new IllegalStateException("empty discounts to apply");
        }
        
        // At least one candidate of exact class DetailDiscountOperation is required, but all
        // candidates are then processed and cast to that class.
        Optional<Discount> optDiscount = discountsToApply
                .stream().filter(d -> d.getClass().equals(DetailDiscountOperation.class)).findFirst();
    
        
        if(!optDiscount.isPresent()){
            throw new IllegalStateException("Discount Not found");
        }
           
        for (Discount discountTarget : discountsToApply){
             // Parents built here are marked SYSTEM by fillCommonDiscountItemSystem, unlike the
             // USER parents of the UUID overload.
             DiscountItem dsc = fillDiscountItemParent(operation, discountTarget);
             dsc.setNote(((DetailDiscountOperation) discountTarget).getNote());
             appliesDiscounts.add(dsc);
             int firstNew = ops.size();

             // the model apply is difined in all discounts
             ops.addAll(discountTarget.apply(operationItem));

             
             // Each new item gets a CHILD record, and its discount is added to the parent amount.
             for (OperationItem operationItem2 : ops.subList(firstNew, ops.size())) {
            	 DiscountItem discItemChild = this.fillDiscountItemChild(discountTarget, dsc, operationItem2);
            	 appliesDiscounts.add(discItemChild);
            	 dsc.setAmount(dsc.getAmount().add(operationItem2.getDiscount()));
			}
        }
        this.clear();
        return ops;		
	}
	
	
    private DiscountItem fillDiscountItemChild(Discount discountTarget, DiscountItem dsc, OperationItem operationItem) {
    	
    	// A child is tied to one item. Both its amount and its value are that item's discount.
    	DiscountItem discountItem = new DiscountItem();
    	
    	discountItem.setOperationItem(operationItem);
    	discountItem.setAmount(operationItem.getDiscount());
    	discountItem.setDiscountItemType(DiscountItemType.CHILD);
    	discountItem.setParentDiscountItem(dsc);
    	discountItem.setValue(operationItem.getDiscount());
    	
    	fillCommonDiscountItemSystem(discountTarget, discountItem);
    	
		return discountItem;
	}

	private DiscountItem fillDiscountItemParent(Operation operation, Discount discountTarget) {
    	
    	// A parent starts at zero. Its value is the discount's configured value, not an amount.
    	DiscountItem discountItem = new DiscountItem();
    	
    	discountItem.setOperation(operation);
    	discountItem.setAmount(BigDecimal.ZERO);
    	discountItem.setDiscountItemType(DiscountItemType.PARENT);
    	discountItem.setValue(discountTarget.getDiscountValue());
    	
    	fillCommonDiscountItemSystem(discountTarget, discountItem);
		return discountItem;
	}

	/**
	 * Gives every system record a fresh random UUID, the current time, the SYSTEM origin and a
	 * deleted flag of false. The reuse search in applyDiscount(Operation) depends on the SYSTEM
	 * origin and the false deleted flag.
	 */
	private void fillCommonDiscountItemSystem(Discount discountTarget,
			DiscountItem discountItem) {
		
		discountItem.setDescription(discountTarget.getDescription());
		discountItem.setDiscountType(discountTarget.getDiscountType());
		discountItem.setDateApply(LocalDateTime.now());
		discountItem.setDiscountApplyTo(discountTarget.getApplyTo());
    	discountItem.setGeneratedBy(DiscountGenerated.SYSTEM);	
    	discountItem.setUuid(UUID.randomUUID());
    	discountItem.setDeleted(false);
		
	}
	
    
}
