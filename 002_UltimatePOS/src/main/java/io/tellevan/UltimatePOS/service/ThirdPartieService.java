/*
 * Declares ThirdPartie persistence and lookup by String id or by name, on top of paging and
 * message support. It also declares update and retrieval of a default email Contact.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.ThirdPartie;

public interface ThirdPartieService extends PaginableService<ThirdPartie, String>, MessageSupportService<ThirdPartie, String> {

  @Override
  ThirdPartie save(ThirdPartie warehouse);

  @Override
  void delete(String id);

  public ThirdPartie getThirdPartie(final String id);

  @Override
  Iterable<ThirdPartie> getAll();

  public ThirdPartie update(ThirdPartie body);

  ThirdPartie getThirdPartieByName(String name);

  /**
   * Takes the ThirdPartie itself rather than its id.
   */
  Contact getEmailContactDefaul(ThirdPartie thirdPartie);
  
}
