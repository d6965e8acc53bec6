/*
 * Contact storage on the generic CRUD service, keyed by UUID rather than String, with
 * global-invoice and type-based lookups.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;

import java.util.List;
import java.util.UUID;

public interface ContactService extends CrudService<Contact, UUID> {
	List<Contact> getContactForGlobalInvoice(UUID placeId);

	Contact getContactByTypeAndEnterprise(ContactType contactType);
}
