/*
 * Stands in for the user database behind the WoYou servers: the accounts that the stand-in
 * servers share (AAS over HTTP, the IM server behind the engine), each with the password digest
 * it was registered with, the phone number and e-mail address bound to it at portal registration
 * (both also log in), the login state AAS hands out (token, login id, verify code) and what CAB
 * and OSE keep for it (profile, friends, uploaded contacts, black list, common settings).
 * The start command and tests create accounts here.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.voip.SipRelay;

public final class StandinAccounts {

    private static final StandinAccounts INSTANCE = new StandinAccounts();

    /** A mainland mobile number, with or without its country code (+86, 86 or 0086). */
    private static final Pattern MOBILE = Pattern.compile("(\\+86|86|0086)?(1\\d{10})");

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    private final SecureRandom random = new SecureRandom();

    private long nextUserId = 100001;

    /** The next WoYou number (the account name portal registration hands out). */
    private long nextAccountNumber = 20000001;

    /** One account: its names, password digest and current AAS login. */
    public static final class Account {
        private final String name;
        private final String userId;
        private String passwordSha256;
        /** The phone number bound at registration or since (11 digits), null for none. */
        String mobile;
        /** The e-mail address bound at registration or since, null for none. */
        String email;
        String token;
        String loginId;
        String imsPassword;
        String verifyCode;
        int failedLogins;
        /** CAB: the PrivateProfile of v1/profiles/me by its JSON names, filled on first use. */
        final Map<String, Object> profile = new LinkedHashMap<String, Object>();
        /** CAB: the names of the accounts in its friend list (contact list "0"). */
        final Set<String> friends = new LinkedHashSet<String>();
        /** CAB: the phone contacts it uploaded, ContactID to the numbers and e-mail addresses. */
        final Map<String, Set<String>> contacts = new LinkedHashMap<String, Set<String>>();
        /** OSE: the names of the accounts it black-listed. */
        final Set<String> blackList = new LinkedHashSet<String>();
        /** OSE: its common settings (autoConfirm, rejectFeed, acceptStrangerIM) that were set. */
        final Map<String, String> commonSettings = new HashMap<String, String>();
        /** CAB: its privacy flags (FriendPrivacy, AutoConfirmFriend, Privacy, PCGetContactFlag) that were set. */
        final Map<String, Object> privacy = new LinkedHashMap<String, Object>();
        /** OSE: its do-not-disturb rules (IRichMsgMgt filter_rule) by id: timeslots, status, updatetime. */
        final Map<String, Map<String, String>> filterRules = new LinkedHashMap<String, Map<String, String>>();
        /** CAB: its memo on each friend (friend's system id to the memo's JSON: DisplayName, PhoneNums, Emails). */
        final Map<String, String> memos = new HashMap<String, String>();
        /** CAB: its contact lists (sections) besides "0", id to name, and the list each friend is in. */
        final Map<String, String> contactLists = new LinkedHashMap<String, String>();
        final Map<String, String> contactListOf = new HashMap<String, String>();
        /** CAB: the version of its contact lists (LV), and the last list id handed out. */
        int contactListsVersion;
        int lastContactListId;
        /** CAB LBS: the position it last reported, {latitude, longitude}; null when none (or cleared). */
        double[] position;

        Account(String name, String userId, String passwordSha256) {
            this.name = name;
            this.userId = userId;
            this.passwordSha256 = passwordSha256;
        }

        /** The account name, also the local part of its JID. */
        public String getName() {
            return name;
        }

        /** The system id AAS returns as userid. */
        public String getUserId() {
            return userId;
        }

        /** The token of the current AAS login, null when logged out. */
        public synchronized String getToken() {
            return token;
        }

        /** The code the last verfycode.do image showed, null when none is pending. */
        public synchronized String getVerifyCode() {
            return verifyCode;
        }

        /** CAB: adds the account with this name to its friend list. */
        public synchronized void addFriend(String name) {
            friends.add(name);
        }

        /**
         * Binds this phone number (with or without its country code) to the account, or unbinds
         * its number (null), as registering with it or the portal does; its CAB profile shows the
         * number.
         */
        public void bindMobile(String mobile) {
            synchronized (INSTANCE) {
                this.mobile = mobile == null ? null : address(mobile);
            }
            synchronized (this) {
                CabService.changeProfile(this, "PrimaryMobile", mobile == null ? null : address(mobile));
            }
        }

        /** Binds this e-mail address to the account, or unbinds its address (null), as bindMobile. */
        public void bindEmail(String email) {
            synchronized (INSTANCE) {
                this.email = email == null ? null : address(email);
            }
            synchronized (this) {
                CabService.changeProfile(this, "Email", email == null ? null : address(email));
            }
        }

        /** CAB: a field of its PrivateProfile (Notes, PhotoURL, ...), null when it has none. */
        public synchronized Object getProfile(String field) {
            return profile.get(field);
        }

        /** CAB: a privacy flag (FriendPrivacy, AutoConfirmFriend, ...) as last set, null when never. */
        public synchronized Object getPrivacy(String flag) {
            return privacy.get(flag);
        }

        /** OSE: a common setting (autoConfirm, rejectFeed, acceptStrangerIM), null when never set. */
        public synchronized String getCommonSetting(String name) {
            return commonSettings.get(name);
        }

        /** OSE: copies of its do-not-disturb rules, each its settings by name (timeslots, status, ...). */
        public synchronized List<Map<String, String>> getFilterRules() {
            List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
            for (Map<String, String> rule : filterRules.values()) {
                rules.add(new LinkedHashMap<String, String>(rule));
            }
            return rules;
        }

        /** OSE: black-lists the account with this name, as its client on another device does. */
        public synchronized void addToBlackList(String name) {
            blackList.add(name);
        }

        /** CAB: uploads a phone contact with these numbers or addresses, as its client does. */
        public synchronized void uploadContact(String... addresses) {
            contacts.put(get().newSecret(), new LinkedHashSet<String>(java.util.Arrays.asList(addresses)));
        }

        /** CAB LBS: the position it reported last, {latitude, longitude}; null when none (or cleared). */
        public synchronized double[] getPosition() {
            return position;
        }

        /** CAB LBS: reports its position, as its client does when looking for people nearby. */
        public synchronized void reportPosition(double latitude, double longitude) {
            position = new double[] {latitude, longitude};
        }

        synchronized String getPasswordSha256() {
            return passwordSha256;
        }

        /** Sets a new password digest (portal password reset). */
        synchronized void setPasswordSha256(String passwordSha256) {
            this.passwordSha256 = passwordSha256;
        }
    }

    private StandinAccounts() {
    }

    public static StandinAccounts get() {
        return INSTANCE;
    }

    /**
     * Creates an account with a plain password (stored, like registration does, as its SHA-256).
     */
    public Account create(String name, String password) {
        return add(name, sha256(password));
    }

    /**
     * Creates an account from the password digest that portal registration sends.
     */
    public synchronized Account add(String name, String passwordSha256) {
        if (accounts.containsKey(name)) {
            throw new IllegalStateException("account exists: " + name);
        }
        Account account = new Account(name, String.valueOf(nextUserId++), passwordSha256);
        // the account's SIP identity, whose password AAS hands out as imspwd
        account.imsPassword = newSecret();
        SipRelay.get().provision(name, account.imsPassword);
        accounts.put(name, account);
        return account;
    }

    /**
     * Creates an account under a new WoYou number, as portal registration does, with the phone
     * number or e-mail address it was verified with bound to it.
     */
    synchronized Account register(String passwordSha256, String mobile, String email) {
        String name;
        do {
            name = String.valueOf(nextAccountNumber++);
        } while (accounts.containsKey(name));
        Account account = add(name, passwordSha256);
        account.mobile = mobile == null ? null : address(mobile);
        account.email = email == null ? null : address(email);
        return account;
    }

    /** The account with this name, or null. */
    public synchronized Account find(String name) {
        return name == null ? null : accounts.get(name);
    }

    /**
     * The account a user logs in as: the one with this name (a phone number also with its country
     * code, as AAS gets it), or else the one this phone number (with or without country code) or
     * e-mail address is bound to; null when there is none.
     */
    public synchronized Account findByLogin(String login) {
        if (login == null) {
            return null;
        }
        String address = address(login);
        Account account = accounts.containsKey(login) ? accounts.get(login) : accounts.get(address);
        if (account != null) {
            return account;
        }
        for (Account bound : accounts.values()) {
            if (address.equals(bound.mobile) || address.equals(bound.email)) {
                return bound;
            }
        }
        return null;
    }

    /** Every account, in no particular order. */
    synchronized List<Account> all() {
        return new ArrayList<Account>(accounts.values());
    }

    /** The account whose current AAS token this is, or null. */
    public synchronized Account findByToken(String token) {
        if (token == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (token.equals(account.getToken())) {
                return account;
            }
        }
        return null;
    }

    /** A new random secret (tokens, login ids) of 32 hex digits. */
    String newSecret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    /** A new numeric code of the given length. */
    String newDigits(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * The form a phone number or e-mail address is kept in: a mobile number as its 11 digits,
     * an e-mail address in lower case.
     */
    static String address(String address) {
        String trimmed = address.trim();
        Matcher m = MOBILE.matcher(trimmed);
        return m.matches() ? m.group(2) : trimmed.toLowerCase();
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes, the form the client's digests have. */
    static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
