/*
 * Totals the target time of a project's external jobs and, unless the parameter is flat, of each
 * subproject. Jobs come as a CollectionDocument from the Project utility and are filtered into a
 * second collection by their External flag. Each external job's job-level TARGET figure is fetched
 * through FiguresManager and passed to result.add. Subprojects get this same project-level TARGET2
 * figure, so the walk repeats down the tree.
 */
package de.norvovex.figures.project;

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

import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeTarget2Project extends AbstractProjectFigure {


    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.TARGET2;
    /**
     * Project-level key with the time type and the TARGET2 source; the subproject loop requests an
     * id from the same parts.
     */
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // Starts at 0, so with no external jobs and no subprojects the result is 0.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0d ), new Date() ) );

        final boolean deep = ! figureParam.isFlat();

        Project projectUtil = new Project( document );

        // Jobs
        CollectionDocument jobs = projectUtil.getJobs( false, false );

        // A separate collection on the document's application holds only the filtered jobs, so the
        // next loop sees external jobs alone.
        CollectionDocument externalJobs = new CollectionDocument( document.getApplication() );
        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            // A job lacking the External field counts as internal; has is checked first, so
            // getValue is only called when the field exists.
            if( job.has( "External" ) && job.getValue( "External" ).booleanValue() ) externalJobs.addDocument( job );
        }

        for( int j = 0; j < externalJobs.getDocumentCount(); j++ ) {
            Document externalJob = externalJobs.getDocument( j );
            FigureParam jobParam = figureParam.forDocument( externalJob );
            // External jobs are asked for the job-level TARGET source, not TARGET2, so their own
            // target time is added.
            Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, ProjectileFigureSource.TARGET, "Job" ), jobParam, maxAge, true );
            result.add( jobResult );
        }


        // Subprojects
        if( deep ) {
            CollectionDocument subprojects = projectUtil.getSubprojects( false, false );
            for( int i = 0; i < subprojects.getDocumentCount(); i++ ) {
                // The subproject document goes straight into the parameter, with no cast, because
                // the utility returns plain documents.
                Document subProject = subprojects.get( i );
                FigureParam projectParam = figureParam.forDocument( subProject );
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
