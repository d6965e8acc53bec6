/*
 * Holds the payload of an invoicing request: the voucher list, plus a branch that InvoiceRestImpl
 * sets only for stamping and otherwise leaves out of the JSON.
 */
package io.tellevan.UltimatePOS.invoice.domain;

import java.util.List;

public class Data {

    private List<Voucher> comprobantes;
    private Branch sucursal;

    public List<Voucher> getComprobantes() {
        return comprobantes;
    }

    public void setComprobantes(List<Voucher> comprobantes) {
        this.comprobantes = comprobantes;
    }

    public Branch getSucursal() {
        return sucursal;
    }

    public void setSucursal(Branch sucursal) {
        this.sucursal = sucursal;
    }

}
