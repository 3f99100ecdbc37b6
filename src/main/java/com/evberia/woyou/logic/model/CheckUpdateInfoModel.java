/*
 * Maps an update-check XML reply onto objects with the Simple XML framework. The root carries a
 * status code and an optional list of component entries. Callers read getComponent, which uses
 * only the first entry. It builds download addresses from that entry's base url, adding a slash
 * and a "full/" segment.
 */
package com.evberia.woyou.logic.model;

import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict=false makes the parser ignore XML elements and attributes that have no matching field, so
 * extra server fields do not fail parsing.
 */
@Root(name="root",strict=false)
public class CheckUpdateInfoModel {
    
	@Element(name="status")
	private int status=1;

	/**
	 * Optional, so the field stays null when the reply has no components element; getComponent and
	 * toString check for that.
	 */
	@ElementList(name="components",required=false)
	private List<Component> components; 
	
	@Root(name="component")
	public static class Component
	{
		/**
		 * Returns null when url is null or empty. Otherwise it ensures a single trailing slash and
		 * appends the fixed file name, e.g. "base" and "base/" both give "base/full/filelist.xml".
		 */
		public String getFilelistUrl()
		{
			String filelistUrl = null;
			if(!StringUtil.isNullOrEmpty(url))
			{
				filelistUrl = url;
				if(!filelistUrl.endsWith("/"))
					filelistUrl += "/";
				filelistUrl += "full/filelist.xml";
			}
			return filelistUrl;
		}
		@Element(name="name")
		private String name;
		@Element(name="version")
		private String version;
		@Element(name="versionID")
		private String versionID;
		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}	
		
		public String getVersionID() {
			return versionID;
		}
		
		@Element(name="description",required=false)
		private String description;
		@Element(name="url")
		private String url;
		/**
		 * Same slash handling as getFilelistUrl but with a caller-chosen path, e.g. url "base" and
		 * spathValue "x" give "base/full/x". The url is logged on each call.
		 */
		public String getUrl(String spathValue) {
			if(StringUtil.isNullOrEmpty(url))
				return null;
			Log.debug("CheckUpdateInfoModel",url);
			String baseUrl = url;
			if(!baseUrl.endsWith("/"))
				baseUrl += "/";
			return  baseUrl + "full/" + spathValue;
		}
		
		/**
		 * Required element; the default of 0 is replaced by whatever the reply carries.
		 */
		@Element(name="forcedupdate")
		private int forcedUpdate=0;
		public int getForceUpdate()
		{
			return forcedUpdate;
		}
		
		public String getDescription() {
			return description;
		}	
		
		public String toString()
		{
			StringBuffer sb=new StringBuffer();
			sb.append(name).append("|").append(version).append("|").append(versionID).append("|").append(description).append("|").append(url).append("|").append(forcedUpdate).append("|");
			return sb.toString();
		}
	}
	/**
	 * Returns null for a missing or empty list; any entries after the first are ignored.
	 */
	public Component getComponent()
	{
		if(components==null||components.size()<1)
			return null;
		else
			return components.get(0);
	}
	public int getStatus() {
		return status;
	}
	
	
	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		sb.append(status).append("|");
		if(components!=null)
		{
			for(int i=0;i<components.size();i++)
				sb.append(components.get(i).toString());
			return sb.toString();
		}
		else return sb.toString();
	}
}
