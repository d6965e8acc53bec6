/*
 * Persists one backend message in msg_messages, keeping its body in a Text column or, when that
 * column is null, in a <uuid>.msg file under a folder read from application.properties.
 * getMessagePath turns the uuid into that file path, getMessage falls back to the file, and
 * unpackMessage and getMessageSize build on the body. Status, origin, action and retry count
 * record processing state, while the embedded audit data is exposed through Auditable to the
 * registered AuditableListener. The uuid should be set before any path or body lookup, since it
 * names the file.
 */
package io.tellevan.UltimatePOS.messages.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.listener.Auditable;
import io.tellevan.UltimatePOS.listener.AuditableListener;
import io.tellevan.UltimatePOS.messages.util.ItemSerializer;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.slf4j.LoggerFactory;

/**
 * The index columnList values name database columns, so renaming a field such as chanel or
 * messageAction also changes the column these indexes must refer to.
 */
@Entity
@Table(name = "msg_messages", indexes = {
    @Index(columnList = "origin"),
    @Index(columnList = "owner_uuid"),
    @Index(columnList = "status"),
    @Index(columnList = "chanel"),
    @Index(columnList = "created_on"),
    @Index(columnList = "messageAction"),
    @Index(columnList = "created_by"),
    @Index(columnList = "updated_by")

})
@EntityListeners(AuditableListener.class)
public class BackendMessage implements Auditable, Serializable {

    // No generated-value annotation is present, so callers assign the uuid before persisting; the
    // same value is the file name used by getMessagePath.
    @Id
    private UUID uuid;

    private LocalDateTime sendTimeStamp;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public LocalDateTime getSendTimeStamp() {
        return sendTimeStamp;
    }

    public void setSendTimeStamp(LocalDateTime sendTimeStamp) {
        this.sendTimeStamp = sendTimeStamp;
    }
    

    // Builds <folder>/<uuid>.msg from the io.tellevan.ultimatepos.messagerepository property. For
    // example, folder F gives F/<uuid>.msg. application.properties is reloaded on every call, and
    // an IOException while reading it returns null.
    public Path getMessagePath() {
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            Properties properties = new Properties();
            try (InputStream input = classLoader.getResourceAsStream("application.properties")) {
                properties.load(input);
            }
            String folder = properties.getProperty("io.tellevan.ultimatepos.messagerepository");
            return Paths.get(folder, String.format("%s.msg", uuid));

        } catch (IOException ex) {
            LoggerFactory.getLogger(BackendMessage.class.getName()).error(null, ex);
            return null;
        }
    }
    // A null value here means the body is looked up in the repository file instead; see
    // getMessage.
    @Column(length = 262144, columnDefinition = "Text")
    private String message;

    public String getMessage() {
        // falls back to the message repository file when the content is not held in memory
        if (message == null && Files.exists(getMessagePath())) {

            // getMessagePath runs twice on this branch, reloading application.properties each
            // time; on a read error the method falls through and returns the null field.
            try {
                byte[] encoded = Files.readAllBytes(getMessagePath());
                return new String(encoded, StandardCharsets.UTF_8);
            } catch (IOException ex) {
                LoggerFactory.getLogger(BackendMessage.class.getName()).error(null, ex);
            }
        }

        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Column(length = 1024)
    private String sequenceNumber;

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    // Embedded, so its fields are stored as columns of msg_messages rather than in a separate
    // table.
    @Embedded
    private Audit audit;

    @Override
    public Audit getAudit() {
        return audit;
    }

    @Override
    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    private String chanel;

    public String getChanel() {
        return chanel;
    }

    public void setChanel(String chanel) {
        this.chanel = chanel;
    }
    private String deduplicationId;

    public String getDeduplicationId() {
        return deduplicationId;
    }

    public void setDeduplicationId(String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }
    // JSON handling of this reference skips the Enterprise's own owner property.
    @ManyToOne
    @JsonIgnoreProperties(value = {"owner"})
    private Enterprise owner;

    public Enterprise getOwner() {
        return owner;
    }

    public void setOwner(Enterprise owner) {
        this.owner = owner;
    }

    // Stored by constant name; a new row starts as OUTGOING and only becomes INCOMING through
    // setOrigin.
    @Enumerated(EnumType.STRING)
    private MessageOrigin origin = MessageOrigin.OUTGOING;

    public MessageOrigin getOrigin() {
        return origin;
    }

    public void setOrigin(MessageOrigin origin) {
        this.origin = origin;
    }

    // Stored by constant name and starts as CREATED, so renaming a MessageStatus constant changes
    // what is written and no longer matches the text in existing rows.
    @Enumerated(EnumType.STRING)
    private MessageStatus status = MessageStatus.CREATED;

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    @Column(length = 262144, columnDefinition = "Text")
    private String messageDescription;

    public String getMessageDescription() {
        return messageDescription;
    }

    public void setMessageDescription(String messageDescription) {
        this.messageDescription = messageDescription;
    }
    @Enumerated(EnumType.STRING)
    private MessageAction messageAction;

    public MessageAction getMessageAction() {
        return messageAction;
    }

    public void setMessageAction(MessageAction messageAction) {
        this.messageAction = messageAction;
    }

    // Not persisted. unpackMessage fills this cache and setMessage does not clear it, so after the
    // body changes this instance keeps returning the earlier map.
    @Transient
    Map<String, Object> _deserializedMessage;
    
    
    // Starts at 0 and is raised by incrementRetryNumber; it is persisted with the entity.
    private Integer retryNumber=0;

    public Integer getRetryNumber() {
        return retryNumber; 
    }

    public void setRetryNumber(Integer retryNumber) {
        this.retryNumber = retryNumber;
    }
    
    
    

    // Serializes the in-memory field as a JSON string, so the count includes quotes and escapes:
    // "ab" gives 4 bytes, and a null field gives 4 for null even when the body sits in the
    // repository file. Returns 0 if serialization fails.
    public Integer getMessageSize() {
        try {
           Integer messageSize= new ObjectMapper()
                    .writeValueAsBytes(message).length;
           
           LoggerFactory.getLogger(BackendMessage.class.getName()).debug("messageSize: "+messageSize );
           return messageSize;
        } catch (JsonProcessingException ex) {
            LoggerFactory.getLogger(BackendMessage.class.getName()).error(null, ex);
        }
        return 0;
    }

    // Parses the content that getMessage returns, the field or else the repository file, as a
    // JSON object and caches the map. A parse error is logged under the ItemSerializer logger name
    // and returns null without caching, so the next call parses again.
    public Map<String, Object> unpackMessage() {
        if(_deserializedMessage !=null){
            return _deserializedMessage;
        }
        try {

            _deserializedMessage  = new ObjectMapper()
                    .readValue(getMessage(), Map.class);
            return _deserializedMessage;
        } catch (IOException ex) {
            LoggerFactory.getLogger(ItemSerializer.class.getName()).error(null, ex);
        }
        return null;
    }
    
    // Unboxes and adds one, so a new message goes from 0 to 1 on its first call.
    public void incrementRetryNumber(){
        retryNumber++;
    }

}
