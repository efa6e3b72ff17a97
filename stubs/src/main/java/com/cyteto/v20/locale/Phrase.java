// Stand-in for the platform's message phrases com.cyteto.v20.locale.Phrase (the platform is not
// available here). Holds only the members the project calls.
package com.cyteto.v20.locale;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Ready-made messages about things: "$0 must not be empty", "$0 not found" ... where $0 is the
 * shown name of the thing.
 */
public class Phrase extends LocalizedString {

   private Phrase( String text, Object... parameters ) {
      super( "Phrase", text, parameters );
   }

   private Phrase( Object[] parameters, String category, String text ) {
      super( category, text, parameters );
   }

   /**
    * A name of the category as a phrase part.
    */
   static Phrase named( String category, String key ) {
      return new Phrase( new Object[0], category, key );
   }

   private static String join( Collection<?> parts, String separator, String last ) {
      StringBuffer text = new StringBuffer();
      int i = 0;
      for( Iterator<?> p = parts.iterator(); p.hasNext(); i++ ) {
         Object part = p.next();
         if( i > 0 ) {
            text.append( p.hasNext() ? separator : last );
         }
         text.append( part );
      }
      return text.toString();
   }

   /**
    * The things listed: "A, B and C".
    */
   public static Phrase and( LocalizeableObject... parts ) {
      return new Phrase( join( java.util.Arrays.asList( parts ), ", ", " and " ) );
   }

   public static Phrase and( List<Phrase> parts ) {
      return new Phrase( join( parts, ", ", " and " ) );
   }

   /**
    * The parts joined by the separator, with the last separator before the last part.
    */
   public static Phrase chain( String separator, String lastSeparator, Collection<LocalizeableObject> parts ) {
      return new Phrase( join( parts, separator, lastSeparator ) );
   }

   /**
    * "$0 exists already. Overwrite?" for the count of things.
    */
   public static Phrase existsOverwrite( int count, LocalizeableObject thing ) {
      return new Phrase( count == 1 ? "$0 exists already. Overwrite?" : "$1 $0 exist already. Overwrite?", thing, count );
   }

   /**
    * "$0 is less than $1".
    */
   public static Phrase lessThan( Object thing, Object limit ) {
      return new Phrase( "$0 is less than $1", thing, limit );
   }

   public static Phrase add( Object thing ) {
      return new Phrase( "Add $0", thing );
   }

   public static Phrase resultOf( Object thing ) {
      return new Phrase( "Result of $0", thing );
   }

   public static Phrase wasSuccesful( Object thing ) {
      return new Phrase( "$0 was successful", thing );
   }

   public static Phrase errorWhile( Object thing ) {
      return new Phrase( "Error while $0", thing );
   }

   public static Phrase cannotSave( Object thing ) {
      return new Phrase( "$0 cannot be saved", thing );
   }

   /**
    * The message with its reason after it.
    */
   public static Phrase reason( Object message, Object reason ) {
      return new Phrase( "$0 $1", message, reason );
   }

   /**
    * "$0 for $1".
    */
   public static Phrase forStatement( Object thing, Object whom ) {
      return new Phrase( "$0 for $1", thing, whom );
   }

   public static Phrase alreadyExists( Object thing ) {
      return new Phrase( "$0 already exists", thing );
   }

   public static Phrase change( Object thing ) {
      return new Phrase( "Change $0", thing );
   }

   public static Phrase create( Object thing ) {
      return new Phrase( "Create $0", thing );
   }

   public static Phrase delete( Object thing ) {
      return new Phrase( "Delete $0", thing );
   }

   public static Phrase errorWhilePerforming( Object thing ) {
      return new Phrase( "Error while performing $0", thing );
   }

   public static Phrase isAvailable( Object thing ) {
      return new Phrase( "$0 is available", thing );
   }

   public static Phrase mustBe( Object thing ) {
      return new Phrase( "$0 must be set", thing );
   }

