/*
 * Computes tracked time for a project, either as one result or in bulk per period. create sums the
 * TRACKED "Job" figure of every job returned by getJobs(false, false). Unless the request is flat,
 * it also adds this same project figure for each subproject, and all of these figures are obtained
 * through the FiguresManager. createBulk bypasses the manager. For the PERIOD range it reads
 * tracked times from each job through Job.findTrackedTimes and merges them into one result per
 * project and period. For TOTAL it returns nothing. Unlike TimeTracked2Project, no job is filtered
 * out here.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.common.constants.TimeInterval;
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
import com.cyteto.v20.figures.base.BasicParamId;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimeTrackedProject extends AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.TIME;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



	@Override
	public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		// A zero start value lets a project without jobs or subprojects return 0.0, with job and
		// subproject figures merged in by add.
		BasicResult result = new BasicResult( resultId,
                new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		Project projectUtil = new Project( document );
		boolean deep = !param.isFlat();

		// Subprojects are handled separately below. createBulk instead passes !isFlat as the first
		// argument, because it has no subproject pass of its own.
		CollectionDocument jobs = projectUtil.getJobs( false, false );
		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {

			Document job = jobs.getDocument( j );
			FigureParam jobParam = param.forDocument(job);

			// Each job's time is itself a cached figure, and the manager may reuse it within
			// maxAge instead of recomputing.
			Result jobResult = figuresManager.getFigure( clientId,
					new SimpleFigureId( TYPE, SOURCE, "Job" ),
					jobParam, maxAge, true );
			result.add(jobResult);

		}

		if (deep) {
			CollectionDocument subprojects = projectUtil.getSubprojects( false, false );
			for ( int subIndex = 0; subIndex < subprojects.getDocumentCount(); subIndex++ ) {

				Document subproject = subprojects.get( subIndex );
				FigureParam projectParam = param.forDocument(subproject);

				// The same project ID is requested for each subproject, so nested subprojects are
				// summed through further calls of this figure when their param is not flat.
				Result projectResult = figuresManager.getFigure( clientId,
						new SimpleFigureId(TYPE, SOURCE, "Project"),
						projectParam, maxAge, true);
				result.add(projectResult);

			}
		}

		return result;

	}



	@Override
	public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval,
                                          Collection<Document> documents, Collection<TimePeriod> timePeriods,
                                          FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {

		// Results are keyed by result ID, so the times of several jobs of the same project and
		// period collect into one result.
		Map<ResultId,Result> results = new HashMap<>();

		if ( range == FigureRange.PERIOD ) {

			for ( Document document : documents ) {

				Project projectUtil = new Project( document );
				// The first argument is !isFlat here, unlike create, so in bulk the subprojects'
				// jobs are taken into the project's own sum instead of being requested as separate
				// figures.
				CollectionDocument jobs = projectUtil.getJobs( !isFlat, false );

				for ( Document jobDocument : jobs ) {

					Job job = new Job(jobDocument);
					// Yields the job's tracked time for each requested period it reports, so one
					// job may contribute to several results.
					Map<TimePeriod,Double> times = job.findTrackedTimes(timePeriods);
					for ( Map.Entry<TimePeriod,Double> entry : times.entrySet() ) {

						TimePeriod timePeriod = entry.getKey();
						Double time = entry.getValue();

						// The key is built from the project document, not the job, together with
						// the range, interval, period bounds in milliseconds and flatness. Jobs of
						// one project in the same period therefore produce equal keys; the
						// containsKey lookup relies on SimpleResultId equality.
						ResultId resultId = new SimpleResultId(
								ID,
								new BasicParamId(
										new DocumentId( document.createDocumentLink() ),
										range,
										interval,
										timePeriod.getStart().getTime(),
										timePeriod.getEnd().getTime(),
										isFlat
								)
						);

						BasicResult jobResult = new BasicResult( resultId,
								new SimpleDatedValue( new Value( time.doubleValue() ), new Date() ) );

						// Consolidate
						if ( results.containsKey( resultId ) ) {
							// The cast holds because only BasicResult instances are ever put into
							// the map. For example, two jobs with 3.0 and 2.5 in the same period
							// leave one result of 5.5.
							BasicResult projectResult = (BasicResult) results.get( resultId );
							projectResult.add( jobResult );
						} else {
							results.put( resultId, jobResult );
						}

					}

				}

			}

		} else if ( range == FigureRange.TOTAL ) {
			// totals are not computed in bulk
		}
		// Returns an empty collection for TOTAL, for any other range, and when no job reports
		// times.
		return results.values();

	}



	@Override
	public FigureId getFigureId() {
		return ID;
	}



	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		// The initial total is zero whatever the document holds.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
