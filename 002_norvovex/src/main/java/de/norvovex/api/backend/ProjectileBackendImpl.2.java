package de.norvovex.api.backend;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.bean.converter.JsonDateTimeConverter;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.tracking.Drive;
import de.norvovex.api.tracking.DriveBean;
import de.norvovex.api.tracking.DriveFilter;
import de.norvovex.api.tracking.TimeBit;
import de.norvovex.api.tracking.TimeBitBean;
import de.norvovex.api.tracking.Travel;
import de.norvovex.api.tracking.TravelBean;
import de.norvovex.api.tracking.TravelFilter;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.travel.TravelManager;
import de.norvovex.tracking.travel.TravelReply;
import de.norvovex.tracking.travel.TravelRequest;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import de.norvovex.tracking_2.TimeTrackerMessages;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectileBackendImpl implements ProjectileBackend {

	private Projectile projectile;


	private TimeBitBean createTimeTracking(DependentTimePeriod period, TimeTrackerBase base, int dayIndex,
		String employeeId, Collection<String> bsmExtraFields) {

		PureDate date = new PureDate( base.getDate( dayIndex ) );

		TimeBitBean tt = new TimeBitBean();
		tt.setStart( period.getStart() == null ? null :new Time( period.getStart() ) );
		tt.setEnd( period.getEnd() == null ? null :new Time( period.getEnd() ) );
		tt.setDate( date );
		tt.setEmployee( employeeId );
		tt.setDuration( period.getHours() );
		tt.setAssessableTime( period.getAssessableTime().doubleValue() );
		tt.setNote( period.getNote() );
		tt.setInternalNote( period.getInternalNote() );

		tt.setType( period.getType() == null ? null :period.getType().toString() );
		if ( period.getType() == TTType.JOB ) {
			tt.setJob( period.getName() );
		}
		else {
			tt.setAbsenceType( period.getName() );
		}

		tt.setId( createTimeTrackingId( tt ) );

		if ( J.notEmpty( bsmExtraFields ) ) {
			Map<String, Object> extraValues = tt.getBsmExtraFields();
			if ( extraValues == null ) {
				extraValues = new HashMap<>();
			}
			for ( String field : bsmExtraFields ) {
				if ( field.equals( "customer" ) ) {
					extraValues.put( field, getId( period.getCustomer() ) );
				}
				if ( field.equals( "occupation" ) ) {
					extraValues.put( field, getId( period.getOccupation() ) );
				}
				if ( field.equals( "ticket" ) ) {
					extraValues.put( field, getId( period.getTicket() ) );
				}
				if ( field.equals( "location" ) ) {
					extraValues.put( field, period.getLocation() );
				}
				if ( field.equals( "costUnit" ) ) {
					extraValues.put( field, period.getCostUnit() );
				}
				if ( field.equals( "contract" ) ) {
					extraValues.put( field, period.getContract() );
				}
			}
			tt.setBsmExtraFields( extraValues );
		}

		return tt;
	}


	private String getId( DocumentLink link ) {
		if ( link == null ) {
			return null;
		}
		if ( link.getKeyCount() > 1 ) {
			return link.getId().toString();
		}
		return link.getKey( 0 );
	}


	// TODO: Make id more binary
	private String createTimeTrackingId( TimeBit tt ) {
		String name = tt.getType().equals( TTType.JOB.toString() ) ? tt.getJob() : tt.getAbsenceType();

		return tt.getDate() + "_" + tt.getStart() + "_" + tt.getEnd() + "_" + tt.getEmployee() + "_TYPE_" + tt.getType()
			+ "_NAME_" + name;
	}


	private void parseTimeTrackingId( String id, TimeBit tt ) {
		JsonDateTimeConverter converter = new JsonDateTimeConverter( false );
		tt.setDate( (PureDate)converter.convert( PureDate.class, J.beforeFirst( id, "_" ) ) );
		id = J.afterFirst( id, "_" );
		tt.setStart( (Time)converter.convert( Time.class, J.beforeFirst( id, "_" ) ) );
		id = J.afterFirst( id, "_" );
		tt.setEnd( (Time)converter.convert( Time.class, J.beforeFirst( id, "_" ) ) );
		id = J.afterFirst( id, "_" );
		tt.setEmployee( J.beforeFirst( id, "_TYPE_" ) );
		id = J.afterFirst( id, "_TYPE_" );

		tt.setType( J.beforeFirst( id, "_NAME_" ) );
		id = J.afterFirst( id, "_NAME_" );
		if ( tt.getType().equals( TTType.JOB.toString() ) ) {
			tt.setJob( id );
		}
		else {
			tt.setAbsenceType( id );
		}
	}


	private TimeTrackerBase getTimeTracker( Projectile projectile, Document employee, PureDate startDate,
		PureDate endDate ) {

		Application application = projectile.getApplication();
		return new TimeTrackerBase( application, employee, new DateTime( startDate ), new DateTime( endDate ),
			true,
			(TTConfigAdapter)application.getComponentOfType( TTConfigAdapter.class ), projectile );
	}


	@Override
	public Reply<TimeBit> createTimeBit( TimeBit timeTracking ) {

		Map<String, Object> bsmExtraValues = timeTracking.getBsmExtraFields();
		Set<String> bsmExtraFields = bsmExtraValues == null ? null :bsmExtraValues.keySet();

		Application application = projectile.getApplication();
		PureDate date = timeTracking.getDate();
		if ( J.isNull( date ) ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS,
				Phrase.mustNotBeEmpty( "date" ).toString( application ) );
		}

		String employeeId = timeTracking.getEmployee();

		Document employee;
		if ( J.isNull( timeTracking.getEmployee() ) ) {
			employee = projectile.getEmployee();
		}
		else {
			try {
				employee = application.getDocument(
					new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
			}
			catch ( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		TimeTrackerBase base = getTimeTracker( projectile, employee, date, date );

		TTType type;
		try {
			type = TTType.forName( timeTracking.getType() );
		}
		catch ( ClassNotFoundException ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "type: '" + timeTracking.getType() + "'" );
		}

		TTType jobType = base.getModel().getType( timeTracking.getJob() );
		if ( jobType == null || jobType != type ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "job: '" + timeTracking.getJob() + "'" );
		}

		DependentTimePeriod period = createDependentTimePeriod( timeTracking, bsmExtraValues );

		TimePeriod timePeriod = null;
		if ( period.getStart() != null && period.getEnd() != null ) {
			timePeriod = new TimePeriod( period.getStart(), period.getEnd() );
		}

		// TODO: create log entries for e.g. new period (JobId + positives)
		DependentTimePeriod dtp = period;

		Double duration = null;
		if ( dtp.getDuration() != null ) {
			duration = dtp.getDuration().getHours();
		}

		byte returnCode = base.addPeriod( 0, dtp.getType(), dtp.getName(), dtp.getNote(),
			dtp.getInternalNote(), dtp.getAssessableTime(), dtp.getNormalizedTime(), timePeriod,
			duration, dtp.getCustomer(), dtp.getOccupation(), dtp.getLocation(),
			dtp.getContract(), dtp.getCostUnit(), dtp.getTicket(), dtp.getMode(),
			true, dtp.getIndustrialHours(), dtp.getNetworkSection(), dtp.getTravelType(),
			dtp.getTravelResource(), dtp.getClearance(), dtp.getKilometers(),
			null, dtp.getPercentagePlan(), dtp.getDiamantExportState(), dtp.getChecked() );

		try {
			if ( !base.saveAndCheck() ) {
				return createTimeTrackerLogReply( base );
			}
		}
		catch ( Exception ex ) {
			return new Reply<>( ex, application );
		}

		String message = TimeTrackerMessages.get( returnCode ).toString( application );

		base.reload( true, false ); // read in new values

		Reply<TimeBit> result = listTimeTrackings( base, employeeId, bsmExtraFields );
		result.setStatusCode( returnCode == 0 ? StatusCode.OK : StatusCode.VALIDITY_ERROR );
		result.setMessage( message );

		return result;
	}


	private <T> Reply<T> createTimeTrackerLogReply( TimeTrackerBase timeTracker ) {
		MemoryLog log = timeTracker.getMessages();
		Application application = timeTracker.getApplication();
		String message = new LocalizedString( "TimeTracker", "Data was not saved" ).toString( application );
		String longMessage = "";
		if ( log != null ) {
			longMessage = log.toString( application );
		}
		return new Reply<>( StatusCode.VALIDITY_ERROR, message, longMessage );
	}


	@Override
	public Reply<TimeBit> updateTimeBit( String id, TimeBit timeTracking ) {

		Application application = projectile.getApplication();

		Map<String, Object> bsmExtraValues = timeTracking.getBsmExtraFields();
		Set<String> bsmExtraFields = bsmExtraValues == null ? null :bsmExtraValues.keySet();

		TimeBit find = new TimeBitBean();
		try {
			parseTimeTrackingId( id, find );
		}
		catch( Exception ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "Id " + id + " is invalid" );
		}

		String employeeId = find.getEmployee();
		Document employee;
		if ( J.isNull( employeeId ) ) {
			employee = projectile.getEmployee();
		}
		else {
			try {
				employee = application.getDocument(
					new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
			}
			catch ( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		TimeTrackerBase base = getTimeTracker( projectile, employee, find.getDate(), find.getDate() );
		int index = findIndex( base, find );

		if ( index == -1 ) {
			return new Reply<>( Reply.notFound(
				Phrase.notFound( Loc.name( "TimeBit" ).append( "'" + id + "'" ).toString( application ) )
					.toString( application ) ) );
		}

		// TODO: create log entries for updated period (JobId + positives)
		DependentTimePeriod oldPeriod = base.getPeriod( 0, index, -2, true, true );
		DependentTimePeriod period = new DependentTimePeriod( oldPeriod );

		Set<TimePeriod> oldPeriodPieces = null;

		TimePeriod timePeriod = null;

		Time start = timeTracking.getStart();
		Time end = timeTracking.getEnd();
		if ( end != null && end.getHours() == 0 && end.getMinutes() == 0 ) {
			end = new Time( 24, 0 );
		}
		Double duration = timeTracking.getDuration();
		if ( J.notNull( start ) && J.notNull( end ) ) {
			DateTime date = base.getDate( 0 );
			timePeriod = new TimePeriod( start.createDate( date ), end.createDate( date ) );
		}
		else if ( J.notNull( start ) ) {
			if ( J.notNull( period.getEnd() ) ) {
				DateTime date = base.getDate( 0 );
				timePeriod = new TimePeriod( start.createDate( date ), period.getEnd().getTime() );
				if ( J.notNull( duration ) ) {
					timePeriod.setTimeInHours( duration );
				}
			}
		}
		else if ( J.notNull( end ) ) {
			if ( J.notNull( period.getStart() ) ) {
				DateTime date = base.getDate( 0 );
				timePeriod = new TimePeriod( period.getStart().getTime(), end.createDate( date ) );
			}
		}
		else if ( J.notNull( period.getStart() ) && J.notNull( period.getEnd() ) ) {
			timePeriod = new TimePeriod( period.getStart(), period.getEnd() );
			if ( J.notNull( duration ) ) {
				timePeriod.setTimeInHours( duration );
			}
		}
		if ( timeTracking.hasNote() ) {
			period.setNote( timeTracking.getNote() );
		}
		if ( timeTracking.hasInternalNote() ) {
			period.setInternalNote( timeTracking.getInternalNote() );
		}
		if ( J.notNull( timeTracking.getAssessableTime() ) ) {
			period.setAssessableTime( new Value( timeTracking.getAssessableTime().doubleValue() ) );
		}
		if ( J.notNull( timeTracking.getNormalizedTime() ) ) {
			period.setNormalizedTime( new Value( timeTracking.getNormalizedTime().doubleValue() ) );
		}

		setExtraValues( period, bsmExtraValues );

		base.updatePeriod( 0, period.getNote(), period.getInternalNote(), period.getAssessableTime(),
			period.getNormalizedTime(), timePeriod, timePeriod == null ? timeTracking.getDuration() : null,
			period.getCustomer(), period.getOccupation(), period.getLocation(),
			period.getContract(), period.getCostUnit(),
			period.getTicket(), oldPeriod, oldPeriodPieces, period.getIndustrialHours(),
			period.getChecked(),
			period.getNetworkSection(), period.getTravelType(), period.getTravelResource(),
			period.getClearance(), period.getKilometers(),
			null, period.getPercentagePlan(), period.getDiamantExportState() );

		try {
			if ( !base.saveAndCheck() ) {
				return createTimeTrackerLogReply( base );
			}
		}
		catch ( Exception ex ) {
			return new Reply<>( ex, application );
		}

		base.reload( true, false ); // read in new values

		Reply<TimeBit> result = listTimeTrackings( base, employeeId, bsmExtraFields );
		return result;
	}


	@Override
	public Reply<TimeBit> deleteTimeBit( String id ) {

		Application application = projectile.getApplication();

		TimeBit tt = new TimeBitBean();
		try {
			parseTimeTrackingId( id, tt );
		}
		catch( Exception ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "Id " + id + " is invalid" );
		}

		String employeeId = tt.getEmployee();
		Document employee;
		if ( J.isNull( employeeId ) ) {
			employee = projectile.getEmployee();
		}
		else {
			try {
				employee = application.getDocument(
					new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
			}
			catch ( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		TimeTrackerBase base = getTimeTracker( projectile, employee, tt.getDate(), tt.getDate() );
		int index = findIndex( base, tt );

		if ( index == -1 ) {
			return new Reply<>( Reply.notFound(
				Phrase.notFound( Loc.name( "TimeBit" ).append( "'" + id + "'" ).toString( application ) )
					.toString( application ) ) );
		}

		// TODO: create log entries for removed period (JobId + positives)
		base.removePeriod( 0, index );

		try {
			if ( !base.saveAndCheck() ) {
				return createTimeTrackerLogReply( base );
			}
		}
		catch ( Exception ex ) {
			return new Reply<>( ex, application );
		}

		base.reload( true, false ); // read in new values

		Reply<TimeBit> result = listTimeTrackings( base, employeeId, null );
		return result;
	}


	private int findIndex( TimeTrackerBase base, TimeBit tt ) {
		DependentTimePeriod period = createDependentTimePeriod( tt, null );
		return base.getDay( 0 ).findPeriod( period.isHoursOnly(), period.getType(), period.getName(),
			period.getStart() );
	}


	private DependentTimePeriod createDependentTimePeriod( TimeBit tt, Map<String, Object> bsmExtraValues ) {
		TTType type = null;
		try {
			type = TTType.forName( tt.getType() );
		}
		catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}
		String name = type == TTType.JOB ? tt.getJob() : tt.getAbsenceType();

		DateTime start = null;
		DateTime end = null;
		Double duration = null;
		if ( tt.getStart() != null && tt.getEnd() != null ) {
			start = new DateTime( tt.getStart().createDate( tt.getDate().getDate() ) );
			Time endTime = tt.getEnd();
			if ( endTime.getHours() == 0 && endTime.getMinutes() == 0 ) {
				endTime = new Time( 24, 0 );
			}
			end = new DateTime( endTime.createDate( tt.getDate().getDate() ) );
		}
		else {
			duration = tt.getDuration();
		}

		DependentTimePeriod period = new DependentTimePeriod( new DateTime( tt.getDate() ), start, end, duration,
			type, name, tt.getNote(), tt.getInternalNote(), null, null, null, null,
			null, null, null, null, null, null, null, null, null, null,
			null, (byte)0, null, null, false, null );
		setExtraValues( period, bsmExtraValues );

		if ( tt.getAssessableTime() != null ) {
			period.setAssessableTime( new Value( tt.getAssessableTime().doubleValue() ) );
		}
		if ( tt.getNormalizedTime() != null ) {
			period.setNormalizedTime( new Value( tt.getNormalizedTime().doubleValue() ) );
		}
		return period;
	}


	private void setExtraValues( DependentTimePeriod period, Map<String, Object> bsmExtraValues ) {
		if ( bsmExtraValues != null ) {
			if ( bsmExtraValues.containsKey( "customer" ) ) {
				period.setCustomer( new DocumentLink( "Default", "Customer", new Value( (String)bsmExtraValues.get( "customer" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "occupation" ) ) {
				period.setOccupation( new DocumentLink( "Default", "Occupation", new Value( (String)bsmExtraValues.get( "occupation" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "location" ) ) {
				period.setLocation( (String)bsmExtraValues.get( "location" ) );
			}
			if ( bsmExtraValues.containsKey( "contract" ) ) {
				period.setContract( new DocumentLink( "Default", "Contract", new Value( (String)bsmExtraValues.get( "contract" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "costUnit" ) ) {
				period.setCostUnit( new DocumentLink( "Default", "CostUnit", new Value( (String)bsmExtraValues.get( "costUnit" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "ticket" ) ) {
				period.setTicket( new DocumentLink( "Default", "Ticket", new Value( (String)bsmExtraValues.get( "ticket" ) ) ) );
			}
		}
	}


	@Override
	public Reply<?> deleteTravel( String id ) {
		return delete( "Travel", id );
	}


	@Override
	public Reply<Travel> listTravels( TravelFilter filter, List<String> bsmExtraFields ) {
		Reply<Travel> result = new Reply<Travel>( Travel.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Travel" );

		if ( filter.getShowMine() ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal, new Value( projectile.getUser() ) ) );
		}
		else if ( J.notNull( filter.getEmployeeId() ) ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal,
					new Value( new DocumentLink( "Default", "Employee", new Value( filter.getEmployeeId() ) ) ) ) );
		}

		Application application = projectile.getApplication();
		for ( Document document : application.perform( query ) ) {
			TravelBean entity = new TravelBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entity.fromDocument( document, bsmExtraFields, accessControl );
			result.add( entity );
		}
		return result;
	}


	@Override
	public EntityReply<Travel> updateTravel( String id, Travel entity ) {
		Travel oldTravel = getTravel( id, null ).getEntity();
		String oldStatus = oldTravel == null ? null : oldTravel.getTravelChecked();
		String newStatus = entity.getTravelChecked();
		boolean startWorkflow = !J.equal( oldStatus, newStatus ) && TravelStatus.APPLIED_FOR_CLEARANCE.getName().equals( newStatus );

		entity.setTravelChecked( null );  // clear status first, workflow code changes that later
		EntityReply<Travel> reply = updateAndSave( "Travel", id, entity, Travel.class, new TravelBean(), new TravelBean() );

		if ( !reply.isOk() ) {
			return reply;
		}

		entity = reply.getEntity();

		if ( startWorkflow ) {

			Application application = projectile.getApplication();

			TravelRequest request =
				new TravelRequest();
			try {
				request.travelDoc = application.load( new DocumentLink( "Default", "Travel", new Value( id ) ) );
			}
			catch ( DataNotFoundException ex ) {
				return new EntityReply<Travel>( Reply.notFound(
					Loc.name( "Travel" ).append( id ).toString( application ) ) );
			}

			TravelReply applicationReply = TravelManager.startTravelWorkflow( application, request );

			if ( applicationReply.message != null ) {
				reply.setMessage( applicationReply.message.toString( application ) );
			}
			if ( !applicationReply.ok ) {
				reply.setStatusCode( StatusCode.APPLICATION_ERROR );
			}

			reply.setEntity( getTravel( id, null ).getEntity() ); // re-read renewed document (new Travel-status)
		}
		return reply;
	}


	@Override
	public EntityReply<Travel> createTravel( Travel travel ) {
		return createAndSave( "Travel", travel, Travel.class, new TravelBean(), new TravelBean(), true );
	}


	@Override
	public EntityReply<Travel> getTravel( String id, List<String> bsmExtraFields ) {
		return read( "Travel", id, new TravelBean(), Travel.class, bsmExtraFields );
	}


	@Override
	public Reply<Drive> listDrives( DriveFilter filter, List<String> bsmExtraFields ) {
		Reply<Drive> result = new Reply<Drive>( Drive.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Drive" );

		if ( filter.getShowMine() ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal, new Value( projectile.getUser() ) ) );
		}
		else if ( J.notNull( filter.getEmployeeId() ) ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal,
					new Value( new DocumentLink( "Default", "Employee", new Value( filter.getEmployeeId() ) ) ) ) );
		}

		Application application = projectile.getApplication();
		for ( Document document : application.perform( query ) ) {
			DriveBean entity = new DriveBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entity.fromDocument( document, bsmExtraFields, accessControl );
			result.add( entity );
		}
		return result;
	}


	@Override
	public EntityReply<Drive> createDrive( Drive entity ) {
		return createAndSave( "Drive", entity, Drive.class, new DriveBean(), new DriveBean(), true );
	}

}
