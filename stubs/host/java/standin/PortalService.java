/*
 * Stands in for the portal servlets under portalurl: without login the register wizard
 * (checkBindMSISDNServlet, getMSISDNVerifyCodeServlet, checkMSISDNVerifyCodeServlet,
 * getEmailVerifyCodeServlet, checkEmailVerifyCodeServlet, userRegisterServlet) and the password
 * reset (resetPasswdServlet), with the OSE form of the login's Basic authorization the password
 * change (modifyPasswordServlet, checking the old password digest); POSTed as XML and answered
 * with the <retCode> (and <cred>, <eCred>, <account>) that UserManager reads. With the same
 * authorization it binds a phone number with the code sent to it (bindMobileServlet), mails an
 * e-mail address a link that binds it (getBindEmailLinkServlet), and unbinds the number with a
 * code sent to it or the address by a link mailed to it (unBindServlet). A verify code "sent
 * by SMS or e-mail" goes to the stand-in's inbox of that number or address, where a test reads it
 * (lastCodeSentTo); a mailed link is opened by the address's owner (openMailedLink). A right code
 * is exchanged once for a credential, and the credential once for a registration. A registered account is a StandinAccounts account under a new WoYou number,
 * with the password digest the app sends, the number or address bound to it, and the nickname as
 * its profile's display name, and is recommended by the IM server to the accounts that uploaded
 * that number or address among their contacts. With the login's authorization, inviteUserServlet sends invitations
 * by SMS to phone numbers, which a test reads with StandinHttpServer.invitationsSentTo.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class PortalService implements HttpHandler {

    static final String OK = "0";
    /** Wrong phone number or e-mail address. */
    static final String BAD_ADDRESS = "209001000";
    /** Registration: the credential is not (or no longer) valid. */
    static final String INVALID_CRED = "209001008";
    /** Registration: the number or address is already another account's. */
    static final String REGISTER_FAILED = "209001001";
    /** Wrong verify code. */
    static final String WRONG_VERIFY_CODE = "209003004";
    /** No verify code was sent (or it was used up). */
    static final String NO_VERIFY_CODE = "209003005";
    /** The phone number is registered. */
    static final String MOBILE_REGISTERED = "209009002";
    /** The e-mail address is registered. */
    static final String EMAIL_REGISTERED = "209015003";
    /** Password reset: the number or address is bound to no account. */
    static final String NOT_BOUND = "209012008";

    /** Password change: the old password is wrong. */
    static final String WRONG_OLD_PASSWORD = "209006004";
    /** Password change: the new password is not acceptable. */
    static final String BAD_NEW_PASSWORD = "209006005";

    /** Binding: the phone number is another account's. */
    static final String MOBILE_OTHERS = "209003006";
    /** Binding: not an e-mail address. */
    static final String BAD_EMAIL = "209004003";
    /** Binding: the e-mail address is another account's. */
    static final String EMAIL_OTHERS = "209004008";
    /** Unbinding: wrong verify code. */
    static final String UNBIND_WRONG_CODE = "209012006";
    /** Unbinding: no verify code was sent (or it was used up). */
    static final String UNBIND_NO_CODE = "209012007";

    /** Digits of a verify code (RegisterActivity takes no shorter one). */
    static final int VERIFY_CODE_LENGTH = 6;

    private final StandinAccounts accounts;

    /** The last code sent to each number or address, as its owner received it. */
    private final Map<String, String> inbox = new HashMap<String, String>();

    /** The code each number or address may still be checked with. */
    private final Map<String, String> pendingCodes = new HashMap<String, String>();

    /** The credential each checked number or address may still register with. */
    private final Map<String, String> creds = new HashMap<String, String>();

    /** What the link last mailed to each address does when its owner opens it. */
    private final Map<String, Runnable> links = new HashMap<String, Runnable>();
    /** The invitations sent by SMS to each phone number, as the names they were signed with. */
    private final Map<String, List<String>> invitations = new HashMap<String, List<String>>();

    PortalService(StandinAccounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String servlet = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> request = StandinHttpServer.xmlFields(StandinHttpServer.body(exchange));
        String reply;
        switch (servlet) {
        case "checkBindMSISDNServlet":
            reply = checkBindMsisdn(request.get("MSISDN"));
            break;
        case "getMSISDNVerifyCodeServlet":
            reply = sendCode(request.get("MSISDN"));
            break;
        case "checkMSISDNVerifyCodeServlet":
            reply = checkCode(request.get("MSISDN"), request.get("verificationCode"), "cred");
            break;
        case "getEmailVerifyCodeServlet":
            reply = getEmailVerifyCode(request.get("email"));
            break;
        case "checkEmailVerifyCodeServlet":
            reply = checkCode(request.get("email"), request.get("eVerificationCode"), "eCred");
            break;
        case "userRegisterServlet":
            reply = register(request);
            break;
        case "resetPasswdServlet":
            reply = resetPassword(request);
            break;
        case "modifyPasswordServlet":
        case "bindMobileServlet":
        case "getBindEmailLinkServlet":
        case "unBindServlet":
            StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
            if (account == null) {
                StandinHttpServer.replyStatus(exchange, 401);
                return;
            }
            reply = servlet.equals("modifyPasswordServlet") ? modifyPassword(account, request)
                    : servlet.equals("bindMobileServlet") ? bindMobile(account, request)
                    : servlet.equals("unBindServlet") ? unbind(account, request) : bindEmailLink(account, request);
            break;
        case "inviteUserServlet":
            StandinAccounts.Account inviter = StandinHttpServer.authorized(exchange, accounts);
            if (inviter == null) {
                StandinHttpServer.replyStatus(exchange, 401);
                return;
            }
            reply = invite(inviter, request);
            break;
        default:
            StandinHttpServer.replyStatus(exchange, 404);
            return;
        }
        StandinHttpServer.replyXml(exchange, reply);
    }

    /**
     * Registers a new account with the phone number or e-mail address as another phone's register
     * wizard does: a code sent to it and checked, then the registration with the password's digest
     * and the nick; returns the account's name (null when the registration failed).
     */
    String register(String address, String password, String nick) {
        boolean mobile = !address.contains("@");
        String credTag = mobile ? "cred" : "eCred";
        sendCode(address);
        Map<String, String> request = new HashMap<String, String>();
        request.put(mobile ? "MSISDN" : "email", address);
        request.put(credTag, StandinHttpServer.xmlFields(checkCode(address, lastCodeSentTo(address), credTag)).get(credTag));
        request.put("passwd", StandinAccounts.sha256(password));
        request.put("displayName", nick);
        return StandinHttpServer.xmlFields(register(request)).get("account");
    }

    /** The code last sent to this phone number or e-mail address, null when none was. */
    synchronized String lastCodeSentTo(String address) {
        return inbox.get(StandinAccounts.address(address));
    }

    /**
     * Opens the link last mailed to this e-mail address, as its owner does in his mailbox;
     * false when there is none (or it was opened).
     */
    boolean openMailedLink(String address) {
        Runnable link;
        synchronized (this) {
            link = links.remove(StandinAccounts.address(address));
        }
        if (link != null) {
            link.run();
        }
        return link != null;
    }

    private String checkBindMsisdn(String mobile) {
        if (mobile == null) {
            return result(BAD_ADDRESS);
        }
        return result(accounts.findByLogin(mobile) != null ? MOBILE_REGISTERED : OK);
    }

    private String getEmailVerifyCode(String email) {
        if (email == null) {
            return result(BAD_ADDRESS);
        }
        if (accounts.findByLogin(email) != null) {
            return result(EMAIL_REGISTERED);
        }
        return sendCode(email);
    }

    /** Sends a new code to the number or address. */
    private synchronized String sendCode(String address) {
        if (address == null || address.trim().isEmpty()) {
            return result(BAD_ADDRESS);
        }
        String key = StandinAccounts.address(address);
        String code = accounts.newDigits(VERIFY_CODE_LENGTH);
        inbox.put(key, code);
        pendingCodes.put(key, code);
        return result(OK);
    }

    /** Uses up the code sent to the address, and hands out a credential as credTag. */
    private synchronized String checkCode(String address, String code, String credTag) {
        if (address == null || code == null) {
            return result(BAD_ADDRESS);
        }
        String key = StandinAccounts.address(address);
        String expected = pendingCodes.get(key);
        if (expected == null) {
            return result(NO_VERIFY_CODE);
        }
        if (!expected.equals(code.trim())) {
            return result(WRONG_VERIFY_CODE);
        }
        pendingCodes.remove(key);
        String cred = accounts.newSecret();
        creds.put(key, cred);
        return reply(field("retCode", OK) + field(credTag, cred));
    }

    /** Creates the account for the phone number (cred) or e-mail address (eCred) checked. */
    private String register(Map<String, String> request) {
        String mobile = request.get("MSISDN");
        String email = mobile == null ? request.get("email") : null;
        String address = mobile != null ? mobile : email;
        String cred = request.get(mobile != null ? "cred" : "eCred");
        String passwd = request.get("passwd");
        if (address == null || cred == null || passwd == null) {
            return result(REGISTER_FAILED);
        }
        String key = StandinAccounts.address(address);
        synchronized (this) {
            if (!cred.equals(creds.get(key))) {
                return result(INVALID_CRED);
            }
            if (accounts.findByLogin(address) != null) {
                return result(REGISTER_FAILED);
            }
            creds.remove(key);
        }
        StandinAccounts.Account account = accounts.register(passwd, mobile, email);
        String displayName = request.get("displayName");
        synchronized (account) {
            CabService.profileOf(account).put("DisplayName",
                    displayName == null || displayName.isEmpty() ? account.getName() : displayName);
            if (mobile != null) {
                account.profile.put("PrimaryMobile", account.mobile);
            } else {
                account.profile.put("Email", account.email);
            }
        }
        ImServer.get().recommend(account);
        return reply(field("retCode", OK) + field("account", account.getName()));
    }

    /**
     * With the number or address (user) alone, sends it a code; with the code and a new password
     * digest, sets the password of the account it is bound to.
     */
    private String resetPassword(Map<String, String> request) {
        String user = request.get("user");
        if (user == null) {
            return result(BAD_ADDRESS);
        }
        StandinAccounts.Account account = accounts.findByLogin(user);
        if (account == null || !StandinAccounts.address(user).equals(account.mobile)
                && !StandinAccounts.address(user).equals(account.email)) {
            return result(NOT_BOUND);
        }
        String code = request.get("verificationCode");
        String newPasswd = request.get("newPasswd");
        if (code == null && newPasswd == null) {
            return sendCode(user);
        }
        if (code == null || newPasswd == null) {
            return result(BAD_ADDRESS);
        }
        String refused = useCode(user, code, WRONG_VERIFY_CODE, NO_VERIFY_CODE);
        if (refused != null) {
            return result(refused);
        }
        account.setPasswordSha256(newPasswd);
        return result(OK);
    }

    /**
     * Uses up the code sent to the number or address when code is it; else the error code for
     * a wrong code, or for none sent.
     */
    private synchronized String useCode(String address, String code, String wrong, String none) {
        String key = StandinAccounts.address(address);
        String expected = pendingCodes.get(key);
        if (expected == null) {
            return none;
        }
        if (code == null || !expected.equals(code.trim())) {
            return wrong;
        }
        pendingCodes.remove(key);
        return null;
    }

    /** Binds the phone number (MSISDN) the code (verificationCode) was sent to. */
    private String bindMobile(StandinAccounts.Account account, Map<String, String> request) {
        String mobile = request.get("MSISDN");
        if (mobile == null) {
            return result(BAD_ADDRESS);
        }
        StandinAccounts.Account owner = accounts.findByLogin(mobile);
        if (owner != null && owner != account) {
            return result(MOBILE_OTHERS);
        }
        String refused = useCode(mobile, request.get("verificationCode"), WRONG_VERIFY_CODE, NO_VERIFY_CODE);
        if (refused != null) {
            return result(refused);
        }
        account.bindMobile(mobile);
        return result(OK);
    }

    /** Mails the address (emailAddr) a link that binds it to the account. */
    private String bindEmailLink(StandinAccounts.Account account, Map<String, String> request) {
        String email = request.get("emailAddr");
        if (email == null || !email.contains("@")) {
            return result(BAD_EMAIL);
        }
        StandinAccounts.Account owner = accounts.findByLogin(email);
        if (owner != null && owner != account) {
            return result(EMAIL_OTHERS);
        }
        mailLink(email, () -> account.bindEmail(email));
        return result(OK);
    }

    /**
     * Unbinds the account's phone number (operType 0) with the code sent to it, or mails its
     * e-mail address (1) a link that unbinds it.
     */
    private String unbind(StandinAccounts.Account account, Map<String, String> request) {
        String mobile;
        String email;
        synchronized (accounts) {
            mobile = account.mobile;
            email = account.email;
        }
        String operType = request.get("operType");
        if ("0".equals(operType) && mobile != null) {
            String refused = useCode(mobile, request.get("verificationCode"), UNBIND_WRONG_CODE, UNBIND_NO_CODE);
            if (refused != null) {
                return result(refused);
            }
            account.bindMobile(null);
            return result(OK);
        }
        if ("1".equals(operType) && email != null) {
            mailLink(email, () -> account.bindEmail(null));
            return result(OK);
        }
        return result(NOT_BOUND);
    }

    /** Mails the address a link that does what it says when opened. */
    private synchronized void mailLink(String address, Runnable link) {
        links.put(StandinAccounts.address(address), link);
    }

    /**
     * Sends an invitation by SMS, signed with displayName, to each phone number of destUser
     * (comma-separated), when all of them are phone numbers.
     */
    private String invite(StandinAccounts.Account inviter, Map<String, String> request) {
        String numbers = request.get("destUser");
        String displayName = request.get("displayName");
        if (numbers == null || numbers.trim().isEmpty() || displayName == null) {
            return result(BAD_ADDRESS);
        }
        List<String> to = new ArrayList<String>();
        for (String number : numbers.split(",")) {
            String address = StandinAccounts.address(number);
            if (!address.matches("1\\d{10}")) {
                return result(BAD_ADDRESS);
            }
            to.add(address);
        }
        synchronized (this) {
            for (String address : to) {
                invitations.computeIfAbsent(address, k -> new ArrayList<String>()).add(displayName);
            }
        }
        return result(OK);
    }

    /** Who invited this phone number, by the names the invitations were signed with, oldest first. */
    synchronized List<String> invitationsSentTo(String number) {
        return new ArrayList<String>(invitations.getOrDefault(StandinAccounts.address(number), new ArrayList<String>()));
    }

    /** Sets the new password digest when the old one is the account's. */
    private String modifyPassword(StandinAccounts.Account account, Map<String, String> request) {
        String oldPasswd = request.get("oldPasswd");
        String newPasswd = request.get("newPasswd");
        if (newPasswd == null || newPasswd.isEmpty()) {
            return result(BAD_NEW_PASSWORD);
        }
        synchronized (account) {
            if (oldPasswd == null || !oldPasswd.equalsIgnoreCase(account.getPasswordSha256())) {
                return result(WRONG_OLD_PASSWORD);
            }
            account.setPasswordSha256(newPasswd);
        }
        return result(OK);
    }

    private static String result(String code) {
        return reply(field("retCode", code));
    }

    private static String reply(String fields) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + fields + "</root>";
    }

    private static String field(String tag, String value) {
        return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }
}
