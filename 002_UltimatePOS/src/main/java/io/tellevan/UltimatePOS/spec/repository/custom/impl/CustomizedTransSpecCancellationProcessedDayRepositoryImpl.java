/*
 * Answers two questions from stored processed days: whether any day in a date range is already
 * processed for a place, and which days a calendar should disable. Both queries use Hibernate
 * Criteria on a Session unwrapped from the JPA EntityManager. They join each day to its parent
 * cancellation and then to that cancellation's place. The calendar's earliest selectable moment
 * comes from an enterprise config holding how many days back a cancellation may reach. When the
 * config is missing, it is created with 120.
 */
package io.tellevan.UltimatePOS.spec.repository.custom.impl;

import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.repository.ConfigRepository;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.spec.domain.DisabledDaysDTO;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedDay;
import io.tellevan.UltimatePOS.spec.repository.custom.CustomizedTransSpecCancellationProcessedDayRepository;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.DateUtils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class CustomizedTransSpecCancellationProcessedDayRepositoryImpl extends BaseServiceImpl
		implements CustomizedTransSpecCancellationProcessedDayRepository {

	/**
	 * Injected through the setter below rather than on the field.
	 */
	private EntityManager entityManager;

	@Autowired
	private ConfigRepository configRepository;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public boolean exitsProcessedDayByPlaceAndRangeDates(UUID placeUuid, LocalDate initialDate, LocalDate endDate) {
		
		Session session = entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(TransSpecCancellationProcessedDay.class);
		criteria.createAlias("transSpecCancellationProcessed", "transSpecCancellationProcessed",
				JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("transSpecCancellationProcessed.place", "place", JoinType.LEFT_OUTER_JOIN);
		// The left joins behave like inner joins here, because the equality on place.uuid drops
		// rows with no parent or no place.
		criteria.add(Restrictions.eq("place.uuid", placeUuid));
		
		// Both bounds are inclusive. For a range of days 1 to 5, a stored day 5 makes the result
		// true.
		criteria.add(Restrictions.ge("day", initialDate));
		criteria.add(Restrictions.le("day", endDate));
		// Only a row count is fetched; no day entities are loaded.
		criteria.setProjection(Projections.rowCount());
		Long count = (Long) criteria.uniqueResult();
		// A null count is read as no processed day.
		return count != null && count > 0;

	}

	@Override
	public DisabledDaysDTO getDisableDays(UUID place, UUID enterprice) {
		Session session = this.entityManager.unwrap(Session.class);
		Criteria criteria = session.createCriteria(TransSpecCancellationProcessedDay.class, "cancellation");
		criteria.createAlias("cancellation.transSpecCancellationProcessed", "transSpecCancellationProcessed",
				JoinType.LEFT_OUTER_JOIN).createAlias("transSpecCancellationProcessed.place", "place",
						JoinType.LEFT_OUTER_JOIN).add(Restrictions.eq("place.uuid", place));

		// A null result becomes an empty list, so days comes back empty.
		List<TransSpecCancellationProcessedDay> days = criteria.list() == null ? Collections.emptyList()
				: criteria.list();

		DisabledDaysDTO dto = new DisabledDaysDTO();
		List<Long> disabled = new ArrayList<>();
		for (TransSpecCancellationProcessedDay transSpecCancellationProcessedDay : days) {
			// Each stored LocalDate goes through DateUtils to a LocalDateTime, then to
			// milliseconds since the epoch. Timestamp.valueOf reads that LocalDateTime in the JVM
			// default time zone.
			Timestamp timestamp = Timestamp
					.valueOf(DateUtils.asLocalDateTime(DateUtils.asDate(transSpecCancellationProcessedDay.getDay())));
			disabled.add(timestamp.getTime());
		}
		dto.setDays(disabled);

		Date now = DateUtils.asDate(LocalDateTime.now());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);

		int cancellableDays = getCancelableconfig(enterprice);

		// Calendar.add carries over into month and year. With the default 120, the start moment is
		// 120 days before now.
		calendar.add(Calendar.DAY_OF_YEAR, -cancellableDays);
		now = calendar.getTime();
		// The start value keeps the current time of day; it is not truncated to midnight.
		dto.setStartDay(Timestamp.valueOf(DateUtils.asLocalDateTime(now)).getTime());

		return dto;
	}

	private Integer getCancelableconfig(UUID enterprUuid) {
		
		/**
		 * Si la empresa no tiene este config, se crea con el valor por defecto
		 */
		String code = "days_to_processcancellation";
		// A new Enterprise with only its UUID set serves as the lookup key.
		Enterprise enterprice = new Enterprise();
		enterprice.setUuid(enterprUuid);
		Config config = this.configRepository.findByEnterpriseAndCode(enterprice, code);

		if (config != null) {
			// Integer.valueOf throws NumberFormatException if the stored value is not a whole
			// number.
			return Integer.valueOf(config.getValue());
		}

		// When no config exists, one is built with the value 120 and saved.
		Config enterpriceConfig = new Config();
		enterpriceConfig.setCode(code);
		enterpriceConfig.setValue(String.valueOf(120));
		enterpriceConfig.setEnterprise(enterprice);

		// New random UUIDs are drawn until one is found that no Config already uses.
		UUID uuid = UUID.randomUUID();
		while (this.configRepository.findById(uuid).isPresent()) {
			uuid = UUID.randomUUID();
		}

		enterpriceConfig.setUuid(uuid);

		this.configRepository.save(enterpriceConfig);

		// Re-reads the saved row and parses its value, so the first call returns 120.
		config = this.configRepository.findByEnterpriseAndCode(enterprice, code);

		return Integer.parseInt(config.getValue());
	}

}
