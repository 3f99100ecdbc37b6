package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SinaWeibo;

/**
 * Posting a weibo with a picture from the weibo home: an empty weibo is refused; a photo taken
 * with the camera and a text are posted together.
 */
public class BlogSendPictureTest extends BlogSteps {

    @Test
    public void photoTakenIsPostedWithTheText() {
        SinaWeibo.User me = boundAccount("33000001", "me-pwd", "小孔");
        BlogListActivity timeline = openWeiboHome("33000001", "me-pwd");

        timeline.findViewById(R.id.send_blog).performClick();
        BlogSendMsgActivity send = host.runUntil(BlogSendMsgActivity.class);
        // Tapped with no text and no picture.
        send.findViewById(R.id.blog_sendmsg_btnSend).performClick();
        // A refusal opens no screen to wait for, so a fixed 200 ms run lets the toast show.
        host.run(200);
        assertEquals(send.getString(R.string.blog_send_empty), ShadowToast.getTextOfLatestToast());

        send.findViewById(R.id.blog_sendmsg_ibcamera).performClick();
        chooseItem("拍照");
        // The camera request leaves the app, so the host holds it until it is answered.
        Intent camera = host.outsideRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An 80 x 60 blue bitmap, returned in the "data" extra where a camera capture result
        // carries its thumbnail.
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        host.answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The text is set only after the photo is shown, once the camera result has been handled.
        host.runUntil("the photo shown", () -> send.findViewById(R.id.blog_sendmsg_photo).getVisibility() == View.VISIBLE);
        ((EditText) send.findViewById(R.id.blog_sendmsg_etcontent)).setText("窗外的天空");
        send.findViewById(R.id.blog_sendmsg_btnSend).performClick();

        host.runUntil("the weibo posted", () -> send.isDestroyed() && me.getStatuses().size() == 1);
        assertEquals("窗外的天空", me.getStatuses().get(0).getText());
        // The photo goes out with the text in the same status.
        assertNotNull(me.getStatuses().get(0).getPicture());
    }
}
