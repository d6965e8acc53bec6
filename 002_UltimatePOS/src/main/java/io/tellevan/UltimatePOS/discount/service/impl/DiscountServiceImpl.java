/*
 * Manages discounts for the current owner or enterprise. It covers plain CRUD through a Spring
 * Data repository and Hibernate Criteria queries that select discounts by owner, soft-delete flag,
 * validity window, weekday and hour applicability, category, coupon code, presentation, place and
 * minimum order value. Most lookups go through buildCriteriaFromDTO, which fills in a missing
 * owner on the DTO it receives. Applying discounts means finding the matching discounts and
 * collecting the items that each one's apply returns. Requirement-benefit discounts are checked by
 * chained validators that report through a map with an "isValid" Boolean and an optional
 * "message". They are then built or updated by copying the accepted fields into managed entities
 * and saving them.
 */
package io.tellevan.UltimatePOS.discount.service.impl;

import io.tellevan.UltimatePOS.discount.domain.BenefitDiscount;
import io.tellevan.UltimatePOS.discount.domain.Discount;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplicability;
import io.tellevan.UltimatePOS.discount.domain.DiscountApplyTo;
import io.tellevan.UltimatePOS.discount.domain.DiscountDTO;
import io.tellevan.UltimatePOS.discount.domain.DiscountType;
import io.tellevan.UltimatePOS.discount.domain.RequirementBenefithDiscount;
import io.tellevan.UltimatePOS.discount.domain.RequirementDiscount;
import io.tellevan.UltimatePOS.discount.repository.DiscountRepository;
import io.tellevan.UltimatePOS.discount.service.DiscountService;
import io.tellevan.UltimatePOS.domain.ItemCategory;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.service.ItemCategoryService;
import io.tellevan.UltimatePOS.service.PresentationService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.util.PagePos;
import io.tellevan.UltimatePOS.util.StringsUtils;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service bean. The EntityManager is injected into its field and the other collaborators
 * arrive through the setters below. It also implements the generic CrudService contract keyed by
 * String ids, which get and delete turn into UUIDs.
 */
@Service
public class DiscountServiceImpl extends BaseServiceImpl implements DiscountService, CrudService<Discount, String> {

    /**
     * Used only by getDiscountsTriggered, which logs the operation date it filters on.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscountServiceImpl.class);

    /**
     * Every Criteria query in this class unwraps the native Hibernate Session from this
     * EntityManager, because the Criteria API used here is not part of JPA.
     */
    @Autowired
    private EntityManager entityManager;
    /**
     * Spring Data repository behind get, save, delete and the row lookup done by getForUpdate.
     */
    private DiscountRepository discountRepository;
    /**
     * Checks categories during validation and resolves category references by UUID within an
     * enterprise when children are built.
     */
    private ItemCategoryService itemCategoryService;
    /**
     * Supplies the owning User that is stamped on newly created discounts and their child
     * requirements and benefits.
     */
    private MyUserDetailsService myUserDetailsService;
    /**
     * Validates places and loads Place entities by UUID so discounts link to stored rows rather
     * than to the request objects.
     */
    private PlaceService placeService;
    /**
     * Validates presentations and resolves them by UUID within an enterprise for requirement and
     * benefit children.
     */
    private PresentationService presentationService;

    @Autowired
    public void setDiscountRepository(DiscountRepository discountRepository) {
        this.discountRepository = discountRepository;
    }

    @Autowired
    public void setItemCategoryService(ItemCategoryService itemCategoryService) {
        this.itemCategoryService = itemCategoryService;
    }

