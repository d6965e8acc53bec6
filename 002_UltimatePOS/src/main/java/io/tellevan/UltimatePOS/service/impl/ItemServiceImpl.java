/*
 * Manages items for a point-of-sale backend: create, read, update and delete, kit assembly, a
 * paged and filtered item list, DTO assembly and request validation. Items belong to an enterprise
 * only through ItemsCatalog rows, whose entityUuid is joined to the item uuid in the JPQL lookups
 * and the list subquery. getItemDTO builds its result from many small Hibernate Criteria
 * projection queries: the item row, then presentations, taxes, providers and category, and per
 * presentation its measure unit and kit components, each component resolved through its link row.
 * Validation chains validateItem, then validatePresentation, then validateComponent. Each returns
 * a map whose "succeed" flag stays false and carries a Spanish "message" for the first check that
 * fails.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.MeasureUnit;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.Tax;
import io.tellevan.UltimatePOS.domain.TaxType;
import io.tellevan.UltimatePOS.domain.dto.KitComponentDTO;
import io.tellevan.UltimatePOS.domain.dto.KitDTO;
import io.tellevan.UltimatePOS.domain.dto.MeasureUnitDTO;
import io.tellevan.UltimatePOS.domain.dto.ProviderDTO;
import io.tellevan.UltimatePOS.domain.dto.TaxDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemCrudDTO;
import io.tellevan.UltimatePOS.domain.dto.item.ItemCrudView;
import io.tellevan.UltimatePOS.domain.dto.item.SearchItemDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategoryDTO;
import io.tellevan.UltimatePOS.domain.dto.kit.KitComponentCrudDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationComponentDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationCrudDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.SearchClaveDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.repository.ItemRepository;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.ItemService;
import io.tellevan.UltimatePOS.service.MeasureUnitService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.ProviderService;
import io.tellevan.UltimatePOS.service.TaxService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.Zone;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean. getOwner() and userService are inherited from BaseServiceImpl and supply
 * the current owner and user lookups used below.
 */
@Service
public class ItemServiceImpl extends BaseServiceImpl implements ItemService {
	
	private ItemRepository itemRepository;
	
	private TaxService taxService;
	
	private PresentationService presentationService;
	
	private ItemCategoryService itemCategoryService;
	
	private MeasureUnitService measureUnitService;
	
	private ProviderService providerService;
	
	private ManyToManyRelationshipService manyToManyRelationshipService;
	
	/**
	 * Used in two ways: directly for JPQL queries, and unwrapped to a Hibernate Session for the
	 * Criteria API queries.
	 */
	@Autowired
	private EntityManager entityManager;
	
	@Autowired
	public void setItemRepository(ItemRepository itemRepository) {
		this.itemRepository = itemRepository;
	}
	
	@Autowired
	public void setTaxService(TaxService taxService) {
		this.taxService = taxService;
	}
	
