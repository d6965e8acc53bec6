/*
 * Looks up contact records for an enterprise with Hibernate Criteria and delegates plain create,
 * read, delete and list operations to the repository. One lookup uses the enterprise of the
 * current context from the base class; the other takes an enterprise uuid explicitly.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ContactType;
import io.tellevan.UltimatePOS.repository.ContactRepository;
import io.tellevan.UltimatePOS.service.ContactService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContactServiceImpl extends BaseServiceImpl implements  ContactService {
	
	private EntityManager entityManager;
	
	private ContactRepository contactRepository;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	@Autowired
	public void setContactRepository(ContactRepository contactRepository) {
		this.contactRepository = contactRepository;
	}
	
	@Override
	@Transactional
	public List<Contact> getContactForGlobalInvoice(UUID enterpriseUuid) {
		Session session = entityManager.unwrap(Session.class);
		// Business email contacts of the given enterprise; the "en" alias joins through the
		// enterprise to filter on its uuid.
		Criteria crit = session.createCriteria(Contact.class)
				.createAlias("enterprise","en")
				.add(Restrictions.eq("en.uuid", enterpriseUuid))
				.add(Restrictions.eq("type", ContactType.EMAIL))
				.add(Restrictions.eq("typeDetail", "business"));
		@SuppressWarnings("unchecked")
		List<Contact> contacts = crit.list();
		return contacts;
	}
	
	
	@Override
	@Transactional
	public Contact getContactByTypeAndEnterprise(ContactType contactType) {
		Session session = entityManager.unwrap(Session.class);
		// The enterprise comes from the base class's current context, not from a parameter.
		Enterprise enterprise = getCurrentEnterprise();
		Criteria criteria = session.createCriteria(Contact.class)
				.add(Restrictions.eq("type", contactType)).add(Restrictions.eq("enterprise", enterprise))
				.setMaxResults(1);
		Contact contact = (Contact) criteria.uniqueResult();
		if(contact != null) {
			return contact ;
		}else {
			return null;
		}
	}
	
	@Override
	public Optional<Contact> get(UUID id) {
		return contactRepository.findById(id);
	}

	@Override
	public Iterable<Contact> getAll() {
		// findAll is not filtered, so contacts of every enterprise are returned.
		return contactRepository.findAll();
	}
	
	@Override
	public void delete(UUID id) {
		contactRepository.deleteById(id);
	}

	@Override
	public Contact save(Contact entity) {
		return contactRepository.save(entity);
	}
	
}
