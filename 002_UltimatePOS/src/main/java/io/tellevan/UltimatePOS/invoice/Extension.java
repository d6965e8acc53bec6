/*
 * File name suffixes for invoice artifacts, appended straight after a name, e.g. "A1" with
 * STAMPED_XML gives A1_stamped.xml.
 */
package io.tellevan.UltimatePOS.invoice;

public enum Extension {
    XML("." + "xml"),
    STAMPED_XML("_stamped." + "xml"),
    PDF(".pdf"),
    CANCEL("_canceled."+"xml"),
    CREDIT_NOTE("_credit_note.xml");

    private String extension;

    Extension(String ext) {
        extension = ext;
    }

    public String getExtension() {
        return extension;
    }
}
