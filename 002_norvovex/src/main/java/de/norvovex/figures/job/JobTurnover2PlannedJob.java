/*
 * Computes a job's planned time cost for the requested period, reported under the job turnover 2
 * type with the planned source. Dates come from the parameter unless a total is requested, and the
 * cost comes from the project-level Job helper using the Projectile component's computation cache.
 * For accumulated requests the figure for the previous period is added while the job's planned
 * begin date lies before the period start. A DatastoreException is only logged, and the figure
 * then reports a cost of zero.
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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class JobTurnover2PlannedJob
extends AbstractJobFigure {


    public final static FigureType TYPE = ProjectileFigureType.JOB_TURNOVER2;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public final static FigureId ID
        = new SimpleFigureId( TYPE, SOURCE, "Job" );
    
    
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        ResultId resultId = new SimpleResultId( ID, param.getId() );

        Document document = param.getDocument();
        Application app = document.getApplication();        
        Projectile projectile = app.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();
        
        // figure
        Job job = new Job( document );
        
        DateTime date1 = null;
        DateTime date2 = null;
        if( !param.isTotal() ) {
            if( param.getDate1() != null ) {
                date1 = new DateTime( param.getDate1() );
            }
            if( param.getDate2() != null ) {
                date2 = new DateTime( param.getDate2() );
            }
        }        

        // Two different Job classes are in use: the kernel Job above supplies the planned begin
        // date, and this fully qualified project Job supplies the cost.
        de.norvovex.project.Job jobUtil
        = new de.norvovex.project.Job( document );

        double cost = 0.0;
        try {
            
            // If this call fails, cost keeps its initial 0.0, so a failure and a real zero cost
            // produce the same result.
            cost = jobUtil.getPlannedTimeCostDouble( date1, date2, recalculateCache );

        } catch( DatastoreException e ) {
            app.log( e );
        }
        

        // result
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( cost ), new Date() ) );
        
        // add sum
        if( param.isAccumulated() ) {

            Date start = job.getBeginDatePlanning();
            // Accumulation starts from the job's planned begin date, not from a tracked start
            // figure; a null begin date means no previous periods are added.
            if( start != null && start.before( param.getDate1() ) ) {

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


    public FigureId getFigureId() {
        return ID;
    }

    
    public Result createInitialTotal( DocumentId sourceDocumentId, Document document ) {

        // Numeric zero is the starting total for the source document.
        return new InitialTotalResult( ID, sourceDocumentId, new Value( 0 ) );

    }
    
}
