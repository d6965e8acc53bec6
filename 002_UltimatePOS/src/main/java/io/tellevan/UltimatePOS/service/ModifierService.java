/*
 * Declares modifier catalog operations. Delete by UUID returns a result map, unlike the inherited
 * void delete by String id, and request bodies are validated into a map.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Modifier;

import java.util.Map;
import java.util.UUID;

public interface ModifierService extends MessageSupportService<Modifier,String>, PageableEnterpriseService<Modifier,String>,CRUDCatalogService<Modifier, String> {
    public Modifier save(Modifier modifier);
    public Modifier update(Modifier modifier);
    public Map<String, Object> delete(UUID uuidModificador);
    public Iterable<Modifier> getAll();
    public Map<String, Object> validateFromRequestBody(Modifier newModifier);
}
