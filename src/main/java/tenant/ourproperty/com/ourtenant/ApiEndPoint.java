/*
 * Builds request addresses and bodies for the app's API calls and hashes text for them. url joins
 * SERVER with the api folder and a method name, and bodyParameter turns a flat string map into
 * JSON object text. md5 and SHA512 both run through digest, which hashes the UTF-8 bytes and
 * writes them as hex. The two hosts are read once, when the class is loaded.
 */
package tenant.ourproperty.com.ourtenant;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Server address of the app's API, plus the request helpers the callers share. SERVER comes from
 * the JVM system property "ourtenant.server" and ends in "/". MEDIA, the host of the portal's job
 * media (folder paths under "/stories/"), comes from "ourtenant.media" and ends in "/".
 */
public class ApiEndPoint {
    public static String SERVER = System.getProperty("ourtenant.server", "https://portal.example/");
    public static String MEDIA = System.getProperty("ourtenant.media", "https://media.example/");

    /**
     * Full URL of an API method, for example url("token") gives SERVER + "api/token".
     */
    public static String url(String name) {
        return SERVER + "api/" + name;
    }

    /**
     * JSON text of the map, one string member per entry.
     */
    public static String bodyParameter(Map<String, String> params) {
        // Example: a map with user set to "ann" gives {"user":"ann"}.
        return new JSONObject(params).toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        return digest("MD5", text);
    }

    /**
     * Lower-case hex SHA-512 of the UTF-8 text.
     */
    public static String SHA512(String text) {
        return digest("SHA-512", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each byte gives two hex characters, high half first. The & 0xf drops the sign
                // bits that shifting a negative byte brings in, so 0xff gives "ff" and 0x0a gives
                // "0a" with its leading zero kept. MD5 therefore yields 32 characters and SHA-512
                // yields 128.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers of md5 and SHA512 need no checked exception handling.
            throw new IllegalStateException(e);
        }
    }
}
