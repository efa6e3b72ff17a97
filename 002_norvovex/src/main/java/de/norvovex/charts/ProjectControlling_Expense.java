package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Project cost chart
 */
public class ProjectControlling_Expense extends AbstractProjectileChart {

    /**
     * Only setPerformingSource sets this, and only to true, when the chart runs from the source
     * "TimedAction"; evaluate then drops projects that hasTTsInMonth reports as having no time
     * trackings in the month.
     */
    private boolean timedActionRun;

    
    /**
     * Stores unporductive occupations
     */
    private ValueList unproductiveOccupations;

    
    /**
     * Creates a new chart object.
     * 
     */
    public ProjectControlling_Expense() {
    }


    /**
     * Creates a new chart object.
     * 
     */
    public ProjectControlling_Expense( Application application ) {
        
        // Registers under the same name that registerChart uses as the chart class key, so the
        // chart and its registration line up.
        super( application, "ProjectControlling_Expense" );
        
        // Reads the unproductive occupation list once per chart object; isProductive consults only
        // this field, so a change to the customization takes effect only for newly created chart
        // objects.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        
        Document config = projectile.getCustomization( "ProjectControlling" );
        // If the customization or its value is absent, the field stays null and isProductive then
        // treats every occupation as productive.
        if( config != null ) {
            if( config.hasValue( "UnproductiveOccupations" ) )
                unproductiveOccupations = config.collectionValue( "UnproductiveOccupations" );
        }
    }

    
    /**
     * Creates the 14 data columns of one page's default worksheet in a fixed order: category, five
     * actual columns, five estimated columns and three divergence columns. The column names are
     * the keys that setFieldValue and getColumn use later, so renaming one here means renaming it
     * at every write.
     */
    private void addColumns( int page ) {
        DocumentTemplate projectTemplate = application.getTemplate( "Project" );
        
        // Time and money formats are borrowed from fields of the Project template, so hours and
        // prices display like those fields do elsewhere.
        ValueFormat timeFormat = new TemplateBasedValueFormat( projectTemplate, "ProjectTimePlanning" );
        ValueFormat moneyFormat = new TemplateBasedValueFormat( projectTemplate, "HourlyPrice" );

        int column = 0;

        // The worksheet name must match the "default_" + counter name that evaluate selects and
        // that format looks for; otherwise the columns land on a sheet that is never printed.
        String worksheetName = "default_" + page;
        
        addColumn( worksheetName, column++, "Category", new TemplateBasedValueFormat( projectTemplate, "Category" ) );
        
        addColumn( worksheetName, column++, "Actual Time", timeFormat );
        addColumn( worksheetName, column++, "ActualHourlyPriceExternal", moneyFormat );
        addColumn( worksheetName, column++, "ActualRevenue", moneyFormat );
        addColumn( worksheetName, column++, "ActualHourlyPriceInternal", moneyFormat );
        addColumn( worksheetName, column++, "ActualExpense", moneyFormat );
        
        addColumn( worksheetName, column++, "Estimated Time", timeFormat );
        addColumn( worksheetName, column++, "EstimatedHourlyPriceExternal", moneyFormat );
        addColumn( worksheetName, column++, "EstimatedRevenue", moneyFormat );
        addColumn( worksheetName, column++, "EstimatedHourlyPriceInternal", moneyFormat );
        addColumn( worksheetName, column++, "EstimatedExpense", moneyFormat );
        
        addColumn( worksheetName, column++, "DivergenceTime", timeFormat );
        addColumn( worksheetName, column++, "DivergenceRevenue", moneyFormat );
        addColumn( worksheetName, column++, "DivergenceExpense", moneyFormat );
        
    }

    
    /**
     * Builds every page in one pass and always returns true; projects that cannot be read (access
     * denied or not found) are skipped without a page and without a message.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        
        Projectile projectile = application.getComponentOfType( Projectile.class );
        
        ComputationCache recalculateCache = ComputationCache.getInstance( application );

        // Occupations already found in a billed invoice
        Hashtable occupationAlreadyInInvoice = new Hashtable();

        // The filter is built with an empty chart configuration file and only supplies the source
        // documents chosen in the parameters, keyed by document type.
        ChartInputDataFilter filter = new ChartInputDataFilter( application,
                new Filter( application ), application.fullname( "./config/charts/Empty.xml" ) );

        Map<String, CollectionDocument> data = filter.getSourceData( parameters );

        // Applies to whatever worksheet is selected before the loop; each page's sheets get their
        // BORDER set again in format.
        spreadSheet.setWorksheetProperty( "BORDER", "1" );

        // Without a "Project" entry in the source data, projects are queried directly by their
        // ParentProject value; with one, the chosen projects are reduced to their top projects so
        // each top project gets a single page.
        CollectionDocument projects = data.get( "Project" );
        if ( projects == null ) {
            Query query = new Query();
            query.setType( "Project" );
            query.add( Query.exp( "ParentProject", "=", Value.create( (byte) 8 ) ) );
            projects = application.perform( query );
        }
        else {
            projects = projectile.getTopProjects( projects );
        }

        // end is the earlier of now and the "End" parameter, so a future end date is capped at the
        // current time; a null parameter leaves end at now.
        DateTime end = application.now();
        if ( parameters.dateTimeValue( "End" ) != null && parameters.dateTimeValue( "End" ).compare( end ) < 0 ) {
            end = parameters.dateTimeValue( "End" );
        }
        
        // end is then the inclusive upper bound for every time tracking and invoice check in
        // calculate and hasTTsInMonth.
        end.setMidnight( false );

        // Starts at -1 so the first kept project is page 0; page numbers stay consecutive even
        // when projects are skipped, which format needs because it stops at the first missing
        // default_N.
        int counter = -1;
        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            try {
                Document project = application.getDocument( projects.getDocumentLink( i ) );

                // On timed action runs, projects without time trackings in the month are skipped
                if(  ( timedActionRun == false ) ||  ProjectControlling_Expense.hasTTsInMonth( project, end )  ) {
                    
                    // The counter advances only for projects that pass the timed-run check, so a
                    // skipped project leaves no gap in the worksheet names.
                    ++counter;
                    spreadSheet.selectWorksheet( "default_" + counter );
                    addColumns( counter );
                    // Column headers are generated after addColumns for the newly selected default
                    // worksheet, so each page carries its own header row.
                    generateColumnHeaders();
                    
                    // occupationAlreadyInInvoice is created once per evaluate call and passed to
                    // every project, so an occupation recorded as billed while one project is
                    // processed also counts as billed for the projects that follow in the same
                    // run.
                    calculate( project, counter, end, occupationAlreadyInInvoice, recalculateCache );
                }
            }
            catch ( AccessException ex ) {
            }
            catch ( DataNotFoundException ex ) {
            }
        }

        // The result is always true, even when every project was skipped and no page exists.
        return true;
    }
    
    /**
     * Emits the pages in worksheet order: a page break before every page but the first, then the
     * title, the borderless header sheet, the bordered data sheet with its first column and first
     * row styled, and the borderless footer sheet.
     */
    public void format( DocumentWriter output ) {
        
        int counter = 0;
        // The loop stops at the first missing default_N, which is why evaluate numbers the pages
        // without gaps.
        while( spreadSheet.hasWorksheet( "default_" + counter ) ) {
            if( counter > 0 )
             output.add( new DocumentWriter.PageBreak() );
            
            Text title = new Text( getTitle() );
            format( title, (byte)3 );
            output.add( title );
            output.add( new DocumentWriter.Space() );
            
            // header_N and footer_N are filled by calculate for the same N as default_N, so all
            // three are present for every page this loop reaches.
            spreadSheet.selectWorksheet( "header_" + counter );
            spreadSheet.setWorksheetProperty( "BORDER", "0" );
            output.add( spreadSheet );
            output.add( new DocumentWriter.Space() );

            spreadSheet.selectWorksheet( "default_" + counter );
            spreadSheet.setWorksheetProperty( "BORDER", "1" );
            // Styles the category column and the first row of the data sheet after all values are
            // in, so the styling covers every row calculate wrote.
            format( spreadSheet.selectColumn( 0 ), (byte)2 );
            format( spreadSheet.selectRow( 0 ), (byte)1 );
            output.add( spreadSheet );
            output.add( new DocumentWriter.Space() );
            
            spreadSheet.selectWorksheet( "footer_" + counter );
            spreadSheet.setWorksheetProperty( "BORDER", "0" );
            output.add( spreadSheet );
            
            ++counter;
        }
    }

