/*
 * Holds the fields read from the start interface XML: a root element whose deviceType, validStart,
 * validEnd, resUrl and timestamp children are each bound to a string field of the nested Result
 * class through the XML annotations.
 */
package com.evberia.woyou.logic.startinterface;

import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

/**
 * Data parsed from the start interface description XML.
 */
public class StartInterfaceData {
    @XmlRootElement(name = "root")
    public static class Result {
        /**
         * The annotation name, not the Java field name, is what binds to the XML, so validStart
         * and validEnd land in valid_start and valid_end, whose getters and setters keep the
         * underscore spelling.
         */
        @XmlElement(name = "deviceType")
        private String deviceType;
        @XmlElement(name = "validStart")
        private String valid_start;
        @XmlElement(name = "validEnd")
        private String valid_end;
        @XmlElement(name = "resUrl")
        private String resUrl;
        /**
         * Kept as raw text, like the other fields; no date or number parsing happens here.
         */
        @XmlElement(name = "timestamp")
        private String timestamp;

        public String getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public String getValid_start() {
            return valid_start;
        }

        public void setValid_start(String valid_start) {
            this.valid_start = valid_start;
        }

        public String getValid_end() {
            return valid_end;
        }

        public void setValid_end(String valid_end) {
            this.valid_end = valid_end;
        }

        public String getResUrl() {
            return resUrl;
        }

        public void setResUrl(String resUrl) {
            this.resUrl = resUrl;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

    }
}
