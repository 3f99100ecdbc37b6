/*
 * Holds one server IP string, empty by default until setServerIp replaces it; getServierIp reads
 * it back.
 */
package com.evberia.woyou.logic.model.blog;

public class Anotation {
	
	private String serverIp = "";
	
	
	
	public String getServierIp() {
		return this.serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
}
