// Stand-in for the platform's facade com.cyteto.v20.BSM (the platform is not available here).
// Holds only the members the project calls.
package com.cyteto.v20;

public class BSM {

   private static volatile boolean timeTrackingActive = true;

   /**
    * Turns time tracking off (false) while its data is rebuilt, and on again (true).
    */
   public static void deactivateTimeTracking( boolean active ) {
      timeTrackingActive = active;
   }

   /**
    * Hands the files to the user as a download; the stand-in host copies them into the
    * application's "download" directory.
    */
   public static void download( com.cyteto.v20.application.Application application, java.io.File... files ) {
      java.io.File dir = new java.io.File( application.fullname( "download" ) );
      dir.mkdirs();
      for( java.io.File file : files ) {
         try {
            java.nio.file.Files.copy( file.toPath(), new java.io.File( dir, file.getName() ).toPath(),
                  java.nio.file.StandardCopyOption.REPLACE_EXISTING );
         }
         catch( java.io.IOException ex ) {
            application.log( ex );
         }
      }
   }

   /**
    * Puts a mail about the document into the internal mail box of the user (folder "INBOX") and
    * stores it; a mail that cannot be stored is logged.
    */
   public static void sendInternalMail( com.cyteto.v20.application.Application application,
      com.cyteto.v20.access.User user, String subject, String text, com.cyteto.v20.document.DocumentLink reference ) {
      com.cyteto.v20.mail.mail2.persistency.PersistentMail mail =
         com.cyteto.v20.mail.mail2.persistency.PersistentMail.createNew( application, (byte) 1, "INBOX" );
      mail.addRecipient( new com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient( application.getAccessManager(), user ) );
      mail.setSubject( subject );
      mail.setText( text );
      if( reference != null ) {
         mail.addReference( reference );
      }
      try {
         mail.save();
      } catch( com.cyteto.v20.datastore.DatastoreException ex ) {
         application.log( ex );
      }
   }

   /**
    * Deletes the document for good (no archive copy is kept).
    */
   public static void shredder( com.cyteto.v20.document.Document document )
      throws com.cyteto.v20.datastore.DatastoreException, com.cyteto.v20.application.ApplicationException {
      document.delete();
   }

   public static long getProperty( String name, long defaultValue ) {
      String value = System.getProperty( name );
      if( value == null ) {
         return defaultValue;
      }
      try {
         return Long.parseLong( value.trim() );
      } catch( NumberFormatException ex ) {
         return defaultValue;
      }
   }

   /**
    * The application's value list of that name, or null.
    */
   public static com.cyteto.v20.document.ValueList getCollection( com.cyteto.v20.application.Application application, String name ) {
      return application.getCollectionManager().getCollection( name );
   }

   /**
    * Offers the results of the stored query for selection; what the user picks goes to the
    * target. The selection dialog is the GUI's: nothing is picked here.
    */
   public static void selectFromQuery( com.cyteto.v20.gui.cgi.ServletApplication application, String queryName,
         com.cyteto.v20.locale.LocalizeableObject caption, com.cyteto.v20.gui.multiselect.IncludeTarget target ) {
   }

   /** The text of the key in the category, localized where shown. */
   public static com.cyteto.v20.locale.LocalizedString local( String category, String key ) {
      return new com.cyteto.v20.locale.LocalizedString( category, key );
   }

   /** The text of the key in the category with its parameters ($0, $1 ...), localized where shown. */
   public static com.cyteto.v20.locale.LocalizedString local( String category, String key, Object[] parameters ) {
      return new com.cyteto.v20.locale.LocalizedString( category, key, parameters );
   }

   public static com.cyteto.v20.locale.LocalizedString name( String key ) {
      return com.cyteto.v20.locale.Loc.name( key );
   }

   /**
    * Logs a fault the program cannot handle, with its cause.
    */
   public static void fatal( Exception ex, String message ) {
      org.apache.log4j.Logger.getLogger( "bsm" ).fatal( message, ex );
   }

