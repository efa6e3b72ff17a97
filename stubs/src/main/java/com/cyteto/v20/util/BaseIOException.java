// Stand-in for the platform's com.cyteto.v20.util.BaseIOException (the platform is not available here): a
// failure to read or write a file, wrapped as the platform's checked exception (a BsmException: handlers
// of BsmException also get it).
package com.cyteto.v20.util;

public class BaseIOException extends com.cyteto.v20.application.BsmException {

   private static final long serialVersionUID = 1L;

   public BaseIOException( Throwable cause ) {
      super( cause );
   }

}
