/*
 * An Invoice subclass with no fields of its own; its rows fill Invoice.records through the dtype
 * filter.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class InvoiceRecord extends Invoice {

}
