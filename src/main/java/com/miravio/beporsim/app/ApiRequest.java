/*
 * Sends a Volley request carrying a form-parameter map and turns the response body into a
 * JSONObject. The bytes are decoded with the charset named in the response headers, and the cache
 * entry is built from those headers. A parsed object goes from deliverResponse to onSuccess and on
 * to the listener. An encoding or JSON failure becomes a Volley error for the error listener given
 * to the superclass.
 */
package com.miravio.beporsim.app;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends Request {

	private Response.Listener<JSONObject> listener;
	/**
	 * Returned by getParams; Volley form-encodes it as the body of requests that carry one, and
	 * sends no body when it is null or empty.
	 */
	private Map<String, String> params;

	public ApiRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener listenerError) {
		super(method, url, listenerError);
		this.listener = listener;
		this.params = params;
	}

	/**
	 * An encoding or JSON failure is wrapped in a ParseError and returned as the error result rather than
	 * thrown.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		ParseError parseError;
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			parseError = new ParseError(e);
		} catch (JSONException je) {
			parseError = new ParseError(je);
		}
		return Response.error(parseError);
	}

	/**
	 * The cast holds because parseNetworkResponse only yields JSONObject results.
	 */
	@Override
	protected void deliverResponse(Object response) {
		JSONObject json = (JSONObject) response;
		onSuccess(json);
	}

	protected void onSuccess(JSONObject response) {
		listener.onResponse(response);
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
