package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.ui.basic.HeadSettingBasicActivtiy;
import com.evberia.woyou.ui.setting.SystemHeadActivity;
import com.lorremex.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The owner edits a fixed group's details (category, validation, label, introduction) and picks
 * its logo from the system heads; each change reaches the other member and shows on the screen.
 */
public class GroupDetailActivityTest extends GroupSteps {

    private static final String GIL = "20130001";
    private static final String HAL = "20130002";

    @Test
    public void ownerEditsTheDetailsAndLogo() {
        StandinAccounts.Account me = accounts(GIL, HAL);
        String groupId = ImServer.get().createGroup(GIL, "close", "读书会", HAL);
        Client hal = new Client(HAL);
        loginToTabs(GIL, "pwd", false);
        GroupDetailActivity details = openDetails(hal, groupId);

        details.findViewById(R.id.group_type_row).performClick();
        // Dialog item 3 is sent as groupsort "3".
        chooseInDialog(3);
        hal.awaits(4136, GroupNotification.ConfigInfoNtfData.class, ntf -> "3".equals(field(ntf, "groupsort")));
        details.findViewById(R.id.group_validate_row).performClick();
        // Dialog item 1 is sent as fixtype "open". It is checked on screen as getValidate(details,
        // 2) and stored as GROUPTYPE_OPENED.
        chooseInDialog(1);
        hal.awaits(4136, GroupNotification.ConfigInfoNtfData.class, ntf -> "open".equals(field(ntf, "fixtype")));
        details.findViewById(R.id.group_label_row).performClick();
        enterInDialog("文学");
        // Label and introduction are both entered before the wait below, and a single notification
        // is expected to carry both.
        details.findViewById(R.id.group_introduction_row).performClick();
        enterInDialog("每周读一本书");
        hal.awaits(4136, GroupNotification.ConfigInfoNtfData.class,
                ntf -> "文学".equals(field(ntf, "grouplabel")) && "每周读一本书".equals(field(ntf, "groupdesc")));

        details.findViewById(R.id.group_image).performClick();
        host.runUntil(HeadSettingBasicActivtiy.class);
        // Lets the head-setting popup open before the latest popup window is read.
        host.run(500);
        // The first popup entry leads to the system heads.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_menu_0).performClick();
        GridView heads = (GridView) host.runUntil(SystemHeadActivity.class).findViewById(R.id.system_head_grid);
        // The first system head is sent as the logo PortraitID_1001.
        heads.performItemClick(heads.getChildAt(0), 0, 0);
        hal.awaits(4136, GroupNotification.ConfigInfoNtfData.class, ntf -> "PortraitID_1001".equals(field(ntf, "grouplogo")));

        // After the pick the details screen must be in front again before its text is checked.
        host.runUntil(GroupDetailActivity.class);
        host.runUntil("the new details shown", () -> screen().containsAll(Arrays.asList("文学", "每周读一本书",
                GroupUtils.getCategroyType(details, 3), GroupUtils.getValidate(details, 2))));
        GroupInfoModel stored = GroupInfoDbAdapter.getInstance(details).queryByGroupId(me.getUserId(), groupId);
        assertEquals(3, stored.getGroupSort());
        assertEquals(GroupInfoModel.GroupType.GROUPTYPE_OPENED.codeValue, stored.getGroupType());
        // The logo is stored in the face thumbnails under the group id, and it may land after the
        // screen updates.
        host.runUntil("the logo stored", () -> "PortraitID_1001".equals(
                FaceThumbnailDbAdapter.getInstance(details).queryByFaceId(groupId).getFaceUrl()));
    }
}
