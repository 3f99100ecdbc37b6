package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.PopupWindow;

import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.ui.basic.VideoRecordActivity;
import com.lorremex.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A video message: recorded with the phone's camera, compressed, sent from the recorder; the
 * movie and its first picture go to the netdisk, and the friend's client gets the message.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoMessageTest extends ChatSteps {

    @Test
    public void recordedVideoIsSent() throws Exception {
        logInWithFriend("gil", "hal");
        ChatOneToOneActivity chat = chatOpenedBy("拍段视频看看");

        chat.findViewById(R.id.left_image).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.pop_menu_0).performClick(); // 拍摄视频
        VideoRecordActivity recorder = host.runUntil(VideoRecordActivity.class);
        recorder.findViewById(R.id.record_control_btn).performClick();
        TextView timer = (TextView) recorder.findViewById(R.id.record_time_text);
        // Recording stops only once the timer reads 0:04.
        host.runUntil("the timer at 0:04", () -> "0:04".equals(timer.getText().toString()));
        recorder.findViewById(R.id.record_control_btn).performClick();
        View send = recorder.findViewById(R.id.send_video_btn);
        host.runUntil("the video compressed", () -> send.getVisibility() == View.VISIBLE);
        // After compression the length reads 0:03 although the timer showed 0:04; the message's
        // playtime of 3 matches it.
        assertTrue(((TextView) recorder.findViewById(R.id.tips_display_text)).getText().toString().endsWith("0:03"));
        send.performClick();

        host.runUntil(ChatOneToOneActivity.class);
        // The first message hal gets is the video.
        host.runUntil("hal got the video", () -> !friend.messages.isEmpty());
        MessageCommonClass.Video video = friend.messages.get(0).getVideo();
        // The playtime is sent in whole seconds, as a string.
        assertEquals("3", video.getPlaytime());
        MediaIndexModel sent = media(mediaMessages(me.getUserId(), "hal", 3).get(0).getMsgId());
        // Both the movie and its thumbnail on the netdisk must match the sender's local files byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(new File(sent.getMediaPath()).toPath()), fetch(video.getSrc()));
        assertArrayEquals(Files.readAllBytes(new File(sent.getMediaSmallPath()).toPath()), fetch(video.getThumbnail()));
    }

    /** A file as the friend's client downloads it from the netdisk. */
    private static byte[] fetch(String url) throws Exception {
        // The parameter is appended with '&', so the given URL must already carry a query.
        try (InputStream in = new URL(url + "&type=2").openStream()) {
            return in.readAllBytes();
        }
    }
}
