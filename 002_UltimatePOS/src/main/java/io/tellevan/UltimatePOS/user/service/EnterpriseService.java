/*
 * Declares enterprise operations on top of CRUD keyed by string ids. They cover lookups by id,
 * UUID, user, e-mail or provider, paged listings returned as maps inside PagePos, validation and
 * deletion that report outcomes as maps, and the choice of enterprises to sync for a system
 * origin.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface EnterpriseService extends CrudService<Enterprise, String> {

    @Override
    Enterprise save(Enterprise ent);
    
    @Override
    void delete(String id);

    /**
     * Takes the id as a string and may return empty, while getEnterpriseById and
     * getEnterpriseByIdAndOwner take a UUID and return the entity directly.
     */
    Optional<Enterprise> getEnterprise(String id);

    @Override
    Iterable<Enterprise> getAll();

    Iterable<Enterprise> getAllOwner();

    List<Enterprise> getAllAvailable();

    Enterprise update(Enterprise toEdit);

    Iterable<Enterprise> getManagedEnterprises(User user);

    Enterprise getCurrentEnterprise();

    Optional<Enterprise> getEnterpriseLoggedUser(String email);

    List<Enterprise> getEnterpriseInfo(User user);
    
    Enterprise getEnterpriseById(UUID uuid);
    
    /**
     * Paging takes a page and a size plus a free-form filter map, and the rows come back as maps,
     * not entities.
     */
    PagePos<Map<?, ?>> findAll(int page, int size, Map<String, Object> filters);
    
    Map<String, Object> deleteEnterprise(UUID uuid);
    
    Map<String, Object> validateFromRequestBody(Enterprise enterprise, Boolean isCreate);
    
    List<Map<String, Object>> getEnterprisesAsThirdPartie(UUID placeUuid, UUID businessCustomerUuid, Map<String, Object> filters);
    
    Enterprise getEnterpriseProvider(Provider provider);
    
    Enterprise getEnterpriseByIdAndOwner(UUID uuid);
    
    PagePos<Map<?, ?>> getOwnerEnterprises(User user);
    
    PagePos<Map<?, ?>> getUserEnterprises(User user);
    
    Iterable<Enterprise> getEnterpriseToSync(SystemOrigin systemOrigin);
}