   /**
    * The logger of that name; it writes through log4j's logger of the same name.
    */
   public static com.cyteto.v20.log.Logger getLogger( String name ) {
      return new Log4JLogger( org.apache.log4j.Logger.getLogger( name ) );
   }

   private static class Log4JLogger implements com.cyteto.v20.log.Logger {

      private final org.apache.log4j.Logger logger;

      Log4JLogger( org.apache.log4j.Logger logger ) {
         this.logger = logger;
      }

      public void error( String message ) {
         logger.error( message );
      }

      public void error( String message, Throwable ex ) {
         logger.error( message, ex );
      }

      public void warn( String message ) {
         logger.warn( message );
      }

      public void fatal( String message ) {
         logger.fatal( message );
      }

      public void fatal( String message, Throwable ex ) {
         logger.fatal( message, ex );
      }

      public void debug( String message ) {
         logger.debug( message );
      }

      public void info( String message ) {
         logger.info( message );
      }

      public void info( String message, Throwable ex ) {
         logger.info( message, ex );
      }

      public void log( String message ) {
         logger.info( message );
      }

      public void log( org.apache.log4j.Priority priority, String message, Throwable ex ) {
         logger.log( priority, message, ex );
      }

      public void setLevel( String category, org.apache.log4j.Level level ) {
         org.apache.log4j.Logger.getLogger( category ).setLevel( level );
      }

      public boolean isDebugEnabled() {
         return logger.isDebugEnabled();
      }

      public boolean isLogLevelEnabled( org.apache.log4j.Priority priority ) {
         return logger.isEnabledFor( priority );
      }
   }

   /** The answers a question to the user offers. */
   public enum Answer { YES, NO, CANCEL, OK }

   /**
    * Asks the user the question with the answers offered (the first is the confirming one) and
    * hands the answer given to the listener; the host shows it as a dialog.
    */
   public static void answer( com.cyteto.v20.application.Application application,
      com.cyteto.v20.locale.LocalizedString question, final com.cyteto.v20.gui.dialog.AnswerListener listener,
      final Answer[] answers ) {
      com.cyteto.v20.action.SimpleCallback first = new com.cyteto.v20.action.SimpleCallback() {
         public void callback( String value ) {
            listener.afterAnswer( answers[0] );
         }
      };
      com.cyteto.v20.action.SimpleCallback other = new com.cyteto.v20.action.SimpleCallback() {
         public void callback( String value ) {
            for( Answer answer : answers ) {
               if( answer.name().equalsIgnoreCase( value ) ) {
                  listener.afterAnswer( answer );
                  return;
               }
            }
            listener.afterAnswer( answers[answers.length - 1] );
         }
      };
      application.showDialog( com.cyteto.v20.gui.ViewDialog.pleaseConfirm( question.toString( application ),
         answers[0].name(), answers[answers.length - 1].name(), first, other ) );
   }

   /**
    * Asks the user to enter a value and hands it to the listener; the host shows it as an input dialog.
    */
   public static void input( com.cyteto.v20.application.Application application,
      com.cyteto.v20.locale.LocalizedString question, final com.cyteto.v20.gui.dialog.InputListener listener ) {
      application.showDialog( com.cyteto.v20.gui.ViewDialog.input( question.toString( application ),
         new com.cyteto.v20.action.SimpleCallback() {
            public void callback( String value ) {
               listener.afterInput( new com.cyteto.v20.document.Value( value ) );
            }
         } ) );
   }

   /**
    * The mail server configured for the application: the host has none (mails go to the out box
    * of its mail service), so null.
    */
   public static com.cyteto.v20.mail.mail2.SmtpServer getDefaultSmtpServer( com.cyteto.v20.application.Application application ) {
      return null;
   }

   /**
    * Logs a fault the program cannot handle.
    */
   public static void fatal( String message ) {
      org.apache.log4j.Logger.getLogger( "bsm" ).fatal( message );
   }

   /**
    * The color of a hex code such as "#33648a".
    */
   public static java.awt.Color color( String hex ) {
      return java.awt.Color.decode( hex );
   }

}
