// Stand-in for the app's backend and image host: the backend's in-memory state and rules.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users, sessions, likes, matches with their messages, venues and the records tests check
 * (invites, reports, SMS codes). Loaded from stubserver/seed.json; every method is synchronized.
 */
public class Store {

    static final long HOUR = 60 * 60 * 1000L;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Comparator<ObjectNode> NEAREST_FIRST = new Comparator<ObjectNode>() {
        @Override
        public int compare(ObjectNode x, ObjectNode y) {
            return Double.compare(x.path("distance").asDouble(), y.path("distance").asDouble());
        }
    };
    /** Top-level User fields a profile update leaves alone: the id and what answers derive. */
    private static final Set<String> DERIVED = new HashSet<>(Arrays.asList(
            "id", "firstPick", "distance", "timeStamp", "endDate", "chatEndTime", "updateRequired"));
    private static final Pattern VERSION_CODE = Pattern.compile("\\((\\d+)\\)\\s*$");

    /** One user: the profile as the app sees it, plus what only the server keeps. */
    public static class Account {
        public final ObjectNode profile;
        public String fbToken, vkToken, mobileNumber, deviceId;
        public long lastActive;
        public final Set<String> liked = new LinkedHashSet<>();
        public final Set<String> disliked = new LinkedHashSet<>();

        Account(ObjectNode profile) {
            this.profile = profile;
        }

        public String id() {
            return profile.path("id").asText();
        }
    }

    /** A match of two users with their messages, oldest first. */
    public static class Match {
        public final String a, b;
        /** When the match was made; tests may move it back to arrange an older match. */
        public long timeStamp;
        public final List<ObjectNode> messages = new ArrayList<>();

        Match(String a, String b, long timeStamp) {
            this.a = a;
            this.b = b;
            this.timeStamp = timeStamp;
        }

        boolean has(String id) {
            return a.equals(id) || b.equals(id);
        }

        String other(String id) {
            return a.equals(id) ? b : a;
        }
    }

    private final ImageHost images;
    private int minVersionCode;
    private final ObjectNode newUser;
    private final JsonNode pages;
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final List<ObjectNode> venues = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private String lastSmsCode;
    private final List<ObjectNode> invites = new ArrayList<>();
    private final List<ObjectNode> reports = new ArrayList<>();
    private final Random random = new Random();
    private long lastStamp;

    Store(ImageHost images) throws IOException {
        this.images = images;
        JsonNode seed;
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
            seed = MAPPER.readTree(in);
        }
        String cloud = seed.path("cloudName").asText();
        minVersionCode = seed.path("minVersionCode").asInt();
        newUser = (ObjectNode) seed.path("newUser");
        pages = seed.path("pages");
        JsonNode items = seed.path("items");

        for (JsonNode u : seed.path("users")) {
            ObjectNode p = u.deepCopy();
            Account acc = new Account(p);
            acc.fbToken = p.path("fbtoken").textValue();
            acc.vkToken = p.path("vktoken").textValue();
            for (JsonNode liked : p.path("liked")) {
                acc.liked.add(liked.asText());
            }
            ArrayNode photos = p.putArray("pProf");
            int i = 0;
            for (JsonNode colour : p.path("photoColors")) {
                photos.add(images.addColour(cloud, "seed-" + acc.id() + "-" + i++, colour.asText()));
            }
            for (String list : new String[]{"likes", "friends"}) {
                ArrayNode out = MAPPER.createArrayNode();
                for (JsonNode itemId : p.path(list)) {
                    JsonNode item = items.path(itemId.asText());
                    String url = images.addColour(cloud, "item-" + itemId.asText(), item.path("color").asText());
                    out.addObject().put("id", itemId.asText()).put("name", item.path("name").asText())
                            .put("picture", url).put("source", url);
                }
                p.set(list, out);
            }
            p.remove(Arrays.asList("fbtoken", "vktoken", "liked", "photoColors"));
            users.put(acc.id(), acc);
        }

        long now = System.currentTimeMillis();
        for (JsonNode m : seed.path("matches")) {
            String a = m.path("users").path(0).asText(), b = m.path("users").path(1).asText();
            users.get(a).liked.add(b);
            users.get(b).liked.add(a);
            Match match = new Match(a, b, now - m.path("minutesAgo").asLong() * 60000);
            for (JsonNode msg : m.path("messages")) {
                long ts = now - msg.path("minutesAgo").asLong() * 60000;
                ObjectNode message = msg.deepCopy();
                message.remove("minutesAgo");
                message.put("id", newId()).put("sentAt", ts).put("timeStamp", ts);
                match.messages.add(message);
            }
            matches.put(key(a, b), match);
        }

