package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;

/**
 * The add-friend policy, from the privacy settings: "nobody may add me" is saved on CAB, shown on
 * the privacy screen and checked when the policy screen opens again.
 */
public class AuthenticationActivityTest extends SettingsSteps {

    @Test
    public void nobodyMayAddMeIsSavedAndShown() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000041", "me-pwd");
        openSettings("21000041", "me-pwd").findViewById(R.id.set_privacy).performClick();
        PrivacySettingsActivity privacy = host.runUntil(PrivacySettingsActivity.class);

        privacy.findViewById(R.id.authentication_rl).performClick();
        AuthenticationActivity policy = host.runUntil(AuthenticationActivity.class);
        // The fourth choice is "nobody may add me".
        policy.findViewById(R.id.privacy_material_cb_four).performClick();
        // Leaving by the left button is what saves the choice.
        policy.findViewById(R.id.left_button).performClick();
        // Both must hold: the policy screen gone and the privacy screen in front.
        host.runUntil("back on the privacy screen", () -> policy.isDestroyed() && host.front() == privacy);

        // Both privacy fields change on the account kept by the server.
        assertEquals("3", me.getPrivacy("FriendPrivacy"));
        assertEquals("2", me.getPrivacy("AutoConfirmFriend"));
        assertEquals(privacy.getString(R.string.policy_add_friends_allow_none),
                ((TextView) privacy.findViewById(R.id.authentication_tv)).getText().toString());
        privacy.findViewById(R.id.authentication_rl).performClick();
        AuthenticationActivity again = host.runUntil(AuthenticationActivity.class);
        // Opened again, the policy screen must show the saved choice ticked.
        assertTrue(((CheckedTextView) again.findViewById(R.id.privacy_material_cb_four)).isChecked());
    }
}
