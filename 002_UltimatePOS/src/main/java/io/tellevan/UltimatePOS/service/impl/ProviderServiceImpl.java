/*
 * Handles providers (suppliers) in three ways. Through ProviderRepository it saves, updates,
 * deletes and sets the delete flag. Through Hibernate Criteria on the unwrapped Session it runs
 * filtered, paged and projected searches. Through JPQL it finds a provider by joining
 * ProvidersCatalog. Enterprise scoping relies on ProvidersCatalog rows, whose entityUuid holds a
 * provider uuid. ManyToManyRelationshipService checks and rewrites those links. Owner-based
 * methods use getOwner() from BaseServiceImpl instead. Several queries use aliasToBean
 * transformers, so they return plain objects filled only with the projected fields, not managed
 * entities.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ProvidersCatalog;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.Direction;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.domain.ProviderType;
import io.tellevan.UltimatePOS.domain.dto.ContactDTO;
import io.tellevan.UltimatePOS.domain.dto.DirectionDTO;
import io.tellevan.UltimatePOS.domain.dto.ThirdPartieDTO;
import io.tellevan.UltimatePOS.domain.dto.ThirdPartieSearch;
import io.tellevan.UltimatePOS.repository.ProviderRepository;
import io.tellevan.UltimatePOS.service.ProviderService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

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
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProviderServiceImpl extends BaseServiceImpl implements ProviderService {

    /**
     * These are the keys of the maps returned by disable and enable. isValid holds TRUE or FALSE,
     * and message is set only when isValid is FALSE.
     */
    private final String IS_VALID = "isValid";
    private final String MESSAGE = "message";
    private final static Boolean TRUE = Boolean.TRUE;
    private final static Boolean FALSE = Boolean.FALSE;

    private ProviderRepository providerRepository;
    private ManyToManyRelationshipService manyToManyRelationshipService;

    /**
     * Every Criteria method unwraps a Hibernate Session from this EntityManager; the two JPQL
     * lookups query it directly.
     */
    @Autowired
    private EntityManager entityManager;

    @Autowired
    public void setProviderRepository(ProviderRepository providerRepository) {
        this.providerRepository = providerRepository;
    }

    @Autowired
    public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
        this.manyToManyRelationshipService = manyToManyRelationshipService;
    }


    @Override
    public Provider save(Provider provider) {

        // A new provider gets a random UUID; an existing uuid is kept, so saving it writes over
        // that row.
        if (provider.getUuid() == null)
            provider.setUuid(UUID.randomUUID());

        User owner = getOwner();

        // The owner is replaced with the current user on every save, including the saves made by
        // disable and enable.
        provider.setOwner(owner);

        return providerRepository.save(provider);
    }

    @Override
    public void delete(String id) {
        providerRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public Iterable<Provider> getAll() {

        User owner = getOwner();

        // Returns every provider of the current owner, disabled ones included, since no
        // delete-flag restriction is applied.
        return providerRepository.findByOwner(owner);
    }

    @Override
    public Provider update(Provider provider) {

        // Loads the stored row and copies only name and breakdownIepss onto it; all other fields
        // of the argument are ignored. Returns null when no provider has that uuid.
        Provider providerUpdate = providerRepository.findById(provider.getUuid()).orElse(null);

        if (providerUpdate != null) {
            providerUpdate.setName(provider.getName());
            providerUpdate.setBreakdownIepss(provider.getBreakdownIepss());
            providerUpdate = providerRepository.save(providerUpdate);

            return providerUpdate;

        }

        return null;
    }

    @Override
    public Optional<Provider> get(String id) {
        return providerRepository.findById(UUID.fromString(id));
    }

    @Override
    @Transactional
    public PagePos<Provider> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {

        //Buscar usuario
        User owner = getOwner();

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        Criteria criteria = session.createCriteria(Provider.class);

        //Agregar filtros

        //Name
        if (!StringUtils.isEmpty((String) filtros.get("name"))) {
            Criterion rest1 = Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE);
            Criterion rest2 = Restrictions.ilike("tradename", (String) filtros.get("name"), MatchMode.ANYWHERE);
            // The name filter matches either name or tradename as a case-insensitive substring:
            // "ab" matches a name "Abarrotes" or a tradename "Fabrica".
            criteria.add(Restrictions.or(rest1, rest2));
        }

        //RFC
        if (!StringUtils.isEmpty((String) filtros.get("rfc"))) {
            criteria.add(Restrictions.ilike("rfc", (String) filtros.get("rfc"), MatchMode.ANYWHERE));
        }

        //Clave
        if (!StringUtils.isEmpty((String) filtros.get("clave"))) {
            criteria.add(Restrictions.ilike("clave", (String) filtros.get("clave"), MatchMode.ANYWHERE));
        }

        // Providers whose delete flag is true are excluded, and only the current owner's rows are
        // counted and listed.
        criteria.add(Restrictions.eq("delete", Boolean.FALSE));

        criteria.add(Restrictions.eq("owner", owner));

        //Total de registros
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

        //Calcular el número de páginas
        Long numPages;

        // The page count is a ceiling division: 25 rows with pageSize 10 give 3 pages, and 30 rows
        // give 3 pages. A pageSize of 0 throws ArithmeticException.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }

        //Calcular la posición de inicio
        int initPage = pageNumber * pageSize;

        //quitar el resultado y alias
        criteria.setProjection(null);
        // Dropping the count projection and restoring ROOT_ENTITY lets the same restricted
        // criteria return Provider entities.
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);

        //ordenar por columna
        criteria.addOrder(Order.asc("rfc"));

        //Agregar paginación
        criteria.setFirstResult(initPage);
        // pageNumber is zero-based: page 1 with size 10 reads rows 10 to 19 in rfc order.
        criteria.setMaxResults(pageSize);

        PagePos<Provider> page = new PagePos<>();
        // When the count is zero, the list query is skipped and an empty list is returned with the
        // totals.
        if (count != 0) {
            //Obtener la lista de proveedores
            page.setRequest(criteria.list());
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);

        page.setTotalPages(numPages);

        return page;
    }

    @Override
    @Deprecated
    public Iterable<Provider> getProviderForItem(String clave) {

        User owner = getOwner();

        Session session = entityManager.unwrap(Session.class);

        // The subquery selects the uuids of items that have a Presentation whose clave matches.
        // ilike without a MatchMode compares the whole clave case-insensitively, unless the caller
        // includes % wildcards.
        DetachedCriteria dc = DetachedCriteria.forClass(Presentation.class)
                .createAlias("item", "item")
                .add(Restrictions.ilike("clave", clave)).setProjection(Projections.property("item.uuid"));


        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("provider.uuid").as("uuid"))
                .add(Projections.property("provider.name").as("name"));

        // These six aliases are the only Provider properties filled on the returned objects.
        projections.add(Projections.property("provider.breakdownIepss").as("breakdownIepss"))
                .add(Projections.property("provider.rfc").as("rfc"))
                .add(Projections.property("provider.delete").as("delete"))
                .add(Projections.property("provider.invoiceUse").as("invoiceUse"));


        // The query yields one row per matching ProviderItem, so a provider linked to several
        // matching items appears several times. aliasToBean builds plain Provider instances, not
        // managed entities.
        Criteria crit = session.createCriteria(ProviderItem.class)
                .createAlias("item", "item")
                .createAlias("provider", "provider")
                .setProjection(projections)
                .add(Property.forName("item.uuid").in(dc))
                .setReadOnly(true)
                .setResultTransformer(Transformers.aliasToBean(Provider.class));

        List<Provider> results = crit.list();

        return results;
    }


    @Override
    public Provider getProviderByIdAndEnterprise(UUID providerUuid, Enterprise enterprise) {

        // The catalog link is checked first; when the enterprise does not list this uuid, null is
        // returned without querying Provider.
        if (!manyToManyRelationshipService.exist(ProvidersCatalog.class, enterprise, providerUuid))
            return null;

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        //Creando un criteria
        Criteria criteria = session.createCriteria(Provider.class)
                .add(Restrictions.eq("uuid", providerUuid))
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .setMaxResults(1);

        // Returns null when the provider does not exist or its delete flag is true.
        Provider provider = (Provider) criteria.uniqueResult();

        return provider;
    }

    @Override
    public List<Provider> getProvidersByEnterprise(Enterprise enterprise, ProviderType type, Boolean isInternal) {
        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        ProjectionList list = Projections.projectionList();
        list.add(Projections.property("uuid").as("uuid"));
        list.add(Projections.property("clave").as("clave"));
        list.add(Projections.property("name").as("name"));
        list.add(Projections.property("isInternal").as("isInternal"));
        list.add(Projections.property("isPaymentReceiver").as("isPaymentReceiver"));

        //Creando un criteria
        Criteria criteria = session.createCriteria(Provider.class)
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .addOrder(Order.asc("name"));

        // The subquery yields the provider uuids listed in the enterprise's ProvidersCatalog, so
        // providers outside that catalog never appear.
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ProvidersCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));

        criteria.add(Property.forName("uuid").in(filterEnterprise));

        // A null type or a null isInternal adds no restriction on that property.
        if (type != null)
            criteria.add(Restrictions.eq("providerType", type));
        if (isInternal != null)
            criteria.add(Restrictions.eq("isInternal", isInternal));

        criteria.setProjection(list);
        // Each result is a Provider bean filled with only the five projected fields, sorted by
        // name, with disabled providers excluded.
        criteria.setResultTransformer(new AliasToBeanResultTransformer(Provider.class));
        List<Provider> providers = criteria.list();
        return providers;
    }

    @Override
    @Transactional
    @Deprecated
    public ThirdPartieDTO getProviderDTOByIdAndEnterprise(UUID providerUuid, Enterprise enterprise) {

        // Same catalog-link check as getProviderByIdAndEnterprise: no link returns null before any
        // query runs.
        if (!manyToManyRelationshipService.exist(ProvidersCatalog.class, enterprise, providerUuid))
            return null;

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("breakdownIepss").as("breakdownIepss"))
                .add(Projections.property("rfc").as("rfc"))
                .add(Projections.property("delete").as("delete"))
                .add(Projections.property("invoiceUse").as("invoiceUse"))
                .add(Projections.property("providerType").as("providerType"))
                .add(Projections.property("clave").as("clave"));

        //Creando un criteria
        Criteria criteria = session.createCriteria(Provider.class)
                .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("enterprise.uuid", enterprise.getUuid()))
                .add(Restrictions.eq("uuid", providerUuid))
                .setMaxResults(1)
                .setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(ThirdPartieDTO.class));

        // Returns null when the provider's own enterprise association is missing or has another
        // uuid, even if the catalog check passed. The delete flag is not filtered here, only
        // copied into the DTO.
        ThirdPartieDTO provider = (ThirdPartieDTO) criteria.uniqueResult();

        return provider;
    }

    @Override
    @Transactional
    public List<DirectionDTO> getProviderDirections(UUID providerUuid) {

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        // Lists the addresses of the third party with this uuid as DirectionDTOs, filtered by uuid
        // alone with no enterprise or owner check. The result is an empty list when there are
        // none.
        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("street").as("street"))
                .add(Projections.property("number").as("number"))
                .add(Projections.property("intNumber").as("intNumber"))
                .add(Projections.property("suburb").as("suburb"))
                .add(Projections.property("city").as("city"))
                .add(Projections.property("stateCode").as("stateCode"))
                .add(Projections.property("postalCode").as("postalCode"))
                .add(Projections.property("country").as("country"));

        //Creando un criteria
        Criteria criteria = session.createCriteria(Direction.class)
                .createAlias("thirdPartie", "thirdPartie", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("thirdPartie.uuid", providerUuid))
                .setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(DirectionDTO.class));

        List<DirectionDTO> directions = criteria.list();

        return directions;
    }

    @Override
    @Transactional
    public List<ContactDTO> getProviderContacts(UUID providerUuid) {

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        // Works like getProviderDirections but for Contact rows, filled into ContactDTOs with the
        // five projected fields.
        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("type").as("type"))
                .add(Projections.property("typeDetail").as("typeDetail"))
                .add(Projections.property("value").as("value"))
                .add(Projections.property("defaultContact").as("defaultContact"));

        //Creando un criteria
        Criteria criteria = session.createCriteria(Contact.class)
                .createAlias("thirdPartie", "thirdPartie", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("thirdPartie.uuid", providerUuid))
                .setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(ContactDTO.class));

        List<ContactDTO> contacts = criteria.list();

        return contacts;
    }

    @Override
    @Transactional
    public PagePos<ThirdPartieDTO> getAllProviders(ThirdPartieSearch filters, Enterprise enterprise) {

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("rfc").as("rfc"))
                .add(Projections.property("providerType").as("providerType"))
                .add(Projections.property("clave").as("clave"))
                .add(Projections.property("delete").as("delete"));

        Criteria criteria = session
                .createCriteria(Provider.class);

        // The enterprise scope comes from the ProvidersCatalog subquery, not from the provider's
        // owner.
        DetachedCriteria filterEnterprise = DetachedCriteria.forClass(ProvidersCatalog.class)
                .add(Restrictions.eq("enterprise", enterprise))
                .setProjection(Projections.projectionList().add(Projections.property("entityUuid").as("entityUuid")));

        criteria.add(Property.forName("uuid").in(filterEnterprise));

        //Agregar filtros

        //Name
        if (StringUtils.isNotEmpty(filters.getName())) {
            criteria.add(Restrictions.ilike("name",  filters.getName(), MatchMode.ANYWHERE));
        }

        // A null provider type adds no restriction. Disabled providers are not excluded; their
        // delete flag is projected into each DTO.
        if (filters.getProviderType() != null)
            criteria.add(Restrictions.eq("providerType", filters.getProviderType()));


        //Total de registros
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

        // Page size and number come from the filters object. Pages are counted by ceiling
        // division, so 11 rows with size 5 give 3 pages; a size of 0 throws ArithmeticException.
        int pageSize = filters.getPageSize();
        //Calcular el número de páginas
        Long numPages;

        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }
        //Calcular la posición de inicio
        int pageNumber = filters.getPageNumber();
        int initPage = pageNumber * pageSize;


        //quitar el resultado y alias
        criteria.setProjection(null);
        // This reset is overridden at once by the DTO projection and transformer below, which
        // decide the row shape of the page query.
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);

        criteria
                .setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(ThirdPartieDTO.class))
                .addOrder(Order.asc("name"));

        //Agregar paginación
        criteria.setFirstResult(initPage);
        // pageNumber is zero-based: page 0 starts at row 0, ordered by name.
        criteria.setMaxResults(pageSize);

        PagePos<ThirdPartieDTO> page = new PagePos<>();
        // A zero count skips the list query and returns an empty list with the totals.
        if (count != 0) {
            //Obtener la lista de proveedores
            List<ThirdPartieDTO> providers = criteria.list();
            page.setRequest(providers);
        } else {
            page.setRequest(new ArrayList<>());
        }
        page.setTotalItems(count);

        page.setTotalPages(numPages);


        return page;
    }


    @Override
    public Map<String, Object> disable(Provider provider) {


        Map<String, Object> response = new HashMap<>();

        // A provider already disabled returns FALSE with a message, and nothing is saved.
        if (provider.getDelete()) {
            response.put(this.IS_VALID, FALSE);
            response.put(this.MESSAGE, "Ya se encuentra deshabilitado");
            return response;
        }

        provider.setDelete(TRUE);

        // The change goes through this class's save, which also resets the owner to the current
        // user. The flag is then checked on the returned instance.
        provider = save(provider);

        if (!provider.getDelete()) {
            response.put(this.IS_VALID, FALSE);
            response.put(this.MESSAGE, "No se pudo eliminar");
            return response;
        }

        // On success the map holds only isValid TRUE, with no message key.
        response.put(this.IS_VALID, TRUE);


        return response;
    }

    @Override
    public Map<String, Object> enable(Provider provider) {

        Map<String, Object> response = new HashMap<>();

        // Works like disable in reverse: an already enabled provider is reported and left unsaved.
        if (!provider.getDelete()) {
            response.put(this.IS_VALID, FALSE);
            response.put(this.MESSAGE, "Ya se encuentra habilitado");
            return response;
        }

        provider.setDelete(FALSE);

        provider = save(provider);

        if (provider.getDelete()) {
            response.put(this.IS_VALID, FALSE);
            response.put(this.MESSAGE, "No se pudo habilitar");
            return response;
        }

        // On success the map holds only isValid TRUE.
        response.put(this.IS_VALID, TRUE);


        return response;
    }


    @Override
    public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
        return null;
    }

    /**
     * Finds the provider listed in this enterprise's catalog whose externalEnterpriseId equals the
     * given uuid; the result can be null.
     */
    @Override
    public Provider getByExternalEnterpriseIdAndOwner(Enterprise enterprise, UUID uuidEnterpriseExternal) {

        // getSingleResult throws when there is no row or more than one. The catch turns only the
        // no-row case into null; other failures propagate.
        TypedQuery<Provider> query = entityManager.createQuery("Select t from ProvidersCatalog c inner join Provider t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.externalEnterpriseId = :uuid", Provider.class)
                .setParameter("enterprise", enterprise)
                .setParameter("uuid", uuidEnterpriseExternal);
        Provider provider = null;
        try {
            provider = query.getSingleResult();
        } catch (NoResultException e) {
        }

        return provider;
    }

    @Override
    @Transactional
    public Provider saveObjectFromMessage(Provider entity) {

        // When the stored provider has contacts, its contacts, and its directions if any, are
        // emptied and saved before the incoming entity is saved. When it has no contacts, its
        // directions are left as they are.
        Provider provider = providerRepository.findById(entity.getUuid()).orElse(null);
        if (provider != null && provider.getContacts() != null && provider.getContacts().size() > 0) {
            provider.getContacts().clear();
            if (provider.getDirections() != null && provider.getDirections().size() > 0) {
                provider.getDirections().clear();
            }
            provider = providerRepository.save(provider);
        }

        // The catalog list is read from the incoming entity before saving, because the repository
        // may return a different, merged instance.
        List<ProvidersCatalog> catalogs = (List<ProvidersCatalog>) entity.getCatalog();

        entity = providerRepository.save(entity);

        // A null or empty catalog leaves the enterprise links unchanged; otherwise the links are
        // rewritten for the saved provider's uuid.
        if (catalogs != null && !catalogs.isEmpty())
            manyToManyRelationshipService.updateManyToManyRelationship(ProvidersCatalog.class, catalogs, entity.getUuid());

        return entity;
    }


    @Override
    public Optional<Provider> get(String id, Enterprise enterprise) {

        // Returns an empty Optional when the enterprise's catalog does not list this uuid. A
        // malformed id throws IllegalArgumentException before the query runs, and a duplicate
        // match throws NonUniqueResultException, which is not caught.
        TypedQuery<Provider> query = entityManager.createQuery("Select t from ProvidersCatalog c inner join Provider t on (t.uuid = c.entityUuid) where c.enterprise = :enterprise and t.uuid = :uuid", Provider.class)
                .setParameter("enterprise", enterprise)
                .setParameter("uuid", UUID.fromString(id));
        Provider provider = null;
        try {
            provider = query.getSingleResult();
        } catch (NoResultException e) {
        }

        return Optional.ofNullable(provider);
    }

}
