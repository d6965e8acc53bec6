/*
 * Spring Data repository resolving Config entries by code at three scopes: register, place and
 * enterprise. Each lookup returns null when that scope has no entry for the code.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ConfigRepository extends PagingAndSortingRepository<Config, UUID> {
    Config findByRegisterAndCode(Register register, String code);
    Config findByPlaceAndCode(Place place, String code);
    Config findByEnterpriseAndCode(Enterprise enterprise, String code);
}
