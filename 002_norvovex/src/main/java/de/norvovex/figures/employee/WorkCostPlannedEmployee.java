/*
 * Computes an employee's planned work cost as the sum of the planned COST figure of each job in
 * the employee's job list. Each job figure is requested through FiguresManager with the caller's
 * parameters, re-targeted to that job's document. An employee without jobs yields 0.0.
 */
package de.norvovex.figures.employee;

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

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class WorkCostPlannedEmployee extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.WORK_COST;
	public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );

	@Override
	public Result create( String clientId, FigureParam figureParam,
			FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
		Document document = figureParam.getDocument();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Starting at 0.0 makes the figure 0.0 when the employee has no jobs.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ),
				new Date() ) );

		// Employee
		Employee employee = new EmployeeDocument( document );

		// Sum up jobs
		for( Iterator i = employee.getJobs().iterator(); i.hasNext(); ) {
			// Elements of getJobs are cast to Job, so the list must hold only Job instances.
			Job job = (Job)i.next();

			// Document param
			FigureParam jobParam = figureParam.forDocument( job.getDocument() );

			// Get job cost figure
			Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId(
					ProjectileFigureType.COST, SOURCE, "Job" ), jobParam, maxAge, true );

			// Add
			result.add( jobResult );
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	/**
	 * Every document starts from an initial total of 0.
	 */
	public Result createInitialTotal( DocumentId documentId,
			Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