    @Autowired
    public void setMyUserDetailsService(MyUserDetailsService myUserDetailsService) {
        this.myUserDetailsService = myUserDetailsService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Autowired
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed id before the repository is
     * reached. An unknown but well-formed id gives an empty Optional.
     */
    @Override
    public Optional<Discount> get(String id) {
        return this.discountRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<Discount> getAll() {
        // Filters only on the owner returned by the inherited getOwner, with no soft-delete
        // condition, so discounts marked deleted are included.
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = session.createCriteria(Discount.class)
                .add(Restrictions.eq("owner", getOwner()));
        List<Discount> discounts = crit.list();
        return discounts;
    }

    @Override
    public void delete(String id) {
        // Removes the row outright, unlike deleteDiscount, which only flips the delete flags of a
        // requirement-benefit discount and its children.
        this.discountRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public Discount save(Discount entity) {
        // Thin repository save that returns whatever instance the repository hands back. Callers
        // reassign their reference to that result.
        return this.discountRepository.save(entity);
    }

    /**
     * Gets the top-level operation discounts and offers every item of the operation to each one,
     * in nested loops. The LinkedHashSet keeps the order in which items were first returned and
     * stores an item once even when several discounts return it. For example, 2 discounts over 3
     * items make 6 apply calls but yield at most the 3 distinct items, plus any other items that
     * apply returns.
     */
    @Transactional
    @Override
    public Collection<OperationItem> applyDiscounts(Operation operation, DiscountDTO discountDTO) {
        Set<OperationItem> modifiedOperationItems = new LinkedHashSet<>();

        List<Discount> applicableDiscounts = new ArrayList<>();
        // The cast holds because getDiscountsForOperation returns the List produced by
        // Criteria.list.
        applicableDiscounts = (List<Discount>) this.getDiscountsForOperation(operation, discountDTO);

        for (Discount currentDiscount : applicableDiscounts) {
            for (OperationItem currentOperationItem : operation.getItems()) {
                modifiedOperationItems.addAll(currentDiscount.apply(currentOperationItem));
            }
        }
        return modifiedOperationItems;
    }

    @Transactional
    @Override
    public Collection<OperationItem> applyDiscounts(OperationItem operationItem, DiscountDTO discountDTO) {
        // The item is put in the result first, so the returned collection always holds it even
        // when no discount matches.
        Set<OperationItem> resultOperationItem = new LinkedHashSet<>();
        resultOperationItem.add(operationItem);
        // getDiscountsForItem appends this presentation's UUID to the DTO passed in, so the
        // caller's DTO is changed by this call.
        List<Discount> discounts = (List<Discount>) this.getDiscountsForItem(operationItem.getPresentation(), discountDTO);
        for (Discount discount : discounts) {
            // A PROPAGATE discount is never applied itself. Its children, found through
            // parentDiscount by getDiscountsRelated, are applied to the item instead. Every other
            // type is applied directly.
            if (discount.getDiscountType() == DiscountType.PROPAGATE) {
                List<Discount> discounts2 = (List<Discount>) this.getDiscountsRelated(discount);
                for (Discount discount2 : discounts2) {
                    resultOperationItem.addAll(discount2.apply(operationItem));
                }
            } else {
                resultOperationItem.addAll(discount.apply(operationItem));
            }
        }
        return resultOperationItem;
    }

    @Override
    public Collection<Discount> getValidDiscounts(DiscountDTO discountDTO) {
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        Collection<Discount> discounts = crit.list();
        return discounts;
    }

    @Transactional
    @Override
    public Collection<Discount> getDiscountsForItem(Presentation presentation, DiscountDTO discountDTO) {
        // Adds to the DTO's own presentation list. A DTO reused for several items keeps the
        // earlier UUIDs, and the IN filter then matches a discount for any of them.
        discountDTO.getPresentations().add(presentation.getUuid());

        Session session = entityManager.unwrap(Session.class);
        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        crit.add(Restrictions.eq("applyTo", DiscountApplyTo.ITEM));

        // A left outer join keeps discounts that have no parent in the result set, so the isNull
        // check can narrow it to top-level discounts only.
        crit.createAlias("parentDiscount", "parentDiscount", JoinType.LEFT_OUTER_JOIN);
        crit.add(Restrictions.isNull("parentDiscount"));

        Collection<Discount> discounts = crit.list();

        return discounts;
    }

    @Override
    public Collection<Discount> getDiscountsForOperation(Operation operation, DiscountDTO discountDTO) {
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        // Keeps only discounts marked as applying to the whole operation, as opposed to single
        // items.
        crit.add(Restrictions.eq("applyTo", DiscountApplyTo.OPERATION));
        crit.add(Restrictions.isNull("parentDiscount"));
        Collection<Discount> discounts = crit.list();
        return discounts;
    }

    @Override
    public Collection<Discount> getDiscountsForCode(DiscountDTO discountDTO) {
        // Overwrites any date the caller set with the current time, so the validity and
        // applicability filters in buildCriteriaFromDTO are always checked against now.
        discountDTO.setOperationDate(LocalDateTime.now());
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        Collection<Discount> discounts = crit.list();
        return discounts;
    }

    @Transactional
    @Override
    public Collection<Discount> getDiscountsRelated(Discount discount) {
        // The DTO carries only the parent's owner and no date, so children are returned whatever
        // their validity window. The only filters added are owner, not deleted, and the parent
        // match.
        DiscountDTO discountDTO = new DiscountDTO().withOwner(discount.getOwner());

        Session session = entityManager.unwrap(Session.class);
        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        crit.add(Restrictions.eq("parentDiscount", discount));
        Collection<Discount> discounts = crit.list();
        return discounts;
    }

    @Transactional
    @Override
    public Boolean isDiscountCodeValid(DiscountDTO discountDTO) {
        Session session = entityManager.unwrap(Session.class);

        if (discountDTO.getCouponCodes().size() == 0)
            throw new IllegalStateException("No se ha proporcionado un codigo para verificar");
        if (discountDTO.getPlace() == null)
            throw new IllegalStateException("No se ha proporcionado una sucursal para buscar el codigo");
        if (discountDTO.getOperationDate() == null)
            throw new IllegalStateException("No se ha proporcionado una fecha para validar el codigo");

        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        // An inner join on place limits the match to discounts linked to the requested branch.
        // Joined rows may repeat a discount, but only whether any row exists matters for the
        // Boolean result.
        crit.createAlias("place", "place")
                .add(Restrictions.eq("place.uuid", discountDTO.getPlace().getUuid()));

        Boolean result = crit.list().size() > 0;
        return result;
    }

    @Transactional
    private Criteria buildCriteriaFromDTO(DiscountDTO discountDTO, Session session) {
        if (discountDTO.getOwner() == null)
            discountDTO.setOwner(this.getCurrentEnterprise().getOwner());
        Criteria crit = session.createCriteria(Discount.class)
                .add(Restrictions.eq("owner", discountDTO.getOwner()))
                .add(Restrictions.eq("delete", Boolean.FALSE));

        // Always joined, so a later "presentation.uuid" restriction can resolve. Being a left
        // join, it keeps discounts without a presentation whenever no presentation filter is
        // added.
        crit.createAlias("presentation", "presentation", JoinType.LEFT_OUTER_JOIN);

        // Both ends of the validity window are inclusive. The inner join on applicabilitys means
        // that, once a date is given, a discount with no applicability rows never matches. It also
        // needs a row for the date's weekday whose hour range contains the time, both ends
        // inclusive. A Tuesday at 14:30 matches a row of TUESDAY 09:00–18:00 but not TUESDAY
        // 15:00–20:00.
        if (discountDTO.getOperationDate() != null) {
            crit.add(Restrictions.le("validFrom", discountDTO.getOperationDate())).add(Restrictions.ge("validUntil", discountDTO.getOperationDate()));
            crit.createAlias("applicabilitys", "appl");
            DayOfWeek dayOfweek = discountDTO.getOperationDate().getDayOfWeek();
            LocalTime operationTime = discountDTO.getOperationDate().toLocalTime();
            crit.add(Restrictions.eq("appl.dayOfWeek", dayOfweek))
                    .add(Restrictions.le("appl.fromHour", operationTime))
                    .add(Restrictions.ge("appl.untilHour", operationTime));

        }

        // An inner join on category, so when categories are given, discounts without a category
        // are excluded.
        if (discountDTO.getCategories().size() > 0) {
            crit.createAlias("category", "category")
                    .add(Restrictions.in("category.uuid", discountDTO.getCategories()));
        }

        if (discountDTO.getCouponCodes().size() > 0)
            crit.add(Restrictions.in("couponCode", discountDTO.getCouponCodes()));

        if (discountDTO.getPresentations().size() > 0)
            crit.add(Restrictions.in("presentation.uuid", discountDTO.getPresentations()));

        // Keeps discounts whose stored minimum is greater than or equal to the DTO value. With a
        // DTO value of 100, a discount with minimum 150 is kept and one with minimum 50 is
        // dropped.
        if (discountDTO.getMinimunOrderValue() != null)
            crit.add(Restrictions.ge("minimunOrderValue", discountDTO.getMinimunOrderValue()));
        return crit;
    }

    @Override
    public Boolean existInPlace(DiscountDTO discountDTO) {
        Session ses = entityManager.unwrap(Session.class);
        Long exists = (Long) ses.createCriteria(Discount.class)
                .createAlias("place", "place")
                .add(Restrictions.eq("place.uuid", discountDTO.getPlace().getUuid()))
                .setProjection(Projections.rowCount())
                .list().iterator().next();
        return exists > 0;
    }

    /**
     * Results are cached in the "discounts" cache keyed by the DTO argument. A later call with an
     * equal DTO is served from the cache without running any of the queries below. Unlike
     * buildCriteriaFromDTO, the owner is taken from the DTO as is and is not filled in from the
     * current enterprise.
     */
    @Cacheable("discounts")
    @Transactional
    @Override
    public Collection<Discount> getDiscountsTriggered(DiscountDTO discountDTO) {
        Session session = entityManager.unwrap(Session.class);

        // The place alias is an inner join, so only discounts linked to at least one place can be
        // returned, even when the DTO names no place.
        Criteria crit = session.createCriteria(RequirementBenefithDiscount.class)
                .createAlias("place", "place")
                .add(Restrictions.eq("owner", discountDTO.getOwner()))
                .add(Restrictions.eq("delete", Boolean.FALSE));

        // Same inclusive date window and weekday/hour applicability rules as in
        // buildCriteriaFromDTO. The inner join on applicabilitys again drops discounts that have
        // no applicability rows.
        if (discountDTO.getOperationDate() != null) {
            LOGGER.info("getDiscountsTriggered -> discountDTO.getOperationDate(): " + discountDTO.getOperationDate().toString());
            crit.add(Restrictions.le("validFrom", discountDTO.getOperationDate()))
                    .add(Restrictions.ge("validUntil", discountDTO.getOperationDate()));
            crit.createAlias("applicabilitys", "appl");
            DayOfWeek dayOfweek = discountDTO.getOperationDate().getDayOfWeek();
            LocalTime operationTime = discountDTO.getOperationDate().toLocalTime();
            crit.add(Restrictions.eq("appl.dayOfWeek", dayOfweek))
                    .add(Restrictions.le("appl.fromHour", operationTime))
                    .add(Restrictions.ge("appl.untilHour", operationTime));

        }

        if (discountDTO.getCategories().size() > 0) {
        }

        if (discountDTO.getCouponCodes().size() > 0)
            crit.add(Restrictions.in("couponCode", discountDTO.getCouponCodes()));

        if (discountDTO.getMinimunOrderValue() != null)
            crit.add(Restrictions.ge("minimunOrderValue", discountDTO.getMinimunOrderValue()));

        // Narrows to a single branch only when a place is given. The place join itself is always
        // present.
        if (discountDTO.getPlace() != null)
            crit.add(Restrictions.eq("place.uuid", discountDTO.getPlace().getUuid()));

        // Grouping by uuid collapses the duplicate rows that the place and applicability joins
        // create, leaving one row per discount. aliasToBean then builds new
        // RequirementBenefithDiscount objects holding only the aliased columns. Validity dates,
        // owner, places and applicabilities are not filled in by this query.
        ProjectionList projection = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.groupProperty("uuid"))
                .add(Projections.property("description").as("description"))
                .add(Projections.property("minimunOrderValue").as("minimunOrderValue"))
                .add(Projections.property("maximunDiscountAmount").as("maximunDiscountAmount"))
                .add(Projections.property("maxBenefithItems").as("maxBenefithItems"))
                .add(Projections.property("minBenefithtItems").as("minBenefithtItems"))
                .add(Projections.property("maxUsePerOp").as("maxUsePerOp"));

        crit.setProjection(projection)
                .setResultTransformer(
                        Transformers.aliasToBean(RequirementBenefithDiscount.class));

        Collection<Discount> result = crit.list();

        // For each projected discount, two more queries load its non-deleted benefits and
        // requirements by parent uuid. Presentation and category are left-joined so children that
        // have neither are still returned. Each child's parentDiscount is then pointed at the
        // projected bean, so the returned graph links back to these detached objects rather than
        // to managed parents.
        for (Discount discount : result) {
            Criteria benefithCrit = session.createCriteria(BenefitDiscount.class)
                    .createAlias("parentDiscount", "parentDiscount")
                    .createAlias("presentation", "presentation", JoinType.LEFT_OUTER_JOIN)
                    .createAlias("category", "category", JoinType.LEFT_OUTER_JOIN)
                    .add(Restrictions.eq("delete", Boolean.FALSE))
                    .add(Restrictions.eq("parentDiscount.uuid", discount.getUuid()));
            List<BenefitDiscount> benefits = benefithCrit.list();
            benefits.forEach((ben) -> {
                ben.setParentDiscount(discount);
            });
            ((RequirementBenefithDiscount) discount).setRelatedBenefits(benefits);

            Criteria reqCrit = session.createCriteria(RequirementDiscount.class)
                    .createAlias("parentDiscount", "parentDiscount")
                    .createAlias("presentation", "presentation", JoinType.LEFT_OUTER_JOIN)
                    .createAlias("category", "category", JoinType.LEFT_OUTER_JOIN)
                    .add(Restrictions.eq("delete", Boolean.FALSE))
                    .add(Restrictions.eq("parentDiscount.uuid", discount.getUuid()));
            List<RequirementDiscount> reqs = reqCrit.list();
            ((RequirementBenefithDiscount) discount).setRelatedRequeriments(reqs);
            reqs.forEach((requirement) -> {
                requirement.setParentDiscount(discount);
            });

        }

        return result;
    }

    @Override
    public Map<String, Object> validateRequirementDiscount(List<RequirementDiscount> discounts, Enterprise enterprise, Boolean isUpdate) {
        Map<String, Object> response = new HashMap<>();

        for (RequirementDiscount discount : discounts) {
            // A null element in the list fails the whole list at once.
            if (discount == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Requerimiento es requerido");
                return response;
            }

            if (isUpdate) {
                UUID discountUuid = discount.getUuid();
                if (discountUuid == null) {
                    response.put("isValid", Boolean.FALSE);
                    response.put("message", "Id de descuento es requerido");
                    return response;
                }

                // The map returned by validateVariables replaces the response, and its "isValid"
                // entry is read by the cast below. A missing or non-Boolean value would throw
                // there.
                response = StringsUtils.validateVariables(discountUuid.toString(), true, "Id de descuento");

                if (!((Boolean) response.get("isValid"))) {
                    return response;
                }
            }

            response = StringsUtils.validateVariables(discount.getDescription(), false, "Descripción");

            if (!((Boolean) response.get("isValid"))) {
                return response;
            }

            // Presentation and category are optional. Each is checked through its own service only
            // when present, with the enterprise passed along.
            if (discount.getPresentation() != null) {
                response = presentationService.validatePresentation(discount.getPresentation(), enterprise, true);
                if (!((Boolean) response.get("isValid"))) {
                    return response;
                }
            }

            if (discount.getCategory() != null) {
                response = itemCategoryService.validateCategory(discount.getCategory(), true, enterprise);
                if (!((Boolean) response.get("isValid"))) {
                    return response;
                }
            }
        }

        // The map left by the last successful helper call is reused, so it may still carry other
        // entries that helper put in before "isValid" is set to TRUE.
        response.put("isValid", Boolean.TRUE);
        return response;
    }

    @Override
    public Map<String, Object> validateBenefitDiscount(List<BenefitDiscount> discounts, Enterprise enterprise, Boolean isUpdate) {
        Map<String, Object> response = new HashMap<>();

        // A null or empty list fails here, so a requirement-benefit discount can never be saved
        // without benefits.
        if (discounts == null || (discounts.size() < 1)) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Los beneficios son requeridos");
            return response;
        }

        for (BenefitDiscount discount : discounts) {

            if (isUpdate) {
                UUID discountUuid = discount.getUuid();
                if (discountUuid == null) {
                    response.put("isValid", Boolean.FALSE);
                    response.put("message", "Id de descuento es requerido");
                    return response;
                }

                response = StringsUtils.validateVariables(discountUuid.toString(), true, "Id de descuento");

                if (!((Boolean) response.get("isValid"))) {
                    return response;
                }
            }

            if (discount.getDiscountValue() == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Valor de descuento es requerido");
                return response;
            }

            if (discount.getDiscountType() == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Tipo de descuento es requerido");
                return response;
            }

            response = StringsUtils.validateVariables(discount.getDescription(), false, "Descripción");

            if (!((Boolean) response.get("isValid"))) {
                return response;
            }

            if (discount.getPresentation() != null) {
                response = presentationService.validatePresentation(discount.getPresentation(), enterprise, true);
                if (!((Boolean) response.get("isValid"))) {
                    return response;
                }
            }

            if (discount.getCategory() != null) {
                response = itemCategoryService.validateCategory(discount.getCategory(), true, enterprise);
                if (!((Boolean) response.get("isValid"))) {
                    return response;
                }
            }
        }

        response.put("isValid", Boolean.TRUE);
        return response;
    }

    @Override
    public Map<String, Object> createRequirementBenefitDiscount(RequirementBenefithDiscount discount, Enterprise enterprise) {
        Map<String, Object> response = new HashMap<>();

        response = validateRequirementBenefitDiscount(discount, enterprise, false);

        if (!((Boolean) response.get("isValid"))) {
            return response;
        }

        LocalDateTime createdOn = LocalDateTime.now();
        User owner = myUserDetailsService.getOwner();

        RequirementBenefithDiscount _discount = new RequirementBenefithDiscount();
        _discount.setUuid(UUID.randomUUID());
        _discount.setDateCreated(createdOn);
        _discount.setDescription(discount.getDescription());
        _discount.setMaximunDiscountAmount(discount.getMaximunDiscountAmount());
        _discount.setMinimunOrderValue(discount.getMinimunOrderValue());
        _discount.setMaxUsePerOp(discount.getMaxUsePerOp());
        _discount.setMaxBenefithItems(discount.getMaxBenefithItems());
        _discount.setMinBenefithtItems(discount.getMinBenefithtItems());
        _discount.setValidFrom(discount.getValidFrom());
        _discount.setValidUntil(discount.getValidUntil());
        _discount.setOwner(owner);
        _discount.setDelete(Boolean.FALSE);
        _discount.setEnterprise(enterprise);

        // Each child gets the new parent set on both sides, through setParentDiscount and
        // addRelatedRequeriment, so the in-memory graph is consistent before save.
        for (RequirementDiscount requirement : discount.getRelatedRequeriments()) {
            RequirementDiscount _requirement = new RequirementDiscount();
            _requirement.setUuid(UUID.randomUUID());
            _requirement.setDescription(requirement.getDescription());
            _requirement.setParentDiscount(_discount);
            _requirement.setOwner(owner);
            _requirement.setDelete(Boolean.FALSE);
            _requirement.setDateCreated(createdOn);

            if (requirement.getPresentation() != null) {
                // Presentations are looked up within the enterprise, so a presentation UUID from
                // another enterprise is not linked as given. What happens when nothing matches
                // depends on getPresentationByUuidAndEnterprise.
                Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(requirement.getPresentation().getUuid(), enterprise);
                _requirement.setPresentation(presentation);
            }

            if (requirement.getCategory() != null) {
                // orElse(null) stores a null category when the UUID does not resolve within the
                // enterprise.
                ItemCategory category = itemCategoryService.get(requirement.getCategory().getUuid().toString(), enterprise).orElse(null);
                _requirement.setCategory(category);
            }

            _discount.addRelatedRequeriment(_requirement);
        }

        for (BenefitDiscount benefit : discount.getRelatedBenefits()) {
            BenefitDiscount _benefit = new BenefitDiscount();
            _benefit.setUuid(UUID.randomUUID());
            _benefit.setDiscountType(benefit.getDiscountType());
            _benefit.setDiscountValue(benefit.getDiscountValue());
            _benefit.setDescription(benefit.getDescription());
            _benefit.setParentDiscount(_discount);
            _benefit.setOwner(owner);
            _benefit.setDelete(Boolean.FALSE);
            _benefit.setDateCreated(createdOn);
            if (benefit.getPresentation() != null) {
                Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(benefit.getPresentation().getUuid(), enterprise);
                _benefit.setPresentation(presentation);
            }

            if (benefit.getCategory() != null) {
                ItemCategory category = itemCategoryService.get(benefit.getCategory().getUuid().toString(), enterprise).orElse(null);
                _benefit.setCategory(category);
            }

            _discount.addRelatedBenefit(_benefit);
        }

        for (DiscountApplicability applicability : discount.getApplicabilitys()) {
            DiscountApplicability _applicability = new DiscountApplicability();
            _applicability.setUuid(UUID.randomUUID());
            _applicability.setDayOfWeek(applicability.getDayOfWeek());
            _applicability.setFromHour(applicability.getFromHour());
            _applicability.setUntilHour(applicability.getUntilHour());
            _applicability.setDiscount(_discount);
            _discount.addApplicability(_applicability);
        }

        // Places are reloaded by UUID. A UUID with no stored place makes orElse(null) add null to
        // the discount's place collection.
        for (Place place : discount.getPlace()) {
            Place _place = placeService.get(place.getUuid().toString()).orElse(null);
            _discount.getPlace().add(_place);
        }

        // save returns a Discount, so the cast restores the subtype before it is put in the
        // response.
        _discount = (RequirementBenefithDiscount) save(_discount);
        response.put("isValid", Boolean.TRUE);
        response.put("discount", _discount);
        return response;
    }

    @Override
    public Map<String, Object> createDiscount(Discount discount, Enterprise enterprise) {
        Map<String, Object> response = new HashMap<>();

        UUID discountUuid = discount.getUuid();
        if (discountUuid == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Id de descuento es requerido");
            return response;
        }

        Map<String, Object> validateStrVar = StringsUtils.validateVariables(discountUuid.toString(), true, "Id de descuento");
        if (!((Boolean) validateStrVar.get("isValid"))) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", (String) validateStrVar.get("message"));
            return response;
        }

        // Duplicate guard: an existing row with the same UUID, of any discount subtype, rejects
        // the request.
        Discount existingDisc = get(discountUuid.toString()).orElse(null);
        if (existingDisc != null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", String.format("Ya se encuentra registrado un descuento con el Id %s", discountUuid.toString()));
            return response;
        }

        if (discount.getDiscountValue() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Valor de descuento es requerido");
            return response;
        }

        if (discount.getDiscountType() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Tipo de descuento es requerido");
            return response;
        }

        validateStrVar = StringsUtils.validateVariables(discount.getDescription(), false, "Descripción");
        if (!((Boolean) validateStrVar.get("isValid"))) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", (String) validateStrVar.get("message"));
            return response;
        }

