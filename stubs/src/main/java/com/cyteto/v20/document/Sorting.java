// Stand-in for the platform's document order com.cyteto.v20.document.Sorting (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An order of documents by fields, each ascending or descending; texts compare case-sensitively
 * or not, and empty values come first or last.
 */
public class Sorting {

   private final List<String> fields = new ArrayList<String>();
   private final List<Boolean> ascending = new ArrayList<Boolean>();
   private boolean caseSensitive = true;
   private boolean nullsFirst = true;

   public Sorting( Application application ) {
   }

   /** An order by no field yet, case-sensitive, empty values first. */
   public Sorting() {
   }

   public Sorting( boolean caseSensitive, boolean nullsFirst ) {
      this.caseSensitive = caseSensitive;
      this.nullsFirst = nullsFirst;
   }

   public Sorting( Application application, boolean caseSensitive, boolean nullsFirst ) {
      this( caseSensitive, nullsFirst );
   }

   public void sort( String field, boolean ascend ) {
      fields.add( field );
      ascending.add( Boolean.valueOf( ascend ) );
   }

   public void setNullsFirst( boolean nullsFirst ) {
      this.nullsFirst = nullsFirst;
   }

   /**
    * Compares documents by the sort fields in turn; values (e.g. the entries of a value list)
    * are compared themselves, links by the documents linked.
    */
   @SuppressWarnings( "rawtypes" )
   public Comparator getComparator( Application application ) {
      return new Comparator<Object>() {
         public int compare( Object x, Object y ) {
            if( x instanceof Value && y instanceof Value ) {
               if( fields.isEmpty() || ( (Value) x ).getType() != Value.TYPE_DOCUMENT_LINK ) {
                  return compareValues( (Value) x, (Value) y );
               }
               // a list of links sorts by the fields of the documents linked
               x = ( (Value) x ).documentLinkValue().checkDocument();
               y = ( (Value) y ).documentLinkValue().checkDocument();
            }
            Document a = (Document) x;
            Document b = (Document) y;
            for( int i = 0; i < fields.size(); i++ ) {
               int c = compareValues( a.getValue( fields.get( i ) ), b.getValue( fields.get( i ) ) );
               if( c != 0 ) {
                  return ascending.get( i ).booleanValue() ? c : -c;
               }
            }
            return 0;
         }
      };
   }

   int compareValues( Value a, Value b ) {
      if( a.isNull() || b.isNull() ) {
         if( a.isNull() && b.isNull() ) {
            return 0;
         }
         return a.isNull() == nullsFirst ? -1 : 1;
      }
      if( !caseSensitive && a.getObject() instanceof String && b.getObject() instanceof String ) {
         return a.stringValue().compareToIgnoreCase( b.stringValue() );
      }
      return a.compareTo( b );
   }

}
