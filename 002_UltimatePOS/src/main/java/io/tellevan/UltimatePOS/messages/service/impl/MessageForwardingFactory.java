/*
 * Routes a forwarding request to a domain service chosen by an entity type name. localForwarding
 * passes only the id list, while cloudForwarding also passes the enterprise and, for some types,
 * the place. Both return a map with an "isValid" Boolean and a "message" String, so callers learn
 * whether the type was recognized. A recognized type only triggers the service call; any exception
 * from that service propagates, and no map is returned.
 */
package io.tellevan.UltimatePOS.messages.service.impl;

import io.tellevan.UltimatePOS.invoice.service.InvoiceService;
import io.tellevan.UltimatePOS.service.BuyOrderService;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.service.RequestOrderService;
import io.tellevan.UltimatePOS.service.SaleService;
import io.tellevan.UltimatePOS.service.TransferOrderService;
import io.tellevan.UltimatePOS.stock.service.BatchMovementDetailService;
import io.tellevan.UltimatePOS.stock.service.BatchService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessageForwardingFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageForwardingFactory.class.getName());
    /**
     * Keys of the response map returned by both forwarding methods.
     */
    private static final String IS_VALID = "isValid";
    private static final String MESSAGE = "message";
    private BatchMovementDetailService batchMovementDetailService;
    private BatchService batchService;
    private BuyOrderService buyOrderService;
    private CashOutService cashOutService;
    private InvoiceService invoiceService;
    private OperationService operationService;
    private RequestOrderService requestOrderService;
    private SaleService saleService;
    private TransferOrderService transferOrderService;

    @Autowired
    public void setBatchMovementDetailService(BatchMovementDetailService batchMovementDetailService) {
        this.batchMovementDetailService = batchMovementDetailService;
    }

    @Autowired
    public void setBatchService(BatchService batchService) {
        this.batchService = batchService;
    }

    @Autowired
    public void setBuyOrderService(BuyOrderService buyOrderService) {
        this.buyOrderService = buyOrderService;
    }

    @Autowired
    public void setCashOutService(CashOutService cashOutService) {
        this.cashOutService = cashOutService;
    }

    @Autowired
    public void setInvoiceService(InvoiceService invoiceService) {
        this.invoiceService = invoiceService;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Autowired
    public void setRequestOrderService(RequestOrderService requestOrderService) {
        this.requestOrderService = requestOrderService;
    }

    @Autowired
    public void setSaleService(SaleService saleService) {
        this.saleService = saleService;
    }

    @Autowired
    public void setTransferOrderService(TransferOrderService transferOrderService) {
        this.transferOrderService = transferOrderService;
    }

    /**
     * The type must match a case label exactly: "Sale" reaches saleService, while "sale" falls to
     * the default branch with isValid false.
     */
    public Map<String, Object> localForwarding(String type, List<UUID> list) {
        Map<String, Object> response = new HashMap<>();
        Boolean isValid = true;
        // On a recognized type this initial text stays as the response message; only the default
        // branch replaces it.
        String message = String.format("Initializing forwarding of %s", type);
        LOGGER.info(String.format("Initializing forwarding of %s", type));
        // A Java switch on a String compares with equals, so a null type throws
        // NullPointerException instead of reaching default.
        switch (type) {
            case "BuyOrder": {
                this.buyOrderService.localForwarding(list);
                break;
            }
            case "TransferOrder": {
                this.transferOrderService.localForwarding(list);
                break;
            }
            case "RequestOrder": {
                this.requestOrderService.localForwarding(list);
                break;
            }
            case "Sale": {
                this.saleService.localForwarding(list);
                break;
            }
            case "Batch": {
                this.batchService.localForwarding(list);
                break;
            }
            case "BatchDetail": {
                this.batchMovementDetailService.localForwarding(list);
                break;
            }
            case "Cashout": {
                this.cashOutService.localForwarding(list);
                break;
            }
            case "Invoice": {
                this.invoiceService.localForwarding(list);
                break;
            }
            // Unknown types call no service, log the miss, and report isValid false with an
            // explanatory message.
            default : {
                LOGGER.info(String.format("There is not local forwarding for %s", type));
                message = String.format("There is not local forwarding for %s", type);
                isValid = false;
                break;
            }
        }
        // The map is built after the switch, so it is filled only if the chosen service call
        // returned normally.
        response.put(IS_VALID, isValid);
        response.put(MESSAGE, message);
        return response;
    }

    /**
     * Uses the same type names as localForwarding, but also forwards the enterprise and, depending
     * on the type, the place.
     */
    public Map<String, Object> cloudForwarding(String type, List<UUID> list, Enterprise enterprise, Place place) {
        Map<String, Object> response = new HashMap<>();
        Boolean isValid = true;
        String message = String.format("Initializing forwarding of %s", type);
        LOGGER.info(String.format("Initializing forwarding of %s", type));
        switch (type) {
            case "BuyOrder": {
                // BuyOrder, TransferOrder, RequestOrder and Sale receive null in place of the
                // place argument; only Batch, BatchDetail, Cashout and Invoice get the caller's
                // place.
                this.buyOrderService.cloudForwarding(list, enterprise, null);
                break;
            }
            case "TransferOrder": {
                this.transferOrderService.cloudForwarding(list, enterprise, null);
                break;
            }
            case "RequestOrder": {
                this.requestOrderService.cloudForwarding(list, enterprise, null);
                break;
            }
            case "Sale": {
                this.saleService.cloudForwarding(list, enterprise, null);
                break;
            }
            case "Batch": {
                this.batchService.cloudForwarding(list, enterprise, place);
                break;
            }
            case "BatchDetail": {
                this.batchMovementDetailService.cloudForwarding(list, enterprise, place);
                break;
            }
            case "Cashout": {
                this.cashOutService.cloudForwarding(list, enterprise, place);
                break;
            }
            case "Invoice": {
                this.invoiceService.cloudForwarding(list, enterprise, place);
                break;
            }
            // As in localForwarding, an unrecognized type yields isValid false and a message
            // naming the type.
            default : {
                LOGGER.info(String.format("There is not cloud forwarding for %s", type));
                message = String.format("There is not cloud forwarding for %s", type);
                isValid = false;
                break;
            }
        }
        response.put(IS_VALID, isValid);
        response.put(MESSAGE, message);
        return response;
    }
}
