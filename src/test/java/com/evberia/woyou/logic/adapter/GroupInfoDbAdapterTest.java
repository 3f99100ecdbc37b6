package com.evberia.woyou.logic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.database.WOYOUProvider;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Groups as the group notifications store them: the server's type string is kept as its number
 * and read back as the same string.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoDbAdapterTest {

	@Test
	public void groupIsStoredUpdatedAndDeletedWithItsType() {
		// The adapter reads and writes through this provider, so it is registered first.
		Robolectric.setupContentProvider(WOYOUProvider.class, URIField.AUTHORITY);
		GroupInfoDbAdapter adapter = GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		String me = "sys-grp";

		GroupInfoModel tree = new GroupInfoModel();
		tree.setGroupId("g-tree");
		tree.setGroupName("研发部");
		// Setting the type string also sets the numeric type, as the next assert shows.
		tree.setGroupTypeStr("tree");
		// The affiliation is stored by its code name and read back as "owner".
		tree.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName);
		tree.setGroupOwnerUserId("u-boss");
		assertEquals(GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue, tree.getGroupType());
		adapter.insertGroupInfo(me, tree);
		GroupInfoModel bar = new GroupInfoModel();
		bar.setGroupId("g-bar");
		// The session type's code name maps to the same number as GROUPTYPE_NVN, as the assert
		// below expects.
		bar.setGroupTypeStr(GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName);
		adapter.insert(me, Collections.singletonList(bar));

		GroupInfoModel stored = adapter.queryByGroupId(me, "g-tree");
		assertEquals("tree", stored.getGroupTypeString());
		assertEquals("owner", stored.getAffiliation());
		assertEquals("u-boss", stored.getGroupOwnerUserId());
		assertEquals(GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue,
				adapter.queryByGroupIdNoUnion(me, "g-bar").getGroupType());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", "产品部");
		assertEquals(1, adapter.updateByGroupId(me, "g-tree", params));
		// g-tree, inserted first, is at index 1, so queryAll does not list in insertion order.
		assertEquals("产品部", adapter.queryAll(me).get(1).getGroupName());

		assertEquals(1, adapter.deleteByGroupId(me, "g-tree"));
		assertNull(adapter.queryByGroupId(me, "g-tree"));
		// Only g-bar is left.
		assertEquals(1, adapter.queryAll(me).size());
	}
}
