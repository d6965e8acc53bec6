/*
 * ThirdPartie entity subtype for providers, adding only two constructors.
 */
package io.tellevan.UltimatePOS.domain;

import java.util.UUID;

import javax.persistence.Entity;

@Entity
public class Provider extends ThirdPartie {

	public Provider(UUID uuid) {
		super(uuid);
	}

	public Provider() {
		super();
	}
}
