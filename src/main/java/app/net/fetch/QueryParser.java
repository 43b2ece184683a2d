/*
 * Splits on "&" and then at the first "=", so "a=b=c" maps a to "b=c". A repeated name keeps its
 * last value, and an empty query yields one "" entry.
 */
package app.net.fetch;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a URL query such as "secret=ABC&issuer=Site" into its name/value pairs. Values are not
 * decoded; a name without "=" maps to "".
 */
public class QueryParser {

	public static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) {
				map.put(pair, "");
			} else {
				map.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return map;
	}
}
