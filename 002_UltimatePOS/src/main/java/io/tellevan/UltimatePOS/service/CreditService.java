/*
 * Declares credit operations scoped to an enterprise: lookups by UUID for reading or for update,
 * creation returning a result map, lookup by parent operation UUID or by payment, folio search
 * returning SaleListDTO rows, and a Boolean check of a requested quantity against a credit. It
 * extends no other interface, so it carries no generic CRUD contract.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface CreditService {
    public Credit getToReadByUuidAndEnterprise(UUID uuid, Enterprise fromRequest);
    public Credit getToUpdateByUuidAndEnterprise(UUID operationUuid, Enterprise fromRequest);
    public Map<String, Object> createCreditOnCloud(Credit creditRequest, Enterprise fromRequest);
    public Credit getByParentOperationUuid(UUID uuid);
    public List<Credit> getCreditByPayment(CreditSalePayment operation);
    public List<CreditSalePayment> getPaymentsOld(Credit requestCredit,CreditSalePayment payment);
    public List<SaleListDTO> searchByFolio(Enterprise enterprise,String folio);
    public Boolean searchForPartiality(BigDecimal quantityToRequest, UUID creditUuid);
    /**
     * Overloads getCreditByPayment to take a general Operation instead of a CreditSalePayment.
     */
    public List<Credit> getCreditByPayment(Operation operation);
}
