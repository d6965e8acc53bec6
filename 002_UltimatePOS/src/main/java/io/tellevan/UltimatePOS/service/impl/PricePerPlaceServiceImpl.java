/*
 * Stores, fetches, deletes and lists price-per-place records through a Spring Data repository, and
 * limits listings to the owner returned by the base service. The filtered page search first builds
 * a Hibernate subquery of matching record ids. An outer query over those ids then runs twice: once
 * as a row count that sizes the page metadata, and once, with the projection cleared, to fetch the
 * rows for the requested page.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.PricePerPlace;
import io.tellevan.UltimatePOS.repository.PricePerPlaceRepository;
import io.tellevan.UltimatePOS.service.PricePerPlaceService;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PricePerPlaceServiceImpl extends BaseServiceImpl implements PricePerPlaceService{
	
	private EntityManager entityManager;
	private PricePerPlaceRepository pricePerPlaceRepository;
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	@Autowired
	public void setPricePerPlaceRepository(PricePerPlaceRepository pricePerPlaceRepository) {
		this.pricePerPlaceRepository = pricePerPlaceRepository;
	}

	@Override
	public PricePerPlace saveObjectFromMessage(PricePerPlace presentationPrice) {
		return this.pricePerPlaceRepository.save(presentationPrice);
	}

	/**
	 * The id must be a UUID string, because UUID.fromString throws IllegalArgumentException on
	 * anything else; delete converts its id the same way.
	 */
	@Override
	public Optional<PricePerPlace> get(String id) {
		return this.pricePerPlaceRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<PricePerPlace> getAll() {
		User owner = getOwner();
		return this.pricePerPlaceRepository.findByOwner(owner);
	}

	@Override
	public void delete(String id) {
		this.pricePerPlaceRepository.deleteById(UUID.fromString(id));
	}

	/**
	 * A random UUID is assigned only when none is set, so saving an existing record keeps its id;
	 * saveObjectFromMessage stores the object as given, without this step.
	 */
	@Override
	public PricePerPlace save(PricePerPlace presentationPrice) {
		if(presentationPrice.getUuid() == null) { presentationPrice.setUuid(UUID.randomUUID());  }
		return this.pricePerPlaceRepository.save(presentationPrice);
	}

	@Override
	public PagePos<?> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		PagePos<Operation> page;
		User owner = getOwner();
		Session session = entityManager.unwrap(Session.class);
		
		// The subquery groups by uuid so each matching record gives one id, and the outer query
		// then keeps only rows whose uuid is in that set.
		DetachedCriteria dc = DetachedCriteria.forClass(PricePerPlace.class);
    	dc.setProjection(Projections.groupProperty("uuid"));
    	dc.createAlias("createdBy", "createdBy", JoinType.INNER_JOIN);
		
		// A record matches the date when validFrom <= date < validTo, so a record whose validTo
		// equals the requested date is excluded.
		if(filtros.containsKey("aplicationDate")) {
			dc.add(Restrictions.le("validFrom", filtros.get("aplicationDate")));
			dc.add(Restrictions.gt("validTo", filtros.get("aplicationDate")));
		}
		if(filtros.containsKey("presentation")) {
    		dc.add(Restrictions.eq("presentation.uuid", filtros.get("presentation")));
    	}
		if(filtros.containsKey("place")) {
    		dc.add(Restrictions.eq("place.uuid", filtros.get("place")));
    	}
		// The owner restriction is added on every call, so the search only returns records whose
		// owner uuid equals the current owner's.
		dc.createAlias("owner", "owner");
    	dc.add(Restrictions.eq("owner.uuid", owner.getUuid()));
		dc.addOrder(Order.desc("createdOn"));
		
		Criteria criteria = session.createCriteria(PricePerPlace.class);
		criteria.createAlias("createdBy", "createdBy", JoinType.INNER_JOIN);
    	criteria.add(Property.forName("uuid").in(dc));
    	
		// The matching rows are counted before paging; this projection has to be cleared again
		// before entities can be fetched.
		Long count = (Long)criteria.setProjection(Projections.rowCount()).uniqueResult();
		
		Long numPages;
		
		// The page count is rounded up: 25 rows with page size 10 give 2 with remainder 5, so 3
		// pages, while 20 rows give exactly 2. A page size of zero makes the division throw
		// ArithmeticException.
		if ((count % pageSize) == 0) {
			numPages = ((count / pageSize));
		}
		else {
			numPages = ((count / pageSize) +1  );
		}
		
	   	  // Page numbers start at zero: page 2 with size 10 starts at row 20.
	   	  int initPage = (   pageNumber * pageSize   );

	   	  // Clearing the projection turns the criteria back into an entity query. The second
	   	  // transformer replaces the first and drops duplicate root entities from the returned
	   	  // list.
	   	  criteria.setProjection(null);
	      criteria.setResultTransformer(Criteria.ROOT_ENTITY);
	      criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
	      criteria.addOrder(Order.desc("createdOn"));
	      criteria.setFirstResult(initPage);
	      criteria.setMaxResults(pageSize);
	    
	      // With no matches the list query is skipped and an empty list is returned, but total
	      // items and total pages are still set, both to zero.
	      if (count != 0) 
	      {
	  		page = new PagePos<Operation>();
	  		
	  		List<Operation> results = criteria.list();  
	  	
	    	 	 page.setRequest(results);
	      } 
	      else 
	      {
	  		page = new PagePos<Operation>();
	  		page.setRequest(new ArrayList<Operation>(0));
	      }	      

	      page.setTotalItems(count);
	      page.setTotalPages(numPages);

	      return page;   
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}

}
