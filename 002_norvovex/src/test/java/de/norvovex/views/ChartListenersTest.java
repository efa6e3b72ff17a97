/*
 * Tests the chart listeners against one shared application backed by an in-memory H2 store,
 * driving each listener with an ActionEvent whose source is a View. Setup registers a test chart
 * that records every document it runs on in the static list charted, so a test can tell whether
 * and on what the listener ran the chart. The application and its database live for the whole
 * class, so customers saved by one test stay visible to later ones.
 */
package de.norvovex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chart listeners of the chart document views: the search adds stored documents to the
 * input data, a chart action checks the dates and runs the chart registered for it.
 */
class ChartListenersTest {

   /**
    * One day in milliseconds, 86,400,000. The long literal keeps products such as 30 * DAY in long
    * arithmetic: 2,592,000,000 would overflow int, whose maximum is 2,147,483,647.
    */
   private static final long DAY = 24L * 3600 * 1000;

   /**
    * Built once in setUp and used by every test and helper.
    */
   private static Application application;

   /** The documents the registered test chart ran on. */
   static final List<Document> charted = new ArrayList<Document>();

   /**
    * Chart registered under the document type CapacityChart and the action PerformCapacityChart.
    * It returns no result and only records the document it was given, so a test can check which
    * document the listener handed over.
    */
   public static class CapacityTestChart implements Chart {
      public void registerChart() {
         // The registry receives the class, not this instance.
         ChartRegistry.registerChart( "CapacityChart", "PerformCapacityChart", getClass() );
      }
      public ChartResult execute( ChartParameters parameters, boolean returnView ) {
         // The cast assumes the listener passes document-based parameters; other parameters would
         // throw ClassCastException here.
         charted.add( ( (DocumentBasedChartParameters) parameters ).getDocument() );
         return null;
      }
      public void setPerformingSource( String source ) {
      }
   }

   @BeforeAll
   static void setUp() throws Exception {
      // Has no registered component classes and no parent, so the tests need no running server.
      application = new Application( "0" ) {
         protected Collection<Class<? extends Component>> getRegisteredClasses() {
            return Collections.emptyList();
         }
         protected Application getParent() {
            return null;
         }
      };
      // The nanoTime suffix gives each setUp a newly named, and so empty, in-memory database.
      application.addDatastore( new SQLDatastore( application, "Default", "jdbc:h2:mem:charts" + System.nanoTime() ) );
      // Must run before any chart action, or the listener finds no chart for the action.
      new CapacityTestChart().registerChart();
   }

   /**
    * Saved so that the search listener can find it in the store.
    */
   private static Document customer( String key, String name ) throws Exception {
      Document customer = new Document( application );
      customer.setType( "Customer" );
      customer.setValue( "Customer", new Value( key ) );
      customer.setValue( "Name", new Value( name ) );
      customer.save();
      return customer;
   }

   /**
    * Left unsaved; its type must equal the type the test chart registered.
    */
   private static View chartView( long start, long end ) {
      Document chart = new Document( application );
      chart.setType( "CapacityChart" );
      chart.setValue( "Start", new Value( new DateTime( new Date( start ) ) ) );
      chart.setValue( "End", new Value( new DateTime( new Date( end ) ) ) );
      return new View( chart );
   }

   @Test
   void searchAddsTheMatchingStoredDocumentsOnce() throws Exception {
      // Two of the three names contain "Alpha", so the lower-case search text is expected to match
      // regardless of case.
      Document alpha = customer( "C1", "Alpha Tools" );
      customer( "C2", "Beta Works" );
      Document alphaTwo = customer( "C3", "Alpha Services" );
      Document search = new Document( application );
      search.setValue( "DocumentType", new Value( "Customer" ) );
      search.setValue( "Freetext", new Value( "alpha" ) );
      search.setValue( "Inputdata", new Value( new ValueList() ) );
      View view = new View( search );
      ActionEvent event = new ActionEvent( view, 0, "AddDocuments" );
      // Run twice with the same event; the size check of 2 shows the second run adds no duplicate
      // links.
      new ActionListener_ChartBase().actionPerformed( event );
      new ActionListener_ChartBase().actionPerformed( event );
      ValueList inputData = search.collectionValue( "Inputdata" );
      assertEquals( 2, inputData.size() );
      assertEquals( true, inputData.contains( new Value( alpha.createDocumentLink() ) ) );
      assertEquals( true, inputData.contains( new Value( alphaTwo.createDocumentLink() ) ) );
   }

   @Test
   void capacityChartRunsTheRegisteredChartOnlyForValidDates() throws Exception {
      long now = System.currentTimeMillis();
      // Start one day ahead and end thirty days ahead; the reversed view swaps them so that Start
      // comes after End.
      View valid = chartView( now + DAY, now + 30 * DAY );
      View reversed = chartView( now + 30 * DAY, now + DAY );
      charted.clear();
      new ActionListener_CapacityChart().actionPerformed( new ActionEvent( reversed, 0, "PerformCapacityChart" ) );
      // Reversed dates are expected to open a dialog and leave the chart unrun.
      assertNotNull( reversed.getDialog() );
      assertEquals( 0, charted.size() );
      new ActionListener_CapacityChart().actionPerformed( new ActionEvent( valid, 0, "PerformCapacityChart" ) );
      assertNull( valid.getDialog() );
      assertEquals( 1, charted.size() );
      // The chart must receive the view's own document, not a copy.
      assertSame( valid.getDocument(), charted.get( 0 ) );
   }

   @Test
   void datesMustBeBothOrNeitherAndAChartMustBeRegistered() throws Exception {
      ActionListener_ChartBase listener = new ActionListener_ChartBase();
      long now = System.currentTimeMillis();
      View open = new View( new Document( application ) );
      // A document with neither date passes when the last argument is false, but fails with the
      // three-argument form, so dates are required unless this flag says otherwise.
      assertEquals( true, listener.checkDatesSet( application, open.getDocument(), open, false ) );
      assertEquals( false, listener.checkDatesSet( application, open.getDocument(), open ) );
      View oneSided = chartView( now, now );
      // Overwrites End with an empty date-time value, leaving only Start set, which must fail and
      // open a dialog.
      oneSided.getDocument().setValue( "End", new Value( Value.TYPE_DATETIME ) );
      assertEquals( false, listener.checkDatesSet( application, oneSided.getDocument(), oneSided, false ) );
      assertNotNull( oneSided.getDialog() );
      View view = chartView( now, now + DAY );
      // The action name has no registered chart, so doChart is expected to throw BaseException.
      assertThrows( BaseException.class,
         () -> listener.doChart( "CapacityChart", new ActionEvent( view, 0, "PerformNoSuchChart" ) ) );
   }

}
