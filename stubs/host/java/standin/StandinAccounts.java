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
        /** The phone number bound at registration (11 digits), null for none. */
        String mobile;
        /** The e-mail address bound at registration, null for none. */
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

        /** Binds this phone number to the account, as registering with it does. */
        public void bindMobile(String mobile) {
            synchronized (INSTANCE) {
                this.mobile = address(mobile);
            }
        }

        /** CAB: adds the account with this name to its friend list. */
        public synchronized void addFriend(String name) {
            friends.add(name);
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
