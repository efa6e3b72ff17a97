/*
 * Computes a project's normalized cost by asking the figures manager for the normalized cost of
 * each of the project's jobs and, unless the parameter is flat, of each direct subproject, and
 * accumulating these child results into one result that starts at 0.0. Subprojects are requested
 * under this class's own type, source and "Project" key, so the manager resolves them back to this
 * figure and nested subprojects are walked recursively. Each call builds a fresh result and keeps
 * no state between calls.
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
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

/**
 * This project figure is the sum of the normalized costs of all jobs and subprojects.
 *
 */
public class CostNormalizedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.COST;
    public static final FigureSource SOURCE = ProjectileFigureSource.NORMALIZED;

    /**
     * Identity of this figure; the subproject lookup in create rebuilds an equal id, which is what
     * makes the walk over nested subprojects recursive.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        Document document = figureParam.getDocument();

        // The result is keyed by this figure and the parameter's id and begins at 0.0, so a
        // project with no jobs and no subprojects yields zero.
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        Project project = new ProjectDocument( document );
        // A flat parameter limits the total to the project's own jobs; subprojects are only
        // visited when this is true.
        boolean deep = ! figureParam.isFlat();

        //
        // Iterate jobs
        //
        EntityList jobs = project.getJobs();
        Iterator i = jobs.iterator();
        while ( i.hasNext() ) {

            Job job = (Job) i.next();

            // Each job is evaluated with the caller's parameter re-targeted to the job's document,
            // under the same type and source but the "Job" key.
            FigureParam jobParam = figureParam.forDocument( job.getDocument() );

            Result jobResult = figuresManager.getFigure(
                clientId,
                new SimpleFigureId( TYPE, SOURCE, "Job" ),
                jobParam,
                maxAge,
                true
            );

            result.add( jobResult );

        }

        if ( deep ) {

            //
            // Iterate Sub-Projects
            //
            EntityList subprojects = project.getSubprojects();
            for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {

                Project subproject = (Project) subprojects.get( subIndex );

                // The cast requires every subproject entry to be a ProjectDocument; any other
                // Project implementation would throw ClassCastException here.
                FigureParam projectParam = figureParam.forDocument( ((ProjectDocument) subproject).getDocument() );

                Result projectResult = figuresManager.getFigure(
                    clientId,
                    new SimpleFigureId( TYPE, SOURCE, "Project" ),
                    projectParam,
                    maxAge,
                    true
                );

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

        // The starting total for any document is zero and does not depend on the document's
        // contents.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );

    }

}