    /**
     * Fills the three worksheets of one page for one top project. It first writes the header, then
     * gathers each job's hours into category tables, prices billed fixed-price hours once their
     * total is known, writes monthly and yearly sections with a grand total, and finally writes
     * the margin footer. occupationAlreadyInInvoice is read and extended here and persists across
     * projects.
     */
    protected void calculate( Document project, int page, DateTime end, Hashtable<DocumentLink, ProjectControlling_Expense> occupationAlreadyInInvoice, ComputationCache recalculateCache ) {
        
        // monthBegin moves the day to the 1st and the time to the start of that day, so all
        // tracking on the 1st is included in the month filter.
        DateTime monthBegin = new DateTime( end );
        monthBegin.set( Calendar.DAY_OF_MONTH, 1 );
        monthBegin.set( Calendar.HOUR_OF_DAY, 0 );
        monthBegin.set( Calendar.MINUTE, 0 );
        monthBegin.set( Calendar.SECOND, 0 );
        monthBegin.set( Calendar.MILLISECOND, 0 );

        // The Project wrapper supplies subprojects and jobs for the header and for the job loop.
        Project projectUtil = new Project( project );
        


        // In the header sheet the first coordinate is the column and the second the row: labels
        // sit in columns 0, 4 and 7, and each value goes one column to the right of its label.
        spreadSheet.selectWorksheet( "header_" + page );
        
        spreadSheet.set( 0, 0, new Cell( "Projektnummer:" ) );
        spreadSheet.set( 0, 1, new Cell( "Teilprojekte:" ) );
        spreadSheet.set( 0, 4, new Cell( "Kunde:" ) );
        spreadSheet.set( 0, 5, new Cell( "Projektbeschreibung:" ) );
        
        spreadSheet.set( 4, 0, new Cell( "Thema:" ) );
        spreadSheet.set( 4, 1, new Cell( "Mitarbeiter:" ) );
        spreadSheet.set( 4, 4, new Cell( "Projektleiter:" ) );
        
        spreadSheet.set( 7, 0, new Cell( "Anfang:" ) );
        spreadSheet.set( 7, 1, new Cell( "Ende:" ) );
        spreadSheet.set( 7, 2, new Cell( "Auftragsart:" ) );
        spreadSheet.set( 7, 3, new Cell( "Status:" ) );
        spreadSheet.set( 7, 4, new Cell( "Zeitraum:" ) );
        
        // The project's display name is the value next to the first label in column 0.
        spreadSheet.set( 1, 0, new Cell( project.getDisplayName( false ) ) );

        // Customer and project description
        
        if( project.documentLinkValue( "Customer" ) != null ) {
            // Any failure while loading the customer leaves its cell empty instead of aborting the
            // page.
            try {
                Document customer = application.getDocument( project.documentLinkValue( "Customer" ) );
                spreadSheet.set( 1, 4, new Cell( customer.stringValue( "Customer1" ) ) );
            }
            catch (Exception ex) {
            }
        }
        
        // Only a non-null note is written, so a project without one gets an empty description
        // cell.
        if( project.stringValue( "Note" ) != null ) {
            spreadSheet.set( 1, 5, new Cell( project.stringValue( "Note" ) ) );
        }
        
        // Subproject names are joined with line breaks into one cell that spans three columns, so
        // a long list grows downward instead of pushing the next label column aside.
        CollectionDocument subProjects = projectUtil.getSubprojects( false, true );
        StringList projectParts = new StringList( "\n" );
        for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
            projectParts.add( subProjects.getDocument( i ).getDisplayName( false ) );
        }
        
        Cell cell = new Cell( projectParts.toString() );
        cell.setProperty( "COLSPAN", "3" );
        spreadSheet.set( 1, 1, cell );
        
        // Category
        
        spreadSheet.set( 5, 0, new Cell(project.stringValue( "Category" )) );
        
        // Team
        
        ValueList team = project.collectionValue("ProjectTeam");
        // Team logins are comma-separated, and the loop index counts every member, including ones
        // skipped by an access error.
        StringList teamString = new StringList( "," );
        for (int i = 0; i < team.size(); i++) {
            DocumentLink teamLink = team.get(i).documentLinkValue();
            try {
                Document employee = application.getDocument(teamLink);
                String textToAdd = employee.stringValue("Login");
                // Prefixes a line break to every fifth member after the first (indices 5, 10 and
                // so on), so with seven members the first five share a line and the sixth and
                // seventh start the next.
                if( i % 5 == 0 && i != 0 )
                    textToAdd = "\n" + textToAdd;
                teamString.add(textToAdd);
            }
            catch (AccessException ex) {
            }
            catch( DatastoreException ex ) {
                // Datastore errors are logged, while access errors skip the member silently; in
                // both cases the remaining members are still listed.
                application.log( ex );
            }
        }
        
        spreadSheet.set(5, 1, new Cell(teamString.toString()));
        
        // Project manager
        
        ValueList managers = project.collectionValue("ProjectManagers");
        // Managers are listed one per line as "FirstName Name", or just Name when FirstName is
        // null.
        StringList managersString = new StringList("\n");
        for (int i = 0; i < managers.size(); i++) {
            DocumentLink managersLink = managers.get(i).documentLinkValue();
            try {
                Document employee = application.getDocument(managersLink);
                String name = "";
                if( employee.stringValue("FirstName") != null )
                    name = employee.stringValue("FirstName") + " ";
                name += employee.stringValue("Name");
                managersString.add(name);
            }
            catch (AccessException ex) {
            }
            catch( DatastoreException ex ) {
                application.log( ex );
            }
        }

        spreadSheet.set(5, 4, new Cell(managersString.toString()));
        
        // Dates and other information

        if( project.dateTimeValue("ProjectBeginDatePlanning") != null )
            spreadSheet.set(8, 0, new Cell(project.dateTimeValue("ProjectBeginDatePlanning").getDateString()));
        // Planned begin and end dates are written only when set, leaving the cell empty otherwise.
        if( project.dateTimeValue("ProjectEndDatePlanning") != null )
            spreadSheet.set(8, 1, new Cell(project.dateTimeValue("ProjectEndDatePlanning").getDateString()));
        spreadSheet.set(8, 2, new Cell(project.stringValue("TypeCommision")));
        
        // The Active value is shown through its "Value.Active" caption and in bold so the project
        // status stands out.
        Cell c = new Cell(application.getCaption("Value.Active", project.stringValue( "Active" ) ) );
        c.setProperty( "FONT.STYLE","BOLD" );
        spreadSheet.set(8, 3, c);
        // Shows the month window used for the monthly figures, from the first of the month to end.
        spreadSheet.set(8, 4, new Cell(monthBegin.getDateString() + " - " + end.getDateString()));
        
        // From here until the footer, every setFieldValue and getMaxY call works on this page's
        // data sheet.
        spreadSheet.selectWorksheet( "default_" + page );

        // These are the jobs whose hours and prices fill every table; getBilledTime,
        // getCurrentTime and getTimeAfter are queried once per job.
        CollectionDocument allJobs = projectUtil.getJobs( true, true );
         
        Projectile projectile = application.getComponentOfType( Projectile.class );
         
        // The top project counts as fixed price only when it is external and its TypeCommision is
        // "Festpreis"; only then can it also count as closed.
        boolean topProjectIsFixedPrice = false;
        boolean topProjectIsFixedPriceAndClosed = false;

        de.norvovex.projectWorkflow.ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(de.norvovex.projectWorkflow.ProjectWorkflowConfig.class);
        Collection closedStates = projectWorkflowConfig.getClosedStates();
        
        if ( project.booleanValue( "External" ) && project.stringValue( "TypeCommision" ) != null
         && project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
            topProjectIsFixedPrice = true;
            
            // Closed means its Active value is one of the workflow's closed states; a closed
            // fixed-price top project switches the yearly part to a single billed layout without
            // per-section totals.
            if( closedStates.contains(project.getValue( "Active" )) )
                topProjectIsFixedPriceAndClosed = true;
        }
        
        double[] fixedPriceData = new double[4];
         
        fixedPriceData[0] = 0.0; // sum of fixed price amounts for billed invoices
        fixedPriceData[1] = 0.0; // sum of fixed price amounts for billed invoices within the month
        fixedPriceData[2] = 0.0; // tracked hours of productive jobs in fixed price projects
        fixedPriceData[3] = 0.0; // tracked hours of productive jobs in fixed price projects within the month
         
        // Fills fixedPriceData from the billed invoices of the project and its subprojects and
        // returns the latest invoice end date, or null when no invoice has a usable date.
        DateTime dateOfLastInvoice = getFixedPriceData( project, fixedPriceData, monthBegin, end );
         
        double fixedPriceHourlyPriceTotal = 0.0;
        double fixedPriceHourlyPriceMonth = 0.0;
        // Billed fixed-price amount per tracked productive hour: 12000 billed over 150 hours gives
        // 80; when no hours are tracked the price stays 0 instead of dividing by zero.
        if( fixedPriceData[2] != 0.0 )
            fixedPriceHourlyPriceTotal = fixedPriceData[0] / fixedPriceData[2];
        if( fixedPriceData[3] != 0.0 )
            fixedPriceHourlyPriceMonth = fixedPriceData[1] / fixedPriceData[3];
         
        double[] fixedPriceOfferData = new double[3];
         
        fixedPriceOfferData[0] = 0.0; // sum of offer amounts
        fixedPriceOfferData[1] = 0.0; // sum of project budgets, used if there is no offer amount
        fixedPriceOfferData[2] = 0.0; // total estimated hours
         
        // Collects offers, budgets and estimated hours across the whole project tree, starting
        // with no fixed-price ancestor.
        getFixedPriceOfferData( project, fixedPriceOfferData, false );
         
        double fixedPriceHourlyPriceEstimated = 0.0;
        // The estimated hourly price prefers the offer total and falls back to the budget only
        // when there is no positive offer amount: no offer, budget 20000 and 250 estimated hours
        // give 80.
        if( fixedPriceOfferData[2] != 0.0 ) {
            if( fixedPriceOfferData[0] > 0.0 )
                fixedPriceHourlyPriceEstimated = fixedPriceOfferData[0] / fixedPriceOfferData[2];
            else
                fixedPriceHourlyPriceEstimated = fixedPriceOfferData[1] / fixedPriceOfferData[2];
        }
         
        // occupation => internal price => estimated external price => external price => {estimated time, actual time}
         
        Hashtable billedOccupations = new Hashtable();
        // Each category has a period table and a month table. Month entries are added with
        // alsoAddZeroAmount false, so jobs without hours that month add no monthly rows.
        Hashtable billedOccupationsForMonth = new Hashtable();
         
        Hashtable completedOccupations = new Hashtable();
        Hashtable incompleteOccupations = new Hashtable();
        Hashtable internalOccupations = new Hashtable();
        Hashtable otherOccupations = new Hashtable();
        // This local table shadows the unproductiveOccupations field inside calculate;
        // isProductive still reads the configured field because it is a separate method.
        Hashtable unproductiveOccupations = new Hashtable();
        Hashtable completedOccupationsForMonth = new Hashtable();
        Hashtable incompleteOccupationsForMonth = new Hashtable();
        Hashtable internalOccupationsForMonth = new Hashtable();
        Hashtable otherOccupationsForMonth = new Hashtable();
        Hashtable unproductiveOccupationsForMonth = new Hashtable();
        // Billed fixed-price hours per occupation as [hours before the last invoice, internal
        // price, estimated external price, estimated time]. They are only priced after the loop,
        // once the price per billed hour is known.
        Hashtable<DocumentLink, double[]> hoursForBilledOccupations = new Hashtable<DocumentLink, double[]>();
        
