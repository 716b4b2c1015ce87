package com.pelrevex.battle.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONArray;

/**
 * Json array request, built on {@link BRequest}
 *
 */
public class BJsonArrayRequest extends BRequest<JSONArray> {

	/**
	 * Create a new BJsonArrayRequest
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
	public BJsonArrayRequest(int method, String url, Map<String, String> params, BAListener<JSONArray> listener) {
		super(method, url, params, listener);
	}

	/**
	 * Create a new GET BJsonArrayRequest
	 *
	 * @param url
	 * 		The url to query
	 * @param params
	 * 		The GET params to send
	 * @param listener
	 * 		The listener to get callback calls
	 */
	public BJsonArrayRequest(String url, Map<String, String> params, BAListener<JSONArray> listener) {
		super(url, params, listener);
	}

	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
		Log.v("BJsonArrayRequest", String.format("Request Url %s returned content : %s", getUrl(), new String(response.data)));
		Response<?> superCheck = super.parseNetworkResponse(response);
		if (superCheck == null) {
			try {
				JSONArray content = new JSONArray(new String(response.data));
				superCheck = Response.success(content, HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				superCheck = Response.error(new VolleyError(e));
			}
		}
		return (Response<JSONArray>) superCheck;
	}
}
