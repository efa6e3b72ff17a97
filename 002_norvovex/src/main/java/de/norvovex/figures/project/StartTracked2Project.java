/*
 * Finds the earliest tracked start date of a project. It takes the minimum over three sources: the
 * start figures of the project's jobs, the earliest Receipt document that ProjectUtils reports,
 * and, unless the request is flat, this same figure for each subproject. Null dates are skipped,
 * so any single known date wins. If no source yields a date, the result carries a fallback value
 * built by Value.create instead of a date. Job figures are requested with the TRACKED source,
 * while subprojects recurse under this class's TRACKED2 ID.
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

public class StartTracked2Project extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.START;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED2;
    /**
     * Subprojects are looked up under this ID, so the minimum recurses through the project tree
     * while the request is not flat.
     */
    public static final FigureId ID = new SimpleFigureId(
            TYPE,
            SOURCE,
            "Project"
    );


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
        
        // Running minimum; null means no start date has been found yet.
        DateTime date = null;
        
        Project project = new ProjectDocument( document );
        EntityList jobs = project.getJobs();
        
        for( Iterator i = jobs.iterator(); i.hasNext(); ) {
        	Job job = (Job)i.next();
        	FigureParam jobParam = pFigureParam.forDocument( job.getDocument() );
        	// Each job's start comes from the manager through the TRACKED job figure, not a
        	// TRACKED2 one.
        	Result jobResult = pFiguresManager.getFigure(
    				clientId,
        			new SimpleFigureId( TYPE, ProjectileFigureSource.TRACKED, "Job" ),
        			jobParam,
        			pMaxAge,
        			true
        	);
        	final Value value = jobResult.getValue().getValue();
        	DateTime jobStart = value.dateValue();
        	// Keeps the earliest date: the first non-null start replaces a null minimum, and later
        	// starts replace it only when compare is negative. Example: job starts on day 10, then
        	// day 3, then an empty value leave day 3.
        	if( date == null && jobStart != null ) {
        		date = jobStart;
        	} else {
        		if( jobStart != null && jobStart.compare( date ) < 0 ) {
        			date = jobStart;
        		}
        	}
        }
        
        // A second Project helper from another package, needed because
        // ProjectUtils.getFirstDocumentOfType takes this type rather than the pmkernel Project
        // used for jobs.
        final de.norvovex.project.Project projectUtil = new de.norvovex.project.Project( document );
        
        // Only Receipt documents are considered here; the deep flag is passed on to the lookup.
        date = getMin( date, projectUtil, "Receipt", deep );

        if( deep ) {
        	EntityList subprojects = project.getSubprojects();
        	for( int i = 0; i < subprojects.size(); i++ ) {
            	Project subproject = (Project)subprojects.get( i );
            	// The cast to ProjectDocument exposes the subproject's underlying document; it
            	// succeeds only if the list holds ProjectDocument instances.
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

        // A found date is wrapped as a TYPE_DATE value and stamped with the calculation time.
        if( date != null ) {
            return new BasicResult(
                    resultId,
                    new SimpleDatedValue(
                            new Value( new Value( date ), Value.TYPE_DATE ),
                            new Date()
                    )
            );
        }
        
        // No job, document or subproject gave a start, so the fallback value is returned in place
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
     * Returns the earlier of pStart and the first date of pDocumentType documents. A null lookup
     * leaves pStart as it is, and a null pStart takes the lookup result even when that is null
     * too.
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
		// Initial total is an empty value of type TYPE_DATE, matching the no-date result of create.
		return new InitialTotalResult( 
				ID, 
				pDocumentId,
				new Value( Value.TYPE_DATE )
		);
	}

}
