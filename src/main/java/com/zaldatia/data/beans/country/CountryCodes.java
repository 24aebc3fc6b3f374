/*
 * Resolves the country calling code for the device from a fixed lookup table, using the phone's
 * telephony service. getCurrentCC first maps the mobile country code of the registered network to
 * a calling code. Only if that yields nothing does it map the SIM card's two-letter ISO country
 * code instead. Both lookups scan the same table row by row, return the calling code of the first
 * matching row, and return an empty string when the telephony service, the input or a match is
 * missing.
 */
package com.zaldatia.data.beans.country;

import android.telephony.TelephonyManager;

import com.zaldatia.utils.SystemServicesUtil;

/**
 * Holds only static data and static methods, so callers use it without an instance.
 */
public class CountryCodes 
{
	// rows of {two char ISO code, country calling code, mobile country code}
	private final static String[][] COUNTRY_CODES = 
		{
			{"AD", "376", "213"},
			{"AE", "971", "424"},
			{"AE", "972", "430"},
			{"AE", "973", "431"},
			{"AF", "93", "412"},
			{"AG", "1268", "344"},
			{"AI", "1264", "365"},
			{"AL", "355", "276"},
			{"AM", "374", "283"},
			{"AN", "599", ""},
			{"AO", "244", "631"},
			{"AQ", "672", ""},
			{"AR", "54", "722"},
			{"AS", "1684", "544"},
			{"AT", "43", "232"},
			{"AU", "61", "505"},
			{"AW", "297", "363"},
			{"AZ", "994", "400"},
			{"BA", "387", "218"},
			{"BB", "1246", "342"},
			{"BD", "880", "470"},
			{"BE", "32", "206"},
			{"BF", "226", "613"},
			{"BG", "359", "284"},
			{"BH", "973", "426"},
			{"BI", "257", "642"},
			{"BJ", "229", "616"},
			{"BL", "590", ""},
			{"BM", "1441", "350"},
			{"BN", "673", "528"},
			{"BO", "591", "736"},
			{"BR", "55", "724"},
			{"BS", "1242", "364"},
			{"BT", "975", "402"},
			{"BW", "267", "652"},
			{"BY", "375", "257"},
			{"BZ", "501", "702"},
			{"CA", "1", "302"},
			{"CC", "61", ""},
			{"CD", "243", "630",},
			{"CF", "236", "623"},
			{"CG", "242", "629"},
			{"CH", "41", "228"},
			{"CI", "225", "612"},
			{"CK", "682", "548"},
			{"CL", "56", "730"},
			{"CM", "237", "624"}, 
			{"CN", "86", "460"}, 
			{"CN", "87", "461"}, 
			{"CO", "57", "732"}, 	
			{"CR", "506", "712"},
			{"CU", "53", "368"},
			{"CV", "238", "625"},
			{"CW", "", "362"},
			{"CX", "61", ""},
			{"CY", "357", "280"},
			{"CZ", "420", "230"},
			{"DE", "49", "262"},
			{"DJ", "253", "638"},
			{"DK", "45", "238"},
			{"DM", "1767", "366"},
			{"DO", "1809", "370"},
			{"DZ", "213", "603"},
			{"EC", "593", "740"},
			{"EE", "372", "248"},
			{"EG", "20", "602"},
			{"EH", "", ""}, 
			{"ER", "291", "657"},
			{"ES", "34", "214"},
			{"ET", "251", "636"},
			{"FI", "358", "244"},
			{"FJ", "679", "542"},
			{"FK", "500", "750"}, 
			{"FM", "691", "550"},
			{"FO", "298", "288"},
			{"FR", "33", "208"},
			{"GA", "241", "628"},
			{"GB", "44", "235"},
			{"GB", "44", "234"},
			{"GD", "1473", "352"},
			{"GE", "995", "282"},
			{"GF", "", "742"},
			{"GH", "233", "620"},
			{"GI", "350", "266"},
			{"GL", "299", "290"},
			{"GM", "220", "607"},
			{"GN", "224", "611"},
			{"GP", "", "340"},
			{"GQ", "240", "627"},
			{"GR", "30", "202"},
			{"GT", "502", "704"},
			{"GU", "1671", "535"},
			{"GW", "245", "632"},
			{"GY", "592", "738"},
			{"HK", "852", "454"},
			{"HN", "504", "708"},
			{"HR", "385", "219"},
			{"HT", "509", "372"},
			{"HU", "36", "216"},
			{"ID", "62", "510"},
			{"IE", "353", "272"},
			{"IL", "972", "425"},
			{"IN", "91", "404"},
			{"IN", "91", "405"},
			{"IN", "91", "406"},
			{"IO", "", ""},
			{"IQ", "964", "418"},
			{"IR", "98", "432"},
			{"IS", "354", "274"},
			{"IT", "39", "222"},
			{"JE", "", ""},
			{"JM", "1876", "338"},
			{"JO", "962", "416"},
			{"JP", "81", "441"},
			{"JP", "82", "440"},
			{"KE", "254", "639"},
			{"KG", "996", "437"},
			{"KH", "855", "456"},
			{"KI", "686", "545"},
			{"KM", "269", "654"},
			{"KN", "1869", "356"},
			{"KP", "850", "467"},
			{"KR", "82", "450"},
			{"KW", "965", "419"},
			{"KY", "1345", "346"},
			{"KZ", "7", "401"},
			{"LA", "856", "457"},
			{"LB", "961", "415"},
			{"LC", "1758", "358"},
			{"LI", "423", "295"},
			{"LK", "94", "413"},
			{"LR", "231", "618"},
			{"LS", "266", "651"},
			{"LT", "370", "246"},
			{"LU", "352", "270"},
			{"LV", "371", "247"},
			{"LY", "218", "606"},
			{"MA", "212", "604"},
			{"MC", "377", "212"},
			{"MD", "373", "259"},
			{"ME", "382", "297"},
			{"MF", "1599", ""},
			{"MG", "261", "646"},
			{"MH", "692", "551"},
			{"MK", "389", "294"},
			{"ML", "223", "610"},
			{"MM", "95", "414"},
			{"MN", "976", "428"},
			{"MO", "853", "455"},
			{"MP", "1670", "534"},
			{"MQ", "", "340"},
			{"MR", "222", "609"},
			{"MS", "1664", "354"},
			{"MT", "356", "278"},
			{"MU", "230", "617"},
			{"MV", "960", "472"},
			{"MW", "265", "650"},
			{"MX", "52", "334"},
			{"MY", "60", "502"},
			{"MZ", "258", "643"},
			{"NA", "264", "649"},
			{"NC", "687", "546"},
			{"NE", "227", "614"},
			{"NG", "234", "621"},
			{"NI", "505", "710"},
			{"NL", "31", "204"},
			{"NO", "47", "242"},
			{"NP", "977", "429"},
			{"NR", "674", "536"},
			{"NU", "683", "555"},
			{"NZ", "64", "530"},
			{"OM", "968", "422"},
			{"PA", "507", "714"},
			{"PE", "51", "716"},
			{"PF", "689", "547"},
			{"PG", "675", "537"},
			{"PH", "63", "515"},
			{"PK", "92", "410"},
			{"PL", "48", "260"},
			{"PM", "508", "308"},
			{"PN", "870", ""},
			{"PR", "1", "330"},
			{"PS", "", "425"},
			{"PT", "351", "268"},
			{"PW", "680", "552"},
			{"PY", "595", "744"},
			{"QA", "974", "427"},
			{"RE", "", "647"},
			{"RO", "40", "226"},
			{"RS", "381", "220"}, 
			{"RU", "7", "250"}, 
			{"RW", "250", "635"},
			{"SA", "966", "420"},
			{"SB", "677", "540"},
			{"SC", "248", "633"},
			{"SD", "249", "634"},
			{"SE", "46", "240"},
			{"SG", "65", "525"},
			{"SH", "290", ""},
			{"SI", "386", "293"},
			{"SJ", "", ""},
			{"SK", "421", "231"},
			{"SL", "232", "619"},
			{"SM", "378", "292"},
			{"SN", "221", "608"},
			{"SO", "252", "637"},
			{"SR", "597", "746"},
			{"ST", "239", "626"},		
			{"SV", "503", "706"},	
			{"SY", "963", "417"},
			{"SZ", "268", "653"},
			{"TC", "1649", "376"},
			{"TD", "235", "622"},
			{"TG", "228", "615"},
			{"TH", "66", "520"},
			{"TJ", "992", "436"},
			{"TK", "690", ""},
			{"TL", "670", "514"},
			{"TM", "993", "438"},
			{"TN", "216", "605"},
			{"TO", "676", "539"},
			{"TR", "90", "286"},
			{"TT", "1868", "374"},
			{"TV", "688", ""},
			{"TW", "886", "466"},
			{"TZ", "255", "640"},
			{"UA", "380", "255"},
			{"UG", "256", "641"},
			{"US", "1", "310"}, 
			{"US", "1", "311"}, 
			{"US", "1", "312"}, 
			{"US", "1", "313"}, 
			{"US", "1", "314"}, 
			{"US", "1", "315"}, 
			{"US", "1", "316"}, 
			{"UY", "598", "748"},
			{"UZ", "998", "434"},
			{"VA", "39", "225"},
			{"VC", "1784", "360"},		
			{"VE", "58", "734"},
			{"VG", "1284", "348"},	
			{"VI", "1340", "332"},		
			{"VN", "84", "452"}, 		
			{"VU", "678", "541"},		
			{"WF", "681", "543"},		
			{"WS", "685", "549"},		
			{"YE", "967", "421"},	
			{"YT", "262", ""}, 		
			{"ZA", "27", "655"},		
			{"ZM", "260", "645"}, 		
			{"ZW", "263", "648"}		
		};
	/**
	 * Maps the SIM's ISO country code to a calling code; getCurrentCC uses it only as the fallback
	 * after the network lookup.
	 */
	private static String getCCByISOName() 
	{

		TelephonyManager telephonyManager = SystemServicesUtil.getInstance().getTelephonyManager();
		
		// A missing telephony service falls through to the empty-string result rather than
		// throwing.
		if (telephonyManager != null) 		{

			// The SIM country ISO describes the card's home country, so it does not change while
			// roaming.
			String twoCharCountryNameISO = telephonyManager.getSimCountryIso();

			if (twoCharCountryNameISO != null && twoCharCountryNameISO.length() > 0) {

				// Several ISO codes have more than one row, for example "GB" and "IN". The scan
				// stops at the first, so row order decides the result: "gb" returns "44" from the
				// first GB row.
				for (int i = 0; i < COUNTRY_CODES.length; i++)
				{
					// The comparison ignores case, so a lowercase code such as "us" matches the
					// upper-case "US" rows.
					if (COUNTRY_CODES[i][0].equalsIgnoreCase(twoCharCountryNameISO)) {

						// Some rows carry an empty calling code, so a match can still return "",
						// which the caller treats the same as no match.
						return COUNTRY_CODES[i][1];

					}
				}
			}
		}
		// Failure is signalled by an empty string, not null.
		return "";
	}
	
