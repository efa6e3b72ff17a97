// Stand-in for the platform's com.cyteto.v20.util.exception.ExceptionUtils (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

   /**
    * The innermost cause of the throwable (itself when it has none).
    */
   public static Throwable getRootCause( Throwable throwable ) {
      Throwable root = throwable;
      while( root != null && root.getCause() != null && root.getCause() != root ) {
         root = root.getCause();
      }
      return root;
   }

   public static String describe( Throwable throwable ) {
      StringWriter text = new StringWriter();
      PrintWriter out = new PrintWriter( text );
      throwable.printStackTrace( out );
      out.close();
      return text.toString();
   }

}
