/*
 * Sums the internal amount of every order line linked to this project whose order header is not
 * cancelled. When the parameter is not a total, lines are restricted to the requested order-date
 * range. For accumulated parameters, the previous period's figure is added on top through the
 * figures manager. Any exception, including DatastoreException, is logged and turned into an error
 * result with no value.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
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
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Net order value 
 */
public class OrderValueNetTrackedProject extends AbstractProjectFigure {

    public final static FigureType TYPE = ProjectileFigureType.ORDER_VALUE_NET;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    //~--- methods ------------------------------------------------------------


    public Result create(
            String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge)
    {
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        Document document = figureParam.getDocument();
        Application application = document.getApplication();

        try {

            // Bounds are set only for non-total parameters, and each only when its date is
            // present. Each missing bound simply leaves that date condition out of the query.
            DateTime start = null;
            DateTime end = null;

            if ( !figureParam.isTotal() ) {

                if ( figureParam.getDate1() != null ) {
                    start = new DateTime( figureParam.getDate1() );
                }

                if ( figureParam.getDate2() != null ) {
                    end = new DateTime( figureParam.getDate2() );
                }

            }

            double orderAmount = 0.0;
            Query query = new Query();

            // The query runs with access control switched off, so the sum does not depend on the
            // current user's read rights.
            query.setAccessControl( false );
            query.setDocumentType( "OrderLine" );
            // This follows each line's Order link to its OrderHeader, so the status and date
            // conditions below can test header fields.
            query.add( Query.exp( "OrderLine.Order", "->", "OrderHeader" ) );
            // Only cancelled orders are excluded; every other status is counted.
            query.add( Query.exp( "OrderHeader.OrderStatus", "!=", new Value( OrderStatus.CANCELLED.toString() ) ) );
            // Only lines whose Project link points at this very document match, so subprojects'
            // order lines are not part of this sum.
            query.add( Query.exp( "OrderLine.Project", "=", new Value( document.createDocumentLink() ) ) );

            // Both comparisons are inclusive, so an order dated exactly on Date1 or Date2 is
            // counted.
            if ( start != null ) {
                query.add( Query.exp( "OrderHeader.OrderDate", ">=", new Value( start ) ) );
            }

            if ( end != null ) {
                query.add( Query.exp( "OrderHeader.OrderDate", "<=", new Value( end ) ) );
            }

            CollectionDocument orderLines = application.performQuery( query );

            for ( int i = 0; i < orderLines.getDocumentCount(); i++ ) {

                Document orderLine = orderLines.getDocument( i );

                // AmountInternal is summed line by line; for example, two lines of 1200 and 800
                // give 2000. With no matching lines, the result is 0.0.
                orderAmount += orderLine.doubleValue( "AmountInternal" );
            }

            BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( orderAmount ), new Date() ) );

            // If it's an accumulated result, add the previous period

            if ( figureParam.isAccumulated() ) {

                Date firstOrder;
                firstOrder= new DateTime( "1.1.2000", true).getTime();

                if ( ( firstOrder != null ) && firstOrder.before( figureParam.getDate1() ) ) {
                    FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
                    Result previousResult =
                        figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod,
                                                  maxAge, true );

                    result.add( previousResult );
                }
            }

            return result;

        } catch ( DatastoreException ex ) {
            application.log( ex );
            return new BasicResult( resultId, null, ResultType.Error );
        } catch ( Exception ex ) {
            application.log( ex );
            return new BasicResult( resultId, null, ResultType.Error );
        }
    }

    @Override
    public FigureId getFigureId() {
        return ID;
    }

    /**
     *  Creates the initial total figure for the document.
     *  It's only a 0 initialised result.
     */
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
