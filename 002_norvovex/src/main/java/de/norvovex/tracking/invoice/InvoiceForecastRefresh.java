/*
 * Lets a user choose units, projects and an end date in a parameter view, then recomputes the
 * stored invoice forecast documents of the chosen projects and writes asset, invoice, rebate and
 * forecast amounts onto each one. The view's listener turns the selected units into a project
 * query, which is also filtered by the configured passive and active workflow states. It adds the
 * matches to the picked projects, checks that projects and an end date are present, and calls
 * refresh. refresh makes three passes: it reads cost ceilings for qualifying projects, updates
 * each loaded forecast in project and date order while keeping a running cost sum per project, and
 * then recalculates the forecast sum and current-forecast link on every project it touched.
 * removeForecasts is a separate entry that deletes all forecasts of a project moving to a lost,
 * unrealised or cancelled pitch and stores their summed amount on the project.
 */
package de.norvovex.tracking.invoice;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Action whose perform only builds and shows the parameter view; all computation happens later, in
 * the listener and the static methods.
 */
public class InvoiceForecastRefresh extends GeneralAction {


  /**
   * Builds the parameter document and layout anew on each call, so every invocation shows a fresh
   * view; the source argument is not read.
   */
  public void perform( Object source ) {

    View view = application.getViewManager().createView();
    view.setCaption( application.getCaption
                          ( "InvoiceForecast", "Invoice Forecast Refresh" ) );

    // A DuplicateValueException from any addValue ends this block early and is ignored, leaving
    // the remaining fields and properties unset.
    try {
      Document document = view.getDocument( true );
      TimePeriod period = DateUtils.createPeriod( ( byte ) 12 );
      // The End field starts at the start of the period built by DateUtils.createPeriod and is
      // made editable through the Enabled property.
      document.addValue( "End", new Value
          ( period.getStart(), Value.TYPE_DATE ), false );
      document.setProperty( "End", "Enabled", new Value( "1" ) );
      
      // Units is a link field filled from the Units query, shown as a select box and limited to
      // Unit documents; new and copy are hidden while paste, find and remove stay available.
      document.addValue( "Units", new Value
          ( (byte) 7 ), false );
      document.setProperty( "Units", "Query", new Value( "Units" ) );
      document.setProperty( "Units", "DefaultType", new Value ( "DOCUMENT_LINK" ) );
      document.setProperty( "Units", "IsSelectBox", new Value( "1" ) );
      document.setProperty( "Units", "FilterCombo", new Value( "0" ) );
      document.setProperty( "Units", "ShowNew", new Value( false ) );
      document.setProperty( "Units", "ShowCopy", new Value( false ) );
      document.setProperty( "Units", "ShowPaste", new Value( true ) );
      document.setProperty( "Units", "ShowFind", new Value( true ) );
      document.setProperty( "Units", "ShowRemove", new Value( true ) );
      document.setProperty( "Units", "AutoTranslate", new Value( false ) );
      document.setProperty( "Units", "AllowedDocumentType", new Value( "Unit" ) );

      // Projects takes its choices from the scripted collection with the Active, Passive and
      // TopProject flags set, and accepts only Project documents.
      document.addValue( "Projects", new Value (( byte ) 7), false );
      document.setProperty( "Projects", "Collection", 
          new Value("bshclass:Collection_MetaStateProjects.java?Active=1&Passive=1&TopProject=1")); 
      document.setProperty( "Projects", "DefaultType", new Value ( "DOCUMENT_LINK" ) );

      document.setProperty( "Projects", "FilterCombo", new Value( "0" ) );
      document.setProperty( "Projects", "ShowNew", new Value( false ) );
      document.setProperty( "Projects", "ShowCopy", new Value( false ) );
      document.setProperty( "Projects", "ShowPaste", new Value( true ) );
      document.setProperty( "Projects", "ShowFind", new Value( true ) );
      document.setProperty( "Projects", "ShowRemove", new Value( true ) );
      document.setProperty( "Projects", "AutoTranslate", new Value( false ) );
      document.setProperty( "Projects", "AllowedDocumentType", new Value( "Project" ) );
    }
    catch ( DuplicateValueException ex ) {
      // do nothing
    }

    // Each field takes one grid row, with its label in column 0 and its input in column 2; row is
    // advanced after each pair so the button lands below the last field.
    int row = 0;

    
    // Units
    
    ViewComponent c = view.createViewComponent
                       ( ( byte ) 1, "UnitLabel", 0, row, 1, 1 );
                       
    (( LabelComponent ) c).setCaption
                       ( application.getCaption( "InvoiceForecast", "Units" ) );
        
    // The input component carries the field name Units, the same name the listener later reads
    // from the view's document.
    c = view.createViewComponent
                  ( ( byte ) 3, "Units", 2, row, 1, 1 );

    row++;


   // Projects
   
   c = view.createViewComponent( ( byte ) 1, "ProjectLabel", 0, row, 1, 1 );
   (( LabelComponent ) c).setCaption
                         ( application.getCaption( "InvoiceForecast", "Projects" ) );
         
   c = view.createViewComponent
                  ( ( byte ) 3, "Projects", 2, row, 1, 1 );
            
   row++;
   


    // End
    
    c = view.createViewComponent
                       ( ( byte ) 1, "End_Label", 0, row, 1, 1 );
                       
    (( LabelComponent ) c).setCaption
                       ( application.getCaption( "InvoiceForecast", "End" ) );
        
    c = view.createViewComponent
                  ( ( byte ) 3, "End", 2, row, 1, 1 );
        
    row++;

   
    // The button sends the command Perform, which is the only command the listener reacts to.
    view.addButton(
        new Geometry( 1, row, 2, 4 ), "",
        "perform_b1_green_22.gif", null, "actionEvent:Perform" );

    view.setActionListener( new ExtendedActionListener() {
      public void actionPerformed( ActionEvent e ) throws Exception {
        // The event source is the parameter view itself, so its document holds the values the user
        // entered.
        View parameterView = ( View ) e.getSource();
        Document parameterData = parameterView.getDocument();
        if ( e.getActionCommand().equals( "Perform" )) {
          // Both lists start empty so that a missing selection gives an empty list instead of null
          // for the checks below.
          ValueList projects = new ValueList( application );
          ValueList units = new ValueList( application );
          DateTime end = null;
          if (! parameterData.getValue( "Projects" ).isNull()) {
            projects = parameterData.collectionValue( "Projects" );
          }
          // When units are selected, the projects found for them are appended to any explicitly
          // picked projects.
          if (! parameterData.getValue( "Units" ).isNull() ){ 

            units = parameterData.collectionValue( "Units" );
            
            Query query = Query.create("Project");
            int max = units.size();
            // A single unit becomes a plain equality condition; two or more become one equality
            // expression per unit, grouped with the false flag into one QueryExpression.
            if ( max == 1 ){  
                query.add( "Unit", "=", units.get(0));
             } else {
                QueryExpression[] exp = new QueryExpression[ max ];
                for ( int u = 0; u < max; u++ ){
                    exp[u] = Query.exp("Unit", "=", units.get(u));
                }
                query.add( new QueryExpression( false, exp ) );
             }
            ProjectWorkflowConfig projectWorkflowConfig
            = application.getComponentOfType(ProjectWorkflowConfig.class);
             
             Collection passiveStates = projectWorkflowConfig.getPassiveStates();
             Collection activeStates = projectWorkflowConfig.getActiveStates();
             
             // The states array is sized for both state collections; expIndex fills passive states
             // first and then continues with the active ones, so 2 passive and 3 active states use
             // slots 0-1 and then 2-4.
             int max2 = passiveStates.size() + activeStates.size();
             QueryExpression[] statesExp = new QueryExpression[max2];
             int expIndex = 0;
             
             Iterator iterator = passiveStates.iterator();
             while (iterator.hasNext()) {
               statesExp[expIndex] = new QueryExpression(Query.exp("Active","=", (Value)iterator.next()));
               expIndex++;
             }
             
             Iterator iterator1 = activeStates.iterator();
             while (iterator1.hasNext()) {
               statesExp[expIndex] = new QueryExpression(Query.exp("Active","=", (Value)iterator1.next()));
               expIndex++;
             }
            
            // The state conditions are grouped in the same way as the unit conditions, and the
            // matching projects are added to the project list.
            query.add(new QueryExpression(false,statesExp));           
            projects.add(application.performQuery(query).getCollection(), false, ( byte ) 1 );
          }
          if (! parameterData.getValue( "End" ).isNull() ){ 
            end = parameterData.dateValue( "End" );
          }
          
        // Only one message is shown: if both projects and end are missing, the End message
        // replaces the Projects message because it is assigned last.
        LocalizeableObject error = null;
        if ( projects == null || projects.size() < 1 ) {
          error = Phrase.mustNotBeEmpty( Loc.name( "Projects" ) );
        }
        if ( end == null ) {
          error = Phrase.mustNotBeEmpty( Loc.name( "End" ) );
        }

        if ( error != null ) {
          parameterView.showDialog( new ViewDialog
             ( ( byte ) 2, error.toString( application ), null ) );
        }
        else {
          // Runs with showResult and refreshAll both true, so every forecast up to the end date is
          // recomputed and the result list is displayed.
          refresh( application, projects, end, true, true );
        }
      }
    }
    });
    
    try {
      application.show( view );
    }
    catch ( Exception ex ) {
      application.log( ex );
    }
    
 
  }
 

