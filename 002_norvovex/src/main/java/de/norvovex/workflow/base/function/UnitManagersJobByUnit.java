/*
 * Builds, for each unit of a job's employee, a SimpleWorkflowUserGroup of that unit's managers to
 * serve as voters. A unit is left out when the acting employee would be its only manager. One
 * variant compares against an initiator User. The other compares against the calling workflow
 * user, and for units that caller manages alone it writes the job's time and period through
 * SetJobClearedTime instead of returning a group.
 */
package de.norvovex.workflow.base.function;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Unit;
import de.norvovex.pmkernel2.entities.impl.EmployeeImpl;
import de.norvovex.workflow.osworkflow.function.SetJobClearedTime;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/** Get the managers of the units of a job's employee, grouped by unit.
 */
public class UnitManagersJobByUnit
{
	/**
	 * Units come from the job's employee, while managers are resolved as users in the initiator's
	 * client. A unit is dropped only when the initiator is among its managers and is the only one.
	 * For example, managers {A} with initiator A give no entry, while {A, B} with initiator A keep
	 * the unit with both A and B as voters.
	 */
	public static Map<Unit, Voter> getUnitManagersJobByUnit(Job job, DirectoryService directoryService, User initiator ) throws WorkflowException
	{		
		Map<Unit, Voter> result = new HashMap<Unit, Voter>();
		
		
		try 
		{
			
			
			Collection units = job.getEmployee().getUnit();
			
			Iterator unitIterator = units.iterator();
			while ( unitIterator.hasNext() )
			{
				
				
				Unit unit = ( Unit )unitIterator.next();
				Collection uM = unit.getUnitManagers();
				// The group is keyed by unit id and captioned with the unit caption as an
				// unlocalized string.
				SimpleWorkflowUserGroup workflowUserGroup 
	                = new SimpleWorkflowUserGroup( 
	                        unit.getId(), 
	                        new HashSet(), 
	                        new LocalizedString( (String)null, unit.getCaption(true) ) );
				
				Iterator m = uM.iterator();
				while ( m.hasNext() )
				{
					Employee manager  = ( Employee ) m.next();
					User u1 = directoryService.getUser( initiator.getClientId(), manager );
					workflowUserGroup.add( new BsmWorkflowUser( u1 ) );		
				}
				
				// The initiator is wrapped as an EmployeeImpl from its remapped document so it can
				// be passed to contains on the manager collection.
				Employee currentEmployee = (Employee) new EmployeeImpl( null , directoryService.remapUser( initiator ) );	
				
				if ( !uM.contains( currentEmployee ))
				
				{
					result.put(unit, workflowUserGroup );		
				}
				else if (uM.size()>1 )
				{
					result.put(unit, workflowUserGroup );
				}	
				
			}
			
						
		}		
		catch (DatastoreException ex) 
		{
			// Datastore errors are logged and passed on as a workflow error.
			BsmLogger.logger.error( ex.getMessage(), ex );
			throw new WorkflowException( ex );
		}
		
		return result;
		
	}
		
	/**
	 * Same grouping as the other overload, but the acting employee comes from workflowUser. Its
	 * document gets the application set and is turned into an Employee by the PMEntityRealm
	 * component. The time, begin and end arguments are used only for units the caller manages
	 * alone.
	 */
	public static Map getUnitManagersJobByUnit( Application application, WorkflowUser workflowUser, Job job, Double time, DateTime begin, DateTime end, DirectoryService directoryService ) throws WorkflowException {
			
		Map <Unit, Voter> result = new HashMap <Unit, Voter>();		
		
		try 
		{		
			
			PMEntityRealm entityRealm = application.getComponentOfType( PMEntityRealm.class );
						
			// Load the current employee document
	        User user = ( User )workflowUser.getRealUser();
	        Document employeeDocument = directoryService.remapUser( user );
	        employeeDocument.setApplication( application );
			Employee employee = (Employee) entityRealm.create( employeeDocument );			
	        
						
			Collection units = job.getEmployee().getUnit();
			
			Iterator unitIterator = units.iterator();
			while ( unitIterator.hasNext() )
			{		
				
				Unit unit = ( Unit )unitIterator.next();		
				// uM is used only for the contains and size checks; the group itself is filled
				// from a second getUnitManagers call.
				Collection uM = unit.getUnitManagers();
				
				SimpleWorkflowUserGroup workflowUserGroup 
	                = new SimpleWorkflowUserGroup( 
	                        unit.getId(), 
	                        new HashSet(), 
	                        new LocalizedString( (String)null, unit.getCaption(true) ) );
				
				Iterator m = unit.getUnitManagers().iterator();
				while ( m.hasNext() )
				{
					Employee manager  = ( Employee ) m.next();
					User u1 = directoryService.getUser( user.getClientId(), manager );
					workflowUserGroup.add( new BsmWorkflowUser( u1 ) );		
				}				
				
				
				// Units not managed by the caller, or managed by the caller together with others,
				// get their group returned as a voter.
				if ( !uM.contains( employee ) )
				{					
					result.put( unit, workflowUserGroup );
				}				
				else if(uM.size()>1){					
					result.put(unit, workflowUserGroup );					
				}
				else
				{					
					// the calling employee is the only unit manager: store the job data directly
					Document jobDoc = null;
 		            // Builds a link of type Job in "Default" from the job id, with access control
 		            // disabled on the link before loading.
 		            DocumentLink jobLink = new DocumentLink(
 		                "Default", "Job", new Value(job.getId()) );
 		            jobLink.setAccessControl( false );
 		            // An AccessException is ignored and a DatastoreException only logged; in both
 		            // cases jobDoc stays null when passed to setJobData.
 		            try {
 		                jobDoc = application.getDocument( jobLink );
 		            }
 		            catch ( AccessException e ) {
 		            }
 		            catch ( DatastoreException e ) {
 		                application.log( e );
 		            }
 		            SetJobClearedTime.setJobData( jobDoc, time, begin, end );
				}
			}			
				
		 }		
		 catch (DatastoreException ex) 
		 {
			 // A datastore error stops the loop and is passed on as a workflow error.
			 application.log( ex );
			 throw new WorkflowException( ex );
		 }
		
		// The map holds only units whose managers must vote; an employee with no units, or only
		// solely caller-managed units, gives an empty map.
		return result;		
	}	
}
