/*
 * Treats a loyalty client code as valid exactly when it has ten characters, whatever they are.
 */
package io.tellevan.UltimatePOS.loyalty.service;

import org.springframework.stereotype.Service;

@Service
public class ClientLoyaltyServiceImpl implements ClientLoyaltyService {

	@Override
	public Boolean isValidClientCode(String clientCode) {
		
		// A null code throws NullPointerException.
		if(clientCode.length() == 10)
			return true;
		return false;
	}

}
