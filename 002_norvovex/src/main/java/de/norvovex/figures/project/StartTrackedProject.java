/*
 * Determines the earliest tracked start date of a project. The minimum is taken across the tracked
 * start figures of the project's jobs and the earliest dates ProjectUtils reports for six document
 * types: Travel, Drive, Receipt, InvoiceHeader, OfferHeader and ConfirmationHeader. For non-flat
 * requests it also includes this same figure computed for every subproject through the figures
 * manager. A missing date never replaces a known one, and when nothing yields a date the result
 * holds a fallback value instead. Job and subproject lookups both use the TRACKED source.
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

public class StartTrackedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.START;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * Subproject starts are requested under this ID, so non-flat requests recurse down the whole
     * project tree.
     */
    public static final FigureId ID
            = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public Result create(
    			String clientId,
                final FigureParam pFigureParam,
                final FiguresManager pFiguresManager,
                final FigureAgeDefinition pMaxAge
    ) {
        final Document document = pFigureParam.getDocument();
        final ResultId resultId = new SimpleResultId(
                ID,
                pFigureParam.getId()
        );
        
        boolean deep = !pFigureParam.isFlat();
        
        // Running earliest start; stays null until the first job, document or subproject supplies
        // a date.
        DateTime date = null;
        
        Project project = new ProjectDocument( document );
        EntityList jobs = project.getJobs();
        
        for( Iterator i = jobs.iterator(); i.hasNext(); ) {
        	Job job = (Job)i.next();
        	FigureParam jobParam = pFigureParam.forDocument( job.getDocument() );
        	// The Job variant of the same type and source supplies each job's start, with the
        	// parameter moved to the job's document.
        	Result jobResult = pFiguresManager.getFigure(
    				clientId,
        			new SimpleFigureId( TYPE, SOURCE, "Job" ),
        			jobParam,
        			pMaxAge,
        			true
        	);
        	final Value value = jobResult.getValue().getValue();
        	DateTime jobStart = value.dateValue();
        	// Null starts are ignored; a non-null start is taken when nothing is known yet,
        	// otherwise only if compare reports it earlier. Example: starts on day 8, an empty
        	// value, then day 2 end with day 2.
        	if( date == null && jobStart != null ) {
        		date = jobStart;
        	} else {
        		if( jobStart != null && jobStart.compare( date ) < 0 ) {
        			date = jobStart;
        		}
        	}
        }
        
        // This helper type from another package is what ProjectUtils.getFirstDocumentOfType
        // expects, unlike the pmkernel Project used for jobs and subprojects.
        final de.norvovex.project.Project projectUtil = new de.norvovex.project.Project( document );
        
        // Each call folds the earliest date of one document type into the minimum; the order of
        // the six calls does not change the outcome, since each keeps only the earlier date.
        date = getMin( date, projectUtil, "Travel", deep );
        date = getMin( date, projectUtil, "Drive", deep );
        date = getMin( date, projectUtil, "Receipt", deep );
        date = getMin( date, projectUtil, "InvoiceHeader", deep );
        date = getMin( date, projectUtil, "OfferHeader", deep );
        date = getMin( date, projectUtil, "ConfirmationHeader", deep );

        // Subprojects count only for non-flat requests, each through its own cached or computed
        // project figure.
        if( deep ) {
        	EntityList subprojects = project.getSubprojects();
        	for( int i = 0; i < subprojects.size(); i++ ) {
            	Project subproject = (Project)subprojects.get( i );
            	// The subproject must be a ProjectDocument for this cast to yield the document the
            	// parameter is moved to.
            	FigureParam projectParam = pFigureParam.forDocument( ((ProjectDocument)subproject).getDocument() );
            	Result projectResult = pFiguresManager.getFigure(
        				clientId,
            			new SimpleFigureId( TYPE, SOURCE, "Project" ),
            			projectParam,
            			pMaxAge,
            			true
            	);
            	final Value value = projectResult.getValue().getValue();
            	DateTime subProjectStart = value.dateValue();
            	if( date == null && subProjectStart != null ) {
            		date = subProjectStart;
            	} else {
            		if( subProjectStart != null && subProjectStart.compare( date ) < 0 ) {
            			date = subProjectStart;
            		}
            	}
    		}
        }

        // A found date becomes a TYPE_DATE value stamped with the calculation time.
        if( date != null ) {
            return new BasicResult(
                    resultId,
                    new SimpleDatedValue(
                            new Value( new Value( date ), Value.TYPE_DATE ),
                            new Date()
                    )
            );
        }
        
        // With no start found anywhere, the fallback value from Value.create is returned instead
        // of a date.
        return new BasicResult(
                resultId,
                new SimpleDatedValue(
                        Value.create( (byte)4 ),
                        new Date()
                )
        );
    }

    
    /**
     * Merges the first date of pDocumentType documents into pStart. A null lookup keeps pStart,
     * and a null pStart takes the lookup result, which may itself be null.
     */
    private DateTime getMin( DateTime pStart, final de.norvovex.project.Project pProjectUtil, String pDocumentType, boolean pDeep ) {
    	DateTime date = ProjectUtils.getFirstDocumentOfType( pProjectUtil, pDocumentType, pDeep );
        if( pStart == null ) {
        	pStart = date;
        } else {
        	if( date != null && date.compare( pStart ) < 0 ) {
        		pStart = date;
        	}
        }
        return pStart;
    }
    
    
    @Override
    public FigureId getFigureId() {
        return ID;
    }


	@Override
	public Result createInitialTotal( DocumentId pDocumentId, Document pDocument ) {
		// Initial total is an empty value of type TYPE_DATE, the same as the no-date result.
		return new InitialTotalResult( 
				ID, 
				pDocumentId,
				new Value( Value.TYPE_DATE )
		);
	}

}
