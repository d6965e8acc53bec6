/*
 * Serves lookups, filtered searches and paginated listings of presentations (sellable or stock
 * units of catalog items), using Hibernate Criteria, JPQL and native SQL over the injected
 * EntityManager. Most queries tie a presentation to one enterprise through a subquery that
 * requires the item's uuid to appear among the ItemsCatalog entity uuids for that enterprise; many
 * also restrict to the current owner from getOwner() and drop soft-deleted rows. Paginated methods
 * first run a row-count projection on the same Criteria, then replace it with a field projection
 * and set the offset and page size. Several lookups call size() on lazy collections inside
 * transactional methods so they are loaded before the session closes. It also maps a parent
 * presentation type to the component types it may hold, redistributes prices across presentations
 * and walks kit trees in SQL to collect recipe supplies.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationModifier;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.dto.KitComplexItemDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationBtnDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationSearchDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.SearchClaveDTO;
import io.tellevan.UltimatePOS.repository.PresentationRepository;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service over presentations; getOwner() and getCurrentEnterprise() come from
 * BaseServiceImpl, and the per-user owner filters below depend on what getOwner() returns.
 */
@Service
public class PresentationServiceImpl extends BaseServiceImpl  implements PresentationService{
	
	/**
	 * Spring Data repository, set through the setter below; used for the plain save, find-by-id,
	 * delete and owner listing, while the filtered queries go through entityManager.
	 */
	private PresentationRepository presentationRepository;
	
	/**
	 * Unwrapped to a Hibernate Session wherever Criteria or native SQL queries are built, and used
	 * directly for the JPQL lookups.
	 */
	@Autowired
	private EntityManager entityManager;

	/**
	 * Setter injection, so the repository is in place before any method runs.
	 */
	@Autowired
	public void setPresentationRepository(final PresentationRepository presentationRepository) {
		this.presentationRepository = presentationRepository;
	}


	/**
	 * Returns the presentation with this clave whose item is catalogued for the enterprise, or
	 * null when none matches or when its type is SELECTOR, SERVICE or SUPPLY; the kit components
	 * are loaded before returning.
	 */
	@Override
	@Transactional
	public Presentation getPresentationByClave(final String clave, final Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// The left join on item still acts as an inner match because item.delete must equal false,
		// which a missing item row cannot satisfy.
		Criteria criteria = session.createCriteria(Presentation.class)
				.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("clave", clave))
				.add(Restrictions.eq("item.delete", Boolean.FALSE))
				.add(Restrictions.eq("delete", Boolean.FALSE));
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		// Keeps only presentations whose item uuid is listed as an entityUuid in ItemsCatalog rows
		// of the given enterprise.
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		// uniqueResult returns null on no row and throws when more than one presentation with this
		// clave passes the filters.
		Presentation presentation = (Presentation) criteria.uniqueResult();
		if(presentation != null) {
			// The query already demands delete = false, so this check only repeats it; the type
			// check is what hides SELECTOR, SERVICE and SUPPLY presentations from callers looking
			// up by clave.
			if (Boolean.TRUE.equals(presentation.getDelete()))
				return null;
			else if (presentation.getPresentationType().equals(PresentationType.SELECTOR) 
					|| presentation.getPresentationType().equals(PresentationType.SERVICE)
					|| presentation.getPresentationType().equals(PresentationType.SUPPLY)) {
				return null;
			}else {
				// Touching the lazy collection inside the transaction loads it so callers can read
				// the kit components afterwards.
				presentation.getKitComponents().size();
			}
		}
		
