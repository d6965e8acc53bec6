/*
 * Manages an enterprise's places. Plain reads and writes go through PlaceRepository, while lighter
 * reads build Hibernate Criteria on the Session unwrapped from the injected EntityManager. Those
 * queries project only chosen columns into PlaceInfoDTO, Direction, partial Place beans or
 * alias-keyed maps. A configured place UUID selects the local place, and the enterprise
 * headquarter is the fallback when it is blank. Validation and delete methods return a map holding
 * an isValid flag and a message and stop at the first failure; validatePlaceFromRequestBody runs
 * validatePlace first for updates. Deletion only sets the deleted flag, and updatePlace copies
 * incoming fields onto the loaded entity and rebuilds its contacts.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.dto.place.PlaceInfoDTO;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Direction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.repository.PlaceRepository;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PlaceServiceImpl extends BaseServiceImpl implements PlaceService {

  /**
   * These are the response-map keys used by the validation and delete methods. Some branches write
   * the same keys as literal strings.
   */
  final String IS_VALID = "isValid";
  final String MESSAGE = "message";
  private PlaceRepository placeRepository;
  private EntityManager entityManager;

  /**
   * The empty default after the colon means a missing property leaves this blank. That makes
   * getCurrentPlace fall back to the headquarter and getLocalCurrentPlace return null.
   */
  @Value("${io.tellevan.pos.placeuuid:}")
  private String currentPlace;

  @Autowired
  public void setPlaceRepository(PlaceRepository placeRepository) {
    this.placeRepository = placeRepository;
  }

  @Autowired
  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  @Override
  public Place save(Place place) {
    return placeRepository.save(place);
  }

  @Override
  public void delete(String placeId) {
    // The id must be a UUID string, since UUID.fromString throws IllegalArgumentException
    // otherwise.
    placeRepository.deleteById(UUID.fromString(placeId));
  }

  @Override
  public Optional<Place> getPlace(String placeId) {
    return placeRepository.findById(UUID.fromString(placeId));
  }

  @Override
  public Iterable<Place> getAll(Enterprise enterprise) {
    return placeRepository.findByEnterprise(enterprise);
  }

  @Override
  public Place update(Place place) {
    return placeRepository.save(place);
  }

  @Override
  public Optional<Place> get(String id) {
    return getPlace(id);
  }

  @Override
  public Iterable<Place> getAll() {
    return placeRepository.findAll();
  }

  @Override
  public PlaceInfoDTO findForInfo(String placeUuid) {
    // The left outer joins still return a row for a place with no enterprise or owner, with null
    // enterpriseUuid and ownerUuid. Each alias must match a PlaceInfoDTO property for
    // AliasToBeanResultTransformer to fill it. uniqueResult gives null when no place has the UUID.
    Session session = entityManager.unwrap(Session.class);
    ProjectionList projectionList =
        Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("enterprise.uuid").as("enterpriseUuid"))
            .add(Projections.property("owner.uuid").as("ownerUuid"));

    PlaceInfoDTO placeInfoDTO =
        (PlaceInfoDTO)
            session
                .createCriteria(Place.class)
                .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                .createAlias("enterprise.owner", "owner", JoinType.LEFT_OUTER_JOIN)
                .setProjection(projectionList)
                .setResultTransformer(new AliasToBeanResultTransformer(PlaceInfoDTO.class))
                .add(Restrictions.eq("uuid", UUID.fromString(placeUuid)))
                .uniqueResult();
    return placeInfoDTO;
  }

  @Override
  public boolean exist(String uuid) {
    return placeRepository.existsById(UUID.fromString(uuid));
  }

  @Override
  @Transactional
  public Direction getDirection(UUID placeUuid) {
    // Only the address columns are selected, and they are copied into a new Direction bean rather
    // than loading the Place. The result is null when the UUID matches no place.
    Session session = entityManager.unwrap(Session.class);
    ProjectionList projections =
        Projections.projectionList()
            .add(Projections.property("direction.street").as("street"))
            .add(Projections.property("direction.number").as("number"))
            .add(Projections.property("direction.intNumber").as("intNumber"))
            .add(Projections.property("direction.suburb").as("suburb"))
            .add(Projections.property("direction.city").as("city"))
            .add(Projections.property("direction.stateCode").as("stateCode"))
            .add(Projections.property("direction.postalCode").as("postalCode"));

    Criteria criteria =
        session
            .createCriteria(Place.class)
            .add(Restrictions.eq("uuid", placeUuid))
            .setProjection(projections)
            .setResultTransformer(new AliasToBeanResultTransformer(Direction.class));
    Direction direction = (Direction) criteria.uniqueResult();
    return direction;
  }

  @Override
  public Place getHeadQuarter(Enterprise enterprise) {
    // Looks up the place whose headquarter flag is TRUE for this enterprise.
    return placeRepository.getHeadQuarterByEnterpriseAndHeadQuarter(enterprise, Boolean.TRUE);
  }

  @Override
  public List<Place> getPlacesAssignedToUser(UUID uuid, Integer firstPg, Integer offset) {
    Session ses = entityManager.unwrap(Session.class);
    // Starts from the User and inner-joins its places, turning each row into a Place that carries
    // only its uuid. firstPg is a row offset and offset is a row count: firstPg 20 with offset 10
    // returns the 21st to 30th assigned places.
    List<Place> places =
        ses.createCriteria(User.class)
            .createAlias("places", "places")
            .add(Restrictions.eq("uuid", uuid))
            .setFirstResult(firstPg)
            .setMaxResults(offset)
            .setProjection(Projections.property("places.uuid").as("uuid"))
            .setResultTransformer(new AliasToBeanResultTransformer(Place.class))
            .list();
    return places;
  }

  @Override
  public Place getCurrentPlace(Enterprise enterprise) {
    // A configured UUID takes priority. If it names no existing place the result is null and the
    // headquarter is not tried.
    if (!StringUtils.isEmpty(currentPlace)) {
      return get(currentPlace).orElse(null);
    }
    return getHeadQuarter(enterprise);
  }

  @Override
  public Place getLocalCurrentPlace() {
    if (!StringUtils.isEmpty(currentPlace)) {
      return get(currentPlace).orElse(null);
    }

    return null;
  }

  @Override
  public Iterable<Place> getAllForMessage(Enterprise enterprise) {
    // Only places whose post flag is TRUE are returned.
    return placeRepository.findByEnterpriseAndPost(enterprise, Boolean.TRUE);
  }

  @Override
  public List<Map<String, Object>> findAll(Enterprise enterprise) {
    getOwner();
    Session session = entityManager.unwrap(Session.class);
    ProjectionList projections =
        Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("name").as("name"))
            .add(Projections.property("direction").as("direction"));

    // Each row becomes a map keyed by the aliases uuid, name and direction.
    Criteria crit =
        session
            .createCriteria(Place.class)
            .setProjection(projections)
            .add(Restrictions.eq("enterprise", enterprise))
            .setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
    return crit.list();
  }

  @Override
  public PagePos<Map<String, Object>> getPlacesPaginated(
      int pageNumber, int pageSize, Map<String, Object> filters, Enterprise enterprise) {
    Session session = entityManager.unwrap(Session.class);

    ProjectionList projectionList =
        Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("name").as("name"))
            .add(Projections.property("direction.street").as("street"))
            .add(Projections.property("direction.number").as("number"))
            .add(Projections.property("direction.intNumber").as("intNumber"))
            .add(Projections.property("direction.suburb").as("suburb"))
            .add(Projections.property("direction.city").as("city"))
            .add(Projections.property("direction.stateCode").as("stateCode"))
            .add(Projections.property("direction.postalCode").as("postalCode"))
            .add(Projections.property("direction.country").as("country"))
            .add(Projections.property("zone.uuid").as("zone"));

    // The join restricts results to the caller's enterprise by UUID. The same criteria first
    // counts rows and then fetches the page, so every filter below affects both.
    Criteria criteria =
        session
            .createCriteria(Place.class)
            .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
            .add(Restrictions.eq("enterprise.uuid", enterprise.getUuid()));

    if (filters.containsKey("name")) {
      String name = (String) filters.get("name");
      if (StringUtils.isNotEmpty(name)) {
        // Matches the name case-insensitively as a substring anywhere; a null or empty name adds
        // no filter.
        criteria.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
      }
    }

    if (filters.containsKey("list")) {
      // The value must be a List of UUID objects. An empty list adds no restriction rather than
      // matching nothing.
      List<UUID> uuids = (List<UUID>) filters.get("list");
      if (!uuids.isEmpty()) {
        criteria.add(Restrictions.in("uuid", uuids));
      }
    }

    if (filters.containsKey("post") && filters.get("post") != null) {
      Boolean post = (Boolean) filters.get("post");
      criteria.add(Restrictions.eq("post", post));
    }
    if (filters.containsKey("notZone") && filters.get("notZone") != null) {
      // The value is a UUID string. The filter keeps places in any other zone and places with no
      // zone at all.
      UUID zone = UUID.fromString((String) filters.get("notZone"));
      criteria.add(
          Restrictions.or(
              Restrictions.ne("zone.uuid", zone), Restrictions.isNull("zone.uuid")));
    }

    // rowCount replaces the projection so the same restrictions yield the total matching rows.
    Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

    Long numPages;

    // This is ceiling division: a count of 25 with pageSize 10 gives 25 % 10 = 5, so 2 + 1 = 3
    // pages. A pageSize of 0 throws ArithmeticException here.
    if (count % pageSize == 0) {
      numPages = count / pageSize;
    } else {
      numPages = (count / pageSize) + 1;
    }

    // pageNumber is zero-based: page 2 with size 10 starts at row 20.
    int initPage = pageNumber * pageSize;
    // Setting a projection also replaces the criteria's result transformer, so the map transformer
    // must be set after the column projection.
    criteria.setProjection(null);
    criteria.setProjection(projectionList);
    criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

    // Newest places come first, ordered by their audit creation time.
    criteria.addOrder(Order.desc("audit.createdOn"));
    criteria.setFirstResult(initPage);
    criteria.setMaxResults(pageSize);

    // With zero matches the page query is skipped, and the page reports an empty list, 0 items and
    // 0 pages.
    if (count != 0) {
      PagePos<Map<String, Object>> page = new PagePos<>();
      List<Map<String, Object>> results = criteria.list();
      page.setRequest(results);
      page.setTotalItems(count);
      page.setTotalPages(numPages);

      return page;
    } else {
      PagePos<Map<String, Object>> page = new PagePos<>();
      List<Map<String, Object>> results = new ArrayList(0);
      page.setRequest(results);
      page.setTotalItems(count);
      page.setTotalPages(numPages);
      return page;
    }
  }

  @Override
  public Map<String, Object> validatePlace(Place place, Boolean exists) {
    Map<String, Object> response = new HashMap<>();
    UUID placeUuid = place.getUuid();
    if (placeUuid == null) {
      response.put(IS_VALID, Boolean.FALSE);
      response.put(MESSAGE, "Id de sucursal es requerido");
      return response;
    }
    response = StringsUtils.validateVariables(placeUuid.toString(), true, "Id de sucursal");
    if (!(Boolean) response.get(IS_VALID)) {
      return response;
    }
    if (exists && !exist(placeUuid.toString())) {
      response.put("isValid", Boolean.FALSE);
      response.put("message", String.format("No se encontró sucursal con el Id %s", place.toString()));
      return response;
    }
    response.put(IS_VALID, Boolean.TRUE);
    return response;
  }

  @Override
  public Map<String, Object> validatePlaceFromRequestBody(Place place, Boolean isUpdate) {
    Map<String, Object> response = new HashMap<>();
    if (isUpdate) {
      response = validatePlace(place, true);
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
    }
    response = StringsUtils.validateVariables(place.getName(), false, "Nombre de empresa");
    if (!(Boolean) response.get(IS_VALID)) {
      return response;
    }
    if (place.getHeadQuarter() == null) {
      response.put("isValid", Boolean.FALSE);
      response.put("message", "El campo es matriz es requerido");
      return response;
    } else {

      // The direction is dereferenced without a null check, so a place without one throws
      // NullPointerException.
      Direction direction = place.getDirection();
      response = StringsUtils.validateVariables(direction.getCity(), false, "Ciudad");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      response = StringsUtils.validateVariables(direction.getCountry(), false, "País");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      response = StringsUtils.validateVariables(direction.getPostalCode(), false, "Código postal");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      response = StringsUtils.validateVariables(direction.getStateCode(), false, "Estado");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      response = StringsUtils.validateVariables(direction.getSuburb(), false, "Colonia");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      response = StringsUtils.validateVariables(direction.getStreet(), false, "Calle");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      response = StringsUtils.validateVariables(direction.getNumber(), false, "Número");
      if (!(Boolean) response.get(IS_VALID)) {
        return response;
      }
      Set<Contact> contacts = place.getContacts();
      // At least two contacts are required before the per-type counts are taken.
      if (contacts == null || contacts.size() < 2) {
        response.put("isValid", Boolean.FALSE);
        response.put("message", "Debe de haber al menos 1 contacto de teléfono y 1 de email");
        return response;
      }
      int telephone = 0;
      int email = 0;
      int telephoneRequiered = 0;
      int emailRequiered = 0;
      for (Contact contact : place.getContacts()) {

        // On updates every contact must carry a UUID that passes the StringsUtils check.
        if (isUpdate) {

          UUID contactUuid = contact.getUuid();

          if (contactUuid == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "El Id del contacto es requerido");
            return response;
          }

          response =
              StringsUtils.validateVariables(contact.getUuid().toString(), true, "Id de contacto");
          if (!(Boolean) response.get(IS_VALID)) {
            return response;
          }
        }
        if (contact.getType() == null) {
          response.put("isValid", Boolean.FALSE);
          response.put("message", "Tipo de contacto es requerido");
          return response;
        } else {
          response =
              StringsUtils.validateVariables(contact.getTypeDetail(), false, "Detalle del tipo");
          if (!(Boolean) response.get(IS_VALID)) {
            return response;
          }
          response = StringsUtils.validateVariables(contact.getValue(), false, "Valor de contacto");
          if (!(Boolean) response.get(IS_VALID)) {
            return response;
          }
          // Counts contacts per type and, within each type, the contacts marked as default.
          if (contact.getType().equals(ContactType.EMAIL)) {
            email += 1;
            if (contact.getDefaultContact()) {
              emailRequiered += 1;
            }
          }
          if (contact.getType().equals(ContactType.TELEPHONE)) {
            telephone += 1;
            if (contact.getDefaultContact()) {
              telephoneRequiered += 1;
            }
          }
        }
      }
      // At least one telephone contact and at least one email contact must be present.
      if (telephone < 1) {
        response.put("isValid", Boolean.FALSE);
        response.put("message", "Debe haber al menos un contacto de tipo teléfono");
        return response;
      }
      if (email < 1) {
        response.put("isValid", Boolean.FALSE);
        response.put("message", "Debe haber al menos un contacto de tipo email");
        return response;
      }
      // Rejects only when neither count is exactly 1. One default telephone with zero default
      // emails passes, while two defaults of each type fails.
      if (telephoneRequiered != 1 && emailRequiered != 1) {
        response.put("isValid", Boolean.FALSE);
        response.put("message", "Campo contacto por defecto es requerido");
        return response;
      }

    }
    response.put(IS_VALID, Boolean.TRUE);
    return response;
  }

  @Override
  @Transactional
  public Map<String, Object> delete(UUID uuid) {
    // The delete is soft: the place is loaded for writing inside the transaction, and an
    // already-deleted place is refused.
    Map<String, Object> response = new HashMap<>();
    Place place = placeRepository.getToWriteByUuid(uuid);

    if (place.getDeleted()) {
      response.put(IS_VALID, Boolean.FALSE);
      response.put(MESSAGE, "Ya se encuentra eliminado");
      return response;
    }

    place.setDeleted(Boolean.TRUE);

    place = this.save(place);

    // Reads the flag back from the entity returned by save to confirm the change stuck.
    if (!place.getDeleted()) {
      response.put(IS_VALID, Boolean.FALSE);
      response.put(MESSAGE, "No se pudo eliminar");
      return response;
    }
    response.put(IS_VALID, Boolean.TRUE);
    return response;
  }

  @Override
  @Transactional
  public Place updatePlace(Place place) {
    // Loads the stored place and copies the name, each address field, the deleted flag and the
    // headquarter flag from the incoming place. Fields not copied here keep their stored values.
    Place _place = placeRepository.getToWriteByUuid(place.getUuid());
    _place.setName(place.getName());
    _place.getDirection().setStreet(place.getDirection().getStreet());
    _place.getDirection().setNumber(place.getDirection().getNumber());
    _place.getDirection().setIntNumber(place.getDirection().getIntNumber());
    _place.getDirection().setSuburb(place.getDirection().getSuburb());
    _place.getDirection().setCity(place.getDirection().getCity());
    _place.getDirection().setStateCode(place.getDirection().getStateCode());
    _place.getDirection().setPostalCode(place.getDirection().getPostalCode());
    _place.getDirection().setCountry(place.getDirection().getCountry());
    _place.setDeleted(place.getDeleted());
    // The contact set is emptied and rebuilt from new Contact objects linked back to _place.
    // Incoming contact UUIDs are not copied onto them.
    _place.getContacts().clear();
    for (Contact contact : place.getContacts()) {
      Contact _contact = new Contact();
      _contact.setDefaultContact(contact.getDefaultContact());
      _contact.setPlace(_place);
      _contact.setType(contact.getType());
      _contact.setValue(contact.getValue());
      _contact.setTypeDetail(contact.getTypeDetail());
      _place.addContact(_contact);
    }
    _place.setHeadQuarter(place.getHeadQuarter());

    _place = this.save(_place);

    return _place;
  }

  @Override
  public Iterable<Place> getAllForEnterprises(List<UUID> enterprises) {
    Session ses = entityManager.unwrap(Session.class);
    // The inner join on enterprise keeps only places of the listed enterprises. Each Place bean
    // carries just its uuid and name.
    List<Place> places =
        ses.createCriteria(Place.class)
            .createAlias("enterprise", "enterprise")
            .add(Restrictions.in("enterprise.uuid", enterprises))
            .setProjection(
                Projections.projectionList()
                    .add(Projections.property("uuid").as("uuid"))
                    .add(Projections.property("name").as("name")))
            .setResultTransformer(new AliasToBeanResultTransformer(Place.class))
            .list();
    return places;
  }

  @Override
  public boolean existByEnterpriseAndHeadQuarter(Enterprise enterprise, boolean headQuarter) {
    return placeRepository.existsByEnterpriseAndHeadQuarter(enterprise, headQuarter);
  }

  @Override
  public Place getByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
    return placeRepository.getByUuidAndEnterprise(uuid, enterprise);
  }

  @Override
  public List<Map<String, Object>> findAll(Enterprise enterprise, User user) {
    getOwner();
    Session session = entityManager.unwrap(Session.class);
    ProjectionList projections =
        Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("name").as("name"))
            .add(Projections.property("direction").as("direction"));

    // The inner join on users keeps only the places assigned to this user within the enterprise.
    Criteria crit =
        session
            .createCriteria(Place.class)
            .setProjection(projections)
            .createAlias("users", "users")
            .add(Restrictions.eq("enterprise", enterprise))
            .add(Restrictions.eq("users.uuid", user.getUuid()))
            .setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);

    return crit.list();
  }

  @Override
  public Place saveObjectFromMessage(Place entity) {
    return placeRepository.save(entity);
  }

  @Override
  public List<Place> getAllValidPlacesByEnterprise(Enterprise enterprise) {
    Session session = entityManager.unwrap(Session.class);
    ProjectionList projections =
        Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("name").as("name"))
            .add(Projections.property("direction").as("direction"));
    // Excludes places flagged deleted. Each Place bean holds only its uuid, name and direction.
    Criteria crit =
        session
            .createCriteria(Place.class)
            .setProjection(projections)
            .add(Restrictions.eq("enterprise", enterprise))
            .add(Restrictions.eq("deleted", false))
            .setResultTransformer(new AliasToBeanResultTransformer(Place.class));

    return crit.list();
  }
}
