/*
 * Builds reusable Predicate<DiscountItem> tests over an item's type, creator, operation, operation
 * item and parent. It composes them with and() into system-parent and system-child checks, and
 * applies any predicate to a list through filterDiscountItems or findFirstDiscountItem. Items are
 * matched by UUID equality rather than object identity.
 */
package io.tellevan.UltimatePOS.domain.predicate;

import io.tellevan.UltimatePOS.discount.domain.DiscountGenerated;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.discount.domain.DiscountItemType;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DiscountItemPredicate {


    /**
     * Throwing here blocks instantiation even through reflection; the class offers only static
     * factories.
     */
    private DiscountItemPredicate() {
        throw new IllegalStateException();
    }


    /**
     * Calls equals on the item's type, so an item with a null type throws NullPointerException
     * instead of failing the test; isChild and both creator checks behave the same way.
     */
    public static Predicate<DiscountItem> isParent(){
        return discountItem -> discountItem.getDiscountItemType().equals(DiscountItemType.PARENT);
    }

    public static Predicate<DiscountItem> isChild(){
        return discountItem -> discountItem.getDiscountItemType().equals(DiscountItemType.CHILD);
    }



    /**
     * An item with no operation item fails the test rather than throwing; the argument must be
     * non-null, since its UUID is read each time the predicate runs.
     */
    public static Predicate<DiscountItem> isSameOperationItem(OperationItem operationItem) {
        return discountItem -> discountItem.getOperationItem() != null && discountItem.getOperationItem().getUuid().equals(operationItem.getUuid());
    }


    public static Predicate<DiscountItem> isSame(DiscountItem toDiscountItem){
        return discountItem -> discountItem.getUuid().equals(toDiscountItem.getUuid());
    }



    public static Predicate<DiscountItem> wasCreatedBySystem(){
        return discountItem -> discountItem.getGeneratedBy().equals(DiscountGenerated.SYSTEM);
    }

    public static Predicate<DiscountItem> wasCreatedByUser(){
        return discountItem -> discountItem.getGeneratedBy().equals(DiscountGenerated.USER);
    }


    public static Predicate<DiscountItem> hasOperation(Operation operation) {

        return discountItem -> discountItem.getOperation() != null && discountItem.getOperation().getUuid().equals(operation.getUuid());


    }


    /**
     * and() short-circuits left to right, so the type check runs first and the operation and
     * creator checks run only for parents.
     */
    public static Predicate<DiscountItem> isParentSystem(Operation operation) {
        return isParent().and(hasOperation(operation)).and(wasCreatedBySystem());
    }


    public static Predicate<DiscountItem> imChildFrom(DiscountItem parentDiscountItem){

        return isMyParent(parentDiscountItem).and(isChild());
    }

    public static Predicate<DiscountItem> isMyParent(DiscountItem parentDiscountItem) {
        return discountItem -> discountItem.getParentDiscountItem() != null && discountItem.getParentDiscountItem().getUuid().equals(parentDiscountItem.getUuid());
    }

    public static Predicate<DiscountItem> isChildSistem(OperationItem operationItem) {
        return isChild().and(isSameOperationItem(operationItem)).and(wasCreatedBySystem());
    }

    /**
     * Collects matches into a new list in source order, leaving data unchanged; an empty input or
     * no match yields an empty list.
     */
    public static List<DiscountItem> filterDiscountItems(List<DiscountItem> data, Predicate<DiscountItem> predicate){
        return data.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Returns the earliest match in list order, or Optional.empty when nothing matches.
     */
    public static Optional<DiscountItem> findFirstDiscountItem(List<DiscountItem> data, Predicate<DiscountItem> predicate){
        return data.stream().filter(predicate).findFirst();
    }



}
