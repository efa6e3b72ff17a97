package de.norvovex.templates.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.action.listener.TemplateListeners;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.mail.BsmMailer;

import de.norvovex.TestServer;
import de.norvovex.builder.ProjectileRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The host raises a document's events on the template listeners bound to its type by name.
 */
class TemplateListenersTest {

   /**
    * Shared by all tests; each uses its own keys, so documents of one test do not meet another's.
    */
   private static Application application;

   @BeforeAll
   static void setUp() throws Exception {
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:listeners" + System.nanoTime() ) );
      TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
   }

   /**
    * A null VA becomes an empty string value, the case in which the lines are left unchanged.
    */
   private static Document document( String type, String key, String va ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      document.setValue( type, new Value( key ) );
      document.setValue( "VA", va == null ? new Value( Value.TYPE_STRING ) : new Value( va ) );
      return document;
   }

   /**
    * The lines are saved before being linked, since the result is read back from the store; the
    * block itself is never saved.
    */
   private static Document block( String key, String va, Document... lines ) throws Exception {
      Document block = document( "OfferBlock", key, va );
      Object[] links = new Object[lines.length];
      for( int i = 0; i < lines.length; i++ ) {
         lines[i].save();
         links[i] = lines[i].createDocumentLink();
      }
      block.setValue( "OfferLines", new Value( Arrays.asList( links ) ) );
      return block;
   }

   private static String storedVa( Document line ) throws Exception {
      // Loaded again, so the stored value is checked rather than the one held in memory.
      return application.load( line.createDocumentLink() ).getValue( "VA" ).stringValue();
   }

   @Test
   void changedVaOfABlockGoesToEachOfItsStoredLines() throws Exception {
      Document l1 = document( "OfferLine", "L1", "old" );
      Document l2 = document( "OfferLine", "L2", "old" );
      TemplateListeners.raise( block( "B1", "new", l1, l2 ), "OnChange_VA" );
      assertEquals( "new", storedVa( l1 ) );
      assertEquals( "new", storedVa( l2 ) );
   }

   @Test
   void anEmptyVaLeavesTheLinesAsTheyAre() throws Exception {
      Document l3 = document( "OfferLine", "L3", "kept" );
      TemplateListeners.raise( block( "B2", null, l3 ), "OnChange_VA" );
      assertEquals( "kept", storedVa( l3 ) );
   }

   private static Document stored( String type, String key, Object... values ) throws Exception {
      Document document = new Document( application );
      document.setType( type );
      return TestServer.stored( document, key, values );
   }

   private static Value day( String date ) throws Exception {
      // Parsed in the default time zone at midnight, so only the day matters.
      return new Value( new SimpleDateFormat( "yyyy-MM-dd" ).parse( date ) );
   }

   /**
    * A receipt of goods line is priced by the purchase price of its item valid at the receipt's
    * date: the latest Price of the item from before that date, else the item's own price.
    */
   @Test
   void aReceiptLineTakesThePurchasePriceOfItsItemValidAtTheReceiptDate() throws Exception {
      // Own price 1.0, prices 2.0 from January and 3.0 from June; received in March, the line
      // takes 2.0, and 4 items give 8.0.
      Document item = stored( "Item", "Screw", "PurchasePrice", 1.0 );
      stored( "Price", "P1", "Item", item, "Date", day( "2026-01-01" ), "PurchasePrice", 2.0 );
      stored( "Price", "P2", "Item", item, "Date", day( "2026-06-01" ), "PurchasePrice", 3.0 );
      Document receipt = stored( "ReceiptOfGoods", "R1", "Date", day( "2026-03-15" ) );
      Document line = document( "ReceiptOfGoodsLine", "RL1", null );
      line.setValue( "Item", new Value( item.createDocumentLink() ) );
      line.setValue( "ReceiptOfGoods", new Value( receipt.createDocumentLink() ) );
      line.setValue( "NumberItemDbl", new Value( 4.0 ) );
      TemplateListeners.raise( line, "OnChange_Item" );
      assertEquals( 8.0, line.doubleValue( "AmountInternal" ), 1e-9 );

      // received before any price of the item: its own purchase price
      receipt.setValue( "Date", day( "2025-12-01" ) );
      // Saved, since the line reaches the receipt through its link.
      receipt.save();
      // A change of the item count prices the line too.
      TemplateListeners.raise( line, "OnChange_NumberItem" );
      assertEquals( 4.0, line.doubleValue( "AmountInternal" ), 1e-9 );

      // a line whose item is gone cannot be priced
      line.setValue( "Item", new Value( stored( "Item", "Gone" ).createDocumentLink() ) );
      application.load( line.documentLinkValue( "Item" ) ).delete();
      assertThrows( Exception.class, () -> TemplateListeners.raise( line, "OnChange_Item" ) );
   }

