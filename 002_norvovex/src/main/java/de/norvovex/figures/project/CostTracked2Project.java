/*
 * Computes a project's tracked total cost as tracked work cost plus travel cost plus net incoming
 * invoices. Work cost and invoices always come from other project figures through the manager.
 * Travel cost comes from a figure for total parameters; for any other parameter it is recomputed
 * here by querying travel documents booked between the parameter's two dates and weighting each by
 * this project's share of it. createBulk asks the manager to prepare the three constituent figures
 * in one call. getActualTravelCost is public and needs the application that owns the documents it
 * queries.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.BulkKey;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.project.Travel;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * This project figure is the sum of the tracked work cost, travel cost and incoming invoices.
 *
 */
public class CostTracked2Project extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED2;

    /**
     * Identity of this figure, with the TRACKED2 source set apart from the plain tracked cost
     * figures.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Fresh result at 0.0 for this figure and parameter; the computed amount is added into it
        // at the end.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
        boolean deep = ! figureParam.isFlat();

        double jobCost = 0.0;
        double travelCost = 0.0;
        double foreignInvoiceCost = 0.0;
        double amount = 0.0;

        // Tracked work cost of the project, read as a plain double from the manager's result.
        jobCost = figuresManager.getFigure(
            clientId,
            new SimpleFigureId( ProjectileFigureType.WORK_COST, ProjectileFigureSource.TRACKED, "Project" ),
            figureParam,
            maxAge,
            true
        ).getValue().getValue().doubleValue();

        // Total parameters read travel cost from the tracked travel figure; other parameters
        // compute it below, bounded by the parameter's own dates.
        if ( figureParam.isTotal() ) {
            travelCost = figuresManager.getFigure(
                clientId,
                new SimpleFigureId( ProjectileFigureType.TRAVEL_COST, ProjectileFigureSource.TRACKED, "Project" ),
                figureParam,
                maxAge,
                true
            ).getValue().getValue().doubleValue();
        } else {
            Application application = document.getApplication();
            DateTime begin = null;
            DateTime end = null;
            // A missing date leaves its bound null, and the null bound is still placed in the
            // booking-date expressions.
            if ( figureParam.getDate1() != null ) {
                begin = new DateTime( figureParam.getDate1() );
            }
            if ( figureParam.getDate2() != null ) {
                end = new DateTime( figureParam.getDate2() );
            }
            // Only the first of the two sums returned by getActualTravelCost enters the total.
            travelCost = getActualTravelCost( application, document, begin, end, deep )[0];
        }

        foreignInvoiceCost = figuresManager.getFigure(
            clientId,
            new SimpleFigureId( ProjectileFigureType.INCOMING_INVOICE_NET, ProjectileFigureSource.TRACKED, "Project" ),
            figureParam,
            maxAge,
            true
        ).getValue().getValue().doubleValue();

        // For example, work 1000.0, travel 250.0 and invoices 400.0 give an amount of 1650.0.
        amount = jobCost + travelCost + foreignInvoiceCost;
        BasicResult amountResult = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );
        result.add( amountResult );

        return result;

    }

    /**
     * Builds one BulkKey for each constituent figure (work cost, travel cost, net incoming
     * invoices) with the caller's range, interval and flat flag, and passes them with the periods
     * and documents to the manager in a single createBulk call.
     */
    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval, Collection<Document> documents, Collection<TimePeriod> timePeriods, FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {

        Collection<Result> results = new ArrayList<>();
        Collection<BulkKey> figures = new ArrayList<>();
        figures.add( new BulkKey( new SimpleFigureId( ProjectileFigureType.WORK_COST, ProjectileFigureSource.TRACKED, "Project" ), range, interval, isFlat ) );
        figures.add( new BulkKey( new SimpleFigureId( ProjectileFigureType.TRAVEL_COST, ProjectileFigureSource.TRACKED, "Project" ), range, interval, isFlat ) );
        figures.add( new BulkKey( new SimpleFigureId( ProjectileFigureType.INCOMING_INVOICE_NET, ProjectileFigureSource.TRACKED, "Project" ), range, interval, isFlat ) );

        figuresManager.createBulk( clientId, figures, timePeriods, documents );

        return results;

    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

    /**
     * Sums the two values Travel.travelCost reports, in the same slot order, over every travel
     * booked on the project between begin and end, each scaled by the project's share of that
     * travel. Candidates come from two queries: travels whose Project link is this project, and
     * travels reached through TravelProjectPart documents that point to it. Lookup failures on
     * single parts are logged and the loop goes on.
     */
    public double[] getActualTravelCost( Application application, Document project, DateTime begin, DateTime end, boolean deep ) {

        DocumentLink projectLink = project.createDocumentLink();
        Value projectValue = new Value( projectLink );

        // Direct travels: Project link equal to this project and BookingDate checked against both
        // bounds through the given operator codes.
        Query travelQuery = Query.create( false, "Travel" );
        travelQuery.addQueryExpression(
            new QueryExpression( "Project", (byte) 0, projectValue )
        );
        travelQuery.addQueryExpression(
            new QueryExpression( "BookingDate", (byte) 5, new Value( begin ) )
        );
        travelQuery.addQueryExpression(
            new QueryExpression( "BookingDate", (byte) 3, new Value( end ) )
        );
        CollectionDocument allDocuments = application.performQuery( travelQuery );

        // travels split over several projects are linked through their project parts
        Query query = Query.create( false, "TravelProjectPart" );
        // The project part query has no date filter, so the travels found through parts are checked
        // against the booking dates below.
        query.add( Query.exp( "Project", "=", projectValue ) );
        CollectionDocument travelParts = application.performQuery( query );

        // Each part is resolved to its travel; a null travel is ignored, and a part whose link
        // cannot be followed is logged and skipped.
        for ( int p = 0; p < travelParts.getDocumentCount(); p++ ) {
            Document part = travelParts.getDocument( p );
            try {
                Document travel = part.followLink( "Travel", false );
                if ( travel != null
                    && travel.getValue( "BookingDate" ).compareTo( (byte) 5, new Value( begin ) )
                    && travel.getValue( "BookingDate" ).compareTo( (byte) 3, new Value( end ) ) ) {
                    // Travels found through parts join the same collection as the direct ones, so
                    // the summing loop below runs over one list.
                    allDocuments.addDocument( travel, (byte) 1 );
                }
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }

        // Both sums start at zero, so an empty collection returns {0, 0}.
        double[] sum = new double[ 2 ];
        sum[ 0 ] = 0;
        sum[ 1 ] = 0;

        for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ) {
            Document document = allDocuments.getDocument( i );
            Travel documentUtil = new Travel( document );

            // share of the travel booked on this project
            double partPercent = 1.0;
            // A travel without project parts counts in full with share 1.0.
            if ( document.hasValue( "TravelProjectParts" ) ) {
                ValueList parts = document.collectionValue( "TravelProjectParts" );
                for ( int p = 0; p < parts.size(); p++ ) {
                    // Reset for every part: if no part points to this project, or every lookup
                    // throws, the travel contributes nothing; the first matching part sets the
                    // share and ends the loop.
                    partPercent = 0.0;
                    try {
                        DocumentLink partLink = parts.get( p ).documentLinkValue();
                        partLink.setAccessControl( false );
                        Document part = application.getDocument( partLink );
                        if ( part != null && part.getValue( "Project" ).compareTo( (byte) 0, projectValue ) ) {
                            // Percentage is on a 0–100 scale, so 40 becomes a share of 0.4.
                            partPercent = part.doubleValue( "Percentage" ) / 100.0;
                            break;
                        }
                    } catch ( Exception ex ) {
                        application.log( ex );
                    }
                }
            }

            double[] temp = documentUtil.travelCost();
            // For example, travelCost values {500, 120} with a share of 0.4 add 200 and 48.
            sum[ 0 ] += temp[ 0 ] * partPercent;
            sum[ 1 ] += temp[ 1 ] * partPercent;
        }

        return sum;
    }

}
