/*
 * Builds a project overview chart from filter parameters. It selects projects, computes time,
 * cost, budget, invoice and offer figures for each one, and renders them as one or two table
 * reports plus an optional chart image. evaluate is the entry point: it takes the project set from
 * getProjects or from a query, optionally reduces it to top-level projects and re-adds their
 * subprojects, sorts it, and hands it to fillReportDocuments. fillReportDocuments returns two
 * collections: lines in the default currency and, when the secondary currency is enabled, parallel
 * lines in the secondary currency. Each collection feeds a report definition whose template is
 * taken from its first line, and all reports and the image files are put into the ChartResult. The
 * constructor reads the customization flags once and registers session templates for both line
 * types through createSessionTemplates and addTemplateFields, and those templates depend on the
 * same flags.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.PeriodicColumnMode;
import com.cyteto.v20.report.chart.ChartReport;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ProjectOverview extends AbstractReportBasedChart {

    /**
     * When true, every generated line gets a TopProject link to the root of the ParentProject
     * chain, and the session templates get a TopProject field. It is set from the
     * ShowTopProjectInChart customization and not changed afterwards.
     */
    private boolean useTopProject;

    /**
     * Chooses how the Total* fields of each line are filled. When true, they come from separately
     * computed totals that ignore the period; when false, they copy the values already computed
     * for the period. It starts true, and evaluate clears it when neither Start nor End is given.
     */
    private boolean showTotalFields = true;

    /**
     * When true, fillReportDocuments builds a second line per project with money values in the
     * secondary currency, and evaluate adds a second table report. It defaults to true; the
     * ShowSecondCurrency system property overrides it only when present and not null.
     */
    private boolean secondCurrency;

    /**
     * Enables the ActualInternalCostSecondary field, which holds the salary-type tracked cost, in
     * both the templates and the generated lines. It is set from the ShowInternalPrice2
     * customization.
     */
    private boolean showInternalTotalPrices;

    /**
     * Document type of the primary line, passed to the superclass. It is also the template name
     * for the first entry of createReportSamples and the report definition and image type used in
     * evaluate.
     */
    private static final String chartDocumentType = "ProjectOverview";

//-------------------------------------------------------------------------------------------------
    public ProjectOverview() {

    }
//-------------------------------------------------------------------------------------------------
    public ProjectOverview( Application application ) {

        // The superclass receives the chart document type first. The three customization flags
        // below are assigned only in this constructor, so they stay fixed for the lifetime of the
        // instance.
        super( application, chartDocumentType );

        useTopProject = false;

        // The customization document may be absent. Each flag test checks for null and for the key
        // before reading the boolean, so a missing document or key leaves the flag false.
        Document config = projectile.getCustomization( "Projectile" );
        if ( config != null && config.hasValue( "ShowTopProjectInChart" ) && config.booleanValue( "ShowTopProjectInChart" ) ) {
            useTopProject = true;
        }

        // The secondary currency is on unless a non-null ShowSecondCurrency property says
        // otherwise. For example: no property gives true, and a property holding false gives
        // false.
        secondCurrency = true;

        if ( application.hasSystemProperty( "ShowSecondCurrency" ) && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() ) {
            secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
        }
        showInternalTotalPrices = false;

        if ( config != null && config.hasValue( "ShowInternalPrice2" ) && config.booleanValue( "ShowInternalPrice2" ) ) {
            showInternalTotalPrices = true;
        }

        // addTemplateFields reads useTopProject and showInternalTotalPrices, so this call must
        // stay after those fields are set. Called earlier, the templates would lack the TopProject
        // and ActualInternalCostSecondary fields even when the lines set them.
        createSessionTemplates( application );

    }
