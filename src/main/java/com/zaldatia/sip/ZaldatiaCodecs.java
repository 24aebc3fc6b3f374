/*
 * Catalogue of audio codecs, each enum constant pairing a numeric id with a display label, a type
 * string, a default enabled flag and a priority offset from BASE_PRIORITY. Enum constants are
 * single instances, so the enabled and priority values they hold are shared by all callers and
 * last for the life of the process. The static enable, disable and setPriorities helpers change
 * that shared state by switching on the codec passed in and calling the matching constant's
 * setter.
 */
package com.zaldatia.sip;

public class ZaldatiaCodecs {
	/**
	 * Defaults are spaced two apart around this value: Speex_NB gets 128 + 6 = 134, PCMA gets
	 * exactly 128, and CN gets 128 - 12 = 116.
	 */
	public static final int BASE_PRIORITY = 128;
	/**
	 * The ids run from 872090 to 872103 with no repeats. The SPEEX_WB, SPEEX_UWB, G722 and G7221
	 * ids have no enum constant that uses them.
	 */
	public static final int ID_CODEC_SPEEX_NB = 872095;
	public static final int ID_CODEC_SPEEX_WB = 872096;
	public static final int ID_CODEC_SPEEX_UWB = 872097;
	public static final int ID_CODEC_G722 = 872098;
	public static final int ID_CODEC_G7221 = 872099;
	public static final int ID_CODEC_RED = 872100;
	public static final int ID_CODEC_CN = 872101;
	public static final int ID_CODEC_AMRWB = 872102;
	public static final int ID_CODEC_AMRNB = 872103;
	public static final int ID_CODEC_PCMA = 872091;
	public static final int ID_CODEC_PCMU = 872092;
	public static final int ID_CODEC_GSM = 872093;
	public static final int ID_CODEC_ILBC = 872094;
	public static final int ID_CODEC_G729 = 872090;

	public enum ZaldatiaCodec {
		/**
		 * codecType has the form encoding/clock rate/channels, e.g. "AMR/16000/1" is AMR at 16000
		 * Hz on one channel. The first five constants start enabled and the last five start
		 * disabled.
		 */
		Speex_NB(ID_CODEC_SPEEX_NB,   "Speex Narrow-Band (8 KHz)","speex/8000/1", true,  BASE_PRIORITY + 6),
		iLBC(ID_CODEC_ILBC,		 	  "iLBC (8 KHz)",             "iLBC/8000/1",   true,  BASE_PRIORITY + 4),
		GSM(ID_CODEC_GSM,   		  "GSM (8 KHz)",              "GSM/8000/1",    true,  BASE_PRIORITY + 2),
		PCMA(ID_CODEC_PCMA,			  "PCMA (8 KHz)",             "PCMA/8000/1",   true,  BASE_PRIORITY),
		PCMU(ID_CODEC_PCMU,			  "PCMU (8 KHz)",             "PCMU/8000/1",   true,  BASE_PRIORITY - 2),
		AMRWB(ID_CODEC_AMRWB,		  "AMR-WB (16 KHz)",          "AMR/16000/1", false, BASE_PRIORITY - 4),
		G729(ID_CODEC_G729,    		  "G729 (8 KHz)",             "G729/8000/1", false, BASE_PRIORITY - 6),
		AMRNB(ID_CODEC_AMRNB,		  "AMR-NB (8 KHz)",           "AMR/8000/1", false, BASE_PRIORITY - 8),
		RED(ID_CODEC_RED,			  "RFC2198 (RED)(8 KHz)",     "RED/8000/1", false, BASE_PRIORITY - 10),
		CN(ID_CODEC_CN,			  "Comfort Noise (8 KHz)",  "CN/8000/1", false, BASE_PRIORITY - 12);

		private final String codecName;
		private final String codecType;
		/**
		 * Mutable state in an enum: a change made through one reference is seen everywhere the
		 * constant is used.
		 */
		private boolean enabled;
		private int priority;
		private int id;

		private ZaldatiaCodec(int id, String codecName, String codecType, boolean isEnabled, int priority) {
			this.codecName 	= codecName;
			this.codecType 	= codecType;
			this.enabled 	= isEnabled;
			this.priority 	= priority;
			this.id = id;
		}

		public String getCodecName() {
			return codecName;
		}

		public String getCodecType() {
			return codecType;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public int getPriority() {
			return priority;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public int getCodecId() {
			return id;
		}

		/**
		 * Only six codecs have a case here. AMRWB, AMRNB, RED and CN fall to default and keep
		 * their current flag. Passing null throws NullPointerException, because it is a switch on
		 * an enum.
		 */
		public static void enable(ZaldatiaCodec codec) {
			switch (codec) {
				case Speex_NB:
					Speex_NB.setEnabled(true);
					break;
				case iLBC:
					iLBC.setEnabled(true);
					break;
				case PCMA:
					PCMA.setEnabled(true);
					break;
				case PCMU:
					PCMU.setEnabled(true);
					break;
				case GSM:
					GSM.setEnabled(true);
					break;
				case G729:
					G729.setEnabled(true);
					break;
				default:
					break;
			}
		}

		/**
		 * Every constant has a case, so the default branch is reached by no current constant.
		 */
		public static void disable(ZaldatiaCodec codec) {
			switch (codec) {
				case Speex_NB:
					Speex_NB.setEnabled(false);
					break;
				case iLBC:
					iLBC.setEnabled(false);
					break;
				case PCMA:
					PCMA.setEnabled(false);
					break;
				case PCMU:
					PCMU.setEnabled(false);
					break;
				case GSM:
					GSM.setEnabled(false);
					break;
				case G729:
					G729.setEnabled(false);
					break;
				case RED:
					RED.setEnabled(false);
					break;
				case CN:
					CN.setEnabled(false);
					break;
				case AMRWB:
					AMRWB.setEnabled(false);
					break;
				case AMRNB:
					AMRNB.setEnabled(false);
					break;
				default:
					break;
			}
		}

		/**
		 * Sets the priority of the single codec passed in. All ten constants are handled.
		 */
		public static void setPriorities(ZaldatiaCodec codec, int priority) {
			switch (codec) {
				case Speex_NB:
					Speex_NB.setPriority(priority);
					break;
				case iLBC:
					iLBC.setPriority(priority);
					break;
				case PCMA:
					PCMA.setPriority(priority);
					break;
				case PCMU:
					PCMU.setPriority(priority);
					break;
				case GSM:
					GSM.setPriority(priority);
					break;
				case G729:
					G729.setPriority(priority);
					break;
				case RED:
					RED.setPriority(priority);
					break;
				case CN:
					CN.setPriority(priority);
					break;
				case AMRWB:
					AMRWB.setPriority(priority);
					break;
				case AMRNB:
					AMRNB.setPriority(priority);
					break;
				default:
					break;
			}
		}
	}

}
