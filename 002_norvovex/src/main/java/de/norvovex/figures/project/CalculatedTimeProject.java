/*
 * Sums the CalculatedTime values of the jobs directly under a project. When the parameter is not
 * flat, it adds the same figure for each direct subproject, each requested through the figures
 * manager. Every subproject part is merged into the project's BasicResult. Apart from the flat
 * flag, nothing else in the parameter, such as dates or the total or accumulated settings, is read
 * here.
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

/**
 * Sums up the calculated time of the project's jobs.
 */
public class CalculatedTimeProject extends AbstractProjectFigure
{

  public static final FigureType TYPE = ProjectileFigureType.TIME;
  public static final FigureSource SOURCE = ProjectileFigureSource.CALCULATED;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam,
      FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();
    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

    // The project helper lists both the jobs and the subprojects used below.
    Project projectUtil = new Project( document );
    boolean deep = !figureParam.isFlat();

    double sumCalculatedTime = 0;

    // add up all job results
    CollectionDocument jobs = projectUtil.getJobs( false, false );

    // Jobs without a CalculatedTime value are skipped, so they add nothing rather than being read
    // as missing values.
    for( int j = 0; j < jobs.getDocumentCount(); j++ )
    {
      Document job = jobs.getDocument( j );

      if( job.hasValue( "CalculatedTime" ) )
      {
        sumCalculatedTime += job.doubleValue( "CalculatedTime" );
      }
    }

    // preset with calculated time result
    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( sumCalculatedTime ), new Date() ) );

    // Only direct subprojects are listed here. Deeper levels come in only if the manager's figure
    // for each subproject, built from the parameter returned by forDocument, descends further.
    if( deep )
    {
      // add up all subprojects
      CollectionDocument subprojects = projectUtil.getSubprojects( false,
          false );
      for( int subIndex = 0; subIndex < subprojects
          .getDocumentCount(); subIndex++ )
      {
        Document subproject = subprojects.get( subIndex );
        FigureParam projectParam = figureParam.forDocument( subproject );

        // Requesting this same figure id for the subproject document lets the manager supply that
        // subproject's own calculated-time result, which is then merged in.
        Result projectResult = figuresManager.getFigure( clientId,
            new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam,
            maxAge, true );

        result.add( projectResult );
      }
    }

    return result;
  }

  @Override
  public FigureId getFigureId()
  {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId,
      Document document )
  {
    // The starting total for any document is zero.
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }

}
