package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.lorremex.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Voice messages: held down, the talk button records; let go, the voice is uploaded and sent,
 * and the friend's client gets it with its length and fetches it from the netdisk.
 */
public class VoiceMessageTest extends ChatSteps {

    @Test
    public void heldVoiceIsSent() throws Exception {
        logInWithFriend("gil", "hal");
        ChatOneToOneActivity chat = chatOpenedBy("说句话吧");

        // Two holds, of 2500 ms and 1500 ms.
        talk(chat, 2500);
        talk(chat, 1500);

        host.runUntil("hal got both voices", () -> friend.messages.size() == 2);
        for (int i = 0; i < 2; i++) {
            MessageCommonClass.Audio voice = friend.messages.get(i).getAudio();
            // Playtime is whole seconds rounded down: 2500 ms gives "2", 1500 ms gives "1".
            assertEquals(i == 0 ? "2" : "1", voice.getPlaytime());
            // The i-th stored voice is compared with hal's i-th message, so both lists keep
            // sending order.
            MediaIndexModel sent = media(mediaMessages(me.getUserId(), "hal", 2).get(i).getMsgId());
            byte[] recorded = Files.readAllBytes(new File(sent.getMediaPath()).toPath());
            try (InputStream in = new URL(voice.getSrc() + "&type=2").openStream()) {
                assertArrayEquals(recorded, in.readAllBytes());
            }
        }
    }

    @Test
    public void tooShortIsNotSent() {
        logInWithFriend("ivy", "jon");
        ChatOneToOneActivity chat = chatOpenedBy("说句话吧");

        // 500 ms is below the shortest voice kept, so only the toast comes and nothing is stored.
        talk(chat, 500);

        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        assertTrue(mediaMessages(me.getUserId(), "jon", 2).isEmpty());
    }

    /** Holds the talk button down for millis of the app's time, then lets go. */
    private void talk(ChatOneToOneActivity chat, long millis) {
        View button = chat.findViewById(R.id.record_button);
        // Both events carry the same down time, as events of one gesture must.
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the app's clock, which is what the recorder measures.
        host.run(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Gives the release time to be handled before the next hold or check.
        host.run(500);
    }
}
