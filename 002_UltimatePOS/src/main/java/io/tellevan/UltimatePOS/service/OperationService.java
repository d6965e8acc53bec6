/*
 * Declares the central service contract for Operation entities, on top of message support and
 * filtered paging with CRUD. It covers lookups by String id, folio or UUID, with many "Hidrated"
 * getters for related types such as Deposit, Withdrawal, TransferOrder and Waste. Other groups
 * handle payment and credit bookkeeping: balances, paids, parcialities and payment methods. Report
 * listings come back as PagePos pages filtered by a String-keyed map and an Enterprise. Some
 * queries take a function that receives and returns a Hibernate Criteria, which lets the caller
 * add restrictions.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.BuyOrder;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Cotization;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.RequestOrder;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.domain.Waste;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.domain.dto.Operation.AccountEasyInfoDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.WasteDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationItemSearchDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentCreditDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.hibernate.Criteria;

public interface OperationService extends MessageSupportService<Operation, String>, PaginableService<Operation, String> {
    @Override
    Operation save(Operation operation);

    /**
     * Takes a CreditSalePayment but is declared to return the wider Operation type.
     */
    Operation savePaymentDeserializer(CreditSalePayment operation);

   /**
    * Overrides the inherited delete for a String id; it returns nothing, unlike the map-returning
    * operations elsewhere in this contract.
    */
   @Override
   void delete(String id);

    Operation getOperation(String id);

    @Override
    Iterable<Operation> getAll();

    Operation getOperationByFolio(String folio);

    Operation getOperationHidrated(Operation operation);

    Operation getOperationForInvoice(Operation operation);

    Invoice getLastInvoice(Operation operation);

    Operation update(Operation operation);

    boolean existOperations(Place place, LocalDateTime startDate, LocalDateTime endDate);

    /**
     * The caller's function receives a Hibernate Criteria and returns one. The subClass argument
     * selects the type queried, and results come back as untyped maps, not entities.
     */
    List<Map<?, ?>> getOperationWithSubClassAndRestirctions(Class<?> subClass, Function<Criteria, Criteria> restrictions);

    Operation getOperationWithReceiver(String uuid);

    List<Operation> getRelatedOperations(Operation operation);

    List<Operation> getRelatedPayments(Operation operation);

    BigDecimal getDebitBalance(Operation operation);

    Sale toSale(Operation operation, CashOut cashOut);

    BigDecimal getPaymentAmount(Operation operation);

    /**
     * Overload of getPaymentAmount that takes a String identifier instead of an Operation
     * instance.
     */
    BigDecimal getPaymentAmount(String operation);

    List<OperationDTO> getOperationsResume(CashOut cashOut);

    Operation getOperationForGlobalInvoice();

    Operation getStampedOperation(UUID operation);

    Operation getOperationWithRelatedOperation(Operation operation);

    Invoice getGlobalStampedOperation(UUID uuid);

    Deposit getDepositHidrated(UUID uuid);

    Withdrawal getWithdrawalHidrated(UUID uuid);

    Cotization getCotizationHidrated(UUID uuid);

    Invoice getStampedInvoiceByCashOut(UUID uuid);

    Invoice getInvoiceByCashOut(UUID uuid);

    List<OperationDTO> getOperationWithType();

    List<Operation> getOperationWithCommissionAgents();

    TransferOrder getTransferHidrated(UUID uuid);

    RequestOrder getRequestOrder(UUID uuid);

    /**
     * Takes two UUIDs, the order's own and a second one named uuidSupplies.
     */
    BuyOrder getBuyOrder(UUID uuid, UUID uuidSupplies);

    List<OperationItemSearchDTO> getTransferItems(Class<?> subclass, Function<Criteria, Criteria> restrictions);

    Operation getReceivedOrderByParentOperation(UUID uuid);

    /**
     * Takes a raw Class, so no generic type check ties the class to the search DTO.
     */
    Long getTotalRows(SearchMovementOperationDTO searchDTO, Class typeClass);

    Operation getSaleForPrint(Operation operation);

    List<Sale> getGroupingOperation(Place place, LocalDateTime start, LocalDateTime end);

    /**
     * Each listing takes a zero-or-one-based page index as the implementation defines, a page
     * size, a String-keyed filter map and the owning Enterprise, and returns a PagePos of the
     * listed type.
     */
    PagePos<Operation> getSaleListForPlaceAndDatesPaginated(int page, int size, Map<String, Object> filters, Enterprise owner);

    PagePos<SaleListDTO> getSaleListForReport(int page, int size, Map<String, Object> filters, Enterprise owner);

    PagePos<WasteDTO> getWasteListForPlaceAndDatesPaginated(int page, int size, Map<String, Object> filters, Enterprise owner);

    Map<String, Object> validateBuyServiceItems(BuyOrder buyOrder, OperationStatus status);

    /**
     * Overloaded with addCreditSalePayment(Credit, PaymentCreditDTO), which returns a String-keyed
     * map instead of the entity.
     */
    BuyOrder addCreditSalePayment(BuyOrder buyOrder, PaymentCreditDTO paymentCreditDTO);

    BigDecimal getTotalCreditBuyOrder(BuyOrder buyOrder);

    Waste getWasteHidrated(UUID uuid, UUID presentationUuid);

    /**
     * Creation and cancellation both declare ErrorExceptionRollback in their throws clause, apart
     * from their String-keyed map result.
     */
    Map<String, Object> createCreditOperation(Credit credit, User user) throws ErrorExceptionRollback;

    Map<String, Object> cancelCreditOperation(Credit credit, User user) throws ErrorExceptionRollback;

    PagePos<Map<String, Object>> getCreditPaid(int page, int size, Map<String, Object> filters);

    PagePos<Map<String, Object>> getReceivablePaid(int page, int size, Map<String, Object> filters);

    Credit getCredit(UUID uuid, UUID placeUuid);

    BigDecimal getTotalCredit(Credit credit);

    Map<String, Object> addCreditSalePayment(Credit credit, PaymentCreditDTO paymentCreditDTO);

    List<Operation> getReferencesFrom(Operation operation);

    List<Operation> getPaidsForOperation(Operation operation);

    Operation getPreviousPaid(Operation operation);

    List<Operation> getPaidsForOperationHidrated(Operation operation);

    Operation addOperationItemToOperation(Operation operation, List<OperationItem> items, boolean validate);

    AccountEasyInfoDTO getAccountFromOperation(Operation operation);

    Account getAccountFromSale(Operation oper);

    OperationDTO getOperationDTOByUuid(UUID uuid);

    /**
     * IllegalStateException is unchecked, so this throws clause documents the failure but does not
     * force callers to catch it.
     */
    void replacePaymentMethod(Operation operation, PaymentMethodsDescription paymentMethodsDescription, Set<PaymentMethodsDescription> newPaymentMethod) throws IllegalStateException;

    void addPaymentMethodsOperation(Operation operation, Set<PaymentMethodsDescription> paymentMethodsDescriptions) throws IllegalStateException;

    /**
     * Returns a boxed Boolean; unboxing it straight into a condition would throw
     * NullPointerException if null came back.
     */
    Boolean isLastParciality(UUID operation, BigDecimal amount);

    PagePos<Map<String, Object>> searchCreditsByClient(int page, int size, Map<String, Object> filters);

    /**
     * Pairs with isLastParciality: both take the operation UUID, and this one returns a BigDecimal
     * amount.
     */
    BigDecimal getLastParciality(UUID operation);
}
