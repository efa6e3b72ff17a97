// Stand-in for the platform's factory of translatable texts com.cyteto.v20.locale.Loc (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

/**
 * Makes localized strings of the usual categories.
 */
public class Loc {

   private Loc() {
   }

   /**
    * The name of a thing, e.g. a document type or field.
    */
   public static Phrase name( String key ) {
      return Phrase.named( "Name", key );
   }

   /**
    * The name of a thing in the form for the given count (2 is the plural).
    */
   public static LocalizedString name( int count, String key ) {
      return new LocalizedString( count == 1 ? "Name" : "Names", key );
   }

   /**
    * A text of the system category.
    */
   public static LocalizedString system( String key ) {
      return new LocalizedString( "System", key );
   }

   /**
    * A text of the system category; the parameters stand for $0, $1 ...
    */
   public static LocalizedString system( String text, Object... parameters ) {
      return new LocalizedString( "System", text, parameters );
   }

   /**
    * A text shown as it is, in every language.
    */
   public static LocalizedString untranslated( String text ) {
      return new LocalizedString( null, text );
   }

   /**
    * A number or other value shown as it is.
    */
   public static LocalizedString untranslated( Object value ) {
      return untranslated( String.valueOf( value ) );
   }

   /**
    * The text put before the value (e.g. an indent before a name).
    */
   public static LocalizedString prepend( String text, Object value ) {
      return untranslated( text + value );
   }

   /**
    * A text of the given category.
    */
   public static LocalizedString local( String category, String key ) {
      return new LocalizedString( category, key );
   }

   /**
    * A text of the given category with its parameters ($0, $1 ...).
    */
   public static LocalizedString local( String category, String key, Object... parameters ) {
      return new LocalizedString( category, key, parameters );
   }

   /**
    * A phrase of the application with its parameters ($0, $1 ...).
    */
   public static LocalizedString phrase( String text, Object[] parameters ) {
      return new LocalizedString( "Phrase", text, parameters );
   }

   public static LocalizedString error( String text, Object... parameters ) {
      return new LocalizedString( "Error", text, parameters );
   }

   public static LocalizedString toolip( String key ) {
      return new LocalizedString( "Tooltip", key );
   }

   public static LocalizedString menu( String key ) {
      return new LocalizedString( "Menu", key );
   }

   public static LocalizedString access( String key ) {
      return new LocalizedString( "Access", key );
   }

   public static LocalizedString property( String key ) {
      return new LocalizedString( "Property", key );
   }

}
