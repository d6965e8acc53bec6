/*
 * Contract for checking whether a loyalty client code is valid.
 */
package io.tellevan.UltimatePOS.loyalty.service;

public interface ClientLoyaltyService {

	public Boolean isValidClientCode(String clientCode);
}