//-------------------------------------------------------------------------------------------------
    public boolean evaluate( Document parameters, ChartResult result ) {

        // This local projectile shadows the inherited field of the same name. The computation
        // cache it supplies is passed into fillReportDocuments and from there to every cost getter
        // that accepts it.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();

        // "Filter": nur Vorgänge AF/AT
        // Kunde/Kostenstelle als Filter
        // Verantwortlicher Mitarbeiter
        // aktiviert:=true? Vom bis

       if ( parameters.dateTimeValue( "Start" ) == null && parameters.dateTimeValue( "End" ) == null ) {
          // With no period at all, fillReportDocuments takes its else branches and copies the
          // period values into the Total* fields instead of computing totals a second time.
          showTotalFields = false;
      }

       // topOnly limits the output to top-level projects and is later passed on as the deep flag.
       // skipGetTopProjects records that the query itself already applied the top-level
       // restriction.
       boolean topOnly = false;
       boolean skipGetTopProjects = false;
       // TopProjectsOnly is read only when present; otherwise topOnly stays false.
       if ( parameters.hasValue( "TopProjectsOnly" ) ) {
           topOnly = parameters.booleanValue( "TopProjectsOnly" );
       }

       // getProjects returns null when no project or program input was given and no filter
       // expression was added. In that case every project is loaded by the query below.
       CollectionDocument projects = getProjects( parameters );

       if ( projects == null ) {

           // Alle Projekte
           Query q = new Query();
           q.setDocumentType( "Project" );

           if ( topOnly ) {
               // With topOnly, the query carries a ParentProject condition, and the flag makes the
               // filtering branch skip getTopProjects, since the query result is used as is.
               q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );
               skipGetTopProjects = true;
           }

           projects = application.performQuery( q );
       }

       boolean doNotFilter = false;

       if ( parameters.hasValue( "DoNotFilter" ) ) {

           // DoNotFilter is honoured only without topOnly. With topOnly it is forced back to
           // false, so the top-level reduction below still runs.
           doNotFilter = parameters.booleanValue( "DoNotFilter" );

           if ( topOnly ) {
               // Nur Top Projekte und nicht filtern ist nicht sinnvoll, denn dann
               // koennen ja keine Toplevel ermittelt werden!!!
               doNotFilter = false;
           }

       }

       // Filtering is the default. Unless the query already restricted to top projects, the set is
       // reduced to top-level projects and, when topOnly is false, expanded again with their
       // subprojects. The descriptive sorting is applied in both cases.
       if ( !doNotFilter ) {
           // Filter ist Standard!

           // Toplevel Projekte filtern
           if ( !skipGetTopProjects ) {
               // The reduction must happen before addSubProjects, which works from the top-level
               // set just computed.
               projects = projectile.getTopProjects( projects );

               // "Subprojekte" wieder hinzufügen wenn gewünscht
               projects = topOnly ? projects : projectile.addSubProjects(projects);
           }

           // Nach Toplevel Projekt gfs. "Subprojekten" sortieren
           projects.sort( application.getDescriptiveSorting() );
       }
       else {

           // Unfiltered sets are processed with topOnly forced to true. Because topOnly becomes
           // the deep flag of fillReportDocuments, each project's figures then include its
           // subprojects.
           topOnly = true;
       }

       // A null bound stays null. It adds no OfferDate condition below and is handed unchanged to
       // the cost, time and invoice date helpers.
       DateTime begin = null;
       DateTime end = null;
       if( !parameters.getValue("Start").isNull() )
          begin = parameters.dateValue("Start");
       if( !parameters.getValue("End").isNull() )
          end = parameters.dateValue( "End" );

       // The primary report definition. Its template is replaced below by the template of the
       // first generated line, so the report columns match the fields the lines actually carry.
       ReportDefinition reportDefinition = getReportDefinition( "ProjectOverview", chartParameters );

       CollectionDocument[] reportData = fillReportDocuments( projects, secondCurrency, topOnly, begin, end, reportDefinition, recalculateCache );
       // This runs only when at least one line exists; with no projects the definition keeps its
       // own template. A line without a template gets one built from the line itself by
       // createChartTemplate.
       if ( reportData[0].getDocumentCount() > 0 ) {
          Document line = reportData[0].getDocument(0);
          DocumentTemplate template = line.getTemplate();
          if ( template == null )
             template = createChartTemplate( line );
          reportDefinition.setTemplate( template );
       }

       ReportDefinition reportDefinitionSecondary = getReportDefinition( "ProjectOverviewSecondary", chartParameters );
       // The same template step for the secondary report. reportData[1] is empty when
       // secondCurrency is false, and then this definition keeps its own template.
       if ( reportData[1].getDocumentCount() > 0 ) {
          Document line = reportData[1].getDocument(0);
          DocumentTemplate template = line.getTemplate();
          if ( template == null )
             template = createChartTemplate( line );
          reportDefinitionSecondary.setTemplate( template );
       }

      // Im Falle eines Diagrammes muss erst das Diagramm erzeuget werden und kann dann separat oder zusammen mit den
      // Daten als Report geliefert werden
      BasicReportDefinition imageDefinition = new BasicReportDefinition( "ProjectOverviewImage", application );

       // The image definition is configured only when WithImage is true. Width is read without a
       // fallback, while height falls back to 600 and the chart type to 2 when their parameters
       // are missing or null.
       if ( parameters.hasValue("WithImage") && parameters.booleanValue( "WithImage" ) ) {

          int width = parameters.intValue( "Width" );
          int height = 600;

         if( parameters.hasValue("Height") && !parameters.getValue("Height").isNull() )
               height = parameters.intValue( "Height" );

          int chartType = 2;
          if( parameters.hasValue( "ChartType" ) && !parameters.getValue("ChartType").isNull() )
             chartType = new Value( parameters.stringValue("ChartType") ).intValue();

          imageDefinition.setDocumentType( "ProjectOverview" );
         imageDefinition.setChartType( (byte)chartType );
         imageDefinition.setChartFileFormat( (byte)0 );
         imageDefinition.setChartHeight( height );
         imageDefinition.setChartWidth( width );

          // Each series name is a localized caption with spaces replaced by underscores, passed
          // twice to add. The project entry differs from the four cost entries only in the two
          // integer arguments after the caption.
          String caption = application.getCaption( "Document", "Project" );
         caption = StringUtils.replace( caption, " ", "_" );
         imageDefinition.add( caption, true, (byte)0, false, null, caption, 1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

         caption = application.getCaption( "Document", "EstimatedInternalCost" );
         caption = StringUtils.change( " ", "_", caption );
         imageDefinition.add( caption, true, (byte)0, false, null, caption, -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

         caption = application.getCaption( "Document", "EstimatedExternalCost" );
         caption = StringUtils.change( " " ,"_", caption );
         imageDefinition.add( caption, true, (byte)0, false, null, caption, -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

         caption = application.getCaption( "Document", "ActualInternalCost" );
         caption = StringUtils.change( " " ,"_", caption );
         imageDefinition.add( caption, true, (byte)0, false, null, caption, -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

         caption = application.getCaption( "Document", "ActualExternalCost" );
         caption = StringUtils.change( " " ,"_", caption );
         imageDefinition.add( caption, true, (byte)0, false, null, caption, -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
         
         // The image is drawn from the primary lines, so it receives the same template as the
         // primary report, and only when at least one line exists.
         if ( reportData[0].getDocumentCount() > 0 ) {
            Document line = reportData[0].getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if ( template == null )
               template = createChartTemplate( line );
            imageDefinition.setTemplate( template );
         }
      }

       // ----------------------------------------------------------------------------------------------
       // Ausgabemodus laut Parameter ermitteln
       OutputFormat format = OutputFormat.DEFAULT;
       try {
          // An unknown Display name throws ClassNotFoundException, which is logged and falls back
          // to DEFAULT. A null Display keeps DEFAULT as well.
          if ( !parameters.getValue("Display").isNull() ) {
             format = OutputFormat.forName( parameters.stringValue( "Display" ) );
             // CHART is mapped to DEFAULT here; the image is produced separately by ChartReport
             // further down.
             if ( format == OutputFormat.CHART ) // Muss ein Report sein!
                format = OutputFormat.DEFAULT;
          }
       }
       catch ( ClassNotFoundException ex ) {
          application.log( ex );
          format = OutputFormat.DEFAULT;
       }

       // Richtiges Verzeichnis ermitteln
       String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
       // Only the first directory returned is used. Both the chart image and the compound report
       // files are generated there.
       String outputDirectory = fileNames[0];

       String urlBase = null;
       // The report URL base is the servlet URL when running as a servlet. Otherwise it is the
       // ApplicationURL system property turned into text by string concatenation.
       if ( application instanceof ServletApplication ) {
          urlBase = ( (ServletApplication)application ).getServletURL();
       }
       else
          urlBase = ""+application.getSystemProperty( "ApplicationURL" );

       try {

          // The title stays null unless ShowTitle is true; when set, it is the localized caption
          // of this chart's name.
          String title = null;
           if ( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) ) {
               title = application.getCaption( "Document", getName() );
           }

           CompoundReport compoundReport = new CompoundReport( title );
           // One page per report is used only when SinglePagePerReport is present and true.
           compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );

            // Daten als Tabelle
            FormatingReport reportSum = (FormatingReport)Report.createReport( reportDefinition, reportData[0], format, urlBase, parameters );
            // The primary table is always added. The secondary table follows only when
            // secondCurrency is on, matching the lines filled in reportData[1].
            compoundReport.add( reportSum, false );

            if ( secondCurrency ) {
                FormatingReport reportSecondary = (FormatingReport)Report.createReport( reportDefinitionSecondary, reportData[1], format, urlBase, parameters );
                compoundReport.add( reportSecondary, false );
            }    

            // Optionales Diagramm
            File imageFile = null;
            // Image and parameter info are built in their own try, so a BaseException here is
            // logged while the tables are still generated. imageFile is set only once the chart
            // files have been generated.
            try {

                // This stream collects the optional image, the parameter description and any
                // existing footer, and then becomes the report footer.
                TokenStream parameterInfo = new TokenStream();

                // Optional ein Diagramm!
                if ( parameters.hasValue( "WithImage" ) && parameters.booleanValue( "WithImage" ) ) {

                    // The chart uses the primary lines only. The first file of the generated set
                    // is taken as the image.
                    Report imageReport = new ChartReport( application, reportData[0], imageDefinition );
                    Fileset imageReportFiles = imageReport.generate( outputDirectory );
                    imageFile = imageReportFiles.get(0);

                    Image image = new Image( imageFile.getAbsolutePath() );
                    // The same one-column table, holding a single blank cell, is written before
                    // and after the image to frame it with a blank row.
                    Table emptyLine = new Table( 1 );
                    parameterInfo.write( emptyLine );
                    parameterInfo.write( new SimpleCell( " " ) );
                    parameterInfo.close( emptyLine );
                    parameterInfo.write( image );
                    parameterInfo.write( emptyLine );
                    parameterInfo.write( new SimpleCell( " " ) );
                    parameterInfo.close( emptyLine );
                }

                // Info ueber Parameterwahl
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

                // Gfs. Fusszeile des Reports noch dahinter heften
                Block reportFooter = compoundReport.getReportFooter();
                // An existing footer is flushed after the image and the parameter info. The
                // combined stream then replaces it, so the output order is image, parameter info,
                // original footer.
                if ( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }

                compoundReport.setReportFooter( parameterInfo );
            }
            catch ( BaseException ex ) {

                application.log( ex );
                // Nicht weiter tragisch, es wird das Diagramm halt ohne Chart dargestellt
            }

            // The compound report is generated only after the footer has been replaced, so its
            // files include the image and parameter block.
            result.addFiles( compoundReport.generate( outputDirectory ) );

            // The image file is added on its own as well; the second argument is true only for the
            // HTML and VIEW formats.
            if( imageFile != null )
                result.addFile( imageFile, format == OutputFormat.HTML || format == OutputFormat.VIEW );
        }
      catch ( ParseException ex ) {
      application.log(ex);
         // Each of the three caught exception types is logged and turned into an invalid result
         // carrying the exception message.
         result.setValid(false);
          result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( ApplicationException ex ) {
      application.log(ex);
         result.setValid(false);
          result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }
      catch ( IOException ex ) {
      application.log(ex);
         result.setValid(false);
          result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
      }

      // The method returns true on every path through it, including the caught failures. Callers
      // must read the validity and error message of the result, not the return value.
      return true;
    }
//-------------------------------------------------------------------------------------------------
    protected CollectionDocument[] fillReportDocuments( CollectionDocument projects, boolean printCurrency, boolean deep, DateTime begin, DateTime end, ReportDefinition reportDefinition, ComputationCache recalculateCache) {

        // Today's date is the exchange date for the budget, invoice and offer conversions below.
        PureDate today = new PureDate( application.getLocalTime().today() );

        // Index 0 collects the default-currency lines and index 1 the secondary-currency lines.
        // Index 1 stays empty when printCurrency is false.
        CollectionDocument[] result = new CollectionDocument[2];

        result[0] = new CollectionDocumentImpl( application, false );

        result[1] = new CollectionDocumentImpl( application, false );

        Projectile projectile = application.getComponentOfType( Projectile.class );

        // Each project yields at most one line per collection, in the order of the input set. A
        // DatastoreException is handled and the loop continues, so that project may end up with
        // only its primary line or with none.
        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {

            try {

                Document project = null;
                DocumentLink projectLink = projects.getDocumentLink( i );
                // Access control is switched off on the link before loading. An AccessException is
                // still handled, and the project is then skipped through the null check.
                projectLink.setAccessControl( false );
                try {
                    project = application.getDocument( projectLink );
                }
                catch ( AccessException ex ) {
                    application.handleException( ex );
                }

                if ( project == null )
                    continue;

                Document line = null;

                Project projectUtil = new Project( project );

                Document topProject = null;
                DocumentLink topProjectLink = null;

                // Oberprojekte
                if ( useTopProject ) {

                    // Walks up the ParentProject links until a project without a parent is
                    // reached. For C under B under A, the walk starts with B, loads B, moves to A,
                    // loads A, finds no parent and stops with topProjectLink pointing to A. A
                    // project without a parent leaves the link null. An exception stops the walk
                    // and keeps the last link reached.
                    topProjectLink = project.documentLinkValue( "ParentProject" );

                    // Bis zum Ende laufen
                    while ( topProjectLink != null ) {

                        topProjectLink.setAccessControl( false );

                        try {

                            topProject = application.getDocument( topProjectLink );

                            DocumentLink parentLink = topProject.documentLinkValue( "ParentProject" );
                            if ( parentLink == null )
                                break;
                            topProjectLink = parentLink;
                        }
                        catch ( Exception ex ) {

                            application.handleException( ex );
                            topProject = null;
                            break;
                        }
                    }

                }

                // The estimated cost is limited to the begin/end period, and deep includes
                // subprojects.
                Cost estimatedCost = projectUtil.getEstimatedCost( deep, false, begin, end, recalculateCache);
                Cost actualCost2 = null;
                if ( showInternalTotalPrices ) {
                   // The salary-type tracked cost is computed only when showInternalTotalPrices is
                   // set; otherwise actualCost2 stays null.
                   actualCost2 = projectUtil.getTrackedCost( deep, false, "Salary", begin, end, recalculateCache, new Hashtable() );
                }

                // A fresh line of the primary type. The later hasValue checks on it decide which
                // optional fields get filled.
                line = application.create( "ProjectOverview" );

                Cost estimatedCostTotal = null;
                if ( showTotalFields ) {
                   // Full totals are only computed when the report definition shows both total
                   // estimated fields; otherwise all-zero costs are used so later calls on the total
                   // objects still work.
                   if ( de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition, "TotalEstimatedInternalCost" ) &&
                        de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition, "TotalEstimatedExternalCost" )) {
                        estimatedCostTotal = projectUtil.getEstimatedCost( deep, recalculateCache );
                    }
                   else {
                      estimatedCostTotal = new Cost( new Value(0d), new Value(0d), new Value(0d), new Value(0d), new Value(0d), new Value(0d), projectile );
                   }
                }

                Cost actualCostTotal = null;
                if ( showTotalFields ) {
                   // Actual totals follow the same rule as the estimated ones: both TotalActual
                   // fields must be in the report definition, otherwise a zero cost object is
                   // used.
                   if ( de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition, "TotalActualInternalCost" ) &&
                        de.norvovex.pmkernel.util.ChartUtils.hasField( reportDefinition, "TotalActualExternalCost" ) ) {
                      actualCostTotal = projectUtil.getTrackedCost( deep, recalculateCache, new Hashtable() );
                   }
                   else {
                      actualCostTotal = new Cost( new Value(0d), new Value(0d), new Value(0d), new Value(0d), new Value(0d), new Value(0d), projectile );
                   }
                }

                // Without deep only the project's own budget is read; with deep the overload
                // taking the deep flag is used.
                double projectBudget = 0d;
                if ( !deep )
                   projectBudget = projectUtil.getBudget();
                else
                   projectBudget = projectUtil.getBudget( deep, false );

                Currency fromCurrency = projectile.getDefaultCurrency();

                Currency toCurrency = projectile.getSecondaryCurrency();

                // The exchanged budget stays zero when printCurrency is off. Otherwise it is
                // preset to the unconverted budget, which is what remains if exchange throws and
                // BSM.fatal returns.
                double projectBudgetExchanged = 0;
                if ( printCurrency ) {
                   projectBudgetExchanged = projectBudget;
                   try {
                      projectBudgetExchanged = projectile.exchange( projectBudget, fromCurrency, toCurrency, today );
                   }
                   catch ( NoExchangeRateException ex ) {
                       BSM.fatal( ex, ex.getMessage() );
                   }
                }

                // state covers the begin/end period. stateTotal is computed without the period
                // bounds, and only when the total fields are in use; otherwise it stays null.
                Status state = projectUtil.getTime( deep, true, new Hashtable(), false, begin, end );
                Status stateTotal = null;
                if ( showTotalFields ) {
                   stateTotal = projectUtil.getTime( deep, true, new Hashtable(), false );
                }
                Currency currencyDocument = projectile.getDefaultCurrency();
                String printConstant2 = null;
                // For the secondary line, the target currency is set on every Cost object that is
                // used. The getExchanged* getters read below depend on this call. The total
                // objects are touched only with showTotalFields, because otherwise they are null.
                if ( printCurrency ) {
                   Currency foreignCurrency = projectile.getSecondaryCurrency();
                   printConstant2 = foreignCurrency.getPrintConstant();
                   estimatedCost.setExchangeRateFor( foreignCurrency );
                   if ( actualCost2 != null )
                      actualCost2.setExchangeRateFor( foreignCurrency );
                   if ( showInternalTotalPrices )
                      actualCost2.setExchangeRateFor( foreignCurrency );
                   if ( showTotalFields ) {
                      estimatedCostTotal.setExchangeRateFor( foreignCurrency );
                      actualCostTotal.setExchangeRateFor( foreignCurrency );
                   }
                }

                // Completion is taken from the project without period or deep arguments, so the
                // same value goes into both lines.
                double completion = projectUtil.getCompletion();

                String latestStateDate = "";
                String stateCosts = "";
                String stateTimeEntry = "";
                String stateQuality = "";
                // Lies aktuellsten Status

                ValueList states = project.collectionValue( "States" );
                // After sorting the states by ReportDate, index 0 is taken as the latest state. An
                // empty state list leaves all four state fields unset.
                if ( states.size() > 0 ) {

                   Sorting sort = new Sorting( application );
                   sort.sort( "ReportDate", false );
                   states.sort( sort.getComparator( application ) );

                   // An AccessException while loading the state is swallowed, which leaves the
                   // state fields of this line unset.
                   try {
                      Document latestState = null;
                      DocumentLink link = states.get(0).documentLinkValue();
                      link.setAccessControl( false );
                      latestState = application.getDocument( link );
                      if ( latestState != null ) {

                         // Each state value is copied only when the line defines the matching
                         // field, so templates without these fields are not written to.
                         if ( line.hasValue( "LatestStateDate" ) ) {
                            latestStateDate = latestState.stringValue( "ReportDate" );
                            line.setValue( "LatestStateDate", latestStateDate );
                         }
                         if ( line.hasValue( "StateCosts" ) ) {
                            stateCosts = latestState.stringValue( "Costs" );
                            line.setValue( "StateCosts", stateCosts );
                         }
                         if ( line.hasValue( "StateTimeEntry" ) ) {
                            stateTimeEntry = latestState.stringValue( "TimeEntry" );
                            line.setValue( "StateTimeEntry", stateTimeEntry );
                        }
                         if ( line.hasValue( "StateQuality" ) ) {
                            stateQuality = latestState.stringValue( "Quality" );
                            line.setValue( "StateQuality", stateQuality );
                        }
                      }
                   }
                   catch ( AccessException ex ) {
                   }

                }

               // Oberster Knoten, selbst wenn Recht auf Projekt fehlt.
               if ( useTopProject ) {
                  // When the project has no parent, its own link serves as the TopProject. The
                  // value is set even if the walk failed partway, because it uses the link rather
                  // than the loaded document.
                  if ( topProjectLink != null ) {
                     line.setValue( "TopProject", new Value( topProjectLink ) );
                  }
                 else {
                     line.setValue( "TopProject", new Value( projectLink ) );
                  }
               }

               // Nun muss gesucht werden, welche Ausgangsrechnungen, Jazwischenrechnungen etc. vorhanden sind

               // Alle Belege im Zeitraum beruecksichtigen
               Vector<QueryExpression> queryExpressions = new Vector<>();

               // Billed invoices are those with status BILLED, plus the invoice date limit when
               // dateLimitExpressionInvoice returns one for the given bounds.
               QueryExpression queryExpression1 = Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );
               queryExpressions.add( queryExpression1 );

               QueryExpression dateExpression = InvoiceHeader.dateLimitExpressionInvoice( begin, end );
               if ( dateExpression != null )
                  queryExpressions.add( dateExpression );

               // The project expression vector is passed empty for both the invoice and the offer
               // lookup.
               Vector queryProjectExpressions = new Vector<>();
               CollectionDocument billedInvoices =
                              projectUtil.getActualOfType( deep, false, "InvoiceHeader", queryProjectExpressions, queryExpressions );

               // Diagrammwerte ermitteln

               // Belegbetrag zusammenrechnen
               double invoiceAmountSum = 0d;
               // The billed amount is the plain sum of InvoiceAmount over all matching invoices;
               // with no invoices it stays 0.
               for ( int j = 0; j < billedInvoices.getDocumentCount(); j++ ) {

                  invoiceAmountSum += billedInvoices.getDocument(j).doubleValue( "InvoiceAmount" );
               }

               // Beauftragte Angebote
               queryExpressions = new Vector<>();

               // Included offers are those whose status is Offer Included, bounded by OfferDate
               // only on the sides that are set. For example, with begin set and end null, only
               // OfferDate >= begin is added.
               queryExpression1 = Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) );
               queryExpressions.add( queryExpression1 );

               if ( begin != null ) {
                  QueryExpression queryExpression = Query.exp( "OfferDate", ">=", new Value( begin ) );
                  queryExpressions.add( queryExpression );
               }

               if ( end != null ) {
                  QueryExpression queryExpression = Query.exp( "OfferDate", "<=", new Value( end ) );
                  queryExpressions.add( queryExpression );
               }

               CollectionDocument includedOffers =
                              projectUtil.getActualOfType( deep, false, "OfferHeader", queryProjectExpressions, queryExpressions );

               // Diagrammwerte ermitteln

               // Angebotsbetrag zusammenrechnen
               double offerAmountSum = 0d;
               for ( int j = 0; j < includedOffers.getDocumentCount(); j++ ) {

                  offerAmountSum += includedOffers.getDocument(j).doubleValue( "Amount" );
               }

               // Vergüteter Jobaufwand zusammenrechnen
               double assessableTime = 0;
               // For each job, AssessableTime counts when it is positive, otherwise ActualTime.
               // BilledTime is added only when it is not null. Example: job 1 with AssessableTime
               // 10 and BilledTime 5, job 2 with AssessableTime 0, ActualTime 4 and BilledTime
               // null give an assessable 14 and a billed 5.
               double billedTime = 0;
               CollectionDocument jobs = projectUtil.getJobs( deep, false );
               for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
                  Document jobDoc = jobs.getDocument(j);

                  if( jobDoc.doubleValue("AssessableTime") > 0.0 )
                     assessableTime += jobDoc.doubleValue("AssessableTime");
                  else
                     assessableTime += jobDoc.doubleValue("ActualTime");

                  if ( !jobDoc.getValue("BilledTime").isNull() )
                     billedTime += jobDoc.doubleValue("BilledTime");
               }

               double billedPercent = 0;
               // The percentage is guarded against a zero base and stays 0 then. With the figures
               // above: 5 × 100 / 14 ≈ 35.71.
               if (assessableTime > 0)
                  billedPercent = (billedTime*100.0) / assessableTime;

               line.setValue( "Project", new Value( projectLink ) );

               line.setValue( "Description", project.getValue("Description") );
               line.setValue( "Active", project.getValue("Active") );
               line.setValue( "ProjectBeginDatePlanning", project.getValue("ProjectBeginDatePlanning") );
               line.setValue( "ProjectEndDatePlanning", project.getValue("ProjectEndDatePlanning") );
               line.setValue( "Unit", project.getValue("Unit") );
               line.setValue( "External", project.getValue("External") );
               line.setValue( "Note", project.getValue("Note") );

               line.setValue( "EstimatedTime[h]", state.getEstimatedTime() );
               line.setValue( "ActualTime[h]", state.getTime() );

               // Nur falls angefordert werden die bisherigen Zeiten ausgelesen
               // Nur ein- bzw. ausgetragene Zeiten werden beruecksichtigt
               if ( line.hasValue( "ActualTimeUntilEnd[h]" ) ) {

                  // With no end date, the period actual time is reused. Otherwise getTrackedTime
                  // sums every tracked entry up to the end date and ignores begin, so this figure
                  // is cumulative from the project start.
                  double actTimeUntilEnd = 0;

                   // Auslesen bis jetzt
                   if ( end == null )
                      actTimeUntilEnd = state.getTime().doubleValue();

                   // Bis zum Enddatum
                   else
                      actTimeUntilEnd = getTrackedTime( projectUtil, end );

                   line.setValue( "ActualTimeUntilEnd[h]", actTimeUntilEnd );
               }

               // Remaining hours are estimated minus actual, for example 40 − 32.5 = 7.5. The
               // value turns negative once more time has been booked than planned.
               line.setValue( "Difference[h]", new Value(state.getEstimatedTime().doubleValue() - state.getTime().doubleValue() ) );
               line.setValue( "EstimatedInternalCost", estimatedCost.getInternalEstimated() );
                if ( showInternalTotalPrices )
                    line.setValue( "ActualInternalCostSecondary", actualCost2.getInternalActual() );

                line.setValue( "ProjectBudget", new Value( projectBudget ) );
               line.setValue( "EstimatedExternalCost", estimatedCost.getExternalEstimatedNetto() );
               String costType = "Salary";
               // Every cost getter returns an array. internalActual sums index 0 of all seven
               // arrays, and externalActual combines the entries listed on the line after it. The
               // job list from above is reused for the job cost.
               double jobCost2[] = projectUtil.getActualJobCost( true, costType, begin, end, recalculateCache, new Hashtable(), jobs, deep  );
               double receiptCost[] = projectUtil.getActualReceiptCost( begin, end, deep );
               double driveCost[] = projectUtil.getActualDriveCost( begin, end, deep );
               double travelCost[] = projectUtil.getActualTravelCost( begin, end, deep );
               double itemCost[] = projectUtil.getActualItemCost( begin, end, deep );
               double foreignInvoiceCost[] = projectUtil.getActualForeignInvoiceCost( begin, end, deep );
               double directCost[] = projectUtil.getActualDirectCost( begin, end, deep );

               double internalActual = jobCost2[0] + receiptCost[0] + driveCost[0] + travelCost[0] + itemCost[0] + foreignInvoiceCost[0] + directCost[0];
               double externalActual = jobCost2[1] + receiptCost[0] + driveCost[1] + travelCost[1] + itemCost[1] + foreignInvoiceCost[0] + directCost[1];

               // The per-type cost fields show only the index 0 values.
               line.setValue( "ReceiptCost", receiptCost[0] );
               line.setValue( "DriveCost", driveCost[0] );
               line.setValue( "TravelCosts", travelCost[0] );
               line.setValue( "ItemSheetCost", itemCost[0] );
               line.setValue( "ForeignInvoiceCost", foreignInvoiceCost[0] );

               line.setValue( "ActualInternalCost", internalActual );
               line.setValue( "ActualExternalCost", externalActual );

               line.setValue( "Completion", new Value( completion) );

               line.setValue( "InvoiceAmountSum", new Value( invoiceAmountSum ) );
               line.setValue( "OfferAmountSum", new Value( offerAmountSum ) );
               line.setValue( "BilledPercent", new Value( billedPercent ) );

               // Escalation is stored as its localized caption text, not as the raw value, and
               // only when the project has a non-null value.
               if ( project.hasValue( "Escalation" ) && !project.getValue( "Escalation" ).isNull() )
                  line.setValue( "Escalation", new Value( application.getCaption( "Value.Escalation", project.stringValue( "Escalation" ) ) ) );

               // The normalized figures always use the jobs and costs including subprojects,
               // independent of the deep flag. JobUtils returns time at index 0 and cost at index
               // 1 for each job within the period, and the other period costs are added to the
               // cost afterwards.
               if ( line.hasValue( "NormalizedTime" ) ) {

                  double normalizedTime = 0d;
                  double normalizedCost = 0d;
                  CollectionDocument allJobs = projectUtil.getJobs(true, false);
                  for ( int j = 0; j < allJobs.getDocumentCount(); j++ ) {
                     Document jobDoc = allJobs.getDocument(j);
                     double[] temp = JobUtils.getNormalizedCosts( jobDoc, begin, end );
                     normalizedTime += temp[0];
                     normalizedCost += temp[1];
                  }
                  double[] receiptCostLocal  = projectUtil.getActualReceiptCost( begin, end, true );
                  double[] driveCostLocal = projectUtil.getActualDriveCost( begin, end, true );
                  double[] travelCostLocal = projectUtil.getActualTravelCost( begin, end, true );
                  double[] itemCostLocal = projectUtil.getActualItemCost( begin, end, true );
                  double[] foreignInvoiceCostLocal = projectUtil.getActualForeignInvoiceCost( begin, end, true );
                  double[] directCostLocal = projectUtil.getActualDirectCost( begin, end, true );
                  normalizedCost += receiptCostLocal[0] + driveCostLocal[0] + travelCostLocal[0] + itemCostLocal[0] + foreignInvoiceCostLocal[0] + directCostLocal[0];
                  line.setValue( "NormalizedTime", normalizedTime );
                  line.setValue( "NormalizedCost", normalizedCost );
               }

               // Feldwerte, die unabhängig von einem Zeitintervall in eigenen Feldern abzutragen sind, wenn gewuenscht
               if ( showTotalFields ) {

                  // stateTotal and both total Cost objects are non-null here because they were
                  // created under the same flag. When the zero placeholders were used, these
                  // fields receive zeros.
                  line.setValue( "TotalEstimatedTime[h]", stateTotal.getEstimatedTime() );
                  line.setValue( "TotalActualTime[h]", stateTotal.getTime() );
                  line.setValue( "TotalEstimatedInternalCost", estimatedCostTotal.getInternalEstimated() );
                  line.setValue( "TotalActualInternalCost", actualCostTotal.getInternalActual() );
                  line.setValue( "TotalEstimatedExternalCost", estimatedCostTotal.getExternalEstimatedNetto() );
                  line.setValue( "TotalActualExternalCost", actualCostTotal.getExternalActualNetto() );
               }
               // ...oder nur ein einziges Feld, das bereits innerhalb des Zeitraums berechnet wurde
               else {

                  // Without separate totals, the period values are copied into the Total* fields,
                  // so the total columns repeat the period columns.
                  line.setValue( "TotalEstimatedTime[h]", state.getEstimatedTime() );
                  line.setValue( "TotalActualTime[h]", state.getTime() );
                  line.setValue( "TotalEstimatedInternalCost", estimatedCost.getInternalEstimated() );
                  line.setValue( "TotalActualInternalCost", internalActual );
                  line.setValue( "TotalEstimatedExternalCost", estimatedCost.getExternalEstimatedNetto() );
                  line.setValue( "TotalActualExternalCost", externalActual );
               }
               // The primary line is stored before the secondary one is built, so a failure in the
               // secondary part still leaves this line in the result.
               result[0].addDocument( line );

               // Statt eines EuroFeldes ein Feld in der Zweitwährung!?
               if ( printCurrency ) {

                  // The secondary line repeats the primary fields. Times, completion and
                  // BilledPercent are unchanged, while money values are converted into the
                  // secondary currency.
                  line = application.create( "ProjectOverviewSecondary" );

                  if ( useTopProject ) {
                     if ( topProjectLink != null ) {
                        line.setValue( "TopProject", new Value( topProjectLink ) );
                     }
                    else {
                        line.setValue( "TopProject", new Value( projectLink ) );
                     }
                  }

                  // rate converts 1.0 from the default currency to the secondary one at the
                  // current time. If no rate exists it stays 1, and the amounts multiplied by it
                  // are copied unconverted. Example: with rate 1.1, an internalActual of 1000
                  // becomes 1100.
                  String printConstant = currencyDocument.getPrintConstant();
                  MoneyExchange moneyExchange = projectile.getMoneyExchange();
                  double rate = 1;
                  try {
                     rate = moneyExchange.convert( 1.0, printConstant, printConstant2, new DateTime() );
                  }
                  catch ( NoExchangeRateException ex ) {
                     application.log( ex );
                  }

                  line.setValue("Project", new Value( projectLink ) );

                  line.setValue("Description", project.getValue("Description") );
                  line.setValue("Active", project.getValue("Active") );
                  line.setValue("ProjectBeginDatePlanning", project.getValue("ProjectBeginDatePlanning") );
                  line.setValue("ProjectEndDatePlanning", project.getValue("ProjectEndDatePlanning") );
                  line.setValue("Unit", project.getValue("Unit") );
                  line.setValue("External", project.getValue("External") );
                  line.setValue("Note", project.getValue("Note") );

                  line.setValue("EstimatedTime[h]", state.getEstimatedTime() );
                  line.setValue("ActualTime[h]", state.getTime() );
                  line.setValue("Difference[h]", new Value(state.getEstimatedTime().doubleValue() - state.getTime().doubleValue() ) );

                  // Money values reach the secondary currency by three routes: estimated and total
                  // values through the Cost objects set up above, actual and per-type costs
                  // through rate, and budget, invoices and offers through projectile.exchange with
                  // today's date.
                  line.setValue("EstimatedInternalCost", estimatedCost.getExchangedInternalEstimated() );
                  line.setValue("ActualInternalCost", internalActual * rate );

                  // actualCost2 exists only when showInternalTotalPrices is set, so this field is
                  // guarded by the same flag.
                  if ( showInternalTotalPrices )
                     line.setValue("ActualInternalCostSecondary", actualCost2.getExchangedInternalActual() );

                  line.setValue("ProjectBudget", new Value(projectBudgetExchanged ) );

                  line.setValue("EstimatedExternalCost", estimatedCost.getExchangedExternalEstimatedNetto() );
                  line.setValue("ActualExternalCost", externalActual * rate );
                  line.setValue("Completion", new Value( completion) );
                  // The per-type costs use the index 0 values multiplied by rate, matching the
                  // primary line's fields.
                  line.setValue("ReceiptCost", receiptCost[0] * rate );
                  line.setValue("DriveCost", driveCost[0] * rate );
                  line.setValue("TravelCosts", travelCost[0] * rate );
                  line.setValue("ItemSheetCost", itemCost[0] * rate );
                  line.setValue("ForeignInvoiceCost", foreignInvoiceCost[0] * rate );

                  // The preset keeps the unconverted invoice sum if exchange throws and BSM.fatal
                  // returns; the offer sum below follows the same pattern.
                  double invoiceAmountExchanged = invoiceAmountSum;
                  try {
                     invoiceAmountExchanged = projectile.exchange( invoiceAmountSum, fromCurrency, toCurrency, today );
                  }
                  catch ( NoExchangeRateException ex ) {
                      BSM.fatal( ex, ex.getMessage() );
                  }
                  line.setValue( "InvoiceAmountSum", new Value( invoiceAmountExchanged ) );

                  double offerAmountExchanged = offerAmountSum;
                  try {
                     offerAmountExchanged = projectile.exchange( offerAmountSum, fromCurrency, toCurrency, today );
                  }
                  catch ( NoExchangeRateException ex ) {
                     BSM.fatal( ex, ex.getMessage() );
                  }
                  line.setValue( "OfferAmountSum", new Value( offerAmountExchanged ) );
                  line.setValue( "BilledPercent", new Value( billedPercent ) );

                  if ( project.hasValue( "Escalation" ) && !project.getValue( "Escalation" ).isNull() )
                     line.setValue( "Escalation", new Value( application.getCaption( "Value.Escalation", project.stringValue( "Escalation" ) ) ) );

                  // Feldwerte, die unabhängig von einem Zeitintervall in eigenen Feldern abzutragen sind, wenn gewuenscht
                  if ( showTotalFields ) {

                     // The same total rules as for the primary line, using the exchanged getters
                     // of the total Cost objects or the period values multiplied by rate.
                     line.setValue( "TotalEstimatedTime[h]", stateTotal.getEstimatedTime() );
                     line.setValue( "TotalActualTime[h]", stateTotal.getTime() );
                     line.setValue( "TotalEstimatedInternalCost", estimatedCostTotal.getExchangedInternalEstimated() );
                     line.setValue( "TotalActualInternalCost", actualCostTotal.getExchangedInternalActual() );
                     line.setValue( "TotalEstimatedExternalCost", estimatedCostTotal.getExchangedExternalEstimatedNetto() );
                     line.setValue( "TotalActualExternalCost", actualCostTotal.getExchangedExternalActualNetto() );
                  }
                  // ...oder nur ein einziges Feld, das bereits innerhalb des Zeitraums berechnet wurde
                  else {

                     line.setValue( "TotalEstimatedTime[h]", state.getEstimatedTime() );
                     line.setValue( "TotalActualTime[h]", state.getTime() );
                     line.setValue( "TotalEstimatedInternalCost", estimatedCost.getExchangedInternalEstimated() );
                     line.setValue( "TotalActualInternalCost", internalActual * rate );
                     line.setValue( "TotalEstimatedExternalCost", estimatedCost.getExchangedExternalEstimatedNetto() );
                     line.setValue( "TotalActualExternalCost", externalActual * rate );
                  }

                  result[1].addDocument( line );
               }

          }
          catch ( DatastoreException ex ) {
              // Datastore failures are handled per project, so the remaining projects are still
              // processed.
              application.handleException( ex );
          }
        }
        // Both entries are always non-null collections, possibly empty.
        return result;
    }
