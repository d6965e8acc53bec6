package io.tellevan.UltimatePOS.invoice.domain;

/**
 * The enterprise's branch ("sucursal") at the invoicing service, identified by its numeric id.
 */
public class Branch {

    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
