/*
 * Computes a project's percentage completion from its external processes only. The planned time of
 * those processes, fetched as figures, forms the denominator. For every job of those processes,
 * the tracked, planned and employee-estimated remaining times are fetched as figures. These are
 * turned into an earned value by EarnedValueModule, up to the end date of the parameter, and the
 * summed earned value forms the numerator. The percentage is merged into a result that starts at
 * zero.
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

/**
 * Calculates the project completion in percent.
 */
public class Completion2EmployeeEstimated2Project extends AbstractProjectFigure
{

  public static final FigureType TYPE = ProjectileFigureType.COMPLETION2;
  public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED2;
  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE,
      "Project" );

  /**
   * Calculates the completion of the project from its external processes:
   * the earned value of their jobs relative to the planned time of the
   * processes.
   * 
   * @return Result with FigureType COMPLETION2 and SOURCE
   *         EMPLOYEE_ESTIMATED2
   */
  @Override
  public Result create( String clientId, FigureParam figureParam,
      FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {

    Document document = figureParam.getDocument();

    ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
    // The result starts at 0.0, and the completion result is added to it at the end.
    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

    DateTime start = null;
    DateTime end = null;

    // get params and set start and end point
    if( !figureParam.isTotal() )
    {
      if( figureParam.getDate1() != null )
        start = new DateTime( figureParam.getDate1() );
      // Only the end date is passed on, to the earned value calculation; a total request leaves it
      // null.
      if( figureParam.getDate2() != null )
        end = new DateTime( figureParam.getDate2() );
    }

    Project project = new ProjectDocument( document );

    double earnedValue = 0.0;
    double estimatedTimeProject = 0.0;
    double completion = 0.0;

    // load all processes of the project and add them to an
    // CollectionDocument which are external
    EntityList<de.norvovex.pmkernel.Process> processes = project
        .findAllProcesses();
    CollectionDocument externalProcesses = new CollectionDocument(
        document.getApplication() );
    Document processDoc = null;
    for( int processIndex = 0; processIndex < processes
        .size(); processIndex++ )
    {
      processDoc = processes.get( processIndex ).getDocument();
      if( processDoc.has( "External" )
          && processDoc.getValue( "External" )
              .booleanValue() )
      {
        externalProcesses.addDocument( processDoc );
      }
    }

    Document externalProcessDoc = null;
    // iterate the external processes
    for( int externalProcessIndex = 0; externalProcessIndex < externalProcesses
        .getDocumentCount(); externalProcessIndex++ )
    {
      externalProcessDoc = externalProcesses.get( externalProcessIndex );
      // A Process is rebuilt from the document's datastore and ProcessId so that its jobs can be
      // listed.
      de.norvovex.pmkernel.Process externalProcess = new de.norvovex.pmkernel.Process(
          externalProcessDoc.getDatastore(),
          externalProcessDoc.stringValue( "ProcessId" ) );

      // get planned Time(estimated time) of process
      estimatedTimeProject += figuresManager.getFigure( clientId,
          new SimpleFigureId( ProjectileFigureType.TIME,
              ProjectileFigureSource.PLANNED, "Process" ),
          figureParam.forDocument( externalProcessDoc ), maxAge, true )
          .getValue().getValue().doubleValue();

      // get all jobs of the process and calculate the earnedValue of
      // every job
      EntityList<Job> jobs = externalProcess.getJobs();
      for( int jobIndex = 0; jobIndex < jobs.size(); jobIndex++ )
      {
        // preparation
        Document job = jobs.get( jobIndex ).getDocument();
        // The three job figures are requested with a parameter for the job document, so they
        // follow the same settings as the project request.
        double trackedTime = figuresManager.getFigure( clientId,
            new SimpleFigureId( ProjectileFigureType.TIME,
                ProjectileFigureSource.TRACKED, "Job" ),
            figureParam.forDocument( job ), maxAge, true ).getValue()
            .getValue().doubleValue();
        double estimatedTime = figuresManager.getFigure( clientId,
            new SimpleFigureId( ProjectileFigureType.TIME,
                ProjectileFigureSource.PLANNED, "Job" ),
            figureParam.forDocument( job ), maxAge, true ).getValue()
            .getValue().doubleValue();
        double remainingTime = figuresManager.getFigure( clientId,
            new SimpleFigureId( ProjectileFigureType.REMAINING_TIME2,
                ProjectileFigureSource.EMPLOYEE_ESTIMATED, "Job" ),
            figureParam.forDocument( job ), maxAge, true ).getValue()
            .getValue().doubleValue();

        // calculate the earned Value of the Job
        earnedValue += EarnedValueModule.calculateEVA_Version2183( job,
            end, trackedTime, estimatedTime, remainingTime );
      }
    }

    // calculate the completion of the project
    if( estimatedTimeProject != 0 )
      completion = (earnedValue / estimatedTimeProject) * 100;

    // create the result
    BasicResult completionResult = new BasicResult( resultId,
        new SimpleDatedValue( new Value( completion ), new Date() ) );
    // The completion is merged into the zero-valued result that carries the same result id.
    result.add( completionResult );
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
