/*
 * Part of the stand-in for the IM (XMPP) server: one of its components (register, presence, ...),
 * answering the commands that the client sends to the component's GUID.
 */
package standin;

public interface ImComponent {

    /**
     * @return the command's synchronous return (xml), or null for a command it does not know
     */
    String execute(ImSession session, int cmdId, String xml) throws Exception;
}