        for (JsonNode v : seed.path("venues")) {
            ObjectNode venue = v.deepCopy();
            ArrayNode urls = venue.putArray("images");
            int i = 0;
            for (JsonNode colour : venue.path("imageColors")) {
                urls.add(images.addColour(cloud, "venue-" + venue.path("venueId").asText() + "-" + i++, colour.asText()));
            }
            venue.remove("imageColors");
            venues.add(venue);
        }
    }

    // ---- sign-in and sessions ----

    /** Signs in the user holding that Facebook ("fbtoken") or VK ("vktoken") token, creating one on first use. */
    public synchronized ObjectNode signInWithToken(String kind, String token, String version) {
        Account acc = null;
        for (Account a : users.values()) {
            if (token.equals(kind.equals("fbtoken") ? a.fbToken : a.vkToken)) {
                acc = a;
            }
        }
        if (acc != null && acc.profile.path("blocked").asBoolean()) {
            throw new BackendServer.ApiError(403, "This account has been blocked");
        }
        if (acc == null) {
            acc = createAccount();
            if (kind.equals("fbtoken")) {
                acc.fbToken = token;
            } else {
                acc.vkToken = token;
            }
        }
        return authAnswer(acc, version);
    }

    public synchronized String issueSmsCode(String mobileNumber) {
        lastSmsCode = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobileNumber, lastSmsCode);
        // No text message leaves the process here: the code is only printed to standard output,
        // and returned, where a real SMS sign-in would deliver it to the phone.
        System.out.println("[stubserver] SMS to " + mobileNumber + ": your code is " + lastSmsCode);
        return lastSmsCode;
    }

    /** Signs in (creating on first use) the user of that number when the code issued for it matches. */
    public synchronized ObjectNode signInWithSmsCode(String mobileNumber, String code, String deviceId) {
        if (mobileNumber == null || code == null) {
            throw new BackendServer.ApiError(400, "mobile_number and auth_code are required");
        }
        String issued = smsCodes.get(mobileNumber);
        if (issued == null) {
            throw new BackendServer.ApiError(400, "No code was sent to this number");
        }
        if (!issued.equals(code)) {
            throw new BackendServer.ApiError(401, "Wrong code");
        }
        smsCodes.remove(mobileNumber);
        Account acc = null;
        for (Account a : users.values()) {
            if (mobileNumber.equals(a.mobileNumber)) {
                acc = a;
            }
        }
        if (acc == null) {
            acc = createAccount();
            acc.mobileNumber = mobileNumber;
        }
        acc.deviceId = deviceId;
        return authAnswer(acc, null);
    }

    /** Starts a new session for the user and answers its token. */
    public synchronized String newSession(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    /** The id of the session's user, whose last request time it records; 401 for an unknown token. */
    public synchronized String authenticate(String authToken) {
        Account acc = authToken == null || sessions.get(authToken) == null ? null : users.get(sessions.get(authToken));
        if (acc == null) {
            throw new BackendServer.ApiError(401, "Not authorized");
        }
        acc.lastActive = System.currentTimeMillis();
        return acc.id();
    }

    private Account createAccount() {
        ObjectNode p = newUser.deepCopy();
        p.put("id", "u-" + newId());
        Account acc = new Account(p);
        users.put(acc.id(), acc);
        return acc;
    }

    private ObjectNode authAnswer(Account acc, String version) {
        acc.lastActive = System.currentTimeMillis();
        Matcher m = VERSION_CODE.matcher(version == null ? "" : version);
        ObjectNode user = acc.profile.deepCopy();
        user.put("updateRequired", m.find() && Integer.parseInt(m.group(1)) < minVersionCode);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("authToken", newSession(acc.id())).put("id", acc.id());
        answer.set("gender", acc.profile.get("gender"));
        answer.set("user", user);
        return answer;
    }

    // ---- /me ----

    /** Merges the non-null fields sent into the caller's profile and answers the profile. */
    public synchronized ObjectNode updateProfile(String callerId, JsonNode update) {
        ObjectNode profile = account(callerId).profile;
        merge(profile, update, true);
        return profile.deepCopy();
    }

    private static void merge(ObjectNode into, JsonNode from, boolean top) {
        Iterator<Map.Entry<String, JsonNode>> fields = from.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            if (f.getValue().isNull() || top && DERIVED.contains(f.getKey())) {
                continue;
            }
            if (f.getValue().isObject() && into.path(f.getKey()).isObject()) {
                merge((ObjectNode) into.get(f.getKey()), f.getValue(), false);
            } else {
                into.set(f.getKey(), f.getValue());
            }
        }
    }

    /** The other users around lat/lng the caller may still rate, nearest first. */
    public synchronized ArrayNode nearby(String callerId, double lat, double lng, double maxKm,
                                         int ageFrom, int ageTo, String pref) {
        Account me = account(callerId);
        List<ObjectNode> found = new ArrayList<>();
        for (Account other : users.values()) {
            ObjectNode p = other.profile;
            String gender = p.path("gender").asText();
            int age = p.path("age").asInt();
            if (other == me || me.liked.contains(other.id()) || me.disliked.contains(other.id())
                    || !located(p)
                    || age < ageFrom || ageTo < 55 && age > ageTo
                    || !(pref.equals("both") || pref.equals(gender))) {
                continue;
            }
            double km = km(lat, lng, p.path("latitude").asDouble(), p.path("longitude").asDouble());
            if (km <= maxKm) {
                found.add(view(other, me).put("distance", tenths(km)));
            }
        }
        Collections.sort(found, NEAREST_FIRST);
        return MAPPER.createArrayNode().addAll(found);
    }

    /** The caller's matches made after lastMatchTs and conversations with messages after lastMsgTs. */
    public synchronized ObjectNode updates(String callerId, long lastMatchTs, long lastMsgTs) {
        Account me = account(callerId);
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode matched = answer.putArray("matches");
        ArrayNode conversations = answer.putArray("conversations");
        for (Match m : matches.values()) {
            if (!m.has(callerId)) {
                continue;
            }
            String otherId = m.other(callerId);
            if (m.timeStamp > lastMatchTs) {
                ObjectNode other = view(users.get(otherId), me).put("timeStamp", m.timeStamp)
                        .put("chatEndTime", m.timeStamp + 24 * HOUR).put("endDate", m.timeStamp + 48 * HOUR);
                ObjectNode mine = me.profile;
                if (located(mine) && located(other)) {
                    other.put("distance", tenths(km(mine.path("latitude").asDouble(), mine.path("longitude").asDouble(),
                            other.path("latitude").asDouble(), other.path("longitude").asDouble())));
                }
                matched.add(other);
            }
            ArrayNode newer = MAPPER.createArrayNode();
            ObjectNode lastText = null;
            for (ObjectNode msg : m.messages) {
                if (msg.path("timeStamp").asLong() > lastMsgTs) {
                    newer.add(msg);
                }
                if (msg.path("type").asText().equals("text") || msg.path("type").asText().equals("photo")) {
                    lastText = msg;
                }
            }
            if (newer.size() > 0) {
                ObjectNode c = conversations.addObject().put("id", otherId);
                c.set("messages", newer);
                c.set("lastTextMessage", lastText);
                c.put("endTs", m.timeStamp + 24 * HOUR);
            }
        }
        return answer;
    }

    public synchronized void invite(String callerId, String phone) {
        invites.add(MAPPER.createObjectNode().put("from", callerId).put("phone", phone)
                .put("at", System.currentTimeMillis()));
    }

    /** Removes the user with their sessions, matches and messages, and the likes given to them. */
    public synchronized void delete(String userId) {
        users.remove(userId);
        sessions.values().removeAll(Collections.singleton(userId));
        clearChats(userId);
        for (Account a : users.values()) {
            a.liked.remove(userId);
            a.disliked.remove(userId);
        }
    }

    /** Removes the user's matches and their messages. */
    public synchronized void clearChats(String userId) {
        Iterator<Match> it = matches.values().iterator();
        while (it.hasNext()) {
            if (it.next().has(userId)) {
                it.remove();
            }
        }
    }

    // ---- /users, /matches ----

    /** Records the like; when the other user already liked the caller they are matched (answers true). */
    public synchronized boolean like(String callerId, String userId) {
        Account other = account(userId);
        account(callerId).liked.add(userId);
        if (!other.liked.contains(callerId)) {
            return false;
        }
        if (!matches.containsKey(key(callerId, userId))) {
            matches.put(key(callerId, userId), new Match(callerId, userId, stamp()));
        }
        return true;
    }

    public synchronized void dislike(String callerId, String userId) {
        account(userId);
        account(callerId).disliked.add(userId);
    }

    public synchronized void report(String callerId, String userId, String reason) {
        account(userId);
        reports.add(MAPPER.createObjectNode().put("from", callerId).put("userId", userId)
                .put("reason", reason).put("at", System.currentTimeMillis()));
    }

    /** Stores the message from the caller to a match: a new id, from = caller, timeStamp = now. */
    public synchronized ObjectNode sendMessage(String callerId, String userId, JsonNode message) {
        account(userId);
        Match m = matches.get(key(callerId, userId));
        if (m == null) {
            throw new BackendServer.ApiError(403, "You are not matched with this user");
        }
        ObjectNode stored = message.deepCopy();
        stored.put("id", newId()).put("from", callerId).put("timeStamp", stamp());
        m.messages.add(stored);
        return stored;
    }

    public synchronized ObjectNode lastActive(String userId) {
        return MAPPER.createObjectNode().put("lastActive", account(userId).lastActive);
    }

    // ---- venues and pages ----

    /** The venues of the category, nearest first, each with its distance in km. */
    public synchronized ArrayNode venues(String category, double lat, double lon) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode v : venues) {
            if (v.path("category").asText().equals(category)) {
                double km = km(lat, lon, v.path("latitude").asDouble(), v.path("longitude").asDouble());
                ObjectNode out = MAPPER.createObjectNode().put("venueId", v.path("venueId").asText())
                        .put("venueName", v.path("venueName").asText()).put("distance", tenths(km))
                        .put("info", v.path("info").asText());
                out.set("images", v.path("images").deepCopy());
                found.add(out);
            }
        }
        Collections.sort(found, NEAREST_FIRST);
        return MAPPER.createArrayNode().addAll(found);
    }

    /** The venue's HTML page, or null for an unknown venue. */
    public synchronized String venuePage(String venueId) {
        for (ObjectNode v : venues) {
            if (v.path("venueId").asText().equals(venueId)) {
                StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                        .append(escape(v.path("venueName").asText())).append("</title></head><body><h1>")
                        .append(escape(v.path("venueName").asText())).append("</h1>");
                for (JsonNode url : v.path("images")) {
                    html.append("<img src=\"").append(url.asText()).append("\" width=\"100%\">");
                }
                return html.append(v.path("info").asText()).append("</body></html>").toString();
            }
        }
        return null;
    }

    /** The static page ("tos", "privacy") from the data file, or null. */
    public synchronized String page(String name) {
        JsonNode p = pages.get(name);
        return p == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + escape(p.path("title").asText())
                + "</title></head><body><h1>" + escape(p.path("title").asText()) + "</h1><p>"
                + escape(p.path("text").asText()) + "</p></body></html>";
    }

    // ---- for tests: checks and arrangement ----

    /** The user's live profile node, or null. */
    public synchronized ObjectNode getUser(String id) {
        return users.containsKey(id) ? users.get(id).profile : null;
    }

    /** The user's account (tokens, likes, dislikes, lastActive), or null. */
    public synchronized Account getAccount(String id) {
        return users.get(id);
    }

    /** The match of the two users, or null. */
    public synchronized Match getMatch(String a, String b) {
        return matches.get(key(a, b));
    }

    public synchronized List<Match> getMatches() {
        return new ArrayList<>(matches.values());
    }

    /** Recorded SMS invitations: {from, phone, at}. */
    public synchronized List<ObjectNode> getInvites() {
        return new ArrayList<>(invites);
    }

    /** Recorded reports: {from, userId, reason, at}. */
    public synchronized List<ObjectNode> getReports() {
        return new ArrayList<>(reports);
    }

    /** Sign-ins from app versions with a lower code get updateRequired. */
    public synchronized void setMinVersionCode(int minVersionCode) {
        this.minVersionCode = minVersionCode;
    }

    public synchronized String getLastSmsCode() {
        return lastSmsCode;
    }

    // ---- helpers ----

    private Account account(String id) {
        Account acc = users.get(id);
        if (acc == null) {
            throw new BackendServer.ApiError(404, "No such user");
        }
        return acc;
    }

    /** A copy of the other user's profile with likes and friends cut to the ones shared with me. */
    private static ObjectNode view(Account other, Account me) {
        ObjectNode v = other.profile.deepCopy();
        for (String list : new String[]{"likes", "friends"}) {
            Set<String> mine = new HashSet<>();
            for (JsonNode item : me.profile.path(list)) {
                mine.add(item.path("id").asText());
            }
            ArrayNode common = v.putArray(list);
            for (JsonNode item : other.profile.path(list)) {
                if (mine.contains(item.path("id").asText())) {
                    common.add(item.deepCopy());
                }
            }
        }
        return v;
    }

    private static String key(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Now in ms, always later than the last stamp, so "newer than" cursors never skip an item. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static boolean located(JsonNode profile) {
        return profile.path("latitude").isNumber() && profile.path("longitude").isNumber();
    }

    /** A distance as the app shows it: km to one decimal. */
    private static double tenths(double km) {
        return Math.round(km * 10) / 10.0;
    }

    /** Great-circle distance in km (haversine). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
