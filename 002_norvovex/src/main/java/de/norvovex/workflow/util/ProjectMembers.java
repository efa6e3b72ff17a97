package de.norvovex.workflow.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.Unit;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.document.UnitDocument;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.workflow.constants.MetaGroup;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for getting workflow user groups (map of Project / WorkflowUserGroup) out of projects of jobs of caller
 */
public class ProjectMembers
{
	/**
     * Returns the members of the projects of this user in a map keyed by project
     * @param projectMember the caller
     * @param projectActivityStates which activity states of the project are allowed here?
     * @param getManagers return the managers of this project
     * @param getTeam return the team members of this project
     * @param resolveDeep also go up the tree and take the parent project
     * @param directoryService the directory service to remap a user onto an employee document
     * @param application the bsm application
     * @param externalOnly only return external projects
     * @param topOnly only return top projects
     * @param context the execution context of the workflow
     * @return the map of project to its member group
	 */
    public static Map<Project, Voter> getMembersByProject(
			User projectMember, 
			Collection projectActivityStates, 
			boolean getManagers, 
			boolean getTeam, 
			boolean resolveDeep, 
			DirectoryService directoryService, 
			Application application, 
			boolean externalOnly, 
			boolean topOnly, 
			ExecutionContext context)
	{
		// Listet alle Projekte und den Projektteams, bei denen ich involviert bin
		Document employeeDocument = directoryService.remapUser(projectMember);
		employeeDocument.setApplication(application);
		Employee employee = (Employee) DocumentEntityFactory.create(employeeDocument);
        Value contextProjectValue = null;
        try
        {
           // A failed unpersist leaves the value null, which means no project filter rather than
           // an abort.
           contextProjectValue = context.unpersist("project");
        }
        catch ( WorkflowException e )
        {
            application.log(e);
        }
		Set jobs = employee.getJobs();
		Job job;
		Project project;
		Map<Project, Voter> result = new HashMap();
        Value jobProjectValue;
        boolean match;
		
		// Alle Jobs durchlaufen
		for ( Iterator jobIterator = jobs.iterator(); jobIterator.hasNext(); )
		{
			job = (Job) jobIterator.next();
			project = job.getProject();
			
			if ( project != null )
			{
			   //check activity state of project
			   if (
			         (projectActivityStates != null) 
			               && (! projectActivityStates.isEmpty())
			               && ( (! projectActivityStates.contains(project.getActive())) && (! projectActivityStates.contains(new Value(project.getActive()))) ) 
			         )
			   {
			       continue;
			   }
			    
			   
			   // bei externalOnly nur extern-Projekte mit offenem Job
			   if ( !externalOnly || ( project.getExternal() && !job.isClosed() ) )
			   {
				   match = true;
				   
				   // wenn eine Projektangabe im Workflow vorhanden ist, nur für dieses Projekt auflisten
				   if ( J.notNull(contextProjectValue) )
				   {
					   // The project is wrapped as a document link Value so it can be compared
					   // with the persisted context value.
					   jobProjectValue = new Value( new DocumentLink( ((DocumentBasedEntity)project).getDocument() ) );
        	
					   match = J.equal(jobProjectValue, contextProjectValue); 
				   }
				   
				   if (match)
				   {
					   // Projekt in die Hashtable stecken
				       if (topOnly)
				       {
						   // Several jobs can map to one project or one top project. The map key
						   // removes duplicates, so each project gets one group.
						   result.put(project.getTopProject(), null);
				       }
				       else
				       {
				           result.put(project, null);
				       }
					   
				   } // END if(match)
			   } // END if()	
			} // END if( project != null )
		} // END for
		
		// Alle Projekte durchlaufen
		for ( Iterator projectIterator = result.keySet().iterator(); projectIterator.hasNext(); )
		{
		   project = (Project) projectIterator.next();
		   
		   // Every value is still null from the job loop. The group is made here, and the map's
		   // value is replaced for an existing key, which is legal during keySet iteration.
		   SimpleWorkflowUserGroup projectManagers = (SimpleWorkflowUserGroup) result.get(project);
		   if ( projectManagers == null )
		   {
		       LocalizedString description = new LocalizedString("Document", "ProjectTeam");
		       description.append( new LocalizedString(null, project.getCaption(false)) );

		       // The group id is "p" plus the project id. With topOnly the top project is used, so
		       // the id is the top project's id.
		       projectManagers = new SimpleWorkflowUserGroup("p" + project.getId(), description);	
			   ((Map) result).put(project, projectManagers);
		   }
		   
		   fetchMembers(projectMember.getClientId(), project, projectManagers, directoryService, getManagers, getTeam, null, resolveDeep);
		} // END for()
		
		return result;
	} // END getMembersByProject()
	
	
	
