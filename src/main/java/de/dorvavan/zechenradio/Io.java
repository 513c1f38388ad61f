package de.dorvavan.zechenradio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reading with a size cap.
 */
public final class Io {
    private Io() {
    }

    /**
     * Returns every byte of the stream; a stream longer than limit fails instead of being cut.
     */
    public static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // The check runs before writing, so the output never grows past limit. With limit 4, a
            // 4-byte stream passes and a 5-byte stream fails.
            if (out.size() + count > limit) throw new IOException("Datei ist größer als " + limit + " Bytes");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
