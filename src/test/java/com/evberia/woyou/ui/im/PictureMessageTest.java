/*
 * Three tests drive the app through the host, which runs its main looper and background threads
 * and hands back results that another app's screen would give. In the first, gil picks a picture
 * in the gallery, sends it from the editor and waits until its message is confirmed; then gil logs
 * out, hal logs in, and the test waits for the thumbnail and then the full picture to download. It
 * checks that the bytes match and that the thumbnail is scaled down. The second test picks a text
 * file and expects a toast and no media message. The third drops the network and brings it back
 * before saving a received picture.
 */
package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.login.FeaturesActivity;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.evberia.woyou.ui.MainTabActivity;
import com.lorremex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * A picture sent in a one-to-one chat: picked in the gallery, sent from the picture editor,
 * uploaded to the netdisk and sent; the friend, logging in on the phone, gets it, its thumbnail
 * (scaled down) and the picture itself download.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureMessageTest extends ChatSteps {

    @Test
    public void pictureReachesTheFriendAndDownloads() throws Exception {
        StandinAccounts.Account gil = StandinAccounts.get().create("gil", "gil-pwd");
        StandinAccounts.Account hal = StandinAccounts.get().create("hal", "hal-pwd");
        loginToTabs("gil", "gil-pwd", false);
        // A message from hal gives gil a conversation to open.
        ImServer.get().deliver("hal", "gil", "发张照片看看");
        ChatOneToOneActivity chat = openConversation("发张照片看看");

        chat.findViewById(R.id.right_image).performClick();
        // The latest popup window is the menu that the click on right_image just showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.pop_menu_1).performClick(); // 相册
        // The editor asks for a picture with an intent that no activity here resolves, so the host
        // files it as an outside request; answer then hands back RESULT_OK with the file's URI, as
        // the gallery would.
        EditMediaActivity editor = host.runUntil(EditMediaActivity.class);
        host.runUntil("the gallery asked for a picture", () -> host.outsideRequest() != null);
        host.answer(host.outsideRequest(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryPicture())));
        editor.findViewById(R.id.send).performClick();

        host.runUntil(ChatOneToOneActivity.class);
        // sentPicture stays null until the message has type 2 and status 2, so this waits for the
        // server's confirmation and not just for the send.
        host.runUntil("the picture sent", () -> sentPicture(gil.getUserId()) != null);
        // The sent file's bytes are read now, while gil is logged in, so that they can be compared
        // with hal's download later.
        byte[] sent = Files.readAllBytes(new File(sentPicture(gil.getUserId()).getMediaPath()).toPath());

        // logout first waits for MainTabActivity to be in front, so the chat is left before it
        // runs.
        chat.findViewById(R.id.left_button).performClick();
        logout();
        submit(host.runUntil(LoginActivity.class), "hal", "hal-pwd", false);
        host.runUntil(FeaturesActivity.class).onBackPressed();
        host.runUntil(MainTabActivity.class);
        ChatOneToOneActivity halsChat = openConversation("[图片]");
        // The thumbnail downloads without any tap, so the test waits for it before opening the
        // viewer.
        host.runUntil("the thumbnail downloaded", () -> receivedPicture(hal.getUserId()).getMediaSmallPath() != null);
        // Only the viewer fetches the full picture, so getMediaPath stays null until this tap.
        halsChat.findViewById(R.id.image_recv).performClick();
        host.runUntil(ViewImageActivity.class);
        host.runUntil("the picture downloaded", () -> receivedPicture(hal.getUserId()).getMediaPath() != null);

        MediaIndexModel received = receivedPicture(hal.getUserId());
        assertArrayEquals(sent, Files.readAllBytes(new File(received.getMediaPath()).toPath()));
        Bitmap thumbnail = BitmapFactory.decodeFile(received.getMediaSmallPath());
        // The source is 320×240, so scaling its longest side to 120 gives 120×90; only the longest
        // side is checked, which leaves the aspect ratio open.
        assertEquals(120, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
    }

    @Test
    public void fileThatIsNotAPictureIsRefused() throws Exception {
        logInWithFriend("ivy", "jon");
        ChatOneToOneActivity chat = chatOpenedBy("发张照片看看");
        // The text file sits in DCIM next to the photos, so only its content marks it as not a
        // picture.
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "notes.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "不是图片".getBytes("UTF-8"));

        chat.findViewById(R.id.right_image).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.pop_menu_1).performClick(); // 相册
        EditMediaActivity editor = host.runUntil(EditMediaActivity.class);
        host.runUntil("the gallery asked for a picture", () -> host.outsideRequest() != null);
        host.answer(host.outsideRequest(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // run(500) is ten 50 ms steps of the app's clock, long enough for the check and its toast.
        host.run(500);
        assertEquals("所选文件不是图片", ShadowToast.getTextOfLatestToast());
        // Send is still pressed, so the final assertion shows that the refused file never became a
        // message.
        editor.findViewById(R.id.send).performClick();

        host.runUntil(ChatOneToOneActivity.class);
        assertTrue(mediaMessages(me.getUserId(), "jon", 1).isEmpty());
    }

    @Test
    public void pictureSavesAfterTheNetworkCameBack() throws Exception {
        logInWithFriend("kim", "lee");
        // The picture arrives from lee as a media message, so kim's chat has it before it opens.
        ImServer.get().deliverMedia("lee", "kim", "image", Files.readAllBytes(galleryPicture().toPath()), 0, null);
        ChatOneToOneActivity chat = openConversation("[图片]");
        String msgId = mediaMessages(me.getUserId(), "lee", 1).get(0).getMsgId();
        // The holder for the message must exist in the list, and its thumbnail must have
        // downloaded, before the tap on it can open the viewer.
        host.runUntil("the thumbnail", () -> holder(chat, msgId) != null && media(msgId).getMediaSmallPath() != null);
        holder(chat, msgId).recvMedia.performClick();
        ViewImageActivity viewer = host.runUntil(ViewImageActivity.class);
        host.runUntil("the picture shown", () -> viewer.findViewById(R.id.right_button).isShown());
        // Each network call sets the active network and sends CONNECTIVITY_ACTION, so the app sees
        // a drop and then a return on Wi-Fi.
        host.network(false);
        host.network(true);
        host.run(500);

        viewer.findViewById(R.id.right_button).performClick();

        // Formatting save_image_success with an empty argument gives the message's fixed part; the
        // real toast carries the saved path after it, so only the prefix is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(viewer.getString(R.string.save_image_success, "")));
    }

    /** A photo in the phone's gallery, as the picker hands it back. */
    private static File galleryPicture() throws Exception {
        // DCIM here is under the SD card folder that the host mounted.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.png");
        file.getParentFile().mkdirs();
        // A plain 320×240 fill is enough: only the size and the bytes matter to the assertions.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x30, 0x90, 0xD0));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void logout() {
        // The path to logout goes from the more tab to PrivacyApplyActivity, then through its
        // right button to SettingsActivity, and the confirm dialog ends it.
        TabHost tabHost = (TabHost) host.runUntil(MainTabActivity.class).findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.logout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The media of gil's picture message to hal, once the server confirmed it (status 2). */
    private static MediaIndexModel sentPicture(String userSysId) {
        List<MessageModel> messages = MessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(userSysId, "hal");
        if (messages != null) {
            for (MessageModel message : messages) {
                // Type 2 is the picture message; status 2 means it is confirmed, so a pending send
                // is passed over.
                if (message.getMsgType() == 2 && message.getMsgStatus() == 2) {
                    return media(message.getMsgId());
                }
            }
        }
        return null;
    }

    /** The media of the picture message hal got from gil. */
    private static MediaIndexModel receivedPicture(String userSysId) {
        // Called inside runUntil, a missing picture throws at once and fails the test instead of
        // being waited for.
        for (MessageModel message : MessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(userSysId, "gil")) {
            if (message.getMsgType() == 2) {
                return media(message.getMsgId());
            }
        }
        throw new AssertionError("no picture from gil");
    }
}
