package com.tortavia.clingsdk.network;

import org.apache.http.HttpResponse;

import java.util.HashMap;

/**
 * Receives the outcome of a NetworkRequest from ClingNetWorkService.
 */
public abstract class NetworkCallback
{
	// A JSON answer with status 200; returning false hands the raw text to onStringResult as well.
	public abstract boolean onMapResult(NetworkRequest request, HashMap<String, Object> result);

	// The raw text of an answer.
	public abstract void onStringResult(NetworkRequest request, String result);

	// The answer of a plain HTTP request.
	public abstract boolean onHttpResponse(NetworkRequest request, HttpResponse response);

	// A failed request: an HTTP status (Integer), a server answer (map) or an exception.
	public abstract void onFailure(NetworkRequest request, Object result);

	// The bytes of a downloaded file.
	public abstract void onBytesResult(NetworkRequest request, Object data);
}