        for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
            // Each job is sorted by productivity first, then by whether its own project is
            // external and by that project's TypeCommision; the top project's flags affect only
            // the "Festpreis" branch.
            Document job = allJobs.getDocument( i );
            DocumentLink occupation = job.documentLinkValue( "Occupation" );

            // Computed before pricing so every branch can decide whether estimated time belongs to
            // the billed table; the "Festpreis" branch may still turn it to true.
            boolean isBilled = isOccupationBilled( occupation, project, occupationAlreadyInInvoice );

            try {
                // The external price is evaluated as of end and through the shared computation
                // cache; a DatastoreException here or in the time queries skips the job and is
                // logged by the outer catch.
                double hourlyPriceExternal = ExternalJobPricing.getExternalPrice(job, projectile.getSettings(), end, recalculateCache, false);
                double hourlyPriceInternal = new Job(job).getHourlyPriceProduction();

                // Unproductive occupations bypass the project checks entirely and always land in
                // the unproductive tables.
                if( isProductive( occupation ) ) {
                                                
                    DocumentLink projectLink = job.documentLinkValue( "Project" );
                  
                    try {
                        // Any failure from here to the end of the productive branch is logged and
                        // skips only this job.
                        Document jobProject = application.getDocument( projectLink );

                        if ( jobProject.booleanValue( "External" ) ) {    

                            if ( jobProject.stringValue( "TypeCommision" ) == null ) { // no commission type
                                // getBilledTime writes this job's billed invoice lines into the
                                // billed tables as a side effect, so only the unbilled remainder
                                // goes to the other tables: 40 tracked hours with 30 billed leaves
                                // 10.
                                double[] currentTime = getCurrentTime( job, monthBegin, end );
                                double[] billedTime = getBilledTime( job, hourlyPriceInternal, hourlyPriceExternal, occupation, billedOccupations, billedOccupationsForMonth, monthBegin, end );
                                
                                if( isBilled ) {
                                    //Call function from here a first time for billed occupations with the estimated time set to 0
                                    addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, 0, true );
                                    addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[0] - billedTime[0], true );
                                    addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1] - billedTime[1], false );
                                }
                                else {
                                    // Unbilled jobs carry their estimated time in the other table,
                                    // since nothing put it in the billed table.
                                    addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[0] - billedTime[0], true );
                                    addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1] - billedTime[1], false );
                                }
                            }                                                    
                            else {
                                if ( jobProject.stringValue( "TypeCommision" ).equals( "Aufwand" ) ) {
                                    
                                    // The "Aufwand" type feeds the completed tables; getBilledTime
                                    // also adds the job's estimate to the billed table once it
                                    // finds billed hours.
                                    double[] billedTime = getBilledTime( job, hourlyPriceInternal, hourlyPriceExternal, occupation, billedOccupations, billedOccupationsForMonth, monthBegin, end ); // Zero if not billed
                                    double[] currentTime = getCurrentTime( job, monthBegin, end ); 
                                    
                                    if( isBilled )
                                    {
                                        addToTable( completedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[0] - billedTime[0], true );
                                        // If the occupation is billed but this job has no billed
                                        // hours of its own, its estimate goes to the billed table
                                        // here so it is counted exactly once.
                                        if( billedTime[0] <= 0.0) { // getBilledTime has not added the estimated time
                                            addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
                                        }
                                    }
                                    else {
                                        // Billed hours without the occupation being marked billed
                                        // still mean getBilledTime already booked the estimate, so
                                        // the completed row gets 0 estimated time.
                                        if( billedTime[0] > 0.0) {
                                            addToTable( completedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[0] - billedTime[0], true );
                                        }
                                        else {
                                            addToTable( completedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[0] - billedTime[0], true );
                                        }
                                    }
                                    // The month remainder subtracts only billed hours from
                                    // invoices that overlap the month; with no such hours the full
                                    // month time stays.
                                    addToTable( completedOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1] - billedTime[1], false );
                                }
                                else {
                                    if ( jobProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
                                        
                                        double[] currentTime = getCurrentTime( job, monthBegin, end );
                                        
                                        // With a fixed-price top project, every fixed-price job
                                        // goes to the incomplete tables with an actual external
                                        // price of 0, so the rows carry no actual revenue; the
                                        // billed amount appears instead in the separate invoice
                                        // row of the yearly section.
                                        if( topProjectIsFixedPrice ) {  // Top project is fixed price: everything goes to the unfinished occupations
                                            
                                            addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0,  job.doubleValue( "EstimatedTime" ), currentTime[0], true );         
                                            addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0, 0, currentTime[1], false );
                                        }
                                        else {
                                            // A fixed-price subproject under a non-fixed-price top
                                            // project with billed fixed-price amounts: its hours
                                            // are split at the latest invoice date into billed
                                            // hours before it and unbilled hours after it.
                                            if( fixedPriceData[0] > 0.0 ) {
                                                
                                                // Hours tracked after the last invoice up to end.
                                                double timeAfterLastInvoice = getTimeAfter( job, dateOfLastInvoice, end );
                                                
                                                double timeBilledThisMonth = 0.0;
                                                // If the last invoice falls inside the month, the
                                                // month's unbilled part is the time after it;
                                                // otherwise the whole month is unbilled and
                                                // currentTime[1] is cleared so that no monthly
                                                // billed row follows. For example, 10 hours in the
                                                // month with an invoice before the month began gives
                                                // 10 unbilled hours and no monthly billed row.
                                                if( dateOfLastInvoice.compare( monthBegin ) >= 0 ) {
                                                    // If there was an invoice created in the current month, the values after the invoice are assigned with the current month
                                                    timeBilledThisMonth = timeAfterLastInvoice;
                                                }
                                                else {
                                                    timeBilledThisMonth = currentTime[1];
                                                    currentTime[1] = 0.0;
                                                }

                                                // currentTime[0] becomes the hours up to the last
                                                // invoice; 40 tracked with 15 after the invoice
                                                // leaves 25 billed hours.
                                                currentTime[0] -= timeAfterLastInvoice;
                                                if( currentTime[0] > 0.0 ) {
                                                    isBilled = true;         
                                                    // Recording the occupation here makes it count as
                                                    // billed for later jobs and later projects in this
                                                    // evaluate run, not only for this job.
                                                    occupationAlreadyInInvoice.put( occupation, this );
                                                    
                                                    if( !hoursForBilledOccupations.containsKey( occupation ) )
                                                        hoursForBilledOccupations.put( occupation, new double[]{ currentTime[0], hourlyPriceInternal, fixedPriceHourlyPriceEstimated, job.doubleValue( "EstimatedTime" ) } );
                                                    else {
                                                        // Further jobs of the same occupation add their
                                                        // hours and estimate, while the prices stored by the
                                                        // first job are kept.
                                                        double[] array = hoursForBilledOccupations.get( occupation );
                                                        array[0] += currentTime[0];
                                                        array[3] += job.doubleValue( "EstimatedTime" );
                                                        hoursForBilledOccupations.put( occupation, array );
                                                    }
                                                }
                                                
                                                // With an invoice inside the month, 10 month hours
                                                // and 4 after the invoice leave 6 hours, which go to
                                                // the monthly billed table at the monthly
                                                // fixed-price rate.
                                                currentTime[1] -= timeBilledThisMonth;
                                                if( currentTime[1] > 0.0) { // not 0 or negative
                                                    addToTable( billedOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0.0, currentTime[1], false );
                                                }
                                                
                                                if( isBilled ) {
                                                    if( timeAfterLastInvoice > 0.0) { // not 0 or negative
                                                        // An occupation that was already billed but has no
                                                        // hours of its own before the invoice is still
                                                        // registered with 0 hours so its estimate is counted
                                                        // on the billed side.
                                                        if( currentTime[0] <= 0.0) {
                                                            
                                                            // Billed occupation
                                                            if( !hoursForBilledOccupations.containsKey( occupation ) )
                                                                hoursForBilledOccupations.put( occupation, new double[]{ 0.0, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, job.doubleValue( "EstimatedTime" ) } );
                                                            else {
                                                                double[] array = hoursForBilledOccupations.get( occupation );
                                                                array[3] += job.doubleValue( "EstimatedTime" );
                                                                hoursForBilledOccupations.put( occupation, array );
                                                            }                                                    
                                                        }
                                                        
                                                        // Not Finished Occupations
                                                        addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0.0, timeBilledThisMonth, false );
                                                        // The yearly incomplete row holds only the time
                                                        // after the invoice, with 0 estimate because the
                                                        // estimate is kept with the billed hours.
                                                        addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0.0, timeAfterLastInvoice, true );
                                                    }
                                                    
                                                    // Keep the occupation among the billed ones even without time after the last invoice
                                                    if( timeAfterLastInvoice <= 0.0 && currentTime[0] <= 0.0) {
                                                
                                                        // Billed occupation
                                                        if( !hoursForBilledOccupations.containsKey( occupation ) )
                                                            hoursForBilledOccupations.put( occupation, new double[]{ 0.0, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, job.doubleValue( "EstimatedTime" ) } );
                                                        else {
                                                            // Adds this job's estimate to the occupation's entry
                                                            // without adding hours.
                                                            double[] array = hoursForBilledOccupations.get( occupation );
                                                            array[3] += job.doubleValue( "EstimatedTime" );
                                                            hoursForBilledOccupations.put( occupation, array );
                                                        }     
                                                    }
                           
                                                }
                                                else {
                                                    // Reached only when no hours fall before the last
                                                    // invoice, since such hours set isBilled above; the
                                                    // estimate then stays with the unbilled time after
                                                    // the invoice.
                                                    if( timeAfterLastInvoice > 0.0 ) { // not 0 or negative
                                                        
                                                            // Not Finished Occupations
                                                            addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0.0, job.doubleValue( "EstimatedTime" ), timeAfterLastInvoice, true );
                                                            // The monthly unbilled row uses the split computed
                                                            // above and skips zero values.
                                                            addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0.0, timeBilledThisMonth, false );
                                                        
                                                    }
                                                    
                                                    // Keep the occupation in the table even without time
                                                    if( timeAfterLastInvoice <= 0.0 && currentTime[0] <= 0.0 ) {
                                                        // A job with no hours on either side of the invoice
                                                        // still shows up as an incomplete row with its
                                                        // estimate and 0 actual hours.
                                                        addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0, job.doubleValue( "EstimatedTime" ), 0, true ); // Not Finished Occupations
                                                    }
                                                    else if( timeAfterLastInvoice > 0.0 && currentTime[0] > 0.0)
                                                        addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0, -job.doubleValue( "EstimatedTime" ), 0, true ); // Not Finished Occupations
                                                    
                                                }
                                            }
                                            else {

                                                // Without billed fixed-price amounts, a billed
                                                // occupation puts its estimate in the billed table
                                                // at the provisional total rate; this rate is copied
                                                // into the map key now, so the later recomputation
                                                // does not change these rows.
                                                if( isBilled ) {
                                                    
                                                    // send total price and estimated time to billedOccupations
                                                    addToTable( billedOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceTotal, job.doubleValue( "EstimatedTime" ), 0, true );
             
                                                    // The tracked hours of this case go to the
                                                    // incomplete tables; the month row uses the month
                                                    // rate and is skipped when there are no hours in the
                                                    // month.
                                                    addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceTotal, 0, currentTime[0], true );
                                                    addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, currentTime[1], false );
                                                }
                                                else // nothing included in invoice
                                                {
                                                    // Unbilled fixed-price jobs keep estimate and hours
                                                    // together in one incomplete row.
                                                    addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceTotal, job.doubleValue( "EstimatedTime" ), currentTime[0], true );
                                                    addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0.0, currentTime[1], false );
                                                }
                                            }           
                                        }
                                    }
                                    else { // other commission types
                                        
                                        // Commission types other than "Festpreis" and "Aufwand"
                                        // are handled like projects without a type: billed lines
                                        // go to the billed tables and the remainder to the other
                                        // tables.
                                        double[] billedTime = getBilledTime( job, hourlyPriceInternal, hourlyPriceExternal, occupation, billedOccupations, billedOccupationsForMonth, monthBegin, end );
                                        double[] currentTime = getCurrentTime( job, monthBegin, end );
                                            
                                        if ( isBilled ) {
                                            // The estimate goes to the billed table only when
                                            // getBilledTime found no hours for this job, because
                                            // otherwise getBilledTime has already added it.
                                            addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, billedTime[0] <= 0.0 ? job.doubleValue( "EstimatedTime" ) : 0, 0, true );
                                            addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[0] - billedTime[0], true );
                                            addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1] - billedTime[1], false );
                                        }
                                        else {
                                            addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[0] - billedTime[0], true );
                                            addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1] - billedTime[1], false );
                                        }
                                    }
                                }
                            }
                        }
                               
                        else { // internal project
                            // Jobs of internal projects are never split by invoice lines; only the
                            // estimate moves to the billed table when the occupation is billed.
                            double[] currentTime = getCurrentTime( job, monthBegin, end );

                            if ( isBilled ) {
                                addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
                                addToTable( internalOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[0], true );
                                addToTable( internalOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1], false );
                            }
                            else {
                                addToTable( internalOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[0], true );
                                addToTable( internalOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1], false );
                            }
                        }
                    }
                    catch( Exception ex ) {
                        application.log( ex );
                    }
                }
                else {
                    // Unproductive jobs follow the same pattern as internal ones, with hours in
                    // the unproductive tables.
                    double[] currentTime = getCurrentTime( job, monthBegin, end );

                    if ( isBilled ) {
                        addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
                        addToTable( unproductiveOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[0], true );
                        addToTable( unproductiveOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1], false );
                    }
                    else {
                        addToTable( unproductiveOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[0], true );
                        addToTable( unproductiveOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[1], false );
                    }
                }
            }
            catch (DatastoreException ex) {
                // Logs a failure in pricing or in the invoice and time queries; the job is left
                // out of every table and the loop goes on.
                application.log( ex );
            }
        }
         
        // Totals the pre-invoice hours of all billed fixed-price occupations collected above.
        Enumeration billedOcc = hoursForBilledOccupations.keys(); // Sum up the billed fixed price hours
        double totalFixedPriceHours = 0.0;
        while ( billedOcc.hasMoreElements() ) {
            DocumentLink occupation = (DocumentLink) billedOcc.nextElement();
            double[] array = hoursForBilledOccupations.get( occupation );
            totalFixedPriceHours += array[0];
        }
         
        // Unless the top project is closed fixed price, the rate per billed hour is recomputed
        // over these hours only: 9000 billed over 120 hours gives 75; with no hours it is 0.
        if( !topProjectIsFixedPriceAndClosed ) {
            fixedPriceHourlyPriceTotal = 0.0;
            if( totalFixedPriceHours != 0.0 )
                fixedPriceHourlyPriceTotal = fixedPriceData[0] / totalFixedPriceHours;
        }
        else
            totalFixedPriceHours = fixedPriceData[2];
        
        billedOcc = hoursForBilledOccupations.keys();
        // Each billed fixed-price occupation gets one billed row at the final rate; addToTable
        // merges it with an existing entry that has the same three prices.
        while ( billedOcc.hasMoreElements() ) {
            DocumentLink occupation = (DocumentLink) billedOcc.nextElement();
            double[] array = hoursForBilledOccupations.get( occupation );
            double sumCurrentTime = array[0];
            double hourlyInternal = array[1];
            double fixed = array[2];
            double jobEstimatedTime = array[3];
            double billedPrice = fixedPriceHourlyPriceTotal;
            addToTable( billedOccupations, occupation, hourlyInternal, fixed, billedPrice, jobEstimatedTime, sumCurrentTime, true );
        }

        
        
        // Write data to spreadsheet

        int yearlyStartRow = 1;

        
        // Monthly
        
        if( billedOccupationsForMonth.size() != 0 || completedOccupationsForMonth.size() != 0 || incompleteOccupationsForMonth.size() != 0 || internalOccupationsForMonth.size() != 0 || otherOccupationsForMonth.size() != 0 ) {

            // The monthly section starts at row 1 and is written only if one of the listed month
            // tables has entries.
            c = new Cell( application.getCaption( "Chart","Monthly" ) );
            c.setProperty( "FONT.STYLE","BOLD" );
            setFieldValue( "Category", 1, c );
            
            // In the closed fixed-price layout a single billed caption heads the section and the
            // categories follow without their own captions.
            if( topProjectIsFixedPriceAndClosed ) {
                setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart",InvoiceStatus.BILLED.toString() ) );
            }
            
            if( billedOccupationsForMonth.size() != 0 ) {
                
                if( !topProjectIsFixedPriceAndClosed )
                    setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart",InvoiceStatus.BILLED.toString() ) );
                // Monthly sections pass no sums and no section total, so month figures never enter
                // the yearly totals.
                addToSheet( billedOccupationsForMonth, null, false );
            }

            if( completedOccupationsForMonth.size() != 0 ) {
                
                if( !topProjectIsFixedPriceAndClosed )
                    setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Finished" ) );
                addToSheet( completedOccupationsForMonth, null, false );
            }

            if( incompleteOccupationsForMonth.size() != 0 ) {
                
                if( !topProjectIsFixedPriceAndClosed )
                    setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Unfinished" ) );
                addToSheet( incompleteOccupationsForMonth, null, false );
            }

            if( internalOccupationsForMonth.size() != 0 ) {
                
                if( !topProjectIsFixedPriceAndClosed )
                    setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Internal" ) );
                addToSheet( internalOccupationsForMonth, null, false );
            }

            if( otherOccupationsForMonth.size() != 0 ) {
                
                if( !topProjectIsFixedPriceAndClosed )
                    setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Other" ) );
                addToSheet( otherOccupationsForMonth, null, false );
            }
            
            // The yearly part starts two rows below the monthly section, or at row 1 when there is
            // no monthly section.
            yearlyStartRow = spreadSheet.getMaxY() + 2;

        }
        
        
        // Yearly
        
        c = new Cell( application.getCaption( "Chart","Yearly" ) );
        c.setProperty( "FONT.STYLE","BOLD" );
        // The yearly caption row is fixed before any yearly data so the sections below stack under
        // it.
        setFieldValue( "Category", yearlyStartRow, c );
        
        //Sums [actual time, estimated time, actual revenue, actual expense, estimated revenue, estimated expense]
        double[] sums = new double[6];
        
        //Billed occupations
        if( topProjectIsFixedPriceAndClosed ){
            // A closed fixed-price top project gets a billed caption followed by one invoice row,
            // whose revenue is the full billed fixed-price amount.
            setFieldValue( "Category", spreadSheet.getMaxY() + 1, application.getCaption( "Chart","Billed" ) );
            
            // Closed implies fixed price, so this block runs whenever the outer check does.
            if( topProjectIsFixedPrice ) {
                
                int row = spreadSheet.getMaxY() + 1;

                setFieldValue( "Category", row, application.getCaption( "Chart","Invoice" ) );
                setFieldValue( "ActualRevenue", row, fixedPriceData[0] );
                // Estimated revenue in this row is 0, so the divergence is simply the negative
                // billed amount: 12000 billed shows -12000.
                setFieldValue( "DivergenceRevenue", row, -1.0 * fixedPriceData[0] );
                // The invoice amount enters the grand total directly, since this row bypasses
                // addToSheet.
                sums[2] += fixedPriceData[0];
                setFieldValue( "ActualExpense", row, 0.0 );
                setFieldValue( "Actual Time", row, totalFixedPriceHours );
                setFieldValue( "ActualHourlyPriceExternal", row, fixedPriceHourlyPriceTotal );
                setFieldValue( "ActualHourlyPriceInternal", row, 0.0 );
                setFieldValue( "EstimatedRevenue", row, 0.0 );
                setFieldValue( "EstimatedExpense", row, 0.0 );
                setFieldValue( "Estimated Time", row, 0.0 );
                setFieldValue( "EstimatedHourlyPriceExternal", row, 0.0 );
                setFieldValue( "EstimatedHourlyPriceInternal", row, 0.0 );
                setFieldValue( "DivergenceExpense", row, 0.0 );
                setFieldValue( "DivergenceTime", row, 0.0 );
            }
        }
        
        // In the closed layout, sections get no totals of their own; only the grand total is
        // written.
        boolean showIndividualSums = true;
        if( topProjectIsFixedPriceAndClosed )
            showIndividualSums = false;
        
        // The billed section appears if there are billed rows or a fixed-price top project with
        // billed amounts, so the invoice amount is shown even without billed job rows.
        if( billedOccupations.size() != 0 || ( topProjectIsFixedPrice && fixedPriceData[0] > 0.0 ) ) {
            
            if( !topProjectIsFixedPriceAndClosed ) {

                setFieldValue( "Category", spreadSheet.getMaxY() + 1, application.getCaption( "Chart","Billed" ) );

                if( topProjectIsFixedPrice ) {
                    
                    int row = spreadSheet.getMaxY() + 1;
                    
                    // In the open fixed-price layout the billed amount appears as a "Partial" row
                    // with the same figures as the invoice row.
                    setFieldValue( "Category", row, application.getCaption( "Chart","Partial" ) );
                    setFieldValue( "ActualRevenue", row, fixedPriceData[0] );
                    setFieldValue( "DivergenceRevenue", row, -1.0 * fixedPriceData[0] );
                    sums[2] += fixedPriceData[0];
                    setFieldValue( "ActualExpense", row, 0.0 );
                    setFieldValue( "Actual Time", row, totalFixedPriceHours );
                    setFieldValue( "ActualHourlyPriceExternal", row, fixedPriceHourlyPriceTotal );
                    setFieldValue( "ActualHourlyPriceInternal", row, 0.0 );
                    setFieldValue( "EstimatedRevenue", row, 0.0 );
                    setFieldValue( "EstimatedExpense", row, 0.0 );
                    setFieldValue( "Estimated Time", row, 0.0 );
                    setFieldValue( "EstimatedHourlyPriceExternal", row, 0.0 );
                    setFieldValue( "EstimatedHourlyPriceInternal", row, 0.0 );
                    setFieldValue( "DivergenceExpense", row, 0.0 );
                    setFieldValue( "DivergenceTime", row, 0.0 );
                }
            }
            // Billed rows are added to the running sums; with section totals enabled a total row
            // follows them.
            addToSheet( billedOccupations, sums, showIndividualSums );
            
            if( showIndividualSums && topProjectIsFixedPrice ) {
                
                // The section total written by addToSheet does not include the partial row above,
                // so its revenue and divergence are corrected in place: a total of 2000 plus 12000
                // billed becomes 14000.
                c = spreadSheet.get( getColumn( "ActualRevenue" ).index, spreadSheet.getMaxY() );
                
                if( c != null )
                    setFieldValue( "ActualRevenue", spreadSheet.getMaxY(), fixedPriceData[0] + c.getNumber() );
                
                c = spreadSheet.get( getColumn( "DivergenceRevenue" ).index, spreadSheet.getMaxY() );
                
                if( c != null )
                    setFieldValue( "DivergenceRevenue", spreadSheet.getMaxY(), c.getNumber() - fixedPriceData[0] );
                
            }
        }
        
        //Table of sums of completed occupations
        if( completedOccupations.size() != 0 ) {

            if( !topProjectIsFixedPriceAndClosed )
                setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Finished" ) );
            // Each yearly section adds to the shared sums, which later give the grand total.
            addToSheet( completedOccupations, sums, showIndividualSums );
        }

        //Table of sums of incomplete occupations
        if( incompleteOccupations.size() != 0 )
        {
            if( !topProjectIsFixedPriceAndClosed )
                setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Unfinished" ) );
            addToSheet( incompleteOccupations, sums, showIndividualSums );
        }

        //Table of sums of internal occupations
        if( internalOccupations.size() != 0 )
        {
            if( !topProjectIsFixedPriceAndClosed )
                setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Internal" ) );
            addToSheet( internalOccupations, sums, showIndividualSums );
        }

        //Table of sums of other occupations
        if( otherOccupations.size() != 0 )
        {
            if( !topProjectIsFixedPriceAndClosed )
                setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Other" ) );
            addToSheet( otherOccupations, sums, showIndividualSums );
        }

        
        //Table of sums of unproductive occupations
        if( unproductiveOccupations.size() != 0 )
        {
            if( !topProjectIsFixedPriceAndClosed )
                setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart","Unproductive" ) );
            addToSheet( unproductiveOccupations, sums, showIndividualSums );
        }

        

        // The grand total sits two rows below the last row, or one row below in the closed layout,
        // which has no section totals.
        int row = spreadSheet.getMaxY() + 2;
        if( !showIndividualSums )
            row--;

        setFieldValue( "Category", row, application.getCaption( "Chart","Total" ) );

        double actualTime = sums[0];
        double estimatedTime = sums[1];
        // Divergences are estimate minus actual, so a positive value means less time or money was
        // used than planned.
        double divergenceTime = estimatedTime - actualTime;
        double actualRevenue = sums[2];
        double actualExpense = sums[3];
        double estimatedRevenue = sums[4];
        double estimatedExpense = sums[5];
        double divergenceRevenue = estimatedRevenue - actualRevenue;
        double divergenceExpense = estimatedExpense - actualExpense;

        setFieldValue( "Actual Time", row, actualTime );
        setFieldValue( "ActualRevenue", row, actualRevenue );
        setFieldValue( "ActualExpense", row, actualExpense );
        setFieldValue( "Estimated Time", row, estimatedTime );
        setFieldValue( "EstimatedRevenue", row, estimatedRevenue ); 
        setFieldValue( "EstimatedExpense", row, estimatedExpense );
        setFieldValue( "DivergenceTime", row, divergenceTime );
        setFieldValue( "DivergenceRevenue", row, divergenceRevenue );
        setFieldValue( "DivergenceExpense", row, divergenceExpense );
        
        // The footer sheet holds completion and margin percentages and a signature block; it uses
        // the same column-then-row coordinates as the header.
        spreadSheet.selectWorksheet( "footer_" + page );

        // Percentages borrow the display format of the Job template's State field.
        ValueFormat percentageFormat = new TemplateBasedValueFormat( application.getTemplate( "Job" ), "State" );

        spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart","Completion" ) ) );
        spreadSheet.set( 0, 1, new Cell( application.getCaption( "Chart","Marge Plan [%]" ) ) );
        spreadSheet.set( 0, 2, new Cell( application.getCaption( "Chart","Marge Ist [%]" ) ) );
        spreadSheet.set( 0, 3, new Cell( application.getCaption( "Chart","Marge Differenz [%]" ) ) );

        //Values
        spreadSheet.set( 1, 1, new Cell( "&nbsp;&nbsp;" ) );
        // Completion is actual over estimated time: 90 of 120 hours gives 75; with an estimated
        // time of 0, Java double division yields Infinity or NaN instead of throwing.
        spreadSheet.set( 2, 0, new Cell( actualTime * 100.0 / estimatedTime ) );
        spreadSheet.get( 2, 0 ).setFormat( percentageFormat );
        // The planned margin is estimated expense as a percentage of estimated revenue: 6000 over
        // 10000 gives 60.
        spreadSheet.set( 2, 1, new Cell( estimatedExpense * 100.0 / estimatedRevenue ) );
        spreadSheet.get( 2, 1 ).setFormat( percentageFormat );
        spreadSheet.set( 2, 2, new Cell( actualExpense * 100.0 / actualRevenue ) );
        spreadSheet.get( 2, 2 ).setFormat( percentageFormat );
        // The margin difference is planned minus actual: 60 planned and 70 actual gives -10.
        spreadSheet.set( 2, 3, new Cell( estimatedExpense * 100.0 / estimatedRevenue - actualExpense * 100.0 / actualRevenue ) );
        spreadSheet.get( 2, 3 ).setFormat( percentageFormat );

        // The assessment text spans four columns; the tick boxes, reason line and signature lines
        // below are plain text cells placed by coordinate.
        spreadSheet.set( 4, 0, new Cell( "Beurteilung, ggf. Begr\u00fcndung bei Planabweichung" ) );
        spreadSheet.get( 4, 0 ).setProperty( "COLSPAN", "4" );
        spreadSheet.set( 4, 2, new Cell( "Liegt im Plan" ) );
        spreadSheet.set( 5, 2, new Cell( "[_]" ) );
        spreadSheet.set( 4, 3, new Cell( "Liegt nicht im Plan" ) );
        spreadSheet.set( 5, 3, new Cell( "[_]" ) );
        spreadSheet.set( 6, 2, new Cell( "Begr\u00fcndung:" ) );
        spreadSheet.set( 7, 2, new Cell( "______________________________________________" ) );
        spreadSheet.set( 4, 4, new Cell( "_________________" ) );
        spreadSheet.set( 4, 5, new Cell( "Unterschrift (TV)" ) );
        spreadSheet.set( 7, 4, new Cell( "____________________________" ) );
        spreadSheet.set( 7, 5, new Cell( "Unterschrift (Projektleiter)" ) );
        spreadSheet.set( 7, 3, new Cell( "______________________________________________" ) );
    }
    
    
    
    /**
     * Decides whether an occupation appears in a billed invoice line of the given project.
     * Positive results are stored in occupationAlreadyInInvoice and answered from there
     * afterwards; a negative result is not stored, so the query is repeated for every job of an
     * unbilled occupation.
     */
    private boolean isOccupationBilled(DocumentLink occupation, Document project,  Hashtable occupationAlreadyInInvoice) {
        boolean isBilled = false;
        
        if ( occupationAlreadyInInvoice.containsKey( occupation ) )
            isBilled = true;
        
        else {
            //If the occupation is not yet in the map, we query all positions of all billed invoices for the correct project
            Query q = new Query();
            // Only billed invoice headers whose Project is exactly the given project are searched;
            // invoices booked on subprojects are not examined here.
            q.setDocumentType( "InvoiceHeader" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED.toString() ) ) );
            q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
            CollectionDocument billed = application.performQuery(q);
            
            for ( int j = 0; j < billed.getDocumentCount(); j++ ) {
                Document invoiceHeader = billed.getDocument( j );
                ValueList invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );
                
                for ( int i = 0; i < invoiceLines.size(); i++ ) {
                    Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );
                    DocumentLink link = lineKey.documentLinkValue();
                    Document invoiceLineDoc = null;
                    
                    try {
                        // An unreadable invoice line is logged and skipped; the remaining lines
                        // are still examined.
                        invoiceLineDoc = application.getDocument( link );
                    }
                    catch (DatastoreException ex) {
                        application.log( ex );
                    }
                    catch (AccessException ex) {
                        application.log( ex );
                    }

                    // Lines without a Source cannot be matched to a job.
                    if( invoiceLineDoc != null && !invoiceLineDoc.getValue( "Source" ).isNull() ) {
                        Document sourceDoc = null;
                        try {
                            // A missing source document is ignored silently, while access errors
                            // are logged.
                            sourceDoc = application.getDocument( invoiceLineDoc.getValue( "Source" ).documentLinkValue() );
                        }
                        catch (DataNotFoundException ex) {
                        }
                        catch (AccessException ex) {
                            application.log( ex );
                        }

                        // Only a Job source whose Occupation matches counts; the loops do not stop
                        // at the first match, so the query's results are always read in full.
                        if( sourceDoc != null && sourceDoc.getType().equals( "Job" ) && !sourceDoc.getValue( "Occupation" ).isNull() && sourceDoc.getValue( "Occupation" ).compareTo( (byte) 0, new Value( occupation ) ) ) {
                            occupationAlreadyInInvoice.put( occupation, this );
                            isBilled = true;
                        }
                    }
                }
            }
        }
        
        return isBilled;
    }
    
    
    
    
    /**
    * Adds the billed invoice lines of the job to the tables and sums up their hours
    * 
    * @return [ billed hours, billed hours within the month ]; if the job is not billed everything is 0
    */
    private double[] getBilledTime( Document job, double hourlyPriceInternal, double hourlyPriceExternal, DocumentLink occupation, Hashtable allData, Hashtable monthlyData, DateTime monthBegin, DateTime end) throws DatastoreException {
        // Finds this job's invoice lines whose invoice header is billed. Each line becomes a row
        // keyed by its own price per hour, added to the month table and to the period table as its
        // invoice dates allow. Returns [billed hours in the period, billed hours in months
        // overlapping the month], both 0 when nothing is billed.
        Query q = new Query();
        q.setDocumentType( "InvoiceLine" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.add( Query.exp( "Source", "=", new Value( new DocumentLink( job ) ) ) );
        q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
        q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        
        CollectionDocument billed = application.performQuery(q);

        double billedTime = 0.0;
        double billedTimeInMonth = 0.0;
        
        for ( int j = 0; j < billed.getDocumentCount(); j++ ) {
            Document position = billed.getDocument( j );
            
            DocumentLink invoiceHeaderLink = position.documentLinkValue("Invoice");
            // Access control is turned off for the header link so the invoice dates can be read
            // even for headers the current user may not open.
            invoiceHeaderLink.setAccessControl( false );
            Document invoiceHeader = null;
            try {
                invoiceHeader = application.getDocument( invoiceHeaderLink );
            }
            catch( AccessException ex ) {
                // do nothing
            }

            // A line's price per hour is its external amount over its hours: 1200 over 15 hours
            // gives 80; a line with 0 hours keeps price 0 instead of dividing by zero.
            double time = position.doubleValue( "Hours" );
            double hourlyPrice = 0.0;
            
            if( time != 0.0 )
                hourlyPrice = position.doubleValue( "AmountExternal" ) / time;
            
            // An invoice in the month always counts in the period as well, because
            // isInvoiceInMonth implies isInvoiceInPeriod, so the month hours never exceed the
            // period hours.
            if( isInvoiceInMonth( invoiceHeader, monthBegin, end ) ) {
                addToTable( monthlyData, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPrice, 0, time, false );
                billedTimeInMonth += time;
            }
            if( isInvoiceInPeriod( invoiceHeader, monthBegin, end ) ) {
                addToTable( allData, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPrice, 0, time, true );
                billedTime += time;
            }
        }
              
        // The job's estimate is booked once in the billed table when any billed hours exist;
        // callers rely on this to avoid adding it a second time.
        if( billedTime != 0 ) {
            // Add estimated time
            addToTable( allData, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue("EstimatedTime"), 0, true );
        }
        
        double[] times = new double[2];
        times[0] = billedTime;
        times[1] = billedTimeInMonth;
        
        return times;
    }
    
    /**
    * Retrieves all billed invoices of the project and its subprojects
    * 
    * Fill fixedPriceData array with:
    * [ sum of fixed price amounts for all billed invoices, ...for billed invoices within the month, tracked hours of productive jobs in fixed price projects, ...within the month ]
    * 
    * @return the end date of the last invoice
    */
    private DateTime getFixedPriceData( Document project, double[] fixedPriceData, DateTime monthBegin, DateTime end ) {
        // Collects amounts from the billed invoices of the top project and of every subproject
        // returned by getSubprojects(true, true), and hours from every external "Festpreis"
        // project among them; the latest invoice end date is tracked along the way.
        DateTime dateOfLastInvoice = null;

        Project projectUtil = new Project( project );
        CollectionDocument subProjects = projectUtil.getSubprojects( true, true );
        
        //First Add data for this project
        Query q = new Query();
        q.setDocumentType( "InvoiceHeader" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        q.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
        q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        
        CollectionDocument allInvoicesForProject = application.performQuery( q );
        
        for ( int i = 0; i < allInvoicesForProject.getDocumentCount(); i++ ) {
            Document invoice = allInvoicesForProject.getDocument( i );
            addFixedPriceData( invoice, fixedPriceData, monthBegin, end );
            
            // Get the date of the last invoice
            DateTime invoiceEnd = invoice.dateTimeValue( "DateEnd" );
            // Invoices without DateEnd fall back to InvoiceDate; invoices with neither date do not
            // affect the latest date.
            if( invoiceEnd == null )
                invoiceEnd = invoice.dateTimeValue( "InvoiceDate" ); // Not every invoice has a start and end date
            
            if( invoiceEnd != null ) {
                // Keeps the later date: between two invoices, the one with the later DateEnd wins.
                if( dateOfLastInvoice == null )
                    dateOfLastInvoice = invoiceEnd;
                else if( dateOfLastInvoice.compare( invoiceEnd ) < 0 )
                    dateOfLastInvoice = invoiceEnd;
            }
        }
        
        // Add data for all subprojects
        for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
            Document subProject = subProjects.getDocument( i ); 
            
            //************* *******  Invoices **********************

            q = new Query();
            // The subproject invoices are gathered with the same query and rules as the top
            // project's.
            q.setDocumentType( "InvoiceHeader" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Project", "=", new Value( new DocumentLink( subProject ) ) ) );
            q.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            allInvoicesForProject = application.performQuery( q );
            
            for ( int j = 0; j < allInvoicesForProject.getDocumentCount(); j++ ) {
                Document invoice = allInvoicesForProject.getDocument( j );
                addFixedPriceData( invoice, fixedPriceData, monthBegin, end );
                
                // Get the date of the last invoice
                DateTime invoiceEnd = invoice.dateTimeValue( "DateEnd" );
                if( invoiceEnd == null )
                    invoiceEnd = invoice.dateTimeValue( "InvoiceDate" ); // Not every invoice has a start and end date
                
                if( invoiceEnd != null ) {
                    if( dateOfLastInvoice == null )
                        dateOfLastInvoice = invoiceEnd;
                    else if( dateOfLastInvoice.compare( invoiceEnd ) < 0 )
                        dateOfLastInvoice = invoiceEnd;
                }
            }

            //********* *********  Jobs ***************************
            
            if ( subProject.booleanValue( "External" ) && subProject.stringValue( "TypeCommision" ) != null && subProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
                // Hours come only from subprojects that are themselves external fixed-price
                // projects, matching the projects the fixed-price rates are meant for.
                addFixedPriceTime( subProject, fixedPriceData, monthBegin, end );
            }
        }
        
        //Get also the time from the top project if it is its own fixed price project
        if ( project.booleanValue( "External" ) && project.stringValue( "TypeCommision" ) != null && project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
            // The top project's own jobs are counted only if it is a fixed-price project itself.
            addFixedPriceTime( project, fixedPriceData, monthBegin, end );
        }
        
        return dateOfLastInvoice;
    }
    
    
    // adds the tracked time (total and within the month) of all productive jobs of the given fixed price project
    private void addFixedPriceTime(Document project, double[] fixedPriceData, DateTime monthBegin, DateTime end) {
        // Adds the total and monthly hours of this project's productive jobs, as returned by
        // getJobs(false, true), to fixedPriceData[2] and [3]; unproductive occupations are left
        // out so the rate is per productive hour.
        Project projectUtil = new Project( project );                
        CollectionDocument jobs = projectUtil.getJobs( false, true );
        
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
                                        
            if( isProductive( job.documentLinkValue( "Occupation" ) ) ) {    
                
                double[] currentTime = getCurrentTime( job, monthBegin, end );
                
                fixedPriceData[2] += currentTime[0];
                fixedPriceData[3] += currentTime[1];

            }
        }
    }
          
    // Adds the fixed price amount of a billed invoice to fixedPriceData [ sum for all billed invoices, ...for billed invoices within the month, ... ]
    private void addFixedPriceData( Document invoiceHeader, double[] fixedPriceData, DateTime monthBegin, DateTime end ) {
    
        // Only lines without a Source or with a Project as Source count as fixed-price amounts, so
        // lines booked against jobs are excluded: 5000 with a project source, 300 with a job
        // source and 1000 without a source give 6000.
        double fixedPriceAmount = 0.0;
        
        ValueList positions = invoiceHeader.collectionValue( "InvoiceLines" );
        for ( int i = 0; i < positions.size(); i++ ) {
            DocumentLink positionLink = positions.get( i ).documentLinkValue();
            try {
                Document position = application.getDocument( positionLink );
                
                // Only positions without source or with a project as source are fixed price positions
                if ( ( position.documentLinkValue( "Source" ) == null ) || position.documentLinkValue( "Source" ).getType().equals( "Project" ) )
                    fixedPriceAmount += position.doubleValue( "AmountExternal" );
            }
            catch (AccessException ex) {
            }
            catch( DatastoreException ex ) {
                // Datastore errors go to application.handle, while access errors skip the line
                // silently; either way that line's amount is left out.
                application.handle( ex );
            }
        }
        
        // The same amount can enter both sums, since an invoice overlapping the month is also in
        // the period.
        if( isInvoiceInMonth( invoiceHeader, monthBegin, end ) )
            fixedPriceData[1] += fixedPriceAmount;
        if( isInvoiceInPeriod( invoiceHeader, monthBegin, end ) )
            fixedPriceData[0] += fixedPriceAmount;
    }
    
    /**
     * True when the invoice overlaps the window from monthBegin to end. With only InvoiceDate, the
     * date must lie inside the window; with only DateEnd, it must not be before monthBegin; with
     * only DateBegin, it must not be after end; with both, the invoice period must intersect the
     * window.
     */
    private boolean isInvoiceInMonth( Document invoiceHeader, DateTime monthBegin, DateTime end ) {
        
        if( invoiceHeader.dateTimeValue( "DateBegin" ) == null ) { // if Start and EndDate are not set, we take the InvoiceDate
            if( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) {
                
                DateTime invoiceDate = invoiceHeader.dateTimeValue( "InvoiceDate" );
                    
                // Both bounds are inclusive, so an invoice dated exactly at monthBegin or at end
                // counts.
                if( end.compare( invoiceDate ) >= 0 && monthBegin.compare( invoiceDate ) <= 0 ) {
                    return true;
                }
            }
            else {
                DateTime invoiceEnd = invoiceHeader.dateTimeValue( "DateEnd" );
                
                // With only DateEnd there is no upper check, so any invoice ending on or after
                // monthBegin counts.
                if( monthBegin.compare( invoiceEnd ) <= 0 ) {
                    return true;
                }
            }
        }
        else {
            DateTime invoiceBegin = invoiceHeader.dateTimeValue( "DateBegin" );
            if( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) { // Only start date is taken into account
                
                // With only DateBegin there is no lower check, so an invoice that began before the
                // month still counts as being in the month.
                if( end.compare( invoiceBegin ) >= 0 ) { 
                    return true;
                }
            }
            else {
                if( end.compare( invoiceBegin ) >= 0 ) {
                    DateTime invoiceEnd = invoiceHeader.dateTimeValue( "DateEnd" );
                    
                    if( monthBegin.compare( invoiceEnd ) <= 0 ) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * True for anything dated up to end: InvoiceDate or DateBegin must not lie after end, and an
     * invoice with only DateEnd is always included.
     */
    private boolean isInvoiceInPeriod( Document invoiceHeader, DateTime monthBegin, DateTime end ) {
        
        if( invoiceHeader.dateTimeValue( "DateBegin" ) == null ) { // if Start and EndDate are not set, we take the InvoiceDate
            if( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) {
                
                DateTime invoiceDate = invoiceHeader.dateTimeValue( "InvoiceDate" );
                    
                if( end.compare( invoiceDate ) >= 0 ) {
                    return true;
                }
            }
            else {
                // With DateEnd but no DateBegin the invoice always counts for the period, whatever
                // its dates.
                return true;
            }
        }
        else {
            DateTime invoiceBegin = invoiceHeader.dateTimeValue( "DateBegin" );
            if( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) { // Only start date is taken into account
                
                if( end.compare( invoiceBegin ) >= 0 ) { 
                    return true;
                }
            }
            else {
                if( end.compare( invoiceBegin ) >= 0 ) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Returns [hours tracked up to end, hours tracked from monthBegin up to end] from the job's
     * done time trackings; the month figure comes from filtering the loaded trackings in memory
     * instead of a second query, and it is always part of the total.
     */
    private double[] getCurrentTime( Document job, DateTime monthBegin, DateTime end )
    {
        Query ttQuery = new Query();
        ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
        ttQuery.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
        
        CollectionDocument timeTrackings = application.performQuery(ttQuery);
             
        Query monthQuery = new Query();
        // The filter adds only the lower bound because the loaded trackings are already limited to
        // end.
        monthQuery.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );
        CollectionDocument ttForMonth = timeTrackings.filterDocuments( monthQuery );
        
        double totalTime = 0;
        double timeInMonth = 0;
        
        for ( int j = 0; j < ttForMonth.getDocumentCount(); j++ ) {
            timeInMonth += ttForMonth.getDocument( j ).doubleValue( "Time" );
        }
        
        for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
            totalTime += timeTrackings.getDocument( j ).doubleValue( "Time" );
        }

        double[] times = new double[2];
        times[0] = totalTime;
        times[1] = timeInMonth;
        
        return times;
    }
    
    
    //same as getCurrentTime but with "AssessableTime" instead of Time
    private double[] getAssessableTime( Document job, DateTime monthBegin, DateTime end )
    {
        Query ttQuery = new Query();
        ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
        ttQuery.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
        
        CollectionDocument timeTrackings = application.performQuery(ttQuery);
             
        Query monthQuery = new Query();
        monthQuery.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );
        CollectionDocument ttForMonth = timeTrackings.filterDocuments( monthQuery );
        
        double totalTime = 0;
        double timeInMonth = 0;
        
        for ( int j = 0; j < ttForMonth.getDocumentCount(); j++ ) {
            timeInMonth += ttForMonth.getDocument( j ).doubleValue( "AssessableTime" );
        }
        
        for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
            totalTime += timeTrackings.getDocument( j ).doubleValue( "AssessableTime" );
        }

        double[] times = new double[2];
        times[0] = totalTime;
        times[1] = timeInMonth;
        
        return times;
    }    

    
   

    
    
    
    /**
     * Stores hours under occupation, then internal price, then estimated external price, then
     * actual external price, with the leaf holding [estimated hours, actual hours]. Entries with
     * the same three prices are summed, and any price difference opens a new entry, so two 10- and
     * 5-hour jobs at internal 50 and external 80 become one 15-hour entry, while a second job at
     * external 90 gives a second row.
     */
    private void addToTable( Hashtable<DocumentLink, TreeMap<Double, TreeMap<Double, TreeMap<Double, double[]>>>> data, DocumentLink occupation, double internal, double externalEstimated, double external, double estimated, double amount, boolean alsoAddZeroAmount )
    {

        // Month tables pass false, so zero hours add nothing there; period tables pass true so an
        // estimate-only job still creates a row.
        if( !alsoAddZeroAmount && amount == 0.0 )
            return;
        
        TreeMap<Double, TreeMap<Double, TreeMap<Double, double[]>>> occupationMap = data.get( occupation );

        if ( occupationMap == null ) {
            occupationMap = new TreeMap<Double, TreeMap<Double, TreeMap<Double, double[]>>>();
            data.put( occupation, occupationMap );
        }

        // The maps are TreeMaps keyed by exact Double values, so addToSheet emits each
        // occupation's rows in ascending price order, and prices that differ only slightly give
        // separate rows.
        TreeMap<Double, TreeMap<Double, double[]>> internalMap = occupationMap.get( new Double( internal ) );
         
        if ( internalMap == null ) {
            internalMap = new TreeMap<Double, TreeMap<Double, double[]>>();
            occupationMap.put( new Double( internal ), internalMap );
        }
        
        // Store info about external Estimated prices
        TreeMap<Double, double[]> externalEstimatedMap = internalMap.get( new Double( externalEstimated ) );
        
        if( externalEstimatedMap == null ) {
            externalEstimatedMap = new TreeMap<Double, double[]>();
            internalMap.put( new Double( externalEstimated ), externalEstimatedMap );
        }

        double[] amounts = externalEstimatedMap.get( new Double( external ) );

        if ( amounts == null ) {
            amounts = new double[2];
            amounts[0] = estimated;
            amounts[1] = amount;
            externalEstimatedMap.put( new Double( external ), amounts );
        }
        else {
            amounts[0] += estimated;
            amounts[1] += amount;
        }
    }

    
    /**
     * Writes one row per leaf of the nested table, starting below the last used row. Occupations
     * are sorted with the application's descriptive sorting; when showSums is set, a section total
     * row follows, and the section's six sums are added to sums when it is not null.
     */
    private void addToSheet( Hashtable data, double[] sums, boolean showSums )
    {
        int row = spreadSheet.getMaxY() + 1;
        
        Enumeration occupations = data.keys();
        ValueList sortedOccupations = new ValueListImpl();
        
        while( occupations.hasMoreElements() )
            sortedOccupations.add( new Value( (DocumentLink)occupations.nextElement() ) );
        
        // Sorting makes the row order follow occupation captions rather than hash table order.
        sortedOccupations.sort( application.getDescriptiveSorting() );
        
        double[] localSums = new double[6];
        
        for( int i = 0; i < sortedOccupations.size(); i++ )
        {
            DocumentLink occupation = sortedOccupations.get( i ).documentLinkValue();
            // The three loops walk the TreeMap levels in the order addToTable built them: internal
            // price, then estimated external price, then actual external price.
            TreeMap internalMap = (TreeMap) data.get( occupation );
            Iterator internalIterator = internalMap.keySet().iterator();
            
            while ( internalIterator.hasNext() ) {
                Double internal = (Double)internalIterator.next();
                
                TreeMap externalMap = (TreeMap) internalMap.get( internal );
                Iterator externalIterator = externalMap.keySet().iterator();
                
                while ( externalIterator.hasNext() ) {
                    Double externalEstimated = (Double)externalIterator.next();
                    
                    TreeMap externalEstimatedMap = (TreeMap) externalMap.get( externalEstimated );
                    Iterator externalEstimatedIterator = externalEstimatedMap.keySet().iterator();
                    
                    while ( externalEstimatedIterator.hasNext() ) {
                        Double external = (Double)externalEstimatedIterator.next();

                        double[] times = (double[]) externalEstimatedMap.get( external );
                        
                        // Every price combination repeats the occupation caption, so one
                        // occupation can take up several rows.
                        setFieldValue( "Category", row, application.getCaption( occupation, false ) );
                        
                        double actualTime = times[1];
                        double estimatedTime = times[0];
                        double divergenceTime = estimatedTime - actualTime;
                        
                        double internalPrice = internal;
                        double externalPrice = external;
                        double externalEstimatedPrice = externalEstimated;
                        
                        // Revenue uses the actual external price and expense the internal price;
                        // estimates use the estimated external price: 15 actual and 20 estimated
                        // hours at internal 50 and external 80 give revenue 1200, expense 750,
                        // estimated revenue 1600, estimated expense 1000 and divergences of 5
                        // hours, 400 and 250.
                        double actualRevenue = actualTime * externalPrice;
                        double actualExpense = actualTime * internalPrice;
                        double estimatedRevenue = estimatedTime * externalEstimatedPrice;
                        double estimatedExpense = estimatedTime * internalPrice;
                        double divergenceRevenue = estimatedRevenue - actualRevenue;
                        double divergenceExpense = estimatedExpense - actualExpense;
                                            
                        setFieldValue( "Actual Time", row, actualTime );
                        setFieldValue( "ActualHourlyPriceExternal", row, externalPrice );
                        setFieldValue( "ActualRevenue", row, actualRevenue );
                        setFieldValue( "ActualHourlyPriceInternal", row, internalPrice );
                        // Each row writes all 13 value columns, so a stale value from another row
                        // can never stay in a cell of this row.
                        setFieldValue( "ActualExpense", row, actualExpense );
                        setFieldValue( "Estimated Time", row, estimatedTime );
                        setFieldValue( "EstimatedHourlyPriceExternal", row, externalEstimatedPrice );
                        setFieldValue( "EstimatedRevenue", row, estimatedRevenue );
                        setFieldValue( "EstimatedHourlyPriceInternal", row, internalPrice );
                        setFieldValue( "EstimatedExpense", row, estimatedExpense );
                        setFieldValue( "DivergenceTime", row, divergenceTime );
                        setFieldValue( "DivergenceRevenue", row, divergenceRevenue );
                        setFieldValue( "DivergenceExpense", row, divergenceExpense );

                        // for complete table
                        localSums[0] += actualTime;
                        localSums[1] += estimatedTime;
                        localSums[2] += actualRevenue;
                        localSums[3] += actualExpense;
                        localSums[4] += estimatedRevenue;
                        localSums[5] += estimatedExpense;
                        row++;
                    }
                }    
            }
        }


        if( showSums ) {
            // The total row goes directly after the last data row, so getMaxY points at it
            // afterward; calculate relies on this to correct the billed total.
            setFieldValue( "Category", row, application.getCaption( "Chart","Total" ) );
            
            double actualTime = localSums[0];
            double estimatedTime = localSums[1];
            double divergenceTime = estimatedTime - actualTime;
            double actualRevenue = localSums[2];
            double actualExpense = localSums[3];
            double estimatedRevenue = localSums[4];
            double estimatedExpense = localSums[5];
            double divergenceRevenue = estimatedRevenue - actualRevenue;
            double divergenceExpense = estimatedExpense - actualExpense;
            
            setFieldValue( "Actual Time", row, actualTime );
            setFieldValue( "ActualRevenue", row, actualRevenue );
            setFieldValue( "ActualExpense", row, actualExpense );
            setFieldValue( "Estimated Time", row, estimatedTime );
            setFieldValue( "EstimatedRevenue", row, estimatedRevenue ); 
            setFieldValue( "EstimatedExpense", row, estimatedExpense );
            setFieldValue( "DivergenceTime", row, divergenceTime );
            setFieldValue( "DivergenceRevenue", row, divergenceRevenue );
            setFieldValue( "DivergenceExpense", row, divergenceExpense );
        }

        // Monthly sections pass null, so their figures stay out of the grand total.
        if( sums != null ) {
            sums[0] += localSums[0];
            sums[1] += localSums[1];
            sums[2] += localSums[2];
            sums[3] += localSums[3];
            sums[4] += localSums[4];
            sums[5] += localSums[5];
        }
    }

    
    /**
     * Productive means not listed in the configured unproductive occupations; with no
     * configuration, every occupation is productive.
     */
    private boolean isProductive( DocumentLink occupation ) {
        if( unproductiveOccupations != null && unproductiveOccupations.contains( new Value( occupation ) ) )
            return false;
        
        return true;
    }
    
    /**
     * Walks the project tree depth first. Every external "Festpreis" project adds the Amount of
     * its offers with status "Offer Included" and the estimated hours of its productive jobs, and
     * adds its Budget only when no ancestor is fixed price; other projects add nothing but their
     * subprojects are still visited.
     */
    private void getFixedPriceOfferData( Document project, double[] fixedPriceOfferData, boolean haveFixedPriceForStructure ) {
    
        boolean fixedPrice = haveFixedPriceForStructure;
        
        if ( project.booleanValue( "External" ) && project.stringValue( "TypeCommision" ) != null && project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
            
            //************* *******  Offer **********************
            
            Query q = new Query();
            q.setDocumentType( "OfferHeader" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
            q.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ) );
            CollectionDocument offers = application.performQuery(q);
                        
            for ( int i = 0; i < offers.getDocumentCount(); i++ ) {
                fixedPriceOfferData[0] += offers.getDocument( i ).doubleValue( "Amount" );
            }
            
            // Add the budget only if no parent project is already a fixed price project
            if ( !haveFixedPriceForStructure ) {
                // Prevents counting a budget twice: a fixed-price top project with budget 20000
                // and a fixed-price subproject with 5000 count 20000, while both of their offers
                // and hours are added.
                fixedPriceOfferData[1] += project.doubleValue( "Budget" );
            }
            
            //********* *********  Jobs ***************************
            
            Project projectUtil = new Project( project );
            CollectionDocument jobs = projectUtil.getJobs( false, true );
            
            for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
                Document job = jobs.getDocument( i );
                
                if( isProductive( job.documentLinkValue( "Occupation" ) ) ) {    
                    
                    fixedPriceOfferData[2] += job.doubleValue( "EstimatedTime" );               
                }
            }
            // Tells the recursive calls that a fixed-price project is above them, so their budgets
            // are skipped.
            fixedPrice = true;
        }        
                    
        //Jobs are only counted if they are in a subproject which is itself a fixed price project.
        CollectionDocument subProjects = new Project( project ).getSubprojects( false, true );
        for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
            // Passes the flag of this project or its ancestors, so one fixed-price level is enough
            // to suppress budgets in the whole subtree.
            getFixedPriceOfferData( subProjects.getDocument( i ), fixedPriceOfferData, fixedPrice );
        }        
    }        
    
    /**
     * Sums the Time of the job's done trackings dated after dateOfLastInvoice and up to end; a
     * tracking dated exactly at the invoice date counts as already billed.
     */
    private double getTimeAfter( Document job, DateTime dateOfLastInvoice, DateTime end ) {
        
        Query ttQuery = new Query();
        ttQuery.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
        ttQuery.add( Query.exp( "Date", ">", new Value( dateOfLastInvoice ) ) );
        ttQuery.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
        
        CollectionDocument timeTrackings = application.performQuery( ttQuery );
        
        double time = 0.0;
        for( int i=0; i<timeTrackings.getDocumentCount(); i++ ) {
            time += timeTrackings.getDocument( i ).doubleValue( "Time" );
        }
        
        return time;
    }

    @Override
    public void setPerformingSource( String source ) {
        // Only the source "TimedAction" switches on the month filter in evaluate; other sources
        // leave the flag unchanged.
        if( source.equals( "TimedAction" ) ) // our timed action name
            this.timedActionRun = true;
    }
    
    /**
     * determines is a project has any time trackings issued in the month wherein monthEnd occurs.
     * @param project the project to investigate
     * @return true if there is at least one time tracking in the month wherein monthEnd occurs
     */
    public static boolean hasTTsInMonth( final Document project, final DateTime monthEnd ) {
        // Only the day of the month is reset, so monthBegin keeps monthEnd's time of day, unlike
        // the monthBegin built in calculate.
        DateTime monthBegin = new DateTime( monthEnd );
        monthBegin.set( Calendar.DAY_OF_MONTH, 1 );

        // The job links, as returned by getJobs(true, false), are split into query packages by
        // projectile and loaded in bulk together with the date range.
        CollectionDocument jobs = new Project( project ).getJobs( true, false );
        Vector<DocumentLink> jobsVector = new Vector<DocumentLink>();
        
        for( int i=0; i<jobs.getDocumentCount(); i++ )
            jobsVector.add( jobs.getDocument( i ).createDocumentLink() );
        
        Application application = project.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
               

        Query q = new Query();
         
        q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
        // Access control is off so trackings count whether or not the current user may see them.
        q.setAccessControl( false );
        q.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );
        q.add( Query.exp( "Date", "<=", new Value( monthEnd ) ) );
        
        // Any single done tracking dated in the range makes the project count as active in the
        // month.
        boolean hasTTsInMonth = projectile.bulkLoad(
                q,
                projectile.getQueryPackages( "Job", "=", jobsVector )
        ).getDocumentCount() > 0;
        
        return hasTTsInMonth;
    }
    
    @Override
    public void registerChart() {
        // Registers this class under the "ProjectChart" group with the
        // "PerformProjectControllingExpenseChart" key.
        ChartRegistry.registerChart("ProjectChart", "PerformProjectControllingExpenseChart", this.getClass());
    }
}
