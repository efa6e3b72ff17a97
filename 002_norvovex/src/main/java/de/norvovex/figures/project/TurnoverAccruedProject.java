/*
 * Computes a project's accrued turnover for a period as the billed value of its time trackings
 * plus the billed amount without time trackings taken from AccruedTurnover. Time trackings are
 * valued with hourly rates derived from this project's billed invoice lines, keyed by invoice and
 * job, and TimeTrackingsAccrued multiplies each billed tracking's hours by its rate while the
 * datastore query runs. Accumulated requests add an earlier-period share, and non-flat requests
 * add each subproject's figure of the same id fetched through the FiguresManager. The figure
 * therefore recurses down the project tree and back through periods.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.AccruedTurnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TurnoverAccruedProject extends AbstractProjectFigure
{


    public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

    public static final FigureSource SOURCE = ProjectileFigureSource.ACCRUED;

    /**
     * The same id is used for the previous-period and subproject lookups, so those requests come
     * back into this class.
     */
    public static final FigureId ID =
        new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam param,
        FiguresManager manager, FigureAgeDefinition maxAge )
    {
        Document project = param.getDocument();
        Application application = project.getApplication();

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        // Null bounds leave the time-tracking query open on that side; for total requests both
        // stay null, so every tracking of the project counts regardless of its date.
        DateTime start = null;
        DateTime end = null;
        if( !param.isTotal() )
        {
            if( param.getDate1() != null )
                start = new DateTime( param.getDate1() );
            if( param.getDate2() != null )
                end = new DateTime( param.getDate2() );
        }

        boolean deep = !param.isFlat();

        double ttAmmount =
            getAmountForTimeTrackings( project, start, end, application );
        double costAmount =
            AccruedTurnover.getBilledAmountWithoutTimeTrackings( project,
                start, end, application );
        // Example: trackings billed at 1200 plus 300 billed without trackings give a turnover of
        // 1500 for the period.
        double turnover = ttAmmount + costAmount;

        BasicResult result =
            new BasicResult( resultId, new SimpleDatedValue( new Value(
                turnover ), new Date() ) );

        if( param.isAccumulated() )
        {

            // For the first jobstart date is needed. (we dont know if
            // there is a previous period or not)

            // Add start if needed
            Date trackingStart = null;

            // The tracked start figure for the same project and parameter decides whether an
            // earlier period can hold any turnover at all.
            Result jobStartResult =
                manager.getFigure( clientId, new SimpleFigureId(
                    ProjectileFigureType.START, ProjectileFigureSource.TRACKED,
                    "Project" ), param, maxAge, true );

            // A null start value leaves trackingStart null, so no previous-period share is added.
            if( !jobStartResult.getValue().getValue().isNull() )
            {
                trackingStart =
                    jobStartResult.getValue().getValue().dateValue().getTime();
            }

            // The previous period is consulted only when tracking began before this period's first
            // date; a project whose tracking starts inside the period has nothing earlier to add.
            if( ( trackingStart != null )
                && trackingStart.before( param.getDate1() ) )
            {

                FigureParam previousPeriod =
                    BasicParam.previousPeriod( param );

                // In the flat case this previous-period figure is added to the result as it
                // stands.
                Result previousResult =
                    manager
                        .getFigure(
                            clientId,
                            new SimpleFigureId(
                                TYPE,
                                SOURCE,
                                "Project" ),
                            previousPeriod,
                            maxAge, true );

                if( deep )
                {
                    // Subprojects bring their earlier periods in their own accumulated results
                    // below, so only this project's own earlier turnover is added here.
                    DateTime previousEnd = new DateTime( previousPeriod.getDate2() );
                    // The open lower bound together with the previous period's end date sums this
                    // project's own turnover from its first tracking up to that end, computed
                    // directly rather than through the figures manager.
                    double previousTurnover =
                        getAmountForTimeTrackings( project, null, previousEnd, application )
                            + AccruedTurnover.getBilledAmountWithoutTimeTrackings( project,
                                null, previousEnd, application );
                    result.add( new BasicResult( resultId, new SimpleDatedValue(
                        new Value( previousTurnover ), new Date() ) ) );
                }
                else
                    result.add( previousResult );
            }

        }

        // Add subprojects
        if( deep )
        {
            // Subprojects are read through the ProjectDocument wrapper, and each entry is cast
            // back to ProjectDocument to reach its document, so the list must hold ProjectDocument
            // instances.
            Project projectHandle = new ProjectDocument( project );
            EntityList subprojects = projectHandle.getSubprojects();
            for( int i = 0; i < subprojects.size(); i++ )
            {
                Project subproject = (Project) subprojects.get( i );
                // Each subproject is asked for the same figure id with a parameter built by
                // forDocument for its own document, so its result brings in its own subprojects in
                // turn.
                FigureParam projectParam =
                    param.forDocument( ( (ProjectDocument) subproject )
                        .getDocument() );

                Result projectResult = manager.getFigure( clientId, ID,
                    projectParam, maxAge, true );

                result.add( projectResult );
            }
        }

        return result;
    }


    @Override
    public FigureId getFigureId()
    {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        // The initial total of this figure is always zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

    /**
     * Query callback that totals billed time trackings using the rate map built in
     * getAmountForTimeTrackings; getAmount is read only after the datastore query has passed the
     * matching documents to it.
     */
    private class TimeTrackingsAccrued extends QueryResultIterator
    {

        private Map hourlyRates;

        /**
         * User application for the current user, created once per iterator and bound to each
         * tracking before its links are resolved.
         */
        private Application newApplication;

        /**
         * Running sum of hours times rate; it starts at zero, so a query with no billed trackings
         * yields 0.0.
         */
        private double amount = 0.0;


        public TimeTrackingsAccrued( Application application, Query query,
            Map hourlyRates )
        {
            super( application, query );
            this.hourlyRates = hourlyRates;
            newApplication = new UserApplication( application.getUser() );

        }


        public double getAmount()
        {
            return amount;
        }


        /**
         * Adds the amount of a billed timetracking, using the hourly rate
         * found for its invoice and job.
         * */
        @Override
        public boolean iterateImpl( Document timetracking )
        {
            Document tt = timetracking;
            // Rebinding the application and datastore before reading values makes the link lookups
            // below go through newApplication and its current datastore.
            tt.setApplication( newApplication );
            tt.setDatastore( newApplication.getCurrentDatastore() );

            DocumentLink invoice = null;

            // Unbilled trackings keep invoice null and contribute nothing.
            if( tt.booleanValue( "Billed" ) )
            {
                invoice = tt.documentLinkValue( "InvoiceHeader" );
            }

            if( invoice != null )
            {

                double hours = tt.doubleValue( "Time" );

                // A job or invoice key that cannot be resolved is logged and stays null, and the
                // compound key is still built with that null part, so a rate is found only if the
                // map holds a key with the same null part.
                String jobKey = null;
                try
                {
                    jobKey =
                        Links.getFirstKey( newApplication, tt
                            .documentLinkValue( "Job" ) );
                }
                catch( DataNotFoundException ex )
                {
                    newApplication.log( ex );
                }

                String invoiceKey = null;
                try
                {
                    invoiceKey = Links.getFirstKey( newApplication, invoice );
                }
                catch( DataNotFoundException ex )
                {
                    newApplication.log( ex );
                }
                SimpleCompoundKey key =
                    new SimpleCompoundKey( invoiceKey, jobKey );

                if( hourlyRates.get( key ) == null )
                {
                    application
                        .log( "no billing informations found for the job" );
                }

                // A tracking whose invoice and job have no rate is logged above and skipped here;
                // example: 7.5 hours at a rate of 75 add 562.5 to the amount.
                Double rate = ((Double) hourlyRates.get( key ));
                if( rate != null )
                {
                    amount += hours * rate;
                }

            }

            // Returns true for every tracking, billed or not.
            return true;
        }

    }


    /**
     * Get the billed amount of all timetrackings that are matching the given
     * timeperiod and the project.
     * 
     * @param project
     * @param start
     * @param end
     * @param application
     * @return
     */
    private double getAmountForTimeTrackings( Document project, DateTime start,
        DateTime end, Application application )
    {
        // First pass builds hourly rates from this project's invoice lines: the Source field is
        // compared with an empty document-link value, and the join follows Invoice to
        // InvoiceHeader so that the header's status and project can be tested.
        Query q = Query.create( false, "InvoiceLine" );

        q.add( Query.exp( "InvoiceLine.Source", "!=",
            new Value( Value.TYPE_DOCUMENT_LINK ) ) );

        q.add( Query.exp( "InvoiceLine.Invoice", "->",
            "InvoiceHeader" ) );

        q
            .add( Query.exp( "InvoiceHeader.InvoiceStatus",
                "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

        q.add( Query.exp( "InvoiceHeader.Project", "=",
            new Value( project.createDocumentLink() ) ) );

        CollectionDocument invoiceLines = application.perform( q );

        Map<SimpleCompoundKey, Double> hourlyRates =
            new HashMap<SimpleCompoundKey, Double>();
        for( Document invoiceLine : invoiceLines )
        {
            DocumentLink sourceLink = invoiceLine.documentLinkValue( "Source" );

            // Only lines whose source links to a Job yield a rate; lines with other sources are
            // ignored.
            if( sourceLink != null && sourceLink.getType().equals( "Job" ) )
            {

                DocumentLink invoiceLink =
                    invoiceLine.documentLinkValue( "Invoice" );

                String invoiceKey = null;
                try
                {
                    invoiceKey = Links.getFirstKey( application, invoiceLink );
                }
                catch( DataNotFoundException ex )
                {
                    application.log( ex );
                }

                String jobKey = null;
                try
                {
                    jobKey = Links.getFirstKey( application, sourceLink );
                }
                catch( DataNotFoundException ex )
                {
                    application.log( ex );
                }

                // A missing Hours or AmountExternal value counts as zero.
                double hours = 0;
                if( !invoiceLine.getValue( "Hours" ).isNull() )
                {
                    hours = invoiceLine.floatValue( "Hours" );
                }

                double amount = 0;
                if( !invoiceLine.getValue( "AmountExternal" ).isNull() )
                {
                    amount = invoiceLine.doubleValue( "AmountExternal" );
                }

                SimpleCompoundKey key =
                    new SimpleCompoundKey( invoiceKey, jobKey );

                // The rate is amount per hour, e.g. 900 over 12 hours gives 75; with zero hours
                // the full amount becomes the rate. A later line with the same invoice and job
                // replaces the earlier entry in the map.
                if( hours != 0 )
                    hourlyRates.put( key, new Double( amount / hours ) );
                else
                    hourlyRates.put( key, new Double( amount ) );

            }
        }

        // Next get all the timetrackings of the project.
        q = Query.create( false, DocumentType.TIME_TRACKING_DONE );
        // Second pass selects done time trackings; the period bounds apply to the tracking's Date
        // and are inclusive on both ends.
        if( start != null )
            q.add( Query.exp( "Date", ">=", new Value( start ) ) );

        if( end != null )
            q.add( Query.exp( "Date", "<=", new Value( end ) ) );

        // The joins go from the tracking through its Job to that job's Project and compare that
        // project's Project field with the same field of this project.
        q.add( Query.exp( "Job", "->", "Job" ) );
        q.add( Query.exp( "Job.Project", "->", "Project" ) );
        q.add( Query.exp( "Project.Project", "=", project.getValue( "Project" ) ) );

        SQLDatastore.earlyLoad( q, "InvoiceHeader" );

        TimeTrackingsAccrued tta =
            new TimeTrackingsAccrued( application, q, hourlyRates );

        // The datastore hands each matching tracking to tta, and its amount is read right after
        // this call.
        application.getDefaultDatastore().query( q, tta );

        return tta.getAmount();
    }
}
