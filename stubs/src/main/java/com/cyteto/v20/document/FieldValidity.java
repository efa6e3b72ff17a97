// Stand-in for the platform's validity of one field com.cyteto.v20.document.FieldValidity (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * One message of a check: the field it is about (null for the whole document), its level and its
 * message.
 */
public class FieldValidity {

   private final String field;
   private final byte level;
   private final Object comment;

   public FieldValidity( String field, byte level, Object comment ) {
      this.field = field;
      this.level = level;
      this.comment = comment;
   }

   /** The message as shown to a user (a text message as it is). */
   public LocalizeableObject getLocalizedComment() {
      if( comment instanceof LocalizeableObject ) {
         return (LocalizeableObject) comment;
      }
      return new LocalizedString( null, String.valueOf( comment ) );
   }
}
