package de.norvovex.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/** The server run with its daemons schedules the cleanup and the escalation of tickets by their settings. */
class DaemonsTest {

   @Test
   void theDaemonsRunOnTheStoredDocuments() throws Exception {
      // the daemons append while the test reads it
      final List<String> log = java.util.Collections.synchronizedList( new ArrayList<String>() );
      AppenderSkeleton appender = new AppenderSkeleton() {
         protected synchronized void append( LoggingEvent event ) {
            log.add( event.getLevel() + " " + event.getMessage() );
         }
         public void close() {
         }
         public boolean requiresLayout() {
            return false;
         }
      };
      Logger.getLogger( "cleanup" ).addAppender( appender );
      System.setProperty( "bsm.daemon.CleanupDaemon", "* * * * * ?" );
      System.setProperty( "bsm.daemon.EscalationDaemon", "* * * * * ?" );
      ProjectileRunner runner = TestServer.runner();
      runner.setRunDaemons( true );
      try {
         runner.startServer();
         Document ticket = TestServer.stored( Server.getServer(), "Ticket", "T1", "Status", "01", "Severity", "3" );
         for( int i = 0; i < 100 && ( Server.getServer().load( ticket.createDocumentLink() ).getValue( "LastDateChecked" ).isNull()
               || !log.toString().contains( "done step 13" ) ); i++ ) {
            Thread.sleep( 100 );
         }
         assertFalse( Server.getServer().load( ticket.createDocumentLink() ).getValue( "LastDateChecked" ).isNull() );
         assertEquals( true, log.toString().contains( "done step 13" ) );
         assertEquals( false, log.toString().contains( Level.ERROR.toString() ), log.toString() );
      } finally {
         runner.stopServer();
         Logger.getLogger( "cleanup" ).removeAppender( appender );
         System.clearProperty( "bsm.daemon.CleanupDaemon" );
         System.clearProperty( "bsm.daemon.EscalationDaemon" );
      }
   }

}
