/*
 * Reads, writes and creates typed Value objects for named planning fields on four entity kinds:
 * processes, jobs, projects and milestones. getValue and setValue dispatch first on the entity
 * type and then on the field name. Built-in fields go to entity getters and setters or to the
 * entity's backing Document, and unknown names can fall back to a PlanningColumn taken from the
 * supplied PlanningColumns. A process with exactly one job passes many job-level fields through to
 * that job by recursive calls. getLocalizedValue renders a field as text using the static
 * FIELD_MAPPINGS table, newValue supplies an empty Value of the right type for a field, and
 * isSupported tells which fields a column may show for each entity type.
 */
package de.norvovex.projectPlanning.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Occupation;
import de.norvovex.pmkernel.Process;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ResourceItem;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.MilestoneDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectPlanning.FieldColumn;
import de.norvovex.projectPlanning.column.PlanningColumn;
import de.norvovex.projectPlanning.column.PlanningColumns;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every member is static, and the only shared data is FIELD_MAPPINGS,
 * which is filled once when the class is loaded and afterwards only read.
 */
public class EntityUtils {

	
	/**
	 * Maps a pair of document type and planning field name to the field name the document really
	 * stores. Only getLocalizedValue reads it, and a missing key means the planning name is used
	 * unchanged.
	 */
	private static Map<SimpleCompoundKey,String> FIELD_MAPPINGS = new HashMap<SimpleCompoundKey,String>();

	
	static {
		
		// For documents of type Project, the generic BeginDatePlanning, EndDatePlanning and
		// EstimatedTime names are redirected to project-prefixed names, matching the project
		// getters that getValue calls for the same fields.
		FIELD_MAPPINGS.put(
			new SimpleCompoundKey(
				"Project",
				"BeginDatePlanning"
			),
			"ProjectBeginDatePlanning"
		);
		FIELD_MAPPINGS.put(
			new SimpleCompoundKey(
				"Project",
				"EndDatePlanning"
			),
			"ProjectEndDatePlanning"
		);
		FIELD_MAPPINGS.put(
			new SimpleCompoundKey(
				"Project",
				"EstimatedTime"
			),
			"ProjectTimePlanning"
		);
		// A milestone has a single date, so its BeginDatePlanning reads the document field Date,
		// the same value getValue takes from getDate.
		FIELD_MAPPINGS.put(
			new SimpleCompoundKey(
				"Milestone",
				"BeginDatePlanning"
			),
			"Date"
		);
		
	}
	
	
	/**
	 * Returns the field's value as a Value, choosing a branch by entity type and then comparing
	 * the field name with each known name in turn. Absent optional data usually comes back as an
	 * empty Value of the field's type, but some branches throw instead. An unknown field that no
	 * supporting column handles, or an unknown entity type, ends in a RuntimeException. The
	 * columns argument is only a last resort for jobs, projects and milestones, and is passed
	 * unchanged into recursive calls.
	 */
	public static Value getValue( 
		Entity entity, 
		String field,
		PlanningColumns columns
	) {
		
		// Processes keep only a few fields of their own; many others are read from their jobs,
		// which requires that the process have exactly one job.
		if( entity.getEntityType() == EntityType.PROCESS ) {
			
			Process e = (Process)entity;
			if( field.equals( "Fixed" ) ) {
				return new Value( e.getFixed() );
			} else if( field.equals( "Number" ) ) {
				return new Value( e.getNumber() );
			} else if( field.equals( "Description" ) ) {
				return new Value( e.getDescription() );
			} else if( field.equals( "EstimatedTime" ) ) {
				return new Value( e.getEstimatedTime() );
			} else if( field.equals( "BeginDatePlanning" ) ) {
				return new Value( new DateTime( e.getBeginDatePlanning() ), Value.TYPE_DATE );
			} else if( field.equals( "EndDatePlanning" ) ) {
				return new Value( new DateTime( e.getEndDatePlanning() ), Value.TYPE_DATE );
			} else if( field.equals( "StartTime" ) ) {
				// When the process has no start timepoint the result is 1.0; otherwise it is the
				// timepoint's person time. EndTime below follows the same rule and also falls back
				// to 1.0.
				return new Value( e.getStartTimepoint() == null ? 1.0 : e.getStartTimepoint().getPersonTime() );
			} else if( field.equals( "EndTime" ) ) {
				return new Value( e.getEndTimepoint() == null ? 1.0 : e.getEndTimepoint().getPersonTime() );
			} else if( field.equals( "Project" ) ) {
				// createLink turns a null project into an empty document-link Value instead of
				// throwing.
				return createLink( e.getProject() );
			} else if( field.equals( "Employee" ) ) {
				// Pattern used by most job-level fields below: with exactly one job, the call
				// recurses into the JOB branch for that job, so the process shows the job's value.
				// With zero or several jobs there is no single value, and the field is rejected.
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "Occupation" ) ) {
				return createLink( e.getOccupation() );
			} else if( field.equals( "Priority" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "AutomatedReleaseForTimeTracker" ) ) {
				// When the job count is not one, this field does not take the throw path used
				// elsewhere. If the global data-view service is active, the first job's value is
				// returned; otherwise the flag is read from the process document itself.
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					if( DataViewServiceImpl.isGloballyActive() ) {
						return getValue( jobs.getEntity( 0 ), field, columns );
					} else {
						return e.getDocument().getValue( "AutomatedReleaseForTimeTracker" );
					}
				}
			} else if( field.equals( "External" ) ) {
				// External is read straight from the process document, while setValue for a
				// process writes it to each job instead.
				return e.getDocument().getValue( "External" );
			} else if( field.equals( "Phase" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ResourceItem" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ProgressCalculation" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "CustomerApproved" ) ) {
				return new Value( e.getCustomerApproved() );
			} else if( field.equals( "ExternalPrice" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ExternalPrice2" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "InternalPrice" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "DescriptionInternal" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ExternalDayRate" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ExternalDayRateType" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "Profitability" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "TargetTime" ) ) {
				return new Value( e.getTargetTime() );
			} else  if( field.equals( "JobModules" ) ) {
				// JobModules and Unit come from the process document; a document without the field
				// yields an empty document-link Value rather than an error.
				Document doc = e.getDocument();
				if( doc.hasValue( "JobModules" ) ) {
					return doc.getValue( "JobModules" );
				} else {
					return new Value( Value.TYPE_DOCUMENT_LINK );
				}
			} else  if( field.equals( "Unit" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "Unit" ) ) {
					return doc.getValue( "Unit" );
				} else {
					return new Value( Value.TYPE_DOCUMENT_LINK );
				}
			} else  if( field.equals( "InternalNote" ) ) {
				// The presence check is made on the process document, but the value itself is
				// taken from the first job by recursion into the JOB branch.
				Document doc = e.getDocument();
				if( doc.hasValue( "InternalNote" ) ) {
					EntityList jobs = e.getJobs();
					return getValue( jobs.getEntity( 0 ), field, columns);
				} else {
					return new Value( Value.TYPE_STRING );
				}
			} else  if( field.equals( "OccupationPrice" ) ) {
				// The figure is recalculated with FigureAgeDefinition(0.0) and the flags false,
				// true, true before it is read; the job branch does the same for this field.
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					doc.recalculateFigure( field, new FigureAgeDefinition( 0.0 ), false, true, true );
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else  if( field.equals( "HourlyPriceBonus" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else  if( field.equals( "ValidExternalPrice" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else  if( field.equals( "OccupationSkillLevels" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					return getValue( jobs.getEntity( 0 ), field, columns );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else  if( field.equals( "CalculatedTime" ) ) {
				// Sums CalculatedTime over all jobs, rebuilding the sum Value on each step. If any
				// job lacks the field or holds a null there, the whole result is an empty double
				// Value, so no partial total is returned. For example, with three jobs whose
				// second lacks the field, the third job is never examined. With no jobs the loop
				// does not run, and the initial empty double Value is returned.
				EntityList<Job> jobs = e.getJobs();
				Value sum = new Value( Value.TYPE_DOUBLE );
				for( Job job : jobs ) {
					Document doc = job.getDocument();
					if( 
						doc.hasValue( "CalculatedTime" ) && 
						! doc.getValue( "CalculatedTime" ).isNull()	
					) {
						sum = new Value( 
							sum.doubleValue() + 
							doc.doubleValue( 
								"CalculatedTime" 
							)
						);
					} else {
						return new Value( Value.TYPE_DOUBLE );
					}
				}
				return sum;
			} else  if( field.equals( "BudgetTime" ) ) {
				// Same all-or-nothing sum as CalculatedTime, taken over the jobs' BudgetTime
				// fields.
				EntityList<Job> jobs = e.getJobs();
				Value sum = new Value( Value.TYPE_DOUBLE );
				for( Job job : jobs ) {
					Document doc = job.getDocument();
					if( 
						doc.hasValue( "BudgetTime" ) && 
						! doc.getValue( "BudgetTime" ).isNull()	
					) {
						sum = new Value( 
							sum.doubleValue() + 
							doc.doubleValue( 
								"BudgetTime" 
							)
						);
					} else {
						return new Value( Value.TYPE_DOUBLE );
					}
				}
				return sum;
			} else {
				// Unlike the other entity branches, an unknown process field gets no
				// PlanningColumn fallback here, although setValue does consult columns for
				// processes.
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
			}
			
		} else if( entity.getEntityType() == EntityType.JOB ) {
			
			// Jobs hold the actual values for the fields a process forwards; each branch answers
			// from the Job getters or from the job's document.
			Job e = (Job)entity;
			if( field.equals( "Fixed" ) ) {
				return new Value( e.getFixed() );
			} else if( field.equals( "Number" ) ) {
				return new Value( e.getNumber() );
			} else if( field.equals( "ProcessNumber" ) ) {
				return new Value( e.getProcessNumber() );
			} else if( field.equals( "Description" ) ) {
				return new Value( e.getDescription() );
			} else if( field.equals( "EstimatedTime" ) ) {
				return new Value( e.getEstimatedTime() );
			} else if( field.equals( "BeginDatePlanning" ) ) {
				return new Value( new DateTime( e.getBeginDatePlanning() ), Value.TYPE_DATE );
			} else if( field.equals( "EndDatePlanning" ) ) {
				return new Value( new DateTime( e.getEndDatePlanning() ), Value.TYPE_DATE );
			} else if( field.equals( "StartTime" ) ) {
				// Returns the person time of the job's start timepoint; setValue's StartTime
				// branch builds that timepoint from the begin date plus the given number.
				return new Value( e.getStartTimepoint().getPersonTime() );
			} else if( field.equals( "EndTime" ) ) {
				return new Value( e.getEndTimepoint().getPersonTime() );
			} else if( field.equals( "Project" ) ) {
				return createLink( e.getProject() );
			} else if( field.equals( "Employee" ) ) {
				return createLink( e.getEmployee() );
			} else if( field.equals( "Occupation" ) ) {
				return createLink( e.getOccupation() );
			} else if( field.equals( "Phase" ) ) {
				return new Value( e.getPhase() );
			} else if( field.equals( "ResourceItem" ) ) {
				return createLink( e.getResourceItem() );
			} else if( field.equals( "Priority" ) ) {
				return new Value( e.getPriority() );
			} else if( field.equals( "External" ) ) {
				return new Value( e.getExternal() );
			} else if( field.equals( "AutomatedReleaseForTimeTracker" ) ) {
				return new Value( e.getAutomatedReleaseForTimeTracker() );
			} else if( field.equals( "ProgressCalculation" ) ) {
				return new Value( e.getProgressCalculation() );
			} else if( field.equals( "CustomerApproved" ) ) {
				return new Value( e.getCustomerApproved() );
			} else if( field.equals( "ExternalPrice" ) ) {
				// getIsNull_ExternalPrice separates an unset price from a stored number, and an
				// unset price comes back as an empty double Value.
				if( e.getIsNull_ExternalPrice() ) {
					return new Value( Value.TYPE_DOUBLE );
				} else {
					return new Value( e.getExternalPrice() );
				}
			} else if( field.equals( "ExternalPrice2" ) ) {
				// Fields stored only in the job document follow one rule: return the stored Value
				// if the document has the field, otherwise an empty Value of a fixed type.
				Document doc = e.getDocument();
				if( doc.hasValue( "ExternalPrice2" ) ) {
					return doc.getValue( "ExternalPrice2" );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "InternalPrice" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "InternalPrice" ) ) {
					return doc.getValue( "InternalPrice" );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "DescriptionInternal" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "DescriptionInternal" ) ) {
					return doc.getValue( "DescriptionInternal" );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "ExternalDayRate" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "ExternalDayRate" ) ) {
					return doc.getValue( "ExternalDayRate" );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "ExternalDayRateType" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "ExternalDayRateType" ) ) {
					return doc.getValue( "ExternalDayRateType" );
				} else {
					return new Value( Value.TYPE_STRING );
				}
			} else if( field.equals( "Profitability" ) ) {
				// getProfitability is called only when getHasProfitability is true; otherwise an
				// empty double Value is returned.
				if( e.getHasProfitability() ) {
					return new Value( e.getProfitability() );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "JobModules" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "JobModules" ) ) {
					return doc.getValue( "JobModules" );
				} else {
					return new Value( Value.TYPE_DOCUMENT_LINK );
				}
			} else if( field.equals( "InternalNote" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "InternalNote" ) ) {
					return doc.getValue( "InternalNote" );
				} else {
					return new Value( Value.TYPE_STRING );
				}
			} else if( field.equals( "Unit" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "Unit" ) ) {
					return doc.getValue( "Unit" );
				} else {
					return new Value( Value.TYPE_DOCUMENT_LINK );
				}
			} else if( field.equals( "OccupationSkillLevels" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "OccupationSkillLevels" ) ) {
					return doc.getValue( "OccupationSkillLevels" );
				} else {
					return new Value( Value.TYPE_DOCUMENT_LINK );
				}
			} else if( field.equals( "OccupationPrice" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					doc.recalculateFigure( field, new FigureAgeDefinition( 0.0 ), false, true, true );
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "TargetTime" ) ) {
				return new Value( e.getTargetTime() );
			} else if( field.equals( "HourlyPriceBonus" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "ValidExternalPrice" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					// ValidExternalPrice is recalculated like OccupationPrice, except that the
					// first boolean flag passed to recalculateFigure is true.
					doc.recalculateFigure( field, new FigureAgeDefinition( 0.0 ), true, true, true );
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "CalculatedTime" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "BudgetTime" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_DOUBLE );
				}
			} else if( field.equals( "HasProjectPlannings" ) ) {
				// HasProjectPlannings is also recalculated before it is read, and an absent field
				// gives an empty string-typed Value.
				Document doc = e.getDocument();
				if( doc.hasValue( field ) ) {
					doc.recalculateFigure( field, new FigureAgeDefinition( 0.0 ), false, true, true );
					return doc.getValue( field );
				} else {
					return new Value( Value.TYPE_STRING );
				}
			} else {
				
				// Fields not hard-coded above may still be served by a configured PlanningColumn,
				// but only if that column declares support for the entity's type; otherwise the
				// field is rejected.
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					return column.getValue( entity );
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
			}
		
		} else if( entity.getEntityType() == EntityType.PROJECT ) {
			
			// Projects map the generic planning names onto their project-specific getters, and the
			// field Project means the parent project.
			Project e = (Project)entity;
			if( field.equals( "Fixed" ) ) {
				return new Value( e.getFixed() );
			} else if( field.equals( "Number" ) ) {
				return new Value( e.getNumber() );
			} else if( field.equals( "Description" ) ) {
				return new Value( e.getDescription() );
			} else if( field.equals( "EstimatedTime" ) ) {
				// EstimatedTime for a project is its ProjectTimePlanning, matching the
				// FIELD_MAPPINGS entry used by getLocalizedValue.
				return new Value( e.getProjectTimePlanning() );
			} else if( field.equals( "External" ) ) {
				return new Value( e.getExternal() );
			} else if( field.equals( "BeginDatePlanning" ) ) {
				return new Value( new DateTime( e.getProjectBeginDatePlanning() ), Value.TYPE_DATE );
			} else if( field.equals( "EndDatePlanning" ) ) {
				return new Value( new DateTime( e.getProjectEndDatePlanning() ), Value.TYPE_DATE );
			} else if( field.equals( "StartTime" ) ) {
				return new Value( e.getStartTimepoint().getPersonTime() );
			} else if( field.equals( "EndTime" ) ) {
				return new Value( e.getEndTimepoint().getPersonTime() );
			} else if( field.equals( "Probability" ) ) {
				return new Value( e.getProbability() );
			} else if( field.equals( "Profitability" ) ) {
				return new Value( e.getProfitability() );
			} else if( field.equals( "Project" ) ) {
				// A project without a parent yields an empty link. Otherwise the parent's
				// document, reached through the ProjectDocument cast, supplies the link, so the
				// parent must be a ProjectDocument.
				Project parentProject = e.getParentProject();
				if( parentProject != null ) {
					return new Value( ((ProjectDocument)parentProject).getDocument().createDocumentLink() );					
				} else {
					return new Value( Value.TYPE_DOCUMENT_LINK );
				}
			} else if( field.equals( "Priority" ) ) {
				return new Value( e.getPriority() );
			} else if( field.equals( "Type" ) ) {
				// Type, CalculatedTime and BudgetTime are project document fields. Unlike the
				// job's CalculatedTime and BudgetTime, a project document without the field makes
				// this method throw.
				Document doc = ((ProjectDocument)e).getDocument();
				if( doc.hasValue( "Type" ) ) {
					return doc.getValue( "Type" );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"'" );
				}
			} else if( field.equals( "CalculatedTime" ) ) {
				Document doc = ((ProjectDocument)e).getDocument();
				if( doc.hasValue( "CalculatedTime" ) ) {
					// The project's CalculatedTime figure is recalculated before it is read;
					// BudgetTime below is handled the same way.
					doc.recalculateFigure( "CalculatedTime", new FigureAgeDefinition( 0.0 ), false, true, true );
					return doc.getValue( "CalculatedTime" );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"'" );
				}
			} else if( field.equals( "BudgetTime" ) ) {
				Document doc = ((ProjectDocument)e).getDocument();
				if( doc.hasValue( "BudgetTime" ) ) {
					doc.recalculateFigure( "BudgetTime", new FigureAgeDefinition( 0.0 ), false, true, true );
					return doc.getValue( "BudgetTime" );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"'" );
				}
			} else {
				
				// Same column fallback as for jobs, checked against the PROJECT type.
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					return column.getValue( entity );
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
			}
			
		} else if( entity.getEntityType() == EntityType.MILESTONE ) {
			
			// Milestones have one date and one timepoint, so only begin-side fields are hard-coded
			// here; end-side names fall through to the column fallback.
			Milestone e = (Milestone)entity;
			if( field.equals( "Fixed" ) ) {
				return new Value( e.getFixed() );
			} else if( field.equals( "Number" ) ) {
				return new Value( e.getNumber() );
			} else if( field.equals( "Description" ) ) {
				return new Value( e.getDescription() );
			} else if( field.equals( "EstimatedTime" ) ) {
				// Asking a milestone for an estimate is an error rather than an empty value, and
				// setValue rejects it the same way.
				throw new RuntimeException( "EstimatedTime undefined for type Milestone" );
			} else if( field.equals( "BeginDatePlanning" ) ) {
				// A milestone's BeginDatePlanning is its date, and its StartTime below is the
				// person time of its timepoint.
				return new Value( new DateTime( e.getDate() ), Value.TYPE_DATE );
			} else if( field.equals( "StartTime" ) ) {
				return new Value( e.getTimepoint().getPersonTime() );
			} else if( field.equals( "Project" ) ) {
				return createLink( e.getProject() );
			} else if( field.equals( "Employee" ) ) {
				return createLink( e.getEmployee() );
			} else if( field.equals( "MilestoneCategory" ) ) {
				// The category is read from the milestone's document through the MilestoneDocument
				// cast and must be present there, or the field is rejected.
				Document doc = ((MilestoneDocument)e).getDocument();
				if( doc.hasValue( "MilestoneCategory" ) ) {
					return doc.getValue( "MilestoneCategory" );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else {
				
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					return column.getValue( entity );
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
			}
		
		} else {
			// Entity types other than the four handled here, such as employees or occupations, are
			// rejected.
			throw new RuntimeException( "Unsupported entity type '"+entity.getEntityType()+"'" );
		}
		
	}
	
	
	/**
	 * Wraps an entity as a document-link Value. Null becomes an empty document-link Value, so an
	 * unassigned project, employee or occupation is reported without an exception.
	 */
	private static Value createLink( Entity entity ) {
		
		if( entity == null ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		}
		
		// The entity must be a DocumentBasedEntity, because the link is built from its document;
		// any other Entity fails the cast.
		return new Value( new DocumentLink( ((DocumentBasedEntity)entity).getDocument() ) );
		
	}
	
	
	/**
	 * Returns the field as display text. A process with jobs is shown through its first job, and a
	 * document-backed entity returns the localized text of the mapped document field. Only the
	 * remaining entities go through getValue and toString.
	 */
	public static String getLocalizedValue( 
		Entity entity, 
		String field,
		PlanningColumns columns
	) {
		
		// With one or more jobs only the first job is used, so a process with several jobs shows
		// that job's text, whereas getValue would reject many of these fields for such a process.
		if( 
			entity.getEntityType() == EntityType.PROCESS &&
			((Process)entity).getJobs().size() > 0
		) {
			
			return getLocalizedValue( (Entity)((Process)entity).getJobs().get( 0 ), field, columns );
			
		} else {
			
			// A process without jobs reaches this branch too, and if it is document-backed its own
			// document answers.
			if( entity instanceof DocumentBasedEntity ) {
				
				Document document = ((DocumentBasedEntity)entity).getDocument();
				
				String documentType = document.getType();
				
				// Looks up the document field name by document type and planning field. For
				// example, type "Project" with "EndDatePlanning" gives "ProjectEndDatePlanning",
				// while type "Project" with "Description" has no entry and keeps "Description".
				String realName = FIELD_MAPPINGS.get(
					new SimpleCompoundKey(
						documentType,
						field
					)
				);
				if( realName == null ) {
					realName = field;
				}
				// A document lacking the field shows as an empty string rather than an error.
				if( document.has( realName ) ) {
					return document.getLocalizedValue( realName );					
				} else {
					return "";
				}
				
			} else {
			
				// Entities that are not document-backed fall back to getValue, which may throw for
				// unsupported fields, and use Value.toString for the text.
				return getValue( entity, field, columns ).toString();
				
			}
		
		}
		
	}
	

	/**
	 * Writes a Value into the named field, using the same dispatch as getValue: entity type first,
	 * then field name, then for every type a PlanningColumn fallback before the RuntimeException.
	 * A process forwards job-level fields to its single job, or for some fields to every job, by
	 * recursive calls. Link fields are resolved to entities through the factory; a target that
	 * cannot be found is logged and the field left as it was. newEntity is passed through
	 * recursion, and only the job's Project branch reads it.
	 */
	public static void setValue( 
		DocumentEntityFactory factory, 
		Entity entity, 
		String field,
		Value value,
		PlanningColumns columns,
		boolean newEntity
	) {
		
		// The application is needed both to resolve link keys and to log lookups that fail.
		Application application = factory.getApplication();
		
		if( entity.getEntityType() == EntityType.PROCESS ) {
			
			Process e = (Process)entity;
			if( field.equals( "Fixed" ) ) {
				e.setFixed( value.booleanValue() );
			} else if( field.equals( "Number" ) ) {
				e.setNumber( value.stringValue() );
			} else if( field.equals( "Description" ) ) {
				e.setDescription( value.stringValue() );
			} else if( field.equals( "EstimatedTime" ) ) {
				// A process has no estimate of its own to set; with a single job, that job's
				// estimate is written, and otherwise the call is rejected.
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "BeginDatePlanning" ) ) {
				// A null Value clears the date; otherwise the Date is taken from the DateTime.
				// Nothing is written when ObjectUtils.equal finds the date unchanged, so setting
				// the same date again leaves the existing start timepoint and its person time as
				// they were.
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getBeginDatePlanning(), newDate, true ) ) {
					if( newDate == null ) {
						e.setBeginDatePlanning( null );
					} else {
						// A new date is set by replacing the whole start timepoint, with 0.0 as
						// the second PersonDayTime argument; the end date below uses 1.0.
						e.setStartTimepoint( new PersonDayTime( newDate, 0.0 ) );
					}
				}
			} else if( field.equals( "EndDatePlanning" ) ) {
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getEndDatePlanning(), newDate, true ) ) {
					if( newDate == null ) {
						e.setEndDatePlanning( null );
					} else {
						e.setEndTimepoint( new PersonDayTime( newDate, 1.0 ) );
					}
				}
			} else if( field.equals( "StartTime" ) ) {
				// Keeps the current begin date and replaces only the number of the start
				// timepoint; EndTime does the same with the end date.
				e.setStartTimepoint( 
					new PersonDayTime( 
						e.getBeginDatePlanning(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "EndTime" ) ) {
				e.setEndTimepoint( 
					new PersonDayTime( 
						e.getEndDatePlanning(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "Project" ) ) {
				// The link's first key is looked up as a project through the factory; a null link
				// detaches the process from its project.
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setProject( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						Project project = (Project)factory.find( new EntityAddress( EntityType.PROJECT, key ) );
						e.setProject( project );
						// After the project is assigned, the process's planning dates are reset to
						// the project's begin and end dates through this same method, so the date
						// rules above apply. This happens whether or not newEntity is set, unlike
						// in the job branch.
						setValue( factory, e, "BeginDatePlanning", new Value( project.getProjectBeginDatePlanning() ), columns, newEntity );
						setValue( factory, e, "EndDatePlanning", new Value( project.getProjectEndDatePlanning() ), columns, newEntity );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Employee" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "Occupation" ) ) {
				// Occupation is kept on the process itself and resolved from the link like the
				// project, but no dates are touched.
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setOccupation( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setOccupation( (Occupation)factory.find( new EntityAddress( EntityType.OCCUPATION, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Priority" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "AutomatedReleaseForTimeTracker" ) ) {
				// With one job, only that job is written. With any other count, each job receives
				// the value. When the global data-view service is inactive, the process document
				// is written first as well, which is where getValue reads the flag in that mode.
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					if( DataViewServiceImpl.isGloballyActive() ) {
						for( int j=0; j<jobs.size(); j++ ) {
							setValue( factory, jobs.getEntity( j ), field, value, columns, newEntity );
						}
					} else {
						e.getDocument().setValue( "AutomatedReleaseForTimeTracker", value );
						for( int j=0; j<jobs.size(); j++ ) {
							setValue( factory, jobs.getEntity( j ), field, value, columns, newEntity );
						}
					}
				}
			} else if( field.equals( "Phase" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "External" ) ) {
				// External is written to every job, with no check on the job count and nothing
				// stored on the process; with zero jobs nothing is written.
				EntityList jobs = e.getJobs();
				for( int i=0; i<jobs.size(); i++ ) {
					setValue( factory, jobs.getEntity( i ), field, value, columns, newEntity );
				}
			} else if( field.equals( "ExternalPrice" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ExternalPrice2" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "InternalPrice" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "DescriptionInternal" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ExternalDayRate" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ExternalDayRateType" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ProgressCalculation" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "ResourceItem" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else if( field.equals( "CustomerApproved" ) ) {
				// CustomerApproved, and below it JobModules and Unit, are likewise copied to every
				// job regardless of the job count.
				EntityList jobs = e.getJobs();
				for( int j=0; j<jobs.size(); j++ ) {
					setValue( factory, jobs.getEntity( j ), field, value, columns, newEntity );
				}
			} else if( field.equals( "Profitability" ) ) {
				// do nothing
			} else if( field.equals( "TargetTime" ) ) {
				// do nothing
			} else if( field.equals( "JobModules" ) ) {
				EntityList jobs = e.getJobs();
				for( int j=0; j<jobs.size(); j++ ) {
					setValue( factory, jobs.getEntity( j ), field, value, columns, newEntity );
				}
			}  else  if( field.equals( "InternalNote" ) ) {
				// InternalNote reaches a job only when there is exactly one; other counts are
				// ignored silently instead of throwing.
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				}
			} else  if( field.equals( "Unit" ) ) {
				EntityList jobs = e.getJobs();
				for( int j=0; j<jobs.size(); j++ ) {
					setValue( factory, jobs.getEntity( j ), field, value, columns, newEntity );
				}
			}  else  if( field.equals( "HourlyPriceBonus" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			}  else  if( field.equals( "ValidExternalPrice" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			}  else  if( field.equals( "OccupationSkillLevels" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			}  else  if( field.equals( "CalculatedTime" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			}  else  if( field.equals( "BudgetTime" ) ) {
				EntityList jobs = e.getJobs();
				if( jobs.size() == 1 ) {
					setValue( factory, jobs.getEntity( 0 ), field, value, columns, newEntity );
				} else {
					throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				}
			} else {
			
				// An unknown process field may still be written by a PlanningColumn that supports
				// processes; the return skips the exception below.
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					column.setValue( entity, value );
					return;
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				
			}
		
		} else if( entity.getEntityType() == EntityType.JOB ) {
			
			// Jobs receive the forwarded values and write them to Job setters or to the job
			// document.
			Job e = (Job)entity;
			if( field.equals( "Fixed" ) ) {
				e.setFixed( value.booleanValue() );
			} else if( field.equals( "Number" ) ) {
				e.setNumber( value.stringValue() );
			} else if( field.equals( "ProcessNumber" ) ) {
				e.setProcessNumber( value.stringValue() );
			} else if( field.equals( "Description" ) ) {
				e.setDescription( value.stringValue() );
			} else if( field.equals( "EstimatedTime" ) ) {
				// The estimate is always stored. A zero estimate also sets the planned time to
				// zero, and a non-zero one leaves the planned time as it was.
				double time = value.doubleValue();
				e.setEstimatedTime( time );
				if( time == 0.0 ) {
					e.setPlannedTime( time );
				}
			} else if( field.equals( "BeginDatePlanning" ) ) {
				// Same unchanged-date check and clear-or-replace rule as for processes, applied to
				// the job's begin date.
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getBeginDatePlanning(), newDate, true ) ) {
					if( newDate == null ) {
						e.setBeginDatePlanning( null );
					} else {
						e.setStartTimepoint( new PersonDayTime( newDate, 0.0 ) );
					}
				}
			} else if( field.equals( "EndDatePlanning" ) ) {
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getEndDatePlanning(), newDate, true ) ) {
					if( newDate == null ) {
						e.setEndDatePlanning( null );
					} else {
						e.setEndTimepoint( new PersonDayTime( newDate, 1.0 ) );
					}
				}
			} else if( field.equals( "StartTime" ) ) {
				e.setStartTimepoint(
					new PersonDayTime( 
						e.getBeginDatePlanning(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "EndTime" ) ) {
				e.setEndTimepoint(
					new PersonDayTime( 
						e.getEndDatePlanning(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "Project" ) ) {
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setProject( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						Project project = (Project)factory.find( 
							new EntityAddress( EntityType.PROJECT, key )
						);
						e.setProject( project );
						// For a new job the project's dates are not copied. For an existing job
						// they replace its begin and end dates through the date branches of this
						// method.
						if( ! newEntity ) {
							setValue( 
								factory, e, 
								"BeginDatePlanning", 
								new Value( 
									project.getProjectBeginDatePlanning() 
								), 
								columns, 
								newEntity
							);
							setValue( 
								factory, e, 
								"EndDatePlanning", 
								new Value( 
									project.getProjectEndDatePlanning() 
								), 
								columns, 
								newEntity
							);
						}
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Employee" ) ) {
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setEmployee( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setEmployee( (Employee)factory.find( new EntityAddress( EntityType.EMPLOYEE, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Occupation" ) ) {
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setOccupation( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setOccupation( (Occupation)factory.find( new EntityAddress( EntityType.OCCUPATION, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Phase" ) ) {
				e.setPhase( value.stringValue() );
			} else if( field.equals( "Priority" ) ) {
				e.setPriority( value.stringValue() );
			} else if( field.equals( "External" ) ) {
				// The flag is written only when the job document's state is not 0; in state 0 the
				// call has no effect.
				if(
					e.getDocument().getState() != 0
				) {
					e.setExternal( value.booleanValue() );
				}
			} else if( field.equals( "ExternalPrice" ) ) {
				// A null Value clears the price through setExternalPrice(null) instead of being
				// converted to a number.
				if( value.isNull() ) {
					e.setExternalPrice( null );
				} else {
					e.setExternalPrice( value.doubleValue() );
				}
			} else if( field.equals( "ExternalPrice2" ) ) {
				// Fields that live only in the job document are written only when the document
				// already has the field; otherwise the value is dropped without error.
				Document doc = e.getDocument();
				if( doc.hasValue( "ExternalPrice2" ) ) {
					doc.setValue( "ExternalPrice2", value );
				} else {
					// do nothing
				}
			} else if( field.equals( "InternalPrice" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "InternalPrice" ) ) {
					doc.setValue( "InternalPrice", value );
				} else {
					// do nothing
				}
			} else if( field.equals( "DescriptionInternal" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "DescriptionInternal" ) ) {
					doc.setValue( "DescriptionInternal", value );
				} else {
					// do nothing
				}
			} else if( field.equals( "ExternalDayRate" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "ExternalDayRate" ) ) {
					doc.setValue( "ExternalDayRate", value );
				} else {
					// do nothing
				}
			} else if( field.equals( "ExternalDayRateType" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "ExternalDayRateType" ) ) {
					doc.setValue( "ExternalDayRateType", value );
				} else {
					// do nothing
				}
			} else if( field.equals( "AutomatedReleaseForTimeTracker" ) ) {
				e.setAutomatedReleaseForTimeTracker( value.booleanValue() );
			} else if( field.equals( "ResourceItem" ) ) {
				// ResourceItem is resolved from its link like Employee and Occupation; a missing
				// item is logged, and the old one is kept.
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setResourceItem( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setResourceItem( (ResourceItem)factory.find( new EntityAddress( EntityType.RESOURCE_ITEM, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			}  else if( field.equals( "ProgressCalculation" ) ) {
				e.setProgressCalculation( value.stringValue() );
			}  else if( field.equals( "CustomerApproved" ) ) {
				e.setCustomerApproved( value.booleanValue() );
			}  else if( field.equals( "Profitability" ) ) {
				// do nothing
			}  else  if( field.equals( "JobModules" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "JobModules" ) ) {
					doc.setValue( "JobModules", value );
				} else {
					// do nothing
				}
			}  else  if( field.equals( "InternalNote" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "InternalNote" ) ) {
					doc.setValue( "InternalNote", value );
				} else {
					// do nothing
				}
			}  else  if( field.equals( "Unit" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "Unit" ) ) {
					doc.setValue( "Unit", value );
				} else {
					// do nothing
				}
			} else  if( field.equals( "MilestoneCategory" ) ) {
				// do nothing
			}  else  if( field.equals( "HourlyPriceBonus" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "HourlyPriceBonus" ) ) {
					doc.setValue( "HourlyPriceBonus", value );
				} else {
					// do nothing
				}
			}  else  if( field.equals( "ValidExternalPrice" ) ) {
				// do nothing
			}  else  if( field.equals( "OccupationSkillLevels" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "OccupationSkillLevels" ) ) {
					doc.setValue( "OccupationSkillLevels", value );
				} else {
					// do nothing
				}
			}  else  if( field.equals( "CalculatedTime" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "CalculatedTime" ) ) {
					doc.setValue( "CalculatedTime", value );
				} else {
					// do nothing
				}	
			}  else  if( field.equals( "BudgetTime" ) ) {
				Document doc = e.getDocument();
				if( doc.hasValue( "BudgetTime" ) ) {
					doc.setValue( "BudgetTime", value );
				} else {
					// do nothing
				}
			} else {
				
				// Unknown job fields may be written by a supporting PlanningColumn; otherwise the
				// field is rejected.
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					column.setValue( entity, value );
					return;
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				
			}
		
		} else if( entity.getEntityType() == EntityType.PROJECT ) {
			
			// Projects accept the generic planning names, store dates through the project-specific
			// setters, and treat Project as the parent project.
			Project e = (Project)entity;
			if( field.equals( "Fixed" ) ) {
				e.setFixed( value.booleanValue() );
			} else if( field.equals( "Number" ) ) {
				e.setNumber( value.stringValue() );
			} else if( field.equals( "Description" ) ) {
				e.setDescription( value.stringValue() );
			} else if( field.equals( "External" ) ) {
				e.setExternal( value.booleanValue() );
			} else if( field.equals( "EstimatedTime" ) ) {
				// The generic EstimatedTime is written as the project's time planning, the
				// counterpart of what getValue reads.
				e.setProjectTimePlanning( value.doubleValue() );
			} else if( field.equals( "BeginDatePlanning" ) ) {
				// Same unchanged-date check and clear-or-replace rule as for jobs, applied to the
				// project begin date.
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getProjectBeginDatePlanning(), newDate, true ) ) {
					if( newDate == null ) {
						e.setProjectBeginDatePlanning( null );
					} else {
						e.setStartTimepoint( new PersonDayTime( newDate, 0.0 ) );
					}
				}
			} else if( field.equals( "EndDatePlanning" ) ) {
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getProjectEndDatePlanning(), newDate, true ) ) {
					if( newDate == null ) {
						e.setProjectEndDatePlanning( null );
					} else {
						e.setEndTimepoint( new PersonDayTime( newDate, 1.0 ) );
					}
				}
			} else if( field.equals( "StartTime" ) ) {
				e.setStartTimepoint(
					new PersonDayTime(
						e.getProjectBeginDatePlanning(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "EndTime" ) ) {
				e.setEndTimepoint(
					new PersonDayTime(
						e.getProjectEndDatePlanning(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "Project" ) ) {
				// A null link leaves the project without a parent. A parent that cannot be found
				// is logged, and the old parent is kept.
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setParentProject( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setParentProject( (Project)factory.find( new EntityAddress( EntityType.PROJECT, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Priority" ) ) {
				e.setPriority( value.stringValue() );
			} else if( field.equals( "Probability" ) ) {
				e.setProbability( value.doubleValue() );
			} else if( field.equals( "Type" ) ) {
				// Type is written only if the project document already has the field.
				Document doc = ((ProjectDocument)e).getDocument();
				if( doc.hasValue( "Type" ) ) {
					doc.setValue( "Type", value );
				} else {
					// do nothing
				}
			} else if( field.equals( "Profitability" ) ) {
				// do nothing
			} else if( field.equals( "MilestoneCategory" ) ) {
				// do nothing
			} else if( field.equals( "InternalNote" ) ) {
				// do nothing
			} else if( field.equals( "Unit" ) ) {
				// do nothing
			} else {
				
				// Profitability, MilestoneCategory, InternalNote and Unit are accepted and ignored
				// above; other names go to a supporting column or are rejected.
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					column.setValue( entity, value );
					return;
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				
			}
			
		} else if( entity.getEntityType() == EntityType.MILESTONE ) {
			
			// Milestones have begin-side date fields only, mapped to their single date and
			// timepoint.
			Milestone e = (Milestone)entity;
			if( field.equals( "Fixed" ) ) {
				e.setFixed( value.booleanValue() );
			} else if( field.equals( "Number" ) ) {
				e.setNumber( value.stringValue() );
			} else if( field.equals( "Description" ) ) {
				e.setDescription( value.stringValue() );
			} else if( field.equals( "EstimatedTime" ) ) {
				throw new RuntimeException( "EstimatedTime undefined for type Milestone" );
			} else if( field.equals( "BeginDatePlanning" ) ) {
				// Clears or replaces the milestone's date with the same unchanged-date check. A
				// new date becomes a timepoint whose second PersonDayTime argument is 0.0.
				Date newDate = value.isNull() ? null : value.dateValue().getTime();
				if( ! ObjectUtils.equal( e.getDate(), newDate, true ) ) {
					if( newDate == null ) {
						e.setDate( null );
					} else {
						e.setTimepoint( new PersonDayTime( newDate, 0.0 ) );
					}
				}
			} else if( field.equals( "StartTime" ) ) {
				// Keeps the milestone date and replaces only the number of its timepoint.
				e.setTimepoint( 
					new PersonDayTime(
						e.getDate(),
						value.doubleValue()
					)
				);
			} else if( field.equals( "Project" ) ) {
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setProject( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setProject( (Project)factory.find( new EntityAddress( EntityType.PROJECT, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "Employee" ) ) {
				DocumentLink link = value.documentLinkValue();
				if( link == null ) {
					e.setEmployee( null );
				} else {
					try {
						String key = Links.getFirstKey( application, link );
						e.setEmployee( (Employee)factory.find( new EntityAddress( EntityType.EMPLOYEE, key ) ) );
					} catch( DataNotFoundException ex ) {
						application.log( ex );
					}
				}
			} else if( field.equals( "InternalNote" ) ) {
				// do nothing
			} else if( field.equals( "TargetTime" ) ) {
				// do nothing
			} else {
				
				// InternalNote and TargetTime are ignored for milestones above; remaining names
				// use a supporting column or fail.
				PlanningColumn column = columns.get( field );
				if( column != null && column.supports( entity.getEntityType() ) ) {
					column.setValue( entity, value );
					return;
				}
				
				throw new RuntimeException( "Unsupported field '"+field+"' for entity type '"+entity.getEntityType()+"'" );
				
			}
		
		} else {
			// As in getValue, only processes, jobs, projects and milestones can be written.
			throw new RuntimeException( "Unsupported entity type '"+entity.getEntityType()+"'" );
		}
		
	}


	/**
	 * Creates an empty Value of the type a built-in field holds. It knows only the hard-coded
	 * names and does not consult PlanningColumns, so a column-only field, or StartTime, EndTime or
	 * ProcessNumber, ends in a RuntimeException.
	 */
	public static Value newValue( String field ) {
		if( field.equals( "Fixed" ) ) {
			// Fixed, External and AutomatedReleaseForTimeTracker are created from the byte value 3
			// rather than from a named Value type constant.
			return new Value( (byte)3 );
		} else if( field.equals( "Number" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "Description" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "EstimatedTime" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else if( field.equals( "BeginDatePlanning" ) ) {
			return new Value( Value.TYPE_DATE );
		} else if( field.equals( "EndDatePlanning" ) ) {
			return new Value( Value.TYPE_DATE );
		} else if( field.equals( "Project" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		} else if( field.equals( "Employee" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		} else if( field.equals( "Occupation" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		} else if( field.equals( "Phase" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "Priority" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "External" ) ) {
			return new Value( (byte)3 );
		} else if( field.equals( "ExternalPrice" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else if( field.equals( "ExternalPrice2" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else if( field.equals( "InternalPrice" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else if( field.equals( "DescriptionInternal" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "ExternalDayRate" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else if( field.equals( "ExternalDayRateType" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "AutomatedReleaseForTimeTracker" ) ) {
			return new Value( (byte)3 );
		} else if( field.equals( "ResourceItem" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		} else if( field.equals( "Probability" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "Profitability" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else if( field.equals( "ProgressCalculation" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "CustomerApproved" ) ) {
			return new Value( Value.TYPE_STRING );
		} else if( field.equals( "Type" ) ) {
			return new Value( Value.TYPE_STRING );
		} else  if( field.equals( "JobModules" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		} else  if( field.equals( "InternalNote" ) ) {
			return new Value( Value.TYPE_STRING );
		}  else  if( field.equals( "Unit" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		} else  if( field.equals( "MilestoneCategory" ) ) {
			return new Value( Value.TYPE_STRING );
		} else  if( field.equals( "OccupationPrice" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else  if( field.equals( "TargetTime" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		}  else  if( field.equals( "HourlyPriceBonus" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		}  else  if( field.equals( "ValidExternalPrice" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		}  else  if( field.equals( "OccupationSkillLevels" ) ) {
			return new Value( Value.TYPE_DOCUMENT_LINK );
		}  else  if( field.equals( "CalculatedTime" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		}  else  if( field.equals( "BudgetTime" ) ) {
			return new Value( Value.TYPE_DOUBLE );
		} else  if( field.equals( "HasProjectPlannings" ) ) {
			return new Value( Value.TYPE_STRING );
		} else {
			throw new RuntimeException( "Unsupported field '"+field+"'" );
		}
	}
		

	/**
	 * Decides whether a column can show a field for an entity type. A PlanningColumn answers for
	 * itself; for any other column every field is allowed unless the clause for the entity type
	 * lists it.
	 */
	public static boolean isSupported( 
		EntityType entityType,
		FieldColumn fieldColumn
	) {
		
		if( fieldColumn instanceof PlanningColumn ) {
			return ((PlanningColumn)fieldColumn).supports( entityType );
		} else {
			// Each clause is true when the type is a different one or the field is not in that
			// type's exclusion list, and all four must hold. For example, MILESTONE with
			// EndDatePlanning fails the first clause, so the result is false; JOB with
			// EndDatePlanning is excluded by no clause, so it is true; PROJECT with Employee fails
			// the second clause. A type outside these four passes every clause and so supports
			// every field.
			return
				(
					entityType != EntityType.MILESTONE
					||
					(
						! fieldColumn.getField().equals( "EstimatedTime" ) &&
						! fieldColumn.getField().equals( "EndDatePlanning" ) &&
						! fieldColumn.getField().equals( "Occupation" ) &&
						! fieldColumn.getField().equals( "Probability" ) &&
						! fieldColumn.getField().equals( "Profitability" ) &&
						! fieldColumn.getField().equals( "AutomatedReleaseForTimeTracker" ) &&
						! fieldColumn.getField().equals( "Phase" ) &&
						! fieldColumn.getField().equals( "Unit" ) &&
						! fieldColumn.getField().equals( "Type" ) &&
						! fieldColumn.getField().equals( "HourlyPriceBonus" ) &&
						! fieldColumn.getField().equals( "ValidExternalPrice" ) &&
						! fieldColumn.getField().equals( "OccupationSkillLevels" ) &&
						! fieldColumn.getField().equals( "ExternalPrice" ) &&
						! fieldColumn.getField().equals( "ExternalPrice2" ) &&
						! fieldColumn.getField().equals( "InternalPrice" ) &&
						! fieldColumn.getField().equals( "DescriptionInternal" ) &&
						! fieldColumn.getField().equals( "ExternalDayRate" ) &&
						! fieldColumn.getField().equals( "ExternalDayRateType" ) &&
						! fieldColumn.getField().equals( "CustomerApproved" ) &&
						! fieldColumn.getField().equals( "ResourceItem" ) &&
						! fieldColumn.getField().equals( "Priority" ) &&
						! fieldColumn.getField().equals( "CalculatedTime" ) &&
						! fieldColumn.getField().equals( "BudgetTime" ) && 
						! fieldColumn.getField().equals( "External" ) &&
						! fieldColumn.getField().equals( "ProgressCalculation" )
					)
				)
				&&
				(
					entityType != EntityType.PROJECT
					||
					(
						! fieldColumn.getField().equals( "EstimatedTime" ) &&
						! fieldColumn.getField().equals( "Employee" ) &&
						! fieldColumn.getField().equals( "Occupation" ) &&
						! fieldColumn.getField().equals( "AutomatedReleaseForTimeTracker" ) &&
						! fieldColumn.getField().equals( "Phase" ) &&
						! fieldColumn.getField().equals( "HourlyPriceBonus" ) &&
						! fieldColumn.getField().equals( "ValidExternalPrice" ) &&
						! fieldColumn.getField().equals( "OccupationSkillLevels" ) &&
						! fieldColumn.getField().equals( "ExternalPrice" ) &&
						! fieldColumn.getField().equals( "ExternalPrice2" ) &&
						! fieldColumn.getField().equals( "InternalPrice" ) &&
						! fieldColumn.getField().equals( "DescriptionInternal" ) &&
						! fieldColumn.getField().equals( "ExternalDayRate" ) &&
						! fieldColumn.getField().equals( "ExternalDayRateType" ) &&
						! fieldColumn.getField().equals( "CustomerApproved" ) &&
						! fieldColumn.getField().equals( "CalculatedTime" ) &&
						! fieldColumn.getField().equals( "BudgetTime" ) &&
						! fieldColumn.getField().equals( "ProgressCalculation" ) &&
						! fieldColumn.getField().equals( "ResourceItem" ) &&
						! fieldColumn.getField().equals( "External" )
					)
				)
				&&
				(
					entityType != EntityType.JOB
					||
					(
						! fieldColumn.getField().equals( "Probability" ) &&
						! fieldColumn.getField().equals( "Profitability" ) &&
						! fieldColumn.getField().equals( "Type" ) &&
						! fieldColumn.getField().equals( "HasProjectPlannings" )
					)
				) 
				&& 
				(
					entityType != EntityType.PROCESS
					||
					(
						! fieldColumn.getField().equals( "Probability" ) &&
						! fieldColumn.getField().equals( "Profitability" ) &&
						! fieldColumn.getField().equals( "Type" )
					)
				);
		}
		
	}
	
	
}
