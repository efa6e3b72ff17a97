/*
 * Computes a project's completion percentage from earned value measured against planned time. It
 * visits each process returned by findAllProcesses and adds that process's planned time figure to
 * a project total. For each job of that process, it fetches the tracked time, planned time and
 * employee-estimated remaining time figures and passes them, with the period end, to the
 * earned-value module. The summed earned value divided by the summed planned time, times 100,
 * becomes the result. Every sub-figure is requested through the same figures manager with the same
 * client and age limit, narrowed to one process or job document.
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
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class Completion2EmployeeEstimatedProject extends AbstractProjectFigure
{

    public static final FigureType TYPE = ProjectileFigureType.COMPLETION2;
    public static final FigureSource SOURCE = ProjectileFigureSource.EMPLOYEE_ESTIMATED;
    /**
     * The figure id combines the completion-2 type, the employee-estimated source and the
     * "Project" scope; the sub-figures below use the "Process" and "Job" scopes instead.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    public Completion2EmployeeEstimatedProject()
    {

    }

    public Result create( String clientId, FigureParam figureParam, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {

        Document document = figureParam.getDocument();

        ResultId resultId = new SimpleResultId( ID, figureParam.getId() );
        // The base result starts at zero, stamped with the current time; the computed completion
        // is added to it at the end rather than replacing it.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0d ), new Date() ) );

        DateTime start = null;
        DateTime end = null;

        // For a total figure both bounds stay null. Otherwise each period date that is set becomes
        // a DateTime, and end is the bound handed to the earned-value calculation.
        if ( !figureParam.isTotal() )
        {
            if ( figureParam.getDate1() != null )
            {
                start = new DateTime( figureParam.getDate1() );
            }
            if ( figureParam.getDate2() != null )
            {
                end = new DateTime( figureParam.getDate2() );
            }
        }

        Project project = new ProjectDocument( document );


        double earnedValue = 0;
        double estimatedTimeProject = 0;
        double completion = 0;
        // With an empty process list both sums stay at zero, so the guard below leaves completion
        // at 0.
        EntityList<Process> processes = project.findAllProcesses();
        Document processDoc = null;
        for ( int processIndex = 0; processIndex < processes.size(); processIndex++ )
        {
            processDoc = processes.get( processIndex ).getDocument();
            // A Process entity is rebuilt from the document's datastore and its "ProcessId" value
            // so that its jobs can be listed.
            Process process = new Process( processDoc.getDatastore(), processDoc.stringValue( "ProcessId" ) );

            // The denominator is summed per process from the processes' own planned-time figures,
            // not from the job-level planned times fetched below.
            estimatedTimeProject +=
                figuresManager.getFigure( clientId,
                				          new SimpleFigureId( ProjectileFigureType.TIME,
                								              ProjectileFigureSource.PLANNED,
                								              "Process" ),
                                           figureParam.forDocument( processDoc ),
                                           maxAge,
                                           true )
                    .getValue().getValue().doubleValue();

            EntityList<Job> jobs = process.getJobs();

            for ( int jobIndex = 0; jobIndex < jobs.size(); jobIndex++ )
            {
                Document job = jobs.get( jobIndex ).getDocument();
                // The three job figures use the same client, age limit and parameters, narrowed to
                // this job's document.
                double trackedTime =
                figuresManager.getFigure( clientId,
                						  new SimpleFigureId( ProjectileFigureType.TIME,
                								  			  ProjectileFigureSource.TRACKED,
                								  			  "Job" ),
                						  figureParam.forDocument( job ),
                						  maxAge,
                						  true )
                    .getValue().getValue().doubleValue();

                double estimatedTime =
                    figuresManager.getFigure( clientId,
                    						  new SimpleFigureId( ProjectileFigureType.TIME,
                    								  			  ProjectileFigureSource.PLANNED,
                    								  			  "Job" ),
                    						  figureParam.forDocument( job ),
                    						  maxAge,
                    						  true )
                        .getValue().getValue().doubleValue();

                double remainingTime =
                		figuresManager.getFigure( clientId,
                				                  new SimpleFigureId( ProjectileFigureType.REMAINING_TIME2,
                				                		  			  ProjectileFigureSource.EMPLOYEE_ESTIMATED,
                				                		  			  "Job" ),
                				                   figureParam.forDocument( job ),
                				                   maxAge,
                				                   true )
                        .getValue().getValue().doubleValue();

                // Each job contributes the earned value computed from its tracked, planned and
                // remaining times up to end, so the sum spans every job of every visited process.
                earnedValue += EarnedValueModule.calculateEVA_Version2183( job, end, trackedTime,estimatedTime,remainingTime );

            }


        }

        // Guards against dividing by zero planned time. For example, an earned value of 30 over a
        // planned 120 gives (30 / 120) * 100 = 25.0; zero planned time leaves completion at 0.
        if ( estimatedTimeProject != 0 )
        {
            completion = ( earnedValue / estimatedTimeProject ) * 100.0;
        }

        BasicResult completionResult = new BasicResult( resultId,
                                                        new SimpleDatedValue(
                                                                        new Value(
                                                                                completion ), new Date() ) );
        result.add( completionResult );
        return result;
    }

    public FigureId getFigureId()
    {
        return ID;
    }

    /**
     * The initial total is a zero value for the given document id, and the document itself is not
     * read.
     */
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
