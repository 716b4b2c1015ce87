package com.pelrevex.battle.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.evtetra.android.tools.DVSharedPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * The base network request
 *
 * @param <T>
 */
public class BRequest<T> extends Request<T> {

	Map<String, String> params;
	/**
	 * Private request listener
	 */
	private final BAListener<T> mListener;
	private boolean executing = false;

	/* Constructor */

	/**
	 * Create a new GET Request
	 *
	 * @param url
	 * 		the url to query
	 * @param params
	 * 		the params to send (can be null)
	 * @param listener
	 * 		the listener for response status
	 */
	public BRequest(final String url, Map<String, String> params, BAListener<T> listener) {
		this(Method.GET, url, params, listener);
	}

	/**
	 * Create a new Request
	 *
	 * @param method
	 * 		the HTTP method
	 * @param url
	 * 		the url to query
	 * @param params
	 * 		the params to send (can be null)
	 * @param listener
	 * 		the listener for response status
	 */

	public BRequest(int method, String url, Map<String, String> params, BAListener<T> listener) {
		super(method, url, null);
		this.params = params;
		mListener = listener;
		setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
	}

	@Override
	public void deliverError(VolleyError error) {
		executing = false;
		if (mListener != null) {
			mListener.onErrorResponse(this, error, null);
		}
	}

	/**
	 * Cancel request execution
	 */
	@Override
	public void cancel() {
		super.cancel();
		this.executing = false;
	}

	/**
	 * Execute the call
	 */
	public void execute() {
		executing = true;
		BNetwork.COMMON_QUEUE.add(BRequest.this);
	}

	/**
	 * Tell if the request is still executing
	 *
	 * @return true if is still executing, false otherwise
	 */

	public boolean isExecuting() {
		return executing;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	@Override
	protected void deliverResponse(T response) {
		executing = false;
		mListener.onResponse(BRequest.this, response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		super.getHeaders();
		Map<String,String> params;
		if (!TextUtils.isEmpty(BNetwork.authorization)) {
				params = new HashMap<String, String>();
				params.put("Authorization", BNetwork.authorization);
		} else if (!TextUtils.isEmpty(DVSharedPrefs.sharedInstance().getString(BNetwork.SHARED_AUTHORIZATION_KEY,""))){
				params = new HashMap<String, String>();
				params.put("Authorization", DVSharedPrefs.sharedInstance().getString(BNetwork.SHARED_AUTHORIZATION_KEY));
		}else{
				params = super.getHeaders();
		}
		return params;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> superCheck = null;
		if (response.statusCode >= 400) {
			superCheck = Response.error(new VolleyError("Response failed => " + new String(response.data)));
		}
		return superCheck;
	}

	/**
	 * Interface used to get same {@link com.android.volley.Response.Listener#onResponse}
	 *
	 * @param <T>
	 */
	public interface BAListener<T> {
		/**
		 * See {@link com.android.volley.Response.Listener#onResponse}
		 */
		public void onResponse(BRequest<T> so, T response);

		/**
		 * See {@link com.android.volley.Response.ErrorListener#onErrorResponse}
		 */
		public void onErrorResponse(BRequest<T> so, VolleyError error, T response);
	}

	/**
	 * Base BaseNetwork listener, just to make default network listener.
	 * Method are empty.
	 *
	 * @param <T>
	 */
	public static class BAListenerImpl<T> implements BAListener<T> {
		public void onResponse(BRequest<T> so, T response) {

		}

		public void onErrorResponse(BRequest<T> so, VolleyError error, T response) {

		}
	}
}
