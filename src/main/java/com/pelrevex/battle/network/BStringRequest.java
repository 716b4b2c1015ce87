package com.pelrevex.battle.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * String request, built on {@link BRequest}
 */
public class BStringRequest extends BRequest<String> {

	/**
	 * Create a new BStringRequest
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
	public BStringRequest(int method, String url, Map<String, String> params, BAListener<String> listener) {
		super(method, url, params, listener);
	}

	/**
	 * Create a new GET BStringRequest
	 *
	 * @param url
	 * 		The url to query
	 * @param params
	 * 		The GET params to send
	 * @param listener
	 * 		The listener to get callback calls
	 */
	public BStringRequest(String url, Map<String, String> params, BAListener<String> listener) {
		super(url, params, listener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Log.v("BStringRequest", String.format("Request Url %s returned content : %s", getUrl(), new String(response.data)));
		Response<?> superCheck = super.parseNetworkResponse(response);
		if (superCheck == null) {
			try {
				superCheck = Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
			} catch (Exception e) {
				superCheck = Response.error(new VolleyError(e));
			}
		}
		return (Response<String>) superCheck;
	}
}
