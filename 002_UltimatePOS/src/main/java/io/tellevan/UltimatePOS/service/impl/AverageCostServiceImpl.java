/*
 * Keeps a running average cost per item and place as a chain of AverageCost rows, where only a row
 * flagged isCurrent is read as the live value. A receipt goes through calculateAverageCost, which
 * either starts a fresh record or, via updateAverageCost, retires the current row and builds its
 * successor from the old average and the stock on hand. editAverageCost does the same for a
 * changed receipt cost. calculateAverageCost and editAverageCost send a CREATE message for the new
 * record, and updateAverageCost sends an UPDATE message for the retired one. The other queries
 * read current averages to price recipes, packages, modifiers and internal operations through a
 * Hibernate Session unwrapped from the EntityManager.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.AverageCost;
import io.tellevan.UltimatePOS.domain.CostType;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.AverageCostRepository;
import io.tellevan.UltimatePOS.service.AverageCostService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.stock.service.ReservedItemService;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AverageCostServiceImpl implements AverageCostService {
	
	/**
	 * Unwrapped into a Hibernate Session by save and by every Criteria or HQL query here; get goes
	 * through the repository instead.
	 */
	private EntityManager entityManager;
	private AverageCostRepository averageCostRepository;
	private ReservedItemService reservedItemService;
	private ConfigService configService;
	private MessageCreatorService messageCreatorService;
	
	@Autowired
	public void setAverageCostRepository(AverageCostRepository averageCostRepository) {
		this.averageCostRepository = averageCostRepository;
	}
	
	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}
	
	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;  
	}
	
	@Autowired
	public void setReservedItemService(ReservedItemService reservedItemService) {
		this.reservedItemService = reservedItemService;
	}

	@Override
	public Optional<AverageCost> get(String id) {
		// UUID.fromString throws IllegalArgumentException for a malformed id before the repository
		// is reached.
		return averageCostRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<AverageCost> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {}

	@Override
	public Boolean isAverageCostInventory(UUID enterprise) {
		// A null enterprise skips the config lookup and is treated as FIFO, so the result is
		// false. Otherwise the configured string must match a CostType constant name exactly, or
		// valueOf throws IllegalArgumentException.
		final String inventory = enterprise == null ? "FIFO" : configService.getEnterpriceInvetoryControll(enterprise); 
		final Boolean acOperations = CostType.valueOf(inventory).equals(CostType.AVERAGE_COST);	
		return acOperations;
	}

	@Override
	public AverageCost save(AverageCost averagecost) {
        // saveOrUpdate makes the given instance persistent in the session, so the same object is
        // returned.
        Session session = entityManager.unwrap(Session.class);
        session.saveOrUpdate(averagecost);
		return averagecost;
	}

	@Override
	public AverageCost editAverageCost(UUID item, Place place, BigDecimal receivedCost, UUID operation) {
		// Expects a current record for item and place; if there is none, previous is null and the
		// next line throws NullPointerException.
		AverageCost previous = this.findByItemAndPlace(item, place.getUuid());
		BigDecimal previousReceivedCost = previous.getReceivedCost();
		BigDecimal previousReceivedQty = previous.getReceivedQty();
		// The previous receipt's quantity is passed as the new receipt quantity, so an edit
		// changes only the cost side. updateAverageCost also retires and saves previous before the
		// new record exists.
		AverageCost averageCost = this.updateAverageCost(previous, receivedCost, previousReceivedQty);
		// The entity's formula gets the old average, the stock on hand, the new cost, and the old
		// receipt's cost and quantity, all read before updateAverageCost ran.
		averageCost.setCostAverage(averageCost.editAverageCostOnBuyings(previous.getCostAverage(), averageCost.getPreviousQty(), receivedCost, previousReceivedCost, previousReceivedQty));
		averageCost.setOperation(operation);
		messageCreatorService.createBackendMessage(averageCost, MessageAction.CREATE_AVERAGE_COST);
		// Unlike calculateAverageCost, this method saves the new record, after its message has
		// been created.
		save(averageCost);
		return averageCost;
	}
	
	@Override
	public AverageCost findByItemAndPlace(UUID item, UUID place) {
		final Session session = entityManager.unwrap(Session.class);
		final Criteria criteria = session.createCriteria(AverageCost.class)
                .add(Restrictions.eq("place", place))
                .add(Restrictions.eq("item", item))
                .add(Restrictions.eq("isCurrent", true))
                .addOrder(Order.desc("operationDate"))
                .setMaxResults(1);	
		// Descending operationDate with one result picks the newest current row if several are
		// flagged, so uniqueResult cannot throw. A null result means the item has no history at
		// this place.
		final AverageCost averageCost = (AverageCost) criteria.uniqueResult();
		return averageCost;
	}
	
	@Override
	public AverageCost calculateAverageCost(String desc, UUID item, Place place, BigDecimal receivedCost, BigDecimal receivedQty, UUID operation) {
		final AverageCost previousAverageCost = findByItemAndPlace(item, place.getUuid());
		AverageCost newAverageCost = null;
			// With no current record, previous cost and previous quantity start at zero, so the
			// new record carries only this receipt as input.
			if(Objects.isNull(previousAverageCost)) {
				newAverageCost = createAverageCost(desc, item, place.getUuid(), receivedCost, receivedQty);
			} else {
				newAverageCost = updateAverageCost(previousAverageCost, receivedCost, receivedQty);
			} 
		// The entity computes the average from the four inputs set above. On an update, the
		// previous quantity is the stock on hand from ReservedItemService, not a stored quantity.
		newAverageCost.setCostAverage(newAverageCost.calculateAverageCost(newAverageCost.getPreviousAverageCost(), 
				newAverageCost.getPreviousQty(), newAverageCost.getReceivedCost(), newAverageCost.getReceivedQty()));
		newAverageCost.setOperation(operation);
		messageCreatorService.createBackendMessage(newAverageCost, MessageAction.CREATE_AVERAGE_COST);
		// The new record is returned unsaved, and at this point only the retired previous row has
		// been persisted. The new record stays invisible to findByItemAndPlace until it is saved.
		return newAverageCost;
	}
	
	/**
	 * Builds the successor to a current record with a new uuid and timestamp, the old average as
	 * previousAverageCost, and the stock on hand at the place as previousQty. It then flips the
	 * old record to non-current, saves it and sends an UPDATE message.
	 */
	private AverageCost updateAverageCost(AverageCost previusAverageCost, BigDecimal receivedCost, BigDecimal receivedQty) {
		final AverageCost newAverageCost = new AverageCost();
		newAverageCost.setUuid(UUID.randomUUID());
		newAverageCost.setItemName(previusAverageCost.getItemName());
		newAverageCost.setOperationDate(LocalDateTime.now());
		newAverageCost.setPreviousAverageCost(previusAverageCost.getCostAverage());
		newAverageCost.setPreviousQty(reservedItemService.getExistenceByPlace(previusAverageCost.getPlace(), previusAverageCost.getItem()));
		newAverageCost.setReceivedCost(receivedCost);
		newAverageCost.setReceivedQty(receivedQty);
		newAverageCost.setPlace(previusAverageCost.getPlace());
		newAverageCost.setItem(previusAverageCost.getItem());
		newAverageCost.setIsCurrent(true);
		// Clearing the flag on the old record takes it out of every isCurrent query in this class.
		previusAverageCost.setIsCurrent(false);
		save(previusAverageCost);
		messageCreatorService.createBackendMessage(previusAverageCost, MessageAction.UPDATE_AVERAGE_COST);
		return newAverageCost;
	}

	@Override
	public BigDecimal totalByItemsAndPlace(List<UUID> items, UUID place) {
		final Session session = entityManager.unwrap(Session.class);
		final Criteria criteria = session.createCriteria(AverageCost.class)
				.add(Restrictions.eq("place", place))
				.add(Restrictions.in("item", items))
                .add(Restrictions.eq("isCurrent", true))
                .setMaxResults(1);
		final ProjectionList projList = Projections.projectionList();
        projList.add(Projections.sum("costAverage"));
        criteria.setProjection(projList);
        // A sum over no rows yields null. setMaxResults(1) does not limit what is summed, because
        // the aggregate returns a single row.
        final BigDecimal total = (BigDecimal) criteria.uniqueResult();
		// Null, zero and negative sums all come back as ZERO; for example, a sum of -3.50 returns
		// 0.
		if (Objects.nonNull(total) && total.compareTo(BigDecimal.ZERO) > 0) {
			return total;
		}
		return BigDecimal.ZERO;
	}

	@Override
	public Map<UUID, BigDecimal> findByItemsAndPlace(List<UUID> items, UUID place) {
		final Session session = entityManager.unwrap(Session.class);
		final Criteria criteria = session.createCriteria(AverageCost.class)
                .add(Restrictions.eq("place", place))
                .add(Restrictions.in("item", items))
                .add(Restrictions.eq("isCurrent", true));		
		final List<AverageCost> listToMap = criteria.list();
		if (Objects.nonNull(listToMap)) {
			// toMap keys by item. Two current rows for one item make it throw
			// IllegalStateException, and a null costAverage makes it throw NullPointerException.
			return listToMap.stream().collect(Collectors.toMap(AverageCost::getItem, AverageCost::getCostAverage));
		}
			return new HashMap<>();
	}
	
	@Override
	public AverageCost createAverageCost(String desc, UUID item, UUID place, BigDecimal receivedCost, BigDecimal receivedQty) {
		final AverageCost averageCost = new AverageCost();
		averageCost.setUuid(UUID.randomUUID());
		averageCost.setItemName(desc);
		averageCost.setOperationDate(LocalDateTime.now());
		averageCost.setPreviousAverageCost(BigDecimal.ZERO);
		averageCost.setPreviousQty(BigDecimal.ZERO);
		averageCost.setReceivedCost(receivedCost);
		averageCost.setReceivedQty(receivedQty);
		averageCost.setPlace(place);
		averageCost.setItem(item);
		averageCost.setIsCurrent(true);
		return averageCost;
	}

	@Override
	public BigDecimal calculateTotalAverageCostByItemAndPlaceOnRecipe(UUID presentation, UUID place) {
		final Session session = entityManager.unwrap(Session.class);
		// Prices a recipe presentation: each Kit row whose kit is this presentation adds
		// k.quantity times p.quantity times the component item's current average at the place. For
		// example, components 2 × 4.00 and 1 × 3.00 with p.quantity 1 give 11.00.
		final Query totalCost = session.createQuery("select sum(k.quantity*p.quantity*a.costAverage) as totalAvg from Presentation as p inner join Kit as k on p.uuid = k.kit\r\n" + 
				" inner join Presentation as pr on k.presentation = pr.uuid\r\n" + 
				" inner join AverageCost as a on a.item = pr.item where p.uuid = :pres and a.isCurrent = true and a.place = :place");
		totalCost.setParameter("pres", presentation);
		totalCost.setParameter("place", place);
		BigDecimal b = (BigDecimal) totalCost.getSingleResult();
		// A sum over no matching rows, such as no components or no current cost at this place, is
		// null and becomes ZERO.
		return Objects.nonNull(b) ? b : BigDecimal.ZERO;
	}

	@Override
	public BigDecimal getAverageCostByPresentationAndPlaceOnModifiers(UUID presentation, UUID place) {
			final Session session = entityManager.unwrap(Session.class);
			// Reads the current average of the presentation's item, but only when that
			// presentation appears as a component in some Kit. Each such Kit row yields a result
			// row, and setMaxResults(1) keeps uniqueResult from throwing.
			final Query totalCost = session.createQuery("select a.costAverage as totalAvg from Kit as k inner join Presentation as pr on k.presentation = pr.uuid\r\n" + 
					" inner join AverageCost as a on a.item = pr.item where pr.uuid = :pres and a.isCurrent = true and a.place = :place");
			totalCost.setParameter("pres", presentation);
			totalCost.setParameter("place", place);
			BigDecimal b = (BigDecimal) totalCost.setMaxResults(1).uniqueResult();
			return Objects.nonNull(b) ? b : BigDecimal.ZERO;
}

	@Override
	public BigDecimal calculateTotalAverageCostByPackageAndPlaceOnRecipe(UUID presentation, UUID place) {
		final Session session = entityManager.unwrap(Session.class);
		// Two-level recipe: the package's kits point to presentations that are themselves kits,
		// and the components of those kits carry the costs, with all four quantities multiplied
		// in. For example, 2 × 3 × 1 × 1 × 4.00 gives 24.00.
		final Query totalCost = session.createQuery("select sum(k.quantity*k2.quantity*p.quantity*p2.quantity*a.costAverage) \r\n" + 
				"from Presentation as p \r\n" + 
				"inner join Kit as k  on k.kit = p.uuid \r\n" + 
				"inner join Kit as k2 on k.presentation = k2.kit \r\n" + 
				"inner join Presentation as p2 on p2.uuid = k2.presentation \r\n" + 
				"inner join AverageCost  as a  on a.item  = p2.item \r\n" + 
				"where \tp.uuid  \t= :pres \r\n" + 
				"and \ta.isCurrent = true \r\n" + 
				"and \ta.place \t= :place");
		totalCost.setParameter("pres", presentation);
		totalCost.setParameter("place", place);
		BigDecimal b = (BigDecimal) totalCost.getSingleResult();
		return Objects.nonNull(b) ? b : BigDecimal.ZERO;
	}
	
	@Override
	public BigDecimal calculateTotalAverageCostByModifierAndPlaceOnRecipe(final List<OperationItem> lOptItem, final OperationItem opItem, final Presentation presentation, final UUID place) {
		BigDecimal totalRM = calculateTotalAverageCostByItemAndPlaceOnRecipe(presentation.getUuid(), place);
		totalRM = Objects.nonNull(totalRM) ? totalRM : BigDecimal.ZERO;
		// number of times each modifier presentation is attached to opItem
		final HashMap<UUID, BigDecimal> pro = new HashMap<>();
		for (OperationItem i : lOptItem) {
			// Counts only non-price items whose parent account item is opItem, and each occurrence
			// adds its own recipe cost to the total.
			if (!i.getPrice() && Objects.nonNull(i.getParentAccountItem()) && i.getParentAccountItem().getUuid().equals(opItem.getUuid())) {
				BigDecimal a = calculateTotalAverageCostByItemAndPlaceOnRecipe(i.getPresentation().getUuid(), place);
				totalRM = totalRM.add(a);
				if (Objects.isNull(pro.get(i.getPresentation().getUuid()))) {
					pro.put(i.getPresentation().getUuid(), BigDecimal.ZERO);
				}
				// Example: two attached items with presentation M and one with presentation N give
				// {M: 2, N: 1}, and M's recipe cost is added twice.
				pro.put(i.getPresentation().getUuid(), pro.get(i.getPresentation().getUuid()).add(BigDecimal.ONE));
			}
		}	
		// The per-presentation counts are stored on opItem as a side effect before the total is
		// returned.
		opItem.setProrrateCosts(pro);
		return totalRM;
	}
	
	@Override
	public void setAverageCostOnInternalOperations(OperationItem operationItem, UUID place) {
		// Looks up by the presentation's item; when no current record exists, the operation item
		// is left unchanged.
		AverageCost averageCost = findByItemAndPlace(operationItem.getPresentation().getItem().getUuid(), place);
		if (Objects.nonNull(averageCost)) {
			operationItem.setUnitPrice(averageCost.getCostAverage());
			// Example: quantity 3 at an average of 12.50 gives priceBase and amount of 37.50, with
			// every tax rate and every generated tax set to zero.
			operationItem.setPriceBase(averageCost.getCostAverage().multiply(operationItem.getQuantity()));
			operationItem.setItemPrice(averageCost.getCostAverage());
			operationItem.setTaxrateIeps(BigDecimal.ZERO);
			operationItem.setIepsGenerated(BigDecimal.ZERO);
			operationItem.setIvaGenerated(BigDecimal.ZERO);
			operationItem.setTaxrateIva(BigDecimal.ZERO);
			operationItem.setAmount(operationItem.getQuantity().multiply(operationItem.getUnitPrice()));
		}
	}
}
