package de.norvovex.access;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Security layer for unit management. Grants access to documents of the configured types
 * whose employee field links to a member of a unit the user belongs to. Members of subunits
 * are included as well.
 *
 */
public class DynamicUnitAccess implements AccessRule {

   /**
    * Helper class to detect changes on the "Unit" objects and refill the cache when necessary.
    *
    */
   public class ReloadHelper implements DatastoreListener {

      /**
       * Constructor.
       * @param application the application
       */
      public ReloadHelper( Application application ) {
         this.application = application;
      }

      private final Application application;

      @Override
      public void wasCreated( Document document ) {
         // Every create, change or delete of a Unit in the "Default" datastore rebuilds the whole
         // member set, whatever field changed.
         checkRelaod( document );
      }

      @Override
      public void wasChanged( Document document ) {
         checkRelaod( document );
      }

      @Override
      public void wasDeleted( Document document ) {
         checkRelaod( document );
      }

      private void checkRelaod( Document document ) {
         if( document != null ) {
            if( document.getDatastore().equals( "Default" ) ) {
               if( document.getType().equals( "Unit" ) ) {
                  // Rebuilds for the application given to the constructor, not the one of the
                  // changed document.
                  init( application );
               }
            }
         }
      }

   }

   /**
    * Declared although this class is not marked Serializable here.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Unit employees.
    */
   private Set<DocumentLink> employeeList;

   /**
    * The rights the employees of the unit get for the documents.
    */
   private byte access = 0;
   private boolean addAutomaticly = false;

   /**
    * The fieldname that holds the employee field in the unit.
    */
   private Set<String> unitEmployeeFields = null;

   /**
    * The type you wanted to give the unit members access.
    */
   private Map<String, String> typesMap = new HashMap<String, String>();

   /**
    * Constructor.
    *
    * @param application           The application.
    * @param unitEmployeeFields    The fieldname that holds the employee field in the unit.
    * @param types                 A set of types that should get the unit members.
    *                              If your type is "Absence" and has a field to the employee, name it like the field
    *                              in the absence: Employee.
    *                              In your type is e.g. "Documents" and has a field "Submitter" you have to write:
    *                              "Documents.Submitter"
    * @param addAutomaticly        If true, the algorithm will automaticly add all the subunits employees, instead
    *                              of requiring to check, if the unit member is already a employee of the main unit.
    *                              false is the safe choice, if you have subunits in main units, that you do not want
    *                              to be expanded automaticly.
    * @param access                The access rights for the unit users.
    */
   public DynamicUnitAccess( Application application, Set<String> unitEmployeeFields, Set<String> types, boolean addAutomaticly, byte access ) {

      if( types == null || types.size() < 1 ) {
         throw new IllegalArgumentException( "types should not be null or empty" );
      }

      if( J.isEmpty( unitEmployeeFields ) ) {
         throw new IllegalArgumentException( "fields for employee in the unit should not be null or empty" );
      }

      this.addAutomaticly = addAutomaticly;
      this.access = access;
      this.unitEmployeeFields = unitEmployeeFields;
      // prepare must run before the first evaluate call, because evaluate reads typesMap.
      prepare( types );
      init( application );
      // A new listener is registered for every instance, and each one keeps this rule reachable
      // from the event manager.
      DatastoreEventManager.getInstance().addListener( new ReloadHelper( application ) );
   }

   private void prepare( Set<String> types ) {
      for( String type : types ) {
         // Splits at the first dot only: "Documents.Submitter" maps Documents to Submitter, while
         // "Absence" maps to null and later falls back to the Employee field.
         int index = type.indexOf( "." );
         if( index == -1 ) {
            typesMap.put( type, null );
         } else {
            typesMap.put( type.substring( 0, index ), type.substring( index + 1, type.length() ) );
         }
      }
   }