   /**
    * On the application server a new WorkingTime offers the presences without the present and the
    * applied-for ones and lasts one working day of the standard calendar; saved, it takes the
    * rights of its employee.
    */
   @Test
   void aNewWorkingTimeOffersTheFinalPresencesAndIsSavedWithTheRightsOfItsEmployee() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         Server server = Server.getServer();
         Document employee = server.create( "Employee" );
         employee.setValue( "Employee", new Value( "eve" ) );
         employee.setValue( "Active", new Value( true ) );
         employee.setValue( "WorkTime", new Value( 100.0 ) );
         // The owner asserted on the saved time below comes from these rights of the employee.
         employee.setAccessRights( IndividualAccessRights.parseWithTolerance( "7:0:0:5000" ) );
         employee.save();

         Document time = server.create( "WorkingTime" );
         // The new time offers the PresenceNew collection in place of the full presence list.
         assertEquals( "PresenceNew", time.getProperty( "Presence", "Collection" ).stringValue() );
         ValueList offered = server.getCollectionManager().getCollection( "PresenceNew" );
         assertTrue( offered.contains( new Value( "Holiday" ) ) && offered.contains( new Value( "Sickness" ) ) );
         assertTrue( !offered.contains( new Value( "Present" ) ) && !offered.contains( new Value( "PresentPlanned" ) )
            && !offered.contains( new Value( "AppliedForHoliday" ) ) && !offered.contains( new Value( "SpecialTime" ) ) );
         // A new time lasts 8.0 hours.
         assertEquals( 8.0, time.doubleValue( "Duration" ), 1e-9 );

