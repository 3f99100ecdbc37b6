package com.evberia.woyou.framework.net.xmpp.util;

import org.simpleframework.xml.core.Persister;

/**
 * Parses the XML strings of the XMPP engine (notifications and command return values) into the
 * simple-xml annotated classes of framework.net.xmpp.data.
 */
public class XmlParser {

    /**
     * One persister for all parsers: it caches the scanned classes and is safe to share between
     * threads.
     */
    private static final Persister PERSISTER = new Persister();

    /**
     * Reads the xml in non-strict mode: elements and attributes that the class does not declare
     * are skipped, and the root element's name is not checked.
     * 
     * @param cls class the xml maps to
     * @param xml xml string from the engine
     * @return the filled object
     * @throws Exception when xml is null or does not match the class
     */
    public <T> T parseXmlString(Class<? extends T> cls, String xml) throws Exception {
        // The class decides the mapping. Class<? extends T> lets a caller ask for a subclass and
        // receive it typed as T.
        return PERSISTER.read(cls, xml, false);
    }
}
