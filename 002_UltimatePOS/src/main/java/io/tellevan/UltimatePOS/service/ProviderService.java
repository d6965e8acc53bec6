/*
 * Declares the provider service contract. It combines three inherited generic service contracts,
 * all typed on Provider with String ids, with lookups that take an Enterprise and a UUID record
 * id. Callers get back Provider entities, a ThirdPartieDTO view, lists of DirectionDTO and
 * ContactDTO, or a PagePos page of ThirdPartieDTO. disable and enable report their outcome as a
 * string-keyed map rather than an entity.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Provider;
import io.tellevan.UltimatePOS.domain.ProviderType;
import io.tellevan.UltimatePOS.domain.dto.ContactDTO;
import io.tellevan.UltimatePOS.domain.dto.DirectionDTO;
import io.tellevan.UltimatePOS.domain.dto.ThirdPartieDTO;
import io.tellevan.UltimatePOS.domain.dto.ThirdPartieSearch;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The inherited contracts are keyed by String, while the lookups declared below take UUID ids.
 */
public interface ProviderService extends MessageSupportService<Provider, String>, PaginableService<Provider, String>, CRUDCatalogService<Provider, String> {
  
  public Provider update(Provider provider);
  
  public Iterable<Provider> getProviderForItem(String codeBar);
  
  public Provider getProviderByIdAndEnterprise(UUID recordId , Enterprise enterprise);

  public ThirdPartieDTO getProviderDTOByIdAndEnterprise(UUID recordId , Enterprise enterprise);

  public List<Provider> getProvidersByEnterprise(Enterprise enterprise, ProviderType providerType, Boolean isActive);

  public List<DirectionDTO> getProviderDirections(UUID thirdPartieId);

  public List<ContactDTO> getProviderContacts(UUID thirdPartieId);

  public PagePos<ThirdPartieDTO> getAllProviders(ThirdPartieSearch search, Enterprise enterprise);

  Map<String, Object> disable(Provider provider);

  Map<String, Object> enable(Provider provider);

  public Provider getByExternalEnterpriseIdAndOwner(Enterprise enterprise, UUID id);
}
