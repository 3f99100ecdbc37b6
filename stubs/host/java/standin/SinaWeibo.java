/*
 * Stands in for Sina weibo, the site behind the WoYou blog server (mbplat, BlogService): its
 * users (login name, password, screen name, numeric id), whom each follows, the weibos each
 * posted (text and picture) and the invitations each received, and the WoYou accounts that
 * authorized the blog server for a user (the binding that the OAuth page makes and unbinding
 * drops). Tests create users, follows and bindings here and read what was posted.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SinaWeibo {

    private static final SinaWeibo INSTANCE = new SinaWeibo();

    private final Map<String, User> usersByLogin = new HashMap<String, User>();

    /** The Sina user each WoYou account (by name) is bound to. */
    private final Map<String, User> bindings = new HashMap<String, User>();

    private long nextUserId = 1700000001L;

    private long nextStatusId = 3400000001L;

    /** One Sina user. */
    public static final class User {
        private final String id;
        private final String login;
        private final String password;
        private final String screenName;
        private final Set<User> following = new LinkedHashSet<User>();
        private final List<Status> statuses = new ArrayList<Status>();
        private final List<User> invitedBy = new ArrayList<User>();

        User(String id, String login, String password, String screenName) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.screenName = screenName;
        }

        /** The numeric user id (weibouserid). */
        public String getId() {
            return id;
        }

        public String getScreenName() {
            return screenName;
        }

        /** Follows the other user. */
        public void follow(User other) {
            synchronized (INSTANCE) {
                following.add(other);
            }
        }

        /** The weibos it posted, oldest first. */
        public List<Status> getStatuses() {
            synchronized (INSTANCE) {
                return new ArrayList<Status>(statuses);
            }
        }

        /** The users that sent it an invitation to WoYou, in the order they came. */
        public List<User> getInvitedBy() {
            synchronized (INSTANCE) {
                return new ArrayList<User>(invitedBy);
            }
        }
    }

    /** One posted weibo. */
    public static final class Status {
        private final String id;
        private final String text;
        private final byte[] picture;

        Status(String id, String text, byte[] picture) {
            this.id = id;
            this.text = text;
            this.picture = picture;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        /** The picture's bytes, null for a text weibo. */
        public byte[] getPicture() {
            return picture;
        }
    }

    private SinaWeibo() {
    }

    public static SinaWeibo get() {
        return INSTANCE;
    }

    /** Registers a Sina user. */
    public synchronized User createUser(String login, String password, String screenName) {
        if (usersByLogin.containsKey(login)) {
            throw new IllegalStateException("Sina user exists: " + login);
        }
        User user = new User(String.valueOf(nextUserId++), login, password, screenName);
        usersByLogin.put(login, user);
        return user;
    }

    /** The user with this login name and password, null when they don't match. */
    synchronized User signIn(String login, String password) {
        User user = login == null ? null : usersByLogin.get(login.trim());
        return user != null && user.password.equals(password) ? user : null;
    }

    /** Binds the WoYou account to the Sina user, as authorizing on the OAuth page does. */
    public synchronized void bind(String account, User user) {
        bindings.put(account, user);
    }

    /** Drops the account's binding; false when it had none. */
    synchronized boolean unbind(String account) {
        return bindings.remove(account) != null;
    }

    /** The Sina user the WoYou account is bound to, null when none. */
    public synchronized User boundUser(String account) {
        return bindings.get(account);
    }

    /** The WoYou account bound to the Sina user, null when none. */
    synchronized String boundAccount(User user) {
        for (Map.Entry<String, User> binding : bindings.entrySet()) {
            if (binding.getValue() == user) {
                return binding.getKey();
            }
        }
        return null;
    }

    /** The users that the user follows and that follow it back, in the order it followed them. */
    synchronized List<User> mutualFollowers(User user) {
        List<User> mutual = new ArrayList<User>();
        for (User followed : user.following) {
            if (followed.following.contains(user)) {
                mutual.add(followed);
            }
        }
        return mutual;
    }

    /** The last weibo the user posted, null when none. */
    synchronized Status lastStatus(User user) {
        return user.statuses.isEmpty() ? null : user.statuses.get(user.statuses.size() - 1);
    }

    /** Posts a weibo for the user. */
    synchronized Status post(User user, String text, byte[] picture) {
        Status status = new Status(String.valueOf(nextStatusId++), text, picture);
        user.statuses.add(status);
        return status;
    }

    /** Sends the invitation of one user to another. */
    synchronized void invite(User from, User to) {
        to.invitedBy.add(from);
    }
}
