package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * XML parts shared by the presence, message and group components.
 */
public class XmppCommonClass {

    /**
     * A user's card: {@code <person nick="" sign="" logo="" mobile="" email=""/>}.
     */
    @Root(name = "person", strict = false)
    public static class Person {

        /**
         * Every attribute is optional; absent ones read as null and null ones are not written.
         */
        @Attribute(name = "nick", required = false)
        private String nick;

        @Attribute(name = "sign", required = false)
        private String sign;

        @Attribute(name = "logo", required = false)
        private String logo;

        @Attribute(name = "mobile", required = false)
        private String mobile;

        @Attribute(name = "email", required = false)
        private String email;

        public String getNick() {
            return nick;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /**
     * One field of a group config form (XEP-0004 style):
     * {@code <field var="group#groupconfig_groupname" type="" label=""><value>..</value></field>}.
     * The form's vars are FORM_TYPE and group#groupconfig_*.
     */
    @Root(name = "field", strict = false)
    public static class GroupConfigFieldData {

        @Attribute(name = "var", required = false)
        private String var;

        @Attribute(name = "type", required = false)
        private String type;

        @Attribute(name = "label", required = false)
        private String label;

        @Element(name = "value", required = false)
        private String value;

        /**
         * Needed by simple-xml when reading: declaring the two-argument constructor removes Java's
         * implicit no-argument one.
         */
        public GroupConfigFieldData() {
        }

        /**
         * var and value have no setters, so this constructor and parsing are the only ways to set
         * them.
         */
        public GroupConfigFieldData(String var, String value) {
            this.var = var;
            this.value = value;
        }

        public String getVar() {
            return var;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }
    }
}
