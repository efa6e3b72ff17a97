/*
 * Finds the latest relevant date of a project and returns it as a date-typed figure. create starts
 * from the tracked end figures of the project's jobs, requested through the figures manager. It
 * then widens the result with the last date of each of six related document types, using getMax.
 * Unless the parameter is flat, it also takes in the same project-scope figure for each
 * subproject. The running maximum starts null and only ever moves later. If no source yields a
 * date, a value created from a fixed type code is returned instead.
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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Iterator;

public class EndTrackedProject
		extends
		AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.END;

	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	
	public EndTrackedProject() {
	}



	@Override
	public Result create( String clientId, 
			FigureParam figureParam, 
			FiguresManager figuresManager, 
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Running maximum; it stays null until some source yields a date.
		DateTime end = null;
		
		boolean deep = !figureParam.isFlat();
		
		Project project = new ProjectDocument( document );
		
		EntityList jobs = project.getJobs();
		
		Iterator i = jobs.iterator();
		while( i.hasNext() ) {
			
			Job job = (Job)i.next();
			
			FigureParam jobParam = figureParam.forDocument( job.getDocument() );
			
			// Each job's end comes from the "Job"-scope figure, requested with the parameter
			// rebound to the job document.
			Result jobResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), jobParam, maxAge, true );
			
			Value value = jobResult.getValue().getValue();
			
			DateTime jobEnd = value.dateValue();
			
			// The first job's value is taken even when it is null, and the next non-null value
			// then replaces it. After that, a job replaces end only when its date is strictly
			// later.
			if( end == null ) {
				
				end = jobEnd;
			}
			else {
				if( jobEnd != null && end.compare( jobEnd ) < 0 ) {
					
					end = jobEnd;
				}
			}
		}
		
		de.norvovex.project.Project projectUtil = new de.norvovex.project.Project( document );
		
		// Each call keeps the later of the running end and the last date of that document type.
		// The deep flag is passed through to decide whether subprojects' documents count.
		end = getMax( end, projectUtil, "Travel", deep );

		end = getMax( end, projectUtil, "Drive", deep );

		end = getMax( end, projectUtil, "Receipt", deep );

		end = getMax( end, projectUtil, "InvoiceHeader", deep );

		end = getMax( end, projectUtil, "OfferHeader", deep );

		end = getMax( end, projectUtil, "ConfirmationHeader", deep );

		// For each subproject, this same project-scope figure is requested with the parameter
		// rebound to the subproject's document.
		if( deep ) {
			
			EntityList subprojects = project.getSubprojects();
			for( int subIndex = 0; subIndex < subprojects.size(); subIndex++ ) {
				
				Project subproject = (Project)subprojects.get( subIndex );
				
				FigureParam projectParam = figureParam.forDocument( ((ProjectDocument)subproject).getDocument() );
				
				Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
				
				Value value = projectResult.getValue().getValue();
				
				DateTime subprojectEnd = value.dateValue();
				
				if( end == null ) {
					
					end = subprojectEnd;
				}
				else {
					// Example: with end on May 10 and a subproject ending June 2, compare returns
					// a negative number and end moves to June 2. A null subproject end never
					// replaces a set end.
					if( subprojectEnd != null && end.compare( subprojectEnd ) < 0 ) {
						
						end = subprojectEnd;
					}
				}
			}
		}
		
		if( end != null ) {
			
			// The date is wrapped again with an explicit date type, so the figure value is typed
			// as a date.
			return new BasicResult( resultId, new SimpleDatedValue( new Value( new Value( end ), Value.TYPE_DATE ), new Date() ) );
		}
		else {
			
			return new BasicResult( resultId, new SimpleDatedValue( Value.create( (byte) 4 ), new Date() ) );			
		}
	}



	/**
	 * Merges one document type into the running maximum. A null end is replaced outright, even by
	 * null; otherwise only a strictly later date wins. The comparison is written from the
	 * candidate's side, unlike the two loops in create, but it gives the same outcome.
	 */
	private DateTime getMax( DateTime end, de.norvovex.project.Project projectUtil, String documentType, boolean deep ) {
		
		DateTime currentEnd = ProjectUtils.getLastDocumentOfType( projectUtil, documentType, deep );
		
		if( end == null ) {
			
			end = currentEnd;
		}
		else {
			
			if( currentEnd != null && currentEnd.compare( end ) > 0 ) {
			
				end = currentEnd;
			}
		}
		
		return end;
	}



	@Override
	public FigureId getFigureId() {

		return ID;
	}



	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total is an empty value of date type, matching the date results of create.
		return new InitialTotalResult( ID, documentId, new Value( Value.TYPE_DATE ) );
	}


	
}
