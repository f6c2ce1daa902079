/*
 * Turns the body of a POST response into a string and passes it to a listener, which is released
 * once the request finishes.
 */
package com.a.b.a;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class StringRequest extends Request<String> {
	   /**
	    * Set in the constructor and nulled in onFinish(), so a delivery that arrives after the
	    * finish reaches no listener.
	    */
	   private Response.Listener<String> listener_;

	    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) 
	    {
	        // This uses POST, unlike the GET used by JsonRequest.
	        super(Method.POST, url, errorListener);
	        listener_ = listener;
	    }

	    @Override
	    protected final void deliverResponse(String response) 
	    {
	        String text = response;
	        if (listener_ != null) listener_.onResponse(text);
	    }

	    @Override
		protected final void onFinish() {
			super.onFinish();
			this.listener_ = null;
		}
	    
	    @Override
		protected final Response<String> parseNetworkResponse(NetworkResponse response) 
		{
	        String parsed;
	        try 
	        {
	            // The charset is taken from the response headers.
	            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	        } 
	        catch (final UnsupportedEncodingException e) 
	        {
	            // If that charset is not supported, the bytes are decoded with the platform
	            // default charset instead of failing.
	            parsed = new String(response.data);
	        }
	        // The result is always a success, because no decoding problem here becomes an error.
	        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	    }
}
