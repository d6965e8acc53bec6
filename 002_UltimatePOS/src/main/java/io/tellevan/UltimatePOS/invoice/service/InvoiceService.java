/*
 * Declares the invoice operations a service offers, all keyed by UUIDs, String ids or domain
 * objects. Lookups take an operation or invoice UUID and return one Invoice, a list, or a Boolean.
 * Creation methods take an Operation or a list of OperationDTO together with an OriginOperation
 * and return the new Invoice. Validations take a request body plus an Enterprise and return a Map.
 * Paged queries return PagePos. A few methods update stamped status or derived values on
 * operations.
 */
package io.tellevan.UltimatePOS.invoice.service;

import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.InvoiceRecord;
import io.tellevan.UltimatePOS.domain.InvoiceType;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.dto.Operation.InvoiceOperationsSearch;
import io.tellevan.UltimatePOS.domain.dto.Operation.OperationInvoiceDataDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchMovementOperationDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.SearchSaleDTO;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.util.PagePos;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extending MessageForwardingService means any implementation must also supply that interface's
 * methods, so one object fills both roles.
 */
public interface InvoiceService extends MessageForwardingService {

    Invoice getCreditNoticeOfGlobalInvoiceByChasoutAndOperation(UUID operationUuid, String invoiceUuid);

    Invoice getByLastStampedByParentUuid(UUID parentUuid);

    Boolean hasInvoices(UUID operationUuid);

    Invoice getLastInvoiceByOperationUuid(UUID valueOf);

    /**
     * Validation results come back as a Map<String, Object> rather than a typed result, so callers
     * have to know which keys an implementation puts in it; both validation methods take an
     * Enterprise.
     */
    Map<String, Object> validateThirdPartieBody(Map<String, Object> body, Enterprise enterprise);

    Invoice createThirdPartieInvoice(Operation mainOperation, InvoiceType invoiceType, OriginOperation originOperation);

    List<OperationDTO> getSalesToStampByDays(LocalDate startDate, LocalDate endDate, UUID placeUuid);

    Map<String, Object> validateGlobalBody(SearchSaleDTO search, Enterprise enterprise);

    InvoiceRecord createRecordByInvoice(Invoice invoice);

    Invoice createGlobalInvoice(List<OperationDTO> operations, Place place, OriginOperation originOperation);

    Invoice getStamped(UUID operationUuid);

    Invoice getLastInvoiceStampedByOperationUuid(UUID mapTo);

    List<Invoice> getStampedCreditPaymentsInvoices(UUID operationUuid);

    Invoice createPaymentInvoice(Operation operation, OriginOperation originOperation);

    void saveFromMessage(Invoice operation);

    /**
     * The three paged queries take page and size ints and wrap their results in PagePos. getAll
     * and getInvoiceOperations also take an Enterprise, while getRecordsByInvoice is narrowed only
     * by the invoice id.
     */
    PagePos<Invoice> getAll(int page, int size, SearchMovementOperationDTO searchMovementOperation, Enterprise enterprise);

    Invoice getById(String id);

    PagePos<Operation> getInvoiceOperations(int page, int size, InvoiceOperationsSearch invoiceOperationsSearch, Enterprise enterprise);

    void updateValuesOfInvoiceOperations(Invoice invoice);

    Invoice getInvoiceWithReferencesFrom(UUID valueOf);

    List<OperationDTO> getSalesToStampByInvoice(UUID invoiceId);

    Operation getOperationToStampByInvoiceId(UUID invoiceId);

    PagePos<InvoiceRecord> getRecordsByInvoice(int page, int size, UUID invoiceId);

    /**
     * get and getById both take a String id, unlike most lookups here, which take a UUID.
     */
    Invoice get(String id);

    Invoice getCreditNoteByOperation(UUID operationId);

    Invoice createCreditNoteInvoice(Invoice refundInvoice, Operation mainOperation,
                                    OriginOperation originOperation);

    List<Invoice> getRelatedInvoiceEFromInvoice(UUID invoiceId);

    int updateStampedStatusOnOperations(UUID invoiceId, boolean globalStatus);

    OperationInvoiceDataDTO getOperationInvoiceData(UUID operationUuid);

    Boolean hasInvoicesByType(UUID invoiceId, CTipoDeComprobante receiptType);

    List<Invoice> getRelatedInvoiceByInvoiceId(UUID valueOf);

    Invoice getLastInvoiceByOperationCreditSalePaymentUuid(UUID valueOf);

    List<Invoice> getInvoiceByStatusAndPlce(OperationStatus canceled, Place place);

    Invoice getLastInvoiceByOperationUuidAndReceiptType(UUID valueOf, CTipoDeComprobante receiptType);
}
