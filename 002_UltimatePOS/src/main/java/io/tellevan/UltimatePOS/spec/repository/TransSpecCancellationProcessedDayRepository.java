package io.tellevan.UltimatePOS.spec.repository;

import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedDay;
import io.tellevan.UltimatePOS.spec.repository.custom.CustomizedTransSpecCancellationProcessedDayRepository;

import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data repository for processed days keyed by UUID. It merges generated CRUD with the range
 * check and disabled-day calendar of the customized fragment.
 */
public interface TransSpecCancellationProcessedDayRepository
		extends CrudRepository<TransSpecCancellationProcessedDay, UUID>,
		CustomizedTransSpecCancellationProcessedDayRepository {

}
