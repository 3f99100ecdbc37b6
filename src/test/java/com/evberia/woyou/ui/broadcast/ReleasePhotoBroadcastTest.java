package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evberia.woyou.logic.adapter.FeedMediaMapDbAdapter;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.lorremex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;


/**
 * Publishing a photo broadcast: a picture picked from the gallery is uploaded to the netdisk and
 * published with its address; it is in my feed with the picture, and the friend is told of it.
 */
public class ReleasePhotoBroadcastTest extends BroadcastSteps {

    private static final String ME = "23000031";

    private static final String FRIEND = "23000032";

    private static final String TEXT = "山顶的风景";

    @Test
    public void pickedPictureIsUploadedAndPublished() throws Exception {
        friends(ME, FRIEND);
        List<String> friendsPushes = feedPushesTo(FRIEND);
        // The picture is written before the feed opens, so it is on the SD card when the gallery
        // is asked.
        File picture = galleryPicture();
        BroadcastActivity feed = openFeed(ME);
        feed.findViewById(R.id.broadcast_content).performClick();
        ReleaseBroadcastActivity release = host.runUntil(ReleaseBroadcastActivity.class);

        release.findViewById(R.id.broadcast_picture).performClick();
        // Time is let pass so that the gallery request has been made before it is read.
        host.run(200);
        Intent pick = host.outsideRequest();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A file Uri to the picture, answered as the gallery would in place of the user.
        host.answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.run(200);
        // The preview shows once the picked picture is loaded.
        assertEquals(View.VISIBLE, release.findViewById(R.id.broadcast_image).getVisibility());
        ((EditText) release.findViewById(R.id.broadcast_content)).setText(TEXT);
        release.findViewById(R.id.right_button).performClick();

        host.runUntil("my photo broadcast in my feed", () -> release.isDestroyed() && position(feed, TEXT) >= 0);
        FeedModel mine = feeds(feed).get(position(feed, TEXT));
        FeedMediaMapModel media = FeedMediaMapDbAdapter.getInstance(feed).queryByFeedId(mine.getFeedId());
        assertEquals(FeedMediaMapModel.MEDIATYPE_IMG, media.getMediaType());
        // The stored address is fetched, and it must give back exactly the bytes of the picked
        // file.
        try (InputStream in = new URL(media.getMediaUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
        ListView list = list(feed);
        View row = list.getAdapter().getView(position(feed, TEXT), null, list);
        ImageView shown = (ImageView) row.findViewById(R.id.broadcast_image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        Bitmap thumbnail = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // 64x48 is the bitmap's own size, so the feed shows it unscaled. It is compared as one
        // string, so a mismatch shows both sides.
        assertEquals(64 + "x" + 48, thumbnail.getWidth() + "x" + thumbnail.getHeight());
        host.runUntil("my broadcast pushed to the friend", () -> pushed(friendsPushes, 4108, mine.getFeedId()));
    }

    /** A photo the user took earlier, in the gallery on the SD card. */
    private static File galleryPicture() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "hill.jpg");
        // DCIM may not exist yet on a fresh SD card.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // One flat colour is enough: bytes are compared later, not pixels.
        bitmap.eraseColor(Color.rgb(80, 140, 60));
        try (OutputStream out = new FileOutputStream(file)) {
            // The saved JPEG is the file whose bytes the upload must reproduce.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
