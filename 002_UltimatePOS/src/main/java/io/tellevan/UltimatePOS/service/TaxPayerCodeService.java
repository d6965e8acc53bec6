/*
 * Declares TaxPayerCode lookups scoped by Enterprise. They sit on top of message support,
 * enterprise-scoped paging and catalog CRUD, all keyed by String.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.ThirdPartie;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

public interface TaxPayerCodeService extends MessageSupportService<TaxPayerCode, String>, PageableEnterpriseService<TaxPayerCode, String>, CRUDCatalogService<TaxPayerCode, String>{

  public TaxPayerCode getTaxPayerCodeForThirdPartie(ThirdPartie thirdPartie, Enterprise enterprise);

  public TaxPayerCode getTaxPayerCodeByCode(String code, Enterprise enterprise);

  /**
   * Returns only a boolean, whereas the two code lookups return the entity itself.
   */
  public boolean existByCodeAndEnterprise(String rfc, Enterprise enterprise);

  public TaxPayerCode getByCodeAndEnterprise(String accountKey, Enterprise enterprise);
}
