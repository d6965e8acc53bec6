/*
 * Spring service that stores DiscountItem entities through the repository and, in reflectDiscount,
 * moves the discount items attached to one set of operation items onto their copies. Each moved
 * item is flagged as deleted and replaced by a saved copy, and a backend message is created for
 * every saved item. Parents and children are moved together so each child copy points at its
 * parent's copy. Most single-entity methods delegate directly to the repository.
 */
package io.tellevan.UltimatePOS.discount.service.impl;

import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.discount.repository.DiscountItemRepository;
import io.tellevan.UltimatePOS.discount.service.DiscountItemService;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DiscountItemServiceImpl extends BaseServiceImpl implements DiscountItemService {

	/**
	 * Used only in reflectDiscount, which unwraps the Hibernate Session to run a Criteria query.
	 */
	@Autowired
	private EntityManager entityManager;

	private DiscountItemRepository dscItemRepo;
	private MessageCreatorService messageCreatorService;

	@Autowired
	public void setDscItemRepo(DiscountItemRepository dscItemRepo) {
		this.dscItemRepo = dscItemRepo;
	}

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	/**
	 * UUID.fromString throws IllegalArgumentException if the id is not a valid UUID, before the
	 * repository is reached.
	 */
	@Override
	public Optional<DiscountItem> get(String id) {
		return this.dscItemRepo.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<DiscountItem> getAll() {
		return this.dscItemRepo.findAll();
	}

	/**
	 * Removes the row itself, unlike logicDelete, which only sets the deleted flag.
	 */
	@Override
	public void delete(String id) {
		this.dscItemRepo.deleteById(UUID.fromString(id));
	}

	/**
	 * REQUIRED joins the caller's transaction if there is one. Calls from reflectDiscount go
	 * through this instance rather than the Spring proxy, so they run in reflectDiscount's
	 * transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public DiscountItem save(DiscountItem entity) {
		return this.dscItemRepo.save(entity);
	}

	@Override
	public Collection<DiscountItem> getDiscountByOperation(Operation op) {
		return (Collection<DiscountItem>) this.dscItemRepo.findByOperation(op);
	}

	@Override
	public Collection<DiscountItem> getDiscountByOperationItem(OperationItem item) {
		return (Collection<DiscountItem>) this.dscItemRepo.findByOperationItem(item);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void logicDelete(DiscountItem discountItem) {
		discountItem.setDeleted(Boolean.TRUE);
		dscItemRepo.save(discountItem);
	}

	@Override
	public Collection<DiscountItem> getDiscountByDiscount(Discount discount) {
		return (Collection<DiscountItem>) this.dscItemRepo.findByDiscount(discount);
	}

	/**
	 * The update must run inside a transaction, which this annotation provides.
	 */
	@Override
	@Transactional
	public void deleteDiscountItemByRelatedDiscount(List<UUID> uuidDiscount) {
		this.dscItemRepo.deleteDiscountItemsByDiscount(uuidDiscount);

	}

	@Override
	public Collection<DiscountItem> getChildsDiscounts(DiscountItem opItem) {
		return (Collection<DiscountItem>) this.dscItemRepo.findByParentDiscountItem(opItem);
	}

	/**
	 * Returns only the content of the requested page and drops the total count and page metadata.
	 */
	@Override
	public Collection<DiscountItem> getFatherDiscount(DiscountItem opItem, Pageable page) {
		Page<DiscountItem> pg = this.dscItemRepo.findByRelatedDiscountItems(opItem, page);
		return pg.getContent();
	}

	@Override
	public DiscountItem saveObjectFromMessage(DiscountItem entity) {
		return this.dscItemRepo.save(entity);
	}


	/**
	 * rollbackFor = Exception.class rolls back every save made in this call on any exception,
	 * including the IllegalStateException thrown below partway through the loop. Example: origin
	 * items A and B carry discount items dA and dB, both children of P. They form one group, P to
	 * [dA, dB], and produce six messages: P' and P, then dA' and dA, then dB' and dB.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void reflectDiscount(List<OperationItem> origin, List<OperationItem> toReplace, Operation op) {

		List<UUID> uuids = origin.stream().map(OperationItem::getUuid).collect(Collectors.toList());

		/*
		 * Select de los DiscountItem cuyo operationItem.uuid esté dentro de la lista
		 * uuids
		 */
		Session session = entityManager.unwrap(Session.class);

		// The parent is joined with a left outer join, so items without a parent still match. The
		// join to operationItem is inner and filters on the origin uuids.
		Criteria criteria = session.createCriteria(DiscountItem.class)
				.createAlias("parentDiscountItem", "parentDiscountItem", JoinType.LEFT_OUTER_JOIN)
				.createAlias("operationItem", "operationItem").add(Restrictions.in("operationItem.uuid", uuids));

		List<DiscountItem> discountItems = criteria.list();
		// Returns when nothing in origin carries a discount item, so toReplace is not touched and
		// no messages are sent.
		if (discountItems == null || discountItems.isEmpty()) {
			return;
		}

		/**
		 * parent -> childs
		 */
		Map<DiscountItem, List<DiscountItem>> discounts = discountItems.stream()
				.collect(Collectors.groupingBy(DiscountItem::getParentDiscountItem));

		// Items are grouped by their parent using the parent's equals and hashCode, so each parent
		// is copied once, however many children point to it.
		for (Map.Entry<DiscountItem, List<DiscountItem>> entry : discounts.entrySet()) {
			DiscountItem parent = entry.getKey();
			
			List<DiscountItem> childs = entry.getValue();
			
			DiscountItem toReplaceParent = parent.copy();

			// toReplace must hold at least one item: the first item's operation becomes the
			// operation of every parent copy.
			toReplaceParent.setOperation(toReplace.get(0).getOperation());

			// Se eliminan los viejos y se crean las copias
			parent.setDeleted(true);
			// The parent copy is saved before any child copy is set to reference it.
			save(parent);
			save(toReplaceParent);

			createBackendMessage(toReplaceParent, MessageAction.MAKE_DISCOUNT_ITEM, op);
			createBackendMessage(parent, MessageAction.MAKE_DISCOUNT_ITEM, op);

			
			for (DiscountItem discountItem : childs) {
				
				DiscountItem childDiscountItem = discountItem.copy();
				
				childDiscountItem.setParentDiscountItem(toReplaceParent);
				// Picks any item in toReplace that OperationItem.isCopyOf matches against the
				// child's original operation item. If several match, which one is chosen is not
				// fixed.
				OperationItem operationItem = toReplace.stream()
						.filter(OperationItem.isCopyOf(discountItem.getOperationItem()))
						.findAny().orElse(null);

				// A missing copy aborts the whole move, and the transaction rollback undoes the
				// saves made for earlier groups.
				if (operationItem == null) {
					throw new IllegalStateException("It's not possible find element operation item "
							+ discountItem.getOperationItem().getUuid());
				}

				childDiscountItem.setOperationItem(operationItem);
				
				discountItem.setDeleted(true);
				
				save(childDiscountItem);
				save(discountItem);
				
				createBackendMessage(childDiscountItem, MessageAction.MAKE_DISCOUNT_ITEM, op);
				createBackendMessage(discountItem, MessageAction.MAKE_DISCOUNT_ITEM, op);
			}

		}

	}

	/**
	 * Forwards to MessageCreatorService and passes the operation as the message destination.
	 */
	public void createBackendMessage(DiscountItem discountItem,
			MessageAction action,
			SerializedEntityDestination destiny) {
		messageCreatorService.createBackendMessage(discountItem, action, destiny);
	}

}
