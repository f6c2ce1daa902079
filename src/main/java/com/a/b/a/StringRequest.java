package com.a.b.a;

import com.a.b.l;
import com.a.b.p;
import com.a.b.s;

import java.io.UnsupportedEncodingException;

public class StringRequest extends p {
	   private s.b<String> listener_;

	    public StringRequest(String url, s.b<String> listener, s.a errorListener) 
	    {
	        // This uses method code 1, unlike the 0 used by JsonRequest.
	        super(1, url, errorListener);
	        listener_ = listener;
	    }

	    @Override
	    protected final void a(Object response) 
	    {
	        String text = (String) response;
	        if (listener_ != null) listener_.a(text);
	    }

	    @Override
		protected final void a() {
			super.a();
			this.listener_ = null;
		}
	    
	    @Override
		protected final s<String> a(l response) 
		{
	        String parsed;
	        try 
	        {
	            parsed = new String(response.b, f.a(response.c));
	        } 
	        catch (final UnsupportedEncodingException e) 
	        {
	            // An unsupported charset name falls back to the platform default charset instead
	            // of producing an error.
	            parsed = new String(response.b);
	        }
	        return s.a(parsed, f.a(response));
	    }
}
