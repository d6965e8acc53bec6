/*
 * Keeps the links between providers and items, each stored as a ProviderItem with its own UUID.
 * Plain lookups, saves and deletes go straight to ProviderItemRepository. The two search methods
 * build Hibernate Criteria queries on the Session unwrapped from the injected EntityManager, and
 * both limit results to the current user returned by getOwner() from BaseServiceImpl.
 * findAllPaginableFilter runs one Criteria twice: first as a row count to size the page, then as a
 * paged entity query with the same restrictions.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderItem;
import io.tellevan.UltimatePOS.repository.ProviderItemRepository;
import io.tellevan.UltimatePOS.service.ProviderItemService;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProviderItemServiceImpl extends BaseServiceImpl implements ProviderItemService {

    private ProviderItemRepository providerItemRepository;

    @Autowired
    private EntityManager entityManager;

    @Autowired
    public void setProviderItemRepository(ProviderItemRepository providerItemRepository) {
        this.providerItemRepository = providerItemRepository;
    }

    @Override
    public Optional<ProviderItem> get(String id) {
        // UUID.fromString throws IllegalArgumentException for a string not in UUID form, before
        // the repository is reached.
        return providerItemRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<ProviderItem> getAll() {
        return null;
    }

    @Override
    public void delete(String id) {
        providerItemRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public ProviderItem save(ProviderItem entity) {
        // A new link gets a random UUID here, so the repository always receives an id; an existing
        // uuid is kept, and saving it writes over that row.
        if (entity.getUuid() == null)
            entity.setUuid(UUID.randomUUID());
        return providerItemRepository.save(entity);
    }

    @Override
    public Iterable<ProviderItem> getAllForProvider(Provider provider) {
        return providerItemRepository.findByProvider(provider);
    }

    @Override
    public Iterable<ProviderItem> getAllForItem(Item item) {
        return providerItemRepository.findByItem(item);
    }

    @Override
    public Iterable<ProviderItem> getItemsFilter(String providerName, String providerClave, String itemClave, String itemDescription, String itemCategory) {

        User owner = getOwner();

        Session session = entityManager.unwrap(Session.class);

        Criteria criteria = session.createCriteria(ProviderItem.class);

        // createAlias joins with an inner join by default, so a link whose item has no category
        // never matches, even when every filter is empty.
        criteria.createAlias("item", "i");

        criteria.createAlias("i.category", "c");

        criteria.createAlias("provider", "p");

        // Each non-empty argument adds a case-insensitive substring match, combined with AND. Null
        // or "" skips the filter, but whitespace still filters. For example, providerName "aco"
        // matches a provider named "Tacos Juan".
        if (!StringUtils.isEmpty(providerName)) {
            criteria.add(Restrictions.ilike("p.name", providerName, MatchMode.ANYWHERE));
        }

        if (!StringUtils.isEmpty(providerClave)) {
            criteria.add(Restrictions.ilike("p.clave", providerClave, MatchMode.ANYWHERE));
        }
        if (!StringUtils.isEmpty(itemClave)) {
            criteria.add(Restrictions.ilike("i.clave", itemClave, MatchMode.ANYWHERE));
        }
        if (!StringUtils.isEmpty(itemDescription)) {
            criteria.add(Restrictions.ilike("i.description", itemDescription, MatchMode.ANYWHERE));
        }
        if (!StringUtils.isEmpty(itemCategory)) {
            criteria.add(Restrictions.ilike("c.name", itemCategory, MatchMode.ANYWHERE));
        }

        // The owner restriction is always added, so only the current user's links are returned.
        criteria.add(Restrictions.eq("owner", owner));

        List<ProviderItem> list = criteria.list();

        return list;
    }

    @Override
    public PagePos<ProviderItem> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {

        //Buscar usuario
        User owner = getOwner();

        //Obtegnr session de entityManager
        Session session = entityManager.unwrap(Session.class);

        //Creando un criteria solo para devolver los id´s de registros encontrados
        Criteria criteria = session
                .createCriteria(ProviderItem.class)
                .setProjection(Projections.groupProperty("uuid"));

        //Agregar filtros

        //Proveedor
        if ((Provider) filtros.get("provider") != null) {
            // A missing "provider" key reads as null and adds no restriction; a value of another
            // type fails the Provider cast in the check above.
            criteria.add(Restrictions.eq("provider", filtros.get("provider")));
        }

        // The count below sets a rowCount projection that replaces the uuid grouping projection,
        // so it counts the matching rows.
        criteria.add(Restrictions.eq("owner", owner));

        //Total de registros
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

        //Calcular el número de páginas
        Long numPages;

        // The page count is a ceiling division. For count 25 and pageSize 10 the remainder is 5,
        // giving 3 pages; count 20 gives 2 pages. A pageSize of 0 throws ArithmeticException.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }

        //Calcular la posición de inicio
        int initPage = pageNumber * pageSize;

        //quitar el resultado y alias
        criteria.setProjection(null);
        // Clearing the projection and restoring ROOT_ENTITY makes the same criteria, with its
        // restrictions kept, return ProviderItem entities instead of a number.
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);

        //ordenar por columna
        criteria.addOrder(Order.asc("uuid"));

        //Agregar paginación
        criteria.setFirstResult(initPage);
        // pageNumber is zero-based, so page 2 with size 10 starts at row 20; ordering by uuid
        // keeps page contents stable between calls.
        criteria.setMaxResults(pageSize);

        PagePos<ProviderItem> page = new PagePos<>();
        // When nothing matched, the entity query is skipped, but the totals are still set.
        if (count != 0) {
            //Obtener la lista de productos de proveedor
            page.setRequest(criteria.list());
        } else {
            page.setRequest(new ArrayList<>(0));
        }
        page.setTotalItems(count);

        page.setTotalPages(numPages);

        return page;
    }

    @Override
    public ProviderItem getByProviderAndItem(Provider provider, Item item) {
        return providerItemRepository.findByProviderAndItem(provider, item);
    }


    @Override
    public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
        return null;
    }
}
