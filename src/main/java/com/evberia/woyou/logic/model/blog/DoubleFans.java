package com.evberia.woyou.logic.model.blog;

import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of servlet/GetDoubleFansWithWoID: one page of the weibo users who follow the bound
 * account and are followed back, each with the WoYou account bound to it (if any). Bound by
 * utils.xml.parser.XmlParser.
 */
@XmlRootElement(name = "mb")
public class DoubleFans {

    /**
     * There are no setters; values come from the parser binding these element names.
     */
    @XmlElement(name = "users")
    private Users users;

    public Users getUsers() {
        return users;
    }

    /**
     * The users element: the page of users and the cursor of the next page ("0" after the last).
     */
    public static class Users {

        /**
         * Starts as an empty list rather than null, so a page with no user element iterates as
         * empty unless the parser replaces the list.
         */
        @XmlElement(name = "user", type = Uniuser.class)
        private List<Uniuser> uniuser = new ArrayList<Uniuser>();

        @XmlElement(name = "next_cursor")
        private String nextCursor;

        public List<Uniuser> getUniuser() {
            return uniuser;
        }

        /**
         * Compare with "0" as a string to detect the last page.
         */
        public String getNextCursor() {
            return nextCursor;
        }
    }

    /**
     * One mutual follower; woid and woname are empty when no WoYou account is bound to it.
     */
    public static class Uniuser {

        @XmlElement(name = "id")
        private String id;

        @XmlElement(name = "screen_name")
        private String screenName;

        @XmlElement(name = "description")
        private String description;

        @XmlElement(name = "profile_image_url")
        private String profile_image_url;

        @XmlElement(name = "woid")
        private String woid;

        @XmlElement(name = "woname")
        private String woname;

        public String getId() {
            return id;
        }

        public String getScreenName() {
            return screenName;
        }

        public String getDescription() {
            return description;
        }

        public String getProfile_image_url() {
            return profile_image_url;
        }

        /**
         * Check for empty as well as null before treating the follower as bound to a WoYou
         * account.
         */
        public String getWoid() {
            return woid;
        }

        public String getWoname() {
            return woname;
        }
    }
}
