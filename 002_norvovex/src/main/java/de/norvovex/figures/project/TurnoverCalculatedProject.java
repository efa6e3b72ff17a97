/*
 * Computes a project's calculated turnover as the external amount of lines on billed invoices
 * booked in the period, plus asset changes and, where the range calls for it, the project's
 * initial asset amount. Billed invoices are gathered through the Project helper with the deep
 * flag, while asset changes are queried for this project's own document only. For accumulated
 * requests the previous period's figure of the same id is fetched from the FiguresManager and
 * added, recursing back period by period until a fixed cutoff date is reached, where the initial
 * asset amount takes its place. Any exception during the calculation is logged and turned into an
 * error result.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.template.DocumentTemplate;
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

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Vector;

public class TurnoverCalculatedProject extends AbstractProjectFigure
{


    public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

    public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;

    /**
     * The same id is used for the previous-period lookup, so accumulation recurses into this
     * class.
     */
    public static final FigureId ID =
        new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam param,
        FiguresManager manager, FigureAgeDefinition maxAge )
    {
        ResultId resultId = new SimpleResultId( ID, param.getId() );
        Document document = param.getDocument();
        Application application = document.getApplication();

        // Everything up to the return sits in one try block, so a failing query or value read
        // yields an error result instead of propagating to the caller.
        try
        {

            double invoiceAmount = 0.0;
            double assetAmount = 0.0;
            DateTime start = null;
            DateTime end = null;

            // Total requests leave both bounds null, so neither invoices nor asset changes are
            // filtered by date.
            if( !param.isTotal() )
            {
                if( param.getDate1() != null )
                    start = new DateTime( param.getDate1() );
                if( param.getDate2() != null )
                    end = new DateTime( param.getDate2() );
            }

            // Non-accumulated values include the manual initial asset amount.
            if( !param.isAccumulated() )
            {
                // Accumulated requests take the initial amount into account at most once, at the
                // start of the chain further down, so it is left out here.
                if( document.hasValue( "InitialAssetAmount" ) )
                {
                    assetAmount +=
                        document
                            .doubleValue( "InitialAssetAmount" );
                }
            }

            boolean deep = !param.isFlat();

            Project projectUtil = new Project( document );

            // Invoice conditions: billed status, BookingDateBill inside the inclusive bounds, and
            // a billing period that is neither of the two preliminary kinds.
            Vector queryExpressions = new Vector();

            QueryExpression queryExpression1 = null;
            queryExpression1 =
                Query.exp( "InvoiceStatus", "=", new Value(
                    InvoiceStatus.BILLED.toString() ) );
            queryExpressions.add( queryExpression1 );

            if( start != null )
            {
                QueryExpression queryExpression2 = null;
                queryExpression2 =
                    Query.exp( "BookingDateBill", ">=",
                        new Value( start ) );
                queryExpressions.add( queryExpression2 );
            }

            if( end != null )
            {
                QueryExpression queryExpression3 = null;
                queryExpression3 =
                    Query.exp( "BookingDateBill", "<=",
                        new Value( end ) );
                queryExpressions.add( queryExpression3 );
            }

            QueryExpression queryExpression4 = null;
            queryExpression4 =
                Query.exp( "BillingPeriod", "!=", new Value(
                    "PreliminaryInvoice" ) );
            queryExpressions.add( queryExpression4 );

            QueryExpression queryExpression5 = null;
            queryExpression5 =
                Query.exp( "BillingPeriod", "!=", new Value(
                    "PreliminaryMove" ) );
            queryExpressions.add( queryExpression5 );

            Vector queryProjectExpressions = new Vector();

            // The deep flag is passed on, so the helper decides from it whether invoices of
            // subprojects are included.
            CollectionDocument billedInvoices =
                projectUtil.getActualOfType( deep, false,
                    "InvoiceHeader", queryProjectExpressions,
                    queryExpressions );

            for( int invIndex = 0; invIndex < billedInvoices
                .getDocumentCount(); invIndex++ )
            {
                Document invoice = billedInvoices.getDocument( invIndex );

                InvoiceHeader invUtil = new InvoiceHeader( invoice );
                CollectionDocument lines = invUtil.getLines();

                for( int l = 0; l < lines.getDocumentCount(); l++ )
                {
                    // A line without the ChargingPreliminaryInvoice field counts as a normal line;
                    // only lines with that flag set to true are skipped.
                    Document line = lines.getDocument( l );

                    // Lines charging a preliminary invoice are not added up
                    if( !line.hasValue(
                        "ChargingPreliminaryInvoice" )
                        || !line
                            .booleanValue( "ChargingPreliminaryInvoice" ) )
                        invoiceAmount += line.doubleValue( "AmountExternal" );
                }

            }

            //asset changes
            DocumentTemplate assetChange =
                application.getTemplate( "AssetChange" );
            // Asset changes are read only when the application defines the AssetChange template;
            // without it the asset part comes from the initial amount alone.
            if( assetChange != null )
            {
                Query assetChangesQuery =
                    Query.create( false, "AssetChange" );
                // The filter uses this project's own link, so asset changes of subprojects are not
                // selected, whatever the deep flag is.
                assetChangesQuery.add( "Project",
                    "=", new Value( document.createDocumentLink() ) );

                // Only accumulated requests apply the start bound; a non-accumulated request
                // counts every asset change up to end, so one dated before start is still
                // included.
                if( param.isAccumulated() )
                {
                    if( start != null )
                    {
                        assetChangesQuery.add(
                            "EstimationDate", ">=",
                            new Value( start ) );
                    }
                }

                if( end != null )
                {
                    assetChangesQuery.add(
                        "EstimationDate", "<=",
                        new Value( end ) );
                }

                CollectionDocument assets =
                    application.performQuery( assetChangesQuery );
                for( int assetIndex = 0; assetIndex < assets
                    .getDocumentCount(); assetIndex++ )
                {
                    Document asset = assets.getDocument( assetIndex );
                    assetAmount +=
                        asset.doubleValue( "AssetAmount" );
                }
            }

            // create the result
            BasicResult result =
                new BasicResult( resultId, new SimpleDatedValue( new Value(
                    invoiceAmount + assetAmount ), new Date() ) );

            // and for the accumulated result add to the previous period
            if( param.isAccumulated() )
            {
                // A fixed cutoff date ends the backward chain: while the period starts after it,
                // the previous period's figure is fetched and added, and that figure recurses the
                // same way until it reaches a period whose start is not after the cutoff.
                Date temp = new DateTime( "1.1.2010", true ).getTime();
                if( temp != null && temp.before( param.getDate1() ) )
                {
                    FigureParam previousPeriod =
                        BasicParam.previousPeriod( param );
                    Result previousResult =
                        manager
                            .getFigure(
                                clientId,
                                new SimpleFigureId( TYPE,
                                    SOURCE, "Project" ),
                                previousPeriod,
                                maxAge,
                                true );

                    result.add( previousResult );
                }
                else
                {
                    //if we don't have a previous period, then take the initial
                    //asset amount into account (if it is set)
                    if( document
                        .hasValue( "InitialAssetAmount" ) )
                    {
                        // At the start of the chain the initial asset amount is added once,
                        // matching what the non-accumulated case adds at the top.
                        BasicResult startResult =
                            new BasicResult( resultId, new SimpleDatedValue(
                                new Value( document
                                    .doubleValue( "InitialAssetAmount" ) ),
                                new Date() ) );
                        result.add( startResult );
                    }
                }
            }

            return result;
        }
        catch( Exception ex )
        {
            application.log( ex );
            // The error result carries no value and is marked with the Error type.
            return new BasicResult( resultId, null, ResultType.Error );
        }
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

}
