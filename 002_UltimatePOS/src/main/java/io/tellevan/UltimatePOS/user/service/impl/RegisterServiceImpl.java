/*
 * Wraps a Spring Data repository for basic register storage and adds Hibernate Criteria queries
 * that check place membership, page registers per enterprise and list registers per place. The
 * register bound to this installation comes from the io.tellevan.pos.registeruuid property, and
 * getCurrentRegister reads it. Criteria methods unwrap the JPA EntityManager to a Hibernate
 * Session and run inside a transaction. Every string id is parsed with UUID.fromString, so a
 * malformed id throws IllegalArgumentException before any query runs.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.repository.RegisterRepository;
import io.tellevan.UltimatePOS.user.service.RegisterService;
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

/**
 * Implementación del contrato RegisterService
 *
 * @see RegisterService
 */
@Service
public class RegisterServiceImpl extends BaseServiceImpl implements RegisterService {
	private EntityManager entityManager;
	private RegisterRepository registerRepository;
	/**
	 * The empty default after the colon leaves this field as an empty string, not null, when the
	 * property is absent.
	 */
	@Value("${io.tellevan.pos.registeruuid:}")
	private String registeruuid;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setRegisterRepository(RegisterRepository registerRepository) {
		this.registerRepository = registerRepository;
	}

	@Override
	public Register save(Register register) {
		return registerRepository.save(register);
	}

	@Override
	public void delete(String registerId) {
		registerRepository.deleteById(UUID.fromString(registerId));
	}

	@Override
	public Optional<Register> getRegister(String registerId) {
		return registerRepository.findById(UUID.fromString(registerId));
	}

	@Override
	public Iterable<Register> getAll() {
		return registerRepository.findAll();
	}

	@Override
	public Register update(Register register) {
		return registerRepository.save(register);
	}

	@Override
	@Transactional
	public Optional<Register> getCurrentRegister() {
		// An empty setting means this installation has no register, so no lookup is attempted.
		if ("".equals(registeruuid)) {
			return Optional.empty();
		}
		Optional<Register> register = registerRepository.findById(UUID.fromString(registeruuid));
		// Reading the place name while the transaction is still open makes Hibernate load the
		// place if it is mapped lazily, so callers can use it afterwards.
		register.ifPresent(r -> r.getPlace().getName());
		return register;
	}

	@Override
	public Optional<Register> get(String id) {
		return getRegister(id);
	}

	@Override
	@Transactional
	public boolean exist(String uuid) {
		return registerRepository.existsById(UUID.fromString(uuid));
	}

	@Override
	@Transactional
	public boolean pertain(String uuidRegister, String uuidPlace) {
		// Joins the register to its place and selects only the register uuid into a Register bean;
		// uniqueResult yields null when that register is not attached to that place.
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Register.class);
		criteria.createAlias("place", "place");
		criteria.add(Restrictions.eq("uuid", UUID.fromString(uuidRegister)));
		criteria.add(Restrictions.eq("place.uuid", UUID.fromString(uuidPlace)));
		criteria.setProjection(Projections.property("uuid").as("uuid"))
				.setResultTransformer(new AliasToBeanResultTransformer(Register.class));
		Register register = (Register) criteria.uniqueResult();
		if (register == null) {
			return false;
		}
		return true;
	}

	@Override
	@Transactional
	public PagePos<Map<?, ?>> findAll(Enterprise enterprise, int pageSize, int pageNumber, Map<String, Object> filters) {
		getOwner();
		Session session = entityManager.unwrap(Session.class);

		// Each result row becomes a map with the keys uuid, name, placeName and placeDirection.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("name").as("name"))
				.add(Projections.property("place.name").as("placeName"))
				.add(Projections.property("place.direction").as("placeDirection"));
		Criteria crit = session.createCriteria(Register.class)
				.setProjection(projections)
				.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("place.enterprise", enterprise))
				.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		// The name filter matches case-insensitively anywhere in the name, so "ba" matches "Main
		// Bar"; an empty or missing value adds no restriction.
		if(!StringUtils.isEmpty((String)filters.get("name")))
		crit.add(Restrictions.ilike("name", (String)filters.get("name"), MatchMode.ANYWHERE));

		String placeUUId=(String)filters.get("place");
		if(!StringUtils.isEmpty(placeUUId))
			crit.add(Restrictions.eq("place.uuid",UUID.fromString(placeUUId)));

		// The row-count projection turns the same criteria into a count query that honours every
		// filter added above.
		Long count = (Long) crit.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;
		// Rounds up, so 45 rows at pageSize 10 give 4 full pages plus one, 5 pages; pageSize must
		// be non-zero or the modulo throws.
		if (count % pageSize == 0) {
			numPages = (count / pageSize);
		} else {
			numPages = (count / pageSize) + 1;
		}
		// pageNumber is zero-based, so pageNumber 2 with pageSize 10 starts at row 20.
		int initPage = pageNumber * pageSize;

		// Setting a projection resets the result transformer in Hibernate, so the map transformer
		// has to be set again after it.
		crit.setProjection(null);
		crit.setProjection(projections);
		crit.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
		// The newest registers come first, by their audit creation time.
		crit.addOrder(org.hibernate.criterion.Order.desc("audit.createdOn"));
		crit.setFirstResult(initPage);
		crit.setMaxResults(pageSize);

		// With no rows the list query is skipped, and the page holds an empty list with zero items
		// and zero pages.
		if (count != 0) {
			PagePos<Map<?, ?>> page = new PagePos<>();
			List<Map<?, ?>> results = crit.list();
			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		} else {
			PagePos<Map<?, ?>> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	@Transactional
	public List<Register> findAllforPlace(Place place) {
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Register.class);
		// Keeps every register whose place equals the given entity, compared by its identifier.
		criteria.createAlias("place", "place");
		criteria.add(Restrictions.eq("place", place));
		return criteria.list();
	}

	@Override
	public Register saveObjectFromMessage(Register entity) {
		return registerRepository.save(entity);
	}

}
