/*
 * Stand-in for the game's server: what it received, one request, kept for the tests to read.
 */
package battle.stub.server;

import java.util.Map;

/**
 * One request as the stand-in server received it.
 */
public class RecordedRequest {
	/** HTTP method, e.g. "POST". */
	public final String method;
	/** Path as sent (still percent-encoded), e.g. "/api/districts/%C3%8Ele%20de%20la%20Cit%C3%A9/". */
	public final String path;
	/** Path with each segment decoded, e.g. "/api/districts/Île de la Cité/". */
	public final String decodedPath;
	/** Request headers, first value of each, keys case-insensitive. */
	public final Map<String, String> headers;
	/** Form fields (url-encoded body, query string, text parts of a multipart body). */
	public final Map<String, String> params;
	/** Files of a multipart body, by field name. */
	public final Map<String, byte[]> files;
	/** The raw body. */
	public final byte[] body;
	/** Player named by a valid Basic authorization, else null. */
	public volatile String user;
	/** Status answered, 0 until answered. */
	public volatile int status;

	RecordedRequest(String method, String path, String decodedPath, Map<String, String> headers,
			Map<String, String> params, Map<String, byte[]> files, byte[] body) {
		this.method = method;
		this.path = path;
		this.decodedPath = decodedPath;
		this.headers = headers;
		this.params = params;
		this.files = files;
		this.body = body;
	}

	/**
	 * A form field, or null.
	 */
	public String param(String name) {
		return params.get(name);
	}

	/**
	 * A header (case-insensitive), or null.
	 */
	public String header(String name) {
		return headers.get(name);
	}

	@Override
	public String toString() {
		return method + " " + decodedPath + " " + params + (files.isEmpty() ? "" : " files=" + files.keySet()) + " -> " + status;
	}
}
