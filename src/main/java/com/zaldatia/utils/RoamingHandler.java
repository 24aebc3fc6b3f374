/*
 * Decides whether a call qualifies for roaming by checking three codes against fixed lists: the
 * first three characters of the IMSI and the current network code against one list of
 * three-character codes, and the dialled code against a separate list of shorter codes. All three
 * must match for the result to be true.
 */
package com.zaldatia.utils;

public class RoamingHandler {

	public static boolean isEURoamingAvailable(String userDialedNumber,
			String imsi, String tempMcc, String callMcc,String tempDialledCc) {

		boolean isEURoamingAvailable = false;

		String mcc = tempMcc;
		String dialledCc = tempDialledCc;

		// The && chain short-circuits, so a failing IMSI check skips the other two lookups.
		if (isIMSIExistInMccList(imsi) && isCurrentMccExistInMccList(mcc)
				&& isDialledCCExistInCCList(dialledCc)) {
			isEURoamingAvailable = true;
		}

		return isEURoamingAvailable;

	}

	public static boolean isIMSIExistInMccList(String imsi) {

		String[] mccList = { "232", "206", "284", "230", "280", "238",
				"248", "244", "208", "262", "202", "216", "272", "222",
				"247", "295", "246", "270", "278", "204", "242", "260",
				"268", "226", "231", "293", "214", "240", "228", "234", "235" };

		boolean isExist = false;
		// The IMSI must have at least three characters, otherwise substring throws; a null IMSI
		// throws as well.
		String iMSI = imsi.substring(0, 3);

		for (int i = 0; i < mccList.length; i++) {
			if (iMSI.equalsIgnoreCase(mccList[i])) {
				isExist = true;
				break;
			} else {
				isExist = false;
			}
		}

		return isExist;
	}

	public static boolean isCurrentMccExistInMccList(String cMcc) {

		String[] mccList = { "232", "206", "284", "230", "280", "238",
				"248", "244", "208", "262", "202", "216", "272", "222",
				"247", "295", "246", "270", "278", "204", "242", "260",
				"268", "226", "231", "293", "214", "240", "228", "234", "235" };
		boolean isExist = false;

		for (int i = 0; i < mccList.length; i++) {
			// cMcc must be non-null; the comparison ignores case but needs an exact code, so "23"
			// or "2320" does not match "232".
			if (cMcc.equalsIgnoreCase(mccList[i])) {
				isExist = true;
				break;
			} else {
				isExist = false;
			}
		}

		return isExist;

	}

	public static boolean isDialledCCExistInCCList(String dialledCC) {

		String[] ccList = { "43", "32", "359", "420", "357", "45", "372",
				"358", "33", "49", "30", "36", "353", "39", "371", "423",
				"370", "352", "356", "31", "47", "48", "351", "40", "421",
				"386", "34", "46", "41", "44" };

		boolean isExist = false;

		for (int i = 0; i < ccList.length; i++) {
			if (dialledCC.equalsIgnoreCase(ccList[i])) {
				isExist = true;
				break;
			} else {
				isExist = false;
			}
		}

		return isExist;
	}

}
