/*
 * Extends Operation with invoicing data: an error message, a link to a global cash-out, type,
 * receipt type, way to pay, kind, a code, and child InvoiceRecord rows. The record set only picks
 * up rows whose dtype is 'InvoiceRecord', and the cascade carries saves and deletes down to those
 * rows. Stamp and cancel dates are aliases over the inherited due and paid dates, so writing
 * either one overwrites the other. On output Jackson skips records, enterprise, owner and
 * relatedOperations, and it ignores unknown properties on input.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.hibernate.annotations.Where;

@Entity
@JsonIgnoreProperties (
		ignoreUnknown = true,
		value = { "records", "enterprise", "owner", "relatedOperations" }
)
public class Invoice extends Operation {

	// The column is sized for 300 characters; setError trims longer text before storing it.
	@Column (
			name = "error",
			length = 300
	)
	private String error;

	// Optional, so an invoice may have no global cash-out; Jackson drops the cash-out's nested
	// references.
	@ManyToOne (
			optional = true
	)
	@JoinColumn (
			name = "global_cashout_uuid"
	)
	@JsonIgnoreProperties (
			value = { "generalCashOut", "owner", "register", "cashier", "supervisorOpen", "supervisorClose" },
			allowSetters = true
	)
	private CashOut globalCashout;

	@Enumerated (
			EnumType.STRING
	)
	@Column (
			name = "enum_type"
	)
	private InvoiceType invoiceType;

	@Enumerated (
			EnumType.STRING
	)
	@Column (
			name = "pos_operation_enum_receipt_type"
	)
	private CTipoDeComprobante receiptType;

	@Column (
			name = "pos_operation_str_way_to_pay"
	)
	private String wayToPay;

	@Enumerated (
			EnumType.STRING
	)
	@Column (
			name = "pos_operation_enum_invoice_kind"
	)
	private InvoiceKind invoiceKind;

	// Only rows whose discriminator is InvoiceRecord join this lazy set, and CascadeType.ALL
	// repeats each save, merge or delete of the invoice on its records. The set starts empty, so
	// addInvoiceRecord works on a new invoice.
	@Where (
			clause = "dtype = 'InvoiceRecord' "
	)
	@OneToMany (
			mappedBy = "parentOperation",
			cascade = CascadeType.ALL,
			fetch = FetchType.LAZY
	)
	@JsonIgnoreProperties (
			value = { "owner", "parentOperation", "enterprise", "records", "creditNotes"},
			allowSetters = true
	)
	private Set<InvoiceRecord> records = new HashSet<>();

	@Column (
			name = "pos_operation_str_code",
			length = 32
	)	
	private String code;

	// Never stored; it starts empty each time an invoice is loaded.
	@Transient
	private List<String> operations = new ArrayList<>();

	public String getError() {
		return error;
	}

	public void setError(String error) {
		// Keeps at most 299 characters: a 350-character message is cut to its first 299, while
		// null and shorter text are stored unchanged.
		if (error != null && error.length() > 299) {
			this.error = error.substring(0, 299);
		} else {
			this.error = error;
		}
	}

	public CashOut getGlobalCashout() {
		return globalCashout;
	}

	public void setGlobalCashout(CashOut globalCashout) {
		this.globalCashout = globalCashout;
	}

	public InvoiceType getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(InvoiceType enumType) {
		this.invoiceType = enumType;
	}

	public CTipoDeComprobante getReceiptType() {
		return receiptType;
	}

	public void setReceiptType(CTipoDeComprobante receiptType) {
		this.receiptType = receiptType;
	}

	public String getWayToPay() {
		return wayToPay;
	}

	public void setWayToPay(String wayToPay) {
		this.wayToPay = wayToPay;
	}

	// Overrides the kind accessors declared by Operation, backed here by the
	// pos_operation_enum_invoice_kind column.
	@Override
	public InvoiceKind getInvoiceKind() {
		return invoiceKind;
	}

	@Override
	public void setInvoiceKind(InvoiceKind invoiceKind) {
		this.invoiceKind = invoiceKind;
	}

	public Set<InvoiceRecord> getRecords() {
		return records;
	}

	public void setRecords(Set<InvoiceRecord> records) {
		this.records = records;
	}

	// Adds to this side only. The foreign key is written from the record's parentOperation, so
	// that field must also point here, or the record is saved without this parent.
	public void addInvoiceRecord(InvoiceRecord invoiceRecord) {
		records.add(invoiceRecord);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getOperations() {
		return operations;
	}

	public void setOperations(List<String> operations) {
		this.operations = operations;
	}

	// True only when dueDate falls in the current month of the current year by the system clock. A
	// due date in March checked during March of the same year gives true, the same month a year
	// later gives false, and a null due date gives false.
	public boolean isInPeriod() {
		if (this.getDueDate() != null) {
			LocalDateTime currentDate = LocalDateTime.now();
			if (this.getDueDate().getYear() == currentDate.getYear()) {
				if (this.getDueDate().getMonthValue() == currentDate.getMonthValue()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;				
			}
		} else {
			return false;			
		}
	}

	// The stamp date lives in the inherited dueDate column, so isInPeriod also tests the stamp
	// date.
	public LocalDateTime getStampDate() {
		return this.getDueDate();
	}

	public void setStampDate(LocalDateTime stampDate) {
		this.setDueDate(stampDate);
	}

	// The cancel date shares the inherited datePaid column.
	public LocalDateTime getCancelDate() {
		return this.getDatePaid();
	}

	public void setCancelDate(LocalDateTime cancelDate) {
		this.setDatePaid(cancelDate);
	}

}
