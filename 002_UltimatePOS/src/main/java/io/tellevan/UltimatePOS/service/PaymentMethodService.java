/*
 * Declares PaymentMethod management through message support, Enterprise-scoped paging and catalog
 * CRUD, keyed by String. It adds UUID-based delete and enable calls that return String-keyed maps,
 * body validation, and lookups by name or by behavior description within an Enterprise. A
 * PaymentMethodDTO can be obtained in three ways: from a CashOut, from a SearchSaleDTO or from an
 * invoice UUID.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentMethodDTO;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethod;
import io.tellevan.UltimatePOS.sat.domain.PaymentMethodSetting;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface PaymentMethodService extends MessageSupportService<PaymentMethod, String>, PageableEnterpriseService<PaymentMethod, String>, CRUDCatalogService<PaymentMethod, String> {

    @Override
    PaymentMethod save(PaymentMethod savedPaymentMethod);

    @Override
    void delete(String id);

    PaymentMethod update(PaymentMethod savedPaymentMethod);

    List<PaymentMethodSetting> getSettingByPaymentMethod(PaymentMethod paymentMethod);

    @Override
    List<PaymentMethod> getAll();

    Iterable<PaymentMethod> findAll();

    PaymentMethod getByName(String name) ;

    PaymentMethodDTO getPaymentMethodForGlobalInvoice(CashOut globalInvoice);

    /**
     * Overloads delete by UUID; unlike the void String-id version, it returns a result map.
     */
    Map<String,Object> delete(UUID uuid);

    PaymentMethod getToWriteByUuid(UUID uuid);

    Map<String,Object> enable(UUID uuidEntity);

    Map<String,Object> validateBody(PaymentMethod entity);

    List<PaymentMethod> getAllAvailable(Enterprise enterprise);

    PaymentMethodDTO getPaymentMethodForGlobalInvoice(SearchSaleDTO searchSaleDTO);

    PaymentMethodDTO getPaymentMethodByInvoice(UUID uuid);

    PaymentMethod getByBehaviorDescription(String claveId, Enterprise enterprise);
}