//-------------------------------------------------------------------------------------------------
    private CollectionDocument getProjects( Document parameters ) {

       // The Inputdata links are grouped by document type into one collection each. Two Unit links
       // and one Customer link, for example, give a Unit collection of 2 and a Customer collection
       // of 1.
       ValueList inputData = parameters.collectionValue( "Inputdata" );

       // TakeEmployeeUnit switches unit handling from filtering projects by their Unit field to
       // filtering by project managers who are members of the selected units.
       boolean takeEmployeeUnit = false;
       if ( parameters.hasValue( "TakeEmployeeUnit" ) ) {
           takeEmployeeUnit = parameters.booleanValue( "TakeEmployeeUnit" );
       }

       Hashtable<String, CollectionDocument> documents = new Hashtable<>();

       for ( int i = 0; i < inputData.size(); i++ ) {
           DocumentLink link = inputData.get( i ).documentLinkValue();
           CollectionDocument typeCollection = documents.get(link.getType());
           if ( typeCollection == null ) {
               typeCollection = new CollectionDocumentImpl( application, "", false );
               documents.put( link.getType(), typeCollection );
           }
           typeCollection.addDocumentLink( link, (byte)1 );
       }

       Query projectQuery = new Query();
       projectQuery.setDocumentType( "Project" );
       projectQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        // Evtl. Einheitsfilter
       if ( !takeEmployeeUnit && documents.get( "Unit" ) != null ) {
            CollectionDocument allUnits = documents.get( "Unit" );

            // The single-element case uses Query.exp directly; otherwise an array holding one
            // condition per unit is passed to the combining constructor.
            if ( allUnits.getDocumentCount() == 1 ) {
                projectQuery.add( Query.exp( "Unit", "=", new Value( allUnits.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] units = new QueryExpression[allUnits.getDocumentCount()];
                for ( int i=0; i < allUnits.getDocumentCount(); i++ ) {
                    units[i] = Query.exp( "Unit", "=", new Value( allUnits.getDocumentLink( i ) ) );
                }
                projectQuery.add( new QueryExpression( false, units ) );
            }
        }

       // Auch Kundenfilter!
       if ( documents.get( "Customer" ) != null ) {
          CollectionDocument allCustomers = documents.get( "Customer" );
          if ( allCustomers.getDocumentCount() == 1 ) {
             projectQuery.add( Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( 0 ) ) ) );
          }
          else {
              QueryExpression[] customers = new QueryExpression[allCustomers.getDocumentCount()];
               for ( int i=0; i < allCustomers.getDocumentCount(); i++ ) {
                  customers[i] = Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( i ) ) );
               }
               projectQuery.add( new QueryExpression( false, customers ) );
           }
       }

       // Auch Kostenartstellenfilter
       if ( parameters.collectionValue( "CostCenter" ).size() != 0 ) {
          if ( parameters.collectionValue( "CostCenter" ).size() == 1 ) {
             projectQuery.add( Query.exp( "CostCenter", "=", parameters.collectionValue("CostCenter").get(0) ) );
          } else {
             QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "CostCenter" ).size()];
             for ( int i = 0; i < parameters.collectionValue( "CostCenter" ).size(); i++ )
                expressions[i] = Query.exp( "CostCenter", "=", parameters.collectionValue("CostCenter").get(i) );
             projectQuery.add( new QueryExpression( false, expressions ) );
            }
       }

       // Auch Category  Filter
      if ( parameters.collectionValue( "CategoryProject" ).size() != 0 ) {
         if ( parameters.collectionValue( "CategoryProject" ).size() == 1 )
            projectQuery.add( Query.exp( "Category", "=", parameters.collectionValue( "CategoryProject" ).get(0) ) );
         else {
            QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "CategoryProject" ).size()];
            for ( int i = 0; i < parameters.collectionValue( "CategoryProject" ).size(); i++ )
               expressions[i] = Query.exp( "Category", "=", parameters.collectionValue( "CategoryProject" ).get(i) );
            projectQuery.add( new QueryExpression( false, expressions ) );
         }
      }

      // Auch AF/ AT - Projektfilter
      if ( parameters.collectionValue( "Activity" ).size() != 0 ) {
         if ( parameters.collectionValue( "Activity" ).size() == 1 )
            projectQuery.add( Query.exp( "Active", "=", parameters.collectionValue( "Activity" ).get(0) ) );
        else {
            QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Activity" ).size()];
            for ( int i = 0; i < parameters.collectionValue( "Activity" ).size(); i++ ) {
                expressions[i] = Query.exp( "Active", "=", parameters.collectionValue( "Activity" ).get(i) );
            }
            projectQuery.add( new QueryExpression( false, expressions ) );
        }
      }

      // Auch Fremdfilter!
      if ( parameters.collectionValue( "External" ).size() != 0 ) {
         if ( parameters.collectionValue( "External" ).size() == 1 )
            projectQuery.add( Query.exp( "External", "=", parameters.collectionValue( "External" ).get(0) ) );
           else {
            QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "External" ).size()];
            for ( int i = 0; i < parameters.collectionValue( "External" ).size(); i++ )
               expressions[i] = Query.exp( "External", "=", parameters.collectionValue( "External" ).get(i) );
            projectQuery.add( new QueryExpression( false, expressions ) );
           }
      }

      // Auch weiteren Kategorienfilter!
       if ( parameters.collectionValue( "Category2" ).size() != 0 ) {
          if ( parameters.collectionValue( "Category2" ).size() == 1 )
             projectQuery.add( Query.exp( "Category2", "=", parameters.collectionValue( "Category2" ).get(0) ) );
           else {
             QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Category2" ).size()];
             for ( int i = 0; i < parameters.collectionValue( "Category2" ).size(); i++ )
                expressions[i] = Query.exp( "Category2", "=", parameters.collectionValue( "Category2" ).get(i) );
             projectQuery.add( new QueryExpression( false, expressions ) );
            }
       }

       if ( parameters.collectionValue( "Category3" ).size() != 0 ) {
          if ( parameters.collectionValue( "Category3" ).size() == 1 )
             projectQuery.add( Query.exp( "Category3", "=", parameters.collectionValue( "Category3" ).get(0) ) );
           else {
             QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Category3" ).size()];
             for ( int i = 0; i < parameters.collectionValue( "Category3" ).size(); i++ )
                expressions[i] = Query.exp( "Category3","=", parameters.collectionValue( "Category3" ).get(i) );
             projectQuery.add( new QueryExpression(false, expressions) );
           }
       }

       if ( parameters.collectionValue( "Category4" ).size() != 0 ) {
          if ( parameters.collectionValue( "Category4" ).size() == 1 )
             projectQuery.add( Query.exp( "Category4","=", parameters.collectionValue( "Category4" ).get(0) ) );
           else {
             QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Category4" ).size()];
             for ( int i = 0; i < parameters.collectionValue( "Category4" ).size(); i++ )
                expressions[i] = Query.exp( "Category4","=", parameters.collectionValue( "Category4" ).get(i) );
             projectQuery.add( new QueryExpression( false, expressions ) );
           }
       }

       if ( parameters.collectionValue( "Category5" ).size() != 0 ) {
          if ( parameters.collectionValue( "Category5" ).size() == 1 )
             projectQuery.add( Query.exp( "Category5", "=", parameters.collectionValue("Category5").get(0) ) );
           else {
             QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Category5" ).size()];
             for ( int i = 0; i < parameters.collectionValue( "Category5" ).size(); i++ )
                expressions[i] = Query.exp( "Category5", "=", parameters.collectionValue( "Category5" ).get(i) );
             projectQuery.add( new QueryExpression( false, expressions ) );
           }
       }

       // Für Prioritäten das gleiche
       if ( parameters.collectionValue( "Priority" ).size() != 0 ) {
          if ( parameters.collectionValue( "Priority" ).size() == 1 )
             projectQuery.add( Query.exp( "Priority", "=", parameters.collectionValue("Priority").get(0) ) );
           else {
             QueryExpression[] expressions = new QueryExpression[parameters.collectionValue( "Priority" ).size()];
             for ( int i = 0; i < parameters.collectionValue( "Priority" ).size(); i++ )
                expressions[i] = Query.exp( "Priority", "=", parameters.collectionValue( "Priority" ).get(i) );
             projectQuery.add( new QueryExpression(false, expressions) );
           }
       }

       // Auch Mitarbeiterfilter!
       CollectionDocument unitEmployees = new CollectionDocumentImpl( application, false );
       // Members of every selected unit are gathered into one collection and merged into the
       // Employee input, so the manager filter below covers both directly chosen employees and
       // unit members.
       if ( takeEmployeeUnit && documents.get( "Unit" ) != null ) {
           CollectionDocument allUnits = documents.get( "Unit" );
           for ( int i = 0; i < allUnits.getDocumentCount(); i++ ) {

           Document unitDoc = allUnits.getDocument(i);

                Unit unitUtil = new Unit(unitDoc);

                CollectionDocument unitMembers = unitUtil.getMembers( true, true );

                unitEmployees.add( unitMembers, false, (byte)1 );

            }
            // Alle Mitarbeiter addieren.
            if ( documents.get( "Employee" ) == null ) {
                documents.put( "Employee", unitEmployees );
            } else {
                CollectionDocument allEmployees = documents.get( "Employee" );
                allEmployees.add( unitEmployees, false, (byte)1 );
                documents.put( "Employee", allEmployees );
            }
        }

      // Each employee becomes a condition on ProjectManagers, built with an explicit operator code
      // rather than Query.exp. Several employees are combined like the other filters.
      if ( documents.get( "Employee" ) != null ) {

         CollectionDocument allManagers = documents.get( "Employee" );
         if ( allManagers.getDocumentCount() == 1 ) {
            projectQuery.add( new QueryExpression( "ProjectManagers", (byte)8, new Value( allManagers.getDocumentLink(0) ) ) );
         }
         else {
            QueryExpression[] units = new QueryExpression[allManagers.getDocumentCount()];
            for ( int i = 0; i < allManagers.getDocumentCount(); i++ ) {
               units[i] = new QueryExpression( "ProjectManagers", (byte)8, new Value( allManagers.getDocumentLink(i) ) );
            }
            projectQuery.add( new QueryExpression(false, units) );
         }
      }

      // Explicitly chosen projects; null when no Project link was given.
      CollectionDocument projects = documents.get( "Project" );

      // Filterung auf Basis von Programmen
      CollectionDocument programsOrPortfolios = documents.get( "Program" );
      // Program links take precedence; Portfolio links are used only when no Program link was
      // given.
      if ( programsOrPortfolios == null )
          programsOrPortfolios = documents.get( "Portfolio" );

       if ( programsOrPortfolios != null ) {

           // A projects collection is created only when programs exist and no explicit projects
           // were chosen. Otherwise the projects of the programs are appended to the explicit
           // ones.
           if ( programsOrPortfolios.getDocumentCount() > 0 && projects == null ) {
               projects = new CollectionDocument( application );
           }

           for ( int p = 0; p < programsOrPortfolios.getDocumentCount(); p++ ) {

               Document program = programsOrPortfolios.getDocument( p );

               ValueList projectsList = program.collectionValue( "Projects" );

               if ( projectsList.size() > 0 ) {
                   for ( int i = 0; i < projectsList.size(); i++ ) {
                      try {
                          Value pv = projectsList.get( i );

                          // Each project of a program is loaded with access control off. A failure
                          // is logged and only that entry is skipped.
                          if ( pv != null && !pv.isNull() ) {
                              DocumentLink pl = pv.documentLinkValue();

                              pl.setAccessControl( false );

                              Document project = application.getDocument( pl );
                              projects.addDocument( project, (byte)1 );
                          }
                      }
                      catch ( Exception ex ) {
                          application.log( ex );
                      }
                  }
               }
           }
       }

       // When any filter expression was added, explicit or program projects are filtered by it, or
       // a query is run if none were given. Without filter expressions the explicit set is
       // returned as is, or null. For example, only a Customer link yields a query for that
       // customer's projects, and only Project links are returned unfiltered.
       if ( projectQuery.size() > 0 ) {
           if ( projects != null ) {
               projects = projects.filterDocuments( projectQuery );
           }
           else
               projects = application.performQuery( projectQuery );
        }

      return projects;
    }
