/*
 * Declares UseCfdi persistence over String ids and narrows getAll to a List. It adds lookups by
 * name or by a CUsoCFDI value, and a PagePos page of SelectDTO.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.sat.jaxb.CUsoCFDI;
import io.tellevan.UltimatePOS.user.domain.dto.SelectDTO;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;

public interface UseCfdiService extends CrudService<UseCfdi, String>{

  @Override
  UseCfdi save(UseCfdi useCfdi);

  @Override
  void delete(String id);

  public UseCfdi update(UseCfdi useCfdi);

  @Override
  List<UseCfdi> getAll();

  /**
   * Returns an Iterable, unlike getAll, which is narrowed to a List.
   */
  Iterable<UseCfdi> findAll();

  public UseCfdi getByName(String name);

  public UseCfdi getBySatCode(CUsoCFDI searchId);

  public PagePos<SelectDTO> getPaginated(int page, int size);
  
}
