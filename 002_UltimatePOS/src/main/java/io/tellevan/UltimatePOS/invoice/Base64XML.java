/*
 * Converts XML text to Base64 over its UTF-8 bytes, and decodes Base64 back to bytes. The text can
 * come from a string or from a file in the year/month folder that InvoiceFile.getPath builds.
 */
package io.tellevan.UltimatePOS.invoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Base64XML {

    private static final Logger LOGGER = LoggerFactory.getLogger(Base64XML.class);
    
    public String encodeBase64XmlByString(String xmlString) throws IOException {
        String encodedXml = Base64.getEncoder().encodeToString(xmlString.getBytes(StandardCharsets.UTF_8));
        //Test decode
        byte[] bytes = decodeBase64(encodedXml);
        // The encoded value is decoded again and the resulting text is logged as a check before
        // the encoding is returned.
        LOGGER.info(new String(bytes));

        return encodedXml;
    }

    public String encodeBase64XmlByFile(String xmlName, LocalDateTime localDateTime, String path) {
        String encodedXml = "";
        StringBuilder sb;

        File xmlFile = new File(xmlName);

        try {
            // Reads from the year/month folder, then "/", then the name, then ".xml". Because
            // xmlFile is a File, its path string is what gets joined, so name "A1" gives
            // .../A1.xml.
            Reader fileReader = new FileReader(InvoiceFile.getPath(path, localDateTime) + "/" + xmlFile + Extension.XML.getExtension());
            BufferedReader bufReader = new BufferedReader(fileReader);
            sb = new StringBuilder();
            String line = bufReader.readLine();
            // Each line, including the last, is rejoined with "\n", so the original line endings
            // are replaced before encoding.
            while( line != null){
                sb.append(line).append("\n");
                line = bufReader.readLine();
            }
            bufReader.close();

            encodedXml = Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));

        } catch (FileNotFoundException e) {
            // A missing or unreadable file is logged, and the empty string is returned instead of
            // an exception.
            LOGGER.error(FileNotFoundException.class + ": " + e.getMessage());
        } catch (IOException e) {
            LOGGER.error(IOException.class + ": " + e.getMessage());
        }


        return encodedXml;
    }

    /**
     * Base64.Decoder throws IllegalArgumentException when the input is not valid Base64.
     */
    public byte[] decodeBase64(String base64String) {
        return Base64.getDecoder().decode(base64String);
    }

}