        if (discount.getValidFrom() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Valor de valido desde es requerido");
            return response;
        }

        if (discount.getValidUntil() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Valor de valido hasta es requerido");
            return response;
        }

        // Only null is rejected. An empty place collection passes and yields a discount with no
        // places.
        if (discount.getPlace() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Sucursal es requerido");
            return response;
        }

        User owner = myUserDetailsService.getOwner();

        Discount _discount = new Discount();
        _discount.setUuid(discountUuid);
        _discount.setDateCreated(LocalDateTime.now());
        _discount.setDiscountValue(discount.getDiscountValue());
        _discount.setDiscountType(discount.getDiscountType());
        _discount.setValidFrom(discount.getValidFrom());
        _discount.setValidUntil(discount.getValidUntil());
        _discount.setOwner(owner);
        _discount.setDelete(Boolean.FALSE);
        _discount.setDescription(discount.getDescription());
        _discount.setEnterprise(enterprise);

        for (Place place : discount.getPlace()) {
            Place _place = placeService.get(place.getUuid().toString()).orElse(null);
            _discount.getPlace().add(_place);
        }

        _discount = save(_discount);
        response.put("isValid", Boolean.TRUE);

        return response;
    }

    @Override
    public Map<String, Object> validateRequirementBenefitDiscount(RequirementBenefithDiscount discount, Enterprise enterprise, Boolean isUpdate) {
        Map<String, Object> response = new HashMap<>();

        if (isUpdate) {
            UUID discountUuid = discount.getUuid();

            if (discountUuid == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Id de descuento es requerido");
                return response;
            }

            Map<String, Object> validateStrVar = StringsUtils.validateVariables(discountUuid.toString(), true, "Id de descuento");
            if (!((Boolean) validateStrVar.get("isValid"))) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", (String) validateStrVar.get("message"));
                return response;
            }

            Discount _discount = get(discountUuid.toString()).orElse(null);
            if (_discount == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", String.format("No se encuentra registrado un descuento con el Id %s", discountUuid.toString()));
                return response;
            }

        }

        response = StringsUtils.validateVariables(discount.getDescription(), false, "Descripción");
        if (!((Boolean) response.get("isValid"))) {
            return response;
        }

        if (discount.getMaximunDiscountAmount() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Monto máximo es requerido");
            return response;
        }

        if (discount.getMinimunOrderValue() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Valor mínimo es requerido");
            return response;
        }

        if (discount.getMaxUsePerOp() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Uso máximo por operación es requerido");
            return response;
        }

        if (discount.getMaxBenefithItems() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Máximo de beneficio es requerido");
            return response;
        }

        if (discount.getMinBenefithtItems() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Mínimo de beneficio es requerido");
            return response;
        }

        if (discount.getValidFrom() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Valor de valido desde es requerido");
            return response;
        }

        if (discount.getValidUntil() == null) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Valor de valido hasta es requerido");
            return response;
        }

        // Children are always checked with isUpdate FALSE, even during an update, so new
        // requirements or benefits without ids are accepted.
        response = this.validateRequirementDiscount(discount.getRelatedRequeriments(), enterprise, false);
        if (!((Boolean) response.get("isValid"))) {
            return response;
        }

        response = this.validateBenefitDiscount(discount.getRelatedBenefits(), enterprise, false);
        if (!((Boolean) response.get("isValid"))) {
            return response;
        }

        // At least one applicability is required, and each needs a day of week and both hours.
        // Without them the date filters used by the lookup queries could never match this
        // discount.
        if (discount.getApplicabilitys() == null || (discount.getApplicabilitys().size() < 1)) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "La aplicabilidad es requerida");
            return response;
        }

        for (DiscountApplicability applicability : discount.getApplicabilitys()) {

            if (applicability == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Aplicabilidad es requerida");
                return response;
            }

            if (applicability.getDayOfWeek() == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Día de la semana es requerida");
                return response;
            }

            if (applicability.getFromHour() == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Hora de inicio es requerida");
                return response;
            }

            if (applicability.getUntilHour() == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Hora de fin es requerida");
                return response;
            }
        }

        // At least one place is required, and each must be non-null and pass
        // placeService.validatePlace.
        if (discount.getPlace() == null || (discount.getPlace().size() < 1)) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", "Sucursales on requeridas");
            return response;
        }

        for (Place place : discount.getPlace()) {

            if (place == null) {
                response.put("isValid", Boolean.FALSE);
                response.put("message", "Sucursal es requerido");
                return response;
            }

            response = this.placeService.validatePlace(place, true);
            if (!((Boolean) response.get("isValid"))) {
                return response;
            }
        }

        response.put("isValid", Boolean.TRUE);
        return response;
    }

    @Transactional
    @Override
    public Map<String, Object> updateRequirementBenefitDiscount(RequirementBenefithDiscount discount, Enterprise enterprise) {
        Map<String, Object> response = new HashMap<>();

        response = this.validateRequirementBenefitDiscount(discount, enterprise, true);
        if (!((Boolean) response.get("isValid"))) {
            return response;
        }

        // The cast assumes the UUID belongs to a requirement-benefit discount. Any other subtype
        // throws ClassCastException.
        RequirementBenefithDiscount _discount = (RequirementBenefithDiscount) this.getForUpdate(discount.getUuid());
        if (_discount.getEnterprise() == null || !enterprise.getUuid().equals(_discount.getEnterprise().getUuid())) {
            response.put("isValid", Boolean.FALSE);
            response.put("message", String.format("No se encuentra registrado un descuento con el Id %s", discount.getUuid().toString()));
            return response;
        }

        _discount.setDescription(discount.getDescription());
        _discount.setMaximunDiscountAmount(discount.getMaximunDiscountAmount());
        _discount.setMinimunOrderValue(discount.getMinimunOrderValue());
        _discount.setMaxUsePerOp(discount.getMaxUsePerOp());
        _discount.setMaxBenefithItems(discount.getMaxBenefithItems());
        _discount.setMinBenefithtItems(discount.getMinBenefithtItems());
        _discount.setValidFrom(discount.getValidFrom());
        _discount.setValidUntil(discount.getValidUntil());
        // The request's delete value is copied as is, so an update can also soft-delete or restore
        // the parent.
        _discount.setDelete(discount.getDelete());

        User owner = myUserDetailsService.getOwner();
        LocalDateTime createdOn = LocalDateTime.now();

        for (RequirementDiscount requirement : discount.getRelatedRequeriments()) {
            RequirementDiscount _requirement = null;

            // An existing requirement is reused only when the id resolves to a RequirementDiscount
            // whose parent is this discount. An id belonging to another discount's child, or to
            // another subtype, falls through and creates a new child instead of moving that row.
            if (requirement.getUuid() != null) {
                Discount _found = this.get(requirement.getUuid().toString()).orElse(null);
                if (_found instanceof RequirementDiscount && ((RequirementDiscount) _found).getParentDiscount() != null
                        && _discount.getUuid().equals(((RequirementDiscount) _found).getParentDiscount().getUuid())) {
                    _requirement = (RequirementDiscount) _found;
                }
            }

            // New children get a fresh UUID rather than the requested one and are attached to the
            // parent. Children missing from the request are left untouched, not removed.
            if (_requirement == null) {
                _requirement = new RequirementDiscount();
                _requirement.setUuid(UUID.randomUUID());
                _requirement.setParentDiscount(_discount);
                _requirement.setOwner(owner);
                _requirement.setDelete(Boolean.FALSE);
                _requirement.setDateCreated(createdOn);

                _discount.addRelatedRequeriment(_requirement);
            }

            // Runs for reused and new children alike, so the FALSE default set above is replaced
            // by the request's value, which also lets a request soft-delete a single child.
            _requirement.setDelete(requirement.getDelete());
            _requirement.setDescription(requirement.getDescription());

            if (requirement.getPresentation() != null) {
                Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(requirement.getPresentation().getUuid(), enterprise);
                _requirement.setPresentation(presentation);
            }

            if (requirement.getCategory() != null) {
                ItemCategory category = itemCategoryService.get(requirement.getCategory().getUuid().toString(), enterprise).orElse(null);
                _requirement.setCategory(category);
            }
        }

        for (BenefitDiscount benefit : discount.getRelatedBenefits()) {

            BenefitDiscount _benefit = null;

            // Benefits follow the same matching rule as requirements: reuse only a BenefitDiscount
            // already parented by this discount, otherwise create and attach a new one.
            if (benefit.getUuid() != null) {
                Discount _found = this.get(benefit.getUuid().toString()).orElse(null);
                if (_found instanceof BenefitDiscount && ((BenefitDiscount) _found).getParentDiscount() != null
                        && _discount.getUuid().equals(((BenefitDiscount) _found).getParentDiscount().getUuid())) {
                    _benefit = (BenefitDiscount) _found;
                }
            }

            if (_benefit == null) {
                _benefit = new BenefitDiscount();
                _benefit.setUuid(UUID.randomUUID());
                _benefit.setParentDiscount(_discount);
                _benefit.setOwner(owner);
                _benefit.setDelete(Boolean.FALSE);
                _benefit.setDateCreated(createdOn);

                _discount.addRelatedBenefit(_benefit);
            }

            _benefit.setDelete(benefit.getDelete());
            _benefit.setDiscountType(benefit.getDiscountType());
            _benefit.setDiscountValue(benefit.getDiscountValue());
            _benefit.setDescription(benefit.getDescription());

            if (benefit.getPresentation() != null) {
                Presentation presentation = presentationService.getPresentationByUuidAndEnterprise(benefit.getPresentation().getUuid(), enterprise);
                _benefit.setPresentation(presentation);
            }

            if (benefit.getCategory() != null) {
                ItemCategory category = itemCategoryService.get(benefit.getCategory().getUuid().toString(), enterprise).orElse(null);
                _benefit.setCategory(category);
            }
        }

        // Applicabilities are rebuilt from the request on every update, and each one gets a new
        // UUID even when it is unchanged.
        _discount.getApplicabilitys().clear();

        for (DiscountApplicability applicability : discount.getApplicabilitys()) {
            DiscountApplicability _applicability = new DiscountApplicability();
            _applicability.setUuid(UUID.randomUUID());
            _applicability.setDayOfWeek(applicability.getDayOfWeek());
            _applicability.setFromHour(applicability.getFromHour());
            _applicability.setUntilHour(applicability.getUntilHour());
            _applicability.setDiscount(_discount);

            _discount.addApplicability(_applicability);
        }

        // Places are also replaced. The collection is cleared and each requested UUID is reloaded,
        // adding null when the lookup finds no place.
        _discount.getPlace().clear();

        for (Place place : discount.getPlace()) {
            Place _place = placeService.get(place.getUuid().toString()).orElse(null);
            _discount.getPlace().add(_place);
        }

        _discount = (RequirementBenefithDiscount) save(_discount);
        response.put("isValid", Boolean.TRUE);
        response.put("discount", _discount);
        return response;
    }

    @Transactional
    @Override
    public Map<String, Object> deleteDiscount(Discount discount) {
        Map<String, Object> response = new HashMap<>();

        RequirementBenefithDiscount _discount = (RequirementBenefithDiscount) this.getForUpdate(discount.getUuid());
        _discount.setDelete(!_discount.getDelete());

        for (RequirementDiscount requirement : _discount.getRelatedRequeriments()) {
            requirement.setDelete(!requirement.getDelete());
        }

        for (BenefitDiscount benefit : _discount.getRelatedBenefits()) {
            benefit.setDelete(!benefit.getDelete());
        }

        _discount = (RequirementBenefithDiscount) save(_discount);
        response.put("discount", _discount);
        response.put("isValid", Boolean.TRUE);

        return response;
    }

    @Override
    public Discount getForUpdate(UUID uuid) {
        return this.discountRepository.getForUpdateByUuid(uuid);
    }

    @Override
    public RequirementBenefithDiscount getHidrated(UUID uuid) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(RequirementBenefithDiscount.class)
                .add(Restrictions.eq("uuid", uuid))
                .setMaxResults(1);

        Criteria crit2 = session.createCriteria(RequirementDiscount.class)
                .add(Restrictions.eq("parentDiscount.uuid", uuid));

        Criteria crit3 = session.createCriteria(BenefitDiscount.class)
                .add(Restrictions.eq("parentDiscount.uuid", uuid));

        RequirementBenefithDiscount discount = (RequirementBenefithDiscount) criteria.uniqueResult();
        discount.setRelatedBenefits(crit3.list());
        discount.setRelatedRequeriments(crit2.list());

        return discount;
    }

    @Transactional
    @Override
    public Collection<Discount> getDiscountParent(Discount discount) {
        DiscountDTO discountDTO = new DiscountDTO().withOwner(this.getOwner());

        Session session = entityManager.unwrap(Session.class);
        Criteria crit = this.buildCriteriaFromDTO(discountDTO, session);
        crit.createAlias("relatedDiscounts", "relatedDiscounts");
        crit.add(Restrictions.eq("relatedDiscounts.uuid", discount.getUuid()));
        Collection<Discount> discounts = crit.list();
        return discounts;
    }

    @Override
    public PagePos<Map<String, Object>> getDiscountsPaginated(int pageNumber, int pageSize, Map<String, Object> filters, Enterprise enterprise) {

        Session session = entityManager.unwrap(Session.class);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("description").as("description"))
                .add(Projections.property("delete").as("delete"))
                .add(Projections.property("maxUsePerOp").as("maxUsePerOp"))
                .add(Projections.property("validFrom").as("validFrom"))
                .add(Projections.property("validUntil").as("validUntil"));

        Criteria criteria = session.createCriteria(RequirementBenefithDiscount.class)
                .createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("enterprise.uuid", enterprise.getUuid()));

        if (filters.containsKey("description")) {
            String description = (String) filters.get("description");
            if (StringUtils.isNotEmpty(description)) {
                criteria.add(Restrictions.ilike("description", description, MatchMode.ANYWHERE));
            }
        }

        // The count runs on the same criteria and filters before paging and field projection are
        // applied, so it reflects every matching row.
        Long count = (Long) criteria.setProjection(Projections.rowCount())
                .uniqueResult();

        Long numPages;
        // Ceiling division. 25 rows at size 10 give 2 + 1 = 3 pages, 30 rows give exactly 3, and 0
        // rows give 0.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }

        int initPage = pageNumber * pageSize;

        // The row-count projection is cleared before the field projection is set. setProjection
        // also resets the result transformer, so ALIAS_TO_ENTITY_MAP has to be set after it.
        criteria.setProjection(null);

        criteria.setProjection(projections);

        criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

        criteria.addOrder(Order.desc("dateCreated"));

        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);

        // Only a non-zero count runs the page query. Otherwise an empty page is returned with zero
        // totals.
        if (count != 0) {
            PagePos<Map<String, Object>> page = new PagePos<>();

            List<Map<String, Object>> results = criteria.list();

            // One extra query per row fetches that discount's applicability weekdays. They are
            // stored under "days" as a list of maps, each with a single "dayOfWeek" entry. Reusing
            // the criteria variable is harmless because the page rows are already loaded.
            for (Map<String, Object> discount : results) {
                UUID uuid = (UUID) discount.get("uuid");

                List<Map<String, Object>> applicabilitys = new ArrayList<>();
                projections = Projections.projectionList()
                        .add(Projections.property("dayOfWeek").as("dayOfWeek"));

                criteria = session.createCriteria(DiscountApplicability.class)
                        .createAlias("discount", "discount", JoinType.LEFT_OUTER_JOIN)
                        .add(Restrictions.eq("discount.uuid", uuid))
                        .setProjection(projections)
                        .setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
                applicabilitys = criteria.list();
                discount.put("days", applicabilitys);
            }

            page.setRequest(results);
            page.setTotalItems(count);
            page.setTotalPages(numPages);

            return page;
        }

        // Reached only when no discount matches the filter. totalItems and totalPages are then
        // both zero.
        PagePos<Map<String, Object>> page = new PagePos<>();
        page.setRequest(new ArrayList<>(0));
        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    @Override
    public Discount saveObjectFromMessage(Discount entity) {

        return this.discountRepository.save(entity);
    }

}
