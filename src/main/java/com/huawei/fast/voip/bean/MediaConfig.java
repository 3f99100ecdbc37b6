package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Media configuration sent at login.
 */
@Root(name = "media-config", strict = false)
public class MediaConfig {
	/**
	 * Each part is optional, and a null part is left out of the XML.
	 */
	@Element(name = "translocal", required = false)
	private Translocal translocal;

	@Element(name = "sdp", required = false)
	private Sdp sdp;

	public void setTranslocal(Translocal translocal) {
		this.translocal = translocal;
	}

	public void setSdp(Sdp sdp) {
		this.sdp = sdp;
	}

	/**
	 * Local media address.
	 */
	@Root(name = "translocal", strict = false)
	public static class Translocal {
		@Element(name = "addr", required = false)
		private String addr;

		/**
		 * port and addr-type are ints, so they are written as 0 when never set.
		 */
		@Element(name = "port", required = false)
		private int port;

		@Element(name = "addr-type", required = false)
		private int addrType;

		public void setAddr(String addr) {
			this.addr = addr;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public void setAddrType(int addrType) {
			this.addrType = addrType;
		}
	}

	/**
	 * Codecs offered in SDP.
	 */
	@Root(name = "sdp", strict = false)
	public static class Sdp {
		/**
		 * Each media type's codecs travel as one string. No list structure is imposed here.
		 */
		@Element(name = "audio-codec", required = false)
		private String audioCodec;

		@Element(name = "video-codec", required = false)
		private String videoCodec;

		public void setAudioCodec(String audioCodec) {
			this.audioCodec = audioCodec;
		}

		public void setVideoCodec(String videoCodec) {
			this.videoCodec = videoCodec;
		}
	}
}
