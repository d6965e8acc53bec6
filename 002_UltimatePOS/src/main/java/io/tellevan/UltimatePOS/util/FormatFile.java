/*
 * Names the three file formats: PDF, XLS and XLSX.
 */
package io.tellevan.UltimatePOS.util;

public enum FormatFile {
    PDF,
    XLS,
    XLSX
}
