/*
 * Resolves an enterprise's general-public client by delegating to ClientService, which is supplied
 * through setter injection.
 */
package io.tellevan.UltimatePOS.manager.impl;

import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.manager.ClientManager;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientManagerImpl implements ClientManager {

	private ClientService clientService;

	@Autowired
	public void setClientService(ClientService clientService) {
		this.clientService = clientService;
	}

	@Override
	public ThirdPartie getGeneralPublic(Enterprise enterprise) {
		// The lookup result is returned as is, with no fallback here.
		return clientService.findDefaultGeneralPublic(enterprise);
	}

}
