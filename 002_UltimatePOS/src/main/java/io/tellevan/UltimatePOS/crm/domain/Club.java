package io.tellevan.UltimatePOS.crm.domain;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A loyalty club; each Membership ties a client to one club. The UUID id has no generator, so
 * setUuid must be called before persisting.
 */
@Entity
public class Club {
    @Id
    private UUID uuid;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
