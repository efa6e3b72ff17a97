/*
 * Static helpers for time tracking. They turn a confirmation action and the configured period name
 * into a concrete time period, and they cap assessable times against a daily maximum or a job's
 * commissioned time. They also check a day's actual hours against up to three maxima, and look up
 * occupation, sub-occupation and customer lists for a job. Settings come from the Projectile
 * component and the TimeTracker config, and jobs are read by key through DocumentLinks with access
 * control switched off. The capping methods change periods or TimeBits in place, and
 * capCommissionedTimes also saves them. The lookup methods take an optional MemorySensitiveCache
 * owned by the caller and store their result in it even when that result is empty.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.Day;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeTrackerUtils {

    /**
     * Maps an (action, period name) pair to the NamedPeriod used for time tracker confirmation.
     * The static block fills it with six entries, and getNamedPeriod reads it.
     */
    static Map<SimpleCompoundKey, NamedPeriod> ttConfirmPeriod = 
        new HashMap<SimpleCompoundKey, NamedPeriod>();
    
    static {

        ttConfirmPeriod.put(new SimpleCompoundKey("LastCalendarMonth", "Weekly"), NamedPeriod.LAST_CALENDAR_WEEK);
        ttConfirmPeriod.put(new SimpleCompoundKey("LastCalendarMonth", "Monthly"), NamedPeriod.LAST_CALENDAR_MONTH);
        ttConfirmPeriod.put(new SimpleCompoundKey("LastCalendarMonth", "Quartal"), NamedPeriod.LAST_QUARTER);
        ttConfirmPeriod.put(new SimpleCompoundKey("ActualMonth", "Weekly"), NamedPeriod.THIS_WEEK);
        ttConfirmPeriod.put(new SimpleCompoundKey("ActualMonth", "Monthly"), NamedPeriod.THIS_MONTH);
        ttConfirmPeriod.put(new SimpleCompoundKey("ActualMonth", "Quartal"), NamedPeriod.THIS_QUARTER);
    }

    /**
     * Returns null when the action is null or the pair has no entry in ttConfirmPeriod. A null
     * period name falls back to Monthly, so ("ActualMonth", null) yields THIS_MONTH and
     * ("LastCalendarMonth", "Quartal") yields LAST_QUARTER.
     */
    public static NamedPeriod getNamedPeriod(
            String ttConfirmationAction, 
            String ttConfirmationPeriod ) {

        if ( ttConfirmationAction == null )
            return null;

        String ttConfirmPeriodName = ttConfirmationPeriod;
        if (ttConfirmPeriodName == null) {

            ttConfirmPeriodName = "Monthly";
        } /* if */

        return ttConfirmPeriod.get( new SimpleCompoundKey( ttConfirmationAction, ttConfirmPeriodName ) );
    }

    /**
     * Reads the confirmation period name from the Projectile settings and anchors the matching
     * named period at the application's current local time. Returns null when getNamedPeriod finds
     * no match, for example for a null or unknown action.
     */
    public static TimePeriod getTimePeriodForTTConfirmation( 
            String ttConfirmationAction, 
            Application application ) {

        TimePeriod period = null;

        Projectile projectile = application.getComponentOfType(Projectile.class);
        String ttConfirmPeriodName = projectile.getSettings().getTimeTrackerConfirmationPeriod();

        NamedPeriod namedPeriod = 
            getNamedPeriod(ttConfirmationAction, ttConfirmPeriodName);
        if ( namedPeriod != null ) {

            period = DateUtils.createPeriod( 
                    namedPeriod, application.getLocalTime().now() );
        } /* if */

        return period;
    }
    
    /**
     * Moves a monthly period so that it starts on a configured day of the month. The begin goes
     * back one month and then forward by shiftBy-1 days, and the end's day of month becomes
     * shiftBy-1. With Calendar-style field arithmetic, 1 March to 31 March with shiftBy 16 becomes
     * 16 February to 15 March. Returns null, not the input, whenever no shift applies.
     */
    public static TimePeriod shiftPeriod( TimePeriod period, Application application ) {
        TimePeriod result = null;
        Projectile projectile = application.getComponentOfType(Projectile.class);
        String periodName = projectile.getSettings().getTimeTrackerConfirmationPeriod();
        int shiftBy = projectile.getSettings().getTimeTrackerConfirmationPeriodBegin();
        // With shiftBy 1 the day offset would be zero, so only values above 1 combined with the
        // Monthly setting produce a result.
        if( shiftBy > 1 && periodName != null && periodName.equals( "Monthly" ) ) {
            DateTime begin = new DateTime( period.getStart() );
            DateTime end = new DateTime( period.getEnd() );
            begin.add( Calendar.MONTH, -1 );
            begin.add( Calendar.DATE, shiftBy-1 );
            // The end uses set, not add, so it keeps its own month and only its day changes.
            end.set( Calendar.DATE, shiftBy-1 );
            result = new TimePeriod( begin, end );
        }    
        return result;
    }

    /**
     * Clamps one assessable time to the configured maximum. A null input or an unset maximum
     * returns the input as is, and a value equal to the maximum is kept. For example, 9.5 with a
     * maximum of 8 returns a new Value of 8.
     */
    public static Value capTime( Value assessableTime, TimeTrackerBase base ) {
        if ( assessableTime != null ) {
            if ( base.getConfig().getNull_MaxAssessableTime() == false ) {

                double max = base.getConfig().getMaxAssessableTime();
                if ( max < assessableTime.doubleValue() ) {

                    assessableTime = new Value( max );
                }    
            }
        }
        return assessableTime;
    }

    /**
     * Checks one day's periods against up to three optional limits and returns false if any is
     * exceeded. Each exceeded limit adds its own error message for dayIndex, so one day can get
     * several messages. Only JOB periods that are not hours-only are counted, and each comparison
     * is strict, so a sum equal to a limit passes. For example, a limit of 10 with job periods of
     * 6 and 5 hours gives 11 and fails.
     */
    public static boolean actualTimeOK( TimeTrackerBase base, List<DependentTimePeriod> periods, Day day, int dayIndex ) {
        
        boolean savingOk = true;
        Application application = base.getApplication();
    	
    	Double maxActualTime = null;
    	Double maxActualTimeExternalProject = null;
    	Double maxActualTimeExternalEmployee = null;

		// Each limit stays null when its config value is unset, and a null limit disables that
		// check.
		if ( base.getConfig().getNull_MaxActualTime() == false ) {

			maxActualTime = base.getConfig().getMaxActualTime();
		}

		if ( base.getConfig().getNull_MaxActualTimeExternalProject() == false ) {
			
			maxActualTimeExternalProject = base.getConfig().getMaxActualTimeExternalProject();
		}
		
		if ( base.getConfig().getNull_MaxActualTimeExternalEmployee() == false ) {
			
			maxActualTimeExternalEmployee = base.getConfig().getMaxActualTimeExternalEmployee();
		}

		// With no limit configured, the method returns true without reading any job.
		if ( maxActualTime != null
				|| maxActualTimeExternalEmployee != null
				|| maxActualTimeExternalProject != null ) { 

			// actual times are only checked if a maximum of actual time is defined
			
			double actualTimeSum = 0;
			double actualTimeSumExternalProject = 0;

			// The external-project sum is a part of the total. It is only gathered when that limit
			// is set, because it needs a job and project lookup for every period.
			for ( int p = 0; p < periods.size(); ++p ) {
				DependentTimePeriod period = periods.get( p );

				if ( period.getType() == TTType.JOB 
						&& period.isHoursOnly() == false ) {
					
					actualTimeSum += period.getHours();
					
					if ( maxActualTimeExternalProject != null ) {
						// get Job and check if project is external
						
						try {
							
							// The job is looked up by the period's name without access control. A
							// datastore or access failure is swallowed, so that period still
							// counts toward the total but not toward the external-project sum.
							DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( period.getName() ) );
							jobLink.setAccessControl( false );
							Document job = application.getDocument( jobLink );
							if ( job != null 
									&& job.getValue( "Project" ).isNull() == false ) {
								
								Document project = job.followLink( "Project", false );
								
								if ( project != null 
										&& project.booleanValue( "External" ) == true ) { 
									
									actualTimeSumExternalProject += period.getHours();
								} 
							}
						} catch ( DatastoreException ex ) {
							
						} catch ( AccessException ex ) {
						    
						}
					}
				}
			}

			// compare with maximum actual times
			
			if ( maxActualTime != null 
					&& maxActualTime < actualTimeSum ) {
			
			    savingOk = false;
			    base.addMessage( dayIndex, LogLevel.ERROR, new LocalizedString( "TimeTracker", 
                        "Time tracked exceeds maximum allowed actual time: $0", 
                        StringUtils.printPrecision( maxActualTime, 2 ) + "h" ) );
			}

			// check if employee is external
		
			if ( maxActualTimeExternalEmployee != null ) {
				
				// The external-employee limit is compared with the same total as the general
				// limit. It applies only when the employee's Status is exactly External; a missing
				// employee or an empty Status skips it.
				Document employee = base.getEmployee();
				if ( employee != null ) {
					
					String state = ""; 
					if ( employee.getValue( "Status" ).isNull() == false ) {
						
						state = employee.stringValue( "Status" );
						if ( state.equals( "External" ) ) {
							
							if ( maxActualTimeExternalEmployee < actualTimeSum ) {
								
								savingOk = false;
								base.addMessage( dayIndex, LogLevel.ERROR, new LocalizedString( "TimeTracker", 
	                                    "Time tracked exceeds maximum allowed actual time for external employees: $0", 
	                                    StringUtils.printPrecision( maxActualTimeExternalEmployee, 2 ) + "h" ) );
							}
						} /* if */
					} /* if */
				} /* if */

			} /* if */
			
			if ( maxActualTimeExternalProject != null
					&& maxActualTimeExternalProject < actualTimeSumExternalProject ) {
				
                savingOk = false;
				base.addMessage( dayIndex, LogLevel.ERROR, new LocalizedString( "TimeTracker", 
				        "Time tracked exceeds maximum allowed actual time for external projects: $0", 
				        StringUtils.printPrecision( maxActualTimeExternalProject, 2 ) + "h" ) );
			}
		} 
		
		return savingOk;
	}

    /**
     * Caps the assessable times of a day's JOB periods, excluding hours-only ones, so that their
     * total stays at the configured maximum. It works in list order: earlier periods keep their
     * time, while the period that crosses the limit and every one after it is cut. Does nothing
     * when no maximum is set.
     */
    public static void capDayTimes( TimeTrackerBase base, List<DependentTimePeriod> periods, Day day ) {
    	
    	Double maxAssessableTime = null; 
		if ( base.getConfig().getNull_MaxAssessableTime() == false ) {
			maxAssessableTime = base.getConfig().getMaxAssessableTime();
		}
		
        // The running sum accumulates the uncapped values, so the overshoot computed below is
        // measured against the full total.
        double assessableTimeSum = 0;
        boolean update = false;
        
        for ( int p = 0; p < periods.size(); ++p ) {
        	
            DependentTimePeriod period = periods.get( p );
            if ( period.getType() == TTType.JOB 
            		&& period.isHoursOnly() == false ) {
            	
                if ( maxAssessableTime != null ) {

                    Value assessableValue = period.getAssessableTime();
                    if ( assessableValue.isNull() == false ) {
                        
                        assessableTimeSum += assessableValue.doubleValue();
                    } /* if */
                    
                    // Keeps only the part that still fits under the maximum. With a maximum of 8
                    // and periods of 5, 4 and 2, the sums are 5, 9 and 11. The second period
                    // becomes 4 - (9 - 8) = 3, and the third becomes 2 - (11 - 8) = -1, which is
                    // raised to 0.
                    if ( assessableTimeSum > maxAssessableTime ) {
                        
                        // recalculate assessable time
                        
                        double diff = 
                            assessableValue.doubleValue() - ( assessableTimeSum - maxAssessableTime );
                        if ( diff < 0 ) 
                            diff = 0;
                        
                        period.setAssessableTime( new Value( diff ) );
                        update = true;
                    } /* if */
                } /* if */

                // update is never reset, so once a period has been cut, it and every later job
                // period is passed to day.updatePeriod, including periods left unchanged.
                if ( update ) {
                	
                	day.updatePeriod( period );
                } 
            } /* if */
        } /* for */
    }

    /**
     * Cuts the AssessableTime of the given TimeBits of one job so that, together with the job's
     * other TimeBits, they do not exceed the job's TimeCommissioned. This only happens when
     * LimitCommissionedEffort is true. Returns true only if at least one bit was capped and saved
     * and no save failed.
     */
    public static boolean capCommissionedTimes( CollectionDocument timeBits, DocumentLink jobLink ) {
        
        boolean cap = false;
        
        // Null or empty input, or a missing job link, changes nothing and returns false.
        if ( timeBits == null 
                || timeBits.getDocumentCount() == 0
                || jobLink == null ) {
        
            return cap;
        }

        Application application = timeBits.getApplication();
        
        Document job = null;
        try {
            // A missing job is logged and then handled like a job without a commissioned limit.
            job = application.load( jobLink );
        } catch ( DataNotFoundException e ) {
            application.log( e );
        } 
        
        if ( job != null
                && job.hasValue( "TimeCommissioned" )
                && job.hasValue( "LimitCommissionedEffort" )
                && job.booleanValue( "LimitCommissionedEffort" ) == true ) {
            
            // Adds one Id exclusion for each given bit, so the given bits are not counted twice
            // when their own times are added below.
            Query query = Query.create( false, DocumentType.TIME_BIT);
            query.add( Query.exp( "Job", "=", new Value( jobLink ) ) );
            for ( Document timeBit : timeBits ) {
            
                query.add( Query.exp( "Id", "!=", timeBit.getValue( "Id" ) ) );
            } 

            CollectionDocument otherTimeBits = application.performQuery( query );

            // The time already booked on other TimeBits is summed first, so only the given bits
            // are cut.
            double assessableTimeSum = 0;
            for ( Document timeBit : otherTimeBits ) {
                
                assessableTimeSum += timeBit.doubleValue( "AssessableTime" );
            } 
            
            Value timeCommissionedV = job.getValueForView( job.getIndex( "TimeCommissioned" ) );
            if ( J.notNull( timeCommissionedV ) ) {

                double timeCommissioned = timeCommissionedV.doubleValue();
                
                // Sorting by Start fixes the order in which the given bits fill the remaining
                // commissioned time; bits earlier in that order keep their time.
                Sorting sort = new Sorting();
                sort.sort( "Start", true );
                timeBits.sort( sort.getComparator( application ) );
                
                for ( Document timeBit : timeBits ) {
                    
                    double assessableTime = timeBit.doubleValue( "AssessableTime" );
                    assessableTimeSum += assessableTime;
                    
                    // For example, with 40 commissioned, 35 on other bits and given bits of 3 and
                    // then 4, the sums are 38 and 42. The first bit stays 3, the second becomes 4
                    // - (42 - 40) = 2, and any later bit becomes 0.
                    if ( assessableTimeSum > timeCommissioned ) {
                        
                        double diff = assessableTime - ( assessableTimeSum - timeCommissioned );
                        if ( diff < 0 ) {

                            diff = 0;
                        }
                                
                        timeBit.setValue( "AssessableTime", new Value( diff ) );
                        try {

                            // Each bit is saved as soon as it is capped, so bits saved before a
                            // failing save stay saved even though the method then returns false.
                            // Uncapped bits are not saved.
                            timeBit.save( true );

                            cap = true;
                            
                        } catch ( Exception e ) {
                            
                            application.log( e, "could not save TimeBit '" + timeBit + "'" );
                            cap = false;
                            break;
                        } 
                    } /* if */
                }
            } /* if */
        } /* if */
        
        return cap;
    }

    /**
     * Same as the three-argument form, without a cache.
     */
    public static ValueList getProjectOccupations( String jobKey, Application application ) {
        
        return getProjectOccupations( jobKey, application, null );
    }
    
    /**
     * Collects the Occupation values of all jobs in the given job's project and sorts them. With a
     * cache, the list is stored under both JOB:<jobKey> and PROJECT:<projectKey>. Another job of
     * the same project is then answered from the PROJECT entry after only a job load and a project
     * key lookup.
     */
    public static ValueList getProjectOccupations( String jobKey, Application application, MemorySensitiveCache<String, ValueList> cache ) {
        
        if ( cache != null ) {
            
            ValueList fromCache = cache.get( "JOB:" + jobKey );
            if ( fromCache != null ) {
                
                return fromCache;
            }
        } /* if */

        ValueList occupations = new ValueListImpl();
        String projectKey = null;
        
        // A null or blank key skips the lookup and yields an empty sorted list, which is still
        // cached.
        if ( jobKey != null 
                && jobKey.trim().equals( "" ) == false ) {
        
            try {
                DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobKey ) );
                // Job and project are read without access control. An AccessException anywhere in
                // this block is ignored and leaves the occupations gathered up to that point.
                jobLink.setAccessControl( false );
                Document jobDoc = application.getDocument( jobLink );
            
                if ( jobDoc != null 
                        && jobDoc.getValue( "Project" ).isNull() == false ) {

                    try {
                        // A project key that cannot be resolved is logged and leaves projectKey
                        // null, so the result is cached under the JOB key only.
                        projectKey = Links.getFirstKey( application, jobDoc.documentLinkValue( "Project" ) );
                    } catch ( DataNotFoundException ex ) {
                        
                        application.log( ex );
                    } /* try/catch */
                    
                    if ( cache != null ) {
                        
                        ValueList fromCache = cache.get( "PROJECT:" + projectKey );
                        if ( fromCache != null ) {
                            
                            return fromCache;
                        }
                    } /* if */

                    Document projectDoc = jobDoc.followLink( "Project", false );
                    if ( projectDoc != null ) {
                    
                        Project projectUtil = new Project( projectDoc );
                        
                        CollectionDocument allJobs = projectUtil.getJobs( true, false );
                        
                        for ( int j = 0; j < allJobs.getDocumentCount(); ++j ) {
                            
                            Document loopJob = allJobs.getDocument( j );
                            if ( loopJob.getValue( "Occupation" ).isNull() == false ) {
                                
                                occupations.add( loopJob.getValue( "Occupation" ), (byte) 1 );
                            } /* if */
                        } /* for */
                    } /* if */
                } /* if */
                
            } catch ( DatastoreException ex ) {
                
                application.log( ex );
            } catch ( AccessException ex ) {
                
            } /* try/catch */
        } /* if */

        occupations.sort();
        
        if ( cache != null ) {
            
            cache.put( "JOB:" + jobKey, occupations );
            if ( projectKey != null ) {
                
                cache.put( "PROJECT:" + projectKey, occupations );
            }
        } /* if */
        
        return occupations;
    }
    
    /**
     * Returns the SubOccupations collection of the job's Occupation document, sorted. A null or
     * blank key, a job without an Occupation, or an ignored access failure gives an empty list.
     * With a cache, the list is stored under JOB:<jobKey>, the same key form that
     * getProjectOccupations uses.
     */
    public static ValueList getSubOccupations( String jobKey, Application application, MemorySensitiveCache<String, ValueList> cache ) {
    
        if ( cache != null ) {
            
            ValueList fromCache = cache.get( "JOB:" + jobKey );
            if ( fromCache != null ) {
                
                return fromCache;
            }
        } /* if */

        ValueList occupations = new ValueListImpl();
        if ( jobKey != null 
                && jobKey.trim().equals( "" ) == false ) {
        
            try {
                
                DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobKey ) );
                jobLink.setAccessControl( false );
                Document jobDoc = application.getDocument( jobLink );

                if ( jobDoc != null 
                        && jobDoc.getValue( "Occupation" ).isNull() == false ) {
                 
                    Document occupation = jobDoc.followLink( "Occupation", false );
                    if ( occupation != null ) {

                        occupations.add( occupation.collectionValue( "SubOccupations" ), false );
                    } /* if */
                } /* if */
                
            } catch ( DatastoreException ex ) {
                
                // Datastore failures are logged, while access failures are dropped without a log
                // entry.
                application.log( ex );
            } catch ( AccessException ex ) {
                
            } /* try/catch */
        } /* if */

        occupations.sort();
        
        if ( cache != null ) {
            
            cache.put( "JOB:" + jobKey, occupations );
        }
        
        return occupations;
    }    
    
    /**
     * Returns the ServiceCustomers collection of the project that the given job belongs to.
     */
    public static ValueList getServiceCustomers( String jobId, Application application, MemorySensitiveCache<String, ValueList> cache ) {
    	
        ValueList result = new ValueList(application);
        
        // The cache is keyed by the bare job id; a miss leaves result an empty list, which is then
        // returned and cached when the id is empty or the job cannot be found.
        if ( cache != null ) {
            
        	ValueList fromCache = cache.get( jobId );
            if ( fromCache != null ) {
                result = fromCache;
                
                return result;
            }
        }
        
        if ( jobId != null && jobId.trim().equals( "" ) == false ) {
            
	        try {
	            DocumentLink jobLink = new DocumentLink( "Default", "Job", new Value( jobId ) );
	            jobLink.setAccessControl( false );
	            Document jobDoc = application.getDocument( jobLink );
	            
	            if ( jobDoc != null ) {
	            		            
		            // A job without a Project gives a fresh empty list, and a project without
		            // ServiceCustomers keeps the initial empty list.
		            if ( jobDoc.getValue( "Project" ).isNull() == false ) {
		
		                Document projectDoc = jobDoc.followLink( "Project", false );            
		                if ( projectDoc != null 
		                		&& projectDoc.hasValue( "ServiceCustomers" ) ) {
	
		                    result = projectDoc.collectionValue( "ServiceCustomers" );
		                }
		            } else { 
		            
		            	result = new ValueList( application );
		            }
	            }
	        } catch ( Exception ex ) {
	            
	            // Every exception, including runtime ones, is caught and logged. The method then
	            // returns the empty list, unless the collection had already been fetched.
	            application.log( ex );
	        } 
        }

        if ( cache != null ) {
            cache.put( jobId, result );
        }

        return result;
    }
    
    /**
     * Like getServiceCustomers, a cache miss leaves result an empty list unless the configured customer
     * query replaces it.
     */
    public static ValueList getCustomers( String jobId, Application application, MemorySensitiveCache<String, ValueList> cache ) {

        ValueList result = new ValueList(application);

        if ( cache != null ) {
            ValueList fromCache = cache.get( jobId );
            if ( fromCache != null ) {
                result = fromCache;

                return result;
            }
        }

        // A null or blank job id skips the query, and an empty list is cached for it.
        if (jobId != null && jobId.trim().equals("") == false) {
            
            // customers come from the configured TimeTracker query, the job only serves as cache key
            ClientsDatastore clientsDatastore = 
            		application.getComponentOfType(ClientsDatastore.class);
            Document timeTrackerDefault = 
            		clientsDatastore.getConfigDocument("TimeTracker", "Default");

            // Without a non-null TTCustomerQuery value, the result stays empty.
            if ( timeTrackerDefault.hasValue( "TTCustomerQuery" ) == true
                    && J.notNull( timeTrackerDefault.getValue( "TTCustomerQuery" ) ) ) {

                String idql = timeTrackerDefault.stringValue( "TTCustomerQuery" );
                result = new ValueList( application );
                try {

                    // The query is parsed again on every cache miss. A ParseException is logged
                    // and leaves the list empty; otherwise each matching document is added as a
                    // DocumentLink.
                    Query query = QueryManager.parse( idql, application, false );

                    for ( Document customer : application.perform( query ) ) {

                        result.add( customer.createDocumentLink() );
                    } /* for */
                } catch ( ParseException e ) {

                    application.log( e );
                } /* try/catch */
            } /* if */
        } /* if */

        if ( cache != null ) {
            cache.put( jobId, result );
        }

        return result;
    }  
    
}
