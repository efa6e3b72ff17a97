/*
 * Computes the tracked turnover figure for a project. It starts from a zero result and adds the
 * figure of each direct job, requested from the figures manager under the same type and source
 * with the "Job" key. Unless the parameter is flat, it also adds this same project figure for each
 * subproject. Each subproject request goes back through the manager, so the project tree is walked
 * recursively and the manager's max-age handling applies at every level.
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

public class TurnoverTracked2Project extends AbstractProjectFigure
{

  public static final FigureType TYPE =
      ProjectileFigureType.TURNOVER;

  public static final FigureSource SOURCE =
      ProjectileFigureSource.TRACKED2;

  /**
   * The "Project" key separates this figure from the "Job" figure of the same type and source that
   * create asks for per job.
   */
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



  @Override
  public FigureId getFigureId()
  {
    return ID;
  }



  @Override
  public Result createInitialTotal( DocumentId documentId, Document document )
  {
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }



  @Override
  public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    // The result starts at zero, stamped with the current time, so a project with no jobs and no
    // subprojects returns this zero unchanged.
    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( 0d ), new Date() ) );

    boolean deep = ! figureParam.isFlat();

    Project project = new ProjectDocument( document );


    // jobs

    EntityList<Job> jobs = project.getJobs();

    for( Job job : jobs )
    {

      // Each job's parameter comes from passing the job's document to forDocument on the caller's
      // parameter.
      FigureParam jobParam = figureParam.forDocument( job.getDocument() );

      Result jobResult = figuresManager.getFigure( clientId,
          new SimpleFigureId( TYPE, SOURCE, "Job" ), jobParam, maxAge, true );

      result.add( jobResult );
    }


    // subprojects

    if( deep )
    {
      EntityList<Project> subprojects = project.getSubprojects();

      for( Project subproject : subprojects )
      {
        // The cast requires every subproject returned here to be a ProjectDocument; any other
        // Project implementation raises a ClassCastException.
        FigureParam projectParam = figureParam.forDocument( ( (ProjectDocument) subproject )
            .getDocument() );

        // Requesting this class's own figure ID creates the recursion; with a flat parameter this
        // branch is skipped, so only direct jobs count.
        Result projectResult = figuresManager.getFigure( clientId,
            new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );

        result.add( projectResult );
      }
    }

    return result;
  }

}
