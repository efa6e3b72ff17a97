/*
 * Computes a forecast turnover for a project over every job of every process, external or not.
 * create gathers each job document reached through the project's processes and passes the
 * collection to TurnoverForecast2Project.getJobResult with money calculation on. Each job's booked
 * plus remaining time is then priced with its ValidExternalPrice, or only its booked time when its
 * process is closed. The param's dates and flat flag are not used, and the result is stamped with
 * the current time.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverForecastProject extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

  public static final FigureSource SOURCE = ProjectileFigureSource.FORECAST;

  /**
   * Differs from TurnoverForecast2Project's ID only in its FORECAST source.
   */
  public static final FigureId ID =
      new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam figureParam,
      FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    Document document = figureParam.getDocument();
    Application application = document.getApplication();
    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
    Project project = new ProjectDocument( document );

    EntityList<de.norvovex.pmkernel.Process> processes = project.findAllProcesses();
    CollectionDocument jobs = new CollectionDocument( application );
    for( int i = 0; i < processes.size(); i++ ) {
      de.norvovex.pmkernel.Process process = processes.get( i );
      EntityList<Job> jobEntities = process.getJobs();
      for( int j = 0; j < jobEntities.size(); j++ ) {
        Document jobDoc = jobEntities.get( j ).getDocument();
        // Unlike the FORECAST2 figure, no External check filters jobs here, so internal jobs count
        // too.
        jobs.addDocument( jobDoc );
      }
    }

    // The job's own price and time fields decide the amount; internal jobs contribute whatever
    // ValidExternalPrice they hold.
    double amount = TurnoverForecast2Project.getJobResult( jobs, application, true /*calculateMoneyAmount*/);
    return new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );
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
