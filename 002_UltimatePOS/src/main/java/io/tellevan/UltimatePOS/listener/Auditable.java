/*
 * Lets an entity expose its Audit record so AuditableListener can read and replace it.
 */
package io.tellevan.UltimatePOS.listener;

public interface Auditable {
	
	Audit getAudit();
		
	void setAudit(Audit audit);

}
