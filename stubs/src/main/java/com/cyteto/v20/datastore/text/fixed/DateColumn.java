// Stand-in for the platform's com.cyteto.v20.datastore.text.fixed.DateColumn (the platform is not
// available here): a column writing the field's date in the date format (java.text.SimpleDateFormat).
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.document.Value;

public class DateColumn extends AbstractColumn {

   private final String dateFormat;

   public DateColumn( String field, String pattern, String dateFormat ) {
      super( field, pattern );
      this.dateFormat = dateFormat;
   }

   public String formatImpl( Value value ) {
      return new java.text.SimpleDateFormat( dateFormat ).format( value.dateValue().getTime() );
   }

}
