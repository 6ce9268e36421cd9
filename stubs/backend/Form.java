// Part of the stand-in for the app's backend (not servable): the fields of one request, read from
// the query string and from a multipart/form-data (as OapiRequest sends it) or url-encoded body.
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Form {

    private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** Every value of each field, in the order they came; OapiRequest may send a name twice. */
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    static Form parse(String rawQuery, String contentType, byte[] body) {
        Form form = new Form();
        form.addUrlEncoded(rawQuery);
        if (contentType != null && body.length > 0) {
            String type = contentType.toLowerCase();
            if (type.startsWith("multipart/form-data")) {
                form.addMultipart(body, boundaryOf(contentType));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                form.addUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The first value sent under this name, or null. */
    String get(String name) {
        List<String> list = values.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    String get(String name, String defaultValue) {
        String value = get(name);
        return value == null ? defaultValue : value;
    }

    /** The first value of each field, for the records the server keeps. */
    Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            map.put(entry.getKey(), entry.getValue().get(0));
        }
        return map;
    }

    private void add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void addUrlEncoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static String boundaryOf(String contentType) {
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    /**
     * The body is read as ISO-8859-1 so each byte is one char, then each value is turned back into
     * its UTF-8 text. A file part's value is its file name.
     */
    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break; // closing delimiter
            }
            if (text.startsWith("\r\n", start)) {
                start += 2;
            }
            int end = text.indexOf("\r\n" + delimiter, start);
            if (end < 0) {
                break;
            }
            addPart(text.substring(start, end));
            pos = end + 2;
        }
    }

    private void addPart(String part) {
        int split = part.indexOf("\r\n\r\n");
        if (split < 0) {
            return;
        }
        String name = null;
        String fileName = null;
        for (String header : part.substring(0, split).split("\r\n")) {
            if (header.toLowerCase().startsWith("content-disposition:")) {
                Matcher n = PART_NAME.matcher(header.substring(header.indexOf(':') + 1));
                if (n.find()) name = n.group(1);
                Matcher f = PART_FILE.matcher(header);
                if (f.find()) fileName = f.group(1);
            }
        }
        if (name == null) {
            return;
        }
        String raw = part.substring(split + 4);
        add(name, fileName != null ? fileName : new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }
}
