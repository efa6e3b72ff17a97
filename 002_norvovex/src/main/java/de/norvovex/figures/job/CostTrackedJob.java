/*
 * Computes a job's tracked cost for the requested period as one numeric figure. create turns the
 * parameter's dates into DateTime bounds and prices the job document through JobPricing, using the
 * application's ComputationCache. It then wraps the salary sum in a result stamped with the
 * current time. For accumulated requests it reads the job's tracked start figure from the
 * FiguresManager and, while that start lies before the period, adds this same figure for the
 * previous period, so the sum is built period by period back to the start. A DatastoreException
 * anywhere in this path yields an error result instead of a value.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class CostTrackedJob
extends AbstractJobFigure {
    
    
    public final static FigureType TYPE = ProjectileFigureType.COST;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * Built from the same type, source and "Job" parts that create uses again when it requests the
     * previous period.
     */
    public final static FigureId ID
        = new SimpleFigureId( TYPE, SOURCE, "Job" );
    
    
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        Document document = param.getDocument();
        Application app = document.getApplication();
        
        ComputationCache recalculateCache = ComputationCache.getInstance( app );
        
        try {

            // calculate figure...
            DateTime date1 = null;
            DateTime date2 = null;
            // For a total request both bounds stay null and are passed on as null to JobPricing
            // and getSalary; otherwise each bound is set only when the parameter supplies it.
            if( !param.isTotal() ) {
                if( param.getDate1() != null ) {
                    date1 = new DateTime( param.getDate1() );
                }
                if( param.getDate2() != null ) {
                    date2 = new DateTime( param.getDate2() );
                }
            }
            JobPricing jobPricing = new JobPricing( document, recalculateCache, true, date1, date2, false );
            double cost = jobPricing.getSalary( date1, date2, null, recalculateCache );

            BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( cost ), new Date() ) );

            // add sum
            if( param.isAccumulated() ) {

                Date started = null;
                // The start comes from this job's tracked START figure, requested with the same
                // parameter and age limit; an empty value leaves started null and so turns
                // accumulation off.
                Result creationResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Job" ), param, maxAge, true );
                if( !creationResult.getValue().getValue().isNull() ) {
                    started = creationResult.getValue().getValue().dateValue().getTime();
                }
                // Example: with a start in the middle of period 1, a request for period 3 adds
                // period 2, whose own request adds period 1; period 1 begins before the start, so
                // the chain stops there.
                if( started != null && started.before( param.getDate1() ) ) {

                    FigureParam previousParam = BasicParam.previousPeriod( param );
                    Result previousResult
                        = figuresManager.getFigure(
                            clientId,
                            new SimpleFigureId( TYPE, SOURCE, "Job" ),
                            previousParam,
                            maxAge, true );

                    result.add( previousResult );

                }
            }

            return result;

        }
        catch( DatastoreException ex ) {
            app.log( ex );
            // The result keeps its id but carries no value and is marked ResultType.Error rather
            // than holding a zero cost.
            return new BasicResult( resultId, null, ResultType.Error );
        }

    }


    public FigureId getFigureId() {
        return ID;
    }    

    
    public Result createInitialTotal( DocumentId sourceDocumentId, Document document ) {
    
        // The starting total for a source document is numeric zero.
        return new InitialTotalResult( ID, sourceDocumentId, new Value( 0 ) );
        
    }
    
    
}
