/*
 * Keeps a per-day, per-network-type running total of this app's byte counter in a local Traffic
 * table, and uploads finished days to the server. originTx is the shared baseline: it is read when
 * the class loads, and each successful setChanged adds the growth since then to today's row and
 * then moves the baseline up. startUpload reads the rows dated before today, groups them by date,
 * and passes buildParams' result to UserManager.send; on success it deletes them.
 */
package com.evberia.woyou.ui.util;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.model.TrafficModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.sqlite.DateUtils;
import com.evberia.woyou.utils.sqlite.DbHelper;
import com.evberia.woyou.utils.sys.PhoneUtils;
import com.evberia.woyou.utils.sys.TrafficStatsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流量统计观察者
 */
public class TrafficStatsObserver {
	
	private static TrafficStatsObserver instance = null;
	/**
	 * The baseline only moves after a row is written, so bytes counted while offline or after a
	 * failed query are added on a later write instead of being lost.
	 */
	private static long originTx;
	
	static{
		originTx = TrafficStatsUtils.getUidTxBytes();
	}
	
	/**
	 * Created lazily on the first call. The instance holds no state of its own, because originTx
	 * is static.
	 */
	public static TrafficStatsObserver getInstance(){
		return instance==null?(instance=new TrafficStatsObserver()):instance;
	}
	
	/**
	 * 当流量发生改变时,调用该方法
	 * 发生改变就是从原来的值变为现在的值,计算流量也就是这两个值的差值
	 */
	public void setChanged(){
		if(ConnectionChangedReceiver.isNet() && Config.getInstance() != null){
			// This is the growth since the last baseline. For example, a baseline of 10,000 and a
			// current value of 12,500 add 2,500 to today's row.
			long traffic = TrafficStatsUtils.getUidTxBytes()-originTx;
			String netType = PhoneUtils.getMobileType();
			String lastDate = DateUtils.format(new Date(), DateUtils.DateFormat.YYYY_MM_DD);
			
			String sql = "select count(*) from Traffic where netType = '"+netType+"' and lastDate = '"+lastDate+"'";
			
			DbHelper db = new DbHelper();
			Integer count = db.queryForColumn(sql, int.class);
			// A null count writes nothing and keeps originTx, so this delta is carried over to a
			// later call.
			if (count == null) {
				db.close();
			} else {
				if(count>0){
					sql = "update Traffic set traffic = "+" traffic + "+traffic+" where netType = '"+netType+"' and lastDate = '"+lastDate+"'";
				}else{
					sql = "insert into Traffic (id,traffic,lastDate,netType) "+" values "+" (null, "+traffic+",'"+lastDate+"'"+",'"+netType+"')";
				}
				
				db.execSQL(sql);
				db.close();
				originTx = TrafficStatsUtils.getUidTxBytes();
			}
		}
	}
	
	
	/**
	 * 向服务器发送流量信息
	 */
	public void startUpload(){
		String lastDate = DateUtils.format(new Date(), DateUtils.DateFormat.YYYY_MM_DD);
		DbHelper dbHelper = new DbHelper();
		// Only rows dated strictly before today are read, because today's row is still growing.
		// The comparison is on date text, which follows date order for a fixed-width
		// year-month-day format.
		List<TrafficModel> itemsList = dbHelper.queryForList(TrafficModel.class, null, "lastDate < '"+lastDate+"'", null);
		dbHelper.close();
		if(itemsList==null || itemsList.size()==0){
			return;
		}
		
		Map<String, List<TrafficModel>> itemsMap = new HashMap<String, List<TrafficModel>>();
		for(TrafficModel item:itemsList){
			if(itemsMap.get(item.getLastDate()) == null){
				itemsMap.put(item.getLastDate(), new ArrayList<TrafficModel>());
			}
			itemsMap.get(item.getLastDate()).add(item);
		}
		
		new UserManager().send(new HttpDataListener() {
			@Override
			public void onResult(int action, Response response) {
				if(response.getResponseCode() == Response.ResponseCode.Succeed){
					// Deletes every row not dated today, using the date at callback time, so the
					// uploaded days are cleared while today's running total stays.
					String sql = "delete from  Traffic where lastDate <> '"+DateUtils.format(new Date(), DateUtils.DateFormat.YYYY_MM_DD)+"'";
					DbHelper db = new DbHelper();
					db.execSQL(sql);
					Log.debug("Traffic", sql);
					db.close();
				}
			}
		}, null, 50, buildParams(itemsMap));
	}
	