	public static Map<Project, Voter> getMembersByProjectActiveJobs(
			User projectMember, 
			Collection projectActivityStates,
			boolean getManagers, 
			boolean getTeam,
			MetaGroup.Type metaGroup,  
			boolean resolveDeep, 
			Date start, 
			Date end,
			DirectoryService directoryService, 
			Application application)
	{
		// Listet alle Projekte und den Projektteams, bei denen ich involviert bin
		Document employeeDocument = directoryService.remapUser(projectMember);
		employeeDocument.setApplication(application);
		Employee employee = (Employee) DocumentEntityFactory.create(employeeDocument);
		
		boolean activeExternalJobs = false;
		// The two external meta groups keep only jobs flagged external.
		if ( (metaGroup == MetaGroup.Type.ProjectManagersActiveExternalJobs) || (metaGroup == MetaGroup.Type.ProjectManagersActiveExternalJobsWithTimes) )
		{
			activeExternalJobs = true;
		}
		
		boolean withTimesOnly = false;
		// The two "WithTimes" meta groups decide relevance only by booked time in [start, end].
		// Planned dates are then ignored.
		if ( (metaGroup == MetaGroup.Type.ProjectManagersActiveJobsWithTimes) || (metaGroup == MetaGroup.Type.ProjectManagersActiveExternalJobsWithTimes) )
		{
			withTimesOnly = true;
		}
		
		Set jobs = employee.getJobs();
		Job job;
		Project project;
		Map<Project, Voter> result = new HashMap();
		
		// Alle Jobs durchlaufen
		for ( Iterator jobIterator = jobs.iterator(); jobIterator.hasNext(); )
		{
			boolean jobIsRelevant = false;
			job = (Job) jobIterator.next();
			
			// die Relevanz des Jobs (in Hinsicht auf den Zeitraum) komplett über Zeiterfassung abwickeln
			if ( !withTimesOnly )
			{
			    // With no range at all, every job counts.
			    if (start == null && end == null)
			    {
			        jobIsRelevant = true;
			    }
			    else
			    {
			        Date jobIntervalStart = null;
			        Date jobIntervalEnd = null;
			        
			        Date closedDate = job.getClosed();
                    Date plannedStart = job.getBeginDatePlanning();
                    Date plannedEnd = job.getEndDatePlanning();
			        
			        // Ende eines Jobs:
                    // entweder Closed
                    // oder ein vom Modus vergebenes "max(Planed Date, last Date)"
                    if (closedDate != null)
                    {
                        jobIntervalEnd = closedDate;
                    }
                    else
                    {
                        Date lastTracking = job.findLastTracking();
                        if (lastTracking == null)
                        {
                            // With no tracking, the planned end is used, which may itself be null.
                            jobIntervalEnd = plannedEnd;
                        }
                        else if (plannedEnd == null || plannedEnd.compareTo(lastTracking) < 0)
                        {
                            jobIntervalEnd = lastTracking;
                        }
                        else
                        {
                            jobIntervalEnd = plannedEnd;
                        }
                    }
                    
                    //Start eines Jobs:
                    //entweder Planed Date
                    //oder der erste Timetrack 
                    Date firstTimeTracking = job.findFirstTracking();
                    if (firstTimeTracking == null)
                    {
                        jobIntervalStart = plannedStart;
                    }
                    else if (plannedStart == null || firstTimeTracking.compareTo(plannedStart) < 0)
                    {
                        jobIntervalStart = firstTimeTracking;
                    }
                    else
                    {
                        jobIntervalStart = plannedStart;
                    }
                    
                    if (start == null)
                    {
                        //nur ende
                        // der Jobbeginn muss vor dem Ende liegen
                        if (jobIntervalStart == null || jobIntervalStart.compareTo(end) < 0)
                        {
                            jobIsRelevant = true;
                        }
                    }
                    else if (end == null)
                    {
                        //nur Start
                        // das Jobende muss nach dem Start liegen
                        if (jobIntervalEnd == null || start.compareTo(jobIntervalEnd) < 0)
                        {
                            jobIsRelevant = true;
                        }
                    }
                    else
                    {
                        TimePeriod workflowPeriod = new TimePeriod(start, end);
                        TimePeriod jobPeriod = new TimePeriod(jobIntervalStart, jobIntervalEnd);
                        
                        if (workflowPeriod.overlaps(jobPeriod))
                        {
                            jobIsRelevant = true;
                        }
                    }
                    
			    }
				
			}
			else
			{
			   
			    //Relevanz des Jobs nur über Zeiterfassungsstunden entscheiden
    			if ( (start != null) && (end != null) )
    			{
		           Query query = new Query();
		           query.setDocumentType( DocumentType.TIME_BIT );
		           query.setAccessControl(false);
		           query.add( Query.exp("Job", "=", new Value(job.getDocument().createDocumentLink())) );
		           // Bookings of zero hours do not make a job relevant.
		           query.add( Query.exp("Time", "!=", new Value((double)0)) );
		                      
		           //add this time range condition only, if there really is a range
		           query.add( Query.exp("Date", ">=", new Value(start)) );
		                
		           query.add( Query.exp("Date", "<=", new Value(end)) );
		           
		           // Fields "Job", "Time" and "Date" must match the TIME_BIT document fields. Only
		           // the count is used.
		           query.setSpecialProperty( "SQL_FieldRequired_1", new Value("Job") );
		                
		           CollectionDocument tts = application.performQuery(query);
		           if ( tts.getDocumentCount() > 0 )
		           {
		               jobIsRelevant = true;
		           }
    			}
			} // END if()
			
			// ab hier ist die Relevanz des Jobs (in Hinsicht auf Zeitraum) abgehandelt
			if ( jobIsRelevant && 
			        ( job.getProject() != null
			          && 
			          ( 
			          (projectActivityStates == null || projectActivityStates.size() < 1)  
			              || (projectActivityStates.contains(job.getProject().getActive()) 
            			      || (projectActivityStates.contains( new Value(job.getProject().getActive() ) ) ) )
		          )
                )
			   )
			{
				// In the external modes, the job's own external flag is checked, not the
				// project's.
				if ( activeExternalJobs )
				{
					if ( job.getExternal() )
					{
						result.put(job.getProject(), null);
					} // END if()
				}
				else
				{
					result.put(job.getProject(), null);
				} // END if()				
			} // END if()
			
		} // END for()
		
		// Alle(s) Projekte(s) durchlaufen
		for ( Iterator projectIterator = result.keySet().iterator(); projectIterator.hasNext(); )
		{
			project = (Project) projectIterator.next();
			
			SimpleWorkflowUserGroup projectManagers = (SimpleWorkflowUserGroup) result.get(project);
			   if ( projectManagers == null )
			   {
			       LocalizedString description = new LocalizedString("Document", "ProjectTeam");
                   description.append( new LocalizedString(null, project.getCaption(false)) );

			       projectManagers = new SimpleWorkflowUserGroup("p" + project.getId(), description);	
		           ((Map) result).put(project, projectManagers);
			   }
			
			// Für alle Mitarbeiter eines Projektes die zugehörigen WorkflowUsers in die Kollektion stecken.
			fetchMembers(projectMember.getClientId(), project, projectManagers, directoryService, getManagers, getTeam, metaGroup, resolveDeep);
			
		} // END for()
		
		return result;
	} // END getMembersByProjectActiveJobs()
	
	
	
