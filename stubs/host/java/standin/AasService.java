/*
 * Stands in for the AAS (authentication) server: login.do, logout.do, authTokenRefresh.do and
 * verfycode.do, POSTed as XML, answered in the plain XML form the app's AasParser reads
 * (root element, one child per field, {@code <return>0</return>} on success). The user logs in
 * with the account name or the phone number or e-mail address bound to it. login.do checks
 * secinfo = sha256(user + stored password digest + random); after three wrong passwords an
 * account needs the code of its last verfycode.do image. The URLs of the other servers in the
 * login reply point back at the stand-in HTTP server.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class AasService implements HttpHandler {

    static final String OK = "0";
    /** Wrong account or password. */
    static final String WRONG_PASSWORD = "200049401";
    /** A verify code is needed. */
    static final String NEED_VERIFY_CODE = "200059504";
    /** Wrong verify code. */
    static final String WRONG_VERIFY_CODE = "200049441";
    /** The verify code was used up: a new image is needed. */
    static final String EXPIRED_VERIFY_CODE = "200049432";
    /** The token is not valid. */
    static final String INVALID_TOKEN = "200044006";

    /** Wrong passwords after which an account needs a verify code. */
    static final int FAILURES_BEFORE_VERIFY_CODE = 3;

    private final StandinHttpServer server;

    private final StandinAccounts accounts;

    AasService(StandinHttpServer server, StandinAccounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> request = StandinHttpServer.xmlFields(StandinHttpServer.body(exchange));
        switch (action) {
        case "login.do":
            StandinHttpServer.replyXml(exchange, login(request));
            break;
        case "logout.do":
            StandinHttpServer.replyXml(exchange, logout(request));
            break;
        case "authTokenRefresh.do":
            StandinHttpServer.replyXml(exchange, refreshToken(request));
            break;
        case "verfycode.do":
            StandinAccounts.Account account = accounts.findByLogin(request.get("account"));
            if (account == null) {
                StandinHttpServer.replyXml(exchange, result(WRONG_PASSWORD));
            } else {
                StandinHttpServer.reply(exchange, "image/png", verifyCodeImage(account));
            }
            break;
        default:
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            break;
        }
    }

    private String login(Map<String, String> request) {
        String user = request.get("user");
        StandinAccounts.Account account = accounts.findByLogin(user);
        if (account == null) {
            return result(WRONG_PASSWORD);
        }
        synchronized (account) {
            if (account.failedLogins >= FAILURES_BEFORE_VERIFY_CODE) {
                String code = request.get("vcStr");
                String expected = account.verifyCode;
                if (code == null || code.trim().isEmpty()) {
                    return result(NEED_VERIFY_CODE);
                }
                account.verifyCode = null;
                if (expected == null) {
                    return result(EXPIRED_VERIFY_CODE);
                }
                if (!expected.equals(code.trim())) {
                    return result(WRONG_VERIFY_CODE);
                }
            }
            String secinfo = StandinAccounts.sha256(user + account.getPasswordSha256() + request.get("random"));
            if (!secinfo.equals(request.get("secinfo"))) {
                account.failedLogins++;
                return result(WRONG_PASSWORD);
            }
            account.failedLogins = 0;
            account.token = accounts.newSecret();
            account.loginId = accounts.newSecret();
            if (account.imsPassword == null) {
                account.imsPassword = accounts.newSecret();
            }
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                    + field("return", OK)
                    + field("userid", account.getUserId())
                    + field("useraccount", account.getName())
                    + field("loginid", account.loginId)
                    + field("token", account.token)
                    + field("xmppaddr", server.hostPort())
                    + field("voipaddr", server.hostPort())
                    + field("imspwd", account.imsPassword)
                    + field("portalurl", server.url(server.setting("portalurl")))
                    + field("cabgroupurl", server.url(StandinHttpServer.CAB))
                    + field("cabhttpsurl", server.url(StandinHttpServer.CAB))
                    + field("rifurl", server.url(StandinHttpServer.OSE))
                    + field("mbplaturl", server.url("blog/"))
                    + field("emailurl", server.url("mail/"))
                    + "</root>";
        }
    }

    private String logout(Map<String, String> request) {
        StandinAccounts.Account account = accounts.findByToken(request.get("token"));
        if (account == null || !account.getUserId().equals(request.get("userid"))) {
            return result(INVALID_TOKEN);
        }
        synchronized (account) {
            account.token = null;
            account.loginId = null;
        }
        return result(OK);
    }

    private String refreshToken(Map<String, String> request) {
        StandinAccounts.Account account = accounts.findByToken(request.get("token"));
        if (account == null || !account.getUserId().equals(request.get("userid"))) {
            return result(INVALID_TOKEN);
        }
        synchronized (account) {
            account.token = accounts.newSecret();
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + field("token", account.token) + "</root>";
        }
    }

    /** A new 4-digit code for the account, drawn as seven-segment digits in a PNG. */
    private byte[] verifyCodeImage(StandinAccounts.Account account) throws IOException {
        String code = accounts.newDigits(4);
        synchronized (account) {
            account.verifyCode = code;
        }
        BufferedImage image = new BufferedImage(16 + code.length() * 24, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            drawDigit(g, code.charAt(i) - '0', 8 + i * 24, 6);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Segments a-g of each digit, as bits 0-6. */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    /** Draws a digit 16 wide and 36 high at x, y. */
    private static void drawDigit(Graphics2D g, int digit, int x, int y) {
        int s = SEGMENTS[digit];
        if ((s & 0x01) != 0) g.fillRect(x + 2, y, 12, 3);          // a: top
        if ((s & 0x02) != 0) g.fillRect(x + 13, y + 2, 3, 15);     // b: upper right
        if ((s & 0x04) != 0) g.fillRect(x + 13, y + 19, 3, 15);    // c: lower right
        if ((s & 0x08) != 0) g.fillRect(x + 2, y + 33, 12, 3);     // d: bottom
        if ((s & 0x10) != 0) g.fillRect(x, y + 19, 3, 15);         // e: lower left
        if ((s & 0x20) != 0) g.fillRect(x, y + 2, 3, 15);          // f: upper left
        if ((s & 0x40) != 0) g.fillRect(x + 2, y + 16, 12, 3);     // g: middle
    }

    private static String result(String code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + field("return", code) + "</root>";
    }

    private static String field(String tag, String value) {
        return "<" + tag + ">" + escape(value) + "</" + tag + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
