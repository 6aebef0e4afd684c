package a.ki.kineticsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of the upload bodies
 */
public class GzipUtils {

    /**
     * Compresses a text with gzip
     * @param text to compress, encoded as UTF-8
     * @return the gzip bytes of the text
     */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are read only after the try
        // block; reading them inside it would give a truncated body.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
