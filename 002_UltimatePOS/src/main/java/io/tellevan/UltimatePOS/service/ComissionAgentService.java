/*
 * Manages commission agents through the generic CRUD service keyed by String. It adds
 * enterprise-scoped listing, filtered paging into ThirdPartieDTO pages, and validation of an agent
 * from a request body.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.ComissionAgent;
import io.tellevan.UltimatePOS.domain.dto.ThirdPartieDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;

public interface ComissionAgentService extends CrudService<ComissionAgent, String> {
    ComissionAgent save(ComissionAgent comissionAgent);
    Iterable<ComissionAgent> getAll();
    List<ComissionAgent> getAllByEnterprise(Enterprise enterprise);
    ComissionAgent update(ComissionAgent comissionAgent);
    /**
     * Page and size are boxed Integer here, so null is a possible argument.
     */
    PagePos<ThirdPartieDTO> getComissionAgentByEnterprisePaginated(Enterprise enterprise, Map<String, Object> filterParams, Integer page, Integer size);
    Map<String, Object> validateFromRequestBody(ComissionAgent comissionAgent);
}
