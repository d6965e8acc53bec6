/*
 * Converts messaging channel records, which hold a queue name, a region, credentials and an
 * availability flag, to and from string-keyed maps. Received channels are saved through
 * ChannelService. Enterprise and place travel as ids through addIdFromObject and are resolved back
 * with softHydrateObject through their own services.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.PlaceService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChannelSerializer extends BaseSerializer<Channel> implements DomainObjectSerializer<Channel> {

    private ChannelService channelService;
    private EnterpriseService enterpriseService;
    private PlaceService placeService;

    @Autowired
    public void setChannelService( ChannelService channelService) {
        this.channelService = channelService;
    }

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    @Override
    public Channel deserializeMessage(Map<String, Object> deserializedMessage) {
        Channel channel = new Channel();
        channel.setUuid( UUID.fromString( (String) deserializedMessage.get( "uuid" ) ));
        channel.setQueueName( (String) deserializedMessage.get( "queueName" ));
        channel.setAwsRegion( (String) deserializedMessage.get( "awsRegion" ));
        channel.setAwsPassword( (String) deserializedMessage.get( "awsPassword" ));
        channel.setAwsId( (String) deserializedMessage.get( "awsId" ));
        // available must arrive as a Boolean object; the cast throws ClassCastException if the map
        // holds it as text.
        channel.setAvailable( (Boolean) deserializedMessage.get( "available" ));
        channel.setEnterprise( (Enterprise) softHydrateObject("enterprise", enterpriseService, deserializedMessage, Enterprise.class) );
        channel.setPlace( (Place) softHydrateObject("place", placeService, deserializedMessage, Place.class) );
        return channel;
    }

    @Override
    public Boolean saveDeserializedObject(Channel channel) {
        // Returns true whenever saveObjectFromMessage completes without throwing.
        channelService.saveObjectFromMessage(channel);
        return true;
    }

    @Override
    public String getTypeName() {
        return Channel.class.getName();
    }

    @Override
    public Map<String, Object> intermediateMessage(Channel channel, MessageAction messageAction, UUID uuid) {
        Map<String, Object> message = new HashMap<>();
        // The header comes from SerializerUtils, given the action, message uuid and getTypeName,
        // rather than being put inline as the other serializers here do.
        SerializerUtils.setDefaultsToMessage(message, messageAction, uuid, getTypeName());
        // The channel's uuid must be non-null; it is written as text, the form that
        // deserializeMessage casts to String.
        message.put( "uuid", channel.getUuid().toString() );
        message.put( "queueName", channel.getQueueName() );
        message.put( "awsRegion", channel.getAwsRegion() );
        message.put( "awsPassword", channel.getAwsPassword() );
        message.put( "awsId", channel.getAwsId() );
        // The flag is put as a Boolean, which deserializeMessage casts straight back.
        message.put( "available", channel.isAvailable() );
        addIdFromObject( message, channel.getEnterprise(), "enterprise", Enterprise.class );
        addIdFromObject( message, channel.getPlace(), "place", Place.class );
        return message;
    }
}
