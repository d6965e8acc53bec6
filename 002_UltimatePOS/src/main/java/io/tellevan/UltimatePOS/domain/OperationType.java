/*
 * Operation kinds, each paired with a Spanish display label that toString returns instead of the
 * constant name.
 */
package io.tellevan.UltimatePOS.domain;

public enum OperationType {
    ALL("Todos"),
    SALE("Venta"),
    COTIZATION("Cotización"),
    CASHORDER("Pedido"),
    CREDIT("Crédito");

    private String label;

    OperationType(String label) {
        this.label = label;
    }


    @Override
    public String toString() {
        return this.label;
    }
}
