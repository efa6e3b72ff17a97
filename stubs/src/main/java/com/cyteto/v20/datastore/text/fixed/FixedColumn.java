// Stand-in for the platform's com.cyteto.v20.datastore.text.fixed.FixedColumn (the platform is not
// available here): a column that always writes the same text, whatever the field holds.
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.document.Value;

public class FixedColumn extends AbstractColumn {

   private final String text;

   public FixedColumn( String field, String text ) {
      super( field, null );
      this.text = text;
   }

   protected String formatImpl( Value value ) {
      return text;
   }

}
