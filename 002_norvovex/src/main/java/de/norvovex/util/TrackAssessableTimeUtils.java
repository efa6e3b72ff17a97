/*
 * Rebalances the AssessableTime of a job's time bits toward a target total, then carries the
 * change up to the jobs and their project trees. updateSum either scales the bits down in
 * proportion or spreads an increase evenly. An increase can be capped at the job's commissioned
 * time, and the bit at the last index absorbs the rounding remainder. updateSum collects the jobs
 * of the bits it saves and hands that set to updateJobs, which recomputes derived job fields with
 * datastore actions switched off. updateJobs then calls setModificationDate for each affected
 * project, which writes the earliest date found by getEarliestModDate and walks up the parents.
 * When given checked jobs, updateJobs passes their projects to setProjectCheckDate, which stamps
 * today's date and mails a configured group.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TrackAssessableTimeUtils {

	/**
	 * Brings the AssessableTime of the bits in tts from a total of assessableTimeOld to
	 * assessableTimeJobSum, saving each changed bit and then refreshing their jobs. The start
	 * parameter is not read, and end is overwritten with each bit's Date. A bit that raises
	 * AccessException is skipped in every pass.
	 */
	public static void updateSum( Application application, DocumentLink jobLink, 
			double assessableTimeJobSum, double assessableTimeOld, DateTime start, 
			DateTime end, ValueList tts )
		throws DatastoreException, ApplicationException {
		
		Projectile projectile = application.
			getComponentOfType( Projectile.class );
		// Values are rounded to three decimals, or to two when industrial minutes are in use.
		int roundingPrecision = 3; 
		boolean useIndustrialMinutes = projectile.getSettings().getUseIndustrialMinutes();
		if( useIndustrialMinutes ) {
			roundingPrecision = 2;
		}
		// With a BookedTime field on the time bit template, negative targets and negative bit
		// values are kept; otherwise both are clamped at zero.
		boolean useBookedTime = false;
		DocumentTemplate timeBitTemplate = application.getTemplate( DocumentType.TIME_BIT );
		if( timeBitTemplate.hasValue( "BookedTime" ) ) {
			useBookedTime = true;
		}
		Set< DocumentLink > changedJobs = new HashSet< DocumentLink >();
		if( !useBookedTime && ( assessableTimeJobSum < 0 ) ) {
			assessableTimeJobSum = 0;
		}
		double modifier = assessableTimeJobSum - assessableTimeOld;
		double assessableTimeJobSumMax = assessableTimeJobSum;
		// counter stays 0 after the proportional reduction, so the correction pass then applies
		// its residual to each bit undivided. After an increase, counter holds the bit count used
		// to split the difference evenly.
		int counter = 0;
		if( modifier < 0 ) {
			// reduce each time bit in proportion to its share of the old sum
			for( int i = 0; i < tts.size(); i++ ) {
				try {
					DocumentLink ttLink = tts.get( i ).documentLinkValue();
					Document timeTracking = application.getDocument( ttLink, false );
					double assTime = timeTracking.doubleValue( "AssessableTime" );
					if( ( assTime > 0 ) || useBookedTime ) {
						// Weight is this bit's share of the old sum. Example: old 4, bit 1, target
						// 2: modifier -2, weight 0.25, new value 0.5. If assessableTimeOld is 0
						// the weight is 0 and the bit is left to the redistribution below.
						double weight = ( assessableTimeOld != 0 ) ? assTime / assessableTimeOld : 0;
						double reductTime = assTime + ( modifier * weight );
						timeTracking.setValue( "AssessableTime", 
							Value.round( reductTime, roundingPrecision ) );
						timeTracking.save( true );
						changedJobs.add( timeTracking.documentLinkValue( "Job" ) );
					}
				}
				catch( AccessException ex ) {
					// ignore 
				}
			}
		}
		else {
			counter += tts.size();
		}
		// The first pass can leave the total off target through rounding or skipped bits, so the
		// actual sum is recomputed over every readable bit.
		double assessableTimeNow = 0;
		for( int i = 0; i < tts.size(); i++ ) {
			try {
				DocumentLink ttLink = tts.get( i ).documentLinkValue();
				Document timeTracking = application.getDocument( ttLink, false );
				assessableTimeNow += timeTracking.doubleValue( "AssessableTime" );
			}
			catch( AccessException ex ) {
				// ignore
			}
		}
		DateTime latestTTDate = null;
		if( assessableTimeNow != assessableTimeJobSum ) {
			modifier = assessableTimeJobSum - assessableTimeNow;
			if( modifier > 0 ) {
				Document job = null;
				try {
					job = application.load( jobLink );
				}
				catch( DataNotFoundException e ) {
					application.log( e );
				}
				// With LimitCommissionedEffort set, an increase may not push the job's total past
				// TimeCommissioned. Example: commissioned 10, all bits of the job summing 9,
				// modifier 3. The sum becomes 12, so diff = 3 - 2 = 1, only 1 is added, and
				// assessableTimeJobSumMax becomes now + 1. If the job cannot be loaded, the error
				// is logged and no cap applies.
				if( ( job != null ) && job.hasValue( "TimeCommissioned" ) &&
					job.hasValue( "LimitCommissionedEffort" ) && 
					job.booleanValue( "LimitCommissionedEffort" ) ) { 
					double assessableTimeSum = 0;
					// Selects the job's other time bits. Each listed bit's Id is excluded because
					// its AssessableTime is added directly, so no bit is counted twice.
					Query query = Query.create( false, DocumentType.TIME_BIT );
					query.add( Query.exp( "Job", "=", new Value( jobLink ) ) );
					SQLDatastore.earlyLoad( query, "AssessableTime" );
					for( Value v : tts ) {
						Document tt = application.load( v.documentLinkValue() );
						query.add( Query.exp( "Id", "!=", tt.getValue( "Id" ) ) );
						assessableTimeSum += tt.doubleValue( "AssessableTime" );
					}
					CollectionDocument otherTimeBits = application.performQuery( query );
					for( Document timeBit : otherTimeBits ) {
						assessableTimeSum += timeBit.doubleValue( "AssessableTime" );
					}
					Value timeCommissionedV = job.getValueForView(
						job.getIndex( "TimeCommissioned" ) );
					if( J.notNull( timeCommissionedV ) ) {
						double timeCommissioned = timeCommissionedV.doubleValue();
						assessableTimeSum += modifier;
						if( assessableTimeSum > timeCommissioned ) {
							double diff = modifier - ( assessableTimeSum - timeCommissioned );
							if( diff < 0 ) {
								diff = 0;
							}
							modifier = diff;
						}
						// Without a cap, assessableTimeJobSumMax keeps the target, so the last bit
						// receives the exact remainder.
						assessableTimeJobSumMax = assessableTimeNow + modifier;
					}
				}
			}
			// Example: target 6 and now 3 over three bits of 1 each, so modifier is 3 and counter
			// is 3, giving 1 per bit. The first two bits become 2 each (distributedTime 4), and
			// the last becomes 6 - 4 = 2.
			if( counter > 0 ) {
				modifier = modifier / counter;
			}
			double distributedTime = 0;
			for( int i = 0; i < tts.size(); i++ ) {
				try {
					DocumentLink ttLink = tts.get( i ).documentLinkValue();
					Document timeTracking = application.getDocument( ttLink, false );
					// The latest Date among the bits becomes the jobs' ModificationDate in
					// updateJobs. It stays null when the totals already matched.
					end = timeTracking.dateValue( "Date" );
					if( latestTTDate == null ) {
						latestTTDate = new DateTime( end );
					}
					else if( latestTTDate.compare( end ) < 0 ) {
						latestTTDate = new DateTime( end );
					}
					if( modifier < 0 ) {
						// Only bits whose value exceeds the negative modifier are changed. Each
						// earlier bit adds its rounded new value to distributedTime, and the bit
						// at the last index takes assessableTimeJobSum minus that total, so the
						// stored values add up to the target.
						if( timeTracking.doubleValue( "AssessableTime" ) > modifier ) {
							double updateTime = timeTracking.doubleValue( "AssessableTime" ) + modifier;
							if( i < ( tts.size() - 1 ) ) {
								distributedTime += Value.round( updateTime, roundingPrecision );
							}
							else {
								if( distributedTime >= 0 ) {
									updateTime = assessableTimeJobSum - distributedTime;
								}
								else {
									updateTime = assessableTimeJobSum - distributedTime;
								}
							}
							// Without BookedTime, a result at or below zero is stored as 0.0.
							if( ( updateTime > 0 ) || useBookedTime ) {
								timeTracking.setValue( "AssessableTime", 
										Value.round( updateTime, roundingPrecision ) );
							}
							else {
								timeTracking.setValue( "AssessableTime", 0.0 );
							}
							timeTracking.save( true );
							changedJobs.add( timeTracking.documentLinkValue( "Job" ) );
						}
					}
					else if( modifier > 0 ) {						
						double updateTime = timeTracking.doubleValue( "AssessableTime" ) + modifier;
						if( i < ( tts.size() - 1 ) ) {
							distributedTime += Value.round( updateTime, roundingPrecision );
						}
						else {
							// The last bit takes the possibly capped total minus what the other
							// bits received, which absorbs their rounding error.
							updateTime = assessableTimeJobSumMax - distributedTime;
						}
						if( ( updateTime > 0 ) || useBookedTime ) {
							timeTracking.setValue( "AssessableTime", 
								Value.round( updateTime, roundingPrecision ) );
						}
						else {
							timeTracking.setValue( "AssessableTime", 0.0 );
						}
						timeTracking.save( true );
						changedJobs.add( timeTracking.documentLinkValue( "Job" ) );
					}
				}
				catch( AccessException ex ) {
					// ignore
				}
			}
		}
		// checkedJobs is null here, so only job fields and project modification dates are
		// refreshed, never the project check date.
		updateJobs( application, changedJobs, null, latestTTDate, true );
	}
	
	/**
	 * Both sets hold DocumentLinks. Each job's failures are logged or ignored on their own, so one
	 * unreadable job does not stop the rest. After the changed jobs, the projects of checkedJobs
	 * are collected when that set is non-null, and their check date is stamped only if
	 * updateProject is true.
	 */
	public static void updateJobs( Application application, Set changedJobs, 
		Set checkedJobs, DateTime latestTTDate, boolean updateProject ) {
		
		Set< Document > alteredProjects = new HashSet< Document >();
		Iterator i = changedJobs.iterator();
		while( i.hasNext() ) {
			DocumentLink jobLink = ( DocumentLink ) i.next();
			Document jobDoc = null;
			// Access control is switched off on the link so the job loads regardless of the
			// current user's rights.
			jobLink.setAccessControl( false );
			try {
				jobDoc = application.getDocument( jobLink );
			}
			catch( AccessException ex ) {
				// ignore
			}
			catch( DatastoreException ex ) {
				application.log( ex );
			}
			if( jobDoc != null ) {
				try {
					Job.updateWorkflowInformation( jobDoc );
				}
				catch( ApplicationException ex ) {
					application.log( ex );
				}
				catch( DatastoreException ex ) {
					application.log( ex );
				}
				// Only jobs whose documents carry all four fields are recalculated; other jobs
				// only get the workflow updates.
				if( jobDoc.hasValue( "ModifiedTime" ) && jobDoc.hasValue( "ActualTimeRest" ) &&
					jobDoc.hasValue( "ExternalPriceCache" ) && jobDoc.hasValue( "ModificationDate" ) ) {
					// Actions stay off while the fields are written and saved. Both checked
					// exceptions are caught inside, so the re-enable after the try block is still
					// reached when the save fails.
					jobDoc.getDatastore().activateActions( false );
					jobDoc.setValue( "ActualTimeRest", new Value( 0 ) );
					jobDoc.setValue( "ActualCostRest", new Value( 0 ) );
					if( latestTTDate != null ) {
						jobDoc.setValue( "ModificationDate" , new Value( latestTTDate ) );
					} 
					double actualTimeEmployee = jobDoc.doubleValue( "ActualTime" );
					double assessableTime = jobDoc.doubleValue( "AssessableTime" );
					// Example: AssessableTime 5 and ActualTime 3 give ModifiedTime 2; with prices
					// 80 and 20, ModifiedCost becomes 200. ModifiedCost is left as it was if
					// either price is null.
					double modifiedTime = assessableTime - actualTimeEmployee;
					jobDoc.setValue( "ModifiedTime", new Value( modifiedTime ) );
					if( !jobDoc.getValue( "ExternalPriceCache" ).isNull() && 
						!jobDoc.getValue( "ExternalPriceResourceCache" ).isNull() ) {
						double externalPrice = jobDoc.doubleValue( "ExternalPriceCache" );
						double externalPriceResource = jobDoc.doubleValue( "ExternalPriceResourceCache" );
						double modifiedCost = modifiedTime * ( externalPrice + externalPriceResource );
						jobDoc.setValue( "ModifiedCost", new Value( modifiedCost ) );
					}
					try {
						jobDoc.save( true );
						Job jobUtil = new Job( jobDoc );
						Document projectDoc = jobUtil.getProject( false );
						// Projects are gathered in a set so each one is updated once, even when
						// several jobs share it.
						if( ( projectDoc != null ) && ( !alteredProjects.contains( projectDoc ) ) ) {
							alteredProjects.add( projectDoc );
						}
					}
					catch( ApplicationException ex ) {
						application.log( ex );
					}
					catch( DatastoreException ex ) {
						application.log( ex );
					}
					jobDoc.getDatastore().activateActions( true );
				}
				try {
					Job.updateWorkflowInformation( jobDoc );
				}
				catch( ApplicationException ex ) {
					application.log( ex );
				}
				catch( DatastoreException ex ) {
					application.log( ex );
				}
			}
		}
		// Projects are updated only after every job is saved, so each earliest date reflects all
		// the new job dates.
		Iterator it = alteredProjects.iterator();
		while( it.hasNext() ) {
			Document project = ( Document ) it.next();
			setModificationDate( application, project );
		}
		if( checkedJobs != null ){
			Set< Document > checkedProjects = new HashSet< Document >();
			Iterator i1 = checkedJobs.iterator();
			while( i1.hasNext() ) {
				DocumentLink jobLink = ( DocumentLink ) i1.next();
				Document jobDoc = null;
				jobLink.setAccessControl( false );
				try {
					jobDoc = application.getDocument( jobLink );
				}
				catch( AccessException ex ) {
					// ignore
				}
				catch( DatastoreException ex ) {
					application.log( ex );
				}
				if( jobDoc != null ) {
					Job jobUtil = new Job( jobDoc );
					Document projectDoc = jobUtil.getProject( false );
					if( ( projectDoc != null ) && ( !checkedProjects.contains( projectDoc ) ) ) {
						checkedProjects.add( projectDoc );
					}
				}
			}
			if( updateProject ) { 
				setProjectCheckDate( application, checkedProjects );
			}
		}	
	}
	
	/**
	 * Sets the project's ModificationDate to the earliest one among its direct jobs and
	 * subprojects, then repeats for its parent, so each ancestor is recomputed after its child has
	 * been saved. The walk stops at a project with no parent, or at one where no date is found;
	 * that project is left unchanged. A failed save is logged and the walk still continues upward.
	 */
	public static void setModificationDate( Application application, 
		Document project ) {
		
		DateTime earliestModDate = getEarliestModDate( project );
		if( earliestModDate != null ) {
			try {
				project.setValue( "ModificationDate", earliestModDate );
				project.save( true );
			}
			catch( ApplicationException ex ) {
				application.log( ex );
			}
			catch( DatastoreException ex ) {
				application.log( ex );
			}
			Project projectUtil = new Project( project );
			Document parentDoc = projectUtil.getParent( false );
			if( parentDoc != null ) {
				setModificationDate( application, parentDoc );
			}
		}
	}
	
	/**
	 * Each project with a CheckedAssessTime field gets today when the field is empty or earlier,
	 * so the date never moves backward. A changed project is saved and, if a group is configured
	 * in the settings, its members are mailed.
	 */
	public static void setProjectCheckDate( Application application, Set checkedProjects ) {
		
		Projectile projectile = application.
			getComponentOfType( Projectile.class );
		DateTime today = application.getLocalTime().now();
		today.setMidnight( false );
		Iterator it = checkedProjects.iterator();
		while( it.hasNext() ) {
			Document project = ( Document ) it.next();
			boolean projectChanged = false;
			if( project.hasValue( "CheckedAssessTime" ) ) {
				if( project.getValue( "CheckedAssessTime" ).isNull() ) {
					project.setValue( "CheckedAssessTime", today );
					projectChanged = true;
				}
				else {
					if( project.dateValue( "CheckedAssessTime" ).
						compare( today ) < 0 ) {
						project.setValue( "CheckedAssessTime", today );
						projectChanged = true;
					}
				}
				if( projectChanged ) {
					try {
						project.save( true );
						String sendToGroup = projectile.getSettings().
							getTimeCheckedSendInfoToGroup();
						if( sendToGroup != null ) {
							// The mail is created as a draft before its recipients are known. If
							// the group setting is not a valid link, it is never sent.
							PersistentMail mail = PersistentMail.createNew( 
								application, ( byte ) 1, "DRAFTS" ); 
							mail.setScheduled( application.getLocalTime().now() );
							String subject = new LocalizedString( "Application", 
								"Checking of time which can be billed" ).
								toString( application );
							// $0 is filled with the project's display name and $1 with today's
							// date string.
							String text = new LocalizedString( "Application",
								"Time has been checked and approved for $0 on $1",
								project.getDisplayName(), today.getDateString() ).
								toString( application );
							DocumentLink groupLink = null;
							try {
								groupLink = new DocumentLink( sendToGroup );
							}
							catch( MalformedDocumentLinkException ex ) {
								application.log( ex );
							}
							if( groupLink != null ) {
								DirectoryService directoryService = application.getComponentOfType( 
									DirectoryService.class );
								try {
									// The group link's first key is parsed as an integer group id
									// and looked up under the client id of the Projectile user.
									// Each member is mapped to an employee document, and members
									// without one are skipped. A DataNotFoundException is logged,
									// and the mail is still sent to the recipients added so far.
									String groupKey = Links.getFirstKey( application, groupLink );
									int roleId = new Value( groupKey ).intValue();
									AccessManager am = application.getAccessManager();
									String clientId =projectile.getUser().getClientId(); 
									Group group = am.getGroupById(clientId, 
										new Integer( roleId ) );
									Set< Integer > users = group.getUsers();
									Iterator< Integer > iteratorUsers = users.iterator();
									while( iteratorUsers.hasNext() ) {
										Integer id = iteratorUsers.next();
										User user = am.getUserById( clientId, id );
										Document emp = directoryService.remapUser( user );
										if( emp != null ) {
											mail.addRecipient( new EntityBasedInternalRecipient( 
												application.getClientId(),
												directoryService, 
												application.getAccessManager(), 
												emp.createDocumentLink() ) );
										}
									}
								}
								catch( DataNotFoundException ex ) {
									application.log( ex );
								}
								
								mail.setText( text );
								mail.setSubject( subject );
								mail.addReference( project.createDocumentLink() );
								
								MemoryLog log = new MemoryLog( application );
								BsmMailer internalMailServer = application.
									getComponentOfType( BsmMailer.class );
								// Send errors are collected in the MemoryLog and written to the
								// application log instead of being thrown.
								internalMailServer.send( mail, log );
								if( log.hasErrors() ) {
									application.log( log.toString( application ) );
								}
							}
						}
					}
					catch( ApplicationException ex ) {
						application.log( ex );
					}
					catch( DatastoreException ex ) {
						application.log( ex );
					}
				}
			}
		}
	}
	
	/**
	 * Returns the earliest non-null ModificationDate among the project's direct jobs and direct
	 * subprojects, or null when none has one. Deeper levels are not read.
	 */
	public static DateTime getEarliestModDate( Document project ) {
		
		DateTime earliestModDate = null;
		Project projectUtil = new Project( project );
		CollectionDocument jobs = projectUtil.getJobs( false, false );
		for( int j = 0; j < jobs.getDocumentCount(); j++ ) {
			Document jobDoc = jobs.getDocument( j );
			if( !jobDoc.getValue( "ModificationDate" ).isNull() ) {
				DateTime currentDate = jobDoc.dateTimeValue( "ModificationDate" );
				if( earliestModDate == null ) {
					earliestModDate = new DateTime( currentDate );
				}
				else {
					if( currentDate.compare( earliestModDate ) < 0 ) {
						earliestModDate = new DateTime( currentDate );
					}
				}
			}
		}
		CollectionDocument subs = projectUtil.getSubprojects( false, false );
		for( int p = 0; p < subs.getDocumentCount(); p++ ) {
			Document projectDoc = subs.getDocument( p );
			if( !projectDoc.getValue( "ModificationDate" ).isNull() ) {
				DateTime currentDate = projectDoc.dateTimeValue( "ModificationDate" );
				if( earliestModDate == null ) {
					earliestModDate = new DateTime( currentDate );
				}
				else {
					if( currentDate.compare( earliestModDate ) < 0 ) {
						earliestModDate = new DateTime( currentDate );
					}
				}
			}
		}
		return earliestModDate;
	}

}
