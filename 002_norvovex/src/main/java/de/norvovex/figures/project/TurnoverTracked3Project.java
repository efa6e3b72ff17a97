/*
 * Computes a tracked turnover figure for a project that counts only its external jobs and, unless
 * the parameter is flat, the same figure of every subproject. Jobs are first filtered into a
 * separate collection. Each external job's turnover is then fetched from the figures manager under
 * the TRACKED2 job figure. Subprojects recurse through the TRACKED3 project figure, so job-level
 * values come from the TRACKED2 family and only the project aggregation differs.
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

public class TurnoverTracked3Project extends AbstractProjectFigure
{

  public static final FigureType TYPE =
      ProjectileFigureType.TURNOVER;

  public static final FigureSource SOURCE =
      ProjectileFigureSource.TRACKED3;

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

    // The result starts at zero, so a project without external jobs or subprojects yields zero.
    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( 0d ), new Date() ) );

    Project projectUtil = new Project( document );

    boolean deep = ! figureParam.isFlat();


    // external jobs

    CollectionDocument jobs = projectUtil.getJobs( false, false );

    // This collection is built against the project document's application and receives only jobs
    // whose External value is present and true. A job lacking the field, or with it set to false,
    // is skipped: with three jobs of which one is flagged External, a single job figure is
    // requested.
    CollectionDocument externalJobs = new CollectionDocument( document.getApplication() );

    for( int i = 0; i < jobs.getDocumentCount(); i++ )
    {
      Document job = jobs.getDocument( i );
      if( job.has( "External" ) && job.getValue( "External" ).booleanValue() )
        externalJobs.addDocument( job );
    }

    for( int j = 0; j < externalJobs.getDocumentCount(); j++ )
    {
      Document externalJob = externalJobs.getDocument( j );

      FigureParam jobParam = figureParam.forDocument( externalJob );

      // Job values use the TRACKED2 source, not this class's SOURCE.
      Result jobResult = figuresManager.getFigure( clientId,
          new SimpleFigureId( TYPE, ProjectileFigureSource.TRACKED2, "Job" ),
          jobParam, maxAge, true );

      result.add( jobResult );
    }


    // subprojects

    if( deep )
    {
      CollectionDocument subprojects = projectUtil.getSubprojects( false, false );

      for( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ )
      {
        Document subProject = subprojects.get( subIndex );

        FigureParam projectParam = figureParam.forDocument( subProject );

        // Recursion uses this class's own ID, so each subproject again counts only its external
        // jobs.
        Result projectResult = figuresManager.getFigure( clientId,
            new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );

        result.add( projectResult );
      }
    }

    return result;
  }

}
