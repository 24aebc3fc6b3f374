/*
 * Turns a multi-line text dump of RTCP statistics into receive and transmit stream figures plus
 * round-trip time, then derives MOS scores and a call-quality ratio from them. parseFromDumpStr
 * skips five header lines and passes one shared tokenizer to parseStreamStats, first for RX and
 * then for TX, and finally reads one RTT line, so the dump must list its sections in that order.
 * Any failure gives null, never a partly filled object. The stat ages are static, so every
 * instance reports the ages from the latest dump that contained them.
 */
package com.zaldatia.sip;

import com.zaldatia.log.Logger;

import java.util.StringTokenizer;

public class RTCPStats {

	// --------------------------------------------------------------------------------------------
	// statics

	// limits used to scale packet loss and RTT when rating call quality
	private static final double PACKET_LOSS_START_LIMIT = 5.0;
	private static final double PACKET_LOSS_THRESHOLD = 15.0;
	private static final double RTT_START = 100.0;
	private static final double RTT_THRESHOLD = 400.0;

	/**
	 * Static, so an age set by one dump stays in place for later dumps that lack the "00m" marker.
	 */
	private static int statAgeRX = 0;
	private static int statAgeTX = 0;

	// --------------------------------------------------------------------------------------------
	// members

	private StreamStats rxStreamStats = null;
	private StreamStats txStreamStats = null;
	/**
	 * Filled only by parseFromDumpStr with at least five numbers; the getters read index 0 as min,
	 * 1 as average, 2 as max and 3 as last.
	 */
	private Double[] rtt = null;
	private int wifiSignalStrength = 0;

	// --------------------------------------------------------------------------------------------
	// statics members

	public static RTCPStats parseFromDumpStr(String str) {
		str = str.trim();
		RTCPStats stats = null;
		try {
			StringTokenizer tokenizer = new StringTokenizer(str, "\n");
			// skip the five header lines of the dump
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();

			stats = new RTCPStats();

			if (!parseStreamStats(stats.rxStreamStats, tokenizer)) {
				stats = null;
			} else {
				if (!parseStreamStats(stats.txStreamStats, tokenizer)) {
					stats = null;
				} else {
					// Only the text between the first and second colon of the RTT line is parsed.
					stats.rtt = parseStatsLine(tokenizer.nextToken().trim().split(":")[1]);
					if (stats.rtt == null) {
						stats = null;
					}
				}
			}
		} catch (Exception ex) {
			Logger.w(ex.getMessage(), ex);
			Logger.v(str);
			stats = null;
		}
		return stats;
	}

	/**
	 * Consumes six lines in order: age header, a skipped line, packet loss, a skipped line, loss
	 * period and jitter. It returns true only when both the loss period and the jitter parse.
	 */
	private static boolean parseStreamStats(StreamStats stats, StringTokenizer tokenizer) {
		String statAgeContainer = tokenizer.nextToken().trim();
		String streamtype = "";
		if (statAgeContainer.startsWith("RX")) {
			streamtype = "RX";
			if (statAgeContainer.contains("00m")) {
				int startIndex = statAgeContainer.indexOf("00m:");
				// This is the two characters at "00m:", which are always "00", so minutes add
				// nothing to the RX age.
				String statAgemins = statAgeContainer.substring(startIndex, startIndex + 2);
				String statAgeinSeconds = statAgeContainer.substring(statAgeContainer.indexOf("00m:") + 5,
						statAgeContainer.indexOf("ago") - 6);
				statAgeRX = Integer.parseInt(statAgeinSeconds) + Integer.parseInt(statAgemins)*60;
			}
		}

		if (statAgeContainer.startsWith("TX")) {
			streamtype = "TX";
			if (statAgeContainer.contains("00m")) {
				String statAgeinSeconds = statAgeContainer.substring(statAgeContainer.indexOf("00m:") + 5,
						statAgeContainer.indexOf("ago") - 6);
				// TX age counts seconds only.
				statAgeTX = Integer.parseInt(statAgeinSeconds);
			}
		}

		boolean success = false;
		tokenizer.nextToken();
		String line = tokenizer.nextToken().trim();
		if (line.startsWith("pkt loss")) {
			StringTokenizer packetLossTokenizer = new StringTokenizer(line, ",");
			// The loss percentage is read from the first comma field, between its "(" and "%". For
			// example, "x (1.5%)" gives 1.5.
			stats.setPacketLossPercentage(Double.parseDouble(packetLossTokenizer.nextToken().split("\\(")[1].split("%")[0]));
		}

		// received discards count as lost packets
		if (streamtype.equalsIgnoreCase("RX")) {
			// Reads the percentage from the second comma field of the same line, so an RX loss
			// line must have at least two such fields.
			StringTokenizer packetDiscardTokenizer = new StringTokenizer(line, ",");
			packetDiscardTokenizer.nextToken();
			Double pktDiscards = Double
					.parseDouble(packetDiscardTokenizer.nextToken().split("\\(")[1].split("%")[0]);
			stats.setPacketLossPercentage(stats.getPacketLossPercentage() + pktDiscards);
		}

		tokenizer.nextToken();
		line = tokenizer.nextToken().trim();
		if (line.startsWith("loss period")) {
			Double[] tmp = parseStatsLine(line.split(":")[1]);
			if (tmp != null) {
				stats.setLossPeriod(tmp);
				line = tokenizer.nextToken().trim();
				if (line.startsWith("jitter")) {
					tmp = parseStatsLine(line.split(":")[1]);
					if (tmp != null) {
						stats.setJitter(tmp);
						success = true;
					}
				}
			}
		}
		return success;
	}

