/*
 * Declares plain CRUD over TaxRegime with String ids and nothing more.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.sat.domain.TaxRegime;

public interface TaxRegimeService extends CrudService<TaxRegime, String>{

}
