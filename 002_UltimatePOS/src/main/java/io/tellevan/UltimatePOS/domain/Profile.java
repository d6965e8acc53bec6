/*
 * AbstractConfig entity adding one flag, checked, stored in column boolean1.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class Profile extends AbstractConfig {

	private static final long serialVersionUID = 672970808632661774L;

	@Column(name = "boolean1")
	private Boolean checked;
	
}
