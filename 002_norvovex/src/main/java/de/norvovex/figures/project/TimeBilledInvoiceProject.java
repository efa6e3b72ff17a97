/*
 * Totals invoiced (BILLED_INVOICE) time for a project. Each job's "Job" figure of the same type
 * and source is fetched from the figures manager and added into a result that starts at zero. When
 * the parameter is not flat, the "Project" figure of every direct subproject is added too. That
 * key matches ID, so each subproject is summed by this same figure, recursing down the tree.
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
 * Invoiced hours for a project, summed over its jobs and, unless flat, its subprojects
 */
public class TimeBilledInvoiceProject extends AbstractProjectFigure {

    
    public final static FigureType TYPE = ProjectileFigureType.TIME;
    public final static FigureSource SOURCE = ProjectileFigureSource.BILLED_INVOICE;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    
    @Override
    public Result create( String clientId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        Document document = figureParam.getDocument();
        
        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        BasicResult result = new BasicResult( 
                resultId,
                new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        // A flat request stops at the project's own jobs; deep also takes in the subprojects.
        boolean deep = !figureParam.isFlat();
        
        Project project = new de.norvovex.pmkernel.document.ProjectDocument( document );
        EntityList jobs = project.getJobs();
        
        Iterator i = jobs.iterator();
        
        while( i.hasNext() ) {
            Job job = (Job)i.next();
            // A parameter derived from this one but aimed at the job's document, so the job figure
            // covers only that job.
            FigureParam jobParam = figureParam.forDocument( job.getDocument() );
            Result jobResult = figuresManager.getFigure(
                    clientId,
                    new SimpleFigureId( TYPE, SOURCE, "Job" ),
                    jobParam,
                    maxAge,
                    true );
            // Example: jobs invoiced at 6 and 2 hours, with one subproject totalling 4, give 12
            // deep and 8 flat.
            result.add( jobResult );
        }

        if ( deep ) {
            EntityList subprojects = project.getSubprojects();
            for ( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
                Project subproject = (Project)subprojects.get( subIndex );
                // The raw list is cast element by element. Every subproject must be a
                // ProjectDocument, or a ClassCastException is thrown here.
                FigureParam projectParam = figureParam.forDocument( ((de.norvovex.pmkernel.document.ProjectDocument) subproject).getDocument() );
                Result projectResult = figuresManager.getFigure(
                        clientId,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        projectParam,
                        maxAge,
                        true );
                // Each subproject result already includes that subproject's own descendants, so no
                // deeper loop is needed here.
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
    public Result createInitialTotal( DocumentId documentId,
            Document document ) {
        // The starting total for accumulation is fixed at zero.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