         time.setValue( "WorkingTime", new Value( "W1" ) );
         time.setValue( "Employee", new Value( employee.createDocumentLink() ) );
         time.setValue( "Presence", new Value( "Holiday" ) );
         time.setValue( "Date", new Value( new com.cyteto.v20.util.DateTime( "2.3.2026", true ) ) );
         time.save();
         assertEquals( Integer.valueOf( 7 ), server.load( time.createDocumentLink() ).getAccessRights().getOwner() );
      } finally {
         // Stopping the server unbinds all listeners, so this package is bound again for the tests
         // after it.
         runner.stopServer();
         // the host unbinds its listeners when it stops: those of this test bound again
         TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
      }
   }

   /**
    * The listeners of the settings documents are raised too: a tracker configuration with shift
    * periods is valid only where job times may overlap (else periods could be overwritten).
    */
   @Test
   void aTrackerConfigurationWithShiftPeriodsNeedsOverlappingJobTimes() throws Exception {
      // Stays bound together with the application listeners until the reset after all tests.
      TemplateListeners.addListenerPackage( "de.norvovex.templates.settings" );
      Document config = document( "TimeTrackerConfig", "Shift", null );
      config.setValue( "Name", new Value( "Shift" ) );
      config.setValue( "ShiftPeriods", new Value( true ) );
      config.setValue( "JobTimesOverlap", new Value( false ) );
      assertFalse( TemplateListeners.checkValidity( config ) );
      config.setValue( "JobTimesOverlap", new Value( true ) );
      // The validity recorded by the failed check is cleared before checking again.
      config.setValidity( null );
      assertTrue( TemplateListeners.checkValidity( config ) );
   }

   /** the listeners bound here go with the test, as the host's go when it stops */
   @AfterAll
   static void unbindListeners() {
      // Unbinds every listener package bound in this class, the settings package included.
      TemplateListeners.reset();
   }

   /**
    * The service margin of a pipeline entry is its full service less the cost of its hours; the
    * sales probability weights it only in the weighted total.
    */
   @Test
   void theServiceMarginOfAPipelineIsTheFullServiceLessItsCost() throws Exception {
      // Full service 10 hours at 100.0 is 1000.0, cost 10 at 60.0 is 600.0, margin 400.0 or 40
      // percent; weighted at 50 percent it gives 200.0; licenses add nothing.
      Document pipeline = document( "SalesPipeline", "SP-Audit", null );
      pipeline.setValue( "WeightedVolumeOfSales", new Value( 0.0 ) );
      pipeline.setValue( "LicensesSale", new Value( 0.0 ) );
      pipeline.setValue( "Hours", new Value( 10.0 ) );
      pipeline.setValue( "Price", new Value( 100.0 ) );
      pipeline.setValue( "CostRateService", new Value( 60.0 ) );
      pipeline.setValue( "SalesProbability", new Value( 50.0 ) );
      TemplateListeners.raise( pipeline, "BeforeInsert" );
      assertEquals( 400.0, pipeline.doubleValue( "MarginService" ), 1e-9 );
      // The percentage is kept as a string without decimals.
      assertEquals( "40", pipeline.stringValue( "MarginServicePercent" ) );
      assertEquals( 200.0, pipeline.doubleValue( "WeightedTotalMargin" ), 1e-9 );
   }

   /** A sales promotion line saved again is listed once in its header. */
   @Test
   void aSalesPromotionLineSavedAgainIsListedOnceInItsHeader() throws Exception {
      // The header starts with an empty line list; the second save of the line must not add the
      // line again.
      Document header = stored( "SalesPromotionHeader", "SPH-Spring", "SalesPromotionLines", new Value( new java.util.ArrayList<Object>() ) );
      Document line = stored( "SalesPromotionLine", "SPL-Spring", "SalesPromotionHeader", header );
      line.save();
      assertEquals( 1, application.load( header.createDocumentLink() ).collectionValue( "SalesPromotionLines" ).size() );
   }

   /**
    * Without product management a ticket of no module is still entered: its own informed
    * employees are notified of it.
    */
   @Test
   void aTicketOfNoModuleIsEnteredWithoutProductManagementAndItsInformedAreNotified() throws Exception {
      // The ticket has no module; its informed employee is active.
      Document informed = stored( "Employee", "Ina", "Active", true );
      Document ticket = document( "Ticket", "T-Ina", null );
      ticket.setValue( "Informed", new Value( Arrays.asList( informed.createDocumentLink() ) ) );
      // The mailer is shared, so only the growth of its sent list is checked.
      int sent = BsmMailer.getInstance().getSentMails().size();
      TemplateListeners.raise( ticket, "AfterInsert" );
      assertEquals( sent + 1, BsmMailer.getInstance().getSentMails().size() );
   }

   /**
    * All lines received for an order line count against its amount, also those of other receipts
    * at the same position; a stored line is counted once.
    */
   @Test
   void receivedLinesOfAllReceiptsTogetherMayNotExceedTheOrderedAmount() throws Exception {
      // Ordered 10.0: the first receipt line takes 6.0, a second one of 6.0 on another receipt at
      // the same position makes 12.0.
      Document orderLine = stored( "OrderLine", "OL-Bolts", "AmountInternal", 10.0 );
      Document first = document( "ReceiptOfGoodsLine", "RL-Bolts1", null );
      first.setValue( "ReceiptOfGoods", new Value( stored( "ReceiptOfGoods", "R-Bolts1" ).createDocumentLink() ) );
      first.setValue( "Position", new Value( 1 ) );
      first.setValue( "OrderLine", new Value( orderLine.createDocumentLink() ) );
      first.setValue( "AmountInternal", new Value( 6.0 ) );
      first.save();
      // The stored line is counted once, 6.0 against 10.0; counted twice it would reach 12.0 and
      // fail.
      assertTrue( TemplateListeners.checkValidity( first ) );

      Document second = document( "ReceiptOfGoodsLine", "RL-Bolts2", null );
      second.setValue( "ReceiptOfGoods", new Value( stored( "ReceiptOfGoods", "R-Bolts2" ).createDocumentLink() ) );
      second.setValue( "Position", new Value( 1 ) );
      second.setValue( "OrderLine", new Value( orderLine.createDocumentLink() ) );
      second.setValue( "AmountInternal", new Value( 6.0 ) );
      assertFalse( TemplateListeners.checkValidity( second ) );
   }

   /**
    * Where planned presences of the past are removed, a present entry removes the planned presence
    * of its employee's day; a time saved after it still takes the rights of its employee.
    */
   @Test
   void aPresentEntryRemovesThePlannedPresenceOfItsDayAndLaterTimesStillTakeTheRightsOfTheirEmployee() throws Exception {
      ProjectileRunner runner = TestServer.runner();
      runner.startServer();
      try {
         Server server = Server.getServer();
         // Switched on before the times are stored, so the Present entry removes the planned one.
         de.norvovex.config.ProjectileDefault.getInstance().getDocument().setValue( "RemovePlannedPresencesPast", new Value( true ) );
         Document employee = server.create( "Employee" );
         employee.setValue( "Employee", new Value( "ida" ) );
         employee.setValue( "Active", new Value( true ) );
         employee.setValue( "WorkTime", new Value( 100.0 ) );
         employee.setAccessRights( IndividualAccessRights.parseWithTolerance( "8:0:0:5000" ) );
         employee.save();
         // The planned and the present entry share this day; the holiday lies on the next.
         Value tuesday = new Value( new com.cyteto.v20.util.DateTime( "10.3.2026", true ) );
         Document[] times = new Document[3];
         String[] presences = { "PresentPlanned", "Present", "Holiday" };
         for( int i = 0; i < times.length; i++ ) {
            times[i] = new Document( server );
            times[i].setType( "WorkingTime" );
            TestServer.stored( times[i], "W" + ( 20 + i ), "Employee", employee,
               "Date", i < 2 ? tuesday : new Value( new com.cyteto.v20.util.DateTime( "11.3.2026", true ) ), "Presence", presences[i] );
         }

         // The planned presence was removed, so loading it fails.
         assertThrows( Exception.class, () -> server.load( times[0].createDocumentLink() ) );
         // The holiday saved after the removal still takes its owner from the employee's rights.
         assertEquals( Integer.valueOf( 8 ), server.load( times[2].createDocumentLink() ).getAccessRights().getOwner() );
      } finally {
         // Stopping the server unbinds all listeners, so this package is bound again for the tests
         // after it.
         runner.stopServer();
         // the host unbinds its listeners when it stops: those of this test bound again
         TemplateListeners.addListenerPackage( "de.norvovex.templates.application" );
      }
   }

}
