/* Stand-in for the card terminal SDK's JSON helper (see JTNetPosManager), on json-simple. */
package net.jt.pos.utils;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.Map;

public class JsonUtil {

	/* JSON that is not an object throws ClassCastException; text that is not JSON reads as an object with no fields */
	public static JSONObject getJsonObjectFromString(String json) {
		try {
			return (JSONObject) new JSONParser().parse(json);
		} catch (ParseException e) {
			return new JSONObject();
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMapFromJsonObject(JSONObject json) {
		return json;
	}
}