	@Autowired
	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}
	
	@Autowired
	public void setItemCategoryService(ItemCategoryService itemCategoryService) {
		this.itemCategoryService = itemCategoryService;
	}
	
	
	
	@Autowired
	public void setMeasureUnitService(MeasureUnitService measureUnitService) {
		this.measureUnitService = measureUnitService;
	}
	
	
	@Autowired
	public void setProviderService(ProviderService providerService) {
		this.providerService = providerService;
	}
	
	
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}

	/**
	 * Scopes by the current owner only. Neither the enterprise catalog nor the delete flag filters
	 * this result.
	 */
	@Override
	public Iterable<Item> getAll() {
		User owner = this.getOwner();
		return itemRepository.findByOwner(owner);
	}

	/**
	 * A new item gets a random UUID before saving, so its key exists before persistence. The owner
	 * is always overwritten with the current owner, for existing items too.
	 */
	@Override
	public Item save(Item item) {
		if(item.getUuid()==null) {
			item.setUuid(UUID.randomUUID());
		}
		User owner = this.getOwner();
		item.setOwner(owner);
		return itemRepository.save(item);
	}

	@Override
	public Optional<Item> get(String id) {
		// UUID.fromString throws IllegalArgumentException for a malformed id. Unlike get(String,
		// Enterprise), this lookup has no enterprise check.
		return itemRepository.findById(UUID.fromString(id));
	}

	@Override
	public void delete(String id) {
		// Removes the row by primary key. This is not the soft "delete" flag that the list and DTO
		// queries filter on.
		itemRepository.deleteById(UUID.fromString(id));
	}

	/**
	 * Builds or loads the item, then builds or loads the kit presentation, links the component
	 * presentations, attaches the kit presentation to the item and saves. The final save()
	 * replaces the owner taken from kitDTO.getOwner() with the current owner.
	 */
	@Override
	public Item createKit(KitDTO kitDTO, Enterprise enterprise) {
	    Item item = createOrUpdateKitItem(kitDTO, enterprise);
		Presentation kitPresentation = createOrUpdateKitPresentation(kitDTO, enterprise);

		for (KitComponentDTO component : kitDTO.getComponents()) {
            // A component with a null clave or a null quantity is skipped without any error.
            if (component.getPresentationClave() != null && component.getQuantity() != null) {
                // The component is resolved by clave within this enterprise, and the result goes
                // straight into addItemKit.
                Presentation presentation = presentationService.getPresentationByClave(component.getPresentationClave(), enterprise);
                kitPresentation.addItemKit(presentation, component.getQuantity());
            }
        }
		item.addPresentation(kitPresentation);
		
		return this.save(item);
	}
	
	/**
	 * With a uuid, loads the item through the enterprise-scoped lookup. If it is not in this
	 * enterprise's catalog, a new Item is created and given an Audit copied from the DTO's
	 * createdOn and createdBy. Without a uuid, it returns a plain new Item with no audit. The
	 * scalar fields below are then overwritten from the DTO in every case.
	 */
	private Item createOrUpdateKitItem(KitDTO kitDTO, Enterprise enterprise) {
        // Verificar si el kit ya existe para actualizar, u obtener una instancia nueva
        Item item = new Item();
        if(kitDTO.getUuid() != null) {
            // kitDTO.getUuid() is a String here, so a malformed value throws in UUID.fromString
            // inside get(String, Enterprise).
            item = get(kitDTO.getUuid(), enterprise).orElse(null);
            if(item == null) {
            	item = new Item();
            	Audit audit = new Audit();
            	audit.setCreatedOn(kitDTO.getCreatedOn());
            	User createdBy = userService.getById(kitDTO.getCreatedBy());
				audit.setCreatedBy(createdBy);
            	item.setAudit(audit);
            }
        }
        
        item.setDescription(kitDTO.getItemDescription());
        item.setAccountingKey(kitDTO.getAccountingKey());
        item.setSatKey(kitDTO.getSatKey());
        item.setTaxesIncluded(kitDTO.getItemTaxesIncluded());
        
        // Each tax is replaced only when the DTO supplies an id. If an id is given but not found,
        // orElse(null) clears the tax on the item.
        if (kitDTO.getIepsTax() != null) {
            Tax ieps = taxService.get(kitDTO.getIepsTax()).orElse(null);
            item.setIeps(ieps);
        }

        if (kitDTO.getIvaTax() != null) {
            Tax iva = taxService.get(kitDTO.getIvaTax()).orElse(null);
            item.setIva(iva);
        }

        // The owner comes from the DTO here, but createKit's call to save() overwrites it later.
        User owner = userService.getById(kitDTO.getOwner());
        item.setOwner(owner);

        // The category is looked up without an enterprise argument. An unknown id sets the
        // category to null.
        if (kitDTO.getCagetory() != null) {
            ItemCategory itemCategory = itemCategoryService.get(kitDTO.getCagetory()).orElse(null);
            item.setCategory(itemCategory);
        }

        return item;
    }
	
	/**
	 * Gives an existing presentation when the DTO's clave matches one in the enterprise, otherwise
	 * a new Presentation. The clave, measure unit and unit price are copied onto it.
	 */
	private Presentation createOrUpdateKitPresentation(KitDTO kitDTO, Enterprise enterprise) {
        // Verificar si la presentación del kit ya existe para actualizar,  u obtener una instancia nueva
        Presentation kitPresentation = new Presentation();
        if(kitDTO.getPresentation().getClave() != null) {
        	kitPresentation = presentationService.getPresentationByClave(kitDTO.getPresentation().getClave(), enterprise);
            if(kitPresentation == null) {
            	kitPresentation = new Presentation();
            	Audit audit = new Audit();
            	audit.setCreatedOn(kitDTO.getCreatedOn());
            	User createdBy = userService.getById(kitDTO.getCreatedBy());
				audit.setCreatedBy(createdBy);
            }
        }
        // The clave is reassigned even for a loaded presentation, so a null clave in the DTO
        // leaves a new presentation with a null clave.
        kitPresentation.setClave(kitDTO.getPresentation().getClave());

        if (kitDTO.getPresentation().getMeasureUnit() != null) {
            MeasureUnit measureUnit = measureUnitService.get(kitDTO.getPresentation().getMeasureUnit()).orElse(null);
            kitPresentation.setMeasureUnit(measureUnit);
        }
        
        kitPresentation.setUnitPrice(kitDTO.getPresentation().getUnitPrice());
        // A kit presentation always counts as one unit, whatever quantity the DTO carries.
        kitPresentation.setQuantity(BigDecimal.ONE);

        return kitPresentation;
    }
	
	/**
	 * Reloads the item through the enterprise catalog join and returns null when no catalog row
	 * links it to this enterprise. It forces the lazy collections inside the transaction so
	 * callers can read zones, presentations and kit components after the transaction ends. Any
	 * exception from the query, including a non-unique result, is swallowed and treated as not
	 * found.
	 */
	@Override
	@Transactional
	public Item getHidratedItem(Item item, Enterprise enterprise) {
		
		TypedQuery<Item> query = entityManager.createQuery("Select t from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid",Item.class).setParameter("enterprise", enterprise).setParameter("uuid", item.getUuid());
		Item itemHidrate = null;
		try {
			itemHidrate = query.getSingleResult();
		}catch (Exception e) {}
		
		// Si no lo encuentra regresa nulo
		if(itemHidrate == null) {
			return null;
		}
		
		// Inicializa las colecciones lazy dentro de la transacción
		itemHidrate.getZones().size();
		if(itemHidrate.getPresentations()!=null)
		for (Presentation presentation : itemHidrate.getPresentations()) {
			if(presentation.getKitComponents()!=null)
			presentation.getKitComponents().size();
		}
		
		return itemHidrate;
	}
	
	/**
	 * Finds the item that owns a presentation by joining Item to its presentations and filtering
	 * on the presentation uuid. Hibernate's uniqueResult returns null when nothing matches and
	 * throws when more than one item matches. No enterprise filter applies.
	 */
	@Override
	public Item getItemFromPresentation(Presentation pres) {
		Session ses = entityManager.unwrap(Session.class);
		Item item = (Item) ses.createCriteria(Item.class)
				.createAlias("presentations", "presentations")
				.add(Restrictions.eq("presentations.uuid",pres.getUuid()))
		.uniqueResult();
		return item;
		
	}

	/**
	 * Returns null when ItemsCatalog has no link between the enterprise and the uuid. Otherwise it
	 * projects the item's scalar fields into an ItemCrudDTO and then fills the related parts with
	 * separate queries.
	 */
	@Override
	@Transactional
	public ItemCrudDTO getItemDTO(UUID uuid, Enterprise enterprise) {
		
		if(!this.manyToManyRelationshipService.exist(ItemsCatalog.class, enterprise, uuid)) {
			return null;
		}
		
		Session session = entityManager.unwrap(Session.class);
		// The root is Presentation joined to its item, so an item with no presentations yields no
		// row and the method returns null.
		Criteria criteria = session.createCriteria(Presentation.class);
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("item.uuid").as("uuid"))
				.add(Projections.property("item.description").as("description"))
				.add(Projections.property("item.satKey").as("satKey"))
				.add(Projections.property("item.taxesIncluded").as("taxesIncluded"))
				.add(Projections.property("item.accountingKey").as("accountingKey"))
				.add(Projections.property("item.delete").as("delete"))
				.add(Projections.property("item.itemType").as("type"));
		criteria.createAlias("item", "item",JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("item.uuid", uuid))
				.add(Restrictions.ne("delete", true))
				.setProjection(projections)
				.setMaxResults(1)
				.setResultTransformer(new AliasToBeanResultTransformer(ItemCrudDTO.class));
		
		ItemCrudDTO item = (ItemCrudDTO) criteria.uniqueResult();
		
		if(item!=null) {
			List<PresentationCrudDTO> presentations = getPresentationCrudDTOs(uuid);
			// Presentations are set only when some exist. Taxes, providers and category are set
			// even when null or empty.
			if(presentations!=null && !presentations.isEmpty()) {
				item.setPresentations(presentations);
			}
			TaxDTO iva = getTaxDTO(uuid, TaxType.IVA);
			item.setIva(iva);
			TaxDTO ieps = getTaxDTO(uuid, TaxType.IEPS);
			item.setIeps(ieps);
			List<ProviderDTO> providers = getProviderDTO(uuid);
			item.setProviders(providers);
			ItemCategoryDTO category = getItemCategoryDTo(uuid);
			item.setCategory(category);
		}
		
		
		return item;
	}

	@Override
	public List<PresentationCrudDTO> getPresentationCrudDTOs(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria presCriteria = session.createCriteria(Presentation.class);
		ProjectionList presProjections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("clave").as("clave"))
				.add(Projections.property("color").as("color"))
				.add(Projections.property("image").as("image"))
				.add(Projections.property("item.description").as("description"))
				.add(Projections.property("quantity").as("quantity"))
				.add(Projections.property("message").as("message"))
				.add(Projections.property("unitPrice").as("unitPrice"))
				.add(Projections.property("minimum").as("minimum"))
				.add(Projections.property("maximum").as("maximum"))
				.add(Projections.property("delete").as("delete"))
				.add(Projections.property("presentationType").as("presentationType"));
		presCriteria.createAlias("item","item")
				.add(Restrictions.eq("item.uuid", uuid))
				.add(Restrictions.eq("delete", false))
				.setProjection(presProjections)
				.setResultTransformer(new AliasToBeanResultTransformer(PresentationCrudDTO.class));
		
		List<PresentationCrudDTO> presentations = presCriteria.list();
		
		if(presentations!=null && !presentations.isEmpty()) {
			for (PresentationCrudDTO pre : presentations) {
				MeasureUnitDTO measureUnit = getMeasureUnit(pre.getUuid());
				pre.setMeasureUnit(measureUnit);
				List<KitComponentCrudDTO> components = getComponents(pre.getUuid());
				pre.setKitComponents(components);
			}
		}
		
		return presentations;
	}

	@Override
	public TaxDTO getTaxDTO(UUID uuid, TaxType type) {
		Session session = entityManager.unwrap(Session.class);
		Criteria presCriteria = session.createCriteria(Item.class);
		String tax = type.equals(TaxType.IVA)?"iva":"ieps";
		ProjectionList presProjections = Projections.projectionList()
				.add(Projections.property("tax.uuid").as("uuid"))
				.add(Projections.property("tax.name").as("name"))
				.add(Projections.property("tax.type").as("type"));
		presCriteria.createAlias(tax,"tax")
				.add(Restrictions.eq("uuid", uuid))
				.setProjection(presProjections)
				.setMaxResults(1)
				.setResultTransformer(new AliasToBeanResultTransformer(TaxDTO.class));
		
		TaxDTO taxDTO = (TaxDTO) presCriteria.uniqueResult();
		return taxDTO;
	}

	@Override
	public List<ProviderDTO> getProviderDTO(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(ProviderItem.class);
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("provider.uuid").as("uuid"))
				.add(Projections.property("provider.name").as("name"));
		criteria.createAlias("provider","provider")
				.createAlias("item", "item")
				.add(Restrictions.eq("item.uuid", uuid))
				.setProjection(projections)
				.setResultTransformer(new AliasToBeanResultTransformer(ProviderDTO.class));
		List<ProviderDTO> providers = criteria.list();
		return providers;
	}

	@Override
	public ItemCategoryDTO getItemCategoryDTo(UUID uuid) {
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Item.class);
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("category.uuid").as("uuid"))
				.add(Projections.property("category.name").as("name"));
		criteria.createAlias("category","category")
				.add(Restrictions.eq("uuid",uuid))
				.setProjection(projections)
				.setMaxResults(1)
				.setResultTransformer(new AliasToBeanResultTransformer(ItemCategoryDTO.class));
		
		ItemCategoryDTO category = (ItemCategoryDTO) criteria.uniqueResult();
		
		return category;
	}
	

	@Override
	public MeasureUnitDTO getMeasureUnit(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Presentation.class);
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("measureUnit.uuid").as("uuid"))
				.add(Projections.property("measureUnit.name").as("name"));
		criteria.createAlias("measureUnit","measureUnit")
				.add(Restrictions.eq("uuid", uuid))
				.setProjection(projections)
				.setMaxResults(1)
				.setResultTransformer(new AliasToBeanResultTransformer(MeasureUnitDTO.class));
		MeasureUnitDTO measureUnit = (MeasureUnitDTO) criteria.uniqueResult();
		return measureUnit;
	}

	@Override
	public List<KitComponentCrudDTO> getComponents(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria presCriteria = session.createCriteria(Kit.class);
		ProjectionList presProjections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("quantity").as("quantity"))
				.add(Projections.property("visible").as("visible"))
				.add(Projections.property("price").as("price"));
		presCriteria.createAlias("kit","kit")
				.add(Restrictions.eq("kit.uuid", uuid))
				.setProjection(presProjections)
				.setResultTransformer(new AliasToBeanResultTransformer(KitComponentCrudDTO.class));
		List<KitComponentCrudDTO> components = presCriteria.list();
		if(components!=null && !components.isEmpty()) {
			for (KitComponentCrudDTO component : components) {
				PresentationComponentDTO presentationComponent = getPresentationComponentDTO(component.getUuid());
				component.setPresentation(presentationComponent);
			}
		}
		return components;
	}

	@Override
	public PresentationComponentDTO getPresentationComponentDTO(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Kit.class);
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("presentation.uuid").as("uuid"))
				.add(Projections.property("presentation.clave").as("clave"))
				.add(Projections.property("presentation.presentationType").as("type"))
				.add(Projections.property("item.description").as("description"));
		criteria.createAlias("presentation","presentation")
				.createAlias("kit","kit")
				.createAlias("presentation.item", "item")
				.add(Restrictions.eq("uuid", uuid))
				.setProjection(projections)
				.setMaxResults(1)
				.setResultTransformer(new AliasToBeanResultTransformer(PresentationComponentDTO.class));
		PresentationComponentDTO presentation = (PresentationComponentDTO) criteria.uniqueResult();
		return presentation;
	}

	@Override
	public PagePos<ItemCrudView> getItemsCrud(int pageNumber, int pageSize, SearchItemDTO filters, Zone zone, Enterprise enterprise) {
		Session session = entityManager.unwrap(Session.class);
		// Left joins keep items without a category, measure unit or zone. The zones join can
		// repeat an item once per zone, which is why the count and the page both use distinct
		// projections.
		final Criteria criteria = session.createCriteria(Item.class)
				.createAlias("category", "category", JoinType.LEFT_OUTER_JOIN)
				.createAlias("measureUnit", "measureUnit", JoinType.LEFT_OUTER_JOIN)
				.createAlias("zones", "zones", JoinType.LEFT_OUTER_JOIN)
 				.add(Restrictions.eq("delete", false));
		
		// Subquery of entity uuids catalogued for this enterprise. Only those items can appear.
		DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ItemsCatalog.class)
				.add(Restrictions.eq("enterprise", enterprise))
				.setProjection(Projections.projectionList()
						.add(Projections.property("entityUuid").as("entityUuid")));
		
		criteria.add(Property.forName("uuid").in(filterEnterprise));
		
		// Maps a facet name to a list of rows, each row a map with "key" and "name" entries.
		Map<String, List<Map<String, Object>>> filtersReturn = new HashMap<>();
			
		String description = filters.getDescription()!=null?filters.getDescription():"";
		
		// These lists are assigned inside the if conditions below, not here.
		List<String> categoryList = null, measureUnitList = null, providerUUId = null, itemsChecked = null;// unidad de medida y categoria, ambas son una lista de uuids
		
		// --- Filters for provider
		if((providerUUId = filters.getProviders())!=null && !providerUUId.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			providerUUId.forEach(str -> uuids.add(UUID.fromString(str)));
			DetachedCriteria dc = DetachedCriteria.forClass(ProviderItem.class)
		               .createAlias("item", "item")
		               .createAlias("provider", "provider")
		               .setProjection(Projections.property("item.uuid"))
		               .add(Restrictions.in("provider.uuid", uuids));

			criteria.add(Property.forName("uuid").in(dc));
		}
		
		if (!StringUtils.isEmpty(description)) {
			// Case-insensitive substring match. A null description became "" above, so it adds no
			// restriction.
			criteria.add(Restrictions.ilike("description", description, MatchMode.ANYWHERE));
		}
		if ((categoryList = filters.getCategoryList()) != null && !categoryList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			categoryList.forEach(str -> uuids.add(UUID.fromString(str)));
			Criterion categoryCrit = Restrictions.in("category.uuid", uuids);
			criteria.add(categoryCrit);
		}
		if ((measureUnitList = filters.getMeasureUnitList()) != null && !measureUnitList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			measureUnitList.forEach(str -> uuids.add(UUID.fromString(str)));
			Criterion measureUnitCrit = Restrictions.in("measureUnit.uuid", uuids);
			criteria.add(measureUnitCrit);
		}
		// Only the first checked entry is used, as a second substring match ANDed with the
		// description filter. With description "caf" and itemsChecked ["Café"], an item must match
		// both.
		if((itemsChecked = filters.getItemsChecked()) != null && !itemsChecked.isEmpty()) {
			String itemToSearch = filters.getItemsChecked().get(0);
			criteria.add(Restrictions.ilike("description", itemToSearch, MatchMode.ANYWHERE));
		}
		if(filters.getItemsTypes() != null && !filters.getItemsTypes().isEmpty()) {
			List<String> itemsType = filters.getItemsTypes();
			List<ItemType> itemsTypeLast = new ArrayList<>();
			for (String itemType : itemsType) {
				// valueOf needs the exact constant name and throws IllegalArgumentException for
				// anything else. The collected types are ORed together.
				ItemType it = ItemType.valueOf(itemType);
				itemsTypeLast.add(it);
			}
			criteria.add(Restrictions.in("itemType", itemsTypeLast));
		}

		// With excludeZone true, items linked to the zone are removed. Otherwise only items linked
		// to the zone remain.
		if(zone!=null) {
			if(filters.getExcludeZone()!=null && filters.getExcludeZone()) {
				// Runs as its own query right away rather than as a subquery. It lists the item
				// uuids linked to the zone.
				Criteria itemsInZone = session.createCriteria(Zone.class)
						.createAlias("items", "items", JoinType.LEFT_OUTER_JOIN)
		   				.createAlias("items.item", "item", JoinType.LEFT_OUTER_JOIN) 
		   				.setProjection(Projections.property("item.uuid"))
						.add(Restrictions.in("uuid", zone.getUuid()));
				List<UUID> items = itemsInZone.list();
				// The left joins return a single null uuid when the zone has no items, so that
				// case adds no exclusion. A zone that does not exist gives an empty list.
				if(items!=null && !items.isEmpty() && items.get(0)!=null) {					
					criteria.add(Restrictions.not(Restrictions.in("uuid",items)));
				}
			}else {
				// Joins the zone through the zones link rows already aliased above.
				criteria.createAlias("zones.zone", "zone", JoinType.LEFT_OUTER_JOIN);			
				criteria.add(Restrictions.eq("zone.uuid", zone.getUuid()));
			}
		}
		
		// Each flag adds one presentation type. An item matches when any of its presentations has
		// one of them. With no flags set, presentation type is not filtered.
		List<PresentationType> types = new ArrayList<>();
		if(filters.getPresentation()) {
			types.add(PresentationType.PRESENTATION);
		}
		if(filters.getService()) {
			types.add(PresentationType.SERVICE);
		}
		if(filters.getKit()) {
			types.add(PresentationType.KIT);
		}
		if(filters.getSupply()) {
			types.add(PresentationType.SUPPLY);
		}
		if(filters.getRecipe()) {
			types.add(PresentationType.RECIPE);
		}
		if(!types.isEmpty()) {
			criteria.createAlias("presentations", "presentations", JoinType.LEFT_OUTER_JOIN)
					.add(Restrictions.in("presentations.presentationType", types));
		}
		// Counts distinct item uuids, so the row repetition from the zone and presentation joins
		// does not inflate the total.
		Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();
		Long numPages;
		// Ceiling division. For count 25 and pageSize 10, 25 % 10 = 5, so 2 + 1 = 3 pages. For
		// count 20 the result is 2. A pageSize of zero throws ArithmeticException.
		if (count % pageSize == 0) {
			numPages = count / pageSize;
		} else {
			numPages = (count / pageSize) + 1;
		}
		// For pageNumber 2 and pageSize 10, the page starts after 20 rows.
		int initPage = pageNumber * pageSize;
		
		// The description facet is always an empty list.
		List<Map<String, Object>> descriptionsFilters = new ArrayList<>();
		
		filtersReturn.put("filterDescription", descriptionsFilters);
		
		// Each facet query gives the distinct key/name pairs across every item that passes the
		// active filters, before any paging is applied. ALIAS_TO_ENTITY_MAP turns each row into a
		// map keyed by the aliases.
		ProjectionList projectionsItemType = Projections.projectionList()
				.add(Projections.distinct(Projections.property("itemType").as("key")))
				.add(Projections.property("itemType").as("name"));
		// Hibernate's setProjection resets the result transformer. That is why each facet sets
		// ALIAS_TO_ENTITY_MAP again right after setting its projection.
		criteria.setProjection(projectionsItemType);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> typesItems = criteria.list();
		filtersReturn.put("filterTypesItem", typesItems);
		
		criteria.setProjection(null);
		
		ProjectionList projectionsMeasureUnit = Projections.projectionList()
				.add(Projections.distinct(Projections.property("measureUnit.uuid").as("key")))
				.add(Projections.property("measureUnit.name").as("name"));
		criteria.setProjection(projectionsMeasureUnit);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String,Object>> measureUnits = criteria.list();
		filtersReturn.put("filterMeasureUnits", measureUnits);
		
		criteria.setProjection(null);
		
		ProjectionList projectionsCategory = Projections.projectionList()
				.add(Projections.distinct(Projections.property("category.uuid").as("key")))
				.add(Projections.property("category.name").as("name"));
		criteria.setProjection(projectionsCategory);
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);		
		List<Map<String,Object>> categories = criteria.list();
		filtersReturn.put("filterCategories", categories);
		
		criteria.setProjection(null);

		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		// The distinct applies to the whole projected row, starting with the item uuid. Results
		// are sorted by description.
		ProjectionList projections = Projections.projectionList().add(Projections.distinct(Projections.property("uuid").as("uuid")))
				.add(Projections.property("description").as("description"))
				.add(Projections.property("measureUnit.name").as("measureUnit"))
				.add(Projections.property("itemType").as("itemType"))
				.add(Projections.property("satKey").as("satKey"))
				.add(Projections.property("category.name").as("category"));
		criteria.setProjection(projections)
				.setResultTransformer(new AliasToBeanResultTransformer(ItemCrudView.class))
 				.addOrder(Order.asc("description"));
		// First and max results are set only now, so the facet queries above were not paged.
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		PagePos<ItemCrudView> page = new PagePos<ItemCrudView>();
		
		// When count is zero, the page gets an empty list and the facet map is never attached to
		// it.
		if(count!=0) {
			List<ItemCrudView> presentations = criteria.list();
			page.setRequest(presentations);			
			page.setFilters(filtersReturn);
		}else {
			page.setRequest(new ArrayList<ItemCrudView>(0));
		}
		
		page.setTotalItems(count);
		page.setTotalPages(numPages);
		
		return page;
	}

	@Override
	public Map<String, Object> validateItem(ItemCrudDTO item, Boolean isUpdate, Enterprise enterprise) {
		
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("succeed", false);
		
		if(isUpdate) {
			if(item.getUuid()==null) {
				response.put("message", "El uuid es requerido para actualizar");
				return response;
			}
			
			Item _item = this.get(item.getUuid().toString(), enterprise).orElse(null);
			
			if(_item == null) {
				response.put("message", String.format("No se encontró ningún artículo con el uuid %s",item.getUuid()));
				return response;
			}
			
			if(item.getDelete()==null) {
				response.put("message", "El campo eliminado es requerido.");
				return response;
			}
		}
		
		if(item.getDescription()==null) {
			response.put("message","El campo descripción es requerido.");
			return response;
		}
		
		// Trimming first means a description of only spaces, such as "   ", is rejected.
		if(StringUtils.isEmpty(item.getDescription().trim())) {
			response.put("message", "El campo descripción es requerido. No debe ser una cadena vacía");
			return response;
		}
		
		if(item.getTaxesIncluded()==null) {
			response.put("message", "El campo impuestos incluidos es requerido.");
			return response;
		}
		
		if(item.getType()==null) {
			response.put("message", "El campo tipo es requerido.");
			return response;
		}
		
		Boolean typeExist = false;
		
		// Walks every ItemType constant and sets typeExist only on a match.
		for (ItemType type : ItemType.values()) {
			if(type.equals(item.getType())) {
				typeExist = true;
				break;
			}
		}
		
		if(!typeExist) {
			response.put("message", "El tipo no es un valor valido.");
			return response;
		}
		
		// SERVICE items may have an empty SAT key. Every other type needs one.
		if(!item.getType().equals(ItemType.SERVICE) && StringUtils.isEmpty(item.getSatKey())) {
			response.put("message", "El campo clave del sat es requerido.");
			return response;
		}
		
		if(!item.getType().equals(ItemType.SERVICE)) {
			
			if(item.getCategory()==null) {
				response.put("message", "El campo categoria es requerido.");
				return response;
			}
			
			if(item.getCategory().getUuid()==null) {
				response.put("message", "El campo uuid dentro de categoría es requerido.");
				return response;
			}
			
			// The category must exist within this enterprise, not just exist.
			ItemCategory _category = this.itemCategoryService.get(item.getCategory().getUuid().toString(),enterprise).orElse(null);
			
			if(_category==null) {
				response.put("message", String.format("No se encontró ninguna categoria con el uuid %s",
						item.getCategory().getUuid()));
				return response;
			}
			
		}
		
		if(item.getProviders()!=null && !item.getProviders().isEmpty()) {
			for (ProviderDTO provider : item.getProviders()) {
				
				if(provider.getUuid()==null) {
					response.put("message", "El uuid del proveedor es requerido.");
					return response;
				}
				
				// Each provider is looked up within the enterprise. The first unknown uuid ends
				// validation.
				Provider _provider = this.providerService.get(provider.getUuid().toString(), enterprise).orElse(null);
				
				if(_provider==null) {
					response.put("message", String.format("No se encontró ningún proveedor con el uuid %s ",provider.getUuid()));
					return response;
				}
				
			}
		}
		
		if(!item.getType().equals(ItemType.SERVICE)) {
			if(item.getIeps()==null) {
				response.put("message", "El campo IEPS es requerido");
				return response;
			}
			
			// The IEPS object is required, but its uuid may be null. Only a supplied uuid is
			// looked up, without an enterprise argument. IVA below follows the same rule.
			if(item.getIeps().getUuid()!=null) {
				Tax _ieps = this.taxService.get(item.getIeps().getUuid().toString()).orElse(null);
				if(_ieps==null) {
					response.put("message", String.format("No se encontó ningún impuesto IEPS con el uuid %s ",item.getIeps().getUuid()));
					return response;
				}
			}
			
			if(item.getIva()==null) {
				response.put("message", "El campo IVA es requerido.");
				return response;
			}
			
			if(item.getIva().getUuid()!=null) {
				Tax _iva = this.taxService.get(item.getIva().getUuid().toString()).orElse(null);
				if(_iva==null) {
					response.put("message", String.format("No se encontó ningún impuesto IVA con el uuid %s ",item.getIva().getUuid()));
					return response;
				}
			}
		}
		
		// Runs only after all item checks pass. Its map, including the failure message, is
		// returned unchanged.
		Map<String, Object> presentationValidation = this.validatePresentation(item, enterprise);
		Boolean presentationsValid = (Boolean)presentationValidation.get("succeed");
		
		if(!presentationsValid) {
			return presentationValidation;
		}
		
		response.put("succeed", true);
		
		return response;
	}

	@Override
	public Map<String, Object> validatePresentation(ItemCrudDTO item, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("succeed", false);
		
		List<PresentationCrudDTO> presentations = item.getPresentations();
		
		if(presentations==null) {
			response.put("message", "El campo de presentaciones es requerido.");
			return response;
		}
		
		if(presentations.isEmpty()) {
			response.put("message", "Debe de haber al menos una presentación.");
			return response;
		}
		
		// A lone presentation cannot be marked for deletion, because the item would be left with
		// none.
		if(presentations.size()==1) {
			PresentationCrudDTO pres = presentations.get(0);
			if(pres.getDelete()!=null && pres.getDelete()) {
				response.put("message", "No se puede eliminar la presentación porque el artículo debe tener al menos 1");
				return response;
			}
		}
		
		if(!ItemType.PRESENTATION.equals(item.getType()) && !ItemType.SUPPLY.equals(item.getType())) {
			if(presentations.size() > 1) {
				response.put("message", "Este tipo de artículo solo puede tener una presentación");
				return response;
			}
		}
		
		List<String> claves = new ArrayList<String>();
				
		// Duplicate claves within the request are detected with a list scan. For claves A, B, A
		// the third fails. Two null claves also hit this message before the null-clave check
		// further down.
		for (PresentationCrudDTO presDTO : presentations) {
			
			if(claves.contains(presDTO.getClave())) {
				response.put("message", "No se puede ingresar dos presentaciones con la misma clave");
				return response;
			}
			
			claves.add(presDTO.getClave());
			
		}
		
		for (PresentationCrudDTO presDTO : presentations) {
			
			SearchClaveDTO params = new SearchClaveDTO();
			params.setClave(presDTO.getClave());
			
			// A presentation that carries a uuid must already exist in this enterprise and must
			// state its delete flag. Its uuid is copied into the search params used for the clave
			// lookup.
			if(presDTO.getUuid()!=null) {
				Presentation _presentation =  this.presentationService.getPresentationByUuidAndEnterprise(presDTO.getUuid(),enterprise);
				
				if(_presentation==null) {
					response.put("message", String.format("No se encontró ninguna presentación con el uuid %s ",presDTO.getUuid()));
					return response;
				}
				
				if(presDTO.getDelete()==null) {
					response.put("message", "El campo eliminado en presentación es requerido");
					return response;
				}
				
				params.setUuid(presDTO.getUuid());
			}
			
			if(presDTO.getClave()==null) {
				response.put("message", "El campo clave es requerido.");
				return response;
			}
			
			if(StringUtils.isEmpty(presDTO.getClave().trim())) {
				response.put("message", "El campo clave es requerido. No debe ser una cadena vacía");
				return response;
			}
				
			Presentation _presentation = this.presentationService.getPresentationByClaveAndEnterprise(params,enterprise);
			
			// The clave conflicts when another presentation with a different uuid holds it. For a
			// new presentation the DTO uuid is null, so equals is false and any existing match
			// conflicts.
			if((_presentation!=null && !_presentation.getUuid().equals(presDTO.getUuid()))) {
				response.put("message", String.format("Ya existe una presentación con esta clave %s",presDTO.getClave()));
				return response;
			}
			
			if(presDTO.getPresentationType()==null) {
				response.put("message", "El campo tipo en presentación es requerido.");
				return response;
			}
			
			// The presentation type must have the same constant name as the item type. For
			// example, a KIT item accepts only KIT presentations.
			if(!presDTO.getPresentationType().toString().equals(item.getType().toString())) {
				response.put("message", "El campo tipo no es un valor valido");
				return response;
			}
			
			// PRESENTATION, KIT, COMBO and SUPPLY presentations need a quantity and a measure unit
			// that exists in the enterprise.
			if(PresentationType.PRESENTATION.equals(presDTO.getPresentationType()) || PresentationType.KIT.equals(presDTO.getPresentationType())
				|| PresentationType.COMBO.equals(presDTO.getPresentationType()) || PresentationType.SUPPLY.equals(presDTO.getPresentationType())) {
				
				if(presDTO.getQuantity()==null) {
					response.put("message", "El campo cantidad es requerido");
					return response;
				}
				
				MeasureUnitDTO measureUnitDTO = presDTO.getMeasureUnit();
				
				if(measureUnitDTO==null) {
					response.put("message", "El campo unidad de medida es requerido.");
					return response;
				}
				if(measureUnitDTO.getUuid()==null) {
					response.put("message", "El uuid de la unidad de medida es requerido.");
					return response;
				}
				
				MeasureUnit _measureUnit = measureUnitService.get(measureUnitDTO.getUuid().toString(), enterprise).orElse(null);
				
				if(_measureUnit==null) {
					response.put("message", String.format("No se encontró ninguna unidad de medida con el uuid %s ",measureUnitDTO.getUuid()));
					return response;
				}	
				
			}
			
			// SUPPLY is missing from this list, so supplies need no unit price. PRESENTATION, KIT
			// and COMBO do.
			if((PresentationType.PRESENTATION.equals(presDTO.getPresentationType())) 
					|| PresentationType.KIT.equals(presDTO.getPresentationType())
					|| PresentationType.COMBO.equals(presDTO.getPresentationType())) {
				
				if(presDTO.getUnitPrice()==null) {
					response.put("message", "El campo precio unitario es requerido");
					return response;
				}
				
			}
			
			// MODIFIER and SELECTOR presentations need a message and both the minimum and maximum.
			if(presDTO.getPresentationType().equals(PresentationType.MODIFIER) || presDTO.getPresentationType().equals(PresentationType.SELECTOR)) {
				
				if(presDTO.getMessage()==null) {
					response.put("message", "El campo mensaje es requerido");
					return response;
				}
				
				if(presDTO.getMinimum()==null) {
					response.put("message", "El campo mínimo es requerido");
					return response;
				}
				
				if(presDTO.getMaximum()==null) {
					response.put("message", "El campo máximo es requerido");
					return response;
				}
				
			}
			
			// Every type other than PRESENTATION, SERVICE and SUPPLY goes through component
			// checks, for example KIT, COMBO, MODIFIER, SELECTOR and RECIPE.
			if(!presDTO.getPresentationType().equals(PresentationType.PRESENTATION) && !presDTO.getPresentationType().equals(PresentationType.SERVICE) && !presDTO.getPresentationType().equals(PresentationType.SUPPLY)) {
				
				Map<String, Object> validateComponents = this.validateComponent(presDTO, enterprise);
				
				Boolean componentsValid = (Boolean)validateComponents.get("succeed");
				
				if(!componentsValid) {
					return validateComponents;
				}

			}
			
		}
		
		response.put("succeed", true);
		return response;
	}

	@Override
	public Map<String, Object> validateComponent(PresentationCrudDTO presentation, Enterprise enterprise) {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("succeed", false);
		List<KitComponentCrudDTO> components = presentation.getKitComponents();
		if(components==null) {
			response.put("message", "Los componentes son requeridos");
			return response;
		}
		
		if(components.isEmpty()) {
			response.put("message", "Debe haber al menos un componente");
			return response;
		}
		
		for (KitComponentCrudDTO component : components) {
			if(component.getPrice()==null) {
				response.put("message", "El campo precio es requerido");
				return response;
			}
			if(component.getVisible()==null) {
				response.put("message", "El campo visibilidad es requerido");
				return response;
			}
			if(component.getQuantity()==null) {
				response.put("message", "El campo cantidad es requerido");
				return response;
			}
			if(component.getPresentation()==null || component.getPresentation().getUuid()==null) {
				response.put("message", "El uuid de la presentación del componente es requerido");
				return response;
			}
		}
		
		List<String> compList = new ArrayList<String>();
		
		// Compares presentation uuids as strings. For components pointing at A, B, A, the third is
		// rejected.
		for (KitComponentCrudDTO component : components) {
			if(compList.contains(component.getPresentation().getUuid().toString())) {
				response.put("message", "Solo puede agregar una presentación como componente una vez.");
				return response;
			}
			compList.add(component.getPresentation().getUuid().toString());
		}
		
		response.put("succeed", true);
		
		return response;
	}

	
	@Override
	public Item saveObjectFromMessage(Item entity) {
		List<ItemsCatalog> catalogs = entity.getCatalog();
		entity = itemRepository.save(entity);
		if(catalogs!=null && !catalogs.isEmpty()) {
			manyToManyRelationshipService.updateManyToManyRelationship(catalogs, entity.getUuid());
		}
		return entity;
	}

	@Override
	public Optional<Item> get(String id, Enterprise enterprise) {
		TypedQuery<Item> query = entityManager.createQuery("Select t from ItemsCatalog c inner join Item t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid",Item.class).setParameter("enterprise", enterprise).setParameter("uuid", UUID.fromString(id));
		Item item = null;
		try {
			item = query.getSingleResult();
		}catch (NoResultException e) {}
		return Optional.ofNullable(item);
	}
}
