/*
 * Starts a server once for the class in a temporary application path with an empty component set,
 * and stores two currencies and two EURO-to-USD rates with factor 1. The rates are 1.10 from
 * 2020-01-01 and 1.20 from 2020-07-01. The tests look up currencies by id and by print constant
 * and check which rate a day selects, with and without the exact-date flag. After all tests the
 * server is shut down and the components property is cleared.
 */
package de.norvovex.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponents;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.time.PureDate;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CurrencyManagerTest {

   /** A product without components: the server only opens its datastore. */
   public static class NoComponents implements ApplicationComponents {
      /**
       * One empty repository serves as both the application and the server repository: it adds no
       * classes and reports itself as server and client context.
       */
      private final AbstractComponentRepository empty = new AbstractComponentRepository() {
         protected void addClasses( Set<Class<? extends Component>> classes ) {
         }
         public boolean isServerContext() {
            return true;
         }
         public boolean isClientContext() {
            return true;
         }
      };
      public AbstractComponentRepository getApplicationRepository() {
         return empty;
      }
      public AbstractComponentRepository getServerRepository() {
         return empty;
      }
   }

   @BeforeAll
   static void startServer() throws Exception {
      // A fresh temporary directory becomes the application path, so each run starts without files
      // from an earlier run.
      File dir = Files.createTempDirectory( "money" ).toFile();
      ApplicationPath.setApplicationPath( dir.getAbsolutePath() );
      // NoComponents is named as the components class before the server starts.
      System.setProperty( Server.COMPONENTS_PROPERTY, NoComponents.class.getName() );
      assertTrue( Server.startServer() );
      store( currency( "EURO", "EUR" ) );
      store( currency( "USD", "USD" ) );
      store( rate( "R1", "2020-01-01", 1.10 ) );
      store( rate( "R2", "2020-07-01", 1.20 ) );
   }

   @AfterAll
   static void stopServer() {
      // The server instance is cleared and the JVM-wide property removed, so later test classes do
      // not inherit NoComponents.
      Server.shutdown( false );
      Server.setNull();
      System.clearProperty( Server.COMPONENTS_PROPERTY );
   }

   /**
    * The id goes into the key field Currency and the printable code into PrintConstant; for EURO
    * they differ, for USD they are the same.
    */
   private static Document currency( String id, String printConstant ) {
      Document document = Server.getServer().create( "Currency" );
      document.setValue( "Currency", new Value( id ) );
      document.setValue( "PrintConstant", new Value( printConstant ) );
      document.setValue( "CurrencyPrecision", new Value( 2 ) );
      return document;
   }

   private static Document rate( String id, String date, double rate ) throws Exception {
      Document document = Server.getServer().create( "ExchangeRate" );
      document.setValue( "ExchangeRate", new Value( id ) );
      // The rate links point at the currencies by their ids, EURO and USD, not by print constants.
      document.setValue( "FromCurrency", new Value( new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new Value( "EURO" ) ) ) );
      document.setValue( "ToCurrency", new Value( new com.cyteto.v20.document.DocumentLink( "Default", "Currency", new Value( "USD" ) ) ) );
      document.setValue( "Date", new Value( day( date ) ) );
      document.setValue( "Factor", new Value( 1.0 ) );
      // With Factor 1.0, Rate alone converts: 100 EURO at 1.10 gives 110 USD.
      document.setValue( "Rate", new Value( rate ) );
      return document;
   }

   private static java.util.Date day( String date ) throws Exception {
      // Parsed in the default time zone, so each date is local midnight of that day.
      return new SimpleDateFormat( "yyyy-MM-dd" ).parse( date );
   }

   private static void store( Document document ) throws Exception {
      document.save();
   }

   @Test
   void convertsWithTheNewestRateOnOrBeforeTheDay() throws Exception {
      CurrencyManager manager = new MoneyManagerPool( "0" ).getCurrencyManager();
      Currency euro = manager.getCurrencyByPrintConstant( "EUR" );
      Currency dollar = manager.getCurrencyById( "USD" );

      // 2020-03-15 lies between the two rate dates, so R1 applies: 100 × 1.10 = 110, and
      // exchangeBack turns 110 into 100.
      ExchangeRate rate = manager.getExchangeRate( euro, dollar, new PureDate( day( "2020-03-15" ) ) );
      assertEquals( 110.0, rate.exchange( 100 ), 1e-9 );
      assertEquals( 100.0, rate.exchangeBack( 110 ), 1e-9 );
      // 2021-01-01 is after R2's date, so the newer 1.20 gives 120.
      assertEquals( 120.0, manager.getExchangeRate( euro, dollar, new PureDate( day( "2021-01-01" ) ) ).exchange( 100 ), 1e-9 );
      // no rate yet on that day, and none for the other direction
      assertNull( manager.getExchangeRate( euro, dollar, new PureDate( day( "2019-12-31" ) ) ) );
      assertNull( manager.getExchangeRate( dollar, euro, new PureDate( day( "2021-01-01" ) ) ) );
   }

   @Test
   void exactDateFindsOnlyARateOfThatDay() throws Exception {
      // Built directly instead of through MoneyManagerPool, with the euro looked up by its id
      // EURO.
      CurrencyManager manager = new CurrencyManager( "0" );
      Currency euro = manager.getCurrencyById( "EURO" );
      Currency dollar = manager.getCurrencyById( "USD" );
      // With the exact flag, R1 from 2020-01-01 no longer counts for 2020-03-15, so no rate is
      // found.
      assertNull( manager.getExchangeRate( euro, dollar, new PureDate( day( "2020-03-15" ) ), true ) );
      // R2 is dated 2020-07-01 itself, so the exact lookup finds it.
      assertEquals( 120.0, manager.getExchangeRate( euro, dollar, new PureDate( day( "2020-07-01" ) ), true ).exchange( 100 ), 1e-9 );
   }

}
