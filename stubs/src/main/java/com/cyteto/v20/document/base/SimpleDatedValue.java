// Stand-in for the platform's value with a date com.cyteto.v20.document.base.SimpleDatedValue (the
// platform is not available here).
package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Value;

import java.util.Date;

public class SimpleDatedValue implements DatedValue {

   private final Value value;
   private final Date date;

   public SimpleDatedValue( Value value, Date date ) {
      this.value = value;
      this.date = date == null ? null : new Date( date.getTime() );
   }

   public Value getValue() {
      return value;
   }

   public Date getDate() {
      return date == null ? null : new Date( date.getTime() );
   }

   public boolean isNull() {
      return value == null || value.isNull();
   }

   public double doubleValue() {
      return value == null ? 0 : value.doubleValue();
   }

}
