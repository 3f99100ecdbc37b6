/*
 * Row class that records a traffic amount, the date it was last updated and the network type.
 * Project sqlite annotations name the table and mark the key field.
 */
package com.evberia.woyou.logic.model;

import com.evberia.woyou.utils.sqlite.annotation.Bean;
import com.evberia.woyou.utils.sqlite.annotation.Id;

@Bean(name = "traffic")
public class TrafficModel {

	/**
	 * Marked as the key column through the Id annotation.
	 */
	@Id
	private int id;
	/**
	 * 流量
	 */
	private int traffic;
	/**
	 * 最后更新日期
	 */
	private String lastDate;
	
	/**
	 * 网络类型
	 */
	private String netType;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getTraffic() {
		return traffic;
	}
	public void setTraffic(int traffic) {
		this.traffic = traffic;
	}
	public String getLastDate() {
		return lastDate;
	}
	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}
	public String getNetType() {
		return netType;
	}
	public void setNetType(String netType) {
		this.netType = netType;
	}
}