 /**
   * Refresh the forecasts or the invoice amounts for the given project(s)
   * @param application the application
   * @param projects projects to calculate for
   * @param end the end date or null if there is no limitation
   * @param showResult is the result to be shown?
   * @param refreshAll true: refresh all forecasts for the project, 
   *                   false: refresh only the forecasts for the last and current month
   * 
  **/
  
  public static void refresh
            ( Application application, ValueList projects, DateTime end, 
                 boolean showResult, boolean refreshAll ) {

    Projectile projectile
                     = application.getComponentOfType( Projectile.class );

    // Collects every input project, including ones whose document later fails to load, and is used
    // to restrict the bulk forecast load.
    Vector<Value> projectLinks = new Vector<Value>();
    
    // Holds a ceiling only for projects whose commission type is Festpreis or whose effort type is
    // Kostendach; forecasts of other projects are never capped.
    Map<DocumentLink,Double> costCeilingMap = new HashMap<DocumentLink,Double>();
    
    // Running total of costs to be billed per project across past-month forecasts, filled in the
    // forecast loop.
    Map<DocumentLink,Double> costSumMap = new HashMap<DocumentLink,Double>();
    
    
    for ( int p = 0; p < projects.size(); p++ ) {
      Value pv = projects.get( p );
      projectLinks.add( pv );
      
      try {
        DocumentLink pl = pv.documentLinkValue();

        // Access control is turned off on each project link before its document is loaded; the
        // final loop does the same.
        pl.setAccessControl( false );
        Document projectDoc = application.getDocument( pl );

        String typeCommission = "";
        String typeCommissionEffort = "";

        if ( ! projectDoc.getValue( "TypeCommision" ).isNull() ) {
          typeCommission =  projectDoc.stringValue( "TypeCommision" );
        }
        // TypeCommissionEffort may be absent on the project, so hasValue is checked first; a
        // missing or null value leaves the empty string, which matches neither type.
        if ( projectDoc.hasValue( "TypeCommissionEffort" ) ) {
          if ( ! projectDoc.getValue( "TypeCommissionEffort" ).isNull() ) {
            typeCommissionEffort = projectDoc.stringValue( "TypeCommissionEffort" );
          }
        }

        boolean costCeiling = false;
 
        if ( typeCommission.equals( "Festpreis" ) ) {
          costCeiling = true;
        }
        if ( typeCommissionEffort.equals( "Kostendach" ) ) {
          costCeiling = true;
        }
       
        double costCeilingAmount = 0;
        
        if ( costCeiling ) {
          // An exception here skips only this project's ceiling; the project stays in projectLinks
          // and its forecasts are still refreshed without a cap.
          costCeilingAmount = AssetChangeDialog.getCostCeiling( application, projectDoc );
          costCeilingMap.put( pl, new Double( costCeilingAmount ) );
        }
      }
      catch ( Exception ex ) {
        application.log( ex );
      }
    }      

    // Forecasts are sorted by project and then by estimation date; the running cost sum below
    // relies on each project's forecasts arriving in date order.
    Query pQuery = Query.create( false, "InvoiceForecast" );
    // Without an end date, every forecast of the selected projects is loaded.
    if ( end != null ) {
      pQuery.add( "EstimationDate", "<=", new Value( end ) );
    }
    pQuery.sort( "Project", true );
    pQuery.sort( "EstimationDate", true );
    String name = application.getCaption( "InvoiceForecast", "Forecasts refreshed" );
    CollectionDocument forecasts = new CollectionDocument( application, name );
    // Forecasts are loaded through bulkLoad with query packages built from the project links and
    // gathered into one collection, which is also the list shown at the end.
    forecasts.add
                 ( projectile.bulkLoad
                     ( pQuery, projectile.getQueryPackages
                                   ( "Project", "=", new Vector<Value>( projectLinks ) ) )
                 , false );

    // now is taken once, so every forecast saved in this run gets the same DateCreated.
    DateTime now = application.getLocalTime().now();
    // first day of the current month
    DateTime startOfCurrentMonth = new DateTime( now );
    startOfCurrentMonth.setMidnight( false );
    // The day of month is set to 1 after midnight, giving the first of the month at 00:00.
    startOfCurrentMonth.set( java.util.Calendar.DAY_OF_MONTH, 1 );
    
    // first day of the previous month
    DateTime startOfLastMonth = new DateTime( now );
    startOfLastMonth.setMidnight( false );
    startOfLastMonth.set( java.util.Calendar.DAY_OF_MONTH, 1 );
    // The month is moved back by one, giving the first of the previous month.
    startOfLastMonth.add( java.util.Calendar.MONTH, -1 );
    
    // Collects each project that has at least one loaded forecast, whether or not that forecast
    // was updated, for the recalculation pass.
    Set<DocumentLink> projectsEncountered = new HashSet<DocumentLink>();
    
    for ( int f = 0; f < forecasts.getDocumentCount(); f++ ) {
      Document forecast  = forecasts.getDocument( f );

      Document project = null; 
      try {
        // If the Project link cannot be followed, the error is logged and the forecast is skipped
        // entirely.
        project = forecast.followLink( "Project", false );
      }
      catch ( Exception ex ) {
        application.log( ex );
      }

      if( project != null ) {
        DateTime estimationDate = forecast.dateValue( "EstimationDate" );
     
        boolean useForecast = true;

        // With refreshAll false, only forecasts dated exactly the first of the last or the current
        // month at midnight pass; a forecast dated the 15th of the current month is skipped
        // because compareTo must return 0.
        if ( ! refreshAll ) {
          if ( estimationDate.compareTo( startOfLastMonth ) != 0 
                    && estimationDate.compareTo( startOfCurrentMonth ) != 0 ) {
            useForecast = false;
          }
        }

        if ( useForecast ) {
          Value probability = project.getValue( "Probability" );
          double assetSum = InvoiceForecastDialog.sumAssetChanges( project, estimationDate );
          double[] temp 
                   = InvoiceForecastDialog.sumInvoiceAmounts( project, estimationDate, false );
          double chargePrel = temp[0];
          double rebate = temp[1];
          double invoiceMonth = temp[2];

          try {
            forecast.setValue( "AssetAmount", assetSum );
            forecast.setValue( "ChargePreliminary", chargePrel );
            forecast.setValue( "Rebate", rebate );
            forecast.setValue( "InvoiceAmountMonth", invoiceMonth );
            // AssetInvoiceMonth is the sum of the three invoice figures; for example, invoice
            // 1000, preliminary charge 200 and rebate 50 give 1250.
            forecast.setValue("AssetInvoiceMonth", 
                              invoiceMonth + chargePrel + rebate );

            // Forecasts before the current month get a new ForecastAmount capped by the ceiling;
            // forecasts for the current month or later keep their ForecastAmount and only update
            // the estimate.
            if ( estimationDate.compareTo( startOfCurrentMonth ) < 0 ) {
              double costsToBeBilled = InvoiceForecastDialog.costsToBeBilled ( project, estimationDate );

              // Only forecasts that passed the refreshAll filter add to the total, so with
              // refreshAll false the last month's costs start the sum from zero.
              double revenueSum = 0;

              DocumentLink pl = project.createDocumentLink();

              // costSumMap holds the running sum of earlier past-month costs for the project, so
              // the ceiling is tested against the total up to this month.
              if ( costSumMap.containsKey( pl ) ) {
                revenueSum = costSumMap.get( pl ).doubleValue();
              }

              revenueSum = revenueSum + costsToBeBilled;       
              // The stored total is uncapped, so later months are tested against all costs so far
              // and not against the amounts actually forecast.
              costSumMap.put( pl, new Double( revenueSum ) );

              // Only the part above the ceiling is removed: with a ceiling of 10000, 9000 from
              // earlier months and 1500 this month, revenueSum is 10500, diff is 500 and the
              // forecast gets 1000; with 10500 earlier and 300 this month, diff is 800 and the
              // forecast gets 0.
              if ( costCeilingMap.containsKey( pl ) ) {
                double costCeilingAmount = costCeilingMap.get( pl ).doubleValue();
                if ( costCeilingAmount < revenueSum ) {
                  double diff = revenueSum - costCeilingAmount;
                  if ( costsToBeBilled < diff ) {
                    costsToBeBilled = 0;
                  }
                  else {
                    costsToBeBilled = costsToBeBilled - diff;
                  }
                }
              }

              forecast.setValue( "ForecastAmount", costsToBeBilled );
              if ( forecast.hasValue( "ForecastAmountEst" ) ) {
                forecast.setValue( "ForecastAmountEst", costsToBeBilled );
              }              
            }
            else {
              // The previous ForecastAmount is copied to ForecastAmountLast before the new
              // estimate is written; ForecastAmount itself is not recomputed in this branch.
              if ( forecast.hasValue( "ForecastAmountLast" ) ) {
                forecast.setValue( "ForecastAmountLast", forecast.getValue( "ForecastAmount" ) );
                
              }
              if ( forecast.hasValue( "ForecastAmountEst" ) ) {
                double costsToBeBilled = InvoiceForecastDialog.costsToBeBilled ( project, estimationDate );
                forecast.setValue( "ForecastAmountEst", costsToBeBilled );
              }
            }
            forecast.setValue( "Probability", probability );
            // DateCreated is overwritten on every refresh, whichever branch ran above.
            forecast.setValue( "DateCreated", now );
            

            // Month and Year are set only when empty; Month stores the caption looked up under
            // Value.Month for the calendar month number of the estimation date.
            if ( forecast.getValue( "Month" ).isNull() ) {
              forecast.setValue( "Month", 
                  application.getCaption( "Value.Month", "" + estimationDate.get( java.util.Calendar.MONTH ) ) );
            }          
            if ( forecast.getValue( "Year" ).isNull() ) {
              forecast.setValue( "Year",
                   estimationDate.get( java.util.Calendar.YEAR ) );
            }
            // A failure while setting or saving one forecast is logged, and the loop goes on with
            // the next forecast.
            forecast.save( true, false );
          }
          catch ( Exception ex ) {
            application.log( ex );
          }
      
        }
          DocumentLink pl = project.createDocumentLink();
          projectsEncountered.add( pl );
      }
    }
 
    // Runs once per project, after all of its loaded forecasts have been saved.
    for ( DocumentLink pl : projectsEncountered ) {
      try {
        pl.setAccessControl( false );
        Document project = application.getDocument( pl );
        
        if ( project != null ) {
          // Only projects that carry all four fields PotConfValue, ForecastSum, Triage and
          // CurrentForecast are updated; others are left unchanged.
          if ( project.hasValue( "PotConfValue" ) && project.hasValue( "ForecastSum" ) ) {
            if ( project.hasValue( "Triage" ) && project.hasValue( "CurrentForecast" ) ) {
              try {
                // ForecastSum is recalculated and its new value is copied into PotConfValue.
                project.recalculateFigure
                     ( "ForecastSum", new FigureAgeDefinition ( 0.0 ), false, true, true );
                
                double sum = project.doubleValue( "ForecastSum" );

                 project.setValue( "PotConfValue", sum );

                 Query query = Query.create( false, "InvoiceForecast" );
                 query.add( "Project", "=", new Value( project.createDocumentLink() ) );
                 query.sort( "EstimationDate", true );

                 Document currentForecast = null;
                 CollectionDocument fcs = application.performQuery( query );
                 // Keeps the last forecast in query order whose date is not after the first of the
                 // current month; with forecasts for January, February and March returned in that
                 // order while February is current, February is chosen.
                 for ( Document fc: fcs ) {
                  if ( fc.dateValue( "EstimationDate" ).compareTo( startOfCurrentMonth ) <= 0 ) {
                    currentForecast = fc;
                  }
                 }

                 // If no forecast qualifies, CurrentForecast keeps its old link.
                 if ( currentForecast != null ) {
                  project.setValue( "CurrentForecast", currentForecast.createDocumentLink() );
                 }
           
                 // The project is saved and reloaded; errors anywhere in this block are swallowed
                 // without logging, unlike those caught by the outer handler.
                 project.save( true, false );
                 project.reload();
              }
              catch ( Exception ex ) {
                 // nothing to do here
              }
            }
          }
        }
      }
      catch ( Exception ex ) {
        application.log( ex );
      }
    }
    
    
    // The result list shows all loaded forecasts, including ones the refreshAll filter left
    // unchanged.
    if ( showResult ) {
      try {
        StandardSearchAction.configureSearchResultColumns
                   ( application, forecasts, forecasts, "Entries" );
        application.show( forecasts );
      }
      catch ( Exception ex ) {
        application.log( ex );
      }
    }
  }


