/*
 * Top-level JSON body sent by InvoiceRestImpl, wrapping one entity that carries the request data.
 */
package io.tellevan.UltimatePOS.invoice.domain;

public class RequestData {

    private EntityFacture entity;

    public EntityFacture getEntity() {
        return entity;
    }

    public void setEntity(EntityFacture entity) {
        this.entity = entity;
    }
}
