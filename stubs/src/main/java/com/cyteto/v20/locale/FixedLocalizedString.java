// Stand-in for the platform's com.cyteto.v20.locale.FixedLocalizedString (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

/**
 * A localized string that does not change: append and prepend return a changed copy, so a
 * shared constant stays as it is (LocalizedString.fixed()).
 */
public class FixedLocalizedString extends LocalizedString {

   private static final long serialVersionUID = 1L;

   FixedLocalizedString( LocalizedString source ) {
      super( source );
   }

   @Override
   public LocalizedString append( String separator, Object text ) {
      return new LocalizedString( this ).append( separator, text );
   }

   @Override
   public LocalizedString prepend( String separator, Object text ) {
      return new LocalizedString( this ).prepend( separator, text );
   }

}
