/*
 * Declares lookup of a client's CreditAccount within an enterprise, either from loaded ThirdPartie
 * and Enterprise objects or from their UUIDs, plus a hydrate step, on top of the CRUD,
 * message-save and paging contracts.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.UUID;

public interface CreditAccountService extends MessageSupportService<CreditAccount, String> , PaginableService<CreditAccount, String>{
    public CreditAccount getcreditAccountForClient(ThirdPartie client, Enterprise enterprise);
    public CreditAccount getCreditAccountHidrate(CreditAccount creditAccount);
    public CreditAccount getcreditAccountForClient(UUID clientUuid, UUID enterpriseUuid);
}
