package Classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and Java maps and lists. The maps and lists are HashMap and
 * ArrayList, so they can go into Intent extras and cache files.
 */
public class JsonHelper {

	public JsonHelper() {
	}

	/** Map → JSONObject, collection or array → JSONArray, nested values likewise. */
	public static Object toJSON(Object object) throws JSONException {
		return JSONObject.wrap(object);
	}

	/** JSON null becomes null. */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	public static List toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	/** Every value as text; JSON null becomes "". */
	public static Map<String, String> toStringMap(JSONObject object) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = object.get(key);
			map.put(key, value == JSONObject.NULL ? "" : value.toString());
		}
		return map;
	}

	private static Object fromJson(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		return value == JSONObject.NULL ? null : value;
	}
}
