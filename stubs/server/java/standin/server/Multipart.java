/*
 * Reads a multipart/form-data body, as the stand-in servers receive it from the app's Apache httpmime
 * uploads (the avatar upload to api.plx, the contact form to contactus2.plx): each part's name and its
 * content, text parts as UTF-8, file parts (those with a filename) byte for byte as ISO-8859-1 text.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private Multipart() {
    }

    /** The parts of the body by name, or null when the content type is not multipart/form-data. */
    static Map<String, String> parts(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) return null;
        // the boundary parameter may be quoted and followed by others (httpmime adds a charset)
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Map<String, String> parts = new HashMap<>();
        // ISO-8859-1 keeps one char per byte, so offsets found in the text are offsets in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int blank = part.indexOf("\r\n\r\n");
            if (blank < 0) continue;
            String headers = part.substring(0, blank);
            Matcher name = NAME.matcher(headers);
            if (!name.find()) continue;
            // the part's content ends with the line break before the next boundary
            String content = part.substring(blank + 4, part.length() - 2);
            parts.putIfAbsent(name.group(1), headers.contains("filename=") ? content
                    : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }
}
