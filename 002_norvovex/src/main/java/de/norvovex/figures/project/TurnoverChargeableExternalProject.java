/*
 * Builds a project's external chargeable turnover purely by aggregation, so the project adds no
 * amount of its own and the result starts at zero. create asks the figures manager for the "Job"
 * variant of the same type and source for each job, and adds each result. Unless the param is
 * flat, it then requests the "Project" figure for every subproject and adds those results too. No
 * dates are read here; the period travels inside the param, which is rebound to each job or
 * subproject document.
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

public class TurnoverChargeableExternalProject
    extends
    AbstractProjectFigure {

  public final static FigureType TYPE = ProjectileFigureType.TURNOVER_EXTERNAL; 
  public final static FigureSource SOURCE = ProjectileFigureSource.CHARGEABLE;
  public final static FigureId ID = new SimpleFigureId(
      TYPE, SOURCE, "Project" );

  @Override
  public Result create(String clientId,
                      FigureParam figureParam,
                      FiguresManager figuresManager,
                      FigureAgeDefinition maxAge) {

    Document document = figureParam.getDocument();
    ResultId resultId = new SimpleResultId(ID, figureParam.getId());
    // Seeded with 0.0, so a project with no jobs and no subprojects yields zero.
    BasicResult result = new BasicResult(
        resultId,
        new SimpleDatedValue(
            new Value( 0.0 ),
            new Date() ) );
    boolean deep = !figureParam.isFlat();

    Project project = new ProjectDocument( document );

    // add jobs
    EntityList jobs = project.getJobs();
    // Job figures are added whether the param is flat or deep; flat only stops the descent into
    // subprojects.
    for( Iterator i=jobs.iterator(); i.hasNext(); ) {
      Job job = (Job)i.next();
      FigureParam jobParam = figureParam.forDocument( job.getDocument() );
      Result jobResult = figuresManager.getFigure( clientId,
                                              new SimpleFigureId( TYPE, SOURCE, "Job" ),
                                              jobParam, maxAge, true );
      result.add( jobResult );
    }

    if( deep ) {
      // children
      EntityList subprojects = project.getSubprojects();
      // Each subproject is requested under this class's own id on its own document, so its jobs
      // and children are gathered by that call and not in this loop.
      for(int subprojectIndex = 0; subprojectIndex < subprojects.size(); subprojectIndex++ ) {
        Project subproject = (Project)subprojects.get( subprojectIndex );
        FigureParam projectParam = figureParam.forDocument( ((ProjectDocument)subproject).getDocument() );
        Result projectResult = figuresManager.getFigure( clientId,
                                                new SimpleFigureId( TYPE, SOURCE, "Project" ),
                                                projectParam, maxAge, true );
        result.add( projectResult );
      }
    }

    return result;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

	/**
	 * The starting total for a document under this id is zero.
	 */
	@Override
	public Result createInitialTotal(DocumentId documentId, Document document) {
		return new InitialTotalResult(ID, documentId, new Value(0));
	}
}
