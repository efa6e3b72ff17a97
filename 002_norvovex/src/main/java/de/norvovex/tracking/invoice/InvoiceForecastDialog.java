package de.norvovex.tracking.invoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Calendar;

/**
 * The invoice forecast of a project from Start to End: one "InvoiceForecast" per month, dated the
 * first of the month (an existing one of the project and month is updated), with the asset amount
 * booked up to then, the month's invoiced amount, preliminary charge and rebate, and the costs of
 * the month still to be billed. The forecasts are saved and listed in the field "Forecasts".
 */
public class InvoiceForecastDialog extends View {

   public InvoiceForecastDialog( Application application, Document parameterData ) {
      super( application );
      setCaption( application.getCaption( "InvoiceForecast", "Invoice forecast" ) );
      Document data = getDocument( true );
      CollectionDocument forecasts = new CollectionDocument( application, "InvoiceForecast" );
      try {
         DocumentLink projectLink = parameterData.documentLinkValue( "Project" );
         projectLink.setAccessControl( false );
         Document project = application.load( projectLink );
         DateTime month = firstOfMonth( parameterData.dateTimeValue( "Start" ) );
         DateTime end = parameterData.dateTimeValue( "End" );
         // Every month whose first day is not after End is included; for example, Start 15 March
         // and End 10 May give March, April and May.
         for ( ; month.compare( end ) <= 0; month.add( Calendar.MONTH, 1 ) ) {
            Document forecast = findForecast( project, month );
            double[] invoices = sumInvoiceAmounts( project, month, false );
            forecast.setValue( "AssetAmount", sumAssetChanges( project, month ) );
            forecast.setValue( "ChargePreliminary", invoices[ 0 ] );
            forecast.setValue( "Rebate", invoices[ 1 ] );
            forecast.setValue( "InvoiceAmountMonth", invoices[ 2 ] );
            // For example, an invoice of 1000 with a preliminary charge line of -300 gives [0] =
            // 300 and an AssetInvoiceMonth of 1300.
            forecast.setValue( "AssetInvoiceMonth", invoices[ 2 ] + invoices[ 0 ] + invoices[ 1 ] );
            forecast.setValue( "ForecastAmount", costsToBeBilled( project, month ) );
            forecast.setValue( "Probability", project.getValue( "Probability" ) );
            forecast.setValue( "DateCreated", application.getLocalTime().now() );
            // Calendar.MONTH is zero-based, so January is looked up under the key "0".
            forecast.setValue( "Month", application.getCaption( "Value.Month", "" + month.get( Calendar.MONTH ) ) );
            forecast.setValue( "Year", month.get( Calendar.YEAR ) );
            // Each month is saved at once, so the months before a failure stay stored and are
            // still listed.
            forecast.save( true, false );
            forecasts.addDocument( forecast );
         }
      }
      catch ( Exception ex ) {
         // A failure ends the loop; "Forecasts" below still lists the forecasts added before it.
         application.log( ex );
         show( ex );
      }
      // This runs even after a failure, so the field is always set, possibly to an empty
      // collection.
      data.setValue( "Forecasts", new Value( forecasts.getCollection() ) );
   }

   private static DateTime firstOfMonth( DateTime date ) {
      DateTime first = new DateTime( date );
      first.setMidnight( false );
      first.set( Calendar.DAY_OF_MONTH, 1 );
      return first;
   }

   private static DateTime endOfMonth( DateTime month ) {
      DateTime end = firstOfMonth( month );
      end.add( Calendar.MONTH, 1 );
      // One millisecond before the next first of the month, for example 31 January 23:59:59.999;
      // month lengths come from Calendar.
      end.add( Calendar.MILLISECOND, -1 );
      return end;
   }

