package com.zaldatia.utils.country;

import com.zaldatia.R;
import com.zaldatia.log.Logger;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the flag of the country a number belongs to. The flags are the drawables named
 * <country>_<calling code> (gbr_44, aia_1264, ...); a number is matched by the longest calling code
 * it starts with.
 */
public class CountryFlagsUtil {

	private static final Pattern FLAG_NAME = Pattern.compile("([a-z]{2,3})_(\\d+)");
	/** The flag shown for a calling code that several countries share. */
	private static final List<String> SHARED_CODE_FLAGS = Arrays.asList("usa_1", "rus_7", "nld_31", "ita_39",
			"gbr_44", "aus_61", "mar_212", "syc_248", "srb_381", "flk_500", "nfk_672");

	private static HashMap<String, Integer> flagsByCode = null;
	private static int longestCode = 0;

	/**
	 * @param number digits starting with the calling code, without "+" or "00"
	 * @return the flag's drawable id, 0 when no calling code matches
	 */
	public static int getFlagWithCode(String number) {
		HashMap<String, Integer> flags = getFlags();
		for (int length = Math.min(longestCode, number.length()); length > 0; length--) {
			Integer flag = flags.get(number.substring(0, length));
			if (flag != null) {
				return flag;
			}
		}
		return 0;
	}

	private static synchronized HashMap<String, Integer> getFlags() {
		if (flagsByCode == null) {
			HashMap<String, Integer> flags = new HashMap<String, Integer>();
			for (Field field : R.drawable.class.getFields()) {
				Matcher matcher = FLAG_NAME.matcher(field.getName());
				if (!matcher.matches()) {
					continue;
				}
				String code = matcher.group(2);
				try {
					if (!flags.containsKey(code) || SHARED_CODE_FLAGS.contains(field.getName())) {
						flags.put(code, field.getInt(null));
					}
				} catch (IllegalAccessException e) {
					Logger.e(e.getMessage(), e);
				}
				longestCode = Math.max(longestCode, code.length());
			}
			flagsByCode = flags;
		}
		return flagsByCode;
	}
}
