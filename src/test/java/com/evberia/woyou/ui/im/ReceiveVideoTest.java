package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.evberia.woyou.logic.model.MediaIndexModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.ImServer;

/**
 * A video received: the chat shows its picture and length; a tap downloads it and hands it to
 * the phone's video player.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiveVideoTest extends ChatSteps {

    @Test
    public void videoDownloadsAndPlays() throws Exception {
        logInWithFriend("gil", "hal");
        byte[] movie = "a movie of six seconds".getBytes("UTF-8");
        ImServer.get().deliverMedia("hal", "gil", "video", movie, 6, picture());

        ChatOneToOneActivity chat = openConversation("[视频]");
        String msgId = mediaMessages(me.getUserId(), "hal", 3).get(0).getMsgId();
        // The delivered picture is 160 wide, so waiting for a 120-wide drawable holds until the
        // small thumbnail is shown, not the picture itself.
        host.runUntil("the video's picture", () -> media(msgId).getMediaSmallPath() != null
                && holder(chat, msgId) != null && holder(chat, msgId).recvMedia.getDrawable().getIntrinsicWidth() == 120); // the netdisk's small thumbnail
        // The length was delivered as 6 seconds and shows as minutes and seconds, both padded to
        // two digits.
        assertEquals("00:06", holder(chat, msgId).recvVideoDuration.getText().toString());

        holder(chat, msgId).recvVideoPlayFlag.performClick();
        host.runUntil("the video handed to the player", () -> host.lastOutsideStart() != null);
        MediaIndexModel video = media(msgId);
        // The file saved on download must match the delivered movie byte for byte.
        assertArrayEquals(movie, Files.readAllBytes(new File(video.getMediaPath()).toPath()));
        Intent play = host.lastOutsideStart();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(new File(video.getMediaPath())), play.getData());
        // Returns only once the chat is back in front after the player was started.
        host.runUntil(ChatOneToOneActivity.class);
    }

    /** The video's first picture, as the sender's phone made it. */
    private static byte[] picture() {
        // The class runs in native graphics mode so that compress writes real JPEG bytes the
        // client can decode.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x40, 0x80, 0x40));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
