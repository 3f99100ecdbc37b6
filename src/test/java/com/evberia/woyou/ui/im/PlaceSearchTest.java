package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.ui.map.baidu.LocationOverlayActivity;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinHttpServer;

/**
 * A place searched on the map and sent: the places found near the phone are marked, the nearest
 * in the middle; a tap on its mark offers it, and the friend's client gets it with its address.
 */
public class PlaceSearchTest extends ChatSteps {

    @Test
    public void foundPlaceIsSent() {
        StandinHttpServer.addPlace("王府井咖啡", "北京市", "东城区", "王府井大街88号", 39.9150, 116.4110);
        StandinHttpServer.addPlace("西单咖啡", "北京市", "西城区", "西单北大街120号", 39.9110, 116.3740);
        StandinHttpServer.addPlace("王府井书店", "北京市", "东城区", "王府井大街218号", 39.9140, 116.4100);
        logInWithFriend("gil", "hal");
        LocationOverlayActivity map = openMap();

        search(map, "咖啡");
        host.runUntil("the places marked", () -> ((MapView) map.findViewById(R.id.map_view)).getMapCenter()
                .getLatitudeE6() == 39915000);
        // Tapping the mark at the centred place, 39.915 and 116.411 in degrees, opens the dialog
        // that offers that place.
        tapMark(map, new GeoPoint(39915000, 116411000));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("北京市东城区王府井大街88号", ((TextView) offer.findViewById(R.id.content)).getText().toString());
        offer.findViewById(R.id.confirm).performClick();

        host.runUntil(ChatOneToOneActivity.class);
        host.runUntil("hal got the place", () -> !friend.messages.isEmpty());
        MessageCommonClass.Location place = friend.messages.get(0).getLocation();
        // The sent description is the keyword, a colon and a space, and then the address that the
        // dialog showed.
        assertEquals("咖啡: 北京市东城区王府井大街88号", place.getDesc());
        assertEquals(39.915, Double.parseDouble(place.getLatitude()), 1e-6);
        assertEquals(116.411, Double.parseDouble(place.getLongitude()), 1e-6);
    }

    @Test
    public void secondSearchMarksOnlyItsPlaces() {
        StandinHttpServer.addPlace("鼓楼茶馆", "北京市", "东城区", "鼓楼东大街10号", 39.9400, 116.3960);
        StandinHttpServer.addPlace("西单面馆", "北京市", "西城区", "西单北大街150号", 39.9100, 116.3720);
        logInWithFriend("kim", "lou");
        LocationOverlayActivity map = openMap();
        MapView mapView = (MapView) map.findViewById(R.id.map_view);

        search(map, "茶馆");
        host.runUntil("the tea house marked", () -> mapView.getMapCenter().getLatitudeE6() == 39940000);
        // After the first search centres on the tea house, the second one has to move the centre
        // to 39910000, the noodle house's latitude.
        search(map, "面馆");
        host.runUntil("the noodle house marked", () -> mapView.getMapCenter().getLatitudeE6() == 39910000);
        // The dialog has to show the noodle house's address, not the tea house's.
        tapMark(map, new GeoPoint(39910000, 116372000));
        assertEquals("北京市西城区西单北大街150号",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void nothingFoundIsSaid() {
        logInWithFriend("ivy", "jon");
        LocationOverlayActivity map = openMap();

        search(map, "火锅");
        // This test adds no place, and its keyword finds nothing, so the test waits for the toast
        // instead of a mark.
        host.runUntil("the search given up", () -> "没有找到相关地点".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the map from the chat that the friend's message opens. */
    private LocationOverlayActivity openMap() {
        ChatOneToOneActivity chat = chatOpenedBy("你在哪儿？");
        chat.findViewById(R.id.location_button).performClick();
        return host.runUntil(LocationOverlayActivity.class);
    }

    private void search(LocationOverlayActivity map, String what) {
        ((EditText) map.findViewById(R.id.search_edit)).setText(what);
        map.findViewById(R.id.search_button).performClick();
    }

    /** Taps the middle of the mark standing on the point. */
    private void tapMark(LocationOverlayActivity map, GeoPoint point) {
        MapView mapView = (MapView) map.findViewById(R.id.map_view);
        Point at = mapView.toPixels(point);
        // The marker image stands with its foot on the point, so the tap goes half its intrinsic
        // height above, onto its middle.
        int y = at.y - map.getResources().getDrawable(R.drawable.map_pointer).getIntrinsicHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at the same pixel make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, y, 0));
        host.runUntil("the place offered", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
