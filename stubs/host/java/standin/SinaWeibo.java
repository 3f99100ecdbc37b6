/*
 * Stands in for Sina weibo, the site behind the WoYou blog server (mbplat, BlogService): its
 * users (login name, password, screen name, numeric id), whom each follows, the weibos each
 * posted (text, picture, the weibo it forwards, the client it came from), the comments on each
 * weibo, the invitations each user received, and the WoYou accounts that authorized the blog
 * server for a user (the binding that the OAuth page makes and unbinding drops). Timelines,
 * mentions and counts are computed from these. Tests create users, follows, bindings, weibos and
 * comments here and read what was posted.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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

    /** Every weibo posted, oldest first (ids grow with time). */
    private final List<Status> all = new ArrayList<Status>();

    private long nextStatusId = 3400000001L;

    private long nextCommentId = 5600000001L;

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

        /** Whether it follows the other user. */
        public boolean follows(User other) {
            synchronized (INSTANCE) {
                return following.contains(other);
            }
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
        private final User user;
        private final String text;
        private final byte[] picture;
        private final Status retweeted;
        private final String source;
        private final Date createdAt = new Date();
        private final List<Comment> comments = new ArrayList<Comment>();

        Status(String id, User user, String text, byte[] picture, Status retweeted, String source) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.picture = picture;
            this.retweeted = retweeted;
            this.source = source;
        }

        public String getId() {
            return id;
        }

        /** Its author. */
        public User getUser() {
            return user;
        }

        public String getText() {
            return text;
        }

        /** The picture's bytes, null for a text weibo. */
        public byte[] getPicture() {
            return picture;
        }

        /** The weibo it forwards, null for an original one. */
        public Status getRetweeted() {
            return retweeted;
        }

        /** The name of the client it was posted from. */
        String getSource() {
            return source;
        }

        Date getCreatedAt() {
            return createdAt;
        }

        /** The comments on it, oldest first. */
        public List<Comment> getComments() {
            synchronized (INSTANCE) {
                return new ArrayList<Comment>(comments);
            }
        }
    }

    /** One comment on a weibo. */
    public static final class Comment {
        private final String id;
        private final User user;
        private final Status status;
        private final String text;
        private final Date createdAt = new Date();

        Comment(String id, User user, Status status, String text) {
            this.id = id;
            this.user = user;
            this.status = status;
            this.text = text;
        }

        String getId() {
            return id;
        }

        /** Its author. */
        public User getUser() {
            return user;
        }

        Status getStatus() {
            return status;
        }

        public String getText() {
            return text;
        }

        Date getCreatedAt() {
            return createdAt;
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

    /** Posts a weibo for the user from Sina's own site. */
    public Status post(User user, String text) {
        return post(user, text, null, null, "新浪微博");
    }

    /** Posts a weibo for the user, forwarding another (or null) from the named client. */
    synchronized Status post(User user, String text, byte[] picture, Status retweeted, String source) {
        Status status = new Status(String.valueOf(nextStatusId++), user, text, picture, retweeted, source);
        user.statuses.add(status);
        all.add(status);
        return status;
    }

    /** Comments on a weibo for the user. */
    public synchronized Comment comment(User user, Status status, String text) {
        Comment comment = new Comment(String.valueOf(nextCommentId++), user, status, text);
        status.comments.add(comment);
        return comment;
    }

    /** The weibo with this id, null when none. */
    synchronized Status status(String id) {
        for (Status status : all) {
            if (status.id.equals(id)) {
                return status;
            }
        }
        return null;
    }

    /** The user with this id, null when none. */
    synchronized User userById(String id) {
        for (User user : usersByLogin.values()) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user with this screen name, null when none. */
    synchronized User userByScreenName(String screenName) {
        for (User user : usersByLogin.values()) {
            if (user.screenName.equals(screenName)) {
                return user;
            }
        }
        return null;
    }

    /** The weibos of the user and of those it follows, newest first. */
    synchronized List<Status> timeline(User user) {
        List<Status> timeline = new ArrayList<Status>();
        for (Status status : all) {
            if (status.user == user || user.following.contains(status.user)) {
                timeline.add(status);
            }
        }
        Collections.reverse(timeline);
        return timeline;
    }

    /** The weibos that name the user with "@", newest first. */
    synchronized List<Status> mentions(User user) {
        List<Status> mentions = new ArrayList<Status>();
        for (Status status : all) {
            // Matched as a substring, so "@Ann" also counts a weibo naming "@Anna"; Sina ends a
            // mention with the screen name.
            if (status.text.contains("@" + user.screenName)) {
                mentions.add(status);
            }
        }
        Collections.reverse(mentions);
        return mentions;
    }

    /** How many weibos forward this one. */
    synchronized int reposts(Status status) {
        int reposts = 0;
        for (Status other : all) {
            if (other.retweeted == status) {
                reposts++;
            }
        }
        return reposts;
    }

    /** How many users follow the user. */
    synchronized int followers(User user) {
        int followers = 0;
        for (User other : usersByLogin.values()) {
            if (other.following.contains(user)) {
                followers++;
            }
        }
        return followers;
    }

    /** How many users the user follows. */
    synchronized int following(User user) {
        return user.following.size();
    }

    /** Sends the invitation of one user to another. */
    synchronized void invite(User from, User to) {
        to.invitedBy.add(from);
    }
}