	/**
	 * Maps the MCC of the network the phone is registered on to a calling code, so the result
	 * follows the visited country when roaming.
	 */
	private static String getCCByMCC() {

		TelephonyManager telephonyManager = SystemServicesUtil.getInstance().getTelephonyManager();

		if (telephonyManager != null) 
		{
			String networkOperator = telephonyManager.getNetworkOperator();

			// Guards against an empty or short operator string, such as when no network is
			// registered, before taking the first three characters.
			if (networkOperator != null && networkOperator.length() >= 3) 
			{
				// the first three digits of the network operator are the MCC
				String mcc = networkOperator.substring(0, 3);
				if (mcc != null && mcc.length() > 0)
				{
					// The mcc here is exactly three characters, so table rows with an empty MCC
					// column never match in this lookup.
					for (int i = 0; i < COUNTRY_CODES.length; i++) 
					{

						// For example, operator "310260" gives mcc "310", which matches the first
						// US row and returns "1". An MCC shared by two rows, such as "425" (IL and
						// PS), resolves to whichever row comes first, here "972".
						if (COUNTRY_CODES[i][2].equalsIgnoreCase(mcc)) 
						{

							// A matched row with an empty calling code, such as the "340" rows,
							// returns "" and sends getCurrentCC to its ISO fallback.
							return COUNTRY_CODES[i][1];
						}
					}
				}
			}
		}
		return "";
	}

	
	/**
	 * The network MCC takes priority over the SIM's country. A SIM with ISO "gb" registered on MCC
	 * "310" yields "1", not "44". Returns "" when neither source resolves.
	 */
	public static String getCurrentCC() 
	{
		String countryCode = getCCByMCC();

		// Both helpers return "" on failure, so an empty result is what triggers the fallback.
		if (countryCode == null || countryCode.length() <= 0)
		{

			countryCode = getCCByISOName();
		}

		return countryCode;
	}
	

}
