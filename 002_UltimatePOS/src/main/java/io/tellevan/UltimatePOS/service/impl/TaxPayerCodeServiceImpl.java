/*
 * Finds, pages and saves taxpayer codes. A code belongs to an enterprise only through
 * TaxpayerCodeCatalog rows whose entityUuid equals the code's uuid, so enterprise-scoped reads
 * either join or subquery through that catalog. Paged and third-party reads also filter on the
 * current owner from getOwner. Codes are upper-cased before code lookups. Message saves persist
 * the code first and then link its catalogs through the many-to-many service.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.TaxpayerCodeCatalog;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.repository.TaxPayerCodeRepository;
import io.tellevan.UltimatePOS.service.TaxPayerCodeService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaxPayerCodeServiceImpl extends BaseServiceImpl implements TaxPayerCodeService{

	private TaxPayerCodeRepository taxPayerCodeRepository;
	private EntityManager entityManager;
	private ManyToManyRelationshipService manyToManyRelationshipService;
	
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}
	
	@Autowired
	public void setTaxPayerCodeRepository(TaxPayerCodeRepository taxPayerCodeRepository) {
		this.taxPayerCodeRepository = taxPayerCodeRepository;
	}
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	@Override
	@Transactional
	public PagePos<TaxPayerCode> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros,
			Enterprise enterprise) {
	
		User owner = this.getOwner();
	    Session session = entityManager.unwrap(Session.class);
        final Criteria criteria = session.createCriteria(TaxPayerCode.class);
        // Subquery that yields the entityUuid of every catalog row for the enterprise; the main
        // criteria keeps only codes whose uuid is in that set.
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(TaxpayerCodeCatalog.class)
        		.add(Restrictions.eq("enterprise", enterprise))
        		.setProjection(Projections.projectionList()
                        .add(Projections.property("entityUuid").as("entityUuid")));
        criteria.add( Property.forName("uuid").in(filterEnterprise));

		// Optional filter: a missing or empty "code" entry is skipped, otherwise the match is a
		// case-insensitive substring match.
		if(!StringUtils.isEmpty((String) filtros.get("code"))) criteria.add(Restrictions.ilike("code",(String) filtros.get("code"), MatchMode.ANYWHERE));
		criteria.add(Restrictions.eq("owner", owner));
		
		// The same criteria is first run as a row count; the projection and transformer are reset
		// below before it is reused for the page of entities.
		Long count =  (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;
        // Ceiling division: 45 rows at pageSize 20 gives 2 remainder 5, so 3 pages, and 40 rows
        // gives exactly 2; pageSize 0 throws ArithmeticException.
        if (count %pageSize == 0) numPages = count/pageSize;
        else numPages = (count/pageSize)+1;
		// pageNumber is zero-based, so page 2 with size 20 starts at row 40.
		int initPage = pageNumber*pageSize;
		// Clearing the count projection and restoring ROOT_ENTITY makes list() return TaxPayerCode
		// objects instead of a single Long.
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
        // Ordering by uuid keeps page boundaries stable between requests.
        criteria.addOrder(Order.asc("uuid"));
    	PagePos<TaxPayerCode> page = new PagePos<TaxPayerCode>();
        // The row query is skipped when the count is zero, and an empty list is returned instead.
        if (count != 0) {
        	page.setRequest(criteria.list());
        } else {
        	page.setRequest(new ArrayList<TaxPayerCode>(0));
        }
    	page.setTotalItems(count);
    	page.setTotalPages(numPages);

		return page;
	}

	@Override
	public Optional<TaxPayerCode> get(String id) {
		
		 // Not scoped by enterprise or owner; a malformed id throws IllegalArgumentException from
		 // UUID.fromString.
		 return taxPayerCodeRepository.findById(UUID.fromString(id));
	}

	@Override
	public void delete(String id) {
		
	}

	@Override
	public Iterable<TaxPayerCode> getAll() {
		return null;
	}

	@Override
	public TaxPayerCode save(TaxPayerCode entity) {
		if (entity.getUuid() == null) {
			entity.setUuid(UUID.randomUUID());
		}
		
		return taxPayerCodeRepository.save(entity);
	}
	
	@Override
	public TaxPayerCode saveObjectFromMessage(TaxPayerCode entity){
		// The catalog list is read before saving because save may return a different instance, and
		// the links are then made against the saved uuid.
		List<TaxpayerCodeCatalog> catalogs = entity.getCatalog();
		entity = taxPayerCodeRepository.save(entity);
		// A null or empty catalog list leaves the existing relationships untouched.
		if(catalogs!= null && !catalogs.isEmpty())
			this.manyToManyRelationshipService.updateManyToManyRelationship(TaxpayerCodeCatalog.class, catalogs, entity.getUuid());
		return entity;
	}
	
	@Override
	@Transactional
	public TaxPayerCode getTaxPayerCodeForThirdPartie(ThirdPartie thirdPartie, Enterprise enterprise) {

		User owner = this.getOwner();
	    Session session = entityManager.unwrap(Session.class);
        final Criteria criteria = session.createCriteria(TaxPayerCode.class);	
    	// Finds the code linked to the third party through the clients association;
    	// setMaxResults(1) keeps uniqueResult from failing when several rows match.
    	criteria.createAlias("clients", "clients", JoinType.LEFT_OUTER_JOIN);
		criteria.add(Restrictions.eq("clients.uuid", thirdPartie.getUuid()));
		
		criteria.add(Restrictions.eq("owner", owner));
		criteria.setMaxResults(1);
		TaxPayerCode taxPayerCode = (TaxPayerCode) criteria.uniqueResult();
		if(taxPayerCode == null)
			return null;
		// A code found for the owner is still returned as null unless a catalog row links it to
		// the given enterprise.
		boolean exist = this.manyToManyRelationshipService.exist(TaxpayerCodeCatalog.class, enterprise, taxPayerCode.getUuid());
		if(!exist)
			return null;
		return taxPayerCode;
	}
	
	@Override
	@Transactional
	public TaxPayerCode getTaxPayerCodeByCode(String RFC, Enterprise enterprise) {
		return this.getByCodeAndEnterprise(RFC, enterprise);
	}
	
	@Override
	public boolean existByCodeAndEnterprise(String code, Enterprise enterprise) {
		// The code is upper-cased before comparison, so a lower-case argument still matches; the
		// query yields a boolean from COUNT > 0, and a null code throws NullPointerException.
		Query query = this.entityManager.createQuery("Select COUNT(c.uuid)>0 from TaxpayerCodeCatalog c inner join TaxPayerCode t on (t.uuid = c.entityUuid)" + 
				" where c.enterprise = :enterprise and t.code = :code")
				.setParameter("enterprise", enterprise)
				.setParameter("code", code.toUpperCase());
		return (boolean) query.getSingleResult();
	}
	
	@Override
	public TaxPayerCode getByCodeAndEnterprise(String code, Enterprise enterprise) {
		TypedQuery<TaxPayerCode> query = this.entityManager.createQuery("Select t from TaxpayerCodeCatalog c inner join TaxPayerCode t on (t.uuid = c.entityUuid)" + 
				" where c.enterprise = :enterprise and t.code = :code", TaxPayerCode.class)
				.setParameter("enterprise", enterprise)
				.setParameter("code", code.toUpperCase());
		TaxPayerCode taxPayerCode = null;
		// getSingleResult throws when there are no rows and when there are several; both cases are
		// caught here and yield null.
		try {
			taxPayerCode = query.getSingleResult();
		}catch(Exception e) {
			//This happens when the RFC doesn't exist
		}
		return taxPayerCode;
	}
	
	@Override
	public Optional<TaxPayerCode> get(String id, Enterprise enterprise){
		// Same catalog join as the code lookup, but matched on uuid.
		TypedQuery<TaxPayerCode> query = this.entityManager.createQuery("Select t from TaxpayerCodeCatalog c inner join TaxPayerCode t on (t.uuid = c.entityUuid)" + 
				" where c.enterprise = :enterprise and t.uuid = :uuid", TaxPayerCode.class)
				.setParameter("enterprise", enterprise)
				.setParameter("uuid", UUID.fromString(id));
		TaxPayerCode taxPayerCode = null;
		try {
			// Only NoResultException is caught, so several matching rows still propagate
			// NonUniqueResultException; no match gives Optional.empty.
			taxPayerCode = query.getSingleResult();
		}catch(NoResultException e) {
			//This happens when the id doesn't exist
		}
		return Optional.ofNullable(taxPayerCode);
	}
}
