/*
 * Static helpers that pass a JSON object's text or a string to LogUtils, at info level with the
 * fixed tag "tag" unless a tag is given, or at error level in Loge.
 */
package com.ixrenex.finder.tools;

import org.json.JSONObject;

public class HTTPTools {

	public static void Log(JSONObject json) {
		LogUtils.i("tag", json.toString());
	}

	public static void Log(String str) {
		LogUtils.i("tag", str.toString());
	}

	public static void Loge(String TAG, String str) {
		LogUtils.e(TAG, str.toString());
	}

	public static void Log(String TAG, String str) {
		LogUtils.i(TAG, str);
	}

}
