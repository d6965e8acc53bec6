package io.tellevan.UltimatePOS.invoice.domain;

/**
 * The request's "entity" block, holding the "data" block.
 */
public class EntityFacture {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
