/*
 * Spring Data repository for Channel entities keyed by UUID. It derives availability filters from
 * the method names and adds the hand-written queries of CustomChannelRepository.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface ChannelRepository extends CrudRepository<Channel, UUID>, CustomChannelRepository {

    /**
     * Matches channels whose available flag equals the argument and that have a non-null
     * enterprise.
     */
    Iterable<Channel> findAllByAvailableAndEnterpriseNotNull(Boolean available);

    Iterable<Channel> findAllByAvailableAndPlaceUuid(Boolean available, UUID place);

    Iterable<Channel> findAllByAvailableAndPlaceIn(Boolean available, List<Place> places);

    Iterable<Channel> findAllByAvailableAndEnterpriseUuid(Boolean available, UUID enterprise);



}
