/*
 * Computes a project's tracked order value: the sum of AmountExternal over each OrderLine linked
 * to the project whose OrderHeader is not cancelled, optionally limited to an OrderDate range.
 * create builds one query and sums the returned lines into a BasicResult. For accumulated requests
 * it also asks the FiguresManager for the same figure over the previous period and adds it, so
 * earlier periods are chained back to a fixed cutoff date. Any exception during this is logged and
 * turned into an Error result, and createInitialTotal seeds totals with zero.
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

public class OrderValueTrackedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.ORDER_VALUE;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * create rebuilds this same identifier for the previous-period lookup, so both must stay equal
     * for accumulation to request this figure again.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create(
        String                 clientId,
        FigureParam     figureParam,
        FiguresManager  figuresManager,
        FigureAgeDefinition maxAge
    ) {
        // The result id pairs this figure with the parameter's own id and is shared by the success
        // and error results.
        final ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        Document document = figureParam.getDocument();

        Application application = document.getApplication();


        try {

            /*
             * Collect the relevant orders.
             */
            DateTime date1 = null;
            DateTime date2 = null;

            // Total requests leave both bounds null, so no date condition is added and matching
            // lines over all time are summed; otherwise each bound is optional and applied on its
            // own.
            if ( !figureParam.isTotal() ) {
                if ( figureParam.getDate1() != null) date1 = new DateTime( figureParam.getDate1() );
                if ( figureParam.getDate2() != null) date2 = new DateTime( figureParam.getDate2() );
            }

            double orderAmount = 0.0;

            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "OrderLine" );

            // Joins each line to its OrderHeader so the status and date conditions below can
            // address header fields.
            query.add(
                Query.exp( "OrderLine.Order", "->", "OrderHeader" )
            );
            query.add(
                Query.exp(
                    "OrderHeader.OrderStatus",
                    "!=", 
                    new Value( OrderStatus.CANCELLED.toString() )
                )
            );
            query.add(
                Query.exp(
                    "OrderLine.Project", 
                    "=", 
                    new Value( document.createDocumentLink() )
                )
            );
            // Both bounds are inclusive: with date1 on 1 March and date2 on 31 March, orders dated
            // on either day count.
            if ( date1 != null ) {
                query.add(
                    Query.exp(
                        "OrderHeader.OrderDate", 
                        ">=", 
                        new Value( date1 )
                    )
                );
            }
            if ( date2 != null ) {
                query.add(
                    Query.exp(
                        "OrderHeader.OrderDate", 
                        "<=", 
                        new Value( date2 )
                    )
                );
            }

            CollectionDocument orderLines = application.performQuery( query );

            for ( int i = 0; i < orderLines.getDocumentCount(); i++ ) {

                Document orderLine = orderLines.getDocument( i );
                // Line amounts are added as they are, so an order with lines of 100.0 and 50.5
                // contributes 150.5.
                orderAmount += orderLine.doubleValue( "AmountExternal" );

            }

            final BasicResult result  = new BasicResult( resultId, new SimpleDatedValue( new Value( orderAmount ), new Date() ) );

            if ( figureParam.isAccumulated() ) {

                Date firstOrder = new DateTime( "1.1.2000", true ).getTime();

                // Earlier periods are pulled in only while date1 lies after the cutoff. Each
                // previous-period request moves date1 back, and once it is no longer after the
                // cutoff no further period is requested, which ends the chain.
                if ( ( firstOrder != null ) && ( firstOrder.before( figureParam.getDate1() ) ) ) {

                    FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );

                    // result.add merges the previous period's figure, fetched through the manager
                    // with the same maxAge, into this period's value.
                    Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );

                    result.add( previousResult );

                }

            }

            return result;

        } catch ( DatastoreException ex ) {

            // Datastore failures and any other exception are handled the same way: logged, then
            // reported as an Error result with no value instead of propagating.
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

    @Override
    public Result createInitialTotal( 
        DocumentId      documentId,
        Document        document
    ) {
        // A fresh total starts at zero order value.
        return new InitialTotalResult( 
            ID, 
            documentId, 
            new Value( 0 ) 
        );
    }

}
