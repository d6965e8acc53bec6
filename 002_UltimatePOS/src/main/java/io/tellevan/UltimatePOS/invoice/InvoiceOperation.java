/*
 * Invoice actions, each holding a Spanish label that getExtension returns.
 */
package io.tellevan.UltimatePOS.invoice;

public enum InvoiceOperation {
    STAMP("Timbrar"),
    CANCEL("Cancelar"),
    SEND("Enviar"),
    VIEW("Ver PDF");

    private String operation;

    InvoiceOperation(String ext) {
        operation = ext;
    }

    public String getExtension() {
        return operation;
    }

}
