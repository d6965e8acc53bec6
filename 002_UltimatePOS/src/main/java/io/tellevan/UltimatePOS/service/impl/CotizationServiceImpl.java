/*
 * Stores and validates quotations (Cotization entities), and lists them one page at a time with
 * filters, using Spring Data and a Hibernate Criteria query. create and update both run
 * validateBody first and return its map unchanged when the isValid flag is false. Otherwise they
 * look up the place and client by UUID, attach the items to the quotation and save it. The paged
 * listing limits every query to the current owner. It counts the matches, collects distinct
 * clients, places and statuses as filter options, then reuses the same Criteria to fetch the
 * projected page.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;
import io.tellevan.UltimatePOS.repository.CotizationRepository;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.CotizationService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationItemService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CotizationServiceImpl extends BaseServiceImpl implements CotizationService {


	private static Logger LOGGER = LoggerFactory.getLogger(CotizationServiceImpl.class.getName());

	/**
	 * Key of the Boolean success flag in every response map; each validation step unboxes it with
	 * a cast, so the maps returned by the collaborator services must contain it or a
	 * NullPointerException follows.
	 */
	private static final String IS_VALID = "isValid";

	private static final String MESSAGE = "message";

	private CotizationRepository cotizationRepository;
	
	/**
	 * Unwrapped to a Hibernate Session so the listing can use the Criteria API.
	 */
	@Autowired
	private EntityManager entityManager;
	
	
	/**
	 * Collaborators are injected through the setters below rather than through the fields
	 * themselves.
	 */
	private PlaceService placeService;
	private ClientService clientService;
	private MyUserDetailsService myUserDetailsService;
	private FolioService folioService;
	private OperationItemService operationItemService;
	
	@Autowired
	public void setCotizationRepository(CotizationRepository cotizationRepository) {
		this.cotizationRepository = cotizationRepository;
	}
	
	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService = placeService;
	}
	
	@Autowired
	public void setClientService(ClientService clientService) {
		this.clientService = clientService;
	}
	
	@Autowired
	public void setMyUserDetailsService(MyUserDetailsService myUserDetailsService) {
		this.myUserDetailsService = myUserDetailsService;
	}
	
	@Autowired
	public void setFolioService(FolioService folioService) {
		this.folioService = folioService;
	}
	
	@Autowired
	public void setOperationItemService(OperationItemService operationItemService) {
		this.operationItemService = operationItemService;
	}


	/**
	 * Saves the entity exactly as received, without the UUID and owner defaults that save adds.
	 */
	@Override
	public Cotization saveObjectFromMessage(Cotization entity) {
		return this.cotizationRepository.save(entity);
	}


	/**
	 * The id must be a well-formed UUID string, otherwise UUID.fromString throws
	 * IllegalArgumentException.
	 */
	@Override
	public Optional<Cotization> get(String id) {
		return this.cotizationRepository.findById(UUID.fromString(id));
	}

	@Override
	public Iterable<Cotization> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {

	}



	/**
	 * Gives a new random UUID to the quotation, each item and each payment description that lacks
	 * one, and sets the inherited owner when none is set. Existing ids and owner are kept, so the
	 * method serves both inserts and resaves. Both collections must be non-null or the for-each
	 * loops throw NullPointerException.
	 */
	@Override
	public Cotization save(Cotization entity) {
		if(entity.getUuid()==null)
			entity.setUuid(UUID.randomUUID());
		
		for(OperationItem item : entity.getItems()) {
			if(item.getUuid()==null) {
				item.setUuid(UUID.randomUUID());
			}
		}
		
		for(PaymentMethodsDescription pmd : entity.getPaymentMethodsDescriptions()) {
			if(pmd.getUuid()==null)
				pmd.setUuid(UUID.randomUUID());
		}
		
		if(entity.getOwner()==null) {
			User owner = getOwner();
			entity.setOwner(owner);
		}
		return this.cotizationRepository.save(entity);
	}

	@Override
	public PagePos<?> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		return null;
	}

	/**
	 * Returns the quotation only when both UUID and enterprise match; update treats a null result
	 * as a quotation that does not exist.
	 */
	@Override
	public Cotization getForReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
		return this.cotizationRepository.getForReadByUuidAndEnterprise(uuid, enterprise);
	}

	@Override
	public PagePos<Map<String, Object>> findAllPaginableFilter(int pageNumber, int pageSize,
															   SearchMovementOperationDTO filtros) {
		// One Criteria object serves the count, the three filter-option lists and the page, so
		// this owner restriction and the filters added below apply to all of them.
		User owner = getOwner();
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Cotization.class);
		criteria.add(Restrictions.eq("owner", owner));
		List<OperationStatus> statusList = new ArrayList<>();
		
		StatusDTO statusDTO = filtros.getStatus();

		// Page columns keyed by alias (the varCar32 property appears as date). This list is
		// applied only after the filter-option queries.
		ProjectionList pjList =  Projections.projectionList().add(Projections.property("uuid").as("uuid")).add(Projections.property("folio").as("folio")).add(Projections.property("varCar32").as("date"))
				.add(Projections.property("status").as("status"));
		
		pjList.add(Projections.property("receiver.name").as("receiver")).add(Projections.property("place.name").as("place")).add(Projections.property("description").as("description"))
		.add(Projections.property("dueDate").as("dueDate")).add(Projections.property("chargeType").as("chargeType")).add(Projections.property("audit.createdOn").as("createdOn"));
		
		// Left outer joins keep quotations that have no receiver or place; the aliases are needed
		// for the receiver.* and place.* paths.
		criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
		
		// Provider ids filter by receiver UUID; a malformed string makes UUID.fromString throw
		// before any query runs.
		if(filtros.getProviderList()!=null &&!filtros.getProviderList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filtros.getProviderList().forEach(pl-> {
				uuids.add(UUID.fromString(pl));
			});
			criteria.add(Restrictions.in("receiver.uuid", uuids));
		}
		if(filtros.getPlaceList()!=null && !filtros.getPlaceList().isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			filtros.getPlaceList().forEach(pl-> {
				uuids.add(UUID.fromString(pl));
			});
			criteria.add(Restrictions.in("place.uuid", uuids));
		}
		// Start is inclusive and end exclusive: a start at the beginning of day D and an end at
		// the beginning of day D+1 select exactly the rows created on day D.
		if(filtros.getStartDate() != null) {
			criteria.add(Restrictions.ge("audit.createdOn", filtros.getStartDate()));
		}
		if(filtros.getEndDate()!=null) {
			criteria.add(Restrictions.lt("audit.createdOn", filtros.getEndDate()));
		}
		// Only the first entry is used, as a case-insensitive substring match; the folio filter
		// below works the same way.
		if(filtros.getDescriptionsList()!=null && !filtros.getDescriptionsList().isEmpty()) {
			List<String> descriptions = filtros.getDescriptionsList();
			String  descriptionToSearch = descriptions.get(0);
			criteria.add(Restrictions.ilike("description", descriptionToSearch, MatchMode.ANYWHERE));
		}
		if(filtros.getFoliosList()!=null && !filtros.getFoliosList().isEmpty()) {
			List<String> folios = filtros.getFoliosList();
			String  folioToSearch = folios.get(0);
			criteria.add(Restrictions.ilike("folio", folioToSearch, MatchMode.ANYWHERE));
		}
		
		// statusDTO must be non-null. Each true flag adds its status, and when no flag is set no
		// status restriction is added at all.
		if(statusDTO.isCREATE()) {
			statusList.add(OperationStatus.CREATE);
		}
		if(statusDTO.isPROCESSED()) {
			statusList.add(OperationStatus.PROCESSED);
		}
		if(statusDTO.isSENT()) {
			statusList.add(OperationStatus.SENT);
		}
		if(statusDTO.isRECEIVED()) {
			statusList.add(OperationStatus.RECEIVED);
		}
		if(statusDTO.isPAID()) {
			statusList.add(OperationStatus.PAID);
		}
		if(statusList.size()>0) {
			criteria.add(Restrictions.in("status", statusList));
		}
		// Counts every match with all restrictions applied, before paging is set.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		// Ceiling division: 25 rows at page size 10 gives 2 with remainder 5, so 3 pages; 20 rows
		// gives exactly 2. A page size of zero throws ArithmeticException, and zero rows gives
		// zero pages.
		if(count%pageSize==0) {
			numPages = count/pageSize;
		}else {
			numPages = (count/pageSize) +1;
		}
		
		// pageNumber is zero-based: page 2 at size 10 starts at row 20.
		int initPage = pageNumber*pageSize;
		Map<String, List<Map<String, Object>>> filtersOut = new HashMap<>();
		List<Map<String, Object>> folios = new ArrayList<>();
		filtersOut.put("folios", folios);
		criteria.setProjection(null);
		
		List<Map<String, Object>> descriptions = new ArrayList<>();
		filtersOut.put("descriptions", descriptions);
		criteria.setProjection(null);
		
		
		List<Map<String, Object>> clients = new ArrayList<>();
		// Distinct receiver pairs among all matching rows, each mapped to {key, name} by
		// ALIAS_TO_ENTITY_MAP. These queries run before first and max results are set, so the
		// options cover every match, not just the current page.
		criteria.setProjection(	Projections.projectionList().add(Projections.distinct(Projections.property("receiver.uuid").as("key"))).add(Projections.property("receiver.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		clients = criteria.list();
		filtersOut.put("clients", clients);
		criteria.setProjection(null);
		
		List<Map<String, Object>> places = new ArrayList<>();
		criteria.setProjection(	Projections.projectionList().add(Projections.distinct(Projections.property("place.uuid").as("key"))).add(Projections.property("place.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		places = criteria.list();
		filtersOut.put("places", places);
		criteria.setProjection(null);
		

		List<Map<String, Object>> statuses = new ArrayList<>();
		// Status options use the status value both as key and as name.
		criteria.setProjection(Projections.projectionList().add(Projections.distinct(Projections.property("status").as("key"))).add(Projections.property("status").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		statuses = criteria.list(); 
		filtersOut.put("statuses", statuses);
		criteria.setProjection(null);
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		
		// Ordering newest first is added only now, and pjList replaces the option projection so
		// the page rows carry the listing columns.
		criteria.addOrder(Order.desc("audit.createdOn")).setProjection(pjList);
		
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		
		// Offset and limit apply only to this final query.
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		
		// When nothing matches, the page query is skipped and the filter options are not attached.
		if(count!=0) {
			
			PagePos<Map<String, Object>> page = new PagePos<>();
			List<Map<String, Object>> results = extracted(criteria);
			page.setRequest(results);
			page.setFilters(filtersOut);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
		// The empty page has an empty list and zero totals, and its filters are left unset.
		PagePos<Map<String, Object>> page = new PagePos<>();
		page.setRequest(new ArrayList<>(0));
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}
	
	@SuppressWarnings("rawtypes")
	private List extracted(Criteria criteria) {
		return criteria.list();
	}

	@Override
	public Map<String, Object> create(Cotization cotization, Enterprise enterprise, OriginOperation origin) {
		Map<String, Object> response = new HashMap<>();
		
		response = validateBody(cotization, enterprise);
		
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		
		// A fresh UUID always replaces any id sent by the caller, so create always inserts a new
		// quotation.
		cotization.setUuid(UUID.randomUUID());
		cotization.setOrigin(origin);
		
		// Place and client are loaded from the database by UUID, replacing the bodies that came in
		// the request; an id that is not found becomes null here.
		Place place = this.placeService.get(cotization.getPlace().getUuid().toString()).orElse(null);
		Client client = this.clientService.get(cotization.getReceiver().getUuid().toString()).orElse(null);
		
		// Each item gets a new UUID and a back-reference to this quotation before the cascade
		// save.
		for(OperationItem operationItem : cotization.getItems()) {
			operationItem.setUuid(UUID.randomUUID());
			operationItem.setOperation(cotization);
		}

		// The issuer is always the enterprise's default issuer, never a value taken from the
		// request.
		Client _client = clientService.findDefaultIssuer(enterprise);
		cotization.setIssuer(_client);

		User owner = this.myUserDetailsService.getOwner();
		
		cotization.setPlace(place);
		cotization.setReceiver(client);
		// Takes the next folio from the place's COTIZATION sequence through the folio service;
		// status starts at CREATE.
		cotization.setFolio(folioService.consumeFolio(place, TypeFolio.COTIZATION));
		cotization.setStatus(OperationStatus.CREATE);
		cotization.setOwner(owner);
		cotization.setEnterprise(enterprise);
		
		this.cotizationRepository.save(cotization);
		LOGGER.info("cotization -> " + cotization.getUuid()+" saved correctly");

		// The map returned by validateBody is reused, now carrying the new uuid and a success
		// message.
		response.put("uuid", cotization.getUuid().toString());
		response.put(MESSAGE, "cotización creada correctamente");
		response.put(IS_VALID, Boolean.TRUE);
		return response;
	}

	@Override
	public Cotization update(Cotization cotization) {
		// Saves as given, with no validation and no id assignment.
		return this.cotizationRepository.save(cotization);
	}

	@Override
	public Map<String, Object> update(Cotization body, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>();
		response = validateBody(body, enterprise);
		
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		
		// The cotization must exist in this enterprise; otherwise an invalid response is returned.
		Cotization cotization = body.getUuid()==null ? null : this.getForReadByUuidAndEnterprise(body.getUuid(), enterprise);
		if(cotization==null) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, "La cotización no existe");
			return response;
		}
		// The new place and client come from the body's UUIDs and are looked up the same way as in
		// create.
		Place place = this.placeService.get(body.getPlace().getUuid().toString()).orElse(null);
		Client client = this.clientService.get(body.getReceiver().getUuid().toString()).orElse(null);
		
		//limpieza de items.
		if(cotization.getItems()!=null && cotization.getItems().size()>0) {
			// Items are replaced as a whole: the stored collection is emptied and saved, then the
			// loop below adds the body's items.
			cotization.getItems().clear();
			cotization = this.cotizationRepository.save(cotization);
		}
		
		// Only these fields, plus place, client and items, are copied; folio, status, owner,
		// issuer and enterprise keep their stored values.
		cotization.setDescription(body.getDescription());
		cotization.setContact(body.getContact());
		cotization.setEmail(body.getEmail());
		cotization.setPhone(body.getPhone());
		cotization.setNotes(body.getNotes());

		cotization.setPlace(place);
		cotization.setReceiver(client);
		
		// Items keep a UUID sent by the client, otherwise they get a new one; each is linked back
		// and added through simpleAddItem.
		for(OperationItem operationItem : body.getItems()) {
			if(operationItem.getUuid()==null)
				operationItem.setUuid(UUID.randomUUID());
			operationItem.setOperation(cotization);
			cotization.simpleAddItem(operationItem);
		}
		
		this.cotizationRepository.save(cotization);
		
		LOGGER.info("cotization -> " + body.getUuid()+" updated correctly");
		response.put(MESSAGE, "Cotización actualizada correctamente");
		response.put(IS_VALID, Boolean.TRUE);
		return response;
	}

	/**
	 * Checks run in a fixed order: place present and valid, receiver present and valid for the
	 * enterprise, four text fields, then the items against status CREATE. The first failure
	 * returns its own map, so only one message is reported at a time.
	 */
	@Override
	public Map<String, Object> validateBody(Cotization body, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<>();
		
		if(body.getPlace()==null) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, "La sucursale es requerida");
			return response;
		}
		
		response = this.placeService.validatePlace(body.getPlace(), Boolean.TRUE);
		
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		
		if(body.getReceiver() == null) {
			response.put(IS_VALID, Boolean.FALSE);
			response.put(MESSAGE, "El cliente es requerido");
			return response;
		}
		
		response = this.clientService.validateClient(body.getReceiver(), enterprise, Boolean.TRUE);
		
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
	
		response = StringsUtils.validateVariables(body.getDescription(), false, "Campo descripción");
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		response = StringsUtils.validateVariables(body.getContact(), false, "Campo contacto");
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		response = StringsUtils.validateVariables(body.getEmail(), false, "Campo email");
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		response = StringsUtils.validateVariables(body.getPhone(), false, "Campo teléfono");
		if(!(Boolean)response.get(IS_VALID)) {
			return response;
		}
		
		response = this.operationItemService.validateItems(body.getItems(), OperationStatus.CREATE, enterprise);
		
		if(!(Boolean)response.get(IS_VALID)) {
			// Item validation puts its text under "error"; copying it to MESSAGE gives callers the
			// same key as every other failure.
			response.put(MESSAGE, response.get("error"));
			return response;
		}
		// On success the map from item validation is returned with isValid set to true.
		response.put(IS_VALID, Boolean.TRUE);
		return response;
		
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}

}
