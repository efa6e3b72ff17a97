/*
 * Evaluates three conditions against documents stored in a fresh in-memory database for each test.
 * `store` saves a keyed document with at most one field, and `evaluate` runs a condition on an
 * item and returns only the result type. Each test changes stored collections or links and checks
 * how the result flips between True and False.
 */
package de.norvovex.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.InvoiceStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConditionsTest {

   /**
    * Rebuilt before each test, so no stored documents carry over.
    */
   private Application application;

   @BeforeEach
   void setUp() throws Exception {
      // An application with no registered components and no parent. Its datastore name gets a
      // nanoTime suffix, so each test has a database of its own.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:conditions" + System.nanoTime() ) );
   }

   /**
    * Keys the document by a field named like its type; `field` may be null to store the key alone.
    */
   private Document store( String type, String key, String field, Object value ) throws Exception {
      Document document = application.create( type );
      document.setValue( type, new Value( key ) );
      if( field != null ) {
         // The value goes in as given, as a link, a string or a list, without being wrapped in a
         // Value.
         document.setValue( field, value );
      }
      document.save();
      return document;
   }

   private Type evaluate( Condition condition, Document item ) {
      // The item goes into a SimpleContext whose third argument is null; only the result type of
      // the evaluation is returned.
      return condition.evaluate( new SimpleContext( application, item, null ), ShowMessage.If.NotTrue ).getResult();
   }

   @Test
   void singleJobProcessAllowsOneStoredJobPerProcess() throws Exception {
      Document process = store( "Process", "PR1", null, null );
      Document job = store( "Job", "J1", "Process", process.createDocumentLink() );
      // The Jobs list is set only after the job is saved, because the job needs the process link
      // first.
      process.setValue( "Jobs", new Value( Arrays.asList( new Object[] { job.createDocumentLink() } ) ) );
      process.save();
      assertEquals( Type.True, evaluate( new SingleJobProcess(), job ) );

      Document second = store( "Job", "J2", "Process", process.createDocumentLink() );
      // The list from `collectionValue` is changed in place and then saved; a second job makes the
      // result False.
      process.collectionValue( "Jobs" ).add( new Value( second.createDocumentLink() ) );
      process.save();
      assertEquals( Type.False, evaluate( new SingleJobProcess(), job ) );
      // items of other types are not judged
      assertEquals( Type.Undecided, evaluate( new SingleJobProcess(), store( "Employee", "E1", null, null ) ) );
   }

   @Test
   void customerInvoiceIsAllBilledOnlyWhenEveryInvoiceIs() throws Exception {
      // Stores the status as the string form of BILLED.
      Document billed = store( "InvoiceHeader", "I1", "InvoiceStatus", InvoiceStatus.BILLED.toString() );
      // The open invoice has no status set at all, and that is enough to make the customer invoice
      // not all billed.
      Document open = store( "InvoiceHeader", "I2", null, null );
      Document customerInvoice = store( "CustomerInvoice", "C1", "Invoices",
                                        Arrays.asList( new Object[] { billed.createDocumentLink() } ) );
      assertEquals( Type.True, evaluate( new CustomerInvoiceAllBilled(), customerInvoice ) );

      // Adding the open invoice and saving turns the result from True to False.
      customerInvoice.collectionValue( "Invoices" ).add( new Value( open.createDocumentLink() ) );
      customerInvoice.save();
      assertEquals( Type.False, evaluate( new CustomerInvoiceAllBilled(), customerInvoice ) );
   }

   @Test
   void projectCurrencyIsProtectedOnceAnOfferOrInvoiceRefersToTheProject() throws Exception {
      Document project = store( "Project", "P1", null, null );
      assertEquals( Type.True, evaluate( new ProjectCurrencyProtect(), project ) );
      // Storing one invoice header that links the project turns the result to False.
      store( "InvoiceHeader", "I1", "Project", project.createDocumentLink() );
      assertEquals( Type.False, evaluate( new ProjectCurrencyProtect(), project ) );
   }

}
