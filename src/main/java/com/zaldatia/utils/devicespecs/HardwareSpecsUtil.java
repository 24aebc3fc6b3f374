package com.zaldatia.utils.devicespecs;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.log.Logger;
import com.zaldatia.utils.PhoenixPreference;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Decides once whether this device is strong enough for SIP calls: the CPU must be ARMv7 or newer
 * (or not ARM), have hardware floating point, and have two cores or one of at least 800 MHz. The
 * check reads what the device reports (/proc/cpuinfo, the cpufreq maximum, the number of
 * processors) off the main thread while the caller shows its progress dialog, then stores the
 * verdict with PhoenixPreference and lets the caller close the dialog.
 */
public class HardwareSpecsUtil {

	/** Stored by ordinal in PhoenixPreference: keep the order, STATE_INVALID (not checked) last. */
	public enum ShouldEnableSip {
		STATE_ENABLED, STATE_DISABLED, STATE_INVALID
	}

	private static final String CPU_INFO = "/proc/cpuinfo";
	private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	private static final int MIN_SINGLE_CORE_MHZ = 800;
	private static final List<String> FLOATING_POINT_FEATURES = Arrays.asList("vfp", "vfpv3", "vfpv4", "neon",
			"fp", "asimd", "fpu");

	private static HardwareSpecsUtil hardwareSpecsUtil = null;

	private final Context context;
	private IDialogManagerListener dialogManager;
	private boolean finished = false;

	private HardwareSpecsUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Starts the check and shows the caller's progress dialog. While a check runs, a later caller
	 * takes over its dialog; once a check has finished, a new one starts.
	 */
	public static synchronized <T extends Context & IDialogManagerListener> HardwareSpecsUtil initSingletonInstance(T activity) {
		if (hardwareSpecsUtil != null && !hardwareSpecsUtil.finished) {
			hardwareSpecsUtil.dialogManager = activity;
			activity.showProgressDialog();
			return hardwareSpecsUtil;
		}
		hardwareSpecsUtil = new HardwareSpecsUtil(activity);
		hardwareSpecsUtil.dialogManager = activity;
		hardwareSpecsUtil.new HardwareCheckTask().execute((Void[]) null);
		return hardwareSpecsUtil;
	}

	/** True once the check has finished and its verdict is stored. */
	public boolean hasTimePassed() {
		return finished;
	}

	private class HardwareCheckTask extends AsyncTask<Void, Void, ShouldEnableSip> {

		@Override
		protected void onPreExecute() {
			dialogManager.showProgressDialog();
		}

		@Override
		protected ShouldEnableSip doInBackground(Void... params) {
			return checkHardware();
		}

		@Override
		protected void onPostExecute(ShouldEnableSip result) {
			PhoenixPreference.setShouldSipBeEnabledBasedOnHardwareSepcs(context, result);
			finished = true;
			dialogManager.closeDialog();
			dialogManager = null;
		}
	}

	private static ShouldEnableSip checkHardware() {
		int cores = Runtime.getRuntime().availableProcessors();
		int processors = 0;
		int architecture = 0;
		float cpuMhz = 0;
		float bogoMips = 0;
		boolean floatingPoint = false;
		boolean cpuInfoRead = false;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(CPU_INFO));
			cpuInfoRead = true;
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String key = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if (key.equals("processor") && value.matches("\\d+")) {
					processors++;
				} else if (key.equals("features") || key.equals("flags")) {
					for (String feature : value.toLowerCase().split("\\s+")) {
						floatingPoint |= FLOATING_POINT_FEATURES.contains(feature);
					}
				} else if (key.equals("cpu architecture") && value.matches("\\d+.*")) {
					architecture = Integer.parseInt(value.replaceAll("\\D.*", ""));
				} else if (key.equals("cpu mhz")) {
					cpuMhz = Math.max(cpuMhz, parseNumber(value));
				} else if (key.equals("bogomips")) {
					bogoMips = Math.max(bogoMips, parseNumber(value));
				}
			}
		} catch (IOException e) {
			Logger.e("cannot read " + CPU_INFO, e);
		} finally {
			close(reader);
		}

		float maxMhz = readMaxFrequencyMhz();
		if (maxMhz == 0) {
			maxMhz = cpuMhz != 0 ? cpuMhz : bogoMips;
		}
		cores = Math.max(cores, processors);

		// Without /proc/cpuinfo only the number of cores is known.
		boolean capableCpu = !cpuInfoRead || (floatingPoint && (architecture == 0 || architecture >= 7));
		boolean fastEnough = cores >= 2 || maxMhz >= MIN_SINGLE_CORE_MHZ;
		ShouldEnableSip verdict = capableCpu && fastEnough ? ShouldEnableSip.STATE_ENABLED : ShouldEnableSip.STATE_DISABLED;
		Logger.i("hardware check: cores " + cores + ", architecture " + architecture + ", floating point "
				+ floatingPoint + ", MHz " + maxMhz + " -> " + verdict);
		return verdict;
	}

	/** The cpufreq maximum of the first core, 0 when the device does not report it. */
	private static float readMaxFrequencyMhz() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(CPU_MAX_FREQ));
			String line = reader.readLine();
			return line == null ? 0 : parseNumber(line) / 1000;
		} catch (IOException e) {
			return 0;
		} finally {
			close(reader);
		}
	}

	private static float parseNumber(String value) {
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void close(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				Logger.e(e.getMessage(), e);
			}
		}
	}
}
