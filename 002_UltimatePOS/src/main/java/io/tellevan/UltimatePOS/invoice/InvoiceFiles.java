/*
 * Writes and deletes invoice artifacts in the year/month folder from InvoiceFile.getPath. Each
 * file is named by a name or uuid followed by an Extension suffix.
 */
package io.tellevan.UltimatePOS.invoice;

import io.tellevan.UltimatePOS.invoice.domain.ItemResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceFiles {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceFiles.class.getName());

    public static void saveStampedInvoice(String xml, String fileName, String path, Extension extension,
                                          LocalDateTime date) {

        FileWriter fileWriter;

        try {
            // Errors while opening or writing the stamped XML are logged and not rethrown.
            fileWriter = new FileWriter(InvoiceFile.getPath(path, date) + "/"
                    + fileName + extension.getExtension());
            fileWriter.write(xml);
            fileWriter.close();
        } catch (IOException ioException) {
            LOGGER.error("IOException: " + ioException.getMessage());
        }
    }

    public static void saveInvoicePDF(String uuid, LocalDateTime localDateTime, String path, ItemResult ir) throws IOException {

        // The PDF payload is Base64-decoded before writing. Unlike the XML save, IO errors here
        // reach the caller, and try-with-resources closes the stream.
        byte[] xmldecode = new Base64XML().decodeBase64(ir.getPdf());
        File file = new File(InvoiceFile.getPath(path, localDateTime) + "/" +
                uuid + Extension.PDF.getExtension());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(xmldecode);
        }
    }

    public static void deleteInvoiceFile(String fileName, String path, LocalDateTime date, Extension extension) {
        // Building the path can create the year/month folders even when there is nothing to
        // delete. A missing file is left alone.
        String rootPath = InvoiceFile.getPath(path, date) + "/" + fileName + extension.getExtension();
        InvoiceFile.deleteFile(rootPath);
    }
}
