// Stand-in for the platform's string list com.cyteto.bsmcommons.StringList (the platform is not
// available here): the same list as com.cyteto.v20.util.StringList under its other name.
package com.cyteto.bsmcommons;

public class StringList extends com.cyteto.v20.util.StringList {

   public StringList( String separator ) {
      super( separator );
   }

   public StringList( java.util.Collection<?> items, String separator ) {
      super( items, separator );
   }

}