		return presentation;
	}

	/**
	 * Zone-based variant of the clave lookup: restricts by the current owner and by a zone linked
	 * to the item instead of by enterprise, and applies the same type exclusions.
	 */
	@Override
	@Transactional
	@Deprecated
	public Presentation getPresentationByClaveAndZone(final String clave, final Zone zone) {
		getCurrentEnterprise();
		Session session = entityManager.unwrap(Session.class);
		// The chain item → item.zones → zones.zone lets the query require that one of the item's
		// zones has the given uuid; an item in several zones could yield several rows, hence the
		// limit of one.
		Criteria criteria = session.createCriteria(Presentation.class)
				.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("clave", clave))
				.add(Restrictions.eq("item.delete", Boolean.FALSE))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("zone.uuid", zone.getUuid()))
				.add(Restrictions.eq("item.owner", this.getOwner()))
				.setMaxResults(1);
		// With setMaxResults(1) at most one row comes back, so this returns the first match rather
		// than failing on duplicates.
		Presentation presentation = (Presentation) criteria.uniqueResult();
		if(presentation != null) {
			if (Boolean.TRUE.equals(presentation.getDelete()))
				return null;
			else if (presentation.getPresentationType().equals(PresentationType.SELECTOR) 
					|| presentation.getPresentationType().equals(PresentationType.SERVICE)
					|| presentation.getPresentationType().equals(PresentationType.SUPPLY)) {
				return null;
			}else {
				presentation.getKitComponents().size();
			}
		}
		
		return presentation;
	}
	
	
	
	
	/**
	 * Every presentation whose item belongs to the current owner, with no enterprise or
	 * deleted-flag filtering.
	 */
	@Override
	public Iterable<Presentation> getAll() {
		
		User owner = this.getOwner();
		return presentationRepository.findByItem_Owner(owner); 
	}
	
	/**
	 * Gives a new presentation a random UUID before persisting and stamps the current owner on its
	 * item, overwriting any owner the caller set.
	 */
	@Override
	public Presentation save(Presentation presentation) {
		if (presentation.getUuid()==null)
			presentation.setUuid(UUID.randomUUID());
		
		if (presentation.getItem()!=null) {
			// if user wants to create a presentation he can't change item creator.
			
			User owner = this.getOwner();
			presentation.getItem().setOwner(owner);
		}
		
		return presentationRepository.save(presentation);
	}

	/**
	 * Saves the presentation as given, without assigning a uuid or touching the item owner as save
	 * does.
	 */
	@Override
	public Presentation update(Presentation presentation) {
		return presentationRepository.save(presentation);
	}

	/**
	 * UUID.fromString throws IllegalArgumentException when the id is not a valid UUID text.
	 */
	@Override		
	public Optional< Presentation> get(String id) {
		return presentationRepository.findById(UUID.fromString(id));
	}

	/**
	 * Removes the row through the repository rather than setting the delete flag that the queries
	 * in this class filter on.
	 */
	@Override
	public void delete(String id) {		
		presentationRepository.deleteById(UUID.fromString(id));
	}

	/**
	 * Paginated listing of presentations for an enterprise, driven by the filter keys provider,
	 * clave, description, category, presentation and kit; returns only uuid, clave and item filled
	 * in on each Presentation.
	 */
	@Override
	@Transactional
	public PagePos<Presentation> findAllPaginable(int pageNumber, int pageSize, final Map<String, Object> filtros, Enterprise enterprise) {
		
		// Stays true unless the provider filter runs; that subquery already requires the current
		// owner, so the direct owner restriction is then skipped.
		boolean intro = true; // to match with item owner in last criterion
		
		final User owner = this.getOwner();
		@SuppressWarnings("resource")
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Presentation.class)
								   .createAlias("item", "item");
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
							.add(Restrictions.eq("enterprise", enterprise))
							.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		Provider provider;
		// Field list applied after counting; AliasToBeanResultTransformer builds Presentation
		// objects that hold only these three properties.
		ProjectionList projections = Projections.projectionList().add(Projections.property("uuid"), "uuid")
																				.add(Projections.property("clave"), "clave")
																				.add(Projections.property("item"), "item");
		
		// Restricts to items linked to the provider through ProviderItem and owned by the current
		// user, matching on item uuid.
		if ((provider = (Provider) filtros.get("provider")) != null) {
			DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
													.createAlias("provider", "provider")
													.createAlias("item", "item")
													.createAlias("item.owner", "owner")
													.setProjection(Projections.property("item.uuid"))
													.add(Restrictions.eq("provider.uuid", provider.getUuid()))
													.add(Restrictions.eq("owner.uuid", owner.getUuid()));
			criteria.add(Property.forName("item.uuid").in(dc));
			intro = false;
		}
		
		// ilike with MatchMode.ANYWHERE is a case-insensitive contains match, e.g. "ab" matches
		// clave "XABZ".
		if (!StringUtils.isEmpty((String) filtros.get("clave"))) {
			criteria.add(Restrictions.ilike("clave", (String) filtros.get("clave"), MatchMode.ANYWHERE));
		}
		
		if (!StringUtils.isEmpty((String) filtros.get("description"))) {
			criteria.add(Restrictions.ilike("item.description", (String) filtros.get("description"), MatchMode.ANYWHERE));
		}
		
		if (!StringUtils.isEmpty((String) filtros.get("category"))) {
			// The category alias is an inner join created only for this filter, so items without a
			// category drop out only when a category text is given.
			criteria.createAlias("item.category", "c");
			criteria.add(Restrictions.ilike("c.name", (String) filtros.get("category"), MatchMode.ANYWHERE));
		}
		
		if (intro)
			criteria.add(Restrictions.eq("item.owner", owner));
		
		

		List<PresentationType> types = new ArrayList<>();
		// When the key is present its value must be a non-null Boolean, since it is unboxed for
		// the test.
		if(filtros.containsKey("presentation") && (Boolean) filtros.get("presentation"))
			types.add(PresentationType.PRESENTATION);
		if(filtros.containsKey("kit") && (Boolean) filtros.get("kit"))
			types.add(PresentationType.KIT);
		
		// With neither flag set no type restriction applies; with both, presentations of either
		// type are returned.
		if(!types.isEmpty())
			criteria.add(Restrictions.in("presentationType", types));
		
		//Ponemos esta linea DESPUES de los filtros, para poder conocer el total de items que tenemos.
		final Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		// Ceiling division for the page count: 45 rows at page size 10 gives 4 remainder 5, so 5
		// pages; 40 rows gives exactly 4; a page size of 0 throws ArithmeticException.
		if (count % pageSize ==0)	
			numPages = (count / pageSize) ;		
		else
			numPages = (count / pageSize) + 1;

		// pageNumber is zero-based: page 2 with size 10 starts at row 20.
		int initPage = pageNumber * pageSize;
		// Replaces the rowCount projection set above so the same restrictions now fetch the
		// fields.
		criteria.setProjection(projections);
		
		criteria.setResultTransformer(new AliasToBeanResultTransformer(Presentation.class));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		
		PagePos<Presentation> page = new PagePos<Presentation>(); 
		// The list query is skipped when the count is zero and an empty list is returned instead.
		if (count != 0) {
			final List<Presentation> presentations = (List<Presentation>) criteria.list();
			
			page.setRequest(presentations);
		}
		else
			page.setRequest(new ArrayList<>(0));
		page.setTotalItems(count);
		page.setTotalPages(numPages);
	 
		return page;
	}
	
	
	/**
	 * Searches non-deleted, non-default presentations of an enterprise and returns them as
	 * PresentationSearchDTO rows, capped at 100 unless filtros holds sizeItems; text filters on
	 * clave, description and category are combined with OR.
	 */
	@Override
	public List<PresentationSearchDTO> findPresentationDTO(Map<String, Object> filtros, Enterprise enterprise) {
		int defaultSize = 100;
		
		Session session = entityManager.unwrap(Session.class);
		Provider provider = null;
		// Restrictions.ne renders as SQL <>, which is not true for NULL, so rows whose delete or
		// isDefault is NULL are excluded along with those set to true.
		Criteria criteria = session.createCriteria(Presentation.class)
								.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
								.createAlias("item.category", "category", JoinType.LEFT_OUTER_JOIN)
								.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
								.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
								.add(Restrictions.ne("delete", Boolean.TRUE))
								.add(Restrictions.ne("isDefault", Boolean.TRUE));
		
		//filter by enterprise
		DetachedCriteria filterByEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
						.add(Restrictions.eq("enterprise", enterprise))
						.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterByEnterprise));
		
		//Description, Clave, and Category criterions
		final String clave = (String) filtros.get("clave");
		final String description = (String) filtros.get("description");
		final String category = (String) filtros.get("category");
		
		// Collects the text filters that were supplied so they can be combined afterwards.
		List<Criterion> ilikeCriterion = new ArrayList<Criterion>();
		
		if (!StringUtils.isEmpty(clave)) {
			Criterion claveCrit = Restrictions.ilike("clave", clave, MatchMode.ANYWHERE);
			ilikeCriterion.add(claveCrit);
		}
		if (!StringUtils.isEmpty(description)) {
			// This matches the presentation's own description, whereas findPresentation and the
			// other searches match item.description.
			Criterion descriptionCrit = Restrictions.ilike("description", description, MatchMode.ANYWHERE);
			ilikeCriterion.add(descriptionCrit);
		}
		if (!StringUtils.isEmpty(category)) {
			Criterion categoryCrit = Restrictions.ilike("category.name", category, MatchMode.ANYWHERE);
			ilikeCriterion.add(categoryCrit);
		}
		
		// One text filter is added as is; two or three are ORed, so clave "ab" with category
		// "drinks" returns rows whose clave contains ab or whose category name contains drinks;
		// with none there is no text restriction.
		if(ilikeCriterion.size() == 1) {
			criteria.add(ilikeCriterion.get(0));
		}else if (ilikeCriterion.size() > 1){
			Disjunction disjuntion = Restrictions.disjunction(); 
			for(Criterion criterion : ilikeCriterion) {
				disjuntion.add(criterion);
			}
			criteria.add(disjuntion);
		}
		
		/*Buscar itemTypes*/
		List<String> itemsType = (List<String>) filtros.get("itemsTypes");
		List<String> presType = (List<String>) filtros.get("presentationTypes");
		
		if (itemsType != null && !itemsType.isEmpty()) {
			
			List<ItemType> itemTypeList = new ArrayList<ItemType>();
			// ItemType.valueOf throws IllegalArgumentException for a name that is not an enum
			// constant, aborting the search.
			itemsType.forEach(itemType ->{
				ItemType itemTypeReceived = ItemType.valueOf(itemType);
				itemTypeList.add(itemTypeReceived);
			});
			criteria.add(Restrictions.in("item.itemType", itemTypeList));
		}
		
		/* Buscar presentationTypes*/
		
		if (presType != null && !presType.isEmpty()) {
			List<PresentationType> presentationTypes = new ArrayList<PresentationType>();
			presType.forEach(presentationType -> {
				// Same strict parsing as item types: an unknown presentation type name throws.
				PresentationType type = PresentationType.valueOf(presentationType);
				presentationTypes.add(type);
				
			});
			criteria.add(Restrictions.in("presentationType", presentationTypes));
		}
		
		/*Busca por proveedor*/
		if ((provider = (Provider) filtros.get("provider")) != null) {
			// Subquery of the items linked to this provider through ProviderItem, matched against
			// the presentation's item uuid.
			DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
					.setProjection(Projections.property("item"))
					.add(Restrictions.eq("provider", provider));
			criteria.add(Property.forName("item.uuid").in(dc));
		}
		
		List<String> itemsChecked = null;
		/*Si recibe items a buscar...*/
		if ((itemsChecked = (List<String>) filtros.get("itemsChecked")) != null) {
			if(!itemsChecked.isEmpty()) {
				final List<UUID> uuids = new ArrayList<>();
				itemsChecked.forEach(str -> uuids.add(UUID.fromString(str)));
				
				Criterion itemsCheckedCrit = Restrictions.in("uuid", uuids);
				criteria.add(itemsCheckedCrit);
				
			}
		}
		
		// The value is read through toString, so an Integer or a numeric String both work; other
		// text throws NumberFormatException.
		if (filtros.containsKey("sizeItems"))
			defaultSize = Integer.parseInt(filtros.get("sizeItems").toString());
		
		// Wraps the single itemType value in an array so Restrictions.in can take it.
		if(filtros.containsKey("itemType"))
			criteria.add(Restrictions.in("item.itemType", new Object[] {filtros.get("itemType")}));

		// Here the zone arrives as a uuid string, while findPresentation expects a Zone object
		// under the same key.
		if (filtros.containsKey("zone") && filtros.get("zone") != null) {
			
			UUID zoneUuid = UUID.fromString((String) filtros.get("zone"));
			// The zone alias is created only when filtering by zone, so the join is absent
			// otherwise.
			criteria.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
			criteria.add(Restrictions.eq("zone.uuid", zoneUuid));
		}
		
		// Projections.distinct turns the select into SELECT DISTINCT over all listed columns,
		// removing the duplicate rows that the item.zones join produces when an item has several
		// zones.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.distinct(Projections.property("uuid").as("uuid")))
				.add(Projections.property("item.uuid").as("itemUuid"))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("quantity").as("quantity"))
				.add(Projections.property("clave").as("clave"))
				.add(Projections.property("unitPrice").as("unitPrice"))
				.add(Projections.property("measureUnit.name").as("measureUnit"))
				.add(Projections.property("presentationType").as("type"))
				.add(Projections.property("providerkey").as("providerkey"));

		criteria.setProjection(projections);
		// Each alias above must match a setter on PresentationSearchDTO, e.g. presentationType
		// lands in type.
		criteria.setResultTransformer(new AliasToBeanResultTransformer(PresentationSearchDTO.class));
		criteria.setMaxResults(defaultSize);
		
		final List<PresentationSearchDTO> presentations = criteria.list();
		return presentations;
	}
	
	/**
	 * Search used to pick presentations, typically components, for an enterprise: excludes deleted
	 * rows and optionally one presentation, narrows by item type, allowed component types and
	 * zone, and matches the text on clave or item description; caps at 100 unless pageSize is
	 * given.
	 */
	@Override
	public List<PresentationSearchDTO> findPresentation(Map<String, Object> filtros, Enterprise enterprise){
		
		int defaultItemSize = 100;
		if(filtros.get("pageSize") != null) {
			defaultItemSize = Integer.parseInt(filtros.get("pageSize").toString());
		}
		
		final Session session = entityManager.unwrap(Session.class);
								Criteria criteria = session.createCriteria(Presentation.class)
								.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
								.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
								.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
								.add(Restrictions.ne("delete", Boolean.TRUE));
		
		
		//add enterprise filter 
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		
		
		// A missing clave or description becomes the empty string, which ilike ANYWHERE turns into
		// %%; that matches every non-null value, so with no text the OR below keeps rows whose
		// clave or item description is not null.
		final String clave = (String) filtros.get("clave") != null ? (String) filtros.get("clave") : "";

		final String description = (String) filtros.get("description") != null ? (String) filtros.get("description") : "";
		
		Criterion claveCrit = Restrictions.ilike("clave", clave, MatchMode.ANYWHERE);
		Criterion descriptionCrit = Restrictions.ilike("item.description", description, MatchMode.ANYWHERE);
		Criterion completeCriterion = Restrictions.disjunction()
												.add(claveCrit)
												.add(descriptionCrit);
		
		/*Cuando se recibe un UUID se debe filtrar para no incluir la presentacion*/
		if (!StringUtils.isEmpty((String) filtros.get("presentation"))){
			UUID uuid = null;
			uuid = UUID.fromString((String) filtros.get("presentation"));
			criteria.add(Restrictions.ne("uuid", uuid));
		}
	
		/*Para recibir por item Type*/
		if(filtros.containsKey("itemType"))
			criteria.add(Restrictions.in("item.itemType", new Object[] {filtros.get("itemType")}));

		/*Para recibir por presentationType*/
		if(filtros.containsKey("type") && filtros.get("type") != null) {
			// The given type is treated as the parent type and expanded into the component types
			// it may contain via getPresentationTypes.
			PresentationType type = PresentationType.valueOf(filtros.get("type").toString());
			List<PresentationType> types = this.getPresentationTypes(type);
			// PRESENTATION, SERVICE and SUPPLY map to an empty list, in which case no type
			// restriction is applied.
			if(types != null && !types.isEmpty())
				criteria.add(Restrictions.in("presentationType", types));
		}
		
		// The value must be a Zone; a key present with a null value fails at getUuid.
		if(filtros.containsKey("zone")) {
			Zone zone = (Zone)filtros.get("zone");
			criteria.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
			criteria.add(Restrictions.eq("zone.uuid", zone.getUuid()));
		}
		
		ProjectionList projections = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
																				.add(Projections.property("description").as("description"))
																				.add(Projections.property("quantity").as("quantity"))
																				.add(Projections.property("clave").as("clave"))
																				.add(Projections.property("presentationType").as("type"))
																				.add(Projections.property("measureUnit.name").as("measureUnit"));
				
		// Criteria restrictions are ANDed, so adding the text OR last does not change the result
		// compared with adding it first.
		criteria.add(completeCriterion);
		
		criteria.setProjection(projections);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(PresentationSearchDTO.class));
		criteria.setMaxResults(defaultItemSize);
		
		final List<PresentationSearchDTO> presentations = criteria.list();
		return presentations;
	}

	@Override
	@Transactional
	public Presentation getPresentationByUuuid(UUID uuid) {
		// A missing id yields null. Otherwise the kit components and comments are loaded inside the
		// transaction.
		final Presentation presentation = presentationRepository.findById(uuid).orElse(null);
		if (presentation != null) {
			presentation.getKitComponents().size();
			presentation.getComments().size();
		}
		return presentation;
	}

	/**
	 * Persists a presentation exactly as received, without the uuid assignment or owner stamping
	 * of save.
	 */
	@Override
	public Presentation saveObjectFromMessage(Presentation presentation) {
		return presentationRepository.save(presentation);
	}

	/**
	 * Loads a non-deleted presentation by uuid only if its item is catalogued for the enterprise,
	 * joining ItemsCatalog to Item by entityUuid and Item to Presentation.
	 */
	@Override
	@Transactional
	public Presentation getPresentationByUuidAndEnterprise(UUID presentationUuid, Enterprise enterprise) {
		TypedQuery<Presentation> query1 = entityManager.createQuery("Select p from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) inner join Presentation p on (p.item = t.uuid)"
				+ " where c.enterprise = :enterprise and p.delete = false and p.uuid = :uuid", Presentation.class);
			   query1.setParameter("enterprise", enterprise);
			   query1.setParameter("uuid", presentationUuid);
			   Presentation presentation = null;
			   // No row results in null being returned.
			   try {
				   // A second matching row would raise NonUniqueResultException, which this catch
				   // does not cover; duplicates arise only if the item has more than one catalog
				   // row for the enterprise.
				   presentation =  query1.getSingleResult();
			   }catch (NoResultException e) {}
			   return presentation;
	}

	/**
	 * Enterprise-scoped lookup followed by loading the kit components within the same transaction.
	 */
	@Override
	@Transactional
	public Presentation getPresentationHidratedByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
		Presentation presentation = this.getPresentationByUuidAndEnterprise(uuid, enterprise);
		if (presentation!=null)
			presentation.getKitComponents().size(); 
		return presentation;
	}

	@Override
	public Presentation getPresentationByClaveAndEnterprise(SearchClaveDTO params, Enterprise enterprise) {
		TypedQuery<Presentation> query1 = entityManager.createQuery("Select p from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) inner join Presentation p on (p.item = t.uuid)"
				+ " where c.enterprise = :enterprise and p.delete = false and p.clave = :clave", Presentation.class);
			   query1.setParameter("enterprise", enterprise);
			   query1.setParameter("clave", params.getClave());
			   Presentation presentation = null;
			   try {
				   // No row gives null; more than one matching presentation with this clave raises
				   // NonUniqueResultException, which propagates.
				   presentation =  query1.getSingleResult();
			   }catch (NoResultException e) {}
			   return presentation;
	}

	/**
	 * Answers in one query whether a non-deleted presentation with the DTO's clave exists for the
	 * enterprise; the JPQL select count(p) > 0 yields a Boolean directly.
	 */
	@Override
	public boolean existBy(SearchClaveDTO params, Enterprise enterprise) {
		Query query1 = entityManager.createQuery("Select count(p) > 0 from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) inner join Presentation p on (p.item = t.uuid)"
				+ " where c.enterprise = :enterprise and p.delete = false and p.clave = :clave");
			   query1.setParameter("enterprise", enterprise);
			   query1.setParameter("clave", params.getClave());
			   // The query returns a Boolean object, unboxed by the cast.
			   return (boolean) query1.getSingleResult();
	}

	/**
	 * Existence check by presentation uuid, using the same enterprise join as the lookups.
	 */
	@Override
	public boolean existBy(UUID presentationUuid, Enterprise enterprise) {
		Query query1 = entityManager.createQuery("Select count(p) > 0 from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) inner join Presentation p on (p.item = t.uuid)"
				+ " where c.enterprise = :enterprise and p.delete = false and p.uuid = :uuid");
			   query1.setParameter("enterprise", enterprise);
			   query1.setParameter("uuid", presentationUuid);
			   return (boolean) query1.getSingleResult();
	}

	/**
	 * String clave variant; catching every Exception means both no row and several matching rows
	 * come back as null.
	 */
	@Override
	@Transactional
	public Presentation getPresentationByClaveAndEnterprise(String clave, Enterprise enterprise) {
		TypedQuery<Presentation> query1 = entityManager.createQuery("Select p from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) inner join Presentation p on (p.item = t.uuid)"
				+ " where c.enterprise = :enterprise and p.delete = false and p.clave = :clave", Presentation.class);
			   query1.setParameter("enterprise", enterprise);
			   query1.setParameter("clave", clave);
			   Presentation presentation = null;
			   try {
				   presentation =  query1.getSingleResult();
			   }catch (Exception e) {}
			   return presentation;
	}

	/**
	 * Maps a parent presentation type to the component types it may hold: KIT and COMBO give
	 * PRESENTATION, RECIPE, SELECTOR; RECIPE gives PRESENTATION, SUPPLY, RECIPE, SELECTOR,
	 * MODIFIER, UPSELL; SELECTOR gives PRESENTATION, SUPPLY, RECIPE; MODIFIER gives PRESENTATION,
	 * SUPPLY; UPSELL gives PRESENTATION, RECIPE.
	 */
	@Override
	public List<PresentationType> getPresentationTypes(PresentationType presentationType) {
		final List<PresentationType> presentationTypes = new ArrayList<>();
		
		// PRESENTATION, SERVICE and SUPPLY parents get an empty list; any other value, including
		// null or a type with no branch below, gets at least PRESENTATION.
		if(!PresentationType.PRESENTATION.equals(presentationType)
		   && !PresentationType.SERVICE.equals(presentationType)
		   && !PresentationType.SUPPLY.equals(presentationType)) {
			
			presentationTypes.add(PresentationType.PRESENTATION);
			
			if(PresentationType.KIT.equals(presentationType)) {
				presentationTypes.add(PresentationType.RECIPE);
				presentationTypes.add(PresentationType.SELECTOR);
			}
			
			if(PresentationType.COMBO.equals(presentationType)) {
				presentationTypes.add(PresentationType.RECIPE);
				presentationTypes.add(PresentationType.SELECTOR);
			}
			
			if(PresentationType.RECIPE.equals(presentationType)) {
				presentationTypes.add(PresentationType.SUPPLY);
				presentationTypes.add(PresentationType.RECIPE);
				presentationTypes.add(PresentationType.SELECTOR);
				presentationTypes.add(PresentationType.MODIFIER);
				presentationTypes.add(PresentationType.UPSELL);
			}
			
			if(PresentationType.SELECTOR.equals(presentationType)) {
				presentationTypes.add(PresentationType.SUPPLY);
				presentationTypes.add(PresentationType.RECIPE);
			}
			
			if(PresentationType.MODIFIER.equals(presentationType))
				presentationTypes.add(PresentationType.SUPPLY);
			
			if(PresentationType.UPSELL.equals(presentationType))
				presentationTypes.add(PresentationType.RECIPE);
		}
		
		return presentationTypes;
	}
	
	/**
	 * Pages the rows of the database function get_cost_list_v2 for a text param, date range,
	 * variation flag and enterprise, first counting them and then fetching one page ordered by
	 * description.
	 */
	@Override
	public PagePos<Map<?, ?>> getCostVariationByDatesWithPagination(int pageNumber, int pageSize,
			Map<String, Object> filters, Enterprise enterprise) {
		// Both dates must be present and in ISO local date-time form; parse throws
		// DateTimeParseException otherwise, and a missing key fails at toString.
		LocalDateTime startDate = LocalDateTime.parse(filters.get("startDate").toString());
		LocalDateTime endDate   = LocalDateTime.parse(filters.get("endDate").toString());
		// could be removed
		startDate.plusDays(1);
		endDate.plusDays(1);
		
		String param        = (String) filters.get("param");
		// hasVariation must be non-null, since it is unboxed with booleanValue when binding.
		Boolean hasVariation = (Boolean) filters.get("hasVariation");
		
		// The same function call is used for the count and the page so both see the same rows;
		// dates are passed as text and converted with date() in SQL.
		String countQuery = "SELECT count(*) from get_cost_list_v2(CAST(:param AS VARCHAR),date(:startDate),date(:endDate), :hasVariation, :enterpriseUuid)";
		// The cast expects the driver to return count(*) as BigInteger.
		BigInteger qryCount = (BigInteger) entityManager.createNativeQuery(countQuery)
				.setParameter("param", param)
				.setParameter("startDate", startDate.toString())
				.setParameter("endDate", endDate.toString())
				.setParameter("hasVariation", hasVariation.booleanValue())
				.setParameter("enterpriseUuid", enterprise.getUuid())
				.getSingleResult();
		
		
		// Ordering by description keeps row positions stable between page requests.
		String consulta = "SELECT * from get_cost_list_v2(CAST(:param AS VARCHAR),date(:startDate),date(:endDate), :hasVariation, :enterpriseUuid) order by description";
		Long count = qryCount.longValue();
		Long numPages;
		if (count % pageSize ==0)	
			numPages = count/pageSize;
		else
			numPages = (count / pageSize) + 1;
		int initPage = pageNumber * pageSize;
		
		// ALIAS_TO_ENTITY_MAP turns each row into a map from column name to value, so the column
		// set is whatever the function returns.
		final List<Map< ?, ? >> results = entityManager
				.unwrap(Session.class)
				.createSQLQuery(consulta)
				.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP)
				.setParameter("param", param)
				.setParameter("startDate", startDate.toString())
				.setParameter("endDate", endDate.toString())
				.setParameter("hasVariation", hasVariation.booleanValue())
				.setParameter("enterpriseUuid", enterprise.getUuid())
				.setMaxResults(pageSize)
				.setFirstResult(initPage)
				.getResultList();
		
		PagePos<Map<?, ?>> page = new PagePos<>(); 
		// A zero count yields an empty list regardless of what the page query returned.
		if (count != 0) {
			final List<Map<?, ?>> variations = results;
			page.setRequest(variations);
		}else {
			page.setRequest(new ArrayList<Map<?, ?>>());
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		
		return page;
	}
	
	/**
	 * Same paging scheme over get_presentation_cost_variations, returning createdAt, clave,
	 * description and unitPrice per row; there is no variation flag and the page query has no
	 * ORDER BY.
	 */
	@Override
	public PagePos<Map<?, ?>> getCostVariationByPresentationAndDatesWithPagination(int pageNumber, int pageSize,
			Map<String, Object> filters, Enterprise enterprise) {
		LocalDateTime startDate = LocalDateTime.parse(filters.get("startDate").toString());
		LocalDateTime endDate   = LocalDateTime.parse(filters.get("endDate").toString());
		// could be removed
		startDate.plusDays(1);
		endDate.plusDays(1);
		
		String param = (String) filters.get("param");
		
		String countQuery = "SELECT count(*) from get_presentation_cost_variations(:param, date(:startDate), date(:endDate), :enterpriseUuid);";
		BigInteger qryCount = (BigInteger) entityManager.createNativeQuery(countQuery)
				.setParameter("param", param)
				.setParameter("startDate", startDate.toString())
				.setParameter("endDate", endDate.toString())
				.setParameter("enterpriseUuid", enterprise.getUuid())
				.getSingleResult();
		
		
		// Without ORDER BY, row order between page requests is left to the database.
		String consulta = "SELECT createdAt, clave, description, unitPrice from get_presentation_cost_variations(:param, date(:startDate), date(:endDate), :enterpriseUuid)";
		Long count = qryCount.longValue();
		Long numPages;
		if (count % pageSize ==0)	
			numPages = count/pageSize;
		else
			numPages = (count / pageSize) + 1;
		int initPage = pageNumber * pageSize;
		
		final List<Map< ?, ? >> results = entityManager
				.unwrap(Session.class)
				.createSQLQuery(consulta)
				.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP)
				.setParameter("param", param)
				.setParameter("startDate", startDate.toString())
				.setParameter("endDate", endDate.toString())
				.setParameter("enterpriseUuid", enterprise.getUuid())
				.setMaxResults(pageSize)
				.setFirstResult(initPage)
				.getResultList();
		
		PagePos<Map<?, ?>> page = new PagePos<>(); 
		if (count != 0) {
			final List<Map<?, ?>> variations = results;
			page.setRequest(variations);
		}else {
			page.setRequest(new ArrayList<Map<?, ?>>());
		}
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		
		return page;
	}
	
	/**
	 * Generic paginated listing of sale-product presentations (RECIPE, MODIFIER or PACKAGE) for an
	 * enterprise, where the caller shapes the query: before adds restrictions that count toward
	 * the total, after sets the projection and transformer for the page.
	 */
	@SuppressWarnings("resource")
	@Override
	@Transactional
	public PagePos<PresentationBtnDTO> findAllPaginableFunction(int pageNumber, int pageSize, Function<Criteria, Criteria> before, Function<Criteria, Criteria> after, Object... params) {
		Enterprise enterprise = null;
		// The enterprise is taken from the varargs by type; if several are passed the last one
		// wins.
		for (Object object : params) {
			if(object instanceof Enterprise) {
				enterprise = (Enterprise) object;
			}
		}
		
		if (enterprise == null) {
			throw new IllegalStateException("this functions require Enterprise param.");
		}
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Presentation.class)
				.createAlias("item", "item");
		
		// ne alone would drop rows whose item.delete is NULL, so the OR with isNull keeps them
		// while excluding items marked deleted.
		Criterion removeDeleted = Restrictions.or(Restrictions.ne("item.delete", true), Restrictions.isNull("item.delete"));
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		
		PresentationType[] pres = new PresentationType[] {PresentationType.RECIPE, PresentationType.MODIFIER, PresentationType.PACKAGE};
		
		Criterion onlyPres = Restrictions.in("presentationType", pres);
		
		Criterion onlySaleProducts = Restrictions.eq("item.itemType", ItemType.SALE_PRODUCT);
		
		criteria.add(removeDeleted)
				.add(Restrictions.ne("delete", true));
		criteria.add(onlyPres);
		criteria.add(onlySaleProducts);
		
		// Clears any result transformer before the caller's hook runs.
		criteria.setResultTransformer(null);
		
		// The return value of before is ignored, so it must modify the criteria it receives rather
		// than build a new one.
		before.apply(criteria);
		
		//Ponemos esta linea DESPUES de los filtros, para poder conocer el total de items que tenemos.
		final Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		
		// after receives the criteria still carrying the rowCount projection and must replace it;
		// its return value is the Criteria that gets paged, and its rows must be
		// PresentationBtnDTO.
		criteria = after.apply(criteria);
		List<PresentationBtnDTO> items = criteria.setMaxResults(pageSize).setFirstResult(pageNumber * pageSize).list();
		
		PagePos<PresentationBtnDTO> pgPosItem = new PagePos<>();
		pgPosItem.setRequest(items);
		pgPosItem.setTotalItems(count);
		// Ceiling division without a branch: 45 rows at size 10 gives (45 + 9) / 10 = 5, 40 rows
		// gives 4, 0 rows gives 0.
		Long totalPages = (count + pageSize - 1) / pageSize;
		pgPosItem.setTotalPages(totalPages);
		
		criteria = null;
		return pgPosItem;
	}
	
	/**
	 * Builds a result map with isValid and, on failure, message: a null uuid is invalid, the uuid
	 * text is checked by StringsUtils.validateVariables, and when exists is true the presentation
	 * must also be found for the enterprise.
	 */
	@Override
	public Map<String, Object> validatePresentation(Presentation presentation, Enterprise enterprise,
			Boolean exists) {
		
		Map<String, Object> response = new HashMap<>();
		UUID presentationUuid = presentation.getUuid();
		if(presentationUuid == null) {
			response.put("isValid", Boolean.FALSE);
			response.put("message", "Id de presentación es requerido");
			return response;
		}
			
		// From here the response is the map returned by validateVariables, which must hold a
		// Boolean under isValid for the cast below.
		response = StringsUtils.validateVariables(presentationUuid.toString(), true, "Id de presentación padre");
		if(!(Boolean) response.get("isValid"))
			return response;
		
		// exists is unboxed, so a null value throws.
		if(exists) {
			Presentation _presentation = this.getPresentationByUuidAndEnterprise(presentationUuid, enterprise);
			if(_presentation == null) {
				response.put("isValid", Boolean.FALSE);
				response.put("message", String.format( "No se encontró presentación con el Id %s", presentationUuid.toString()));
				return response;
			}
		}
		
		// Added to the map from validateVariables, so any other entries it placed there remain in
		// the result.
		response.put("isValid", Boolean.TRUE);
		return response;
	}

	/**
	 * Enterprise-scoped lookup with the kit components loaded inside the transaction.
	 */
	@Override
	@Transactional
	public Presentation getPresentationWithItemInfo(UUID uuid, Enterprise enterprise) {
		Presentation presentation = this.getPresentationByUuidAndEnterprise(uuid, enterprise);
		if(presentation != null) {
			presentation.getKitComponents().size();
		}
		return presentation;
	}
	
	/**
	 * Redistributes prices: each presentation value is reduced by the relative gap between the
	 * real and established price, or, when the real price is zero, every presentation receives an
	 * equal share of the established price.
	 */
	@Override
	public Map<String, BigDecimal> calculateUtility(BigDecimal establishedPrice, BigDecimal itemsRealPrice, Map<String, BigDecimal> presentations) {
		Map<String, BigDecimal> response = new HashMap<String, BigDecimal>();
		 /*Set values if itemsRealPrice = zero*/
		boolean isItemsRealPriceZero = false;
		Set<Map.Entry<String, BigDecimal>> list = presentations.entrySet();
		Iterator<Map.Entry<String, BigDecimal>> itr = list.iterator();
		BigDecimal percentage = BigDecimal.ZERO;
		// compareTo is used so 0.00 counts as zero; equals would also compare scale and treat 0.00
		// as different from 0.
		if (itemsRealPrice.compareTo(BigDecimal.ZERO) == 0 ) {
			isItemsRealPriceZero = true;
		}else {
			// Relative gap rounded to two decimals: established 100 and real 110 give (110 - 100)
			// / 100 = 0.10. An established price of zero with a non-zero real price throws
			// ArithmeticException.
			percentage = itemsRealPrice.subtract(establishedPrice);
			percentage = percentage.divide(establishedPrice,2, RoundingMode.HALF_EVEN);
		}
		
		while(itr.hasNext()) {
			Map.Entry<String, BigDecimal> entryList = itr.next();
			BigDecimal valueWithDifference;
			if (!isItemsRealPriceZero) {
				BigDecimal value = entryList.getValue();
				// With a 0.10 gap, a value of 50 yields a difference of 5.00 and a result of
				// 45.00; a negative gap raises the value instead.
				BigDecimal difference = value.multiply(percentage).setScale(2, RoundingMode.HALF_EVEN);
				valueWithDifference = value.subtract(difference);
			}else {
				// Equal split: established 100 over 3 presentations gives 33.33 each. An empty map
				// never reaches this, as the loop does not run.
				valueWithDifference = establishedPrice.divide(new BigDecimal(presentations.size()),2, RoundingMode.HALF_EVEN);
			}
			response.put(
					entryList.getKey(), 
					valueWithDifference);
		}
		return response;
	}

	/**
	 * Walks the whole kit tree below a presentation with a recursive SQL query and returns every
	 * RECIPE component with its quantity multiplied along the path and by the component
	 * presentation's own quantity.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	@Transactional
	public List<KitComplexItemDTO> findSuppliesOfAnyKindOfProduct(Presentation presentation) {
		Session session = entityManager.unwrap(Session.class);
		// walks the kit tree recursively, multiplying quantities, and keeps only RECIPE components
		List<KitComplexItemDTO> pres = session.createSQLQuery("WITH RECURSIVE recetas AS ( \r\n" + 
						"\tselect firstPosKit.kit_uuid,firstPosKit.modifiers_uuid_modifier,\r\n" + 
						"\t\tfirstPosKit.presentation_uuid,firstPosKit.price,\r\n" + 
						"\t\tfirstPosKit.quantity,firstPosKit.\"type\",\r\n" + 
						"\t\tfirstPosKit.uuid,firstPosKit.visible  from pos_kit firstPosKit  \r\n" + 
						"\t\r\n" + 
						"\twhere firstPosKit.kit_uuid= CAST(:kitUUID as uuid) and firstPosKit.\"type\"<> 'MODIFIER' \r\n" + 
						"\t\r\n" + 
						"\tunion \r\n" + 
						"\t\tselect added.kit_uuid,\tadded.modifiers_uuid_modifier,\r\n" + 
						"\tadded.presentation_uuid, added.price, CAST((s.quantity * added.quantity) as numeric(19,6)) as quantity,\r\n" + 
						"\tadded.\"type\",added.uuid, added.visible  \r\n" + 
						"\t\tfrom pos_kit added \r\n" + 
						"\t\tinner join  recetas s \r\n" + 
						"\t\ton s.presentation_uuid = added.kit_uuid\r\n" + 
						")\r\n" + 
						"select pres.uuid as presentationUuid ,pres.clave as clave ,(pres.quantity*recetas.quantity)  as quantity, pres.item_uuid as itemUuid from recetas  inner join pos_presentation pres on  recetas.presentation_uuid = pres.uuid where recetas.type='RECIPE';")
				.addScalar("presentationUuid",  StringType.INSTANCE).addScalar("clave",  StringType.INSTANCE).addScalar("quantity",  BigDecimalType.INSTANCE).addScalar("itemUuid",  StringType.INSTANCE)
				.setParameter("kitUUID", presentation.getUuid())
				.setResultTransformer(new AliasToBeanResultTransformer(KitComplexItemDTO.class))
				.list();
		
		// The addScalar names must match the DTO setters; uuids come back as strings.
		return pres != null? pres : Collections.emptyList();
	}

	/**
	 * Search for {@link Presentation} using multiple filters.
	 */
	@Override
	public List<Map<String, Object>> searchByFilters(Map<String, Object> filters, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		
		User owner = this.getOwner();

		ProjectionList projections = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
				 																 .add(Projections.property("description").as("description"))
				 																 .add(Projections.property("clave").as("clave"))
				 																 .add(Projections.property("presentationType").as("type"))
				 																 .add(Projections.property("quantity").as("quantity"))
				 																 .add(Projections.property("unitPrice").as("unitPrice"))
				 																 .add(Projections.property("measureUnit.name").as("measureUnit"));
		Criteria criteria = session.createCriteria(Presentation.class)
		 		.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
		 		.createAlias("item.measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
		 		.add(Restrictions.eq("item.owner", owner))
		 		.add(Restrictions.eq("item.delete", false))
		 		.add(Restrictions.eq("delete", false));
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
			.add(Restrictions.eq("enterprise", enterprise))
			.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		if (filters.containsKey("parentType") && filters.get("parentType")!=null) {
			// valueOf throws for an unknown item type name.
			ItemType parentType = ItemType.valueOf((String) filters.get("parentType"));
			criteria.add(Restrictions.eq("item.itemType", parentType));
			// For supply items only the default presentation is kept.
			if(parentType.equals(ItemType.SUPPLY))
				criteria.add(Restrictions.eq("isDefault", true));
		}
 		if (filters.containsKey("type") && filters.get("type")!=null) {
			PresentationType type = PresentationType.valueOf((String) filters.get("type"));
			criteria.add(Restrictions.eq("presentationType", type));
		}
		if (filters.containsKey("param") && filters.get("param")!=null) {
			String param =(String) filters.get("param");
			Criterion claveCrit = Restrictions.ilike("clave", param, MatchMode.ANYWHERE);
			Criterion descCrit  = Restrictions.ilike("description", param, MatchMode.ANYWHERE);
			Criterion completeCriterion = Restrictions.disjunction()
					.add(claveCrit)
					.add(descCrit);
			criteria.add(completeCriterion);
		}
		
		// maxResult is required: a missing value fails on unboxing and a non-Integer value fails
		// the cast.
		int maxResult = (int) filters.get("maxResult");
		criteria.setProjection(projections).setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).setMaxResults(maxResult);
		
		return criteria.list();
	}

	/**
	 * Up to 50 non-deleted sale-product presentations of the current owner in the enterprise,
	 * optionally narrowed by presentation type, affectStock, a text on clave or item description,
	 * and a zone uuid string.
	 */
	@SuppressWarnings("resource")
	@Override
	public List<Presentation> getSaleProducts(Map<String, Object> filters, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// Presentation objects come back with only these properties set, the item and measure unit
		// as entities.
		ProjectionList projections = Projections.projectionList().add(Projections.property("item").as("item"))
				.add(Projections.property("uuid"), "uuid")
				.add(Projections.property("clave").as("clave"))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("quantity").as("quantity"))
				.add(Projections.property("affectStock").as("affectStock"))
				.add(Projections.property("presentationType").as("presentationType"))
				.add(Projections.property("measureUnit").as("measureUnit"));
		
		Criteria c = session.createCriteria(Presentation.class)
				.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
				.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("item.delete", Boolean.FALSE))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.add(Restrictions.eq("item.owner", this.getOwner()))
				.add(Restrictions.eq("item.itemType", ItemType.SALE_PRODUCT));
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		c.add(Property.forName("item.uuid").in(filterEnterprise));
		
		if (filters.containsKey("type") && filters.get("type")!=null) {
			PresentationType type = PresentationType.valueOf((String) filters.get("type"));
			c.add(Restrictions.eq("presentationType", type));
		}
		
		if (filters.containsKey("affectStock") && filters.get("affectStock")!=null) {
			Boolean affectStock = (Boolean) filters.get("affectStock");
			c.add(Restrictions.eq("affectStock", affectStock));
		}
		
		if (filters.containsKey("param") && filters.get("param")!=null) {
			String param = (String) filters.get("param") != null ? (String) filters.get("param") : "";
			//Criterions
			final Criterion claveCrit = Restrictions.ilike("clave", param, MatchMode.ANYWHERE);
			final Criterion descriptionCrit = Restrictions.ilike("item.description", param, MatchMode.ANYWHERE);

			final Criterion completeCriterion = Restrictions.disjunction().add(claveCrit).add(descriptionCrit);
			c.add(completeCriterion);
		}
		
		if (filters.containsKey("zone") && filters.get("zone")!=null) {
			UUID zoneUuid = UUID.fromString((String) filters.get("zone"));
			c.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
			c.add(Restrictions.eq("zone.uuid", zoneUuid));
		}
		// The fixed cap of 50 applies regardless of the filters.
		c.setMaxResults(50);
		c.setProjection(projections);
		c.setResultTransformer(new AliasToBeanResultTransformer(Presentation.class));
		return c.list();
	}
	
	/**
	 * Clave lookup restricted to both a zone and an enterprise; hides SELECTOR, SERVICE and SUPPLY
	 * types and loads kit components as the other clave lookups do.
	 */
	@Override
	public Presentation getByClaveAndZone(String clave, Zone zone, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Presentation.class)
				.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("clave", clave))
				.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("item.delete", Boolean.FALSE))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.add(Restrictions.eq("zone.uuid", zone.getUuid()))
				.setMaxResults(1);
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		// With setMaxResults(1), several matching zone rows still return the first one instead of
		// throwing.
		Presentation presentation = (Presentation) criteria.uniqueResult();
		if(presentation != null) {
			if (Boolean.TRUE.equals(presentation.getDelete()))
				return null;
			else if (presentation.getPresentationType().equals(PresentationType.SELECTOR) 
					|| presentation.getPresentationType().equals(PresentationType.SERVICE)
					|| presentation.getPresentationType().equals(PresentationType.SUPPLY)) {
				return null;
			}else {
				// Touched to load the lazy components, though this method has no @Transactional of
				// its own and relies on a session being open.
				presentation.getKitComponents().size();
			}
		}
		
		return presentation;
	}

	/**
	 * Pages the components that a modifier slot of a kit holds: Kit rows whose kit is the
	 * modifier's presentation and whose modifier matches, returning each component presentation as
	 * a PresentationBtnDTO ordered by description.
	 */
	@Transactional
	@SuppressWarnings("deprecation")
	@Override
	public PagePos<PresentationBtnDTO> findAllPaginable(int pageNumber, int pageSize, PresentationModifier presentationModifier, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Kit.class)
				.createAlias("presentation", "presentation");
		
		// The item alias belongs to the component presentation, so the enterprise, deleted and
		// sale-product filters apply to the component, not to the kit.
		criteria.createAlias("presentation.item", "item")
				.add(Restrictions.eq("kit", presentationModifier.getPresentation()))
				.add(Restrictions.eq("modifier", presentationModifier.getModifier()));
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		criteria.add(Property.forName("item.uuid").in(filterEnterprise));
		
		// Keeps items whose delete flag is false or NULL, since ne alone would drop NULL rows.
		Criterion removeDeleted = Restrictions
				.or(Restrictions.ne("item.delete", true), Restrictions.isNull("item.delete"));

		PresentationType[] pres = new PresentationType[] {PresentationType.RECIPE, PresentationType.MODIFIER, PresentationType.PACKAGE};

		Criterion onlyPres = Restrictions.in("presentation.presentationType", pres);

		Criterion onlySaleProducts = Restrictions.eq("item.itemType", ItemType.SALE_PRODUCT);

		criteria.add(removeDeleted)
				.add(Restrictions.ne("presentation.delete", true));
		criteria.add(onlyPres);
		criteria.add(onlySaleProducts);

		criteria.setResultTransformer(null);
		
		//Ponemos esta linea DESPUES de los filtros, para poder conocer el total de items que tenemos.
		final Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("presentation.uuid").as("uuid"))
				.add(Projections.property("presentation.description").as("desc"))
				.add(Projections.property("item.color").as("color"))
				.add(Projections.property("presentation.presentationType").as("presentationType"))
				.add(Projections.property("presentation.unitPrice").as("price"))
				.add(Projections.property("presentation.maximum").as("maximum"))
				.add(Projections.property("presentation.minimum").as("minimum"))
				.add(Projections.property("item.uuid").as("itemUuid"));


		// Ordering is added only after counting, as the row count needs no order.
		criteria.addOrder(Order.asc("presentation.description"));

		criteria.setProjection(projections);

		// setReadOnly only affects entities loaded into the session; these rows are DTOs built
		// from the projection.
		criteria.setResultTransformer(new AliasToBeanResultTransformer(PresentationBtnDTO.class))
				.setReadOnly(true);
		List<PresentationBtnDTO> items = criteria.setMaxResults(pageSize).setFirstResult(pageNumber * pageSize).list();

		PagePos<PresentationBtnDTO> pgPosItem = new PagePos<>();
		pgPosItem.setRequest(items);
		pgPosItem.setTotalItems(count);
		// Ceiling division: 21 rows at size 10 gives (21 + 9) / 10 = 3 pages.
		Long totalPages = (count + pageSize - 1) / pageSize;
		pgPosItem.setTotalPages(totalPages);
		criteria = null;

		return pgPosItem;
	}

	/**
	 * Up to 50 non-deleted presentations of SUPPLY items owned by the current user in the
	 * enterprise, optionally filtered by isDefault, item isInventoriable, a text on clave or item
	 * description and a zone uuid string.
	 */
	@Override
	public List<Presentation> getSupplies(Map<String, Object> filters, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("item").as("item"))
				.add(Projections.property("uuid"), "uuid")
				.add(Projections.property("clave").as("clave"))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("quantity").as("quantity"))
				.add(Projections.property("isDefault").as("isDefault"))
				.add(Projections.property("presentationType").as("presentationType"));
		
		Criteria c = session.createCriteria(Presentation.class)
				.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
				.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("item.delete", Boolean.FALSE))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.add(Restrictions.eq("item.owner", this.getOwner()));
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		c.add(Property.forName("item.uuid").in(filterEnterprise));
		
		final List<ItemType> types = new ArrayList<>();
		types.add(ItemType.SUPPLY);
		c.add(Restrictions.in("item.itemType", types));
		
		
		if (filters.containsKey("isDefault") && filters.get("isDefault") != null) {
			Boolean defaultPresentation = (Boolean) filters.get("isDefault");
			c.add(Restrictions.eq("isDefault", defaultPresentation));
		}
		
		if (filters.containsKey("isInventoriable") && filters.get("isInventoriable") != null) {
			Boolean isInventoriable = (Boolean) filters.get("isInventoriable");
			c.add(Restrictions.eq("item.isInventoriable", isInventoriable));
		}
		
		if (filters.containsKey("param") && filters.get("param")!=null) {
			String param = (String) filters.get("param") != null ? (String) filters.get("param") : "";
			//Criterions
			final Criterion claveCrit = Restrictions.ilike("clave", param, MatchMode.ANYWHERE);
			final Criterion descriptionCrit = Restrictions.ilike("item.description", param, MatchMode.ANYWHERE);
			
			final Criterion completeCriterion = Restrictions.disjunction().add(claveCrit).add(descriptionCrit);
			
			c.add(completeCriterion);
		}
		
		if (filters.containsKey("zone") && filters.get("zone")!=null) {
			UUID zoneUuid = UUID.fromString((String) filters.get("zone"));
			c.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
			c.add(Restrictions.eq("zone.uuid", zoneUuid));
		}
		c.setMaxResults(50);
		c.setProjection(projections);
		c.setResultTransformer(new AliasToBeanResultTransformer(Presentation.class));
		return c.list();
	}

	/**
	 * Lists only the direct RECIPE components of a kit with their kit quantities, with no
	 * recursion and no multiplication by presentation quantity, unlike
	 * findSuppliesOfAnyKindOfProduct.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@Transactional
	public List<KitComplexItemDTO> findSuppliesOfProduct(Presentation presentation) {
		Session session = entityManager.unwrap(Session.class);
		List<KitComplexItemDTO> pres = session.createSQLQuery("select kit.presentation_uuid as presentationuuid, presentation.pos_presentation_varchar_description as clave,\r\n" + 
						"\tkit.quantity as quantity, presentation.item_uuid as itemuuid from pos_kit as kit\r\n" + 
						"\tinner join pos_presentation as presentation on (presentation.uuid = kit.presentation_uuid)\r\n" + 
						"\twhere kit_uuid = :kitUUID and kit.type='RECIPE';")
				.addScalar("presentationUuid",  StringType.INSTANCE).addScalar("clave",  StringType.INSTANCE).addScalar("quantity",  BigDecimalType.INSTANCE).addScalar("itemUuid",  StringType.INSTANCE)
				.setParameter("kitUUID", presentation.getUuid())
				.setResultTransformer(new AliasToBeanResultTransformer(KitComplexItemDTO.class))
				.list();
		
		return pres;
	}

	/**
	 * Paginated form of getSaleProducts: same filters, but counts first and returns one page with
	 * total items and pages.
	 */
	@SuppressWarnings("resource")
	@Override
	public PagePos<Presentation> getSaleProductsPaginated(int pageNumber, int pageSize, Map<String, Object> filters, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// item appears twice in this projection list under the same alias.
		ProjectionList projections = Projections.projectionList().add(Projections.property("item").as("item"))
				.add(Projections.property("uuid"), "uuid")
				.add(Projections.property("clave").as("clave"))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("quantity").as("quantity"))
				.add(Projections.property("affectStock").as("affectStock"))
				.add(Projections.property("presentationType").as("presentationType"))
				.add(Projections.property("measureUnit").as("measureUnit"))
				.add(Projections.property("item").as("item"));
		
		Criteria c = session.createCriteria(Presentation.class)
				.createAlias("item", "item", JoinType.LEFT_OUTER_JOIN)
				.createAlias("item.zones", "zones", JoinType.LEFT_OUTER_JOIN)
				.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("item.delete", Boolean.FALSE))
				.add(Restrictions.eq("delete", Boolean.FALSE))
				.add(Restrictions.eq("item.owner", this.getOwner()))
				.add(Restrictions.eq("item.itemType", ItemType.SALE_PRODUCT));
		
		//filter enterprise
		DetachedCriteria filterEnterprise  = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));
		c.add(Property.forName("item.uuid").in(filterEnterprise));
		
		if (filters.containsKey("type") && filters.get("type")!=null) {
			PresentationType type = PresentationType.valueOf((String) filters.get("type"));
			c.add(Restrictions.eq("presentationType", type));
		}
		
		if (filters.containsKey("affectStock") && filters.get("affectStock")!=null) {
			Boolean affectStock = (Boolean) filters.get("affectStock");
			c.add(Restrictions.eq("affectStock", affectStock));
		}
		
		if (filters.containsKey("param") && filters.get("param")!=null) {
			String param = (String) filters.get("param") != null ? (String) filters.get("param") : "";
			//Criterions
			final Criterion claveCrit = Restrictions.ilike("clave", param, MatchMode.ANYWHERE);
			final Criterion descriptionCrit = Restrictions.ilike("item.description", param, MatchMode.ANYWHERE);
			
			final Criterion completeCriterion = Restrictions.disjunction().add(claveCrit).add(descriptionCrit);
			
			c.add(completeCriterion);
		}
		
		if (filters.containsKey("zone") && filters.get("zone")!=null) {
			UUID zoneUuid = UUID.fromString((String) filters.get("zone"));
			c.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);
			c.add(Restrictions.eq("zone.uuid", zoneUuid));
		}

		// Counted with all filters applied and before the offset is set, so the total covers every
		// page.
		final Long count = (Long) c.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages = null;
		// Ceiling division: 45 rows at size 10 gives 5 pages; a page size of 0 throws
		// ArithmeticException.
		if (count % pageSize == 0)
			numPages = (count / pageSize);
		else
			numPages = (count / pageSize) + 1;

		// Zero-based page: page 3 at size 20 starts at row 60.
		int initPage = pageNumber * pageSize;

		c.setFirstResult(initPage);
		c.setMaxResults(pageSize);

		c.setProjection(projections);
		c.setResultTransformer(new AliasToBeanResultTransformer(Presentation.class));
		PagePos<Presentation> page = new PagePos<>();
		// A zero count skips the list query and returns an empty page.
		if (count != 0) {
			final List<Presentation> presentations = (List<Presentation>) c.list();
			page.setRequest(presentations);
		} else
			page.setRequest(new ArrayList<>(0));
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		return page;
	}
	
	

	@Override
	public List<Presentation> getSupplyList(List<Presentation> saleProducts, Enterprise enterprise) {
		
		this.findSuppliesOfAnyKindOfProduct(saleProducts.get(0));
		
		return null;
	}









}
