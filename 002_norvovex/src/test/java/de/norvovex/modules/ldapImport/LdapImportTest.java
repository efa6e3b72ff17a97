package de.norvovex.modules.ldapImport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.ldap.LdapDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.processor.MappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import de.norvovex.modules.ldapImport.keyMapper.Saperion_OrganizationalPersonKeyMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The LDAP import updates each employee from the directory entry of its login, adds an employee
 * for each entry without one, and marks employees without an entry inactive.
 */
class LdapImportTest {

   private static Document employee( Application application, String login, String name ) throws Exception {
      Document employee = application.create( "Employee" );
      employee.setValue( "Employee", new Value( login ) );
      employee.setValue( "Login", new Value( login ) );
      employee.setValue( "Name", new Value( name ) );
      employee.setValue( "Active", new Value( true ) );
      employee.save();
      return employee;
   }

   private static void entry( Application application, SQLDatastore directory, String uid, String name ) throws Exception {
      Document entry = application.create( directory, "SaperionEmployee" );
      entry.setValue( "SaperionEmployee", new Value( uid ) );
      entry.setValue( "Uid", new Value( uid ) );
      entry.setValue( "Sn", new Value( name ) );
      entry.save();
   }

   @Test
   void employeesAreUpdatedAddedAndMarkedInactive() throws Exception {
      String clientId = "ldapimport" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      SQLDatastore directory = new SQLDatastore( application, "Ldap", "jdbc:h2:mem:ldap" + clientId );
      DocumentHelper type = new DocumentHelper();
      type.put( "DocumentType=SaperionEmployee" );
      type.put( "FieldName=Uid Type=STRING" );
      type.put( "FieldName=Sn Type=STRING" );
      Templates.addSessionTemplate( application, "Ldap", new DocumentBasedTemplate( type.getDocument( null ), "Ldap", false ) );
      Map<String, String> fields = new LinkedHashMap<String, String>();
      fields.put( "Uid", "Login" );
      fields.put( "Sn", "Name" );
      application.addDatastore( new LdapDatastore( directory, new TemplateMappingProcessor( Collections.singletonList(
         new MappingEntity( "SaperionEmployee", "Employee", Saperion_OrganizationalPersonKeyMapper.class.getName(), fields ) ) ) ) );

      Document anna = employee( application, "anna", "Old" );
      Document bob = employee( application, "bob", "Brown" );
      entry( application, directory, "anna", "Adams" );
      entry( application, directory, "carl", "Clark" );

      Document config = new Document( application );
      config.setValue( "LdapDatastore", new Value( "Ldap" ) );
      new LdapImport( application, new DocumentBasedLdapImportConfig( config ) ).runSaperion();

      assertEquals( "Adams", application.load( anna.createDocumentLink() ).stringValue( "Name" ) );
      assertTrue( application.load( anna.createDocumentLink() ).booleanValue( "Active" ) );
      assertFalse( application.load( bob.createDocumentLink() ).booleanValue( "Active" ) );
      Query query = Query.create( false, "Employee" );
      query.add( Query.exp( "Login", "=", new Value( "carl" ) ) );
      CollectionDocument carl = application.performQuery( query );
      assertEquals( 1, carl.getDocumentCount() );
      assertEquals( "Clark", carl.getDocument( 0 ).stringValue( "Name" ) );
   }

}
