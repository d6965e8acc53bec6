/*
 * Holds invoice facts for one operation: the operation and invoice UUIDs, a status typed as
 * OperationStatus, a stamp date, a folio, an InvoiceKind and two Boolean markers. There is only
 * the implicit no-argument constructor, so each reference field other than the two markers stays
 * null until its setter runs.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

import io.tellevan.UltimatePOS.domain.InvoiceKind;
import io.tellevan.UltimatePOS.domain.OperationStatus;

import java.time.LocalDateTime;
import java.util.UUID;

public class OperationInvoiceDataDTO {
    private UUID operationUuid;
    private UUID invoiceUuid;
    private OperationStatus invoiceStatus;
    /**
     * Both markers start as Boolean.FALSE, but their setters accept null. After that the getter
     * returns null, and unboxing it in a condition throws NullPointerException.
     */
    private Boolean hasInvoice = false;
    private Boolean hasInvoiceCreditNotes = false;
    /**
     * LocalDateTime carries no zone or offset, so the stamp time means whatever zone the caller
     * assumed when setting it.
     */
    private LocalDateTime stampDate;
    
    private String invoiceFolio;
    
    private InvoiceKind invoiceKind;

    
    public UUID getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(UUID operationUuid) {
        this.operationUuid = operationUuid;
    }

    public UUID getInvoiceUuid() {
        return invoiceUuid;
    }

    public void setInvoiceUuid(UUID invoiceUuid) {
        this.invoiceUuid = invoiceUuid;
    }

    public OperationStatus getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(OperationStatus invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public Boolean getHasInvoice() {
        return hasInvoice;
    }

    public void setHasInvoice(Boolean hasInvoice) {
        this.hasInvoice = hasInvoice;
    }

    public Boolean getHasInvoiceCreditNotes() {
        return hasInvoiceCreditNotes;
    }

    public void setHasInvoiceCreditNotes(Boolean hasInvoiceCreditNotes) {
        this.hasInvoiceCreditNotes = hasInvoiceCreditNotes;
    }

	public LocalDateTime getStampDate() {
		return stampDate;
	}

	public void setStampDate(LocalDateTime stampDate) {
		this.stampDate = stampDate;
	}

	public String getInvoiceFolio() {
		return invoiceFolio;
	}

	public void setInvoiceFolio(String invoiceFolio) {
		this.invoiceFolio = invoiceFolio;
	}

	public InvoiceKind getInvoiceKind() {
		return invoiceKind;
	}

	public void setInvoiceKind(InvoiceKind invoiceKind) {
		this.invoiceKind = invoiceKind;
	}
    
    
}