	public HashMap<String, Object> buildParams(Map<String, List<TrafficModel>> itemsMap){
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("length", "1");
		params.put("key", "60000002");
		params.put("owner", WoYouApp.getAccount().getUserId());
		params.put("uid", WoYouApp.getAccount().getUserSysId());
		
		// Both bounds start 86,400,000 ms (24 hours) before now. The loop lowers oprStartTime to
		// the earliest day and raises time to the latest day, so older days move only
		// oprStartTime.
		long oprStartTime = new Date().getTime() - 24*60*60*1000;
		long time = oprStartTime;
		StringBuilder sb = new StringBuilder();
		for(String date:itemsMap.keySet()){
			
			Date keyDate = DateUtils.parse(date, DateUtils.DateFormat.YYYY_MM_DD);
			if (keyDate.getTime() < oprStartTime) {
				oprStartTime = keyDate.getTime();
			}
			if (keyDate.getTime() > time) {
				time = keyDate.getTime();
			}
			
			sb.append("Date:"+date+";");
			for(TrafficModel item:itemsMap.get(date)){
				// Traffic is divided by 1000.0, so a stored 2500 becomes 2.5. Days appear in
				// HashMap order, not sorted.
				sb.append(item.getNetType()+":"+item.getTraffic()/1000.0+";");
			}
		}
		// Dashes are stripped and six zeros are appended, giving eight date digits followed by
		// 000000.
		params.put("time", DateUtils.format(new Date(time), DateUtils.DateFormat.YYYY_MM_DD).replace("-", "") + "000000");
		params.put("oprStartTime", DateUtils.format(new Date(oprStartTime), DateUtils.DateFormat.YYYY_MM_DD).replace("-", "") +"000000");
		params.put("other", sb.toString());
		
		params.put("devType", "20000");
		params.put("devModel", OsBuild.getBrandModel());
		
		return params;
	}
	
	
	public String buildXml(Map<String, List<TrafficModel>> itemsMap){
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<recordOprLogEx>");
			sb.append("<userBehaviorLog length=\"1\">");
				sb.append("<item><![CDATA[");
					sb.append("<key>"+"60000002"+"</key>");
					// The placeholder is later replaced by oprStartTime in milliseconds, while the
					// formatted date after it stays in the text.
					sb.append("#oprStartTime#"+DateUtils.format(new Date(new Date().getTime() - 24*60*60*1000), DateUtils.DateFormat.YYYY_MM_DD));
					sb.append("<owner>"+WoYouApp.getAccount().getUserId()+"</owner>");
					sb.append("<uid>"+WoYouApp.getAccount().getUserSysId()+"</uid>");
					
					sb.append("<other>");
					long oprStartTime = new Date().getTime();
					for(String date:itemsMap.keySet()){
						
						Date keyDate = DateUtils.parse(date, DateUtils.DateFormat.YYYY_MM_DD);
						if(keyDate.before(new Date(oprStartTime))){
							oprStartTime = keyDate.getTime();
						}
						
						sb.append("Date:"+date+";");
						for(TrafficModel item:itemsMap.get(date)){
							sb.append(item.getNetType()+":"+item.getTraffic()+";");
						}
					}
					sb.append("</other>");
					
					sb.append("<devType>"+2000+"</devType>");
					sb.append("<devModel>"+OsBuild.getBrandModel()+"</devModel>");
					
				sb.append("]]>");
				sb.append("</item>");
			sb.append("</userBehaviorLog>");
		sb.append("</recordOprLogEx>");
		
		// 用最早的日期替换占位符
		int startIndex = sb.indexOf("#oprStartTime#");
		sb.replace(startIndex, startIndex+"#oprStartTime#".length(), oprStartTime+"");
		
		return sb.toString();
	}
	
}
