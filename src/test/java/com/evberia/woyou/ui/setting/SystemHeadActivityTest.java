package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandinAccounts;

/**
 * Choosing a system head as my photo, from my profile: the third head is saved on CAB and in my
 * profile, and the settings card shows it.
 */
public class SystemHeadActivityTest extends SettingsSteps {

    /**
     * Choosing the third system head from the profile must save it on CAB and in the local
     * profile, and the settings card must then show that head.
     */
    @Test
    public void chosenSystemHeadIsSavedAndShown() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000051", "me-pwd");
        SettingsActivity settings = openSettings("21000051", "me-pwd");
        settings.findViewById(R.id.smain_ib_edit).performClick();
        PrivateProfileSettingsActivity profile = host.runUntil(PrivateProfileSettingsActivity.class);

        profile.findViewById(R.id.profile_head_layout).performClick();
        host.runUntil("the photo menu", () -> shownView(R.id.pop_menu_0) != null);
        shownView(R.id.pop_menu_0).performClick();
        GridView heads = (GridView) host.runUntil(SystemHeadActivity.class).findViewById(R.id.system_head_grid);
        // Position 2 is the third head. The tap passes the child view, the position and the
        // adapter id, as a real grid tap would.
        heads.performItemClick(heads.getChildAt(2), 2, heads.getItemIdAtPosition(2));

        // Zero-based position 2 is the third head, so its id ends in 0003.
        String head = "PortraitID_0003";
        // Both saves follow the click rather than happening on it, so the test waits for each
        // instead of asserting at once.
        host.runUntil("the head on CAB", () -> head.equals(me.getProfile("PhotoURL")));
        host.runUntil("the head stored", () -> head.equals(ContactInfoDbAdapter
                .getInstance(RuntimeEnvironment.getApplication()).queryMyProfile(me.getUserId()).getFaceUrl()));
        profile.findViewById(R.id.left_button).performClick();
        host.runUntil("back on the settings", () -> profile.isDestroyed() && host.front() == settings);
        ImageView photo = (ImageView) settings.findViewById(R.id.smain_iv_person);
        // The card is compared by the resource its drawable was created from, which is the face
        // resource looked up for this id.
        assertEquals(SystemFacesUtil.getFaceImageResourceIdByFaceUrl(head), shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
