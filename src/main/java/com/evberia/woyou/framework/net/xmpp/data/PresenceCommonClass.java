package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * XML parts of the presence component's commands.
 */
public class PresenceCommonClass {

    /**
     * Availability published with PresenceData.PublishCmdData; codeValue is the wire string.
     */
    public static enum Show {
        ONLINE("online");

        /**
         * PublishCmdData.setShow stores this string, so changing it changes the show element sent
         * by every caller.
         */
        public String codeValue;

        Show(String show) {
            codeValue = show;
        }
    }

    /**
     * The publishing device: {@code <device type="android" audio="no" video="no"/>}.
     */
    @Root(name = "device", strict = false)
    public static class DeviceData {

        /**
         * Device types; getValue() is the wire string.
         */
        public static enum Type {
            ANDROID("android");

            /**
             * DeviceData.setType takes a String, not this enum, so callers must pass getValue()
             * themselves; nothing checks that the type attribute holds one of these values.
             */
            private String value;

            Type(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

        @Attribute(name = "type", required = false)
        private String type;

        /**
         * Free strings such as "no"; nothing here converts audio or video to booleans.
         */
        @Attribute(name = "audio", required = false)
        private String audio;

        @Attribute(name = "video", required = false)
        private String video;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAudio() {
            return audio;
        }

        public void setAudio(String audio) {
            this.audio = audio;
        }

        public String getVideo() {
            return video;
        }

        public void setVideo(String video) {
            this.video = video;
        }
    }
}
