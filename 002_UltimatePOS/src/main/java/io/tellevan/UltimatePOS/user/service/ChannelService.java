/*
 * Declares channel lookups by system origin, by place, by enterprise or by lists of them, on top
 * of the message-support operations keyed by string ids.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.List;
import java.util.Optional;

@SuppressWarnings("PackageVisibleField")
public interface ChannelService extends MessageSupportService<Channel, String> {

    /**
     * The implementation picks its query from the origin, and an origin other than CLOUD or LOCAL
     * gets an empty result.
     */
    Iterable<Channel> getAllAvailable(SystemOrigin origin);
    
    List<Channel> getAllBroadcastLocalChannels();
    
    Optional<Channel> getChannelByPlace(Place place);
    
    Optional<Channel> getChannelByEnterprise(Enterprise enterprise);
    
    List<Channel> getChannelOfPlacesByEnterprises(List<Enterprise> enterprises);
    
    Iterable<Channel> getChannelByPlaceList(List<Place> places);
}
