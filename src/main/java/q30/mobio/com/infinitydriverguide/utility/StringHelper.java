package q30.mobio.com.infinitydriverguide.utility;

import java.nio.charset.StandardCharsets;

public class StringHelper {

    /**
     * Decodes text whose characters are the bytes of UTF-8 text read as Latin-1, e.g. "GrÃ¼n"
     * gives "Grün". Text that is not such (it holds characters past Latin-1, or its bytes are no
     * valid UTF-8) comes back as it is.
     */
    public static String convertFromUTF8(String s) {
        if (s == null) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0xFF) {
                return s;
            }
        }
        String decoded = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return decoded.indexOf('\uFFFD') >= 0 ? s : decoded;
    }
}
