package com.huawei.fast.voip.bean;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Audio capabilities the stack reports: its playback devices.
 */
@Root(name = "audio-caps", strict = false)
public class AudioCapsBean {
	/**
	 * Every level is optional. A missing device or playback-list gives null, so callers check each
	 * step down to the entries.
	 */
	@Element(name = "device", required = false)
	private Device device;

	public Device getDevice() {
		return device;
	}

	/**
	 * Audio devices.
	 */
	@Root(name = "device", strict = false)
	public static class Device {
		@Element(name = "playback-list", required = false)
		private PlaybackListInfo playbackListInfo;

		public PlaybackListInfo getPlaybackListInfo() {
			return playbackListInfo;
		}
	}

	/**
	 * Playback devices.
	 */
	@Root(name = "playback-list", strict = false)
	public static class PlaybackListInfo {
		/**
		 * Inline: the playback entries sit directly under playback-list. The list starts empty.
		 */
		@ElementList(entry = "playback", inline = true, required = false)
		private List<PlaybackInfo> pList = new ArrayList<PlaybackInfo>();

		public List<PlaybackInfo> getpList() {
			return pList;
		}
	}

	/**
	 * One playback device.
	 */
	@Root(name = "playback", strict = false)
	public static class PlaybackInfo {
		/**
		 * A missing index reads as 0.
		 */
		@Element(name = "index", required = false)
		private int index;

		@Element(name = "name", required = false)
		private String name;

		public int getIndex() {
			return index;
		}
	}
}
