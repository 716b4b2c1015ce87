package com.pelrevex.battle.helpers;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Names as URL path segments (the rule of BUserModel.refresh) and back.
 */
public class BHtmlHelper {

	/**
	 * UTF-8 percent encoding with spaces as "%20". A name that contains '%' is taken as already
	 * encoded and returned unchanged. For example, "a b" gives "a%20b".
	 */
	public static String encode(String name) {
		if (name.contains("%")) {
			return name;
		}
		try {
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return name;
		}
	}

	/**
	 * The reverse of encode: only a name that contains '%' is decoded, and a '+' stays a '+'. A
	 * plain name, or null, is returned unchanged.
	 */
	public static String decode(String name) {
		if (name == null || !name.contains("%")) {
			return name;
		}
		try {
			return URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return name;
		}
	}
}
