// Stand-in for the platform's key figure framework (not in this repository): a key figure value
// with the time it was computed; results of part documents or earlier periods are added to it.
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;

import java.util.Date;

public class BasicResult implements Result {

   private final ResultId id;
   private Value value;
   private Date date;
   private ResultType type;

   public BasicResult( ResultId id, SimpleDatedValue value ) {
      this( id, value, null );
   }

   /** A result of the type (ResultType.Error for a failed computation, which has no value). */
   public BasicResult( ResultId id, SimpleDatedValue value, ResultType type ) {
      this.id = id;
      this.value = value == null ? null : value.getValue();
      this.date = value == null ? new Date() : value.getDate();
      this.type = type;
   }

   public ResultId getId() {
      return id;
   }

   public ResultType getType() {
      return type;
   }

   public DatedValue getValue() {
      return new SimpleDatedValue( value == null ? new Value( Value.TYPE_DOUBLE ) : value, date );
   }

   /**
    * Adds the other result's number to this one (nothing for null); an error result makes this
    * one an error too.
    */
   public void add( Result other ) {
      if( !( other instanceof BasicResult ) ) {
         return;
      }
      BasicResult result = (BasicResult)other;
      if( result.type == ResultType.Error ) {
         type = ResultType.Error;
         return;
      }
      if( result.value == null || result.value.isNull() ) {
         return;
      }
      double sum = ( value == null || value.isNull() ? 0.0 : value.doubleValue() ) + result.value.doubleValue();
      value = new Value( sum );
      if( result.date != null && ( date == null || result.date.before( date ) ) ) {
         date = result.date;
      }
   }

   public void add( BasicResult other ) {
      add( (Result)other );
   }
}
