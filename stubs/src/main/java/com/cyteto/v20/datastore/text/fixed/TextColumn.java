// Stand-in for the platform's com.cyteto.v20.datastore.text.fixed.TextColumn (the platform is not
// available here): a column writing the field's text.
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.document.Value;

public class TextColumn extends AbstractColumn {

   public TextColumn( String field, String pattern ) {
      super( field, pattern );
   }

   protected String formatImpl( Value value ) {
      return value == null || value.isNull() ? "" : value.stringValue();
   }

}
