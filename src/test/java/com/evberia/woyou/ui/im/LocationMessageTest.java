package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.map.baidu.LocationOverlayActivity;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * A location sent in a one-to-one chat: the map opens on where the phone is, a tap on the label
 * sends that place; the friend's client gets it, and the chat shows the message with its map.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationMessageTest extends ChatSteps {

    @Test
    public void sentLocationShowsItsMap() {
        logInWithFriend("gil", "hal");
        ChatOneToOneActivity chat = chatOpenedBy("你在哪儿？");

        chat.findViewById(R.id.location_button).performClick();
        LocationOverlayActivity map = host.runUntil(LocationOverlayActivity.class);
        View label = map.findViewById(R.id.map_point_desc);
        // The label becomes visible only once the map is on the phone's place.
        host.runUntil("the map on the phone's place", () -> label.getVisibility() == View.VISIBLE);
        label.performClick();

        host.runUntil(ChatOneToOneActivity.class);
        host.runUntil("hal got the location", () -> !friend.messages.isEmpty());
        MessageCommonClass.Location location = friend.messages.get(0).getLocation();
        // Coordinates arrive as strings. They are compared with the host's place within 1e-5
        // degrees.
        assertEquals(Host.LATITUDE, Double.parseDouble(location.getLatitude()), 1e-5);
        assertEquals(Host.LONGITUDE, Double.parseDouble(location.getLongitude()), 1e-5);
        // No place was searched, so the description is the default address.
        assertEquals(chat.getString(R.string.map_default_address), location.getDesc());

        // Media type 5 is a location.
        MessageModel sent = mediaMessages(me.getUserId(), "hal", 5).get(0);
        host.runUntil("the map downloaded", () -> media(sent.getMsgId()).getMediaPath() != null);
        MediaIndexModel media = media(sent.getMsgId());
        Bitmap thumbnail = BitmapFactory.decodeFile(media.getMediaPath());
        // The map picture is 280 by 100. The wait below uses the width 280 to tell that this
        // picture is what the row shows.
        assertEquals(280, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
        host.runUntil("the map in the chat", () -> shown(chat, sent.getMsgId()) == 280);
    }

    /** The width of the picture the message's row shows, 0 for none. */
    private static int shown(ChatOneToOneActivity chat, String msgId) {
        BaseChatActivity.Holder row = holder(chat, msgId);
        // 0 while the row is off screen or its drawable is not yet a bitmap.
        return row != null && row.sendLocation.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) row.sendLocation.getDrawable()).getBitmap().getWidth() : 0;
    }
}
