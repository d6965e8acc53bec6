/*
 * Values are stored by name in ImpresionAreaConfig's 30-character type column.
 */
package io.tellevan.UltimatePOS.domain.impresionArea;

public enum ImpresionAreaType {
    DEFAULT,
    DEFAULT_BACKUP,
    BACKUP,
    BACKUP_1
}
