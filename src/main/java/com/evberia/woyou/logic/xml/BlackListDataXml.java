/*
 * Data classes for reading blacklist replies out of XML. The XmlRootElement and XmlElement names
 * map elements onto fields. Result holds a numeric return code and its description. BlackListName
 * holds one entry's name. BlackList extends Result, so a single blacklist reply carries the return
 * code, the description and the list of entries together.
 */
package com.evberia.woyou.logic.xml;

import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

public class BlackListDataXml {

    @XmlRootElement(name = "result")
    public static class Result {

        @XmlElement(name = "retcode")
        private int retcode;

        @XmlElement(name = "retdesc")
        private String retdesc;

        public int getRetcode() {
            return retcode;
        }

        public void setRetcode(int retcode) {
            this.retcode = retcode;
        }

        public String getRetdesc() {
            return retdesc;
        }

        public void setRetdesc(String retdesc) {
            this.retdesc = retdesc;
        }

    }

    @XmlRootElement(name = "ns2:BlackList")
    public static class BlackListName {

        @XmlElement(name = "name")
        private String blackName;

        public String getBlackName() {
            return blackName;
        }

        public void setBlackName(String blackName) {
            this.blackName = blackName;
        }

    }

    /**
     * Inherits retcode and retdesc from Result, so those elements are read from the same blackList
     * root as the entries.
     */
    @XmlRootElement(name = "blackList")
    public static class BlackList extends Result {

        /**
         * The element name keeps its ns2 prefix. The type attribute gives the element class of the
         * list, since the generic type cannot be read from the field.
         */
        @XmlElement(name = "ns2:BlackList", type = BlackListName.class)
        private List<BlackListName> mBlackListNames = new ArrayList<BlackListDataXml.BlackListName>();

        public List<BlackListName> getBlackListNames() {
            return mBlackListNames;
        }

        public void setBlackListNames(List<BlackListName> mBlackListNames) {
            this.mBlackListNames = mBlackListNames;
        }
    }
}
