package com.pelrevex.battle.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * Json request, built on {@link BRequest}
 *
 */
public class BJsonRequest extends BRequest<JSONObject> {

	/**
	 * Create a new BJsonRequest
	 *
	 * @param method
	 * 		the HTTPMethod
	 * @param url
	 * 		The request URL
	 * @param params
	 * 		The POST or GET params to send
	 * @param listener
	 * 		The listener to get callback calls
	 */
	public BJsonRequest(int method, String url, Map<String, String> params, BAListener<JSONObject> listener) {
		super(method, url, params, listener);
	}

	/**
	 * Create a new GET BJsonRequest
	 *
	 * @param url
	 * 		The url to query
	 * @param params
	 * 		The GET params to send
	 * @param listener
	 * 		The listener to get callback calls
	 */
	public BJsonRequest(String url, Map<String, String> params, BAListener<JSONObject> listener) {
		super(url, params, listener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<?> superCheck = super.parseNetworkResponse(response);
		if (superCheck == null) {
			try {
				JSONObject content = new JSONObject(new String(response.data));
				superCheck = Response.success(content, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				superCheck = Response.error(new VolleyError(e));
			}
		}
		return (Response<JSONObject>) superCheck;
	}
}
