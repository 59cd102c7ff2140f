// Stand-in for the Kinvey backend: it runs in the app's process and keeps one JSON file per
// collection under the app's files dir (files/kinvey/<collection>.json), seeded on first use from
// com/kinvey/seed.json on the class path. It does the server-side work the app relies on: queries,
// reference resolution, "_id"/"_kmd"/"_acl" on save, per-user collections, users, files, the points
// rule for submissions and the custom endpoints.
package com.kinvey.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ArrayMap;
import com.kinvey.java.Query;
import com.kinvey.java.core.KinveyClientCallback;
import com.kinvey.java.core.KinveyJsonResponseException;
import com.kinvey.java.model.FileMetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {

    static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    static final String USERS = "user", FILES = "_blob";
    /** Collections whose records only their creator sees, as the backend's permissions did. */
    private static final List<String> OWN = Arrays.asList("ActivitySubmissions", "SocialBookmarks", "FlaggedSocialFeeds");

    private final File dir;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<GenericJson>> cache = new HashMap<String, List<GenericJson>>();

    Backend(Context context) {
        dir = new File(context.getFilesDir(), "kinvey");
        prefs = context.getSharedPreferences("kinvey", Context.MODE_PRIVATE);
    }

    /** Does the work on the calling thread and posts its answer to the main looper. */
    <T> void run(final KinveyClientCallback<T> callback, Callable<T> work) {
        T result = null;
        Throwable error = null;
        try {
            // Unlike the Kinvey SDK, which runs its async requests off the main thread, work
            // started on the main thread blocks it until done, and only the callback is deferred
            // through post.
            result = work.call();
        } catch (Throwable t) {
            error = t;
        }
        if (callback != null) {
            final T r = result;
            final Throwable e = error;
            main.post(() -> {
                if (e != null) {
                    callback.onFailure(e);
                } else {
                    callback.onSuccess(r);
                }
            });
        }
    }

    static <T> T as(Object value, Class<T> cls) throws IOException {
        return JSON.fromString(JSON.toString(value), cls);
    }

    @SuppressWarnings("unchecked")
    static <T> T[] asArray(List<GenericJson> records, Class<T> cls) throws IOException {
        T[] out = (T[]) Array.newInstance(cls, records.size());
        for (int i = 0; i < out.length; i++) {
            out[i] = as(records.get(i), cls);
        }
        return out;
    }

    String activeUserId() {
        return prefs.getString("active_user", null);
    }

    void setActiveUserId(String id) {
        prefs.edit().putString("active_user", id).apply();
    }

    // ---- collections ----

    private synchronized List<GenericJson> records(String collection) throws IOException {
        if (!dir.exists()) {
            // The seed is written only when files/kinvey is missing, so clearing the app's data
            // brings back the seeded records, whereas data on the hosted service outlive the app's
            // storage and are shared across devices.
            seed();
        }
        List<GenericJson> list = cache.get(collection);
        if (list == null) {
            list = new ArrayList<GenericJson>();
            File f = new File(dir, collection + ".json");
            if (f.exists()) {
                try (InputStream in = Files.newInputStream(f.toPath())) {
                    JSON.createJsonParser(in, StandardCharsets.UTF_8).parseArray(list, GenericJson.class);
                }
            }
            cache.put(collection, list);
        }
        return list;
    }

    private void write(String collection) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, collection + ".json"))) {
            out.write(JSON.toByteArray(cache.get(collection)));
        }
    }

    /** Copies the placeholder images beside the seed into files/kinvey/files, rewrites "seed:NAME"
     * to their file: URLs, stamps "_kmd" where the seed has none and writes every collection. */
    private void seed() throws IOException {
        File files = new File(dir, "files");
        files.mkdirs();
        String text = read(Backend.class.getResourceAsStream("/com/kinvey/seed.json"));
        Matcher m = Pattern.compile("seed:([\\w.-]+)").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            File image = new File(files, m.group(1));
            if (!image.exists()) {
                try (InputStream in = Backend.class.getResourceAsStream("/com/kinvey/img/" + m.group(1))) {
                    Files.copy(in, image.toPath());
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("file://" + image.getAbsolutePath()));
        }
        m.appendTail(sb);
        GenericJson seed = JSON.fromString(sb.toString(), GenericJson.class);
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            List<GenericJson> list = new ArrayList<GenericJson>();
            for (Object o : (List<?>) e.getValue()) {
                GenericJson record = as(o, GenericJson.class);
                if (record.get("_kmd") == null) {
                    record.put("_kmd", meta(now(), now()));
                }
                list.add(record);
            }
            cache.put(e.getKey(), list);
            write(e.getKey());
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, Object> meta(String ect, String lmt) {
        Map<String, Object> kmd = new ArrayMap<String, Object>();
        kmd.put("ect", ect);
        kmd.put("lmt", lmt);
        return kmd;
    }

    private boolean visible(String collection, GenericJson record) {
        return !OWN.contains(collection)
                || (activeUserId() != null && activeUserId().equals(Query.valueAt(record, "_acl.creator")));
    }

    private GenericJson stored(String collection, Object id) throws IOException {
        for (GenericJson r : records(collection)) {
            if (r.get("_id") != null && r.get("_id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** A copy of the record; a user's copy never holds the password. */
    private GenericJson copy(String collection, GenericJson record) throws IOException {
        GenericJson c = as(record, GenericJson.class);
        if (collection.equals(USERS)) {
            c.remove("password");
        }
        return c;
    }

    synchronized GenericJson byId(String collection, String id) throws IOException {
        GenericJson r = stored(collection, id);
        if (r == null || !visible(collection, r)) {
            throw new KinveyJsonResponseException("EntityNotFound: " + collection + "/" + id);
        }
        return copy(collection, r);
    }

    synchronized GenericJson byId(String collection, String id, String[] resolves) throws IOException {
        return resolve(byId(collection, id), resolves, 0);
    }

    synchronized List<GenericJson> find(String collection, Query query, String[] resolves, int depth) throws IOException {
        List<GenericJson> out = new ArrayList<GenericJson>();
        for (GenericJson r : records(collection)) {
            if (visible(collection, r) && (query == null || query.matches(r))) {
                out.add(copy(collection, r));
            }
        }
        if (query != null) {
            out = query.sortAndLimit(out);
        }
        for (GenericJson r : out) {
            resolve(r, resolves, depth);
        }
        return out;
    }

    /** Resolves the named reference fields one level, and with depth N every reference N levels. */
    private GenericJson resolve(GenericJson record, String[] names, int depth) throws IOException {
        for (Map.Entry<String, Object> e : record.entrySet()) {
            boolean named = names != null && Arrays.asList(names).contains(e.getKey());
            Object v = e.getValue();
            for (Object item : v instanceof List ? (List<?>) v : Arrays.asList(v)) {
                if (named || depth > 0) {
                    resolveReference(item, Math.max(depth, 1));
                }
            }
        }
        return record;
    }

    @SuppressWarnings("unchecked")
    private void resolveReference(Object value, int depth) throws IOException {
        if (!(value instanceof Map) || !"KinveyRef".equals(((Map<?, ?>) value).get("_type"))) {
            return;
        }
        Map<String, Object> ref = (Map<String, Object>) value;
        String collection = (String) ref.get("_collection");
        GenericJson target = stored(collection, ref.get("_id"));
        if (target != null) {
            ref.put("_obj", resolve(copy(collection, target), null, depth - 1));
        }
    }

    /** Creates or replaces the record by "_id", with "_kmd" {ect, lmt} and "_acl.creator". */
    @SuppressWarnings("unchecked")
    synchronized GenericJson save(String collection, Object entity) throws IOException {
        GenericJson record = as(entity, GenericJson.class);
        if (record.get("_id") == null) {
            record.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        }
        List<GenericJson> list = records(collection);
        GenericJson old = stored(collection, record.get("_id"));
        String now = now();
        record.put("_kmd", meta(old != null ? (String) Query.valueAt(old, "_kmd.ect") : now, now));
        Map<String, Object> acl = record.get("_acl") instanceof Map ? (Map<String, Object>) record.get("_acl") : new ArrayMap<String, Object>();
        if (acl.get("creator") == null) {
            acl.put("creator", old != null ? Query.valueAt(old, "_acl.creator") : activeUserId());
        }
        record.put("_acl", acl);
        if (old != null) {
            list.set(list.indexOf(old), record);
        } else {
            list.add(record);
        }
        write(collection);
        if (old == null && collection.equals("ActivitySubmissions")) {
            addPoints(record);
        }
        return copy(collection, record);
    }

    /** A new submission adds its activity's points to its creator's stored points. */
    private void addPoints(GenericJson submission) throws IOException {
        GenericJson activity = stored("Activities", Query.valueAt(submission, "_activity._id"));
        GenericJson user = stored(USERS, Query.valueAt(submission, "_acl.creator"));
        if (activity != null && user != null && activity.get("points") instanceof BigDecimal) {
            Object points = user.get("points");
            BigDecimal old = points instanceof BigDecimal ? (BigDecimal) points : BigDecimal.ZERO;
            user.put("points", old.add((BigDecimal) activity.get("points")));
            write(USERS);
        }
    }

    // ---- users ----

    private GenericJson userNamed(String username) throws IOException {
        for (GenericJson u : records(USERS)) {
            if (username != null && username.equals(u.get("username"))) {
                return u;
            }
        }
        return null;
    }

    synchronized GenericJson login(String username, String password) throws IOException {
        GenericJson u = userNamed(username);
        if (u == null || password == null || !password.equals(u.get("password"))) {
            throw new KinveyJsonResponseException("InvalidCredentials: wrong username or password");
        }
        return copy(USERS, u);
    }

    /** A new user from the local fields; null username and password make a guest. */
    synchronized GenericJson createUser(GenericJson local, String username, String password) throws IOException {
        GenericJson record = as(local, GenericJson.class);
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        record.put("_id", id);
        record.put("username", username != null ? username : "guest-" + id.substring(0, 12));
        record.put("password", password != null ? password : UUID.randomUUID().toString());
        if (userNamed((String) record.get("username")) != null) {
            throw new KinveyJsonResponseException("UserAlreadyExists: this username is already taken");
        }
        Map<String, Object> acl = new ArrayMap<String, Object>();
        acl.put("creator", id);
        record.put("_acl", acl);
        return save(USERS, record);
    }

    /** Stores the local user's fields; a "password" field sets the password, else it is kept. */
    synchronized GenericJson updateUser(GenericJson local) throws IOException {
        GenericJson old = stored(USERS, local.get("_id"));
        if (old == null) {
            throw new KinveyJsonResponseException("UserNotFound: no active user");
        }
        GenericJson record = as(local, GenericJson.class);
        GenericJson named = userNamed((String) record.get("username"));
        if (named != null && named != old) {
            throw new KinveyJsonResponseException("UserAlreadyExists: this username is already taken");
        }
        if (record.get("password") == null) {
            record.put("password", old.get("password"));
        }
        return save(USERS, record);
    }

    synchronized boolean knownUser(String usernameOrEmail) throws IOException {
        for (GenericJson u : records(USERS)) {
            if (usernameOrEmail != null && (usernameOrEmail.equals(u.get("username")) || usernameOrEmail.equals(u.get("email")))) {
                return true;
            }
        }
        return false;
    }

    // ---- files ----

    /** Keeps a copy of the file under files/kinvey/files and stores its metadata with a file: URL. */
    synchronized GenericJson upload(FileMetaData meta, File file) throws IOException {
        if (meta.getId() == null) {
            meta.setId(UUID.randomUUID().toString());
        }
        File dest = new File(new File(dir, "files"), meta.getId() + "-" + (meta.getFileName() != null ? meta.getFileName() : file.getName()));
        dest.getParentFile().mkdirs();
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        meta.setDownloadURL("file://" + dest.getAbsolutePath());
        return save(FILES, meta);
    }

    // ---- custom endpoints ----

    synchronized GenericJson endpoint(String name, GenericJson input) throws IOException {
        GenericJson answer = new GenericJson();
        if (name.equals("isValidCode")) {
            // the code must be one of the TrackedCodes of that assignment
            for (GenericJson code : records("TrackedCodes")) {
                if (code.get("code") != null && code.get("code").equals(input.get("code"))
                        && String.valueOf(input.get("assignmentId")).equals(Query.valueAt(code, "_activity._id"))) {
                    answer.put("status", Boolean.TRUE);
                    answer.put("code", copy("TrackedCodes", code));
                    return answer;
                }
            }
            answer.put("status", Boolean.FALSE);
            answer.put("message", "This code is not valid for this assignment.");
            return answer;
        } else if (name.equals("setSentMessageRead")) {
            GenericJson sent = stored("SentMessages", input.get("sentMessageID"));
            if (sent == null) {
                throw new KinveyJsonResponseException("EntityNotFound: SentMessages/" + input.get("sentMessageID"));
            }
            sent.put("read", Boolean.TRUE);
            return save("SentMessages", sent);
        }
        throw new KinveyJsonResponseException("EndpointNotFound: " + name);
    }
}