	/**
	 * Adds users to members; nothing is removed. A user reached twice through resolveDeep is added
	 * once per level; members' duplicate handling decides the result.
	 */
	public static void fetchMembers(
	        String clientId, 
	        Project project, 
	        SimpleWorkflowUserGroup members, 
	        DirectoryService directoryService, 
	        boolean getManagers, 
	        boolean getTeam, 
	        MetaGroup.Type metaGroup, 
	        boolean resolveDeep)
	{
	    if ( getManagers )
	    {
	    	// No meta group or RelatedProjectManagers uses the project manager list. Every other
	    	// meta group goes through the project document fields below.
	    	if ( (metaGroup == null) ||
	    		 (metaGroup == MetaGroup.Type.RelatedProjectManagers) )
	    	{
	    		EntityList employees = project.getProjectManagers();
		        EmployeeDocument employee;
		        for (int i = 0; i < employees.size(); i++)
		        {
		            employee = (EmployeeDocument) employees.getEntity(i);
		            User user = directoryService.getUser(clientId, employee);
		            members.add( new BsmWorkflowUser(user) );
		        } // END for()
	    	} 
            else
            {
            	// The cast assumes the Project is a ProjectDocument.
            	Document projectDoc = ((ProjectDocument) project).getDocument();
            	
            	if ( metaGroup == MetaGroup.Type.ProjectPartner)
            	{
	        		// Versuche das Projektpartner-Feld zu bekommen
            		if ( (projectDoc != null) && (projectDoc.hasValue("ProjectPartner")) )
            		{
            			try {
							Document partner = projectDoc.followLink("ProjectPartner", false);
						
							if ( partner != null )
							{
								User user = directoryService.getUser(clientId, partner);
								members.add(new BsmWorkflowUser(user));
							}
            			}
            			catch ( Exception ex )
            			{
            				// A broken partner link is logged. No fallback to the managers is made
            				// here.
            				projectDoc.getApplication().log(ex);
            			}
            		} // END if()	            			
	        	
            	}
            	else
            	{
	        		// Versuche zuerst das Projektverantwortlichen-Feld zu bekommen
            		if ( (projectDoc != null) && (projectDoc.hasValue("ProjectResponsible")) )
            		{
            			try {
							// If the responsible field is set but the link fails or is empty,
							// nobody is added; the manager list fallback applies only when the
							// field has no value.
							Document responsible = projectDoc.followLink("ProjectResponsible", false);
						
							if ( responsible != null )
							{
								User user = directoryService.getUser(clientId, responsible);
								members.add(new BsmWorkflowUser(user));
							}
            			}
            			catch ( Exception ex )
            			{
            				projectDoc.getApplication().log(ex);
            			}
            		}
	        		else
	        		{
	        			// Fallback, falls das "Verantwortlich"-Feld nicht gefüllt ist
	        			EntityList employees = project.getProjectManagers();
			            EmployeeDocument employee;
			            for (int i = 0; i < employees.size(); i++)
			            {
			                employee = (EmployeeDocument) employees.getEntity(i);
			                User user = directoryService.getUser(clientId, employee);
			                members.add( new BsmWorkflowUser(user) );
			            } // END for()
	        		} // END if()	            			

            	} // END if()
            	
            } // END if()
	    } // END if()
	    
	    if ( getTeam )
	    {
	        // This meta group takes the employees of open jobs across findAllJobs, instead of the
	        // stored team list.
	        if ( metaGroup == MetaGroup.Type.RelatedProjectTeamActiveJobs )
	        {
	        	EntityList<Job> jobs = project.findAllJobs();
	        	for (Job job : jobs) {
	        		if (job.isClosed()) {
	        			continue;
	        		}
	        		
	        		EmployeeDocument employee = (EmployeeDocument) job.getEmployee();
	                User user = directoryService.getUser(clientId, employee);
	                members.add(new BsmWorkflowUser(user));
	        	}
	        } else {
		        EntityList employees = project.getProjectTeam();
		        EmployeeDocument employee;
		        for (int i = 0; i < employees.size(); i++)
		        {
		            employee = (EmployeeDocument) employees.getEntity(i);
		            User user = directoryService.getUser(clientId, employee);
		            members.add( new BsmWorkflowUser(user) );
		        } // END for()
	        }
	    } // END if()
	    
	    if ( resolveDeep )
	    {
            // Recursion walks parent projects until one has no parent. A cycle in parents would
            // not end.
            Project parentProject = project.getParentProject();
	        if ( parentProject != null )
	        {
	            fetchMembers(clientId, parentProject, members, directoryService, getManagers, getTeam, metaGroup, resolveDeep);
	        } // END if()
	    } // END if()
	
	} // END fetchMembers()

