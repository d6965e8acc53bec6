/*
 * Lists the statuses an operation can take, each paired with a Spanish display label fixed at
 * construction.
 */
package io.tellevan.UltimatePOS.domain;

public enum OperationStatus {
    ALL("Todas"),
    CREATE("Creada"),
    OPEN("Abierta"),
    CLOSE("Cerrada"),
    CANCEL("Cancelada"),
    STAMPED("Timbrada"),
    COMPLETED("Completado"),
    STAMPED_ERROR("Error Timbrado"),
    STAMPED_CANCEL("Factura Cancelada"),
    STAMPED_CANCEL_ERROR("Error Cancelar Factura"),
    STAMPED_CANCEL_PROCESS("Factura en proceso de cancelación"),
    TRANSITO("Transferencia en transito"),
    UPDATED("Operacion a sido modificada"),
    DELETE("Eliminado"),
    SENT("Enviado"),
    RECEIVED("Recibido"),
    PAID("Pagado"),
    PROCESSED("Procesado"),
    AUTHORIZED("Autorizado"),
    IN_TRANSIT("En tránsito"),
    PROCESSING("Procesando"),
    DISPATCHED("Despachado"),
    SPEC_CANCELLATION("Cancelacion pendiente"),
    CANCEL_REQUEST("Solicitud de cancelaci\ufffdn"),
    CANCELLATION_PROCESSED("Cancelacion especial");


    private String label;

    OperationStatus(String label) {
        this.label = label;
    }


    /**
     * Returns the label rather than the constant name, so string concatenation or display shows
     * "Cerrada" instead of CLOSE. Use name() when the constant itself is needed, for example with
     * Enum.valueOf, which would not accept the label.
     */
    @Override
    public String toString() {
        return this.label;
    }
}
