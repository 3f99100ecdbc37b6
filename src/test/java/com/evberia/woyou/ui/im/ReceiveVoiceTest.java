package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.logic.model.MessageModel;
import com.lorremex.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import standin.ImServer;
import standin.ShadowAmrRecorder;

/**
 * Voices received: they download as they come, before the chat is opened; a tap plays one till
 * its end, and the friend learns it was heard (a read report on that voice only).
 */
public class ReceiveVoiceTest extends ChatSteps {

    @Test
    public void voicesDownloadAndPlay() throws Exception {
        logInWithFriend("gil", "hal");
        // The lengths given to amr and to deliverMedia agree: 3000 with 3, and 5000 with 5.
        byte[] first = ShadowAmrRecorder.amr(3000);
        byte[] second = ShadowAmrRecorder.amr(5000);
        // The ids returned here are what read reports are matched against.
        String heard = ImServer.get().deliverMedia("hal", "gil", "audio", first, 3, null);
        String unheard = ImServer.get().deliverMedia("hal", "gil", "audio", second, 5, null);

        // Waited for before the chat is opened, which shows voices download without it.
        host.runUntil("both voices arrived", () -> mediaMessages(me.getUserId(), "hal", 2).size() == 2);
        List<MessageModel> voices = mediaMessages(me.getUserId(), "hal", 2);
        // A voice counts as downloaded once its media path is set.
        host.runUntil("both voices downloaded", () -> voices.stream().allMatch(m -> media(m.getMsgId()).getMediaPath() != null));
        assertArrayEquals(first, Files.readAllBytes(new File(media(voices.get(0).getMsgId()).getMediaPath()).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(media(voices.get(1).getMsgId()).getMediaPath()).toPath()));

        ChatOneToOneActivity chat = openConversation("[语音]");
        String msgId = voices.get(0).getMsgId();
        host.runUntil("the voices listed", () -> holder(chat, msgId) != null);
        holder(chat, msgId).recvAudio.performClick();
        // The stop icon is shown only while the voice plays.
        host.runUntil("the voice playing", () -> icon(chat, msgId) == R.drawable.record_button_stop);
        host.runUntil("hal told it was heard", () -> read(friend, heard));
        // Runs for the first voice's three seconds, after which its button must be back at start
        // by itself.
        host.run(3000);
        assertEquals(R.drawable.record_button_start, icon(chat, msgId));
        // Only the voice that was played gets a read report.
        assertEquals(false, read(friend, unheard));
    }

    /** The drawable the voice's play button shows. */
    private static int icon(ChatOneToOneActivity chat, String msgId) {
        return shadowOf(holder(chat, msgId).recvAudio.getDrawable()).getCreatedFromResId();
    }

    /** Whether the client got a read report on the message with that sequence. */
    private static boolean read(FriendClient client, String sequence) {
        // The whole walk holds the list's own lock.
        synchronized (client.reports) {
            for (MessageNotification.MessageReportedNtf report : client.reports) {
                // A report on the same message that is not a read report does not count.
                if (sequence.equals(report.getId()) && report.getReport().contains("read")) {
                    return true;
                }
            }
        }
        return false;
    }
}