   public static Phrase mustBeEnabled( Object thing ) {
      return new Phrase( "$0 must be enabled", thing );
   }

   /**
    * "$0 must not be empty" for the count of things (2 or more: "... must not be empty").
    */
   public static Phrase mustNotBeEmpty( int count, Object things ) {
      return new Phrase( "$0 must not be empty", things );
   }

   public static Phrase mustNotBeEmpty( Object thing ) {
      return new Phrase( "$0 must not be empty", thing );
   }

   public static Phrase noAccessTo( Object thing ) {
      return new Phrase( "No access to $0", thing );
   }

   /**
    * "Only $1 allowed" for the count of things allowed.
    */
   public static Phrase onlyAllowed( int count, Object things ) {
      return new Phrase( count == 0 ? "Nothing allowed" : "Only $0 allowed", things );
   }

   public static Phrase notAllowed( Object thing ) {
      return new Phrase( "$0 is not allowed", thing );
   }

   public static Phrase notAvailable( Object thing ) {
      return new Phrase( "$0 is not available", thing );
   }

   public static Phrase notFound( Object thing ) {
      return new Phrase( "$0 not found", thing );
   }

   public static Phrase notSupported( Object thing ) {
      return new Phrase( "$0 is not supported", thing );
   }

   public static Phrase pleaseEnter( Object thing ) {
      return new Phrase( "Please enter $0", thing );
   }

   public static Phrase pleasePerform( Object thing ) {
      return new Phrase( "Please perform $0", thing );
   }

   public static Phrase pleaseSelect( Object thing ) {
      return new Phrase( "Please select $0", thing );
   }

   public static Phrase select( Object thing ) {
      return new Phrase( "Select $0", thing );
   }

   public static Phrase show( Object thing ) {
      return new Phrase( "Show $0", thing );
   }

   public static Phrase showAll( Object thing ) {
      return new Phrase( "Show all $0", thing );
   }

   public static Phrase start( Object thing ) {
      return new Phrase( "Start $0", thing );
   }

   public static Phrase stop( Object thing ) {
      return new Phrase( "Stop $0", thing );
   }

   public static Phrase wasCreated( Object thing ) {
      return new Phrase( "$0 was created", thing );
   }

   public static Phrase wasSaved( Object thing ) {
      return new Phrase( "$0 was saved", thing );
   }

   public static Phrase wasDeleted( Object thing ) {
      return new Phrase( "$0 was deleted", thing );
   }

   public static Phrase wasDeleted( int count, Object things ) {
      return new Phrase( count == 1 ? "$0 was deleted" : "$0 were deleted", things );
   }

   public static Phrase deleteNow( Object thing ) {
      return new Phrase( "Delete $0 now", thing );
   }

   public static Phrase clickHere( Object thing ) {
      return new Phrase( "click here to $0", thing );
   }

   public static Phrase preconditionForThisIsThat( Object thing, Object precondition ) {
      return new Phrase( "Precondition for $0: $1", thing, precondition );
   }

   public static Phrase wasRenamed( Object thing ) {
      return new Phrase( "$0 was renamed", thing );
   }

   public static Phrase wrong( Object thing, Object expected, Object found ) {
      return new Phrase( "$0 is wrong: $1 expected, $2 found", thing, expected, found );
   }

   public static Phrase wrongDateSpanOrder( Object thing ) {
      return new Phrase( "The end of $0 lies before its begin", thing );
   }

   /**
    * "$0 cannot be changed: $1".
    */
   public static Phrase cannotChangeReason( Object thing, Object reason ) {
      return new Phrase( "$0 cannot be changed: $1", thing, reason );
   }

   public static Phrase belongsTo( Object first, Object second ) {
      return new Phrase( "$0 belongs to $1", first, second );
   }

   public static Phrase of( Object first, Object second ) {
      return new Phrase( "$0 of $1", first, second );
   }

   public static Phrase or( Object first, Object second ) {
      return new Phrase( "$0 or $1", first, second );
   }

}
