package com.evberia.woyou.framework.net.xmpp.data;

/**
 * Marker interfaces of the engine's parameter sets, implemented by the classes that send
 * message and group commands (Messenger).
 */
public interface BaseParams {

    /**
     * Parameters of the message component.
     */
    public interface MessageParams {
    }

    /**
     * Parameters of the group component.
     */
    public interface GroupParams {
    }
}
