/*
 * Config subtype that reports access level 4 through HasLevelAccess and also keeps a levelAccess
 * column initialized to 4.
 */
package io.tellevan.UltimatePOS.domain.config;

import io.tellevan.UltimatePOS.auth.HasLevelAccess;
import io.tellevan.UltimatePOS.domain.Config;

import javax.persistence.Column;

public class AskPermitionsConfig extends Config implements HasLevelAccess {
	private static final long serialVersionUID = 1L;
	@Column
	private int levelAccess = 4;

	@Override
	public int getAccessLevel() {
		return 4;
	}

}
