package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Audio capabilities for the stack, or for one call when the call id is set (mute).
 */
@Root(name = "audio-caps-setting", strict = false)
public class MediaAudioCapsSetting {
	/**
	 * Because this is a primitive int, call-id is always written, as 0 unless setCallId is called.
	 * The nested objects below are written only when they are set.
	 */
	@Element(name = "call-id", required = false)
	private int callId;

	/**
	 * Left null, the whole device element is omitted. Once a Device is set, all of its int fields
	 * are written, with 0 for any left unset.
	 */
	@Element(name = "device", required = false)
	private Device device;

	@Element(name = "codec", required = false)
	private Codec codec;

	@Element(name = "trans", required = false)
	private Trans trans;

	/**
	 * bandwidth-index is always written, as 0 unless set.
	 */
	@Element(name = "bandwidth-index", required = false)
	private int bandwidthIndex;

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void setCodec(Codec codec) {
		this.codec = codec;
	}

	public void setTrans(Trans trans) {
		this.trans = trans;
	}

	public void setBandwidthIndex(int bandwidthIndex) {
		this.bandwidthIndex = bandwidthIndex;
	}

	/**
	 * Capture and playback device.
	 */
	@Root(name = "device", strict = false)
	public static class Device {
		@Element(name = "capturer-index", required = false)
		private int capturerIndex;

		@Element(name = "infilename", required = false)
		private String infilename;

		/**
		 * playback-index is held and written as text, while capturer-index is an int.
		 */
		@Element(name = "playback-index", required = false)
		private String playbackIndex;

		@Element(name = "clockrate", required = false)
		private int clockrate;

		@Element(name = "channel", required = false)
		private int channel;

		@Element(name = "bit", required = false)
		private int bit;

		/**
		 * Null leaves out the device-option element. A set DeviceOption writes all three switches.
		 */
		@Element(name = "device-option", required = false)
		private DeviceOption deviceOption;

		public void setCapturerIndex(int capturerIndex) {
			this.capturerIndex = capturerIndex;
		}

		public void setInfilename(String infilename) {
			this.infilename = infilename;
		}

		public void setPlaybackIndex(String playbackIndex) {
			this.playbackIndex = playbackIndex;
		}

		public void setClockrate(int clockrate) {
			this.clockrate = clockrate;
		}

		public void setChannel(int channel) {
			this.channel = channel;
		}

		public void setBit(int bit) {
			this.bit = bit;
		}

		public void setDeviceOption(DeviceOption deviceOption) {
			this.deviceOption = deviceOption;
		}
	}

	/**
	 * Audio processing switches.
	 */
	@Root(name = "device-option", strict = false)
	public static class DeviceOption {
		/**
		 * Booleans are always written, so a switch that is never set goes out as false rather than
		 * being left out.
		 */
		@Element(name = "aec", required = false)
		private boolean aec;

		@Element(name = "agc", required = false)
		private boolean agc;

		@Element(name = "anc", required = false)
		private boolean anc;

		public void setAec(boolean aec) {
			this.aec = aec;
		}

		public void setAgc(boolean agc) {
			this.agc = agc;
		}

		public void setAnc(boolean anc) {
			this.anc = anc;
		}
	}

	/**
	 * Audio codec.
	 */
	@Root(name = "codec", strict = false)
	public static class Codec {
		/**
		 * Every int here is written, as 0 when never set. Only name and codec-option drop out when
		 * null.
		 */
		@Element(name = "datarate", required = false)
		private int datarate;

		@Element(name = "ingain", required = false)
		private int ingain;

		@Element(name = "inpitch", required = false)
		private int inpitch;

		@Element(name = "name", required = false)
		private String name;

		@Element(name = "outgain", required = false)
		private int outgain;

		@Element(name = "outpitch", required = false)
		private int outpitch;

		@Element(name = "pt", required = false)
		private int pt;

		@Element(name = "codec-option", required = false)
		private CodecOption codecOption;

		public void setDatarate(int datarate) {
			this.datarate = datarate;
		}

		public void setIngain(int ingain) {
			this.ingain = ingain;
		}

		public void setInpitch(int inpitch) {
			this.inpitch = inpitch;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOutgain(int outgain) {
			this.outgain = outgain;
		}

		public void setOutpitch(int outpitch) {
			this.outpitch = outpitch;
		}

		public void setPt(int pt) {
			this.pt = pt;
		}

		public void setCodecOption(CodecOption codecOption) {
			this.codecOption = codecOption;
		}
	}

	/**
	 * Voice input and output switches: dvi turns the microphone off (mute).
	 */
	@Root(name = "codec-option", strict = false)
	public static class CodecOption {
		/**
		 * Setting dvi to true turns the microphone off. Both flags are written even when false, so
		 * a set CodecOption always states both.
		 */
		@Element(name = "dvi", required = false)
		private boolean dvi;

		@Element(name = "dvo", required = false)
		private boolean dvo;

		public void setDvi(boolean dvi) {
			this.dvi = dvi;
		}

		public void setDvo(boolean dvo) {
			this.dvo = dvo;
		}
	}

	/**
	 * Media transport.
	 */
	@Root(name = "trans", strict = false)
	public static class Trans {
		/**
		 * local-port and qos are always written, as 0 unless set.
		 */
		@Element(name = "local-port", required = false)
		private int localPort;

		@Element(name = "qos", required = false)
		private int qos;

		public void setLocalPort(int localPort) {
			this.localPort = localPort;
		}

		public void setQos(int qos) {
			this.qos = qos;
		}
	}
}
