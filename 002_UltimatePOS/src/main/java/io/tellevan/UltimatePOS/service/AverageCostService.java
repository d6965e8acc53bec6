/*
 * Defines the average-cost contract on top of the generic CRUD service keyed by String. It
 * computes and creates average costs for an item at a place from quantity and cost, and looks them
 * up per item and place. It also totals them for item lists, recipes, packages and modifiers, and
 * edits or queries them for a product.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface AverageCostService extends CrudService<AverageCost, String> {
	AverageCost save(AverageCost averageCost);
	/**
	 * Takes the Place entity and a presentation id, while createAverageCost takes a plain place
	 * UUID and no presentation.
	 */
	AverageCost calculateAverageCost(String companyId, UUID itemId, Place place, BigDecimal quantity, BigDecimal cost, UUID presentationId);
	AverageCost findByItemAndPlace(UUID itemId, UUID placeId);
	AverageCost createAverageCost(String companyId, UUID itemId, UUID placeId, BigDecimal quantity, BigDecimal cost);
	BigDecimal totalByItemsAndPlace(List<UUID> itemIds, UUID id);
	/**
	 * Returns one BigDecimal per UUID key, where totalByItemsAndPlace takes the same parameter
	 * types and returns a single BigDecimal.
	 */
	Map<UUID, BigDecimal> findByItemsAndPlace(List<UUID> itemIds, UUID uuid);
	BigDecimal calculateTotalAverageCostByItemAndPlaceOnRecipe(UUID itemId, UUID placeId);
	BigDecimal calculateTotalAverageCostByPackageAndPlaceOnRecipe(UUID packageId, UUID placeId);
	BigDecimal calculateTotalAverageCostByModifierAndPlaceOnRecipe(List<OperationItem> itemOptions, OperationItem item, Presentation modifierPresentation, UUID placeId);
	BigDecimal getAverageCostByPresentationAndPlaceOnModifiers(UUID presentationId, UUID placeId);
	void setAverageCostOnInternalOperations(OperationItem item, UUID placeId);
	AverageCost editAverageCost(UUID productId, Place place, BigDecimal amount, UUID presentationId);
	Boolean isAverageCostInventory(UUID productId);
}
