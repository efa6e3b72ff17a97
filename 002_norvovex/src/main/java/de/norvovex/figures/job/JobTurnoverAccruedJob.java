/*
 * Computes a job's accrued turnover: the billed, assessable time of its completed time trackings
 * multiplied by the job's external price. create queries TIME_TRACKING_DONE documents linked to
 * the job within the optional date bounds and wraps them as TimeTracking objects. It then sums
 * over every billed period of every tracking. For accumulated requests it reads the job's tracked
 * START figure and, while that start lies before the period, adds this figure for the previous
 * period. A DatastoreException while summing is logged, and the turnover gathered so far is kept.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Collection;
import java.util.Date;

public class JobTurnoverAccruedJob
extends AbstractJobFigure {



    public final static FigureType TYPE = ProjectileFigureType.JOB_TURNOVER;
    public final static FigureSource SOURCE = ProjectileFigureSource.ACCRUED;
    public final static FigureId ID
        = new SimpleFigureId( TYPE, SOURCE, "Job" );
    
    
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        
        Document document = param.getDocument();
        Application app = document.getApplication();
        
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        Projectile projectile = app.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();
        
        // calculate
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
        
        double turnOver = 0;
        // The query matches documents whose Job field equals a link to this job document and, when
        // bounds exist, whose Date lies inclusively within them; access control is turned off for
        // this query.
        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        query.add( Query.exp( "Job", "=", new Value( document.createDocumentLink() ) ) );
        if( date1 != null ) {
            query.add( Query.exp( "Date", ">=", new Value( date1 ) ) );
        }
        if( date2 != null ) {
            query.add( Query.exp( "Date", "<=", new Value( date2 ) ) );
        }
        CollectionDocument tts
            = app.performQuery( query );
        
        try {
            Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );
            for( TimeTracking ttUtil : timeTrackingUtils ) {
                // The price is fetched once per tracking, but its arguments never depend on the
                // tracking, so within one call every tracking is priced at the same rate for
                // date1, which is null for a total request.
                double price = ExternalJobPricing.getExternalPrice( document, projectile.getSettings(), date1, recalculateCache, true );
                int periodCount = ttUtil.getPeriodCount();
                // Example: a price of 80 and billed periods with assessable times 2 and 1.5, plus
                // an unbilled period of 3, add 2*80 + 1.5*80 = 280.
                for( int p = 0; p < periodCount; ++ p ) {
                    if( ttUtil.getBilled( p ) ) {
                        turnOver += ttUtil.getAssessableTime( p ) * price;
                    }
                }
            }
        } catch( DatastoreException e ) {
            // The loop stops at the failing tracking, so turnOver holds only the sum of the
            // trackings and periods processed before the exception.
            app.log( e );
        }            


        // result
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( turnOver ), new Date() ) );
        
        // add sum
        if( param.isAccumulated() ) {
            
            Date creationDate = null;
            // The start date comes from the tracked START figure for this job; an empty value
            // leaves creationDate null and disables accumulation.
            Result creationResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, ProjectileFigureSource.TRACKED, "Job" ), param, maxAge, true );
            if( !creationResult.getValue().getValue().isNull() ) {
                creationDate = creationResult.getValue().getValue().dateValue().getTime();
            }

            // Each previous-period request repeats this check with its own date1, so the chain
            // ends with the first period that does not begin after the start.
            if( creationDate != null && creationDate.before( param.getDate1() ) ) {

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
        
        // Numeric zero starts the total.
        return new InitialTotalResult( ID, sourceDocumentId, new Value( 0 ) );
        
    }


}
