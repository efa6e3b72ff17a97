/*
 * Totals the planned time of a project's external jobs and, unless the parameter is flat, of each
 * subproject. Jobs flagged External are collected first. For each one, the job-level PLANNED
 * figure is fetched through FiguresManager for that job's document and passed to result.add.
 * Subprojects are asked for this same project-level PLANNED2 figure, so the walk repeats down the
 * project tree.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimePlanned2Project extends AbstractProjectFigure {


    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED2;
    /**
     * Project-level key with the time type and the PLANNED2 source; the subproject loop requests
     * an id built from the same three parts.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Starts at 0, so a project with no external jobs and no subprojects yields 0.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );

        final boolean deep = ! figureParam.isFlat();

        Project project = new ProjectDocument( document );

        // Jobs
        EntityList<Job> jobs = project.getJobs();

        EntityList<Job> externalJobs = new EntityListImpl<Job>();
        for( int i = 0; i < jobs.size(); i++ ) {
        	Job job = jobs.get( i );
            // A job without the External field counts as internal; the has check runs first, so
            // getValue is only read when the field exists.
            if( job.getDocument().has( "External" ) && job.getDocument().getValue( "External" ).booleanValue() ) {
                externalJobs.add( job );
            }
        }

        for( int j = 0; j < externalJobs.size(); j++ ) {
        	Job externalJob = externalJobs.get( j );
            FigureParam jobParam = figureParam.forDocument( externalJob.getDocument() );
            // External jobs are asked for the job-level PLANNED source, not PLANNED2, so their own
            // planned time is what gets added.
            Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, ProjectileFigureSource.PLANNED, "Job" ), jobParam, maxAge, true );
            result.add( jobResult );
        }


        // Subprojects
        if( deep ) {
        	EntityList<Project> subprojects = project.getSubprojects();
            for( int i = 0; i < subprojects.size(); i++ ) {
            	Project subproject = subprojects.get( i );
                // Each subproject is cast to ProjectDocument to reach its document; a different
                // Project implementation would throw ClassCastException here.
                FigureParam projectParam = figureParam.forDocument(((ProjectDocument) subproject).getDocument());
                Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
                result.add( projectResult );
            }
        }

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
