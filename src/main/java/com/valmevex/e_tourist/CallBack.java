/*
 * Contract for receiving one named JSON result, null on failure.
 */
package com.valmevex.e_tourist;

import org.json.JSONObject;

public interface CallBack {
	 public void getResult(String name, JSONObject json);
}