   /**
    * Searches in all the units for the occurence of the employee and so generates the list
    * of employees that are also in the unit. Subunits can be included by expanding this list
    * - whether or not the employee already is in the first unit for the expansion of the unit.
    * @param application The current application.
    */
   private synchronized void init( Application application ) {
      // Rebuild the list from scratch so that removed members lose their access
      employeeList = null;
      Projectile projectile = application.getComponentOfType( Projectile.class );
      DocumentLink user = new DocumentLink( projectile.getUser() );
      // Every unit is a starting point, each with its own visited set, so a unit reachable from
      // several roots is scanned once per root.
      Query query = Query.create( false, "Unit" );
      CollectionDocument units = application.perform( query );
      for( int u = 0; u < units.getDocumentCount(); u++ ) {
         Document unit = units.getDocument( u );
         findMembers( application, user, unit, new HashSet<Document>() );
      }
   }

   /**
    * Read the members and the subunits from the given unit.
    * @param application The application.
    * @param user The user.
    * @param unit The unit.
    * @param unitsVisited The set of units visited.
    */
   private void findMembers( Application application, DocumentLink user, Document unit, HashSet<Document> unitsVisited ) {

      // The visited set stops endless recursion when subunits form a cycle.
      if( unitsVisited.contains( unit ) ) {
         return;
      } else {
         unitsVisited.add( unit );
      }

      // With addAutomaticly, only the root unit must contain the user and every subunit below it
      // is added unchecked; otherwise each subunit must contain the user itself.
      if( !addAutomaticly || unitsVisited.size() == 1 ) {
         boolean found = false;
         Value userValue = new Value( user );
         // Check if the user is in one of the employee fields of the unit
         for( String collectionName : unitEmployeeFields ) {
            if( unit.collectionValue( collectionName ).contains( userValue ) ) {
               found = true;
               break;
            }
         }
         if( !found ) {
            return;
         }
      }

      // The set stays null when the user belongs to no unit, and evaluate then grants nothing.
      if( employeeList == null ) {
         employeeList = new HashSet<DocumentLink>();
      }

      // Unit member
      ValueList members = unit.collectionValue( "UnitMembers" );
      for( int m = 0; members != null && m < members.size(); m++ ) {
         employeeList.add( members.get( m ).documentLinkValue().clean() );
      }

      // Sub unit
      ValueList subunits = unit.collectionValue( "Subunits" );
      for( int u = 0; subunits != null && u < subunits.size(); u++ ) {
         DocumentLink subUnitLink = subunits.get( u ).documentLinkValue();
         // Access control is switched off for this link, so subunits are followed even when the
         // user could not read them.
         subUnitLink.setAccessControl( false );
         try {
            Document subunit = application.getDocument( subUnitLink );
            findMembers( application, user, subunit, unitsVisited );
         } catch( AccessException ex ) {
            // An unreadable or missing subunit is logged and skipped, and the remaining subunits
            // are still processed.
            application.log( ex );
         } catch( DataNotFoundException ex ) {
            application.log( ex );
         }
      }
   }

   /* (non-Javadoc)
    * @see com.cyteto.v20.access.AccessRule#evaluate(com.cyteto.v20.document.Document)
    */
   @Override
   public synchronized byte evaluate( Document document ) {

      // Synchronized like init, so an evaluation never sees a half-built member set.
      if( employeeList == null ) {
         return 0;
      }

      String type = document.getType();

      boolean found = false;

      if( typesMap.containsKey( type ) ) {

         if( type.equals( "Employee" ) ) {
            // An Employee document is matched by its own link rather than by a field it holds.
            found = employeeList.contains( document.createDocumentLink() );
         } else {
            String path = typesMap.get( type );
            if( path == null ) {
               // This is the default
               path = "Employee";
            }
            Value employeeField = document.getLinked( path, false );

            // 8: single document link, 7: collection of links
            if( employeeField.getType() == 8 ) {
               found = employeeList.contains( employeeField.documentLinkValue() );
            } else if( employeeField.getType() == 7 ) {
               for( Value employee : employeeField.collectionValue() ) {
                  // Any single linked employee in the collection is enough to grant access.
                  found = employeeList.contains( employee.documentLinkValue() );
                  if( found ) {
                     break;
                  }
               }
            }

         }

      }

      // Field types other than a single link or a collection of links grant nothing.
      return found ? access : (byte) 0;
   }

}
