/*
 * Reads and writes configuration rows, each a code with a string value scoped to an enterprise, a
 * place or a register. Single rows come from repository lookups by scope and code. Projections
 * into DTOs use Hibernate Criteria, and printer areas use one native SQL query. Boolean settings
 * are stored as strings and parsed here, and the boolean getters default to false when a setting
 * is missing.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.domain.config.PrinterConfig;
import io.tellevan.UltimatePOS.domain.config.PrinterConfigDTO;
import io.tellevan.UltimatePOS.domain.config.PrinterTag;
import io.tellevan.UltimatePOS.domain.dto.ConfigDTO;
import io.tellevan.UltimatePOS.repository.ConfigRepository;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl extends BaseServiceImpl implements ConfigService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServiceImpl.class.getName());

	/**
	 * String forms compared against stored values in getVerifyStockConfiguration; the comparison
	 * is case-sensitive.
	 */
	private static final String TRUE = "true";

	private static final String FALSE = "false";

	private ConfigRepository configRepository;

	private EntityManager entityManager;

	/**
	 * Config code looked up at place level to decide whether stock is verified.
	 */
	private static final String VERIFYSTOCK ="VERIFYSTOCK";

	/**
	 * Taken from the application property and false when the property is not set.
	 */
	@Value("${io.tellevan.pos.allowEnterpriseAsThirdPartie:false}")
	private Boolean allowEnterpriseAsThirdPartie;
	
	@Autowired
	public void setConfigRepository(ConfigRepository configRepository) {
		this.configRepository = configRepository;
	}

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public PagePos<Config> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		return null;
	}

	@Override
	public Optional<Config> get(String id) {
		return null;
	}

	@Override
	public Iterable<Config> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {
		configRepository.deleteById(UUID.fromString(id));
	}

	@Override
	public Config save(Config entity) {
		// A new row gets its uuid before saving, as the other services in this package do.
		if (entity.getUuid() == null) {
			entity.setUuid(UUID.randomUUID());
		}
		return configRepository.save(entity);
	}

	/**
	 * The three overloads pick the scope from the argument's type: register, place or enterprise,
	 * each combined with the code.
	 */
	@Override
	public Config getConfiguration(Register register, String code) {
		return configRepository.findByRegisterAndCode(register, code);
	}

	@Override
	public Config getConfiguration(Place place, String code) {
		return configRepository.findByPlaceAndCode(place, code);
	}

	@Override
	public Config getConfiguration(Enterprise enterprise, String code) {
		return configRepository.findByEnterpriseAndCode(enterprise, code);
	}

	@SuppressWarnings("unchecked")
	@Transactional
	@Override
	public List<ConfigDTO> getEmailConfiguration(UUID enterpriseUuid) {
		// Email settings are the enterprise rows whose code starts with "mail.", since
		// MatchMode.START adds only a trailing wildcard.
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("code").as("code"))
				.add(Projections.property("value").as("value"));
		Criteria criteria = session.createCriteria(Config.class)
				.createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("enterprise.uuid", enterpriseUuid))
				.add(Restrictions.like("code", "mail.", MatchMode.START)).setProjection(projections)
				.setResultTransformer(new AliasToBeanResultTransformer(ConfigDTO.class));
		List<ConfigDTO> emailProperties = criteria.list();
		// Returns null instead of an empty list when nothing matches, so callers must check for
		// null.
		if (emailProperties != null && emailProperties.size() > 0) {
			return emailProperties;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ConfigDTO> getEnterpriseConfiguration(UUID enterpriseUuid) {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("code").as("code"))
				.add(Projections.property("value").as("value"));
		// Enterprise-wide settings only: rows tied to a place or register are left out by the
		// isNull restrictions.
		Criteria criteria = session.createCriteria(Config.class)
				.createAlias("enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("enterprise.uuid", enterpriseUuid)).add(Restrictions.isNull("place"))
				.add(Restrictions.isNull("register")).setProjection(projections)
				.setResultTransformer(new AliasToBeanResultTransformer(ConfigDTO.class));
		List<ConfigDTO> configurations = criteria.list();
		// Keeps the result non-null for callers.
		if (configurations == null) {
			return Collections.emptyList();
		}
		return configurations;
	}

	@Transactional
	@SuppressWarnings("unchecked")
	@Override
	public PagePos<PrinterConfigDTO> getPrinterConfig(Register register) {
		Session s = entityManager.unwrap(Session.class);
		// Native SQL: every impression area in the enterprise's catalog (relationship rows with
		// dtype ImpressionAreaCatalog) is left-joined to this place's AREA configs, whose code
		// holds an area uuid. An area with no config still appears, with value 'SIN DEFINIR' and
		// the area uuid as identifier. The casts to varchar make each scalar map to a String field
		// of PrinterConfigDTO.
		List<PrinterConfigDTO> result = s.createSQLQuery(
				"select cast(config.uuid as varchar) as uuid, coalesce(config.value, cast('SIN DEFINIR' as varchar) ) as value, "
						+ "area.pos_imp_area_name as code, coalesce(config.code, cast(area.uuid as varchar)) as identifier "
						+ "from tblpos_impresion_area as area inner join tbl_abstract_relationship as catalogs "
						+ "on (catalogs.ar_abstract_entity_uuid_uuid  = area.uuid and dtype = 'ImpressionAreaCatalog' and ar_enterprise_uuid_uuid = :enterpriseId) "
						+ "left join (select * from pos_config where place_uuid = :placeId and tag ='AREA') as config "
						+ "on (cast(config.code as uuid) = area.uuid);")
				.setParameter("enterpriseId", register.getPlace().getEnterprise().getUuid())
				.setParameter("placeId", register.getPlace().getUuid()).addScalar("uuid").addScalar("value")
				.addScalar("code").addScalar("identifier")
				.setResultTransformer(Transformers.aliasToBean(PrinterConfigDTO.class)).getResultList();
		// Every matching row is returned in one page. totalItems is the list size and totalPages
		// is left unset.
		PagePos<PrinterConfigDTO> page = new PagePos<>();
		page.setTotalItems((long) result.size());
		page.setRequest(result);
		return page;
	}

	@SuppressWarnings("unchecked")
	@Transactional
	@Override
	public PagePos<PrinterConfig> getAreasConfig(Place place) {
		Session session = entityManager.unwrap(Session.class);
		// The returned PrinterConfig objects are projections with only code and value filled in,
		// not managed entities.
		ProjectionList projections = Projections.projectionList().add(Projections.property("code"), "code")
				.add(Projections.property("value"), "value");
		Criteria criteria = session.createCriteria(PrinterConfig.class)
				.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN).setProjection(projections)
				.add(Restrictions.eq("tag", PrinterTag.AREA)).add(Restrictions.eq("place", place))
				.setResultTransformer(Transformers.aliasToBean(PrinterConfig.class));
		List<PrinterConfig> priterList = criteria.list();
		PagePos<PrinterConfig> page = new PagePos<>();
		page.setTotalItems(new Long(priterList.size()));
		page.setRequest(priterList);
		return page;
	}

	@Override
	public Config getEnterpriseConfigurationAndCode(Enterprise enterprise, String code) {
		return configRepository.findByEnterpriseAndCode(enterprise, code);
	}

	@Override
	public String getValueOfConfig(Register register, String code) {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("value"));
		// setMaxResults(1) keeps uniqueResult from failing when a register has duplicate codes;
		// with no ordering, which duplicate wins is not fixed. The result is null when no row
		// exists.
		Criteria criteria = session.createCriteria(Config.class).add(Restrictions.eq("register", register))
				.add(Restrictions.eq("code", code)).setProjection(projections).setMaxResults(1)
				.setResultTransformer(Criteria.PROJECTION);
		String value = (String) criteria.uniqueResult();
		return value;
	}

	@Override
	public Boolean getAllowEnterpriseAsThirdPartie() {
		return allowEnterpriseAsThirdPartie;
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}
	@Override
	public Boolean getVerifyStockConfiguration(Place place) {
		// Resolution: no row gives false, an empty value gives false, and any value other than
		// exactly "true" or "false" is logged and gives false. For example "TRUE" fails the
		// case-sensitive check and yields false.
		Config configStock = this.getConfiguration(place, VERIFYSTOCK);
		if (configStock != null) {
			if (!StringUtils.isEmpty(configStock.getValue())) {
				if (!configStock.getValue().equals(TRUE) && !configStock.getValue().equals(FALSE)) {
					LOGGER.info("Exist verifyStock configuration set = " + configStock.getValue());
					return Boolean.FALSE;
				}
				Boolean value = Boolean.valueOf(configStock.getValue());
				if (value != null)
					return value;
				return Boolean.FALSE;
			} else {
				LOGGER.info("Exist verifyStock configuration, but value is empty");
				return Boolean.FALSE;
			}
		}
		LOGGER.info("Not verifyStock configuration, set default = false");
		return Boolean.FALSE;
	}

	@Override
	public String getEnterpriceInvetoryControll(UUID enterprice) {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("value"));
		// createAlias defaults to an inner join, so only rows linked to an enterprise match. The
		// raw stored string is returned, or null if absent.
		Criteria criteria = session.createCriteria(Config.class).createAlias("enterprise","enterprise")
		.add(Restrictions.eq("enterprise.uuid", enterprice))
		.add(Restrictions.eq("code", "inventory-control"))
		.setProjection(projections).setMaxResults(1)
		.setResultTransformer(Criteria.PROJECTION);
		String value = (String) criteria.uniqueResult();
		return value;
	}

	@Override
	public Boolean getApplySupplyTaxesOnProduction(UUID enterprice) {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("value"));
		Criteria criteria = session.createCriteria(Config.class).createAlias("enterprise","enterprise")
		.add(Restrictions.eq("enterprise.uuid", enterprice))
		.add(Restrictions.eq("code", "taxed-production-supplies"))
		.setProjection(projections).setMaxResults(1)
		.setResultTransformer(Criteria.PROJECTION);
		Object r = criteria.uniqueResult();
		// A missing row means false. Otherwise Boolean.valueOf is true only for "true" in any
		// letter case, so any other text also yields false.
		if (Objects.isNull(r))
			return false;
		Boolean value = Boolean.valueOf(r.toString());
		return value;
	}

	@Transactional
	@Override
	public SystemOrigin getSystemOrigin() {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("value"));
		// Global lookup with no scope filter: the first "origin" row is used.
		Criteria criteria = session.createCriteria(Config.class)
		.add(Restrictions.eq("code", "origin"))
		.setProjection(projections).setMaxResults(1)
		.setResultTransformer(Criteria.PROJECTION);
		Object r = criteria.uniqueResult();
		// SystemOrigin.valueOf throws IllegalArgumentException if the stored text is not an exact
		// constant name; null is returned when no row exists.
		return Objects.nonNull(r) ? SystemOrigin.valueOf(r.toString()) : null;
	}

	@Transactional
	@Override
	public boolean getSharedCatalog() {
		Session session = entityManager.unwrap(Session.class);
		ProjectionList projections = Projections.projectionList().add(Projections.property("value"));
		Criteria criteria = session.createCriteria(Config.class)
		.add(Restrictions.eq("code", "shared_catalogs"))
		.setProjection(projections).setMaxResults(1)
		.setResultTransformer(Criteria.PROJECTION);
		String value = (String) criteria.uniqueResult();
		// Boolean.valueOf(null) is false, so a missing shared_catalogs row reads as not shared.
		return Boolean.valueOf(value);
	}


}
