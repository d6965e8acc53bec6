/*
 * Declares the channel queries that CustomChannelRepositoryImpl builds by hand with criteria
 * rather than deriving them from method names.
 */
package io.tellevan.UltimatePOS.user.repository;

import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;

public interface CustomChannelRepository {

    List<Channel> findAllBroadcastLocalChannels();
    List<Channel> findAllPlaceChannelByEnterprises(List<Enterprise> enterprises);

}
