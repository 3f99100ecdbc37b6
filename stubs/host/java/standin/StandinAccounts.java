/*
 * Stands in for the user database behind the WoYou servers: the accounts that the stand-in
 * servers share (AAS over HTTP, the IM server behind the engine), each with the password digest
 * it was registered with, the login state AAS hands out (token, login id, verify code) and what
 * CAB and OSE keep for it (profile, friends, uploaded contacts, black list, common settings).
 * The start command and tests create accounts here.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class StandinAccounts {

    private static final StandinAccounts INSTANCE = new StandinAccounts();

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    private final SecureRandom random = new SecureRandom();

    private long nextUserId = 100001;

    /** One account: its names, password digest and current AAS login. */
    public static final class Account {
        private final String name;
        private final String userId;
        private final String passwordSha256;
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

        String getPasswordSha256() {
            return passwordSha256;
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
        accounts.put(name, account);
        return account;
    }

    /** The account with this name, or null. */
    public synchronized Account find(String name) {
        return name == null ? null : accounts.get(name);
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
