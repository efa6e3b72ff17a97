package de.norvovex.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.config.ProjectileSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ProjectileDelegationManagerTest {

   private static DocumentLink employee( String key ) {
      return new DocumentLink( "Default", "Employee", new Value( key ) );
   }

   /**
    * A delegation stored for a period gives the delegator its delegates on the days of the period
    * and tells them by mail; deleting it ends that and tells them again.
    */
   @Test
   void aStoredDelegationAppliesInItsPeriodUntilItIsDeleted() throws Exception {
      ApplicationPath.setApplicationPath( Files.createTempDirectory( "delegation" ).toFile().getAbsolutePath() );
      System.setProperty( Server.COMPONENTS_PROPERTY, "de.norvovex.money.CurrencyManagerTest$NoComponents" );
      try {
         Server.startServer();
         final Server server = Server.getServer();
         final User anna = new User( 11, server.getClientId(), "anna" );
         final User ben = new User( 12, server.getClientId(), "ben" );
         final User cleo = new User( 13, server.getClientId(), "cleo" );
         for( User user : new User[] { anna, ben, cleo } ) {
            server.getAccessManager().addUser( user );
         }
         DirectoryService directory = new DirectoryService() {
            public User getUser( String clientId, Object userObject ) {
               String key = ( (DocumentLink) userObject ).getKey().stringValue();
               return key.equals( "anna" ) ? anna : key.equals( "ben" ) ? ben : cleo;
            }
            public Document remapUser( User user ) {
               return null;
            }
            public String getProperty( String clientId, Object entity, String name ) {
               return ( (User) entity ).getName();
            }
            public boolean mayReceiveInternalMail( String type ) {
               return true;
            }
            public boolean mayReceiveExternalMail( String type ) {
               return true;
            }
            public UserId getUserIdForExternalId( String clientId, String id ) {
               return null;
            }
         };
         ProjectileSettings settings = (ProjectileSettings) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class[] { ProjectileSettings.class }, new InvocationHandler() {
               public Object invoke( Object proxy, Method method, Object[] args ) {
                  return method.getName().equals( "getNotifyDelegates" ) ? NotificationType.INTERNAL_MAIL : null;
               }
            } );
         ProjectileDelegationManager manager = new ProjectileDelegationManager( new ApplicationFactory(), directory,
            DelegationManager.getInstance(), DatastoreEventManager.getInstance(), settings );

         UserApplication annasApplication = new UserApplication( anna );
         Document delegation = annasApplication.create( "Delegation" );
         delegation.setValue( "Delegation", new Value( "D1" ) );
         delegation.setValue( "Delegator", new Value( employee( "anna" ) ) );
         ValueList delegates = new ValueList();
         delegates.add( new Value( employee( "ben" ) ) );
         delegates.add( new Value( employee( "cleo" ) ) );
         delegation.setValue( "Delegates", new Value( delegates ) );
         delegation.setValue( "Start", new Value( new DateTime( "2.3.2026", true ) ) );
         delegation.setValue( "End", new Value( new DateTime( "6.3.2026", true ) ) );
         int mailsBefore = BsmMailer.getInstance().getSentMails().size();
         delegation.save();

         PureDate inside = new PureDate( new DateTime( "4.3.2026", true ) );
         PureDate after = new PureDate( new DateTime( "9.3.2026", true ) );
         assertEquals( 2, manager.getDelegations( anna, inside ).size() );
         assertTrue( manager.getDelegations( anna, inside ).contains( new UserId( cleo ) ) );
         assertEquals( 0, manager.getDelegations( anna, after ).size() );
         assertEquals( mailsBefore + 2, BsmMailer.getInstance().getSentMails().size() );

         annasApplication.load( delegation.createDocumentLink() ).delete();
         assertEquals( 0, manager.getDelegations( anna, inside ).size() );
         assertEquals( mailsBefore + 4, BsmMailer.getInstance().getSentMails().size() );
      } finally {
         Server.shutdown( false );
         Server.setNull();
         System.clearProperty( Server.COMPONENTS_PROPERTY );
      }
   }
}
