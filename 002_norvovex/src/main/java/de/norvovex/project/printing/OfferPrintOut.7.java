package de.norvovex.project.printing;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.project.OfferHeader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/*
 * Helpers that gather payment plans, fill the payment, phase and activity
 * sections of the offer template, and list occupation prices for printing.
 */
public class OfferPrintOut {

  private static CollectionDocument getPaymentPlans( Document offer,
                                                     Document projectDoc )
  {
    Application application = offer.getApplication();

    CollectionDocument contracts = new CollectionDocument( application, false );
    CollectionDocument paymentPlans = new CollectionDocument( application,
                                                              false );

    // If the offer names a contract, only that contract's payment plans are used. Otherwise all
    // contracts of the project are searched, skipping closed ones when the template has a status
    // field.
    if( offer.hasValue( "Contract" ) && !offer.getValue( "Contract" ).isNull() )
    {
      try
      {
        Document contract = offer.followLink( "Contract", false );
        if( contract != null )
        {
          ValueList plans = contract.collectionValue( "PaymentPlans" );

          for( int d = 0; d < plans.size(); d++ )
          {
            DocumentLink linkPlan = plans.get( d ).documentLinkValue();
            // Access control is turned off on each link so that plans the current user cannot open
            // are still printed.
            linkPlan.setAccessControl( false );

            Document planDoc = application.getDocument( linkPlan );
            if( planDoc != null )
            {
              paymentPlans.addDocument( planDoc );
            }
          }
        }
      } catch( Exception ex )
      {
        application.log( ex );
      }
    } else
    {
      DocumentTemplate contractTemplate = application
                                              .getTemplate( "Contract" );

      Query q = new Query();
      q.setDocumentType( "Contract" );
      q.setAccessControl( false );
      q.add( Query.exp( "Project", //
                        "=",
                        new Value( projectDoc.createDocumentLink() ) ) );
      if( contractTemplate.hasValue( "ContractStatus" ) )
      {
        q.add( Query.exp( "ContractStatus", //
                          "!=",
                          new Value( ContractStatus.CLOSED.toString() ) ) );
      }

      contracts = application.performQuery( q );

      for( int contractIndex = 0; //
      contractIndex < contracts.getDocumentCount(); //
      contractIndex++ )
      {
        Document contractDoc = contracts.getDocument( contractIndex );

        ValueList payments = contractDoc.collectionValue( "PaymentPlans" );

        for( int pplIndex = 0; pplIndex < payments.size(); pplIndex++ )
        {
          DocumentLink link = payments.get( pplIndex ).documentLinkValue();
          link.setAccessControl( false );

          try
          {
            Document planDoc = application.getDocument( link );

            if( planDoc != null )
            {
              paymentPlans.addDocument( planDoc );
            }
          } catch( AccessException ex )
          {
          } catch( DatastoreException ex )
          {
            application.log( ex );
          }
        }
      }
    }
    return paymentPlans;
  }

