/*
 * Computes a schedule performance index for one project document: the planned project time scaled
 * by an estimated completion percentage, divided by the estimated working time summed over the
 * project's jobs up to today. The job hours come from Job.getEstimatedWorkingTime, and the
 * completion comes from two other project figures fetched through FiguresManager. The quotient is
 * wrapped in a BasicResult stamped with the current time.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Zeit-Performance nach EVA für ein Projekt.
 */
public class TimePerformanceEstimatedProject extends AbstractProjectFigure {


    public final static FigureType TYPE = ProjectileFigureType.TIME_PERFORMANCE;
    public final static FigureSource SOURCE = ProjectileFigureSource.ESTIMATED;
    /**
     * Key for this figure, made of the time-performance type, the estimated source and the
     * "Project" level.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        Application application = document.getApplication();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Stays 0 when there are no jobs or every job fails, which later forces the returned index
        // to 0.
        double estTime = 0d;

        // Hochgerechnete Zeit bis jetzt...
        Project projectUtil = new Project( document );
        CollectionDocument jobs = projectUtil.getJobs( true, false );

        // The same day value is handed to every job, so all job estimates share one cut-off.
        final DateTime today = application.now();
        today.setMidnight( false );

        for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
            final Document jobDoc = jobs.getDocument( j );
            final Job jobUtil = new Job( jobDoc );
            try {
                estTime += jobUtil.getEstimatedWorkingTime( null, today );
            } catch( DatastoreException ex ) {
                application.log( ex );
            }
        }

        final Result projectEstimatedCompletionResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.COMPLETION, ProjectileFigureSource.MANAGER_ESTIMATED, "Project" ), figureParam, maxAge, true );
        double completion = projectEstimatedCompletionResult.getValue().getValue().doubleValue();
        // A manager estimate of zero or less counts as missing and the employee estimate is used
        // instead; that fallback is taken as is, even if it is also zero.
        if( completion <= 0.0 ) {
            final Result p = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.COMPLETION, ProjectileFigureSource.EMPLOYEE_ESTIMATED, "Project" ), figureParam, maxAge, true );
            completion = p.getValue().getValue().doubleValue();
        }

        final double timePlanning = document.doubleValue( "ProjectTimePlanning" );
        double value = 0d;
        // Guards the division, so with no estimated time the index is 0. Example: planning 200,
        // completion 50 and estimated time 80 give 200 * 50 / (100 * 80) = 1.25.
        if( estTime != 0d ) {
        	value = timePlanning * completion / ( 100d * estTime );
        }

        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( value ), new Date() ) );

        return result;
    }


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // Starting total of 0 for the given document.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
