// Stand-in for the platform's translatable text com.cyteto.v20.locale.LocalizedString (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Application;

import java.io.Serializable;

/**
 * A text in its original language, with the category its translations are kept under. The
 * placeholders $0, $1 ... stand for the parameters; further texts can be put after or before it.
 * The stand-in has no translations, so every language shows the original text (a weekday of
 * Value.Weekday its name, see Captions.get).
 */
public class LocalizedString implements LocalizeableObject, LocalizeableChain, Serializable {

   private final String category;
   private final String text;
   private final Object[] parameters;
   private String before = "";
   private String after = "";
   private boolean capital;

   public LocalizedString( String category, String text, Object... parameters ) {
      this.category = category;
      this.text = text;
      this.parameters = parameters;
   }

   /**
    * The text as given, without parameters put in.
    */
   public String getMessage() {
      return text;
   }

   public String getCategory() {
      return category;
   }

   /**
    * Puts the separator and the text after this one; returns this.
    */
   public LocalizedString append( String separator, Object text ) {
      after = after + separator + text;
      return this;
   }

   public LocalizedString append( Object text ) {
      return append( "", text );
   }

   public boolean isEmpty() {
      return before.isEmpty() && after.isEmpty() && ( text == null || text.isEmpty() );
   }

   /**
    * A copy that append and prepend leave unchanged (they return a changed copy instead), for
    * strings shared as constants.
    */
   public FixedLocalizedString fixed() {
      return new FixedLocalizedString( this );
   }

   /**
    * A chain without text yet, for texts to be appended to it.
    */
   public static LocalizeableChain empty() {
      return new LocalizedString( null, "" );
   }

   public LocalizedString( LocalizedString source ) {
      this( source.category, source.text, source.parameters );
      before = source.before;
      after = source.after;
   }

   /**
    * Puts the text and the separator before this one; returns this.
    */
   public LocalizedString prepend( String separator, Object text ) {
      before = text + separator + before;
      return this;
   }

   public LocalizedString prepend( Object text ) {
      return prepend( "", text );
   }

   /**
    * The text with its first letter in upper case; returns this.
    */
   public LocalizedString capital() {
      capital = true;
      return this;
   }

   public String getCaptionCategory() {
      return category;
   }

   /**
    * The text (its caption, see Captions.get) with the parameters put in, without what was put
    * before or after it.
    */
   public String toStringThis( Application application ) {
      String result = Captions.getInstance().get( category, text, null );
      for( int i = parameters.length - 1; i >= 0; i-- ) {
         result = result.replace( "$" + i, String.valueOf( parameters[i] ) );
      }
      return result;
   }

   /** The text alone in the language (the texts here are not translated). */
   public String toStringThis( String language ) {
      return toStringThis( (Application) null );
   }

   /**
    * The text as shown in the application's language.
    */
   public String toString( Application application ) {
      return toString();
   }

   /**
    * The text as the translator shows it.
    */
   public String toString( Translator translator ) {
      return toString();
   }

   /**
    * The text as shown in the given language.
    */
   public String toString( String language ) {
      return toString();
   }

   /**
    * The text with the parameters put in.
    */
   public String toString() {
      String result = before + toStringThis( (Application) null ) + after;
      if( capital && result.length() > 0 ) {
         result = Character.toUpperCase( result.charAt( 0 ) ) + result.substring( 1 );
      }
      return result;
   }

}
