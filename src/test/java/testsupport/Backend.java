package testsupport;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.model.UserProfile;

/**
 * Reads and writes the test backend (Parse Server's REST API with the master key), and makes
 * users for tests.
 */
public final class Backend {
    /**
     * A Parse Server must listen on this local port; without it every call fails with an
     * AssertionError.
     */
    public static final String PARSE = "http://127.0.0.1:1337/parse";

    private Backend() {
    }

    /** A REST call with the master key; returns the JSON answer. */
    public static JSONObject rest(String method, String path, JSONObject body) {
        // Every failure, an HTTP error included, surfaces as an AssertionError wrapping the cause.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(PARSE + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", "novenas-app");
            connection.setRequestProperty("X-Parse-Master-Key", "novenas-master");
            connection.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Answers of 400 and above are read from the error stream, whose text then goes into
            // the exception message.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (code >= 400) {
                    throw new IllegalStateException(method + " " + path + ": " + code + " " + text);
                }
                return new JSONObject(text);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The objects of a class matching a where clause (JSON), as the server holds them. */
    public static JSONArray find(String className, String where) {
        try {
            String query = where == null ? "" : "&where=" + java.net.URLEncoder.encode(where, "UTF-8");
            // Without a where clause every object of the class is listed; at most 1000 come back,
            // and any more are cut off.
            return rest("GET", "/classes/" + className + "?limit=1000" + query, null).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The seeded devotion with this title. */
    public static JSONObject devotion(String title) {
        try {
            // With no devotion of that title, index 0 throws and the call fails; with several, the
            // first in server order is used.
            return find("Devotion", new JSONObject().put("title", title).toString()).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static String uniqueEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    /** Signs up a new user with this email and password and makes it the app's current user. */
    public static UserProfile signUp(String email, String password) throws ParseException {
        UserProfile user = new UserProfile();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.signUp();
        // The current user is returned rather than the local object, so the caller gets what
        // signUp left as current.
        return (UserProfile) ParseUser.getCurrentUser();
    }

    /**
     * Gives the user a novena of the seeded devotion with this title: prayed up to lastPrayedDay
     * (0: not started), started 20 days ago and, when finished, finished 9 days later. Returns its id.
     */
    public static String userDevotion(String userId, String title, int lastPrayedDay, boolean finished) {
        try {
            // day is 86,400,000 ms; started 20 days ago and finished 11 days ago puts the finish 9
            // days after the start.
            long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
            JSONObject body = new JSONObject()
                    .put("userRef", pointer("_User", userId))
                    .put("devotionRef", pointer("Devotion", devotion(title).getString("objectId")))
                    .put("lastPrayedDay", lastPrayedDay)
                    .put("startedAt", date(now - 20 * day));
            if (finished) {
                body.put("finishedAt", date(now - 11 * day));
            }
            return rest("POST", "/classes/UserDevotion", body).getString("objectId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A Parse pointer to the object of this class with this id, as REST bodies hold it. */
    public static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    private static JSONObject date(long millis) throws Exception {
        // Instant.toString gives ISO-8601 in UTC ending in Z, the form Parse's Date type holds.
        return new JSONObject().put("__type", "Date").put("iso", java.time.Instant.ofEpochMilli(millis).toString());
    }
}
