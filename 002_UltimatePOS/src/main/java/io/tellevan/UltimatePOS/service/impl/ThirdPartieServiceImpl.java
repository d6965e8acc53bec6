/*
 * Service for third parties (clients and commission agents). Writes fill in a missing UUID and the
 * current owner, and reads are scoped to that owner. Updates copy scalar fields and one address
 * onto the stored entity. Paginated search unwraps the JPA EntityManager into a Hibernate Session,
 * builds a Criteria query from a filter map, and runs a count, then a page of ids, then an entity
 * fetch. Message-driven saves wipe stored contacts before persisting the incoming entity and then
 * resync its catalog links through ManyToManyRelationshipService.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ClientsCatalog;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.Direction;
import io.tellevan.UltimatePOS.domain.InvoiceUse;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.domain.ThirdPartieType;
import io.tellevan.UltimatePOS.repository.ThirdPartieRepository;
import io.tellevan.UltimatePOS.service.ThirdPartieService;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.Iterator;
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
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ThirdPartieServiceImpl extends BaseServiceImpl implements ThirdPartieService {
  private ThirdPartieRepository thirdPartieRepository;
  private ManyToManyRelationshipService manyToManyRelationshipService;
  /**
   * Unwrapped into a Hibernate Session wherever Criteria queries are needed, so those queries
   * share the current JPA persistence context.
   */
  @Autowired private EntityManager entityManager;

  @Autowired
  public void setClientReposirory(ThirdPartieRepository thirdPartieRepository) {
    this.thirdPartieRepository = thirdPartieRepository;
  }

  @Autowired
  public void setManyToManyRelationshipService(
      ManyToManyRelationshipService manyToManyRelationshipService) {
    this.manyToManyRelationshipService = manyToManyRelationshipService;
  }

  @Override
  public ThirdPartie save(ThirdPartie thirdPartie) {
    // New entities get a random UUID here, so callers can leave the id empty and still get a
    // stable key back.
    if (thirdPartie.getUuid() == null) {
      thirdPartie.setUuid(UUID.randomUUID());
    }

    // An owner already set by the caller is kept, and only a missing one is filled from getOwner,
    // which also scopes getAll and the searches.
    if (thirdPartie.getOwner() == null) {
      User owner = this.getOwner();
      thirdPartie.setOwner(owner);
    }

    return thirdPartieRepository.save(thirdPartie);
  }

  @Override
  public void delete(String id) {
    // A malformed id makes UUID.fromString throw IllegalArgumentException before the repository is
    // reached.
    thirdPartieRepository.deleteById(UUID.fromString(id));
  }

  @Override
  public ThirdPartie getThirdPartie(String id) {
    return thirdPartieRepository.findById(UUID.fromString(id)).orElse(null);
  }

  @Override
  public Iterable<ThirdPartie> getAll() {
    User owner = this.getOwner();
    return thirdPartieRepository.findByOwner(owner);
  }

  @Override
  @Transactional
  public ThirdPartie update(ThirdPartie thirdPartie) {
    // Changes are applied to the managed copy loaded here rather than saving the incoming object,
    // so fields not copied below keep their stored values.
    ThirdPartie thirdPartieUpdate = thirdPartieRepository.findById(thirdPartie.getUuid()).orElse(null);
    Direction direction = new Direction();

    if (thirdPartieUpdate != null) {
      thirdPartieUpdate.setBreakdownIepss(thirdPartie.getBreakdownIepss());
      thirdPartieUpdate.setName(thirdPartie.getName());
      // Only the first address of each side is used: its fields are copied onto the stored first
      // address, or the incoming address is added when none is stored yet.
      if (!thirdPartie.getDirections().isEmpty()) {
        Iterator<Direction> directionIterator = thirdPartie.getDirections().iterator();
        if (directionIterator.hasNext()) {
          Direction dir = directionIterator.next();
          direction = dir;
        }
        if (!thirdPartieUpdate.getDirections().isEmpty()) {
          Iterator<Direction> updateDirectionIterator = thirdPartieUpdate.getDirections().iterator();
          if (updateDirectionIterator.hasNext()) {
            Direction direc = updateDirectionIterator.next();
            direc.setStreet(direction.getStreet());
            direc.setNumber(direction.getNumber());
            direc.setIntNumber(direction.getIntNumber());
            direc.setSuburb(direction.getSuburb());
            direc.setPostalCode(direction.getPostalCode());
            direc.setStateCode(direction.getStateCode());
            direc.setCity(direction.getCity());
            direc.setCountry(direction.getCountry());
          }
        } else {
          thirdPartieUpdate.getDirections().add(direction);
        }
      }

      thirdPartieUpdate = thirdPartieRepository.save(thirdPartieUpdate);
      return thirdPartieUpdate;
    }
    // Returns null when no stored entity has the given UUID.
    return null;
  }

  /**
   * Results are cached under the pair (owner UUID, name), so different owners asking for the same
   * name get separate entries; for the one name in the CachePut condition the lookup is also
   * written back to the cache.
   */
  @Override
  @Cacheable(value = {"rfcs"}, key = "{#root.target.owner.uuid, #name}")
  @CachePut(value = {"rfcs"}, key = "{#root.target.owner.uuid, #name}", condition = "#name=='p\u00fablico en general'")
  @Deprecated
  public ThirdPartie getThirdPartieByName(String name) {
    User owner = this.getOwner();
    return thirdPartieRepository.findByNameAndOwner_Uuid(name, owner.getUuid());
  }

  @Override
  public Optional<ThirdPartie> get(String id) {
    return Optional.ofNullable(getThirdPartie(id));
  }

  @Override
  @Transactional
  @Deprecated
  public PagePos<ThirdPartie> findAllPaginableFilter(
      int pageNumber, int pageSize, Map<String, Object> filtros) {
    User owner = getOwner();
    Session session = entityManager.unwrap(Session.class);
    Criteria criteria = session.createCriteria(ThirdPartie.class, "thirdPartie");

    // The left join lets the city, state and postal-code filters reach the address table without
    // dropping third parties that have no address.
    criteria.createAlias("directions", "directions", JoinType.LEFT_OUTER_JOIN);
    List<String> theClasses = new ArrayList<>();

    if (filtros.containsKey("type")) {
      ThirdPartieType theType = (ThirdPartieType) filtros.get("type");

      // For CLIENT, rows are further limited to the two invoice uses NORMAL and GENERAL_PUBLIC;
      // COMMISSION_AGENT adds only its class name.
      if (theType == ThirdPartieType.CLIENT) {

        theClasses.add(Client.class.getSimpleName());
        criteria.add(Restrictions.or(Restrictions.eq("invoiceUse", InvoiceUse.NORMAL),
            Restrictions.eq("invoiceUse", InvoiceUse.GENERAL_PUBLIC)));
      } else if (theType == ThirdPartieType.COMMISSION_AGENT) {
        theClasses.add(ComissionAgent.class.getSimpleName());
      }
    }

    criteria.add(Restrictions.eq("delete", false));
    // Restrict to the selected entity subclasses
    criteria.add(Restrictions.in("thirdPartie.class", theClasses));

    // Each text filter is applied only when present and non-empty, as a case-insensitive substring
    // match.
    if (!StringUtils.isEmpty((String) filtros.get("name"))) {
      criteria.add(Restrictions.ilike("name", (String) filtros.get("name"), MatchMode.ANYWHERE));
    }

    if (!StringUtils.isEmpty((String) filtros.get("rfc"))) {
      criteria.add(Restrictions.ilike("rfc", (String) filtros.get("rfc"), MatchMode.ANYWHERE));
    }

    if (!StringUtils.isEmpty((String) filtros.get("clave"))) {
      criteria.add(Restrictions.ilike("clave", (String) filtros.get("clave"), MatchMode.ANYWHERE));
    }

    if (!StringUtils.isEmpty((String) filtros.get("email"))) {
      criteria.add(Restrictions.ilike("email", (String) filtros.get("email"), MatchMode.ANYWHERE));
    }

    if (filtros.containsKey("breakdownIepss")) {
      criteria.add(Restrictions.eq("breakdownIepss", (Boolean) filtros.get("breakdownIepss")));
    }

    if (!StringUtils.isEmpty((String) filtros.get("city"))) {
      criteria.add(Restrictions.ilike("directions.city", (String) filtros.get("city"), MatchMode.ANYWHERE));
    }

    if (!StringUtils.isEmpty((String) filtros.get("stateCode"))) {
      criteria.add(Restrictions.ilike("directions.stateCode", (String) filtros.get("stateCode"), MatchMode.ANYWHERE));
    }

    if (!StringUtils.isEmpty((String) filtros.get("postalCode"))) {
      criteria.add(Restrictions.ilike("directions.postalCode", (String) filtros.get("postalCode"), MatchMode.ANYWHERE));
    }

    criteria.add(Restrictions.eq("owner", owner));
    Long numPages;
    // Distinct UUIDs are counted because the address join can return one row per address for the
    // same third party.
    Long count = (Long) criteria.setProjection(Projections.countDistinct("uuid")).uniqueResult();

    // Rounds up: 25 rows with pageSize 10 gives 3 pages, 20 rows gives 2; a pageSize of 0 makes
    // this throw ArithmeticException.
    if ((count % pageSize) == 0) {
      numPages = count / pageSize;
    } else {
      numPages = (count / pageSize) + 1;
    }

    // pageNumber is zero-based: page 2 with size 10 starts at offset 20.
    int initPage = pageNumber * pageSize;

    // The same criteria is reused to fetch only distinct ids, so limit and offset apply to third
    // parties rather than to joined address rows.
    criteria.setProjection(Projections.distinct(Projections.id()));

    criteria.setFirstResult(initPage);
    criteria.setMaxResults(pageSize);
    criteria.addOrder(Order.asc("uuid"));
    PagePos<ThirdPartie> page = new PagePos<ThirdPartie>();

    List<?> ids = count != 0 ? criteria.list() : new ArrayList<>(0);
    if (!ids.isEmpty()) {
      // A second query loads full entities for those ids, ordered by uuid like the id query, so
      // the page keeps the same order.
      page.setRequest(session.createCriteria(ThirdPartie.class)
          .add(Restrictions.in("uuid", ids)).addOrder(Order.asc("uuid")).list());
    } else {
      page.setRequest(new ArrayList<ThirdPartie>(0));
    }

    page.setTotalItems(count);
    page.setTotalPages(numPages);
    return page;
  }

  @Override
  @Transactional
  public Contact getEmailContactDefaul(ThirdPartie thirdPartie) {
    Session session = entityManager.unwrap(Session.class);
    // setMaxResults(1) lets uniqueResult return the first default email contact even if several
    // match; it gives null when none does.
    Criteria criteria =
        session
            .createCriteria(Contact.class)
            .add(Restrictions.eq("type", ContactType.EMAIL))
            .add(Restrictions.eq("thirdPartie", thirdPartie))
            .add(Restrictions.eq("defaultContact", Boolean.TRUE))
            .setMaxResults(1);
    Contact contact = (Contact) criteria.uniqueResult();
    return contact;
  }

  @Override
  @Transactional
  public ThirdPartie saveObjectFromMessage(ThirdPartie entity) {
    ThirdPartie thirdPartie = thirdPartieRepository.findById(entity.getUuid()).orElse(null);
    // Stored contacts, and then addresses, are cleared only when the stored entity has at least
    // one contact.
    if (thirdPartie != null
        && thirdPartie.getContacts() != null
        && thirdPartie.getContacts().size() > 0) {
      thirdPartie.getContacts().clear();

      if (thirdPartie.getDirections() != null && thirdPartie.getDirections().size() > 0) {
        thirdPartie.getDirections().clear();
      }

      thirdPartie = thirdPartieRepository.save(thirdPartie);
    }
    // Catalogs are read before saving so the many-to-many links can be rewritten against the saved
    // entity's UUID afterwards.
    List<ClientsCatalog> catalogs = (List<ClientsCatalog>) entity.getCatalog();
    entity = thirdPartieRepository.save(entity);

    if (catalogs != null && !catalogs.isEmpty()) {
      manyToManyRelationshipService.updateManyToManyRelationship(
          ClientsCatalog.class, catalogs, entity.getUuid());
    }
    return entity;
  }

  @Override
  public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
    return null;
  }
}
