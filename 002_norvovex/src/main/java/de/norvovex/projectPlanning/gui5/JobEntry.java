/*
 * Acts as one planning-grid row for a Job. It supplies filtered Employee and Occupation options
 * and drop-downs, maps the start and end columns onto the job's planning begin and end dates, and
 * keeps the job's daily plannings in step with date changes. The JobPlannings object is cached in
 * jps, and the "planned" total and "gantt" JSON are cached in the non-persistent document;
 * reloadEntry drops these caches. Moving a date shifts the other date and every planning by the
 * same day offset, then pushes plannings past days without working time. The autoMove counter and
 * isMoving flag stop that shifting during internal date updates. createPlan rebuilds plannings
 * from the estimated time or from tracked times, saves them and refreshes the planned total.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import de.norvovex.calendar.Calendar;
import de.norvovex.entity.entities.Employees;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.JobPlanning;
import de.norvovex.pmkernel.JobPlannings;
import de.norvovex.pmkernel.JobStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.OccupationDocument;
import de.norvovex.pmkernel.info.WorkLoadInfo;
import de.norvovex.project.Unit;
import de.norvovex.projectile.EmergencyFlags;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class JobEntry extends Entry {
	
	/**
	 * Per-document WorkLoadInfo cache; reloadEntry and redisplayEntry empty it.
	 */
	private Map<Document, WorkLoadInfo> workload = new HashMap<Document, WorkLoadInfo>();
	/**
	 * Loaded lazily by getJobPlannings; updatePlanned sets it to null to force a fresh fetch from
	 * the Job.
	 */
	private JobPlannings jps;
	
	public JobEntry( Document document, Gui5ProjectPlanning projectPlanning ) {
		
		super( document, projectPlanning );
		
		// The Job wrapper becomes the entity that the date, status and planning methods below cast
		// getEntity() to.
		setEntity( new Job( document ) );
	}
	
	/**
	 * Capacity use decides whether workload is calculated, unless the Job template's
	 * ConsiderWorkloadFlag property is true, in which case the workload setting decides instead.
	 * Example: useCapacity false, flag true, useWorkload true gives calculateWorkload true.
	 */
	public DropDownOptions getDropDownOptions( String name ) {
		boolean calculateWorkload = getProjectPlanning().useCapacity();
		boolean considerWorkloadFlag = false;
		DocumentTemplate jt = application.getTemplate( "Job" );
		Value prop = jt.getProperty( "ConsiderWorkloadFlag" );
		if( prop != null && !prop.isNull() ) {
			considerWorkloadFlag = prop.booleanValue();
		}
		if( considerWorkloadFlag ) {
			calculateWorkload = getProjectPlanning().useWorkload();
		}

        // Employee gets the variant with the extra true argument only when workload is calculated
        // and abstract load is on; otherwise plain workload options apply whenever workload is
        // enabled, even if calculateWorkload was false.
        if ( name.equals( "Employee" ) && calculateWorkload && getProjectPlanning().useLoadAbstract() ) {
            return new WorkloadDropDownOptions( new WorkloadProvider( this, "Employee" ), true );
        } else if ( name.equals( "Employee" ) && getProjectPlanning().useWorkload() ) {
			return new WorkloadDropDownOptions( new WorkloadProvider( this, "Employee" ) );
		} else if( name.equals( "Occupation" ) ) {
			return new TopologicalDropDownOptions( this, "Occupation" );
		} else {
			return super.getDropDownOptions( name );
		}
	}
	
	/**
	 * Each branch either returns its own list or falls through to super.getOptions, which is also
	 * the result after any exception is logged by the outer catch.
	 */
	public ValueList getOptions( String fieldName ) {
		try {
			DocumentLink occupationLink = getFieldValue( "Occupation" ).documentLinkValue();
			Projectile projectile = application.getComponentOfType( Projectile.class );
			Document projectPlanningConfig = projectile.getCustomization( "ProjectPlanning" );
			DocumentLink unitLink = null;
			// The unit filter applies only when the ProjectPlanning customization has
			// UseUnitFilter set to true; otherwise unitLink stays null and every unit-based branch
			// is skipped.
			if( projectPlanningConfig.hasValue( "UseUnitFilter" ) && J.notNull( projectPlanningConfig.getValue( "UseUnitFilter" ) )
					&& projectPlanningConfig.getValue( "UseUnitFilter" ).booleanValue() ) {
				unitLink = getFieldValue( "Unit" ).documentLinkValue();
			}

			// With abstract load on, an abstract employee expands to itself plus its team-assigned
			// employees; a non-abstract or empty Employee field falls back to the unit's members
			// when the unit filter is active.
			if ( fieldName.equals( "Employee" ) && getProjectPlanning().useLoadAbstract() ) {

                DocumentLink empLink = getFieldValue( "Employee" ).documentLinkValue();
                if ( empLink != null ) {

                    try {

                        Document empDoc = application.load( empLink );
                        if ( empDoc != null ) {
                            // Status is checked for null first, so stringValue is compared only on
                            // a set status.
                            if ( !empDoc.getValue( "Status" ).isNull() && empDoc.stringValue("Status").equals("Abstract") ) {

                                // find real employees
                                Query query = Query.create( false, "TeamAssignment" );
                                query.add( "AbstractEmployee", "=", new Value( empLink ) );
                                CollectionDocument assignments = application.performQuery( query );

                                ValueList assigned = new ValueList(application);
                                // The abstract employee is put first, so the currently selected
                                // value is among the options.
                                assigned.add(new Value(empLink)); //add abstract
                                for ( int i = 0; i < assignments.getDocumentCount(); i++ ) {
                                    Document assDoc = assignments.getDocument( i );

                                    try {

                                        Document empAss = assDoc.followLink( "Employee", false );
                                        // Only employees accepted by addEmployee are listed; a
                                        // failing assignment is logged and skipped rather than
                                        // ending the loop.
                                        if ( empAss != null && addEmployee( empAss ) ) {
                                            assigned.add( assDoc.getValue( "Employee" ), (byte) 1 );
                                        }

                                    } catch ( Exception ex ) {
                                        application.log( ex );
                                    }
                                }

                                return assigned;

                            } else if ( unitLink != null ) {
                                // find employees in unit

                                try {
                                    // Access control is switched off on the unit link, and on each
                                    // member link below, before the documents are fetched.
                                    unitLink.setAccessControl(false);
                                    Document unitDoc = application.getDocument( unitLink );
                                    if ( unitDoc != null ) {
                                        ValueList addMembers = new ValueList(application);
                                        ValueList unitMembers = unitDoc.collectionValue("UnitMembers");
                                        for ( int u = 0; u < unitMembers.size(); u++ ) {
                                            DocumentLink ul = unitMembers.get( u ).documentLinkValue();
                                            ul.setAccessControl(false);
                                            try {
                                                Document member = application.getDocument( ul );
                                                if ( member != null && addEmployee( member ) ) {
                                                    addMembers.add( new Value( ul ), (byte) 1 );
                                                }
                                            } catch ( Exception ex ) {
                                                application.log( ex );
                                            }
                                        }
                                        // If the unit document is null, nothing is returned here
                                        // and the method ends at super.getOptions.
                                        return addMembers;
                                    }
                                } catch ( Exception ex ) {
                                    application.log( ex );
                                }

                            }
                        }

                    } catch( DataNotFoundException ex ) {
                        // A missing employee is only logged; the method then falls through to
                        // super.getOptions.
                        application.log( "could not find employee '" + empLink + "'" );
                    }


				} else if ( unitLink != null ) {
                    // find employees in unit

                    try {
                        unitLink.setAccessControl(false);
                        Document unitDoc = application.getDocument( unitLink );
                        if ( unitDoc != null ) {
                            ValueList addMembers = new ValueList(application);
                            ValueList unitMembers = unitDoc.collectionValue("UnitMembers");
                            for ( int u = 0; u < unitMembers.size(); u++ ) {
                                DocumentLink ul = unitMembers.get( u ).documentLinkValue();
                                ul.setAccessControl(false);
                                try {
                                    Document member = application.getDocument( ul );
                                    if ( member != null && addEmployee( member ) ) {
                                        addMembers.add( new Value( ul ), (byte) 1 );
                                    }
                                } catch ( Exception ex ) {
                                    application.log( ex );
                                }
                            }
                            return addMembers;
                        }
                    } catch ( Exception ex ) {
                        application.log( ex );
                    }
                }
			} else if ( fieldName.equals( "Employee" ) && getProjectPlanning().useSuitableEmployees() && occupationLink != null && unitLink == null ) {
				
				Document occupation = null;
				try {
					occupation = application.load( occupationLink );
				} catch( DataNotFoundException ex ) {
					application.log( "could not find occupation '" + occupationLink + "'" );
				}
				if( occupation != null ) {
					OccupationDocument occupationHelper = new OccupationDocument( occupation );
					CollectionDocument suitableEmployees = occupationHelper.getSuitableEmployeeDocuments( getProjectPlanning().getProjectile().getPlannableEmployeeStates(), getFieldValue( "start" ).dateValue().getTime() );
					return suitableEmployees.getCollection();
				}

			} else if ( fieldName.equals( "Employee" ) && unitLink != null ) {
				// find employees in unit

				try {
					unitLink.setAccessControl(false);
					Document unitDoc = application.getDocument( unitLink );
					if ( unitDoc != null ) {
						ValueList addMembers = new ValueList(application);
						ValueList unitMembers = unitDoc.collectionValue("UnitMembers");
						for ( int u = 0; u < unitMembers.size(); u++ ) {
							DocumentLink ul = unitMembers.get( u ).documentLinkValue();
							ul.setAccessControl(false);
							try {
								Document member = application.getDocument( ul );
								if ( member != null && addEmployee( member ) ) {
									addMembers.add( new Value( ul ), (byte) 1 );
								}
							} catch ( Exception ex ) {
								application.log( ex );
							}
						}
						return addMembers;
					}
				} catch ( Exception ex ) {
					application.log( ex );
				}
			} else if( fieldName.equals( "Occupation" ) ) {
				
				// filter occupations if cost centers are used:
				// occupation must have the same cost center
				if( getDocument().has( "CostCenter" ) 
				        && application.getTemplate( "Occupation" ).has( "CostCenter" ) ) {
					
					Value costCenter = getFieldValue( "CostCenter" );
					
					ValueList all = super.getOptions( fieldName );
					
					ValueList filtered = new ValueList();
					ValueList unitOccupations = null;
					if ( unitLink != null ) {

						try {
							unitLink.setAccessControl(false);
							Document unitDoc = application.getDocument( unitLink );
							if ( unitDoc != null && unitDoc.hasValue("Occupations") ) {
								unitOccupations = unitDoc.collectionValue("Occupations");
							}
						} catch ( Exception ex ) {
							application.log( ex );
						}
					}
					
					for( Value item: all ) {
						DocumentLink link = item.documentLinkValue();
						if( link != null ) {
							
							// When checkDocument yields null, the document is loaded; links that
							// cannot be loaded are logged and left out.
							Document doc = link.checkDocument();
							if( doc == null ) {
								try {
									doc = application.load( link );
								} catch( DataNotFoundException e ) {
									application.log( e );
								}
							}
							if( doc != null ) {
								
								if ( unitOccupations == null ) {
									if( costCenter.equals( doc.getValue( "CostCenter" ) ) ) {
										filtered.add( item );
									}
								} else {
									if( costCenter.equals( doc.getValue( "CostCenter" ) ) 
											&& unitOccupations.contains( item ) ) {
										filtered.add( item );
									}
								}
							}
						}
					}
					return filtered;
					
				} else {
					// Without cost centers, a filtering unit's own Occupations list is returned as
					// it is.
					if ( unitLink != null ) {

						try {
							unitLink.setAccessControl(false);
							Document unitDoc = application.getDocument( unitLink );
							if ( unitDoc != null && unitDoc.hasValue("Occupations") ) {
								return unitDoc.collectionValue("Occupations");
							}
						} catch ( Exception ex ) {
							application.log( ex );
						}
					}

					// Otherwise, if units carry occupations, the options are the project unit's
					// occupations plus those of all its sub-units, sorted; a project without a
					// unit falls through to super.getOptions.
					if ( application.getTemplate( "Unit" ).has( "Occupations" ) ) {
						ValueList unitOccupations = new ValueList(application);

						ProjectEntry project = (ProjectEntry) getProjectPlanning().getProject();
						if ( project != null ) {
							Document projectDocument = project.getDocument();
							if ( projectDocument != null ) {
								Value projectUnit = projectDocument.getValue( "Unit" );
								if ( projectUnit != null && !projectUnit.isNull() ) {
									try {
										DocumentLink pul = projectUnit.documentLinkValue();
										pul.setAccessControl(false);
										Document unitDoc = application.getDocument( pul );
										if ( unitDoc != null && unitDoc.hasValue("Occupations") ) {
											unitOccupations = unitDoc.collectionValue("Occupations");
										}
										Unit unitUtil = new Unit( unitDoc );
										CollectionDocument subUnits = unitUtil.getSubUnits(true, false);
										for ( Document subUnit : subUnits ) {
											unitOccupations.add( subUnit.collectionValue("Occupations"), false );
										}

									} catch ( Exception ex ) {
										application.log( ex );
									}
									// Sorting and returning also happen after a logged failure, so
									// the list then holds only what was gathered before it.
									unitOccupations.sort();
									return unitOccupations;
								}
							}
						}
					}
				}
			}
		} catch( Exception ex ) {
			application.log( ex, "JobEntry.getOptions( fieldName: "+fieldName+" )" );
		}
		return super.getOptions( fieldName );
	}
	
	/**
	 * Clears the workload cache and both planning caches and recomputes planned before the base
	 * reload.
	 */
	public void reloadEntry() {
		workload.clear();
		updatePlanned( true, true );
		super.reloadEntry();
	}
	
	public void redisplayEntry() {
		workload.clear();
		super.redisplayEntry();
	}
	
	/**
	 * Copies the computed, time-dependent status into the document, so the snapshot holds it
	 * rather than the stored value.
	 */
	protected void beforeSnapshot() {
		getDocument().setValue( "Status", getFieldValue( "Status" ) );
		super.beforeSnapshot();
	}
	
	public Value getFieldValue( String name ) {
		if( name.equals( "Status" ) ) {
			// Status is derived from the job at the current local time, not read from the
			// document.
			JobStatus status = ((Job)getEntity()).getStatus( application.getLocalTime().now().getTime() );
			return new Value( status.toString( application ) );
		} else {
			return super.getFieldValue( name );
		}
	}
	
	public void setFieldValue( String name, Value value ) {
		
		// The base setter runs first; the branches below add side effects for Unit and Occupation
		// changes.
		super.setFieldValue( name, value );
		
		// On a Unit change, and only while no actual time is booked, Employee becomes the unit's
		// TeamEmployee and Occupation becomes that employee's AssignmentOccupation, or an empty
		// link. Failures are ignored.
		if( name.equals( "Unit" ) && getFieldValue( "ActualTime" ).doubleValue() == 0 ) {
			try {
				
				// set employee and occupation from unit
				Document unit = getDocument().followLink( "Unit", false );
				if( unit != null && unit.hasValue( "TeamEmployee" ) ) {
					Value employee = unit.getValue( "TeamEmployee" );
					
					Value occupation = new Value( Value.TYPE_DOCUMENT_LINK );
					Document teamEmployee = unit.followLink( "TeamEmployee", false );
					if( teamEmployee != null && teamEmployee.hasValue( "AssignmentOccupation" ) ) {
						occupation = teamEmployee.getValue( "AssignmentOccupation" );
					}
					
					// super.setFieldValue is used so that setting Occupation does not run the
					// occupation branch below, which could replace the team employee just
					// assigned.
					super.setFieldValue( "Employee", employee );
					super.setFieldValue( "Occupation", occupation );
				}
			} catch( Exception ex ) {
				// ignore
			}
		} else if ( name.equals( "Occupation" ) && !J.isNull( getDocument().getValue( "Occupation" ) ) ) {
			// assign abstract employee for occupation
			
			DocumentTemplate employeeTemplate = application.getTemplate( "Employee" );
			// On an Occupation change, the first employee by descriptive sorting whose
			// AssignmentOccupation matches becomes Employee; with no match, Employee stays as it
			// was.
			if ( employeeTemplate.hasValue( "AssignmentOccupation" ) ) {
				Query query = Query.create( "Employee" );
				query.add( "AssignmentOccupation", "=", getDocument().getValue( "Occupation" ) );
				query.setSorting( new DescriptiveSorting() );
				CollectionDocument abstractEmps = application.performQuery( query );
				if ( abstractEmps.getDocumentCount() > 0 ) {
                    Value abstr = new Value( abstractEmps.getDocument( 0 ).createDocumentLink() );
					super.setFieldValue( "Employee", abstr );
				}
			}
		}
	}
	
	public boolean isFieldEnabled( String name ) {
		// CostCenter is read-only in this row.
		if( "CostCenter".equals( name ) ) {
			return false;
		} else {
			return super.isFieldEnabled( name );
		}
	}
	
	/**
	 * Start is read from the job's BeginDatePlanning, converted to type 4 and marked unchanged.
	 */
	protected Value getStart() {
		Value value = new Value( ((Job)getEntity()).getBeginDatePlanning() );
		value.convertTo( (byte) 4 );
		value.setUnchanged();
		return value;
	}
	
	protected void setStart( Value value ) {
		// A null value clears the planning begin date; the value is also mirrored into the
		// non-persistent "start" field.
		Date start = value.isNull() ? null : value.dateValue().getTime();
		((Job)getEntity()).setBeginDatePlanning( start );
		getNonPersistentDocument().setValue( "start", value );
	}
	
	protected Value getEnd() {
		Value value = new Value( ((Job)getEntity()).getEndDatePlanning() );
		value.convertTo( (byte) 4 );
		value.setUnchanged();
		return value;
	}
	
	protected void setEnd( Value value ) {
		
		// A null value clears the planning end date; the value is also mirrored into "end".
		Date end = value.isNull() ? null : value.dateValue().getTime();
		
		((Job)getEntity()).setEndDatePlanning( end );
		getNonPersistentDocument().setValue( "end", value );
	}
	
	/**
	 * Names of the persisted date fields behind the start and end columns.
	 */
	protected String getStartField() {
		return "BeginDatePlanning";
	}
	
	protected String getEndField() {
		return "EndDatePlanning";
	}
	
	/**
	 * Fetched from the Job on first use and reused until updatePlanned clears jps.
	 */
	private JobPlannings getJobPlannings() {
		if (jps == null) {
			Job job = (Job) getEntity();
			jps = job.getJobPlannings();
		}
		return jps;
	}
	
	/**
	 * A counter, not a flag: setAutoMove(false) decrements and setAutoMove(true) increments, so
	 * paired calls restore it. Example: 0 becomes -1 during createPlan's date change, then 0
	 * again; moveWithPlannings acts only at 0.
	 */
	private int autoMove = 0;
	/**
	 * Set while a move is in progress, so the setFieldValue call on the other date cannot start a
	 * nested move.
	 */
	private boolean isMoving = false;
	
	/**
	 * Acts only when the job has planned hours. The whole-day offset between the old and new date
	 * shifts the other bound, which keeps the duration, and every planning. Example: start moved
	 * from day 3 to day 5 gives offset 2, so an end on day 7 moves to day 9. Returns the new end
	 * if working-time shifting extends the job, else null.
	 */
	protected Value moveWithPlannings( String field, Value oldDate, Value newDate ) {
		Value changedEnd = null;
		if ( autoMove == 0 && !isMoving && getFieldValue( "planned" ).intValue() > 0 ) {

			isMoving = true;

			int offset = (int) (oldDate.dateTimeValue().daysUntil( newDate.dateTimeValue() ));

			String otherField = field.equals( "start" ) ? "end" : "start";
			DateTime otherDate = getFieldValue( otherField ).dateTimeValue();
			otherDate.add( java.util.Calendar.DAY_OF_YEAR, offset );
			setFieldValue( otherField, new Value( otherDate ) );

			getJobPlannings().move( offset );

			changedEnd = movePlanningsWithWorkingTime();

			isMoving = false;
		}
		return changedEnd;
	}
	
	protected void setAutoMove( boolean autoMove ) {
		if ( autoMove ) {
			this.autoMove++;
		} else {
			this.autoMove--;
		}
	}
	
	/**
	 * Walks the plannings in order with a cumulative offset. Each date is first shifted by the
	 * offset gathered so far, then by further days until the employee has working time. Example:
	 * plannings on days 5 and 6, with day 5 non-working: the first moves by 1 to day 6, and the
	 * second is checked at day 7 and moved by at least 1.
	 */
	private Value movePlanningsWithWorkingTime() {
		DateTime end = getEnd().dateTimeValue();
		Employee employee = ( (Job) getEntity() ).getEmployee();
		// Shared across all plannings so getWorkingTime can reuse per-day lookups.
		SortedMap<DateTime, Document> cache = new TreeMap<DateTime, Document>();
		
		SortedSet<JobPlanning> all = getJobPlannings().getAllPlannings();
		DateTime lastPlanning = null;
		DateTime current = null;
		int offset = 0;
		for ( JobPlanning planning : all ) {
			current = new DateTime( planning.getDate() );
			if ( offset > 0 ) {
				current.add( java.util.Calendar.DAY_OF_YEAR, offset );
			}
			offset += getNextAvailableDayOffset( employee, current, cache );
			if ( offset > 0 ) {
				planning.move( offset );
			}
			lastPlanning = planning.getDate();
		}
		
		// If the last planning now lies past the job end, end is extended to it and the planning
		// bounds are updated.
		if ( lastPlanning.compareTo( end ) > 0 ) {
			Value changedEnd = new Value( lastPlanning );
			setFieldValue( "end", changedEnd );
			getJobPlannings().updateBounds();
			return changedEnd;
		}
		
		return null;
	}
	
	/**
	 * Returns 0 when the date itself has working time; otherwise the count of days until the first
	 * day with positive working time, stopping at 100.
	 */
	private int getNextAvailableDayOffset( Employee employee, DateTime date, SortedMap<DateTime, Document> cache ) {
		DateTime d = new DateTime( date );
		int offset = 0;
		// max 100 days, prevents an infinite loop
		while ( offset < 100 && getProjectPlanning().getWorkingTime( employee, d.getTime(), cache ) <= 0 ) {
			offset++;
			d.add( java.util.Calendar.DAY_OF_YEAR, 1 );
		}
		return offset;
	}
	
	/**
	 * Returns whether start or end was widened, so the caller can save the job; the plannings
	 * themselves are saved here. A cutoff end of null means no limit.
	 */
	protected boolean createPlan( ComputationCache cache, SortedMap<DateTime, Document> projectsCache, TrackingCollector.Trackings trackings, DateTime end ) {

		boolean save = false;
		boolean saveJob = false;
		JobPlannings jobPlannings = getJobPlannings();

		if ( trackings == null ) {
			// no tracking information, distribute the estimated time
			boolean plannable = end == null || end.compare( getEnd().dateTimeValue() ) >= 0;
			if ( plannable ) {
				double time = getFieldValue( "EstimatedTime" ).doubleValue();
				jobPlannings.set( time, true, cache, projectsCache );
				save = true;
			}

		} else {
			// we have tracking information

			DateTime jobStart = getStart().dateTimeValue();
			DateTime jobEnd = getEnd().dateTimeValue();
			String jobId = getDocument().stringValue( "Job" );
			// Tracked hours per day, looked up by the document's Job string; null means no tracked
			// times for this job.
			Map<DateTime, Double> times = trackings.getTimes( jobId );
			
			if ( times != null ) {
				// extend job if tracks are outside of job time range
				for ( DateTime date : times.keySet() ) {
					if ( date.compare( jobStart ) < 0 ) {
						jobStart = date;
					}
					if ( date.compare( jobEnd ) > 0 ) {
						jobEnd = date;
					}
				}
			
				if ( jobStart.compare( getStart().dateTimeValue() ) < 0 ) {
					// Lowering autoMove around the change keeps moveWithPlannings, which requires
					// zero, from shifting the plannings.
					setAutoMove( false );
					setFieldValue( "start", new Value( jobStart ) );
					setAutoMove( true );
					saveJob = true;
				}

				if ( jobEnd.compare( getEnd().dateTimeValue() ) > 0 ) {
					setAutoMove( false );
					setFieldValue( "end", new Value( jobEnd ) );
					setAutoMove( true );
					saveJob = true;
				}
			}
			
			DateTime targetStart = getStart().dateTimeValue();
			DateTime targetEnd = getEnd().dateTimeValue();

			// Nothing is replanned when the cutoff lies before the job start.
			if ( end == null || end.compare( targetStart ) >= 0 ) {

				// A job without tracked times that ends by the cutoff gets all its plannings set
				// to zero.
				if ( times == null 
				        && ( end == null || end.compare( targetEnd ) >= 0 ) ) {
					// set to zero
					jobPlannings.set( 0.0, true, cache, projectsCache );
					save = true;

				} else {

					// Days after the cutoff keep their plannings. Example: job days 1 to 10 with
					// cutoff day 6 sets days 1 to 6 to their tracked hours or 0.
					if ( end != null && end.compare( targetEnd ) < 0 ) {
						targetEnd = end;
					}

					Iterator<Date> iterator = DateUtils.iterator( targetStart.getTime(), targetEnd.getTime() );
					while ( iterator.hasNext() ) {
						DateTime date = new DateTime( iterator.next() );
						double time = 0;
						if ( times != null && times.get( date ) != null ) {
							time = times.get( date );
						}
						jobPlannings.set( date, time, cache );
						save = true;
					}
				
				}
			}
		}
		
		if ( save ) {
			try {
				getJobPlannings().save();
			} catch ( BsmException ex ) {
				application.log( ex );
			}
		}

		// The total is recomputed from the saved plannings with the shared cache, then the periods
		// are sent.
		double planned = getJobPlannings().getTime( cache );
		setFieldValue( "planned", new Value( planned ) );

		sendPeriods();
		
		return saveJob;
	}
	
	/**
	 * Cached in the non-persistent document; on a miss it is computed without a cache and the
	 * planned colour is updated.
	 */
	protected Value getPlanned() {
		
		Document npDoc = getNonPersistentDocument();
		Value value = npDoc.getValue( "planned" );
		
		if( J.isNull( value ) ) {
			value = new Value( getJobPlannings().getTime( null ) );
			npDoc.setValue( "planned", value );
			updatePlannedColor( true );
		}
		return value;
		
	}
	
	/**
	 * clearViewCache drops this row's JobPlannings and clearCache drops the Job's own. Both are
	 * needed for a truly fresh fetch, since a set jps alone keeps the old object.
	 */
	protected void updatePlanned( boolean clearViewCache, boolean clearCache ) {
		
		if( clearViewCache ) {
			jps = null;
		}
		if( clearCache ) {
			Job job = (Job)getEntity();
			job.setJobPlannings( null );
		}
		
		Value planned = new Value( getJobPlannings().getTime( null ) );
		setFieldValue( "planned", planned );
		
		updatePlannedColor( false );		
	}
	
	/**
	 * Gantt JSON exists only in periodic mode; otherwise an empty string value is returned.
	 */
	protected Value getPlannings() {
		
		if ( !getProjectPlanning().isPeriodicMode() ) {
			return new Value( Value.TYPE_STRING );
		}
		
		Document npDoc = getNonPersistentDocument();
		Value value = npDoc.getValue( "gantt" );
		
		// A cached value starting with "-" is treated as stale and rebuilt; without an employee,
		// the cached or stale value is returned as it is.
		if( J.isNull( value ) || value.stringValue().startsWith( "-" ) ) {
			
			Job job = (Job)getEntity();
			Employee emp = job.getEmployee();
			
			if( emp != null ) {
				
				JSONObject json = new JSONObject();
				
				Gui5ProjectPlanning pp = getProjectPlanning();
				JobPlannings jps = getJobPlannings();
				
				String jobId = job.getId();
				
				// For each day from start to end, the employee's period gets this job's hours,
				// null when there is no planning, and is stored under the formatted date.
				for( Date cursor: DateUtils.dates( getStart().dateValue().getTime(), getEnd().dateValue().getTime() ) ) {
					DateTime date = new DateTime( cursor );
					JobPlanning jp = jps.get( date, null );
					Gui5ProjectPlanning.Period period = pp.getPeriod( emp, date );
					period.setPlanning( jobId, jp == null ? null : Double.valueOf( jp.getTime() ) );
					try {
						json.put( GUI5.formatDate( date.getTime(), true, false ), period.toJSON( jobId ) );
					} catch( JSONException e ) {
						application.log( e );
					}
				}
				value = new Value( json.toString() );
				npDoc.setValue( "gantt", value );
			}
		}
		
		return value;
	}
	
	/**
	 * Sets the time over the range and saves at once, unless the emergency flag limits saving to
	 * changed plannings.
	 */
	public void setPlannedTime( DateTime start, DateTime end, double time ) {
		
		JobPlannings jps = getJobPlannings();
		jps.set( start, end, time, null, null );
		
		if( ! EmergencyFlags.saveOnlyChangedJobPlannings ) {
			try {
				jps.save();
			} catch( BsmException e ) {
				application.log( e );
			}
		}
	}
	
	/**
	 * Accepts active employees, and inactive ones only with Abstract or Resource status.
	 */
	private boolean addEmployee( Document employee ) {
		boolean add = false;
		if( employee.booleanValue( "Active" ) ) {
			add = true;
		} else {
			if( ! employee.getValue( "Status" ).isNull() ) {
				String status = employee.stringValue( "Status" );
				if( status.equals( Employees.Status.Abstract ) ) {
					add = true;
				} else if( status.equals( Employees.Status.Resource ) ) {
					add = true;
				}
			}
		}
		return add;
	}
	
	/**
	 * The end is derived by counting working days of the standard calendar from the start; a
	 * duration of 1 or less puts the end on the start. Example: start Friday, duration 3, with
	 * weekends non-working, gives end Tuesday.
	 */
	protected void setDuration( Value value ) {
		
		int days = value.intValue();
		
		DateTime end = getStart().dateValue();
		
		if( days > 1 && J.notNull( end ) ) {
			
			Projectile projectile = application.getComponentOfType( Projectile.class );
			Calendar calendar = projectile.getStandardCalendar();

			// count only working days
			while( days > 1 ) {
				end.add( java.util.Calendar.DAY_OF_MONTH, 1 );
				if( calendar.isWorkDay( end ) ) {
					--days;
				}
			}
		}
		// Lowering autoMove keeps the derived end from shifting the plannings.
		setAutoMove( false );
		setFieldValue( "end", new Value( end ) );
		setAutoMove( true );
	}
	
	public boolean hasChanged() {
		// Only planning changes count here, not edits to the row's fields.
		return getJobPlannings().hasChanged();
	}
}
