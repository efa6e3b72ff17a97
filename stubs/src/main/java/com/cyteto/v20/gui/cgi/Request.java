// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.Request (the renderer is not rebuilt here): a
// request to the web GUI servlet with its parameters and the most it may carry. Holds only the members
// the project calls.
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.gui.cgi.base.RequestSizeException;

import javax.servlet.http.HttpServletRequest;

public class Request {

   private final HttpServletRequest request;
   private final long maxRequestSize;

   public Request( HttpServletRequest request, long maxRequestSize ) {
      this.request = request;
      this.maxRequestSize = maxRequestSize;
   }

   public HttpServletRequest getServletRequest() {
      return request;
   }

   /** The parameter of that name; null if the request has none. */
   public String get( String name ) {
      return request.getParameter( name );
   }

   public void checkRequestValidity() throws RequestSizeException {
      long size = request.getContentLengthLong();
      if( maxRequestSize > 0 && size > maxRequestSize ) {
         throw new RequestSizeException( "The request has " + size + " bytes, at most " + maxRequestSize
            + " are accepted" );
      }
   }

}
