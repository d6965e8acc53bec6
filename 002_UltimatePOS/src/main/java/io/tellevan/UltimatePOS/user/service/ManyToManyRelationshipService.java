/*
 * Declares upkeep and existence checks for many-to-many relationship entities scoped to an
 * enterprise, next to the message-support operations keyed by string ids.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("PackageVisibleField")
public interface ManyToManyRelationshipService extends MessageSupportService<ManyToManyRelationship, String> {
    
    void updateManyToManyRelationship(List<ItemsCatalog> itemsCatalogs, UUID enterprise);
    
    /**
     * The Class token names the relationship subtype that the entity list holds, so this generic
     * method can serve different subtypes.
     */
    public <T extends ManyToManyRelationship> void updateManyToManyRelationship(Class<T> type, List<T> entities, UUID enterprise);
    
    boolean exist(Class<? extends ManyToManyRelationship> type, UUID enterprise);
    
    boolean exist(Class<? extends ManyToManyRelationship> type, Enterprise enterprise, UUID otherEntity);
    
    /**
     * Unlike the other checks, this one takes a list of UUIDs and a raw relationType class.
     */
    boolean existAll(Class<? extends ManyToManyRelationship> createdClass, Enterprise enterpriseCloud,
                        List<UUID> uuids, Class relationType);
}
