/*
 * Implements channel storage and lookups on top of ChannelRepository. CRUD calls and message saves
 * delegate straight to the repository, with string ids turned into UUIDs. getAllAvailable chooses
 * a query from the system origin and uses the configured place UUID for LOCAL. The single-channel
 * lookups keep the first available channel and read its place or enterprise before returning it,
 * as getChannelByPlaceList does for every channel in its list.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.local.properties.LocalProperties;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.repository.ChannelRepository;
import io.tellevan.UltimatePOS.user.service.ChannelService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChannelServiceImpl implements ChannelService {

    @Autowired
    private ChannelRepository channelRepository;
    
    /**
     * Supplies the place UUID string for LOCAL-origin lookups.
     */
    @Autowired
    private LocalProperties localProperties;

    public ChannelServiceImpl() {
    }

    @Override
    public Channel saveObjectFromMessage(Channel entity) {
        return channelRepository.save(entity);
    }

    @Override
    public Optional<Channel> get(String id) {
        return channelRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<Channel> getAll() {
        return channelRepository.findAll();
    }

    @Override
    public void delete(String id) {
        channelRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public Channel save(Channel entity) {
        return channelRepository.save(entity);
    }

    @Override
    public Iterable<Channel> getAllAvailable(SystemOrigin origin) {
        if (SystemOrigin.CLOUD.equals(origin)) {
            return channelRepository.findAllByAvailableAndEnterpriseNotNull(Boolean.TRUE);
        } else if (SystemOrigin.LOCAL.equals(origin)) {
            // getPlaceuuid must hold a valid UUID string, or UUID.fromString throws
            // IllegalArgumentException.
            return channelRepository.findAllByAvailableAndPlaceUuid(Boolean.TRUE, UUID.fromString(localProperties.getPlaceuuid()));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<Channel> getAllBroadcastLocalChannels() {
        return channelRepository.findAllBroadcastLocalChannels();
    }

    @Override
    public Iterable<Channel> getChannelByPlaceList(List<Place> places) {
        Iterable<Channel> channels = channelRepository.findAllByAvailableAndPlaceIn(Boolean.TRUE, places);
        // Calls getEnterprise on each channel's place and drops the result, so the associations
        // are touched before the channels leave the service. The lambda parameter is a Channel
        // despite its name.
        channels.forEach((place) -> {
                place.getPlace().getEnterprise();
        });
        
        return channels;
    }

    @Override
    public Optional<Channel> getChannelByPlace(Place place) {
        Channel channel = null;
        Iterable<Channel> channels = channelRepository.findAllByAvailableAndPlaceUuid(Boolean.TRUE, place.getUuid());
        // Guards against a null iterable. An empty one falls through the loop and ends as
        // Optional.empty() below.
        if (channels == null) {
            return Optional.empty();
        }
        for (Channel channel1 : channels) {
            // The query already asks for available channels, and this check keeps the first one
            // that reports isAvailable. With results [c1, c2] both available, c1 is returned and
            // c2 is never read.
            if (channel1.isAvailable()) {
                channel = channel1;
                channel.getPlace().getEnterprise();
                break;
            }
        }
        return channel == null ? Optional.empty() : Optional.of(channel);
    }

    @Override
    public Optional<Channel> getChannelByEnterprise(Enterprise enterprise) {
        Channel channel = null;
        Iterable<Channel> channels = channelRepository.findAllByAvailableAndEnterpriseUuid(Boolean.TRUE, enterprise.getUuid());
        if (channels == null) {
            return Optional.empty();
        }
        for (Channel channel1 : channels) {
            if (channel1.isAvailable()) {
                channel = channel1;
                // The result is discarded, and the call only reaches the enterprise of the chosen
                // channel.
                channel.getEnterprise();
                break;
            }
        }
        return channel == null ? Optional.empty() : Optional.of(channel);
    }

    @Override
    public List<Channel> getChannelOfPlacesByEnterprises(List<Enterprise> enterprises) {
        return channelRepository.findAllPlaceChannelByEnterprises(enterprises);
    }

}
