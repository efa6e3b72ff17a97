// Stand-in for the platform's captions com.cyteto.v20.locale.Captions (the platform is not
// available here): the captions of a category in a language. The stand-in keeps no translations,
// so every language shows the key itself, but for the names of the weekdays.
package com.cyteto.v20.locale;

import com.cyteto.v20.application.components.ServerComponent;

public class Captions implements ServerComponent {

   private static final Captions INSTANCE = new Captions();

   /** The category Loc.name looks names up in. */
   public static String NAMES_CATEGORY = "Document";

   public Captions() {
   }

   /** The captions of the server. */
   public static Captions getInstance() {
      return INSTANCE;
   }

   /**
    * The keys whose caption in the language is the text, by category (key of the caption). As the
    * stand-in keeps no translations of the countries and languages its callers retranslate, no
    * caption differs from its key: the map is empty.
    */
   public java.util.Map<String, String> retranslate( String language, String text ) {
      return new java.util.HashMap<String, String>();
   }

   public void reload() {
   }

   /**
    * Whether captions of the language are installed; the stand-in keeps none.
    */
   public boolean hasLanguage( String language ) {
      return false;
   }

   /**
    * The caption of the key in the category for the language: the day of the week (1 Sunday to 7
    * Saturday) of Value.Weekday named as the dates are written (default locale), else the key.
    */
   public String get( String category, String key, String language ) {
      if( "Value.Weekday".equals( category ) && key != null && key.matches( "[1-7]" ) ) {
         return java.text.DateFormatSymbols.getInstance().getWeekdays()[Integer.parseInt( key )];
      }
      return key;
   }

   /**
    * The languages captions are kept in; the stand-in keeps no translations, so only the default
    * language (the flag, which the platform uses to add its own languages, changes nothing).
    */
   public java.util.List<String> getLanguages( boolean withPlatformLanguages ) {
      return java.util.Collections.singletonList( java.util.Locale.getDefault().getLanguage() );
   }

}
