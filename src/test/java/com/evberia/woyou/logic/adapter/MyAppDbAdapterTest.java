package com.evberia.woyou.logic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.database.WOYOUProvider;
import com.evberia.woyou.logic.model.SysAppInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The app centre: apps stored from the server by type, and "my apps" chosen among those of type 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAppDbAdapterTest {

	private static SysAppInfoModel app(String appId, String name, int type) {
		SysAppInfoModel m = new SysAppInfoModel();
		m.setAppId(appId);
		m.setName(name);
		m.setType(type);
		// The icon URL carries the appId, so the asserts can tell which app's row came back.
		m.setIconUrl("http://127.0.0.1/icon/" + appId + ".png");
		return m;
	}

	@Test
	public void myAppsAreTheAddedAppsOfType2() {
		Robolectric.setupContentProvider(WOYOUProvider.class, URIField.AUTHORITY);
		Application context = RuntimeEnvironment.getApplication();
		SysAppInfoAdapter apps = SysAppInfoAdapter.getInstance(context);
		MyAppDbAdapter myApps = MyAppDbAdapter.getInstance(context);
		String me = "sys-app";
		apps.insert(me, app("a-1", "天气", 2));
		apps.insert(me, app("a-2", "地图", 2));
		apps.insert(me, app("a-3", "音乐", 3));

		// Only the appId is added; the name and icon come from the app stored by
		// SysAppInfoAdapter.
		myApps.insert(me, "a-2");
		List<SysAppInfoModel> mine = myApps.queryAll(me);
		assertEquals(1, mine.size());
		assertEquals("地图", mine.get(0).getName());
		assertEquals("http://127.0.0.1/icon/a-2.png", mine.get(0).getIconUrl());
		assertEquals(Arrays.asList("a-2"), myApps.queryAllAppIds(me));
		// The type 3 app is kept apart from those of type 2.
		assertEquals("音乐", apps.queryAll(me, 3).get(0).getName());

		assertEquals(1, myApps.deleteByAppId(me, "a-2"));
		// No rows gives null, not an empty list.
		assertNull(myApps.queryAll(me));
		// Deletes only the apps of type 2: a-1 and a-2.
		assertEquals(2, apps.deleteAll(me, 2));
		assertNull(apps.queryAll(me, 2));
	}
}
