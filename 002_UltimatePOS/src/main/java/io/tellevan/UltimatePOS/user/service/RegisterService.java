/*
 * Declares register operations: CRUD-style access keyed by string ids, a paged and filtered
 * listing per enterprise, lookup of the current register, and checks on name existence and on
 * whether a register belongs to a place.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@SuppressWarnings("PackageVisibleField")
public interface RegisterService extends MessageSupportService<Register, String> {

    @Override
    Register save(Register grp);
    
    @Override
    void delete(String id);

    Optional<Register> getRegister(String id);

    @Override
    Iterable<Register> getAll();
    
    Register update(Register register);
    
    PagePos<Map<?, ?>> findAll(Enterprise enterprise, int page, int size, Map<String, Object> filters);
    
    Optional<Register> getCurrentRegister();
    
    boolean exist(String name);
    
    /**
     * Takes both the register id and the place id as strings, unlike findAllforPlace, which takes
     * the Place entity.
     */
    boolean pertain(String idRegister, String idPlace);
    
    List<Register> findAllforPlace(Place place);

}
