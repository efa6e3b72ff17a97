// Stand-in for the platform's value comparisons com.cyteto.v20.common.Comparator (the platform is
// not available here).
package com.cyteto.v20.common;

import com.cyteto.v20.document.Value;

/**
 * The ways a value can be compared with a given one, in queries and value based formats.
 */
public class Comparator {

   private Comparator() {
   }

   public enum Type {
      Equal, NotEqual, LessOrEqual, GreaterOrEqual, ContainsText, ContainsElement, StartsWith, LinksTo;

      /**
       * Whether the actual value compares so with the given one: texts are compared ignoring
       * case, lists contain the element, a link links to the given document link.
       */
      public boolean matches( Value actual, Value given ) {
         if( actual == null || given == null ) {
            return false;
         }
         String a = actual.stringValue() == null ? "" : actual.stringValue();
         String g = given.stringValue() == null ? "" : given.stringValue();
         switch( this ) {
            case Equal:
            case LinksTo:
               return actual.equals( given ) || a.equals( g ) && !(actual.isNull() ^ given.isNull());
            case NotEqual:
               return !Equal.matches( actual, given );
            case LessOrEqual:
               return !actual.isNull() && actual.compareTo( given ) <= 0;
            case GreaterOrEqual:
               return !actual.isNull() && actual.compareTo( given ) >= 0;
            case ContainsText:
               return a.toLowerCase().contains( g.toLowerCase() );
            case ContainsElement:
               return actual.getType() == Value.TYPE_COLLECTION && actual.collectionValue().contains( given );
            case StartsWith:
               return a.toLowerCase().startsWith( g.toLowerCase() );
            default:
               return false;
         }
      }

   }

}
