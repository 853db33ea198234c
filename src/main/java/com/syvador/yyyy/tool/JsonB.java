/*
 * A JSONObject whose typed getters return a default instead of throwing: 0.0, an empty string or 0
 * when the key is missing or its value cannot be converted.
 */
package com.syvador.yyyy.tool;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonB extends JSONObject {
	public JsonB(){
		super();
	}
	public JsonB(String str) throws JSONException {
		super(str);
	}

	@Override
	public double getDouble(String name) throws JSONException {
		try {
			return super.getDouble(name);
		} catch (Exception e) {
			// The same fallback covers a missing key and a value that cannot be read as a number.
			return 0.0;
		}
	}

	@Override
	public String getString(String name) {
		String rstr="";
		try {
			rstr= super.getString(name);
		} catch (Exception e) {
			rstr="";
		}
		return rstr;
	}


	@Override
	public int getInt(String name) {
		int rint=0;
		try {
			rint= super.getInt(name);
		} catch (Exception e) {
			rint=0;
		}
		return rint;
	}
	
}
