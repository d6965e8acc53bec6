/*
 * Provides JPA lifecycle callbacks that fill an entity's Audit before insert and before update.
 * Both callbacks first create and attach an empty Audit when the entity has none. They then record
 * the principal from Spring Security's current context and a timestamp. The insert path keeps any
 * values already present, while the update path overwrites updatedBy and updatedOn.
 */
package io.tellevan.UltimatePOS.listener;

import io.tellevan.UltimatePOS.user.domain.User;

import java.time.LocalDateTime;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

public class AuditableListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuditableListener.class.getName());

	@PrePersist
	public void setCreatedOn(Auditable auditable) {

		Audit audit = auditable.getAudit();

		if (audit == null) {
			audit = new Audit();
			auditable.setAudit(audit);
		}

		if (SecurityContextHolder.getContext().getAuthentication() != null && audit.getCreatedBy() == null) {
			// A plain String principal is skipped, which leaves createdBy null; any other
			// principal type is cast to User.
			if(SecurityContextHolder.getContext().getAuthentication().getPrincipal() instanceof String == false) {
				User employee = (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
				audit.setCreatedBy(employee);
			}
		}

		// An existing creation time is kept, so a value set before persist survives the insert.
		if (audit.getCreatedOn() == null) {
			java.time.LocalDateTime now = java.time.LocalDateTime.now();
			audit.setCreatedOn(now);
		}

	}

	@PreUpdate
	public void setUpdatedOn(Auditable auditable) {

		Audit audit = auditable.getAudit();

		if (audit == null) {
			audit = new Audit();
			auditable.setAudit(audit);
		}

		Object objEmployee = null;
		if (SecurityContextHolder.getContext().getAuthentication() != null && audit != null) {
			objEmployee = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			// Unlike the insert path, only a User principal is recorded; any other principal
			// leaves updatedBy as it was.
			if(objEmployee instanceof User) {
				audit.setUpdatedBy((User) objEmployee);;
			}
		}

		if (audit.getCreatedBy() == null) {
		}

		// Overwritten on every update, unlike createdOn, which is written only once.
		audit.setUpdatedOn(LocalDateTime.now() );
		
		
	}

}
