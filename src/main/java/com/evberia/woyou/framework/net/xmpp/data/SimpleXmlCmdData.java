package com.evberia.woyou.framework.net.xmpp.data;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

import com.evberia.woyou.utils.Log;

/**
 * Base of the command classes: makeCmdData() writes the object itself with simple-xml, so the
 * annotations on each command class are the only description of its XML, and a server can read
 * the command back into the same class.
 */
abstract class SimpleXmlCmdData implements XmlCmdData {

    private static final String TAG = "SimpleXmlCmdData";

    /**
     * One Persister shared by every command class.
     */
    private static final Persister PERSISTER = new Persister();

    /**
     * @return the xml of this command, or null when it can't be written
     */
    @Override
    public String makeCmdData() {
        // A new writer per call, so two commands never share output.
        StringWriter writer = new StringWriter();
        try {
            PERSISTER.write(this, writer);
        } catch (Exception e) {
            Log.error(TAG, "makeCmdData failed: " + getClass().getSimpleName(), e);
            // Returns null instead of the partial text already in the writer, so callers must
            // handle null rather than send half a command.
            return null;
        }
        return writer.toString();
    }
}
