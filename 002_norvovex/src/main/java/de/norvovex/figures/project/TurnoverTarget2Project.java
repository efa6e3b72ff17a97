/*
 * Computes a second target turnover for a project by summing figures obtained from the figures
 * manager. From the project's jobs it keeps only those with a set External value and adds each
 * one's job-level TARGET turnover. Unless the param is flat, the TARGET2 project figure of each
 * subproject is requested and added as well. The result starts at zero and is stamped with the
 * current time, so a project with no external jobs and no subprojects yields 0.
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

public class TurnoverTarget2Project extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

  public static final FigureSource SOURCE = ProjectileFigureSource.TARGET2;

  public static final FigureId ID =
      new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam,
      FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    Document document = figureParam.getDocument();
    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
    Project projectUtil = new Project( document );
    boolean deep = !( figureParam.isFlat() );
    CollectionDocument jobs = projectUtil.getJobs( false, false );
    CollectionDocument externalJobs = new CollectionDocument( document.getApplication() );
    for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      Document job = jobs.getDocument( i );
      // A job with no External field is treated as internal and left out.
      if( job.has( "External" ) && job.getValue( "External" ).booleanValue() ) {
        externalJobs.addDocument( job );
      }
    }

    for( int i = 0; i < externalJobs.getDocumentCount(); i++ ) {
      Document externalJob = externalJobs.getDocument( i );
      FigureParam jobParam = figureParam.forDocument( externalJob );
      // Jobs use the plain TARGET job figure; the TARGET2 source appears only at project level.
      Result jobResult =
          figuresManager.getFigure( clientId,
              new SimpleFigureId( TYPE, ProjectileFigureSource.TARGET, "Job" ),
              jobParam, maxAge, true );
      result.add( jobResult );
    }
    if( deep ) {
      CollectionDocument subprojects = projectUtil.getSubprojects( false, false );

      for( int sub = 0; sub < subprojects.getDocumentCount(); sub++ ) {
        Document subProject = subprojects.get( sub );
        // The same param is pointed at the subproject's document, and its figure is requested
        // under this class's own ID.
        FigureParam projectParam = figureParam.forDocument( subProject );
        Result projectResult =
            figuresManager.getFigure( clientId,
                new SimpleFigureId( TYPE, SOURCE, "Project" ),
                projectParam, maxAge, true );
        result.add( projectResult );
      }
    }
    // Holds the sum of the external jobs' figures and, when deep, the subprojects' figures.
    return result;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    // A freshly created total starts at zero.
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }
}
