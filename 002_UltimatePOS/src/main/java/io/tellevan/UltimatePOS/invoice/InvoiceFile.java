/*
 * Static helpers for the invoice file store. One builds a per-year, per-month directory under a
 * root and creates it on demand. One deletes a file if it exists. One pulls Base64-decoded bytes
 * out of a stamping response kept in a map under the key "response".
 */
package io.tellevan.UltimatePOS.invoice;

import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.ItemResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceFile.class);

    public static String getPath(String rootPath, LocalDateTime localDateTime) {

        // The month is not zero-padded, and parts are joined without a separator. So a root of
        // "/inv/" with month 3 gives "/inv/<year>/3/", and the root must end with a separator.
        String year =  localDateTime.getYear() + "/";
        String month =  localDateTime.getMonth().getValue() + "/";

        String pathStr = rootPath + year + month;
        Path path = Paths.get(pathStr);
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                LOGGER.error(IOException.class + ": " + e.getMessage());
            }
        }

        // Path.toString drops the trailing slash, which is why callers add "/" before the file
        // name. A failed directory creation is only logged, and the path is still returned.
        return path.toString();
    }

    public static void deleteFile(String rootPath) {

        Path path = Paths.get(rootPath);
        if (Files.exists(path)) {
            try {
                Files.delete(path);
            } catch (IOException e) {
                LOGGER.error(IOException.class + ": " + e.getMessage());
            }
        }
    }

    public static byte[] getBytesResponse(Map<String, Object> map, String type) {

        byte[] bytesResponse = null;

        FactureResponse response = (FactureResponse) map.get("response");

        // Each succeeding item overwrites the result, so the last succeeding item wins. Null is
        // returned when the response is absent, failed or has no succeeding item. A type of "xml"
        // or "pdf" picks that payload, and any other value picks the encode field.
        if (response != null && response.isSucceed()) {
            for (ItemResult ir : response.getResult().getItems()) {

                if (ir.isSucceed()) {
                    if (type.equals("xml")) {
                        bytesResponse = new Base64XML().decodeBase64(ir.getXml());
                    } else if (type.equals("pdf")) {
                        bytesResponse = new Base64XML().decodeBase64((ir.getPdf()));
                    } else {
                        bytesResponse = new Base64XML().decodeBase64((ir.getEncode()));
                    }
                }
            }
        }

        return bytesResponse;
    }
}
