// Stand-in for the platform's com.cyteto.v20.ajax.json.JSONException (the platform AJAX layer is not
// available here): a malformed JSON text or a missing or mistyped member.
package com.cyteto.v20.ajax.json;

public class JSONException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public JSONException( String message ) {
      super( message );
   }

}
