/*
 * Spring Data repository for BackendMessage rows keyed by UUID that serves the outgoing send flow:
 * it lists channels with pending messages, fetches those messages per channel, and looks a message
 * up by its messageId.
 */
package io.tellevan.UltimatePOS.messages.repository;

import io.tellevan.UltimatePOS.messages.domain.BackendMessage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

public interface MessageRepository extends CrudRepository<BackendMessage, UUID> {
    List<BackendMessage> findByMessageIdIsNull();

    /**
     * Unsent means CREATED, OUTGOING and no messageId yet; ascending creation time keeps the send
     * order oldest first.
     */
    @Query("From BackendMessage m where m.status = 'CREATED' and m.origin = 'OUTGOING' " +
            "and m.messageId is null and m.chanel = :chanel " +
            " order by m.audit.createdOn asc")
    List<BackendMessage> findUnsendMessagesByChanel(@Param("chanel") String chanel);

    Optional<BackendMessage> findByMessageId(String messageId);

    /**
     * Same unsent criteria as above; the group by returns each channel name once.
     */
    @Query(value = "Select m.chanel From BackendMessage m where m.status = 'CREATED' and m.origin = 'OUTGOING' " +
            "and m.messageId is null group by m.chanel")
    List<String> findChanlesOfUnsendMessages();

    /**
     * Overrides the inherited findAll so every listing comes back newest first.
     */
    @Override
    @Query("Select m From BackendMessage m order by m.audit.createdOn desc")
    Iterable<BackendMessage> findAll();
}
