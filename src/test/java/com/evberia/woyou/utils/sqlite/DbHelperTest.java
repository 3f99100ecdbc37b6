package com.evberia.woyou.utils.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evberia.woyou.logic.model.TrafficModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * DbHelper creating the TrafficModel table and running the statements TrafficStatsObserver uses.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void trafficTable_isCreatedFromTheBean_andServesTheObserversStatements() {
        // The Traffic table comes from the TrafficModel bean when the helper is made.
        DbHelper db = new DbHelper();
        String today = "select count(*) from Traffic where netType = 'WIFI' and lastDate = '2012-03-02'";
        // On an empty table the count is 0, not null.
        assertEquals(Integer.valueOf(0), db.queryForColumn(today, int.class));

        db.execSQL("insert into Traffic (id,traffic,lastDate,netType)  values  (null, 2500,'2012-03-01','3G')");
        db.execSQL("insert into Traffic (id,traffic,lastDate,netType)  values  (null, 100,'2012-03-02','WIFI')");
        db.execSQL("update Traffic set traffic =  traffic + 50 where netType = 'WIFI' and lastDate = '2012-03-02'");
        // Only the WIFI row matches today. The update changed its traffic, not the row count.
        assertEquals(Integer.valueOf(1), db.queryForColumn(today, int.class));
        db.close();

        // A new helper still sees the rows, so they outlive close().
        db = new DbHelper();
        List<TrafficModel> earlier = db.queryForList(TrafficModel.class, null, "lastDate < '2012-03-02'", null);
        List<TrafficModel> all = db.queryForList(TrafficModel.class, null, "netType = ?", new String[] {"WIFI"});
        // A failing query gives null, which makes the observer keep its baseline.
        assertNull(db.queryForColumn("select count(*) from NoSuchTable", int.class));
        db.close();

        // The lists were read before close and are checked afterwards.
        assertEquals(1, earlier.size());
        assertEquals(2500, earlier.get(0).getTraffic());
        assertEquals("3G", earlier.get(0).getNetType());
        assertEquals("2012-03-01", earlier.get(0).getLastDate());
        // 100 inserted plus 50 from the update gives 150.
        assertEquals(150, all.get(0).getTraffic());
        // The 3G row was inserted first and took id 1, so the WIFI row has id 2.
        assertEquals(2, all.get(0).getId());
    }
}
