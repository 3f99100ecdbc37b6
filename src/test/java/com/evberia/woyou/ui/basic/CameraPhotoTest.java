package com.evberia.woyou.ui.basic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.ui.setting.PrivateProfileSettingsActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.lorremex.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandinAccounts;

/**
 * My photo taken with the camera: the camera writes the photo where the app asked, the app puts
 * it in the phone's pictures and has it cropped; the cropped photo goes to the netdisk and my
 * profile takes its address.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPhotoTest extends LoginSteps {

    @Test
    public void photoFromTheCameraBecomesMyPhoto() throws Exception {
        StandinAccounts.Account me = StandinAccounts.get().create("gil", "gil-pwd");
        MainTabActivity tabs = loginToTabs("gil", "gil-pwd", false);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.smain_ib_edit).performClick();
        host.runUntil(PrivateProfileSettingsActivity.class).findViewById(R.id.profile_head_layout).performClick();
        host.runUntil(HeadSettingBasicActivtiy.class);
        host.runUntil("the photo menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_menu_2).performClick(); // 拍照

        host.runUntil("the camera asked for a photo", () -> host.outsideRequest() != null);
        Intent camera = host.outsideRequest();
        // The app reads the photo back from the place named in EXTRA_OUTPUT, so it is written
        // there.
        takePhoto(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        // The photo is already at the requested place, so the result intent carries nothing.
        host.answer(camera, Activity.RESULT_OK, new Intent());
        host.runUntil("the photo sent to be cropped", () -> host.outsideRequest() != null);
        Intent crop = host.outsideRequest();
        // The cropped bitmap is returned in the "data" extra.
        host.answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", crop(crop.getData())));

        // Waits for an http address, the netdisk's, not just any face URL.
        host.runUntil("my photo saved", () -> faceUrl(me) != null && faceUrl(me).startsWith("http"));
        host.runUntil(PrivateProfileSettingsActivity.class);
        try (InputStream in = new URL(faceUrl(me)).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            // The 100 px crop size survives the upload.
            assertEquals(100, photo.getWidth());
            int middle = photo.getPixel(50, 50); // the photo went through JPEG in the phone's pictures
            // A tolerance of 4 per channel absorbs the JPEG loss.
            assertEquals(200, Color.red(middle), 4);
            assertEquals(120, Color.green(middle), 4);
            assertEquals(40, Color.blue(middle), 4);
        }
    }

    /** The camera app writes a photo to the place the request names. */
    private static void takePhoto(Uri output) throws Exception {
        // Landscape so the crop must cut: side 480, x offset (640 - 480) / 2 = 80, y offset 0.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        try (OutputStream out = resolver().openOutputStream(output)) {
            // PNG is lossless, so any colour change comes from the app's JPEG step.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The crop app's result: the middle of the picture, 100 by 100. */
    private static Bitmap crop(Uri picture) throws Exception {
        try (InputStream in = resolver().openInputStream(picture)) {
            Bitmap whole = BitmapFactory.decodeStream(in);
            // The largest centred square, then scaled down to 100 by 100.
            int side = Math.min(whole.getWidth(), whole.getHeight());
            return Bitmap.createScaledBitmap(Bitmap.createBitmap(whole, (whole.getWidth() - side) / 2,
                    (whole.getHeight() - side) / 2, side, side), 100, 100, true);
        }
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static String faceUrl(StandinAccounts.Account me) {
        // The account's user id serves as the sysId of the own profile.
        return ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryMyProfile(me.getUserId())
                .getFaceUrl();
    }
}