  /**
   * Does nothing unless the project has PotConfValue, ForecastSum and Triage and statusNew exactly
   * equals one of the three pitch statuses; then it deletes all of the project's forecasts and
   * stores the sum of their ForecastAmount in PotConfValue.
   */
  public static void removeForecasts( Document project, String statusNew ) {
    if ( project != null ) {
      if ( project.hasValue( "PotConfValue" ) && project.hasValue( "ForecastSum" ) ) {
        if ( project.hasValue( "Triage" )  ) {
          if (      statusNew.equals( "Pitch Lost" )
                 || statusNew.equals( "Pitch Unrealised" )
                 || statusNew.equals( "Pitch Cancelled" ) ) {
             try {
               Application application = project.getApplication();

               double sum = 0;

               Query query = Query.create( false, "InvoiceForecast" );
               query.add( "Project", "=", new Value( project.createDocumentLink() ) );
               CollectionDocument fcs = application.performQuery( query );
               for ( Document fc: fcs ) {
                 // The amount is added before the delete, so a forecast whose deletion fails still
                 // counts toward the sum.
                 sum = sum + fc.doubleValue( "ForecastAmount" );
                 try {
                   // Each deletion failure is logged separately and does not stop the loop.
                   fc.delete( true, true, "Shredder" );
                 }
                 catch ( Exception ex ) {
                   application.log( ex );
                 }
               }

               // Errors from the query, setValue or save are swallowed without logging, leaving
               // PotConfValue as it was if they happen before this point.
               project.setValue( "PotConfValue", sum );
               project.save( true, false );
             }
             catch ( Exception ex ) {
               // nothing to do here
             }
          }
        }
      }
    }
  }
}
