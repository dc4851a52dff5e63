package com.miravio.beporsim.app;

import com.a.a.a.e;
import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends l {

	private n.b<JSONObject> listener;
	private Map<String, String> headers;

	public ApiRequest(int method, String url, Map<String, String> headers, n.b<JSONObject> listener, n.a_2 listenerError) {
		super(method, url, listenerError);
		this.listener = listener;
		this.headers = headers;
	}

	/**
	 * An encoding or JSON failure is wrapped in a k and returned as the error result rather than
	 * thrown.
	 */
	@Override
	protected n<JSONObject> a(i response) {
		k parseError;
		try {
			String jsonString = new String(response.b, e.a(response.c));
			return n.a(new JSONObject(jsonString), e.a(response));
		} catch (UnsupportedEncodingException e) {
			parseError = new k(e);
		} catch (JSONException je) {
			parseError = new k(je);
		}
		return n.a(parseError);
	}

	/**
	 * The cast holds because a(i) only yields JSONObject results.
	 */
	@Override
	protected void b(Object response) {
		JSONObject json = (JSONObject) response;
		onSuccess(json);
	}

	protected void onSuccess(JSONObject response) {
		listener.a(response);
	}

	/**
	 * Returns the map given to the constructor as is, including null.
	 */
	@Override
	protected Map<String, String> l() {
		return headers;
	}
}
