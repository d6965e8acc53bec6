/*
 * Supplies the default general-public third party for a given enterprise.
 */
package io.tellevan.UltimatePOS.manager;

import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

public interface ClientManager {

	ThirdPartie getGeneralPublic(Enterprise enterprise);

}
