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
    * Sets the field of the document to the text the web GUI sent, read by the field's type: a link
    * as written by DocumentLink.toString, a date or time by the formats, numbers and flags as
    * written; an empty text empties the field.
    */
   public static void setValue( String text, String field, Document document, java.text.SimpleDateFormat dateTimeFormat,
      java.text.SimpleDateFormat dateFormat ) throws com.cyteto.v20.document.MalformedDocumentLinkException, java.text.ParseException {
      byte type = document.getType( field );
      if( text == null || text.length() == 0 ) {
         document.setValue( field, new com.cyteto.v20.document.Value( type ) );
         return;
      }
      switch( type ) {
         case com.cyteto.v20.document.Value.TYPE_DOCUMENT_LINK:
            document.setValue( field, new com.cyteto.v20.document.Value( new com.cyteto.v20.document.DocumentLink( text ) ) );
            break;
         case com.cyteto.v20.document.Value.TYPE_DATE:
            document.setValue( field, new com.cyteto.v20.document.Value( dateFormat.parse( text ) ) );
            break;
         case com.cyteto.v20.document.Value.TYPE_DATETIME:
            document.setValue( field, new com.cyteto.v20.document.Value( dateTimeFormat.parse( text ), type ) );
            break;
         case com.cyteto.v20.document.Value.TYPE_INT:
            document.setValue( field, new com.cyteto.v20.document.Value( Long.parseLong( text.trim() ) ) );
            break;
         case com.cyteto.v20.document.Value.TYPE_DOUBLE:
            document.setValue( field, new com.cyteto.v20.document.Value( Double.parseDouble( text.trim().replace( ',', '.' ) ) ) );
            break;
         case com.cyteto.v20.document.Value.TYPE_BOOLEAN:
            document.setValue( field, new com.cyteto.v20.document.Value( Boolean.parseBoolean( text.trim() ) ) );
            break;
         default:
            document.setValue( field, new com.cyteto.v20.document.Value( text ) );
      }
   }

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