   private Document findForecast( Document project, DateTime month ) {
      Query query = Query.create( false, "InvoiceForecast" );
      query.add( "Project", "=", new Value( project.createDocumentLink() ) );
      // The match is on exact equality, so the estimation date must always be the value
      // firstOfMonth gives for that month.
      query.add( "EstimationDate", "=", new Value( month ) );
      CollectionDocument found = getApplication().performQuery( query );
      if ( found.getDocumentCount() > 0 ) {
         // With several forecasts for the same project and month, only the first one found is
         // updated.
         return found.getDocument( 0 );
      }
      // A new forecast is not stored until the caller saves it.
      Document forecast = getApplication().create( "InvoiceForecast" );
      forecast.setValue( "Project", new Value( project.createDocumentLink() ) );
      forecast.setValue( "EstimationDate", new Value( month ) );
      return forecast;
   }

   /**
    * The asset amount of the project at the estimation date: its InitialAssetAmount and the
    * AssetAmount of its asset changes estimated up to the date (or undated).
    */
   public static double sumAssetChanges( Document project, DateTime estimationDate ) {
      double sum = project.hasValue( "InitialAssetAmount" ) ? project.doubleValue( "InitialAssetAmount" ) : 0;
      Application application = project.getApplication();
      // Without an AssetChange template, only the initial amount counts.
      if ( application.getTemplate( "AssetChange" ) != null ) {
         Query query = Query.create( false, "AssetChange" );
         query.add( "Project", "=", new Value( project.createDocumentLink() ) );
         for ( Document asset : application.performQuery( query ) ) {
            // Undated asset changes always count; dated ones count up to and including the
            // estimation date.
            if ( asset.getValue( "EstimationDate" ).isNull() || asset.dateValue( "EstimationDate" ).compare( estimationDate ) <= 0 ) {
               sum += asset.doubleValue( "AssetAmount" );
            }
         }
      }
      return sum;
   }

   /**
    * The billed invoices of the project booked in the month of the estimation date (with
    * untilMonthEnd all booked up to the month's end): [0] the preliminary charges and [1] the
    * rebates taken off (both positive), [2] the invoiced amount.
    */
   public static double[] sumInvoiceAmounts( Document project, DateTime estimationDate, boolean untilMonthEnd ) {
      double[] sums = new double[ 3 ];
      Query query = Query.create( false, "InvoiceHeader" );
      query.add( "Project", "=", new Value( project.createDocumentLink() ) );
      if ( !untilMonthEnd ) {
         // With untilMonthEnd set there is no lower bound, so every earlier booking is included.
         query.add( "BookingDate", ">=", new Value( firstOfMonth( estimationDate ) ) );
      }
      query.add( "BookingDate", "<=", new Value( endOfMonth( estimationDate ) ) );
      query.add( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );
      for ( Document invoice : project.getApplication().performQuery( query ) ) {
         sums[ 2 ] += invoice.doubleValue( "InvoiceAmount" );
         for ( Document line : new InvoiceHeader( invoice ).getLines() ) {
            if ( line.booleanValue( "ChargingPreliminaryInvoice" ) ) {
               // The line amounts are subtracted, so negative charge and rebate lines add up to
               // positive sums.
               sums[ 0 ] -= line.doubleValue( "AmountExternal" );
            }
            else if ( line.hasValue( "RebatePosition" ) && line.booleanValue( "RebatePosition" ) ) {
               sums[ 1 ] -= line.doubleValue( "AmountExternal" );
            }
         }
      }
      return sums;
   }

   /**
    * The chargeable turnover of the project's jobs (with its subprojects) in the month of the
    * estimation date, from the figures.
    */
   public static double costsToBeBilled( Document project, DateTime estimationDate ) {
      Application application = project.getApplication();
      FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class );
      SimpleFigureId figureId = new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.CHARGEABLE, "Job" );
      double sum = 0;
      for ( Document job : new Project( project ).getJobs( true, false ) ) {
         Result result = figuresManager.getFigure( application.getClientId(), figureId,
            new BasicParam( job, FigureRange.DEFAULT, TimeInterval.DEFAULT, firstOfMonth( estimationDate ).getTime(),
               endOfMonth( estimationDate ).getTime(), false ),
            new FigureAgeDefinition( 0 ), true );
         // Jobs without a figure value add nothing.
         if ( result != null && result.getValue() != null ) {
            sum += result.getValue().getValue().doubleValue();
         }
      }
      return sum;
   }
}
