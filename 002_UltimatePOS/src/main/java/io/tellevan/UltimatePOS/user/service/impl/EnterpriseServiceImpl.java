/*
 * Manages Enterprise records for a point-of-sale system: saving them, soft-deleting them by
 * setting their deleted flag, and reading them through the Spring Data repository or through
 * Hibernate Criteria queries. Those queries run on the Session unwrapped from the shared
 * EntityManager. Many reads are scoped to the owner returned by the inherited getOwner() and
 * project only a few columns into maps or partially filled Enterprise beans. The listing methods
 * share one pattern: a single Criteria first runs with a row-count projection, then gets its
 * column projection and result transformer back before the data query runs.
 * validateFromRequestBody checks a request body field by field, stops at the first failure and
 * answers with a map keyed by isValid and message, as deleteEnterprise does.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.sat.domain.TaxRegime;
import io.tellevan.UltimatePOS.service.TaxRegimeService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Direction;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.repository.EnterpriseRepository;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EnterpriseServiceImpl extends BaseServiceImpl implements EnterpriseService {

    /**
     * The logger for the class
     */
    private Logger logger = LoggerFactory.getLogger(EnterpriseServiceImpl.class);

    /**
     * Key used for response map
     */
    private static final String IS_VALID = "isValid";

    /**
     * Key used for response map
     */
    private static final String MESSAGE = "message";

    /**
     * The enterpriseRepository instance
     */
    EnterpriseRepository enterpriseRepository;

    /**
     * The entityManager instance
     */
    EntityManager entityManager;

    /**
     * The taxRegimeService instance
     */
    private TaxRegimeService taxRegimeService;

    /**
     * The enterprise uuid configured in properties file
     */
    @Value("${io.tellevan.pos.enterpriseuuid:05cb12f8-6511-11e8-b071-d3aff3b2a420}")
    private String currentEnterprise;

    /**
     * Setter injection point for the repository behind the save, delete and simple lookup methods.
     */
    @Autowired
    public void setEnterpriseRepository(EnterpriseRepository enterpriseRepository) {
        this.enterpriseRepository = enterpriseRepository;
    }

    /**
     * Setter injection; every Criteria query here unwraps a Hibernate Session from this
     * EntityManager, so it has to be backed by Hibernate or unwrap fails.
     */
    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Setter injection; only validateFromRequestBody uses it, to confirm that the referenced tax
     * regime exists.
     */
    @Autowired
    public void setTaxRegimeService(TaxRegimeService taxRegimeService) {
        this.taxRegimeService = taxRegimeService;
    }

    /**
     * Persists through the repository and returns the instance the repository hands back, which is
     * the one to keep using afterwards.
     */
    @Override
    public Enterprise save(Enterprise enterprise) {
        return enterpriseRepository.save(enterprise);
    }

    /**
     * Soft delete: the row stays and only its deleted flag becomes TRUE. A malformed id makes
     * UUID.fromString throw IllegalArgumentException before any lookup, while an unknown id is
     * only logged and the method returns normally.
     */
    @Override
    public void delete(String enterpriseId) {
        Enterprise enterprise = enterpriseRepository.findById(UUID.fromString(enterpriseId)).orElse(null);
        if (enterprise == null) {
            logger.info("No enterprise found to delete");
            return;
        }
        enterprise.setDeleted(Boolean.TRUE);
        enterpriseRepository.save(enterprise);
    }

    /**
     * Plain primary-key lookup with no owner or deleted check, so soft-deleted enterprises are
     * returned too; malformed text is rejected by UUID.fromString with IllegalArgumentException.
     */
    @Override
    public Optional<Enterprise> getEnterprise(String enterpriseId) {
        return enterpriseRepository.findById(UUID.fromString(enterpriseId));
    }

    /**
     * Same lookup as getEnterprise but also requires the owner to equal getOwner(). An enterprise
     * of another owner therefore yields an empty Optional exactly like a missing one, since
     * uniqueResult gives null and Optional.ofNullable turns that into empty.
     */
    @Override
    public Optional<Enterprise> getEnterpriseLoggedUser(String enterpriseUuid) {
        User owner = getOwner();

        Session session = entityManager.unwrap(Session.class);
        Criteria crit
                = session.createCriteria(Enterprise.class).
                add(Restrictions.eq("id", UUID.fromString(enterpriseUuid))).
                add(Restrictions.eq("owner", owner));
        Enterprise enterprise = (Enterprise) crit.uniqueResult();

        Optional<Enterprise> theResponse = Optional.ofNullable(enterprise);
        return theResponse;
    }

    /**
     * Returns every enterprise, soft-deleted ones included; getEnterpriseToSync relies on it for
     * the cloud origin.
     */
    @Override
    @Deprecated
    public Iterable<Enterprise> getAll() {
        return enterpriseRepository.findAll();
    }

    /**
     * Owner filtering is left to the repository's findByOwner; no deleted filter is applied here.
     */
    @Override
    @Deprecated
    public Iterable<Enterprise> getAllOwner() {
        User owner = getOwner();
        return enterpriseRepository.findByOwner(owner);
    }

    /**
     * Same call as save, because the repository's save handles both new and existing entities.
     */
    @Override
    public Enterprise update(Enterprise enterprise) {
        return enterpriseRepository.save(enterprise);
    }

    /**
     * Alias of getEnterprise; getCurrentEnterprise reaches the configured id through it.
     */
    @Override
    public Optional<Enterprise> get(String id) {
        return getEnterprise(id);
    }

    /**
     * Returns only uuid and name of the owner's non-deleted enterprises.
     * AliasToBeanResultTransformer creates new Enterprise objects and sets just these two
     * properties, so every other field keeps its default and the objects are not managed by the
     * session.
     */
    @Override
    public Iterable<Enterprise> getManagedEnterprises(User owner) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"));
        Criteria crit
                = session.createCriteria(Enterprise.class).setProjection(projections).
                add(Restrictions.eq("owner", owner)).
                add(Restrictions.eq("deleted", Boolean.FALSE)).
                setResultTransformer(new AliasToBeanResultTransformer(Enterprise.class));
        return crit.list();
    }

    /**
     * Lists uuid, name and fiscalAddress of the owner's non-deleted enterprises as maps ordered by
     * name descending, without paging: totalItems holds the full count and totalPages is never
     * set.
     */
    @Override
    public PagePos<Map<?, ?>> getOwnerEnterprises(User owner) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("fiscalAddress").as("fiscalAddress"));
        Criteria crit
                = session.createCriteria(Enterprise.class).setProjection(projections)
                .add(Restrictions.eq("owner", owner))
                .add(Restrictions.eq("deleted", Boolean.FALSE));
        // The row-count projection temporarily replaces the column projection on this same
        // Criteria, so the count covers exactly the rows the later list query returns under the
        // same restrictions.
        Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();
        // Hibernate's setProjection also resets the result transformer, so after the columns are
        // restored the map transformer has to be set again; without it list() would return
        // Object[] rows instead of maps.
        crit.setProjection(null);
        crit.setProjection(projections);
        crit.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        crit.addOrder(Order.desc("name"));

        // count is a Long unboxed for this comparison; when it is zero the data query is skipped
        // and an empty list is returned.
        if (count != 0) {
            PagePos<Map<?, ?>> page = new PagePos<>();
            List<Map<?, ?>> results = crit.list();
            page.setRequest(results);
            page.setTotalItems(count);
            return page;
        } else {
            PagePos<Map<?, ?>> page = new PagePos<>();
            page.setRequest(new ArrayList(0));
            page.setTotalItems(count);
            return page;
        }
    }

    /**
     * Owner-scoped, optionally name-filtered and zero-based paged listing, newest first by
     * audit.createdOn; deleted enterprises are not excluded here. A pageSize of zero makes the
     * modulo below throw ArithmeticException.
     */
    @Override
    public PagePos<Map<?, ?>> findAll(int pageSize, int pageNumber, Map<String, Object> filters) {
        User owner = getOwner();
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("fiscalAddress").as("fiscalAddress"));
        Criteria crit = session.createCriteria(Enterprise.class).setProjection(projections)
                .add(Restrictions.eq("owner", owner))
                .setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        //FILTERS
        if (!StringUtils.isEmpty((String) filters.get("name"))) {
            // A non-empty name filter matches case-insensitively anywhere in the name, so "sup"
            // matches "Supermarket". It is added before the count so the totals and page numbers
            // honour the filter.
            crit.add(Restrictions.
                    ilike("name", (String) filters.get("name"), MatchMode.ANYWHERE));
        }
        //PAGINATION
        Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();
        // Ceiling division of count by pageSize: 25 items at 10 per page give 25 % 10 = 5, so 25 /
        // 10 + 1 = 3 pages; 20 items give exactly 2, and zero items give 0.
        Long numPages;
        if (count % pageSize == 0) {
            numPages = count / (pageSize);
        } else {
            numPages = (count / (pageSize)) + 1;
        }
        // pageNumber starts at 0: page 2 with size 10 starts at row 20 and, for 25 items, returns
        // the last 5 rows. A page past the end returns an empty list while the totals still
        // describe all rows.
        int initPage = pageNumber * pageSize;
        // Same restore sequence as getOwnerEnterprises. The transformer set when the Criteria was
        // built did not survive the count projection, so it is set once more here.
        crit.setProjection(null);
        crit.setProjection(projections);
        crit.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        crit.addOrder(Order.desc("audit.createdOn"));
        crit.setFirstResult(initPage);
        crit.setMaxResults(pageSize);
        //PAGE
        if (count != 0) {
            PagePos<Map<?, ?>> page = new PagePos<>();
            List<Map<?, ?>> results = crit.list();
            page.setRequest(results);
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        } else {
            // With zero rows the data query is skipped, and totalPages is reported as 0.
            PagePos<Map<?, ?>> page = new PagePos<>();
            page.setRequest(new ArrayList(0));
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        }
    }

    /**
     * Starts from the user with the given uuid and returns uuid, name and fiscalAddress of its
     * linked enterprises as maps ordered by name descending, without paging. The deleted
     * restriction on the joined rows also drops the null row that the left outer join produces for
     * a user with no enterprises, so such a user gets count 0 and an empty list.
     */
    @Override
    public PagePos<Map<?, ?>> getUserEnterprises(User user) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("enterprises.uuid").as("uuid"))
                .add(Projections.property("enterprises.name").as("name"))
                .add(Projections.property("enterprises.fiscalAddress").as("fiscalAddress"));
        Criteria crit
                = session.createCriteria(User.class)
                .createAlias("enterprises", "enterprises",
                        JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("uuid", user.getUuid()))
                .add(Restrictions.eq("enterprises.deleted", Boolean.FALSE));

        // The count is taken over joined rows, so it equals the number of the user's non-deleted
        // enterprises; the projection and transformer are then restored as in the other listings.
        Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();
        crit.setProjection(null);
        crit.setProjection(projections);
        crit.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        crit.addOrder(Order.desc("enterprises.name"));

        if (count != 0) {
            PagePos<Map<?, ?>> page = new PagePos<>();
            List<Map<?, ?>> results = crit.list();
            page.setRequest(results);
            page.setTotalItems(count);
            return page;
        } else {
            PagePos<Map<?, ?>> page = new PagePos<>();
            page.setRequest(new ArrayList(0));
            page.setTotalItems(count);
            return page;
        }
    }

    /**
     * Like getUserEnterprises but returns uuid and name as Enterprise beans and has no deleted
     * restriction, so soft-deleted enterprises appear. Because of the left outer join, a user with
     * no enterprises yields one bean whose uuid and name are null.
     */
    @Override
    public List<Enterprise> getEnterpriseInfo(User user) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("enterprises.uuid").as("uuid"))
                .add(Projections.property("enterprises.name").as("name"));
        Criteria crit = session.createCriteria(User.class)
                .createAlias("enterprises", "enterprises", JoinType.LEFT_OUTER_JOIN)
                .setProjection(projections)
                .add((Restrictions.eq("uuid", user.getUuid())))
                .setResultTransformer(new AliasToBeanResultTransformer(Enterprise.class));
        return crit.list();
    }

    @Override
    public Enterprise getCurrentEnterprise() {
        if (StringUtils.isNotEmpty(currentEnterprise)) {
            Enterprise enterprise = get(currentEnterprise).orElse(null);
            if (enterprise == null) {
                logger.info("The enterpriseuuid variable in properties file is configured, but not is present in database");
            }
            return enterprise;
        }
        logger.info("The enterpriseuuid variable in properties file is't configured");
        return null;
    }

    /**
     * Looks up by the "uuid" property with no owner or deleted check. setMaxResults(1) plus taking
     * the first element means several matches cause no exception, and no match returns null.
     */
    @Override
    public Enterprise getEnterpriseById(UUID uuid) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Enterprise.class)
                .add(Restrictions.eq("uuid", uuid))
                .setMaxResults(1);
        List<Enterprise> enterprise = criteria.list();
        if (enterprise.size() > 0) {
            return enterprise.get(0);
        }
        return null;
    }

    /**
     * Transactional soft delete answering with the isValid/message map. An enterprise already
     * marked deleted is reported invalid without any write; otherwise the flag is set, saved, and
     * checked again on the instance save returns before success is reported, all inside one
     * transaction.
     */
    @Override
    @Transactional
    public Map<String, Object> deleteEnterprise(UUID uuid) {
        Map<String, Object> response = new HashMap<>();
        Enterprise enterprise = enterpriseRepository.getToWriteByUuid(uuid);
        if (enterprise.getDeleted()) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Ya se encuentra eliminado");
            return response;
        }
        enterprise.setDeleted(Boolean.TRUE);

        enterprise = save(enterprise);
        if (!enterprise.getDeleted()) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "No se pudo eliminar");
            return response;
        }
        response.put(IS_VALID, Boolean.TRUE);
        return response;
    }

    /**
     * Checks a request body in a fixed order and returns the first failing result, so a caller
     * sees one message at a time. isUpdate additionally requires the enterprise id, the deleted
     * flag and every contact id. Every check reads isValid from the map the helper returns through
     * a primitive cast, so that entry has to be a Boolean. The helper's boolean argument is true
     * for identifier fields and false for text fields.
     */
    @Override
    public Map<String, Object> validateFromRequestBody(Enterprise enterprise, Boolean isUpdate) {
        Map<String, Object> response = new HashMap();
        // isUpdate is unboxed here, so a null Boolean throws NullPointerException.
        if (isUpdate) {
            UUID enterpriseUuid = enterprise.getUuid();
            if (enterpriseUuid == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, "El Id de empresa es requerido");
                return response;
            }
            response = StringsUtils.validateVariables(enterpriseUuid.toString(), true, "Id de empresa");
            if (!(boolean) response.get(IS_VALID)) {
                return response;
            }
            if (enterprise.getDeleted() == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, "El campo eliminado es requerido");
                return response;
            }
        }

        // The enterprise's own text fields are checked one by one, and the first failure ends
        // validation with that helper's result.
        response = StringsUtils.validateVariables(enterprise.getName(), false, "Nombre");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getTaxpayerCode(), false, "Nombre");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getClient_id(), false, "Id de cliente");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getClient_secret(), false, "cliente secreto");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getUsername(), false, "nombre de usuario");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getPassword(), false, "contraseña");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getScope(), false, "Scope");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getAccess_token(), false, "Access token");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(enterprise.getSucursal(), false, "Sucursal");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }

        // The tax regime must be present, carry a uuid, pass the identifier check and resolve
        // through taxRegimeService; a missing reference and a missing id fail with the same
        // message.
        UUID taxRegimeUuid = enterprise.getTaxRegime() == null ? null : enterprise.getTaxRegime().getUuid();
        if (taxRegimeUuid == null) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Id de régimen fiscal");
            return response;
        }
        response = StringsUtils.validateVariables(taxRegimeUuid.toString(), true, "Id de régimen fiscal");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        TaxRegime taxRegime = taxRegimeService.get(taxRegimeUuid.toString()).orElse(null);
        if (taxRegime == null) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, String.format("No se encontró régimen fiscal con el Id %s", taxRegimeUuid.toString()));
            return response;
        }
        // The fiscal address is required and each of the listed parts is validated; intNumber is
        // not checked here.
        Direction direction = enterprise.getFiscalAddress();
        if (direction == null) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Dirección es requerida");
            return response;
        }
        response = StringsUtils.validateVariables(direction.getCity(), false, "Ciudad");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(direction.getCountry(), false, "País");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(direction.getPostalCode(), false, "Código postal");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(direction.getStateCode(), false, "Estado");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(direction.getSuburb(), false, "Colonia");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(direction.getStreet(), false, "Calle");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        response = StringsUtils.validateVariables(direction.getNumber(), false, "Número");
        if (!(boolean) response.get(IS_VALID)) {
            return response;
        }
        // At least two contacts are required before their types are examined; the loop below
        // validates each contact and tallies contacts and default contacts per type.
        Set<Contact> contacts = enterprise.getContacts();
        if (contacts == null || contacts.size() < 2) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Debe de haber al menos 1 contacto de teléfono y 1 de email");
            return response;
        }
        // Per-type tallies: all contacts of a type, and those of that type flagged as default.
        int telephone = 0;
        int email = 0;
        int telephoneRequiered = 0;
        int emailRequiered = 0;
        for (Contact contact : enterprise.getContacts()) {
            if (isUpdate) {
                UUID contactUuid = contact.getUuid();
                if (contactUuid == null) {
                    response.put(IS_VALID, Boolean.FALSE);
                    response.put(MESSAGE, "El Id del contacto es requerido");
                    return response;
                }
                response = StringsUtils.validateVariables(contact.getUuid().toString(), true, "Id de contacto");
                if (!(boolean) response.get(IS_VALID)) {
                    return response;
                }
            }
            if (contact.getType() == null) {
                response.put(IS_VALID, Boolean.FALSE);
                response.put(MESSAGE, "Tipo de contacto es requerido");
                return response;
            }
            response = StringsUtils.validateVariables(contact.getTypeDetail(), false, "Detalle del tipo");
            if (!(boolean) response.get(IS_VALID)) {
                return response;
            }
            response = StringsUtils.validateVariables(contact.getValue(), false, "Valor de contacto");
            if (!(boolean) response.get(IS_VALID)) {
                return response;
            }
            // getDefaultContact is unboxed, so a contact whose default flag is null throws
            // NullPointerException. Types other than EMAIL and TELEPHONE pass validation but are
            // counted nowhere.
            if (contact.getType().equals(ContactType.EMAIL)) {
                email++;
                if (contact.getDefaultContact()) {
                    emailRequiered++;
                }
            }
            if (contact.getType().equals(ContactType.TELEPHONE)) {
                telephone++;
                if (contact.getDefaultContact()) {
                    telephoneRequiered++;
                }
            }
        }
        // Checked once after the loop: it fails when neither the telephone nor the email default
        // count is exactly 1.
        if ((telephoneRequiered != 1) && (emailRequiered != 1)) {
            // Reached, for example, with two default emails and no default telephone (counts 0 and
            // 2); one default telephone plus a non-default email (1 and 0) passes.
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Campo contacto por defecto es requerido");
            return response;
        }
        // Each type still needs at least one contact: two emails, one of them default, and no
        // telephone pass the default check but fail here.
        if (telephone < 1) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Debe haber al menos un contacto de tipo teléfono");
            return response;
        }
        if (email < 1) {
            response.put(IS_VALID, Boolean.FALSE);
            response.put(MESSAGE, "Debe haber al menos un contacto de tipo email");
            return response;
        }
        // Success is written into the map returned by the last helper call rather than into a
        // fresh map.
        response.put(IS_VALID, Boolean.TRUE);
        return response;
    }

    /**
     * Lists the enterprises of the owner with uuid ownerUuid, leaving out enterpriseUuid itself
     * and any enterprise already referenced as externalEnterpriseId by a Provider of getOwner().
     * Each result map holds uuid, name, taxpayerCode and the fiscal address parts under flat keys,
     * and the loop below adds its contacts.
     */
    @Override
    public List<Map<String, Object>> getEnterprisesAsThirdPartie(UUID ownerUuid, UUID enterpriseUuid, Map<String, Object> filters) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projectionList = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("taxpayerCode").as("taxpayerCode"))
                .add(Projections.property("fiscalAddress.street").as("street"))
                .add(Projections.property("fiscalAddress.number").as("number"))
                .add(Projections.property("fiscalAddress.intNumber").as("intNumber"))
                .add(Projections.property("fiscalAddress.suburb").as("suburb"))
                .add(Projections.property("fiscalAddress.city").as("city"))
                .add(Projections.property("fiscalAddress.stateCode").as("stateCode"))
                .add(Projections.property("fiscalAddress.postalCode").as("postalCode"))
                .add(Projections.property("fiscalAddress.country").as("country"));

        // Subquery of external enterprise ids already used by the current owner's providers. Nulls
        // are excluded because in SQL a NOT IN whose subquery yields a NULL matches no rows, which
        // would empty the whole result.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Provider.class);
        detachedCriteria.add(Restrictions.isNotNull("externalEnterpriseId"))
                .add(Restrictions.eq("owner", getOwner()))
                .setProjection(Projections.property("externalEnterpriseId"));

        // The owner is matched by uuid through an alias rather than by comparing the owner entity,
        // so the listed owner can differ from getOwner().
        Criteria criteria = session.createCriteria(Enterprise.class)
                .createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN)
                .setProjection(projectionList)
                .add(Restrictions.eq("owner.uuid", ownerUuid))
                .add(Restrictions.ne("uuid", enterpriseUuid))
                .add(Property.forName("uuid").notIn(detachedCriteria))
                .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> list = criteria.list();
        if (list != null && list.size() > 0) {
            // One contacts query runs per enterprise, so n enterprises cost n + 1 queries; each
            // map gains a "contacts" list of contact maps. criteria and projectionList are
            // reassigned here, so the enterprise query cannot be reused after the loop.
            for (Map<String, Object> map : list) {
                UUID uuid = (UUID) map.get("uuid");
                projectionList = Projections.projectionList()
                        .add(Projections.property("uuid").as("uuid"))
                        .add(Projections.property("type").as("type"))
                        .add(Projections.property("typeDetail").as("typeDetail"))
                        .add(Projections.property("value").as("value"))
                        .add(Projections.property("defaultContact").as("defaultContact"));
                criteria = session.createCriteria(Contact.class)
                        .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                        .add(Restrictions.eq("enterprise.uuid", uuid))
                        .setProjection(projectionList)
                        .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
                List<Map<String, Object>> contacts = criteria.list();
                map.put("contacts", contacts);
            }
        }

        return list;
    }

    /**
     * Returns the enterprise behind an internal provider, or null. Only an explicit FALSE
     * isInternal returns early; a null flag falls through. The provider is reloaded by uuid so the
     * stored externalEnterpriseId is used, and null comes back when that row or its external id is
     * missing.
     */
    @Override
    public Enterprise getEnterpriseProvider(Provider provider) {
        Enterprise enterprise = null;
        if (Boolean.FALSE.equals(provider.getIsInternal())) {
            return enterprise;
        }
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Provider.class).add(Restrictions.eq("uuid", provider.getUuid()));
        provider = (Provider) criteria.uniqueResult();
        if (provider == null || provider.getExternalEnterpriseId() == null) {
            return enterprise;
        }
        criteria = session.createCriteria(Enterprise.class).add(Restrictions.eq("uuid", provider.getExternalEnterpriseId())).setMaxResults(1);
        enterprise = (Enterprise) criteria.uniqueResult();
        return enterprise;
    }

    /**
     * Lookup by uuid restricted to getOwner(): null when absent or owned by another user, with
     * deleted rows not excluded.
     */
    @Override
    public Enterprise getEnterpriseByIdAndOwner(UUID uuid) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Enterprise.class).add(Restrictions.eq("uuid", uuid)).add(Restrictions.eq("owner", getOwner())).setMaxResults(1);
        return (Enterprise) criteria.uniqueResult();
    }

    /**
     * Chooses the enterprises to synchronize. LOCAL gives a one-element list with the configured
     * enterprise, or an empty list when getCurrentEnterprise returns null. CLOUD gives every
     * enterprise through getAll, deleted ones included, and any other origin gives an empty list.
     * A null origin throws NullPointerException at equals.
     */
    @Override
    public Iterable<Enterprise> getEnterpriseToSync(SystemOrigin origin) {
        if (origin.equals(SystemOrigin.LOCAL)) {
            Enterprise enterprise = getCurrentEnterprise();
            if (enterprise == null) {
                return Collections.emptyList();
            }
            return Arrays.asList(enterprise);
        } else if (origin.equals(SystemOrigin.CLOUD)) {
            return getAll();
        }
        return Collections.emptyList();
    }

    /**
     * Every non-deleted enterprise regardless of owner, through a repository query on the deleted
     * flag.
     */
    @Override
    public List<Enterprise> getAllAvailable() {
        return enterpriseRepository.findByDeleted(Boolean.FALSE);
    }

}
