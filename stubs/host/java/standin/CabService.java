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
 * is a small PNG of its own colour at v1/apps/icon?ID=. It also keeps the account's memos on its friends (v1/friendmemos), its contact lists (sections, v1/contactlists/me,
 * shown in the friend list with their version), the people it may know (v1/profiles/all/suggest/v2,
 * from friends in common and the uploaded phone contacts) and the positions reported for people
 * nearby (v1/lbs/nearby, cleared with v1/lbs/nearby/del).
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
import java.util.HashMap;
import java.util.HashSet;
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
            case "PUT v1/friendmemos":
                StandinHttpServer.replyJson(exchange, setMemos(account, new JSONObject(body)));
                break;
            case "POST v1/friendmemos/get/multi":
                StandinHttpServer.replyJson(exchange, memos(account, new JSONObject(body)));
                break;
            case "POST v1/profiles/all/suggest/v2":
                StandinHttpServer.replyJson(exchange, suggest(account));
                break;
            case "POST v1/lbs/nearby":
                StandinHttpServer.replyJson(exchange, nearby(account, new JSONObject(body)));
                break;
            case "POST v1/lbs/nearby/del":
                synchronized (account) {
                    account.position = null;
                }
                StandinHttpServer.replyJson(exchange, ok().toString());
                break;
            default:
                String lists = contactLists(account, request, body, query(exchange, "SrcListID"));
                if (lists != null) {
                    StandinHttpServer.replyJson(exchange, lists);
                } else {
                    StandinHttpServer.replyStatus(exchange, 404);
                }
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

    /**
     * The contact lists (LMs): each of the account's lists with its name (ContactList) and friends,
     * and list "0" with the friends in none of them; each friend's profile (FPs) with the account's
     * memo on them (M), whether a phone number is bound to them (HL: the SMS helper reaches them)
     * and whether the account black-listed them (BL); the lists' version (LV) and the time (T).
     */
    private String friends(StandinAccounts.Account account) throws JSONException {
        List<String> names;
        Map<String, String> lists;
        Map<String, String> listOf;
        Map<String, String> memos;
        Set<String> black;
        int version;
        synchronized (account) {
            names = new ArrayList<String>(account.friends);
            lists = new LinkedHashMap<String, String>(account.contactLists);
            listOf = new HashMap<String, String>(account.contactListOf);
            memos = new HashMap<String, String>(account.memos);
            black = new HashSet<String>(account.blackList);
            version = account.contactListsVersion;
        }
        Map<String, JSONArray> members = new LinkedHashMap<String, JSONArray>();
        members.put("0", new JSONArray());
        for (String id : lists.keySet()) {
            members.put(id, new JSONArray());
        }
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
            synchronized (accounts) {
                fp.put("HL", friend.mobile != null ? 1 : 0);
            }
            fp.put("BL", black.contains(name) ? 1 : 0);
            String memo = memos.get(friend.getUserId());
            if (memo != null) {
                JSONObject m = new JSONObject(memo);
                fp.put("M", new JSONObject().putOpt("DN", m.opt("DisplayName")).putOpt("PNs", m.opt("PhoneNums"))
                        .putOpt("Es", m.opt("Emails")));
            }
            String list = listOf.get(name);
            members.get(members.containsKey(list) ? list : "0").put(friend.getUserId());
            profiles.put(fp);
        }
        JSONArray lms = new JSONArray();
        for (Map.Entry<String, JSONArray> list : members.entrySet()) {
            JSONObject lm = new JSONObject().put("ContactListID", list.getKey()).put("FriendIDs", list.getValue());
            if (lists.containsKey(list.getKey())) {
                lm.put("ContactList", new JSONObject().put("Name", lists.get(list.getKey())));
            }
            lms.put(lm);
        }
        return ok().put("LMs", lms).put("FPs", profiles).put("T", stamp()).put("LV", String.valueOf(version))
                .toString();
    }

    /**
     * Keeps each memo of Friendmemos on a friend of the account (by its UserID), its numbers and
     * addresses as they were sent.
     */
    private String setMemos(StandinAccounts.Account account, JSONObject request) throws JSONException {
        JSONArray sent = request.getJSONArray("Friendmemos");
        Map<String, String> names = namesById();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject memo = sent.getJSONObject(i);
            String friend = names.get(memo.getString("UserID"));
            JSONObject kept = new JSONObject().put("UserID", memo.getString("UserID"))
                    .put("DisplayName", memo.optString("DisplayName")).put("PhoneNums", memo.optJSONArray("PhoneNums"))
                    .put("Emails", memo.optJSONArray("Emails"));
            synchronized (account) {
                if (account.friends.contains(friend)) {
                    account.memos.put(memo.getString("UserID"), kept.toString());
                }
            }
        }
        return ok().toString();
    }

    /** The account's memos on the friends of UserIDs that it has one on (FriendMemos). */
    private String memos(StandinAccounts.Account account, JSONObject request) throws JSONException {
        JSONArray ids = request.getJSONArray("UserIDs");
        JSONArray memos = new JSONArray();
        synchronized (account) {
            for (int i = 0; i < ids.length(); i++) {
                String memo = account.memos.get(ids.getString(i));
                if (memo != null) {
                    memos.put(new JSONObject(memo));
                }
            }
        }
        return ok().put("FriendMemos", memos).toString();
    }

    /**
     * The requests on the account's contact lists under v1/contactlists/me: POST creates lists
     * (ContactListWithContactIDs, answered with their ContactListIDs), PUT renames them
     * (ContactListWithBothIDs), POST del/multi deletes them (ContactListIDs; their friends go back
     * to "0"), POST {id} puts friends in a list and POST del/{id} takes them out of it (FriendIDs,
     * system ids), PUT {dest}?SrcListID= moves friends (AccountIDs, account names) from the source
     * list to dest. Each change makes a new ContactListsVersion, which the reply carries. Null for
     * any other request, and for a list the account does not have.
     */
    private String contactLists(StandinAccounts.Account account, String request, String body, String source)
            throws JSONException {
        String method = request.substring(0, request.indexOf(' '));
        String path = request.substring(method.length() + 1);
        if (!path.equals("v1/contactlists/me") && !path.startsWith("v1/contactlists/me/")) {
            return null;
        }
        String target = path.substring("v1/contactlists/me".length());
        JSONObject sent = new JSONObject(body);
        Map<String, String> names = namesById();
        List<String> friends = new ArrayList<String>();
        JSONArray ids = sent.optJSONArray("FriendIDs");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            friends.add(names.get(ids.getString(i)));
        }
        JSONObject reply = ok();
        synchronized (account) {
            if (method.equals("POST") && target.isEmpty()) {
                JSONArray lists = sent.getJSONArray("ContactListWithContactIDs");
                JSONArray created = new JSONArray();
                for (int i = 0; i < lists.length(); i++) {
                    JSONObject list = lists.getJSONObject(i);
                    String id = String.valueOf(++account.lastContactListId);
                    account.contactLists.put(id, list.getJSONObject("ContactList").optString("Name"));
                    JSONArray members = list.optJSONArray("FriendIDs");
                    for (int j = 0; members != null && j < members.length(); j++) {
                        String friend = names.get(members.getString(j));
                        if (account.friends.contains(friend)) {
                            account.contactListOf.put(friend, id);
                        }
                    }
                    created.put(id);
                }
                reply.put("ContactListIDs", created);
            } else if (method.equals("PUT") && target.isEmpty()) {
                JSONArray lists = sent.getJSONArray("ContactListWithBothIDs");
                for (int i = 0; i < lists.length(); i++) {
                    JSONObject list = lists.getJSONObject(i);
                    String id = list.getString("ContactListID");
                    if (!account.contactLists.containsKey(id)) {
                        return null;
                    }
                    account.contactLists.put(id, list.getJSONObject("ContactList").optString("Name", account.contactLists.get(id)));
                }
            } else if (method.equals("POST") && target.equals("/del/multi")) {
                JSONArray lists = sent.getJSONArray("ContactListIDs");
                for (int i = 0; i < lists.length(); i++) {
                    account.contactListOf.values().removeIf(lists.getString(i)::equals);
                    account.contactLists.remove(lists.getString(i));
                }
            } else if (method.equals("POST") && target.startsWith("/del/")) {
                String id = target.substring("/del/".length());
                for (String friend : friends) {
                    account.contactListOf.remove(friend, id);
                }
            } else if (method.equals("POST") && account.contactLists.containsKey(target.substring(1))) {
                for (String friend : friends) {
                    if (account.friends.contains(friend)) {
                        account.contactListOf.put(friend, target.substring(1));
                    }
                }
            } else if (method.equals("PUT") && (target.equals("/0") || account.contactLists.containsKey(target.substring(1)))) {
                JSONArray moved = sent.getJSONArray("AccountIDs");
                for (int i = 0; i < moved.length(); i++) {
                    String friend = moved.getString(i);
                    if (account.friends.contains(friend)
                            && (source == null || source.equals(account.contactListOf.getOrDefault(friend, "0")))) {
                        account.contactListOf.put(friend, target.substring(1));
                    }
                }
            } else {
                return null;
            }
            account.contactListsVersion++;
            return reply.put("ContactListsVersion", account.contactListsVersion).toString();
        }
    }

    /**
     * The people the account may know (ProfileList of {SRs, U}): each other account that is not its
     * friend, with a reason (SRs) for each of: friends in common (T 1, CFAs their accounts), the
     * account is in the other's uploaded phone contacts (T 4), the other is in the account's
     * (T 5); those with most friends in common first.
     */
    private String suggest(StandinAccounts.Account account) throws JSONException {
        Set<String> friends;
        List<Set<String>> contacts;
        synchronized (account) {
            friends = new HashSet<String>(account.friends);
            contacts = new ArrayList<Set<String>>(account.contacts.values());
        }
        Set<StandinAccounts.Account> inMyContacts = new HashSet<StandinAccounts.Account>();
        for (Set<String> contact : contacts) {
            for (String address : contact) {
                inMyContacts.add(accounts.findByLogin(address));
            }
        }
        List<JSONObject> people = new ArrayList<JSONObject>();
        for (StandinAccounts.Account user : accounts.all()) {
            if (user == account || friends.contains(user.getName())) {
                continue;
            }
            JSONArray common = new JSONArray();
            List<Set<String>> theirContacts;
            JSONObject card = new JSONObject().put("ID", user.getUserId()).put("A", user.getName());
            synchronized (user) {
                for (String friend : user.friends) {
                    if (friends.contains(friend)) {
                        common.put(friend);
                    }
                }
                theirContacts = new ArrayList<Set<String>>(user.contacts.values());
                Map<String, Object> profile = profileOf(user);
                card.put("DN", profile.get("DisplayName")).putOpt("N", profile.get("Notes"))
                        .putOpt("PU", profile.get("PhotoURL"));
            }
            JSONArray reasons = new JSONArray();
            for (Set<String> contact : theirContacts) {
                if (contact.stream().anyMatch(address -> accounts.findByLogin(address) == account)) {
                    reasons.put(new JSONObject().put("T", 4));
                    break;
                }
            }
            if (inMyContacts.contains(user)) {
                reasons.put(new JSONObject().put("T", 5));
            }
            if (common.length() > 0) {
                reasons.put(new JSONObject().put("T", 1).put("CFAs", common));
            }
            if (reasons.length() > 0) {
                people.add(new JSONObject().put("SRs", reasons).put("U", card).put("common", common.length()));
            }
        }
        people.sort((a, b) -> b.optInt("common") - a.optInt("common"));
        JSONArray list = new JSONArray();
        for (JSONObject person : people) {
            person.remove("common");
            list.put(person);
        }
        return ok().put("ProfileList", list).toString();
    }

    /**
     * Keeps the position the account reports (Latitude, Longitude) and answers the other accounts
     * that reported one (ProfileList, nearest first, with their Distance in metres).
     */
    private String nearby(StandinAccounts.Account account, JSONObject request) throws JSONException {
        double latitude = Double.parseDouble(request.getString("Latitude"));
        double longitude = Double.parseDouble(request.getString("Longitude"));
        synchronized (account) {
            account.position = new double[] {latitude, longitude};
        }
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (StandinAccounts.Account user : accounts.all()) {
            if (user == account) {
                continue;
            }
            synchronized (user) {
                if (user.position == null) {
                    continue;
                }
                Map<String, Object> profile = profileOf(user);
                near.add(new JSONObject().put("UserID", user.getUserId()).put("Account", user.getName())
                        .put("DisplayName", profile.get("DisplayName")).putOpt("PhotoURL", profile.get("PhotoURL"))
                        .putOpt("Gender", profile.get("Gender")).putOpt("Notes", profile.get("Notes"))
                        .put("Distance", Math.round(metres(latitude, longitude, user.position[0], user.position[1]))));
            }
        }
        near.sort((a, b) -> Long.compare(a.optLong("Distance"), b.optLong("Distance")));
        return ok().put("ProfileList", new JSONArray(near)).toString();
    }

    /** The distance in metres between two positions on the earth (haversine). */
    private static double metres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The accounts' names by their system ids. */
    private Map<String, String> namesById() {
        Map<String, String> names = new HashMap<String, String>();
        for (StandinAccounts.Account user : accounts.all()) {
            names.put(user.getUserId(), user.getName());
        }
        return names;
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
