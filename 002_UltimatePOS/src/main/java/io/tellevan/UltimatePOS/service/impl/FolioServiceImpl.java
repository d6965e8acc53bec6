/*
 * Keeps per-place or per-enterprise folio counters and turns them into formatted document numbers.
 * Plain create, read, update and delete calls go straight to FolioRepository. The consume and
 * reset methods run in a transaction. They unwrap the EntityManager into a Hibernate Session and
 * lock the counter row with PESSIMISTIC_WRITE, then read, change, save and flush it.
 * consumeFolioStamp adds a yyMMdd date part. For a date other than today, it takes the number from
 * a count of that day's invoices instead of the stored counter.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Folio;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.repository.FolioRepository;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolioServiceImpl extends BaseServiceImpl implements FolioService {

    /**
     * Set through setter injection; every read and write of Folio entities goes through it.
     */
    private FolioRepository folioRepository;

    /**
     * Used only to unwrap a Hibernate Session, which offers Criteria queries with lock modes.
     */
    private EntityManager em;

    @Autowired
    public void setFolioRepository(FolioRepository folioRepository) {
        this.folioRepository = folioRepository;
    }

    @Autowired
    public void setEm(EntityManager em) {
        this.em = em;
    }

    @Override
    public Folio save(Folio folio) {
        // A null owner is filled from BaseServiceImpl's getOwner(); an owner already set is kept.
        if (folio.getOwner() == null)
            folio.setOwner(getOwner());
        return folioRepository.save(folio);
    }

    @Override
    public void delete(String folioId) {
        // UUID.fromString throws IllegalArgumentException when the id is not in UUID form.
        folioRepository.deleteById(UUID.fromString(folioId));
    }

    @Override
    public Folio getFolio(Place place, TypeFolio type) {
        // Gives null, not an empty Optional, when no folio matches the place and type.
        return folioRepository.findByPlaceAndType(place, type).orElse(null);
    }

    /**
     * Returns null when no folio exists; otherwise returns the value held before the increment.
     */
    @Transactional
    @Override
    public String consumeFolio(Place place, TypeFolio type) {
        final Session session = em.unwrap(Session.class);
        Criteria crit = session.createCriteria(Folio.class);
        // The write lock lasts until the transaction ends, so two concurrent callers for the same
        // place and type cannot read the same value.
        crit.add(Restrictions.eq("place", place))
                .add(Restrictions.eq("type", type))
                .setLockMode(LockMode.PESSIMISTIC_WRITE);

        // uniqueResult throws if more than one folio matches the place and type.
        final Folio folio = (Folio) crit.uniqueResult();
        if (folio == null) {
            return null;
        }

        // Place code "A1" with folio 42 gives "A1-000042"; %06d pads to six digits, and larger
        // values print in full.
        String strFolio = String.format("%s-%06d", folio.getPlaceCode(), folio.getFolio());
        folio.incrementFolio();
        folioRepository.save(folio);
        // Flushing writes the increment while the row lock is still held.
        session.flush();
        return strFolio;
    }

    @Override
    public Iterable<Folio> getAll() {
        return folioRepository.findAll();
    }

    @Override
    public Folio update(Folio folio) {
        return folioRepository.save(folio);
    }

    /**
     * Returns null when no folio exists; the number combines the place code, a six-digit date and
     * a six-digit sequence.
     */
    @Transactional
    @Override
    public String consumeFolioStamp(Place place, TypeFolio type, LocalDateTime date) {
        final Session session = em.unwrap(Session.class);
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyMMdd");
        final String strDate = date.format(dtf);
        // Uses the system default time zone; only the formatted day is compared with the requested
        // date.
        final LocalDateTime now = LocalDateTime.now();
        final String nowDate = now.format(dtf);
        String placeCode = "";
        int next = 0;
        Folio folio = null;
        Criteria criteria = session.createCriteria(Folio.class);
        criteria.add(Restrictions.eq("place", place)).add(Restrictions.eq("type", type)).setLockMode(LockMode.PESSIMISTIC_WRITE);

        folio = (Folio) criteria.uniqueResult();
        if (folio == null) {
            return null;
        }
        placeCode = folio.getPlaceCode();

        // Only invoices in these four statuses count toward a past day's sequence.
        List<OperationStatus> statuses = new ArrayList<>();
        statuses.add(OperationStatus.STAMPED);
        statuses.add(OperationStatus.CREATE);
        statuses.add(OperationStatus.STAMPED_ERROR);
        statuses.add(OperationStatus.STAMPED_CANCEL);
        // When the requested date is today, the stored counter gives the sequence.
        if (strDate.equals(nowDate)) {
            next = folio.getFolio();
        } else {
            // For another day, the number follows the count of that day's invoices
            if (type.equals(TypeFolio.SINGLE_INVOICE)) {
                // Counts PUE invoices whose joined referencesFrom record belongs to the place and
                // was created within the requested day. Both bounds are strict, so a time of
                // exactly LocalTime.MIN or LocalTime.MAX is left out.
                criteria = session.createCriteria(Invoice.class)
                        .createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
                        .createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
                        .add(Restrictions.eq("referencesFrom.place", place))
                        .add(Restrictions.eq("invoiceType", InvoiceType.PUE))
                        .add(Restrictions.in("status", statuses))
                        .add(Restrictions.isNotNull("referencesFrom"))
                        .add(Restrictions.gt("referencesFrom.audit.createdOn", LocalDateTime.of(date.toLocalDate(), LocalTime.MIN)))
                        .add(Restrictions.lt("referencesFrom.audit.createdOn", LocalDateTime.of(date.toLocalDate(), LocalTime.MAX)));
                Long num = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
                // Four matching invoices give next = 5.
                next = num.intValue() + 1;
            } else if (type.equals(TypeFolio.PPD_SINGLE_INVOICE)) {
                // Same count as the PUE branch, but for PPD invoices.
                criteria = session.createCriteria(Invoice.class)
                        .createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN)
                        .createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN)
                        .add(Restrictions.eq("referencesFrom.place", place))
                        .add(Restrictions.eq("invoiceType", InvoiceType.PPD))
                        .add(Restrictions.in("status", statuses))
                        .add(Restrictions.isNotNull("referencesFrom"))
                        .add(Restrictions.gt("referencesFrom.audit.createdOn", LocalDateTime.of(date.toLocalDate(), LocalTime.MIN)))
                        .add(Restrictions.lt("referencesFrom.audit.createdOn", LocalDateTime.of(date.toLocalDate(), LocalTime.MAX)));
                Long num = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
                next = num.intValue() + 1;
            } else if (type.equals(TypeFolio.GLOBAL_INVOICE)) {
                    // Global invoices are counted by their own place and audit.createdOn, with no
                    // join through referencesFrom.
                    criteria = session.createCriteria(Invoice.class)
                            .createAlias("place", "place")
                            .add(Restrictions.in("status", statuses))
                            .add(Restrictions.eq("place", place))
                            .add(Restrictions.gt("audit.createdOn", LocalDateTime.of(date.toLocalDate(), LocalTime.MIN)))
                            .add(Restrictions.lt("audit.createdOn", LocalDateTime.of(date.toLocalDate(), LocalTime.MAX)));
                Long num = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
                next = num.intValue() + 1;
            }
        }
        // For any other type on a past day, next stays 0 and the number ends in "000000".
        String strFolio = String.format("%s-%s%06d", placeCode, strDate, next);
        // The stored counter advances on every call, including calls whose sequence came from an
        // invoice count.
        folio.incrementFolio();
        folioRepository.save(folio);
        session.flush();
        return strFolio;
    }

    /**
     * Returns FALSE when no folio exists; otherwise calls resetFolio under the same row lock and
     * returns TRUE.
     */
    @Transactional
    @Override
    public Boolean reset(Place place, TypeFolio type) {
        final Session session = em.unwrap(Session.class);
        Criteria crit = session.createCriteria(Folio.class);
        crit.add(Restrictions.eq("place", place))
                .add(Restrictions.eq("type", type))
                .setLockMode(LockMode.PESSIMISTIC_WRITE);

        final Folio folio = (Folio) crit.uniqueResult();
        if (folio == null) {
            return Boolean.FALSE;
        }
        folio.resetFolio();
        folioRepository.save(folio);
        session.flush();
        return Boolean.TRUE;
    }

    @Override
    public Iterable<Folio> getAll(Place place) {
        // Returns every folio of the place, for any type.
        return folioRepository.findByPlace(place);
    }

    @Override
    public boolean existByCode(String code) {
        // Only folios of the current owner are checked, so two owners may share a place code.
        return folioRepository.existsByOwnerAndPlaceCode(getOwner(), code);
    }

    @Override
    public Folio saveObjectFromMessage(Folio entity) {
        // Saves the entity as received; unlike save, it does not fill in a missing owner.
        return folioRepository.save(entity);
    }

    @Override
    public Optional<Folio> get(String id) {
        // Empty Optional when no folio has the id; a malformed id throws before the lookup.
        return folioRepository.findById(UUID.fromString(id));
    }

    /**
     * Works like consumeFolio but finds the folio by enterprise instead of place; the result still
     * starts with the folio's place code.
     */
    @Transactional
    @Override
    public String consumeFolioWith(Enterprise enterprise, TypeFolio type) {
        final Session session = em.unwrap(Session.class);
        Criteria crit = session.createCriteria(Folio.class);
        crit.add(Restrictions.eq("enterprise", enterprise))
                .add(Restrictions.eq("type", type))
                .setLockMode(LockMode.PESSIMISTIC_WRITE);
        final Folio folio = (Folio) crit.uniqueResult();
        if (folio == null) {
            return null;
        }

        String strFolio = String.format("%s-%06d", folio.getPlaceCode(), folio.getFolio());
        folio.incrementFolio();
        folioRepository.save(folio);
        // Flushing writes the increment before the caller gets the number.
        session.flush();
        return strFolio;

    }

}
