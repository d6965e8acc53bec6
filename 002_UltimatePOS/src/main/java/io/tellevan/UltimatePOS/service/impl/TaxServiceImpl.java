/*
 * Manages taxes owned by the current user and reads transferred-tax figures per concept.
 * Repository calls handle single reads, deletes and saves. Criteria queries find taxes by type and
 * rate for the owner. Four report methods call database functions, keyed by cash out, operation,
 * place and date range, or invoice. Each maps the five returned columns onto TransferredTaxDTO by
 * alias.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.Tax;
import io.tellevan.UltimatePOS.domain.TaxType;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.TransferredTaxDTO;
import io.tellevan.UltimatePOS.domain.dto.util.TextValueDTO;
import io.tellevan.UltimatePOS.repository.TaxRepository;
import io.tellevan.UltimatePOS.service.TaxService;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaxServiceImpl extends BaseServiceImpl implements TaxService{

	private TaxRepository taxRepository;
	private EntityManager entityManager;
	
	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	@Autowired
	public void setTaxRepository(TaxRepository taxRepository) {
		this.taxRepository = taxRepository;
	}


	@Override
	public Optional<Tax> get(String id) {
		// Not filtered by owner, unlike getAll.
		return taxRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<Tax> getAll() {
		// Listing is limited to taxes whose owner is the current user.
		User owner = this.getOwner();
		return taxRepository.findByOwner(owner);
	}

	@Override
	public void delete(String id) {
		taxRepository.deleteById(UUID.fromString(id));
	}

	@Override
	public Tax save(Tax tax) {
		// A new tax gets a random uuid; one that already has a uuid is saved under it, updating
		// the existing row.
		if(tax.getUuid() == null) {
			tax.setUuid(UUID.randomUUID());
		}
		User owner = this.getOwner();
		// Any owner already on the tax is replaced with the current user.
		tax.setOwner(owner);
		return taxRepository.save(tax);
	}

	@Override
	public Tax saveObjectFromMessage(Tax tax) {
		if (tax.getUuid() == null) {
			tax.setUuid(java.util.UUID.randomUUID());
		}
		// Message saves keep the owner from the payload and reject a missing one; the uuid is
		// assigned first so it can appear in the error text.
		if (tax.getOwner() == null) {
			throw new IllegalArgumentException(
					String.format("The provided operation doesn't have an owner <operationId>: %s", tax.getUuid()));
		}
		return taxRepository.save(tax);
	}
	
	@Override
	@Transactional
	public List<TransferredTaxDTO> getConceptTransferredTaxesForGlobalInvoice(CashOut cashOut){
		
    	Session session = entityManager.unwrap(Session.class);
    		    
	    // Column names returned by the function must match the addScalar names, and aliasToBean
	    // sets TransferredTaxDTO properties with those same names.
	    String queryString = "select * from get_concepts_taxes(:cashOutId)";
	    Query<TransferredTaxDTO> query = session.createNativeQuery( queryString )
	    				.setParameter("cashOutId", cashOut.getUuid())
	    				.addScalar( "operationuuid" )
	    			    .addScalar( "taxes" )
	    			    .addScalar( "rate" )
	    			    .addScalar( "base" )
	    			    .addScalar( "taxtype" )
	    			    .setResultTransformer( Transformers.aliasToBean( TransferredTaxDTO.class ) );
	    List<TransferredTaxDTO> transferredTaxes = query.getResultList();
		return transferredTaxes;
	}

	@Override
	public Tax getTaxFromRate(TaxType type, String rate) {
		User owner = this.getOwner();
		Session session = entityManager.unwrap(Session.class);
		
		// The rate is rounded half-even to two decimals so "16", "16.0" and "16.000" all compare
		// as 16.00, while "0.165" becomes 0.16; non-numeric text throws NumberFormatException.
		BigDecimal taxRate = new  BigDecimal(rate).setScale(2, RoundingMode.HALF_EVEN);
		Criteria crit = session.createCriteria(Tax.class)
				 .add(Restrictions.eq("type", type))
				 .add(Restrictions.eq("taxrate", taxRate))	
				 .add(Restrictions.eq("owner", owner));
	 	List<Tax> results = crit.list();
	 	
	 	// When several taxes match, the first row is returned with no defined order; null means
	 	// none matched.
	 	if(results.size() > 0) {
	 		return results.get(0);
	 	}
	 	return null;
	}
	
	@Override
	public List<TextValueDTO> findTaxForType(TaxType type){
		User owner = this.getOwner();
		Session session = entityManager.unwrap(Session.class);
		// Aliases map uuid to value, name to text and taxrate to taxrate, and
		// AliasToBeanResultTransformer needs TextValueDTO properties with those names.
		ProjectionList projList = Projections.projectionList();
		
		projList.add(Projections.property("uuid").as("value"));
		projList.add(Projections.property("name").as("text"));
		projList.add(Projections.property("taxrate").as("taxrate"));
		 
		Criteria crit = session.createCriteria(Tax.class)
		 .add(Restrictions.eq("type", type))  			 
		 .add(Restrictions.eq("owner", owner))
		 .setProjection(projList)
		 .setResultTransformer(new AliasToBeanResultTransformer(TextValueDTO.class));

		List<TextValueDTO> results = crit.list();
		return results;
	}
	
	@Override
	@Transactional
	public List<TransferredTaxDTO> getConceptTransferredTaxesByOperation(Operation operation){
		
    	Session session = entityManager.unwrap(Session.class);
    		    
	    // Same column mapping as the cash-out report, but restricted to the taxes of one
	    // operation.
	    String queryString = "select * from get_concepts_taxes_by_operation(:operationId)";
	    Query<TransferredTaxDTO> query = session.createNativeQuery( queryString )
	    				.setParameter("operationId", operation.getUuid())
	    				.addScalar( "operationuuid" )
	    			    .addScalar( "taxes" )
	    			    .addScalar( "rate" )
	    			    .addScalar( "base" )
	    			    .addScalar( "taxtype" )
	    			    .setResultTransformer( Transformers.aliasToBean( TransferredTaxDTO.class ) );
	    List<TransferredTaxDTO> transferredTaxes = query.getResultList();
	    return transferredTaxes;
	}

	@Override
	@Transactional
	public List<TransferredTaxDTO> getConceptTransferredTaxesForGlobalInvoice(SearchSaleDTO body) {
		// The place uuid and both dates from the search body are passed straight to the database
		// function; its handling of null dates is not set here.
		String queryStr = "select * from get_concepts_taxes_by_days_and_place(:placeId, :startDate, :endDate)";
    	Session session = entityManager.unwrap(Session.class);
    	
    	Query<TransferredTaxDTO> query = session.createNativeQuery(queryStr)
				.setParameter("placeId", body.getPlaceUuid())
				.setParameter("startDate", body.getStartDate())
				.setParameter("endDate", body.getEndDate())
				.addScalar( "operationuuid" )
			    .addScalar( "taxes" )
			    .addScalar( "rate" )
			    .addScalar( "base" )
			    .addScalar( "taxtype" )
			    .setResultTransformer( Transformers.aliasToBean( TransferredTaxDTO.class ) );
    	List<TransferredTaxDTO> transferredTaxes = query.getResultList();
		return transferredTaxes;
	}

	@Override
	public List<TransferredTaxDTO> getConceptTransferredTaxesByInvoice(UUID uuid) {
		// Same five-column mapping, keyed by invoice uuid; unlike the other report methods, this
		// one is not annotated @Transactional.
		String queryStr = "select * from get_concepts_taxes_by_invoice(:invoiceId)";
    	Session session = entityManager.unwrap(Session.class);
    	
    	Query<TransferredTaxDTO> query = session.createNativeQuery(queryStr)
				.setParameter("invoiceId", uuid)
				.addScalar( "operationuuid" )
			    .addScalar( "taxes" )
			    .addScalar( "rate" )
			    .addScalar( "base" )
			    .addScalar( "taxtype" )
			    .setResultTransformer( Transformers.aliasToBean( TransferredTaxDTO.class ) );
    	List<TransferredTaxDTO> transferredTaxes = query.getResultList();
		return transferredTaxes;
	}

}
