/*
 * Computes a project's chargeable turnover capped by its Budget field: it fetches the uncapped
 * chargeable figure from the FiguresManager and adds either that figure or a capped value to a
 * result that starts at 0.0. Accumulated and total ranges compare the fetched value with the
 * budget directly, while a single interval also counts what earlier periods already used, through
 * an accumulated chargeable figure for the previous interval. Without a budget, the chargeable
 * figure is added unchanged. getChargeableCost separately sums a project's invoiceable costs in a
 * date range through a helper invoice document.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverChargeableCappedProject extends AbstractProjectFigure
{


    public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

    public static final FigureSource SOURCE =
        ProjectileFigureSource.CHARGEABLE_CAPPED;

    /**
     * Identifies the capped figure; the chargeable figure it wraps uses the same type and key with
     * the CHARGEABLE source.
     */
    public static final FigureId ID =
        new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam figureParam,
        FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {

        Document document = figureParam.getDocument();
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The base value is 0.0, and each branch below adds exactly one further result to it.
        BasicResult result =
            new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ),
                new Date() ) );

        // A Budget field that is present but null counts as no budget and falls through to the
        // uncapped branch.
        if( document.hasValue( "Budget" )
            && !document.getValue( "Budget" ).isNull() )
        {
            //capping relevant
            Value budgetValue =
                document.getValue( "Budget" );
            Result resultCurrPeriod =
                figuresManager.getFigure( clientId, new SimpleFigureId( TYPE,
                    ProjectileFigureSource.CHARGEABLE,
                    "Project" ), figureParam, maxAge, true );
            Value currValue = resultCurrPeriod.getValue().getValue();

            if( figureParam.isAccumulated() )
            {
                // Example: with a budget of 1000 and 1200 chargeable, the budget value 1000 is
                // added instead of the figure; at 800 the figure is added as is, and equality also
                // keeps the figure.
                if( budgetValue.doubleValue() >= currValue.doubleValue() )
                    result.add( resultCurrPeriod );
                else
                {
                    BasicResult cappedResult =
                        new BasicResult( resultId, new SimpleDatedValue(
                            budgetValue, new Date() ) );
                    result.add( cappedResult );
                }

            }
            else if( figureParam.isTotal() )
            {
                // The same cap as in the accumulated case, applied to the total range.
                if( budgetValue.doubleValue() >= currValue.doubleValue() )
                    result.add( resultCurrPeriod );
                else
                {
                    BasicResult cappedResult =
                        new BasicResult( resultId, new SimpleDatedValue(
                            budgetValue, new Date() ) );
                    result.add( cappedResult );
                }
            }
            else
            {
                //interval is relevant
                //calculate the accumulated value up to the previous period
                TimeInterval prevIntervall = figureParam.getInterval();
                // Without an interval on the parameter, daily is assumed when looking for the
                // previous period.
                if( figureParam.getInterval() == null )
                    prevIntervall = TimeInterval.DAILY;
                TimePeriod prevPeriod =
                    DateUtils.findPreviousInterval( figureParam.getDate1(),
                        prevIntervall );
                // The previous interval is the one before date1, and this accumulated parameter
                // for it keeps the flat setting, so its value is the chargeable turnover up to
                // that interval.
                FigureParam previousParam =
                    new BasicParam( figureParam.getDocument(),
                        FigureRange.ACCUMULATED, prevIntervall,
                        prevPeriod, figureParam.isFlat() );
                Result resultPrevPeriod =
                    figuresManager.getFigure( clientId, new SimpleFigureId(
                        TYPE, ProjectileFigureSource.CHARGEABLE,
                        "Project" ), previousParam, maxAge, true );
                Value prevValue = resultPrevPeriod.getValue().getValue();
                // This is the budget left after earlier periods, and it is negative when earlier
                // periods already exceed the budget.
                double dblAllowed =
                    budgetValue.doubleValue() - prevValue.doubleValue();
                // Example: with a budget of 1000, 800 earlier and 300 current, 1100 exceeds 1000
                // and allowed is 200, so 200 is added; with 1200 earlier, allowed is -200 and 0.0
                // is added; with 150 current, the full figure is added.
                if( budgetValue.doubleValue() >= currValue.doubleValue()
                    + prevValue.doubleValue() )
                    result.add( resultCurrPeriod );
                else if( dblAllowed >= 0 )
                {
                    BasicResult cappedResult =
                        new BasicResult( resultId, new SimpleDatedValue(
                            new Value( dblAllowed ), new Date() ) );
                    result.add( cappedResult );
                }
                else
                {
                    BasicResult cappedResult =
                        new BasicResult( resultId, new SimpleDatedValue(
                            new Value( 0.0 ), new Date() ) );
                    result.add( cappedResult );
                }
            }

        }
        else
        {
            //budget is not set
            Result projectResult =
                figuresManager.getFigure( clientId, new SimpleFigureId( TYPE,
                    ProjectileFigureSource.CHARGEABLE,
                    "Project" ), figureParam, maxAge, true );
            // Without a budget, the chargeable figure for the same parameter is added uncapped.
            result.add( projectResult );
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
     * Sums the invoiceable costs of a project between start and end: receipts by Amount, travels
     * and drives by BillingAmount, and item sheets and foreign invoice lines by
     * CurrentAssessableCost. A null project gives 0.
     */
    public static double getChargeableCost( Document project, DateTime start,
        DateTime end )
    {
        double cost = 0;

        if( project == null )
            return cost;

        Application application = project.getApplication();

        // create helper dummy document
        boolean deep = false;
        // The helper InvoiceHeader carries only Project, DateBegin and DateEnd, which the
        // InvoiceHeader lookups below use to select the project's invoiceable items; deep is
        // passed as false to each lookup.
        Document dummyInvoice =
            application.create( "InvoiceHeader" );
        dummyInvoice.setValue( "Project", project
            .createDocumentLink() );
        dummyInvoice.setValue( "DateBegin", start );
        dummyInvoice.setValue( "DateEnd", end );

        CollectionDocument receipts =
            InvoiceHeader.showInvoiceableReceipts( dummyInvoice, deep );

        for( int r = 0; r < receipts.getDocumentCount(); r++ )
        {
            Document receipt = receipts.getDocument( r );
            cost += receipt.doubleValue( "Amount" );
        }

        CollectionDocument travels =
            InvoiceHeader.showInvoiceableTravels( dummyInvoice, deep );

        for( int t = 0; t < travels.getDocumentCount(); t++ )
        {
            Document travel = travels.getDocument( t );
            cost += travel.doubleValue( "BillingAmount" );
        }

        CollectionDocument drives =
            InvoiceHeader.showInvoiceableDrives( dummyInvoice, deep );

        for( int d = 0; d < drives.getDocumentCount(); d++ )
        {
            Document drive = drives.getDocument( d );
            cost += drive.doubleValue( "BillingAmount" );
        }

        CollectionDocument itemSheets =
            InvoiceHeader.showInvoiceableItemSheets( dummyInvoice, deep );

        for( int i = 0; i < itemSheets.getDocumentCount(); i++ )
        {
            Document itemSheet = itemSheets.getDocument( i );
            cost +=
                itemSheet
                    .doubleValue( "CurrentAssessableCost" );
        }

        CollectionDocument foreignInvLines =
            InvoiceHeader.showInvoiceableForeignInvoiceLines( dummyInvoice,
                deep );

        for( int f = 0; f < foreignInvLines.getDocumentCount(); f++ )
        {
            Document invLine = foreignInvLines.getDocument( f );
            cost +=
                invLine
                    .doubleValue( "CurrentAssessableCost" );
        }

        return cost;
    }

}