  private static void printContracts( Document offer,
                                      Document projectDoc,
                                      TemplateReplacer template )
  {
    Application application = projectDoc.getApplication();

    CollectionDocument paymentPlans = getPaymentPlans( offer, projectDoc );

    // With no plans the payment section is filled with single blanks so that the placeholders do
    // not show up in the output.
    if( paymentPlans.getDocumentCount() < 1 )
    {
      template.replacePosition( "Zahlungsplaene", "PaymentPlanName", " " );
      template.replacePosition( "Zahlungsplaene", "Name", " " );
      template.replacePosition( "Zahlungsplaene", "Termin", " " );
      template.replacePosition( "Zahlungsplaene", "Betrag", " " );
      template.replacePosition( "Zahlungsplaene", "Ziel", " " );
      template.replacePosition( "Zahlungsplaene", "Index", " " );
      template.replacePosition( "Zahlungsplaene", "Index2", " " );
    } else
    {
      int max = paymentPlans.getDocumentCount();

      for( int m = 0; m < max; m++ )
      {
        Document paymentPlanDoc = paymentPlans.getDocument( m );
        // Final-booking plans are not printed, but they still count towards m and max. Numbering
        // can therefore skip a number, and the last printed plan may not get the final acceptance
        // text.
        if( !paymentPlanDoc.hasValue( "FinalBooking" )
            || !paymentPlanDoc.booleanValue( "FinalBooking" ) )
        {
          template.replacePosition( "Zahlungsplaene",
                                    "Name",
                                    paymentPlanDoc.stringValue( "Description" ) );
          template.replacePosition( "Zahlungsplaene", //
                                    "PaymentPlanName",
                                    paymentPlanDoc.stringValue( "Description" ) );
          String paymentDate = "";
          if( !paymentPlanDoc.getValue( "Date" ).isNull() )
          {
            paymentDate = paymentPlanDoc.dateValue( "Date" ).getDateString();
          }
          template.replacePosition( "Zahlungsplaene",
                                    "Termin",
                                    paymentDate );
          if( paymentPlanDoc.hasValue( "InvoiceAmount" ) )
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Betrag",
                                      StringUtils
                                          .printPrecision( paymentPlanDoc
                                                               .doubleValue( "InvoiceAmount" ),
                                                           2 ) );
          } else
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Betrag",
                                      StringUtils.printPrecision( 0.0, 2 ) );
          }
          template.replacePosition( "Zahlungsplaene",
                                    "Index",
                                    "" + (m + 1) + ". Zahlung" );
          template.replacePosition( "Zahlungsplaene", //
                                    "Index2",
                                    "" + (m + 1) );
          // Every plan except the last in the collection gets the "Acceptance" caption, and the
          // last one gets "General Acceptance".
          if( m < max - 1 )
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Ziel",
                                      application
                                          .getCaption( "Printing",
                                                       "Acceptance" ) );
          } else
          {
            template.replacePosition( "Zahlungsplaene",
                                      "Ziel",
                                      application
                                          .getCaption( "Printing",
                                                       "General Acceptance" ) );
          }
        }
      }
    }
  }

  public static boolean checkPaymentPlans( Document offer )
  {
    // checks whether an offer for a fixed-price project
    // has the payment plans it needs

    boolean ok = true;

    OfferHeader offUtil = new OfferHeader( offer );
    Document projectDoc = offUtil.getProjectDocument();
    String typeCommission = "Aufwand";

    // If the commission type is empty, it is treated as effort-based, and the check passes.
    if( !projectDoc.getValue( "TypeCommision" ).isNull() )
    {
      typeCommission = projectDoc.stringValue( "TypeCommision" );
    }

    // Only fixed-price projects need at least one payment plan. All other types always pass.
    if( typeCommission.equals( "Festpreis" ) )
    {
      CollectionDocument paymentPlans = getPaymentPlans( offer, projectDoc );

      if( paymentPlans.getDocumentCount() < 1 )
      {
        ok = false;
      }
    }

    return ok;
  }

  private static void printOccupationTable( Document offerHeader,
                                            Document project,
                                            TemplateReplacer template,
                                            byte outputType )
  {
    Application application = offerHeader.getApplication();

    ValueList offerLines = offerHeader.collectionValue( "OfferLines" );

    Map<DocumentLink, Double> occupationAmountsMap = new HashMap<DocumentLink, Double>();
    Map<DocumentLink, Double> occupationHoursMap = new HashMap<DocumentLink, Double>();

    for( int i = 0; i < offerLines.size(); i++ )
    {
      Value lineKey = new Value( offerLines.get( i ).documentLinkValue() );
      DocumentLink link = lineKey.documentLinkValue();

      Document offerLineDoc = null;
      Document sourceDoc = null;
      try
      {
        offerLineDoc = application.getDocument( link );
      } catch( DatastoreException ex )
      {
        application.log( ex );
      } catch( AccessException ex )
      {
        application.log( ex );
      }
      if( offerLineDoc != null )
      {
        try
        {
          sourceDoc = application.getDocument( offerLineDoc
                                                   .get( "Source" )
                                                   .documentLinkValue() );
        } catch( DatastoreException ex )
        {
          application.handleException( ex );
        } catch( AccessException ex )
        {
          application.handleException( ex );
        }
        // Lines whose source is missing or is not a job are left out of the occupation table.
        if( sourceDoc != null && sourceDoc.getType().equals( "Job" ) ) // only lines that come from jobs
        {
          DocumentLink occupationLink = sourceDoc
                                            .documentLinkValue( "Occupation" );
          double hours = offerLineDoc.doubleValue( "Hours" );
          double extAmount = offerLineDoc.doubleValue( "AmountExternal" );

          Double hoursSum = new Double( 0.0 );
          Double amountSum = new Double( 0.0 );

          // Hours and external amounts are summed per occupation link over all offer lines that
          // come from jobs. Both maps always get the same keys, so the lookup in the output loop
          // is never empty.
          if( occupationHoursMap.containsKey( occupationLink ) )
          {
            hoursSum = occupationHoursMap.get( occupationLink );
          }
          hoursSum = new Double( hoursSum.doubleValue() + hours );
          occupationHoursMap.put( occupationLink, hoursSum );

          if( occupationAmountsMap.containsKey( occupationLink ) )
          {
            amountSum = occupationAmountsMap.get( occupationLink );
          }
          amountSum = new Double( amountSum.doubleValue() + extAmount );
          occupationAmountsMap.put( occupationLink, amountSum );
        }
      }
    }

    // With no job-based lines the phase rows are filled with a single blank so that the template
    // section still gets a value.
    if( occupationAmountsMap.size() < 1 )
    {
      template.replacePosition( "Phasen", "Name", " " );
      template.replacePosition( "Phasen", "Satz", " " );
      template.replacePosition( "Phasen", "Tage", " " );
      template.replacePosition( "Phasen", "Summe", " " );
    }

    double sumDays = 0.0;
    double sumAmounts = 0.0;

    // The default is 9 hours per man day. An empty project value gives 8 only for output types 21
    // and 23. A value of zero is reset to 9 below so that the day count is never divided by zero.
    double hoursPerManDay = 9.0;

    if( project.hasValue( "HoursPerManDay" ) )
    {
      if( !project.getValue( "HoursPerManDay" ).isNull() )
      {
        hoursPerManDay = project.doubleValue( "HoursPerManDay" );
      } else
      {
        if( outputType == 21
            || outputType == 23 )
        {
          hoursPerManDay = 8.0;
        }
      }
    }

    if( hoursPerManDay == 0.0 )
    {
      hoursPerManDay = 9.0;
    }

    template.replace( "HPT", StringUtils.printPrecision( hoursPerManDay, 1 ) );

    for( DocumentLink occLink : occupationAmountsMap.keySet() )
    {
      double amounts = occupationAmountsMap.get( occLink ).doubleValue();
      // Days are summed hours divided by hours per man day, for example 36 h / 9 = 4.00 days. With
      // 4000.00 in external amounts the rate is then 1000.00 per day.
      double days = occupationHoursMap.get( occLink )
                                      .doubleValue()
                    / hoursPerManDay;

      double price = 0.0;
      // An occupation whose hours add up to zero gets a rate of 0 so that no division by zero
      // takes place.
      if( days != 0.0 )
      {
        price = amounts / days;
      }

      sumDays += days;
      sumAmounts += amounts;

      String occupationKey = null;

      try
      {
        occupationKey = Links.getFirstKey( application, occLink );
      } catch( DataNotFoundException ex )
      {
        application.log( ex );
      }

      template.replacePosition( "Phasen", "Name", occupationKey );
      template.replacePosition( "Phasen",
                                "Satz",
                                StringUtils.printPrecision( price, 2 ) );
      template.replacePosition( "Phasen",
                                "Tage",
                                StringUtils.printPrecision( days, 2 ) );
      template.replacePosition( "Phasen",
                                "Summe",
                                StringUtils.printPrecision( amounts, 2 ) );
    }

    double riskSurcharge = 0.0;
    double riskDays = 0.0;
    double riskAmount = 0.0;

    if( project.hasValue( "RiskExtraCharge" )
        && !project.getValue( "RiskExtraCharge" ).isNull() )
    {
      riskSurcharge = project.doubleValue( "RiskExtraCharge" );

      // The risk surcharge is a percentage of both totals. For example 10 % on 20 days and
      // 15000.00 gives 2 days and 1500.00, for totals of 22 days and 16500.00.
      riskAmount = sumAmounts * riskSurcharge / 100.0;
      riskDays = sumDays * riskSurcharge / 100.0;
    }

    double totalSumDays = sumDays + riskDays;
    double totalSumAmounts = sumAmounts + riskAmount;

    template.replace( "ZSummeTage",
                      StringUtils.printPrecision( sumDays, 2 ) );
    template.replace( "ZSummeBetrag",
                      StringUtils.printPrecision( sumAmounts, 2 ) );
    template.replace( "RisikoProzent",
                      StringUtils.printPrecision( riskSurcharge, 2 ) );
    template.replace( "RisikoTage",
                      StringUtils.printPrecision( riskDays, 2 ) );
    template.replace( "RisikoBetrag",
                      StringUtils.printPrecision( riskAmount, 2 ) );
    template.replace( "TSummeTage",
                      StringUtils.printPrecision( totalSumDays, 2 ) );
    template.replace( "TSummeBetrag",
                      StringUtils.printPrecision( totalSumAmounts, 2 ) );
  }

  private static void printOfferOccupations( TemplateReplacer template,
                                             Application application,
                                             double workingHoursDay,
                                             DecimalFormat currencyFormat,
                                             Document offer,
                                             Document project,
                                             Document customer )
  {
    String sortFieldName = "SortInOfferPrint";
    DocumentTemplate occupationTemplate = application
                                              .getTemplate( "Default", "Occupation" );

    // The price list is built only when the occupation template defines the sort field. Without
    // that field the activity section is skipped, apart from the job occupation block below.
    if( occupationTemplate.hasValue( sortFieldName ) )
    {
      SortedMap<CompoundComparable, Document> occupationsSorted = //
      new TreeMap<CompoundComparable, Document>();

      CollectionDocument consideredOccupations = //
      // documents of type "Occupation" that were sorted into map 'occupationsSorted'

      new CollectionDocument( application );

      // step 1: project wise

      if( project != null )
      {
        Query query = Query.create( false, "ProjectwiseOccupation" );
        query.add( Query.exp( "Project", //
                              "=",
                              new Value( project.createDocumentLink() ) ) );
        query.add( Query.exp( "HourlyPrice", ">", new Value( 0.0 ) ) );
        CollectionDocument projectwiseOccupations = application
                                                        .performQuery( query );

        for( int i = 0; i < projectwiseOccupations.getDocumentCount(); i++ )
        {
          Document projecOccupationDoc = projectwiseOccupations
                                              .getDocument( i );
          Document occupationDoc = null;
          try
          {
            occupationDoc = projecOccupationDoc
                                .followLink( "Occupation", false );
          } catch( DataNotFoundException e )
          {
            application.log( e );
          } catch( AccessException e )
          {
            application.log( e );
          }

          CompoundComparable scc = new SimpleCompoundComparable();
          scc = new SimpleCompoundComparable( occupationDoc
                                                  .getValue( sortFieldName ),
                                              Double.valueOf( 1.0
                                                  / projecOccupationDoc
                                                        .doubleValue( "HourlyPrice" ) ),
                                              projecOccupationDoc
                                                  .getValue( "Project" ),
                                              projecOccupationDoc
                                                  .getValue( "Occupation" ) );

          consideredOccupations.addDocument( occupationDoc );
          occupationsSorted.put( scc, projecOccupationDoc );
        }
      }

      // step 2: customer wise

      if( customer != null )
      {
        Query query = Query.create( false, "CustomerwiseOccupation" );
        query.add( Query.exp( "Customer", //
                              "=",
                              new Value( customer.createDocumentLink() ) ) );
        query.add( Query.exp( "HourlyPrice", ">", new Value( 0.0 ) ) );
        CollectionDocument customerwiseOccupations = application
                                                         .performQuery( query );

        for( int i = 0; i < customerwiseOccupations.getDocumentCount(); i++ )
        {
          Document customerOccupationDoc = customerwiseOccupations
                                               .getDocument( i );
          Document occupationDoc = null;
          try
          {
            occupationDoc = customerOccupationDoc
                                .followLink( "Occupation", false );
          } catch( DataNotFoundException e )
          {
            application.log( e );
          } catch( AccessException e )
          {
            application.log( e );
          }

          // A customer-wise price is used only when its occupation has no project-wise price yet.
          // Project-wise entries come first because they are collected in step 1.
          if( occupationDoc != null
              && !consideredOccupations.getCollection()
                                       .contains( new Value( occupationDoc
                                                                 .createDocumentLink() ) ) )
          {
            // if found customerwiseOccupation does not have a corresponding Occupation
            //   treat the customerwiseOccupation as if there would not exist one
            // if a customerwiseOccupation with the corresponding Occupation was found
            //   already (by the projectwise selection before): ignore it too

            CompoundComparable scc = new SimpleCompoundComparable();
            scc = new SimpleCompoundComparable( occupationDoc
                                                    .getValue( sortFieldName ),
                                                Double.valueOf( 1.0
                                                    / customerOccupationDoc
                                                          .doubleValue( "HourlyPrice" ) ),
                                                customerOccupationDoc
                                                    .getValue( "Customer" ),
                                                customerOccupationDoc
                                                    .getValue( "Occupation" ) );

            consideredOccupations.addDocument( occupationDoc );
            occupationsSorted.put( scc, customerOccupationDoc );
          }
        }
      }

      // step 3: all other occupations with an hourly price

      Query query = Query.create( false, "Occupation" );
      query.add( Query.exp( "HourlyPrice", ">", new Value( 0.0 ) ) );
      CollectionDocument occupations = application.performQuery( query );

      for( Document occupationDoc : occupations )
      {
        DocumentLink occupationLink = occupationDoc.createDocumentLink();
        Value occupationValue = new Value( occupationLink );

        // Step 3 adds only occupations that got no project- or customer-wise price, so each
        // occupation is listed once. Its key has three parts instead of four, so it is ordered by
        // sort field and price, then by its own occupation value.
        if( !consideredOccupations.getCollection()
                                  .contains( occupationValue ) )
        {
          CompoundComparable scc = new SimpleCompoundComparable();
          scc = new SimpleCompoundComparable( occupationDoc
                                                  .getValue( sortFieldName ),
                                              Double.valueOf( 1.0
                                                  / occupationDoc
                                                        .doubleValue( "HourlyPrice" ) ),
                                              occupationDoc
                                                  .getValue( "Occupation" ) );

          occupationsSorted.put( scc, occupationDoc );
        }
      }

      String groupName = "";

      
      for( CompoundComparable scc : occupationsSorted.keySet() )
      {
        Document custOccupationDoc = occupationsSorted.get( scc );

        String custOccupationDescription = custOccupationDoc
                                               .getLocalizedValue( "Description" );

        String actualGroupName = "";

        // The first key part is the sort field value. It serves as the group name, and a new group
        // row is printed whenever it changes between neighbouring sorted entries.
        Value actualGroupValue = (Value)scc.get( 0 );

        if( actualGroupValue != null
            && actualGroupValue.stringValue() != null )
        {
          actualGroupName = actualGroupValue.stringValue();
        }

        // Because the entries are sorted, each group header is printed only once. The empty group
        // name that groupName starts with prints no header for entries without a sort field.
        if( !groupName.equals( actualGroupName ) )
        {
          template.replacePosition( "Taetigkeiten",
                                    "GroupName",
                                    actualGroupName );
          template.replacePosition( "Taetigkeiten", "Taetigkeit", "" );
          template.replacePosition( "Taetigkeiten", "Stundensatz", "" );
          template.replacePosition( "Taetigkeiten", "Tagessatz", "" );

          groupName = actualGroupName;
        }

        // The group name is cleared on the activity row itself so that it shows only on the header
        // row.
        template.replacePosition( "Taetigkeiten", "GroupName", "" );
        template.replacePosition( "Taetigkeiten",
                                  "Taetigkeit",
                                  custOccupationDescription );

        if( custOccupationDoc.getValue( "HourlyPrice" ).isNull() )
        {
          template.replacePosition( "Taetigkeiten", "Stundensatz", "" );
          template.replacePosition( "Taetigkeiten", "Tagessatz", "" );
        } else
        {
          double hourlyPrice = custOccupationDoc.doubleValue( "HourlyPrice" );
          // The day rate is the hourly rate times the caller's hours per working day, for example
          // 100.00 times 8 gives 800.00.
          double dayPrice = hourlyPrice * workingHoursDay;

          template.replacePosition( "Taetigkeiten",
                                    "Stundensatz",
                                    StringUtils
                                        .printPrecision( hourlyPrice,
                                                         2,
                                                         currencyFormat ) );

          template.replacePosition( "Taetigkeiten",
                                    "Tagessatz",
                                    StringUtils
                                        .printPrecision( dayPrice,
                                                         2,
                                                         currencyFormat ) );
        }
      }
    }

    Value printJobOccupations = offer.getProperty( "PrintJobOccupations" );
    // The offer property has to be present, non-null and true for the job occupations to be
    // listed.
    if( printJobOccupations != null && !printJobOccupations.isNull() 
        && printJobOccupations.booleanValue() )
    {
      OfferHeader offerUtil = new OfferHeader( offer );
      CollectionDocument lines = offerUtil.getLines();
      // A sorted set keyed by description and unit price prints each combination once, ordered by
      // name and then by price. Two lines with the same occupation but different prices give two
      // rows.
      SortedSet<SimpleCompoundComparable> occupationPrices = new TreeSet<SimpleCompoundComparable>();
      for( int l = 0; l < lines.getDocumentCount(); l++ )
      {
        Document line = lines.getDocument( l );
        if( !line.getValue( "Source" ).isNull() )
        {
          try
          {
            Document source = line.followLink( "Source", false );
            if( source != null && source.getType().equals( "Job" )
                && !source.getValue( "Occupation" ).isNull() )
            {
              Document occupation = source.followLink( "Occupation", false );
              double price = line.doubleValue( "UnitPrice" );
              SimpleCompoundComparable scc = new SimpleCompoundComparable( occupation.stringValue( "Description" ),
                                                                           new Double( price ) );
              occupationPrices.add( scc );
            }
          } catch(Exception ex){
            application.log( ex );
          }
        }
      }
      for (SimpleCompoundComparable scc : occupationPrices){
        String occupationName = (String)scc.get( 0 );
        String occupationPrice = StringUtils.printPrecision( ((Double)scc.get( 1 )).doubleValue(), 2);
        template.replacePosition( "Taetigkeiten",
                                  "Bezeichnung",
                                  occupationName );
        template.replacePosition( "Taetigkeiten",
                                  "Preis",
                                  occupationPrice );
      }
      
    }
  }

}