//-------------------------------------------------------------------------------------------------
    private void addTemplateFields( DocumentHelper dh, DocumentTemplate projectTemplate, Application application ) {

       // showNormalisation depends only on whether the AssessmentChart template defines
       // ShowNormTime. It decides whether the NormalizedTime and NormalizedCost fields exist, and
       // fillReportDocuments computes them only when the line has NormalizedTime.
       boolean showNormalisation = false;

        DocumentTemplate assTemplate =  application.getTemplate( "AssessmentChart" );
        if ( assTemplate.hasValue( "ShowNormTime" ) ) {
            showNormalisation = true;
        }

       // The TopProject field exists only with useTopProject, matching fillReportDocuments, which
       // sets TopProject under the same flag.
       if ( useTopProject )
           dh.put( "FieldName=TopProject IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );

        dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project" );

        // The Description caption is copied from the Project template when defined; otherwise no
        // Caption token is appended to the field spec.
        String caption = "";
        if ( projectTemplate.getField("Description").getProperty("Caption") != null )
            caption = "Caption=" + projectTemplate.getField("Description").getProperty("Caption").stringValue();

        dh.put( "FieldName=Description IsKey=0 Type=STRING "+caption);
        dh.put( "FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
        dh.put( "FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      // Flags in the ProjectChart template add optional fields. ShowTimeUntilNow adds both
      // ActualTimeUntilEnd and LatestStateDate, and the ShowState flags add the matching state
      // fields, which fillReportDocuments fills only when the line has them.
      DocumentTemplate projectChartTemplate = application.getTemplate( "ProjectChart" );
        if ( projectChartTemplate.hasValue( "ShowTimeUntilNow" ) ) {
         dh.put( "FieldName=ActualTimeUntilEnd[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
      }
        dh.put( "FieldName=Difference[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

        if ( showNormalisation ) {
            dh.put( "FieldName=NormalizedTime IsKey=0 Type=FLOAT SubType=DURATION" );
            dh.put( "FieldName=NormalizedCost IsKey=0 Type=FLOAT SubType=MONEY" );
        }

        dh.put( "FieldName=TotalEstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=TotalActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
        dh.put( "FieldName=EstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        // This field is added under the same flag that guards its values in fillReportDocuments.
        if ( showInternalTotalPrices )
            dh.put( "FieldName=ActualInternalCostSecondary IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TotalEstimatedInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TotalActualInternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ProjectBudget IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=EstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ReceiptCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=DriveCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TravelCosts IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ItemSheetCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ForeignInvoiceCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=ActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TotalEstimatedExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=TotalActualExternalCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=BilledPercent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=InvoiceAmountSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=OfferAmountSum IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
        dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK" );
        dh.put( "FieldName=Active IsKey=0 Type=STRING" );
        dh.put( "FieldName=Note IsKey=0 Type=STRING" );
        dh.put( "FieldName=External IsKey=0 Type=BOOLEAN" );
        dh.put( "FieldName=ProjectBeginDatePlanning IsKey=0 Type=DATE" );
        dh.put( "FieldName=ProjectEndDatePlanning IsKey=0 Type=DATE" );
        dh.put( "FieldName=Completion IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

       if ( projectChartTemplate.hasValue( "ShowTimeUntilNow" ) ) {
          dh.put( "FieldName=LatestStateDate IsKey=0 Type=STRING Descriptive=0" );
       }
      // Escalation appears only when the Project template itself has that field.
      if ( projectTemplate.hasValue( "Escalation" ) ) {
          dh.put( "FieldName=Escalation IsKey=0 Type=STRING Descriptive=0" );
       }
      if ( projectChartTemplate.hasValue( "ShowStateCosts" ) ) {
          dh.put( "FieldName=StateCosts IsKey=0 Type=STRING Descriptive=0" );
       }
      if ( projectChartTemplate.hasValue( "ShowStateTimeEntry" ) ) {
          dh.put( "FieldName=StateTimeEntry IsKey=0 Type=STRING Descriptive=0" );
       }
      if ( projectChartTemplate.hasValue( "ShowStateQuality" ) ) {
          dh.put( "FieldName=StateQuality IsKey=0 Type=STRING Descriptive=0" );
       }

        // The collected field specs are turned into a document, converted into a chart template
        // and added to the session templates.
        Document template = dh.getDocument( application );
        Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
    }
//-------------------------------------------------------------------------------------------------
    /**
    * Gibt die bis zum angegebenen Datum angefallenen kumulierten Arbeitszeiten fuer das angegebene Projekt und Unterprojekte zurueck
    */
    private double getTrackedTime( Project projectUtil, DateTime end ) {

        double time = 0;

        // Time entries of the done-tracking type dated up to the end date are loaded with access
        // control off. Only their Time and Job fields are requested. There is no lower date bound.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
        query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
        query.setAccessControl( false );

        // Alle Jobs ermitteln (inkl Unterprojekte)
        CollectionDocument jobs = projectUtil.getJobs( true, false );

        // Links to every job of the project, including its subprojects, restrict the bulk load to
        // those jobs through query packages on Job.
        Vector<DocumentLink> jobStrings = new Vector<>();

        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            jobStrings.add( jobs.getDocument( i ).createDocumentLink() );
        }

        CollectionDocument allTT = projectile.bulkLoad( query, projectile.getQueryPackages( "Job", "=", jobStrings ) );

        // The hours are summed over all loaded entries; entries of 2.5 and 4, for example, give
        // 6.5.
        for ( int i = 0; i < allTT.getDocumentCount(); i++ )
            time +=allTT.getDocument( i ).doubleValue( "Time" );

        return time;
    }
//-------------------------------------------------------------------------------------------------
    @Override
    public void registerChart() {

        // Registers this class under the ProjectChart name together with the
        // PerformProjectOverview entry.
        ChartRegistry.registerChart( "ProjectChart", "PerformProjectOverview", this.getClass() );
    }
//-------------------------------------------------------------------------------------------------
    public byte getType() {
        return 2;
    }
//-------------------------------------------------------------------------------------------------
    public DocumentTemplate[] createReportSamples() {

        // Two samples, in the same order as the report collections: primary template first,
        // secondary second.
        DocumentTemplate[] samples = new DocumentTemplate[2];

        samples[0] = application.getTemplate( chartDocumentType );

        samples[1] = application.getTemplate( "ProjectOverviewSecondary" );

        return samples;
    }
//-------------------------------------------------------------------------------------------------
    /**
     * Report transienter Templates, optional Multiple Templates (sofern Feldnamen gleich)
     */
    public boolean isDesigneableReport() {
        return true;
    }
//-------------------------------------------------------------------------------------------------
    public void createSessionTemplates( Application application ) {

        // Both line types get the same field set from addTemplateFields and differ only in their
        // DocumentType entry. The second type starts from a new helper.
        DocumentTemplate projectTemplate = application.getTemplate( "Project" );

        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=ProjectOverview" );
        addTemplateFields( dh, projectTemplate, application );

        dh = new DocumentHelper();
        dh.put( "DocumentType=ProjectOverviewSecondary" );
        addTemplateFields( dh, projectTemplate, application );
    }
//-------------------------------------------------------------------------------------------------
    public void createGlobalTemplates() {
    }
}
