package de.norvovex.modules.customerImport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.MappingDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.importProcessor.ImportException;
import com.cyteto.v20.document.mapping.processor.MappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

import de.norvovex.modules.customerImport.keyMapper.saperion.KundeKeyMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The customer import maps each customer record of the import datastore onto the customer it
 * stands for (by import number, else by name and city), updating it, or adds a new customer; a
 * record without name and city is reported and the others are still imported.
 */
class CustomerImportTest {

   private static void kunde( Application application, SQLDatastore source, String number, String name, String city )
         throws Exception {
      Document kunde = application.create( source, "Kunde" );
      kunde.setValue( "Kunde", new Value( number ) );
      kunde.setValue( "Nummer", new Value( number ) );
      kunde.setValue( "Name", name == null ? new Value( Value.TYPE_STRING ) : new Value( name ) );
      kunde.setValue( "Name2", new Value( Value.TYPE_STRING ) );
      kunde.setValue( "Stadt", city == null ? new Value( Value.TYPE_STRING ) : new Value( city ) );
      kunde.save();
   }

   @Test
   void recordsUpdateTheirCustomerOrAddOne() throws Exception {
      String clientId = "customerimport" + System.nanoTime();
      Application application = new UserApplication( new User( 1, clientId, "alice" ) ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:" + clientId ) );
      SQLDatastore source = new SQLDatastore( application, "Saperion", "jdbc:h2:mem:saperion" + clientId );
      Map<String, String> fields = new LinkedHashMap<String, String>();
      fields.put( "Nummer", "ImportNummer" );
      fields.put( "Name", "Customer1" );
      fields.put( "Stadt", "City" );
      application.addDatastore( new MappingDatastore( source, new TemplateMappingProcessor( Collections.singletonList(
         new MappingEntity( "Kunde", "Customer", KundeKeyMapper.class.getName(), fields ) ) ) ) );

      Document known = application.create( "Customer" );
      known.setValue( "Customer", new Value( "C1" ) );
      known.setValue( "Customer1", new Value( "Muster GmbH" ) );
      known.setValue( "City", new Value( "Berlin" ) );
      known.save();
      kunde( application, source, "100", "Muster GmbH", "Berlin" );
      kunde( application, source, "200", "Neu AG", "Hamburg" );
      kunde( application, source, "300", null, null );

      Document config = new Document( application );
      config.setValue( "CustomDatastore", new Value( "Saperion" ) );
      CustomerImport customerImport = new CustomerImport( application, new DocumentBasedCustomerImportConfig( config ) );
      assertThrows( ImportException.class, () -> customerImport.executeImport() );

      Query query = Query.create( false, "Customer" );
      CollectionDocument customers = application.performQuery( query );
      assertEquals( 2, customers.getDocumentCount() );
      Document muster = application.load( known.createDocumentLink() );
      assertEquals( "100", muster.stringValue( "ImportNummer" ) );
      query.add( Query.exp( "ImportNummer", "=", new Value( "200" ) ) );
      customers = application.performQuery( query );
      assertEquals( 1, customers.getDocumentCount() );
      assertEquals( "Hamburg", customers.getDocument( 0 ).stringValue( "City" ) );

      // a second run finds both by their import number: nothing is added
      assertThrows( ImportException.class, () -> customerImport.executeImport() );
      assertEquals( 2, application.performQuery( Query.create( false, "Customer" ) ).getDocumentCount() );
   }

}
