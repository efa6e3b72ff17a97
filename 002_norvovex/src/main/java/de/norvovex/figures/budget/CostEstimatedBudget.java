/*
 * Computes the estimated cost budget of a document by spreading the planned turnover of processes
 * over its cost distributions. create follows each CostDistributions link to a distribution
 * document, then to its Process document, builds a process from that document's ProcessId, and
 * asks the FiguresManager for each job's planned "Job" turnover. Each job value is scaled by the
 * distribution's Percentage and summed, and the sum is added to a zero-valued result. Accumulated
 * requests also pull in the previous period's value of this figure when DateBegin lies before the
 * period start.
 */
package de.norvovex.figures.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class CostEstimatedBudget extends AbstractBudgetFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST;
    public static final FigureSource SOURCE = ProjectileFigureSource.ESTIMATED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Budget" );


    @Override
    public Result create(
            String clientId,
            FigureParam figureParam,
            FiguresManager figuresManager,
            FigureAgeDefinition maxAge ) {

        Document document = figureParam.getDocument();
        // The application resolves the distribution and process links and logs failures below.
        Application application = document.getApplication();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        DateTime start = null;
        DateTime end = null;

        if ( !figureParam.isTotal() ) {
            if ( figureParam.getDate1() != null ) {
                start = new DateTime(figureParam.getDate1());
            }
            if ( figureParam.getDate2() != null ) {
                end = new DateTime(figureParam.getDate2());
            }
        }

        // Stays 0.0 when the document has no CostDistributions or none of them leads to a process.
        double budgetCost = 0.0;

        if ( document.hasValue( "CostDistributions" ) ) {
            ValueList cds = document.collectionValue( "CostDistributions" );
            for ( int c = 0; c<cds.size(); c++ ) {
                try {
                    DocumentLink cl = cds.get( c ).documentLinkValue();
                    // Access control is switched off on each link before loading, so the target
                    // document is read regardless of the caller's rights.
                    cl.setAccessControl( false );
                    Document cd = application.getDocument( cl );
                    // A distribution without a Process value, or with a null one, adds nothing.
                    if ( cd != null && cd.hasValue( "Process" ) && !cd.getValue( "Process" ).isNull() ) {
                        DocumentLink pl = cd.documentLinkValue( "Process" );
                        pl.setAccessControl( false );
                        Document process = application.getDocument( pl );
                        if ( process != null ) {
                            de.norvovex.pmkernel.Process p = new de.norvovex.pmkernel.Process( document.getDatastore(), process.stringValue( "ProcessId" )  );
                            EntityList<Job> jobs = p.getJobs();
                            double trackedCost = 0.0;
                            for ( int j = 0; j<jobs.size(); j++ ) {
                                Job job = jobs.get( j );
                                Document jd = job.getDocument();
                                // The job's parameter comes from the incoming one through
                                // forDocument, so each job's turnover is requested for that job's
                                // document.
                                FigureParam jobParam = figureParam.forDocument( jd );
                                Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.TURNOVER, ProjectileFigureSource.PLANNED, "Job" ), jobParam, maxAge, true );
                                // A job with no result adds nothing. Example: jobs at 1000 and 500
                                // under a distribution at 40 percent add (1000 + 500) * 40 / 100 =
                                // 600.
                                if ( jobResult != null ) {
                                    trackedCost = jobResult.getValue().getValue().doubleValue();
                                    // Percentage is a whole-number share, so 25 means a quarter of
                                    // each job's value.
                                    budgetCost += trackedCost * ( cd.doubleValue( "Percentage" ) / 100.0 );
                                }
                            }
                        }
                    }
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        }

        BasicResult br = new BasicResult(
                resultId,
                new SimpleDatedValue( new Value( budgetCost ), new Date() )
        );

        result.add( br );

        if ( figureParam.isAccumulated() ) {
            Date planningStart = document.dateValue("DateBegin").getTime();
            if ( planningStart != null ) {
                // Only when DateBegin is strictly before date1 is the previous period's estimate
                // fetched and added, e.g. a May period on a plan begun in February adds April.
                if (planningStart.before(figureParam.getDate1()) ) {
                    FigureParam previousPeriod = BasicParam.previousPeriod(figureParam);
                    Result previousResult = figuresManager.getFigure(clientId, new SimpleFigureId(TYPE, SOURCE, "Budget"), previousPeriod, maxAge, true);
                    result.add( previousResult );
                }
            }
        }

        return result;

    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal(
            DocumentId documentId,
            Document document ) {
        // The initial total is always zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