	/*
	 * Versieht die Liste der Mitglieder ("members") mit den Usern der Unit-Manager aller Mitarbeiter mit offenen Jobs im Projekt.
	 */
	public static void fetchUnitMembers(
			String clientId, 
			Project project, 
			Application application, 
	        SimpleWorkflowUserGroup members, 
	        DirectoryService directoryService, 
	        boolean getManagers, 
	        boolean getTeam, 
	        MetaGroup.Type metaGroup, 
	        boolean resolveDeep)
	{
		// Collecting into a CollectionDocument first gathers the leaders, and users are made only
		// after the walk. getManagers, getTeam and metaGroup are not read here.
		CollectionDocument unitLeaderEmployees = new CollectionDocument(application);
		
	    if ( project != null )
	    {
	    	EntityList<Job> allJobs = new EntityListImpl<Job>();
	    	// resolveDeep widens the jobs to findAllJobs and also walks each unit's parent chain.
	    	if ( resolveDeep )
	    	{
	    		allJobs = project.findAllJobs();
	    	}
	    	else
	    	{
	    		allJobs = project.getJobs();	    		
	    	}
	    	
	    	
	    	for ( Job job : allJobs )
	    	{
	    	    if (job.isClosed()) {
	    	        continue; // only leaders of active jobs 
	    	    }
	    		
	    		Employee employee = job.getEmployee();

    			if (employee != null)
    			{
    				EntityList<Unit> units = employee.getUnits();

	    			for ( Unit unit : units )
	    			{
	    			    Document ud = ((UnitDocument) unit).getDocument();
				    
	    				if ( ud != null )
					    {
	                    	de.norvovex.project.Unit unitUtil = new de.norvovex.project.Unit(ud);
	    	    			// liest passend aus Voters oder UnitManager 
            	   			unitLeaderEmployees.add(unitUtil.getManagers(false), false);

            	   			if (resolveDeep == true)
            	   			{
            	   			    // Climbs ParentUnit until it is null. A failed link is logged and
            	   			    // stops this unit's climb only.
            	   			    while (! ud.getValue("ParentUnit").isNull())
            	   			    {
			                    try
			                    {
			                        ud = ud.followLink("ParentUnit", false);
                                    unitUtil = new de.norvovex.project.Unit(ud);
                                    // liest passend aus Voters oder UnitManager 
                                    unitLeaderEmployees.add(unitUtil.getManagers(false), false);
			                    }
			                    catch (Exception ex)
			                    {
			                        application.log(ex);
			                        break;
			                    }
            	   			    }
            	   			}

                    	}
	    			}
				}
	    	}
	    }

        for (int i = 0; i < unitLeaderEmployees.getDocumentCount(); i++)
        {
            Document employee = unitLeaderEmployees.getDocument(i);
            User user = directoryService.getUser(clientId, employee);
            members.add( new BsmWorkflowUser(user) );
        } // END for()
		
	    
	} //END fetchUnitMembers()
	
	
	
