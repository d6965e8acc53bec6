/*
 * Defines client handling on top of message support, function-based and plain pagination, and
 * enterprise-scoped lookup. It updates and hydrates clients and checks whether an RFC exists. It
 * also finds clients or providers by name or key, validates a third party for an enterprise, and
 * finds the default general-public and issuer clients.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ClientService extends MessageSupportService<Client, String>, PaginableServiceFunction<Client, String, Client>, CRUDCatalogService<Client, String>,PaginableService<Client, String> {
	
    Client update(Client client);

    /**
     * Checks the RFC alone and returns a primitive boolean, while exist below also takes the
     * enterprise and returns a boxed Boolean.
     */
    boolean existByRfc(String rfc);
    
    Client hidrateInformation(Client client);

    PagePos<Map<String, Object>> findProviderForNameOrClave(String filter, int page, int size, Enterprise enterprise);

    Client getClientEnterprise(UUID clientId, Enterprise enterprise);

    Map<String, Object> validateClient(ThirdPartie thirdPartie, Enterprise enterprise, Boolean advancePaid);

    Boolean exist(String rfc, Enterprise enterprise);

    List<Client> findClientByName(String thirdPartyName, Enterprise enterprise);

    Client findDefaultGeneralPublic(Enterprise enterprise);

    Client findDefaultIssuer(Enterprise enterprise);

    Client getByExternalEnterpriseIdAndOwner(Enterprise externalEnterprise, UUID enterpriseId);
}
