// Stand-in for the platform's com.cyteto.v20.ajax.JsonUtils (the platform AJAX layer is not available
// here): JSON forms of document data for the web GUI. Holds only the members the project calls.
package com.cyteto.v20.ajax;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;

import java.util.Iterator;

public class JsonUtils {

   /**
    * The errors of the document's validity: one object per invalid field ("field", "level"), then the
    * messages ("message") if there are any; null if the document has no validity.
    */
   public static JSONArray getValidity( Document document, boolean unused ) {
      DocumentValidity validity = document.getValidity();
      if( validity == null ) {
         return null;
      }
      JSONArray errors = new JSONArray();
      for( Iterator<String> fields = validity.invalidFields(); fields.hasNext(); ) {
         errors.put( new JSONObject().put( "field", fields.next() ).put( "level", (int) validity.getValidity() ) );
      }
      String comment = validity.getComment();
      if( comment != null && comment.length() > 0 ) {
         errors.put( new JSONObject().put( "message", comment ) );
      }
      return errors;
   }

}