	/**
	 * Splits on spaces and needs more than four tokens, otherwise it returns null. So "1 2 3 4 5"
	 * gives five values, while "1 2 3 4" or any non-numeric token gives null.
	 */
	private static Double[] parseStatsLine(String line) {
		line = line.trim();
		Double[] retval = null;
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		try {
			int numTokens = tokenizer.countTokens();
			if (numTokens > 4) {
				retval = new Double[numTokens];
				for (int i = 0; i < numTokens; i++) {
					retval[i] = Double.parseDouble(tokenizer.nextToken());
				}
			}
		} catch (NumberFormatException ex) {
			Logger.e(ex.getMessage(), ex);
			retval = null;
		}
		return retval;
	}

	// --------------------------------------------------------------------------------------------
	// properties

	public void setWifiSignalStrength(int signal) {
		wifiSignalStrength = signal;
	}
	
	public StreamStats getRxStreamStats() {
		return rxStreamStats;
	}

	public StreamStats getTxStreamStats() {
		return txStreamStats;
	}

	public double getRttMin() {
		return rtt[0];
	}

	public double getRttAverage() {
		return rtt[1];
	}

	public double getRttMax() {
		return rtt[2];
	}

	public double getRttLast() {
		return rtt[3];
	}

	public int getStatAge() {
		// Reports the older of the two stream ages, in seconds.
		return Math.max(statAgeRX,statAgeTX);
	}

	public int getWifiSignalStrength() {
		return wifiSignalStrength;
	}

	public double getRXMos()
	{		
		StreamStats rxStream = getRxStreamStats();
		// Jitter counts double, and 10 is added on top. For example, RTT 50 and jitter 10 give 80.
		double effective_latency = getRttAverage() + rxStream.getJitterAverage() * 2.0 + 10.0;
		double R = 0.0;
		double mos = 0.0;
		// Below 160 each unit of latency costs 1/40 of R, and above it 1/10. So 80 gives R = 93.2
		// − 2 = 91.2, and 1% loss then gives 88.7.
		if (effective_latency < 160.0)
			R = 93.2 - (effective_latency / 40.0);
		else
			R = 93.2 - ((effective_latency - 120.0) / 10.0);
		R = R - (rxStream.getPacketLossPercentage() * 2.5);
		// With R = 88.7 this is 1 + 3.1045 + about 0.2014, so the MOS is about 4.31.
		mos = 1.0 + 0.035 * R + 0.000007 * R * (R - 60.0) * (100.0 - R);
		return mos;
	}
	
	public double getTXMos()
	{		
		StreamStats txStream = getTxStreamStats();
		// Same formula as getRXMos, with TX jitter and loss but the same shared RTT.
		double effective_latency = getRttAverage() + txStream.getJitterAverage() * 2.0 + 10.0;
		double R = 0.0;
		double mos = 0.0;
		if (effective_latency < 160.0)
			R = 93.2 - (effective_latency / 40.0);
		else
			R = 93.2 - ((effective_latency - 120.0) / 10.0);
		R = R - (txStream.getPacketLossPercentage() * 2.5);
		mos = 1.0 + 0.035 * R + 0.000007 * R * (R - 60.0) * (100.0 - R);
		return mos;
	}
	
	// worst ratio of packet loss and RTT to their thresholds; higher means worse quality
	public double getCallQuality()
	{
		StreamStats rxStats = getRxStreamStats();
		StreamStats txStats = getTxStreamStats();

		// Negative inputs clamp to zero. For example, 3% loss gives 0.2 and an RTT of 200 gives
		// 0.5, so this is 0.5; a value of 1.0 means a threshold has been reached.
		double quality1 = Math.max(Math.max(0, rxStats.getPacketLossPercentage()) / PACKET_LOSS_THRESHOLD, Math.max(0. ,getRttAverage()) / RTT_THRESHOLD);
		double quality2 = Math.max(Math.max(0, txStats.getPacketLossPercentage()) / PACKET_LOSS_THRESHOLD, Math.max(0. ,getRttAverage()) / RTT_THRESHOLD);
		return Math.max(quality1, quality2);
	}
	
	// --------------------------------------------------------------------------------------------
	// construction

	private RTCPStats() {
		// Both streams must exist before parsing, because parseStreamStats writes into them.
		rxStreamStats = new StreamStats();
		txStreamStats = new StreamStats();
	}

	// --------------------------------------------------------------------------------------------
	// nested | subclasses

	public class StreamStats {

		// --------------------------------------------------------------------------------------------
		// members

		private double packetLossPercentage;
		/**
		 * Set from parseStatsLine output; the getters read indices 0 to 3 as min, average, max and
		 * last, in the same way as rtt.
		 */
		private Double[] lossPeriod;
		private Double[] jitter;
		
		// --------------------------------------------------------------------------------------------
		// properties
		
		public void setPacketLossPercentage(double packetLossPercentage) {
			this.packetLossPercentage = packetLossPercentage;
		}

		public void setLossPeriod(Double[] lossPeriod) {
			this.lossPeriod = lossPeriod;
		}

		public void setJitter(Double[] jitter) {
			this.jitter = jitter;
		}

		public double getPacketLossPercentage() {
			return packetLossPercentage;
		}

		public double getLossPeriodMin() {
			return lossPeriod[0];
		}

		public double getLossPeriodAverage() {
			return lossPeriod[1];
		}

		public double getLossPeriodMax() {
			return lossPeriod[2];
		}

		public double getLossPeriodLast() {
			return lossPeriod[3];
		}

		public double getJitterMin() {
			return jitter[0];
		}

		public double getJitterAverage() {
			return jitter[1];
		}

		public double getJitterMax() {
			return jitter[2];
		}

		public double getJitterLast() {
			return jitter[3];
		}
	}
}
