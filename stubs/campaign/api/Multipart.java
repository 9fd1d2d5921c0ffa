/*
 * Part of the stand-in for the campaign's API server (see ApiServer): a small multipart/form-data
 * parser for the register, photo and team uploads.
 */
package campaign.api;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Multipart {

    static final class Part {
        String filename; // null for a text field
        String contentType; // null when the part has none
        byte[] bytes;

        boolean isFile() {
            return filename != null;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /**
     * Splits the body on the boundary named in the Content-Type header. A repeated name keeps its
     * first part. Returns null when the header names no multipart boundary.
     */
    static Map<String, Part> parse(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return null;
        String boundary = param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) return null;

        // With a CRLF in front, every delimiter (the first included) is CRLF "--" boundary.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break; // closing delimiter
            int next = indexOf(data, delimiter, start);
            int headersEnd = indexOf(data, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;

            String name = null;
            Part part = new Part();
            // The first line is the rest of the delimiter line (normally empty).
            String[] lines = new String(data, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n");
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String header = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (header.equalsIgnoreCase("Content-Disposition")) {
                    name = param(value, "name");
                    part.filename = param(value, "filename");
                } else if (header.equalsIgnoreCase("Content-Type")) {
                    part.contentType = value;
                }
            }
            part.bytes = Arrays.copyOfRange(data, headersEnd + headerEnd.length, next);
            if (name != null) parts.putIfAbsent(name, part);
            pos = next;
        }
        return parts;
    }

    /** The value of key=value or key="value" among the ;-separated parameters of a header. */
    private static String param(String header, String key) {
        String[] items = header.split(";");
        for (int i = 1; i < items.length; i++) {
            String item = items[i].trim();
            int eq = item.indexOf('=');
            if (eq < 0 || !item.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = item.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
