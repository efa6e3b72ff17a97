// Stand-in for the platform's register of (old style) actions com.cyteto.v20.application.ActionManager
// (host program not in this repository): the grants of each action of a client, kept by the
// access manager, as the ACL migration reads them.
package com.cyteto.v20.application;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.acl.migration.AclMigrationPlugin;
import com.cyteto.v20.application.components.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionManager {

   private final Application application;

   public ActionManager( Application application ) {
      this.application = application;
   }

   private Map<String, Map<Integer, Byte>> actions() {
      return application.getAccessManager().getActionGrants( application.getClientId() );
   }

   /**
    * The level granted to each group on the action (empty if the action has none).
    */
   public Map<Integer, Byte> getGrants( String actionName ) {
      synchronized( actions() ) {
         Map<Integer, Byte> grants = actions().get( actionName );
         return grants == null ? new LinkedHashMap<Integer, Byte>() : new LinkedHashMap<Integer, Byte>( grants );
      }
   }

   /**
    * Grants the group the level on the action.
    */
   public void grant( String actionName, Integer groupId, byte access ) {
      synchronized( actions() ) {
         Map<Integer, Byte> grants = actions().get( actionName );
         if( grants == null ) {
            grants = new LinkedHashMap<Integer, Byte>();
            actions().put( actionName, grants );
         }
         grants.put( groupId, Byte.valueOf( access ) );
      }
   }

   public void rename( String actionName, String newName ) {
      synchronized( actions() ) {
         Map<Integer, Byte> grants = actions().remove( actionName );
         if( grants != null ) {
            actions().put( newName, grants );
         }
      }
   }

   /**
    * Offers every action that still has grants to the application's ACL migration plugins (the
    * registered components that are such plugins) until one of them moves it to a key.
    */
   public void migrateActions() {
      List<String> names;
      synchronized( actions() ) {
         names = new ArrayList<String>( actions().keySet() );
      }
      if( names.isEmpty() ) {
         return;
      }
      List<AclMigrationPlugin> plugins = new ArrayList<AclMigrationPlugin>();
      for( Class<? extends Component> type : application.getRegisteredClasses() ) {
         if( AclMigrationPlugin.class.isAssignableFrom( type ) ) {
            Object plugin = application.getComponentOfType( type );
            if( plugin != null ) {
               plugins.add( (AclMigrationPlugin) plugin );
            }
         }
      }
      for( String name : names ) {
         for( AclMigrationPlugin plugin : plugins ) {
            try {
               if( plugin.migrate( name, application ) ) {
                  break;
               }
            }
            catch( Exception ex ) {
               application.log( ex );
            }
         }
      }
   }

   public void delete( String actionName ) {
      synchronized( actions() ) {
         actions().remove( actionName );
      }
   }

}
