/*
 * Contract for forwarding records identified by UUID, either locally or to the cloud for a given
 * enterprise and place.
 */
package io.tellevan.UltimatePOS.messages.service;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.List;
import java.util.UUID;

public interface MessageForwardingService {
    void localForwarding(List<UUID> ids);
    void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place);
}
