/*
 * Stands in for the CAB server (profiles, friend list, address book): the requests under cab/
 * that the app sends after login, each with the Basic authorization "userid:token" of the
 * account's AAS login (401 without it), answered in JSON with the Result envelope that
 * HttpManager reads. It keeps, per account (StandinAccounts.Account), the profile (display name
 * from the account name on first use, or the nickname given at portal registration), the friend
 * list and the uploaded phone contacts; other accounts' profiles are looked up by account name
 * (v1/profiles/get/multi), and accounts are found by name, bound mobile or display name
 * (v1/profiles/all). The own profile is changed with PUT v1/profiles/me, which also sets the
 * account's privacy flags (FriendPrivacy, AutoConfirmFriend, Privacy, PCGetContactFlag) that GET
 * returns beside the profile. The application catalogue (v1/apps/sys/get/all) is the list of
 * apps published here (publishApp) under a version that each publication renews; each app's icon
 * is a small PNG of its own colour at v1/apps/icon?ID=.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class CabService implements HttpHandler {

    /** The names of the privacy flags kept beside the profile. */
    private static final String[] FLAGS = {"FriendPrivacy", "AutoConfirmFriend", "Privacy", "PCGetContactFlag"};

    private final StandinAccounts accounts;

    /** The published apps (AppInfos entries), by ID in the order published. */
    private final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();

    /** The catalogue's version (V), renewed by each publication. */
    private String appsVersion = stamp();

    CabService(StandinAccounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        String request = exchange.getRequestMethod() + " " + StandinHttpServer.path(exchange);
        String body = StandinHttpServer.body(exchange);
        try {
            switch (request) {
            case "GET v1/profiles/me":
                StandinHttpServer.replyJson(exchange, profile(account, query(exchange, "Timestamp")));
                break;
            case "PUT v1/profiles/me":
                StandinHttpServer.replyJson(exchange, updateProfile(account, new JSONObject(body)));
                break;
            case "GET v1/apps/sys/get/all":
                StandinHttpServer.replyJson(exchange, apps(query(exchange, "V")));
                break;
            case "GET v1/apps/icon":
                byte[] icon = icon(query(exchange, "ID"));
                if (icon == null) {
                    StandinHttpServer.replyStatus(exchange, 404);
                } else {
                    StandinHttpServer.reply(exchange, "image/png", icon);
                }
                break;
            case "POST v1/profiles/get/multi":
                StandinHttpServer.replyJson(exchange, profiles(new JSONObject(body)));
                break;
            case "GET v1/profiles/all/friends/v2":
                StandinHttpServer.replyJson(exchange, friends(account));
                break;
            case "POST v1/profiles/all":
                StandinHttpServer.replyJson(exchange, search(new JSONObject(body),
                        Integer.parseInt(query(exchange, "StartIndex")), Integer.parseInt(query(exchange, "Count"))));
                break;
            case "POST v1/contacts/me":
                StandinHttpServer.replyJson(exchange, addContacts(account, new JSONObject(body)));
                break;
            case "PUT v1/contacts/me":
                StandinHttpServer.replyJson(exchange, updateContacts(account, new JSONObject(body)));
                break;
            case "POST v1/contacts/me/del/multi":
                StandinHttpServer.replyJson(exchange, deleteContacts(account, new JSONObject(body)));
                break;
            case "GET v1/contacts/user/me/get/all":
                StandinHttpServer.replyJson(exchange, contactUsers(account));
                break;
            default:
                StandinHttpServer.replyStatus(exchange, 404);
                break;
            }
        } catch (JSONException e) {
            StandinHttpServer.replyStatus(exchange, 400);
        }
    }

    /**
     * The account's PrivateProfile; only the envelope when the client's copy (its LastUpdate as
     * Timestamp) is current.
     */
    private String profile(StandinAccounts.Account account, String timestamp) throws JSONException {
        JSONObject reply = ok();
        synchronized (account) {
            Map<String, Object> profile = profileOf(account);
            if (!profile.get("LastUpdate").equals(timestamp)) {
                reply.put("PrivateProfile", new JSONObject(profile));
            }
            for (Map.Entry<String, Object> flag : account.privacy.entrySet()) {
                reply.put(flag.getKey(), flag.getValue());
            }
        }
        return reply.toString();
    }

    /**
     * Stores the fields the PrivateProfile sends (a field it leaves out keeps its value; Account
     * and LastUpdate are the server's) and the privacy flags sent, under a new LastUpdate, which
     * the reply returns with the PhotoURL.
     */
    private String updateProfile(StandinAccounts.Account account, JSONObject request) throws JSONException {
        JSONObject sent = request.optJSONObject("PrivateProfile");
        synchronized (account) {
            Map<String, Object> profile = profileOf(account);
            for (Iterator<String> keys = sent == null ? null : sent.keys(); keys != null && keys.hasNext();) {
                String key = keys.next();
                if (!key.equals("Account") && !key.equals("LastUpdate")) {
                    profile.put(key, sent.get(key));
                }
            }
            for (String flag : FLAGS) {
                if (request.has(flag)) {
                    account.privacy.put(flag, request.get(flag));
                }
            }
            profile.put("LastUpdate", stamp());
            return ok().put("LastUpdate", profile.get("LastUpdate")).putOpt("PhotoURL", profile.get("PhotoURL"))
                    .toString();
        }
    }

    /**
     * The profiles of the requested accounts that exist, by account name: AIDTs (each an AID with
     * the client's LastUpdate as UT, answered all the same) or AccountIDs.
     */
    private String profiles(JSONObject request) throws JSONException {
        List<String> names = new ArrayList<String>();
        JSONArray aidts = request.optJSONArray("AIDTs");
        JSONArray ids = request.optJSONArray("AccountIDs");
        for (int i = 0; aidts != null && i < aidts.length(); i++) {
            names.add(aidts.getJSONObject(i).getString("AID"));
        }
        for (int i = 0; ids != null && i < ids.length(); i++) {
            names.add(ids.getString(i));
        }
        JSONArray profiles = new JSONArray();
        for (String name : names) {
            StandinAccounts.Account user = accounts.find(name);
            if (user == null) {
                continue;
            }
            JSONObject profile;
            synchronized (user) {
                profile = new JSONObject(profileOf(user));
            }
            profiles.put(profile.put("UserID", user.getUserId()).put("Account", user.getName()));
        }
        return ok().put("ProfileList", profiles).toString();
    }

    /** Contact list "0" with the friends' system ids, and each friend's profile (FPs). */
    private String friends(StandinAccounts.Account account) throws JSONException {
        List<String> names;
        synchronized (account) {
            names = new ArrayList<String>(account.friends);
        }
        JSONArray ids = new JSONArray();
        JSONArray profiles = new JSONArray();
        for (String name : names) {
            StandinAccounts.Account friend = accounts.find(name);
            if (friend == null) {
                continue;
            }
            JSONObject fp = new JSONObject().put("ID", friend.getUserId()).put("A", friend.getName());
            synchronized (friend) {
                Map<String, Object> profile = profileOf(friend);
                fp.put("DN", profile.get("DisplayName"));
                fp.putOpt("N", profile.get("Notes"));
                fp.putOpt("PU", profile.get("PhotoURL"));
            }
            ids.put(friend.getUserId());
            profiles.put(fp);
        }
        JSONObject list = new JSONObject().put("ContactListID", "0").put("FriendIDs", ids);
        return ok().put("LMs", new JSONArray().put(list)).put("FPs", profiles).toString();
    }

    /**
     * The accounts matching any of the Filters (Logical 2, the only one the app sends): field 11
     * the account name, 15 the bound mobile, 0 the display name; Mode 1 is an exact match, 0 a
     * part of the value. One page of ProfileList from StartIndex (1-based) and TotalResults.
     */
    private String search(JSONObject request, int start, int count) throws JSONException {
        JSONArray filters = request.optJSONArray("Filters");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (StandinAccounts.Account user : accounts.all()) {
            String[] fields = new String[16];
            JSONObject card = new JSONObject().put("ID", user.getUserId()).put("A", user.getName());
            synchronized (user) {
                Map<String, Object> profile = profileOf(user);
                card.put("DN", profile.get("DisplayName")).putOpt("N", profile.get("Notes"))
                        .putOpt("PU", profile.get("PhotoURL"));
                fields[0] = (String) profile.get("DisplayName");
                fields[15] = user.mobile;
            }
            fields[11] = user.getName();
            for (int i = 0; filters != null && i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                int field = filter.getInt("Field");
                String value = filter.getString("Value");
                String have = field >= 0 && field < fields.length ? fields[field] : null;
                if (have != null && (filter.getInt("Mode") == 1 ? have.equals(value) : have.contains(value))) {
                    found.add(card);
                    break;
                }
            }
        }
        JSONArray page = new JSONArray();
        for (int i = start - 1; i >= 0 && i < found.size() && i < start - 1 + count; i++) {
            page.put(found.get(i));
        }
        return ok().put("ProfileList", page).put("TotalResults", found.size()).toString();
    }

    /** Stores each ContactInfo of ContactWithListIDs under a new ContactID, in the same order. */
    private String addContacts(StandinAccounts.Account account, JSONObject request) throws JSONException {
        JSONArray contacts = request.getJSONArray("ContactWithListIDs");
        JSONArray ids = new JSONArray();
        synchronized (account) {
            for (int i = 0; i < contacts.length(); i++) {
                String id = accounts.newSecret();
                account.contacts.put(id, addresses(contacts.getJSONObject(i).getJSONObject("ContactInfo")));
                ids.put(id);
            }
        }
        return ok().put("ContactIDs", ids).toString();
    }

    /** Replaces the ContactInfo of each ContactID of ContactWithBothIDs. */
    private String updateContacts(StandinAccounts.Account account, JSONObject request) throws JSONException {
        JSONArray contacts = request.getJSONArray("ContactWithBothIDs");
        synchronized (account) {
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                account.contacts.put(contact.getString("ContactID"), addresses(contact.getJSONObject("ContactInfo")));
            }
        }
        return ok().toString();
    }

    /** Removes the contacts of ContactIDs. */
    private String deleteContacts(StandinAccounts.Account account, JSONObject request) throws JSONException {
        JSONArray ids = request.getJSONArray("ContactIDs");
        synchronized (account) {
            for (int i = 0; i < ids.length(); i++) {
                account.contacts.remove(ids.getString(i));
            }
        }
        return ok().toString();
    }

    /**
     * The uploaded contacts with a number or address that is another WoYou account's name, or
     * the number or address bound to it.
     */
    private String contactUsers(StandinAccounts.Account account) throws JSONException {
        Map<String, Set<String>> contacts;
        synchronized (account) {
            contacts = new LinkedHashMap<String, Set<String>>(account.contacts);
        }
        JSONArray users = new JSONArray();
        for (Map.Entry<String, Set<String>> contact : contacts.entrySet()) {
            for (String address : contact.getValue()) {
                StandinAccounts.Account user = accounts.findByLogin(address);
                if (user != null && user != account) {
                    users.put(new JSONObject().put("ContactID", contact.getKey())
                            .put("UserID", user.getUserId()).put("Account", user.getName()));
                    break;
                }
            }
        }
        return ok().put("ContactUsers", users).toString();
    }

    /** The numbers and e-mail addresses of a ContactInfo. */
    private static Set<String> addresses(JSONObject info) {
        Set<String> addresses = new LinkedHashSet<String>();
        for (String key : new String[] {"PrimaryMobile", "AlternateMobiles", "PrimaryEmail", "AlternateEmails"}) {
            JSONArray list = info.optJSONArray(key);
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    addresses.add(list.optString(i));
                }
            } else if (info.has(key)) {
                addresses.add(info.optString(key));
            }
        }
        return addresses;
    }

    /**
     * Publishes an app: type 3 a hot app, 2 one the user may add to his apps; url is the page the
     * app opens, sso whether the login token goes with it, iconUrl where its icon is.
     */
    synchronized void publishApp(String id, String name, int type, boolean sso, String url, String iconUrl) {
        try {
            apps.put(id, new JSONObject().put("ID", id).put("Name", name).put("Type", String.valueOf(type))
                    .put("Desc", name).put("Icon", iconUrl + "?ID=" + id).put("App", url)
                    .put("Update", stamp()).put("SSO", sso ? "1" : "0"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        appsVersion = stamp();
    }

    /** The catalogue with its version V; only V when the client's copy (its V) is current. */
    private synchronized String apps(String version) throws JSONException {
        JSONObject reply = ok().put("V", appsVersion);
        if (!appsVersion.equals(version)) {
            reply.put("AppInfos", new JSONArray(apps.values()));
        }
        return reply.toString();
    }

    /** The icon of a published app: a PNG filled with a colour made from its ID; null for none. */
    private synchronized byte[] icon(String id) throws IOException {
        if (id == null || !apps.containsKey(id)) {
            return null;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xffffff));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Sets a field of the account's profile (removes it for null) under a new LastUpdate, as the
     * portal does when it binds or unbinds a number or address (call holding the account's lock).
     */
    static void changeProfile(StandinAccounts.Account account, String key, Object value) {
        Map<String, Object> profile = profileOf(account);
        if (value == null) {
            profile.remove(key);
        } else {
            profile.put(key, value);
        }
        profile.put("LastUpdate", stamp());
    }

    /** The account's profile, made from the account on first use (call holding its lock). */
    static Map<String, Object> profileOf(StandinAccounts.Account account) {
        if (account.profile.isEmpty()) {
            account.profile.put("DisplayName", account.getName());
            account.profile.put("LastUpdate", stamp());
        }
        return account.profile;
    }

    /** A LastUpdate for a profile changed now (to the millisecond, so that each change has its own). */
    private static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /** A reply with the success envelope. */
    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Result", new JSONObject().put("resultCode", 0).put("resultDesc", "OK"));
    }

    /** A parameter of the request's query, null when it has none. */
    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