	// Returns the projects of all open jobs of user in time range as BSM documents
	public static CollectionDocument getProjectsOfEmployeeJobs(
		     User initiator, 
	         Application application, 
	         DirectoryService directoryService, 
	         Date start,
	         Date end, 
	         Collection projectActivityStates)
	{
		CollectionDocument projects = new CollectionDocument(application);

		Document employeeDocument = directoryService.remapUser(initiator);
		employeeDocument.setApplication(application);
		Employee employee = (Employee) DocumentEntityFactory.create(employeeDocument);
		
		Set jobs = employee.getJobs();
		Job job;

		Map<Project, Voter> result = new HashMap();
		
		// Alle Jobs durchlaufen
		for ( Iterator jobIterator = jobs.iterator(); jobIterator.hasNext(); )
		{
			boolean jobIsRelevant = false;
			job = (Job) jobIterator.next();

			if (job.getClosed() == null)
			{
				// Only open jobs whose planned dates overlap [start, end] count. Tracking dates
				// are not used here.
				TimePeriod workflowPeriod = new TimePeriod(start, end);
                TimePeriod jobPeriod = new TimePeriod(job.getBeginDatePlanning(), job.getEndDatePlanning());
                if (workflowPeriod.overlaps(jobPeriod))
                {
                    jobIsRelevant = true;
                }
			}

			if ( jobIsRelevant )
			{
				Project project = job.getProject(); 
				if (project != null && 
					       ( (projectActivityStates == null) 
						           || projectActivityStates.isEmpty() 
						           || (projectActivityStates.contains( project.getActive() ) 
						                   || (projectActivityStates.contains( new Value(project.getActive() ) ) ) ) )
					   )
				{
					Document projectDoc = ((ProjectDocument) project).getDocument();
					// Each project document is added once per matching job.
					projects.addDocument(projectDoc, (byte) 1);
				}
			}
		}
		
		return projects;
	} // End getProjectsOfEmployeeJobs()
	

	
} // ProjectMembers
