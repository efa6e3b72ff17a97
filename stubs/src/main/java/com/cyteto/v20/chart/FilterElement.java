// Stand-in for the platform's chart framework (not in this repository): one condition of a chart
// input filter: a document field compared with a chart parameter (or a fixed value), optionally
// joined with further conditions.
package com.cyteto.v20.chart;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FilterElement {

   /** Comparison operators. */
   public static final byte EQUAL = 0;
   public static final byte NOT_EQUAL = 1;
   public static final byte LESS = 2;
   public static final byte LESS_EQUAL = 3;
   public static final byte GREATER = 4;
   public static final byte GREATER_EQUAL = 5;
   /** The field value is one of the selected parameter values (no selection: no restriction). */
   public static final byte IN_SELECTION = 9;
   /** Only the joined conditions count. */
   public static final byte NONE = -1;

   /** Ways to join the joined conditions. */
   public static final byte AND = 0;
   public static final byte OR = 1;

   private final String field;
   private final String parameter;
   private final Value value;
   private final byte operator;
   private final byte join;
   private final boolean flag;
   private final List<FilterElement> joined = new ArrayList<>();

   public FilterElement( String field, String parameter, byte operator ) {
      this( field, parameter, null, operator, AND, false );
   }

   public FilterElement( String field, String parameter, byte operator, boolean flag ) {
      this( field, parameter, null, operator, AND, flag );
   }

   public FilterElement( String field, String parameter, byte operator, byte join, FilterElement next ) {
      this( field, parameter, null, operator, join, false );
      if( next != null ) {
         joined.add( next );
      }
   }

   public FilterElement( String field, Value value, byte operator, byte join ) {
      this( field, null, value, operator, join, false );
   }

   public FilterElement( String field, Value value, byte operator, byte join, Vector elements ) {
      this( field, null, value, operator, join, false );
      if( elements != null ) {
         for( Object element : elements ) {
            joined.add( (FilterElement)element );
         }
      }
   }

   private FilterElement( String field, String parameter, Value value, byte operator, byte join, boolean flag ) {
      this.field = field;
      this.parameter = parameter;
      this.value = value;
      this.operator = operator;
      this.join = join;
      this.flag = flag;
   }

   /** Whether the document passes this condition and its joined ones, for the given chart parameters. */
   public boolean accepts( Document document, Document parameters ) {
      boolean own = operator == NONE || field == null || field.isEmpty() ? true : test( document, parameters );
      if( joined.isEmpty() ) {
         return own;
      }
      if( join == OR ) {
         boolean any = operator != NONE && field != null && !field.isEmpty() && own;
         for( FilterElement element : joined ) {
            any = any || element.accepts( document, parameters );
         }
         return any;
      }
      boolean all = own;
      for( FilterElement element : joined ) {
         all = all && element.accepts( document, parameters );
      }
      return all;
   }

   private boolean test( Document document, Document parameters ) {
      Value given = value;
      if( given == null && parameter != null && parameters != null && parameters.hasValue( parameter ) ) {
         given = parameters.getValue( parameter );
      }
      // No parameter value: the condition does not restrict.
      if( given == null || given.isNull() ) {
         return true;
      }
      Value own = document.getValue( field );
      if( given.getType() == Value.TYPE_COLLECTION ) {
         ValueList selection = given.collectionValue();
         if( selection.isEmpty() ) {
            return true;
         }
         boolean found = false;
         for( Object selected : selection ) {
            found = found || compare( own, (Value)selected, EQUAL );
         }
         return operator == NOT_EQUAL ? !found : found;
      }
      return compare( own, given, operator == IN_SELECTION ? EQUAL : operator );
   }

   private static boolean compare( Value own, Value given, byte operator ) {
      if( own == null ) {
         own = new Value( given.getType() );
      }
      if( operator == EQUAL ) {
         return own.equals( given );
      }
      if( operator == NOT_EQUAL ) {
         return !own.equals( given );
      }
      int c = own.compareTo( given );
      switch( operator ) {
         case LESS: return c < 0;
         case LESS_EQUAL: return c <= 0;
         case GREATER: return c > 0;
         case GREATER_EQUAL: return c >= 0;
         default: return own.equals( given );
      }
   }
}
