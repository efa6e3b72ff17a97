/*
 * Utility methods for employee absences: checking whether a requested absence pushes a yearly
 * quota past its limit, mailing managers when an applied-for holiday is removed, deleting planned
 * presences dated up to now, and totalling special vacation days per kind. Every method is static
 * and keeps no state of its own; each reads through the Employee entity, components fetched from
 * the Application or Server, and WorkingTime datastore queries. The totals come back as a
 * SpecialVacations holder that fetchSpecialVacations fills through its constructor.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.UnitDocument;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class WorkingTimeUtils {

	/**
	 * Returns true when the requested absence would break a limit for its type, false otherwise.
	 * Three cases are checked: special vacation types against the calendar's per-type yearly
	 * limit, compensation against the compensation account, and MISC_SHORT against a maximum
	 * duration. Other types are never limited. The first two cases convert duration into days
	 * using the planned hours per day at start. Both then add the days already booked in start's
	 * calendar year.
	 */
	public static boolean vacationLimitExceeded( Projectile projectile, Employee e, String type, Date start, double duration ) {


		boolean vacationLimitExceeded = false;


		// A null employee is never limited.
		if( e == null ) return false;


		try {


			// An unknown type name makes forName throw ClassNotFoundException, which the catch at
			// the end turns into false.
			WorkingTimeType workingTimeType = WorkingTimeType.forName(type);

			if( WorkingTimeType.isSpecialVacation(workingTimeType) ) {




				Calendar calendar = e.getCalendar();

				// A null limit means the calendar sets no cap for this type, so the check is
				// skipped.
				Double limit = calendar.getVacationLimit(workingTimeType);

				if( limit != null ) {




					ComputationCache cc = ComputationCache.getInstance( EntityUtils.getApplication(e) );



					// requested duration in days, rounded to half or full days
					double dayAmount = 0.0;

					// Rounds the request to half or whole days: 4h at 8h/day gives 0.5 and stays,
					// 3h gives 0.375 and becomes 0.5, and 6h gives 0.75 and becomes 1.0. If no
					// positive planned time is found, dayAmount stays 0 and only existing entries
					// count.
					double hPerD = e.findPlannedWorkingTime(projectile, start, cc, Employee.FindContract.ONLY_SUITABLE, null);
					if( hPerD > 0.0 ) {
						dayAmount = duration / hPerD;
						if( dayAmount > 0.5 )
							dayAmount = 1.0;
						if( dayAmount < 0.5 )
							dayAmount = 0.5;
					}



					// year of the requested absence
					DateTime yearBegin = new DateTime(start);
					// Moves the date to January 1 of start's year. yearEnd, one year later, is
					// January 1 of the next year, so the query covers the whole calendar year.
					yearBegin.set( java.util.Calendar.MONTH, java.util.Calendar.JANUARY );
					yearBegin.set( java.util.Calendar.DAY_OF_MONTH, 1 );
					yearBegin.setMidnight( false );

					DateTime yearEnd = new DateTime(yearBegin);
					yearEnd.add( java.util.Calendar.YEAR, 1 );

					// Existing entries of the same type, in days, keyed by date.
					DateList<Double> list = e.findWorkingTimesInDays(projectile, yearBegin.getTime(), yearEnd.getTime(), type );

					double d = dayAmount;

					for( Date each : list.keySet() ) {
						// The entry already stored on the start date is not added, since dayAmount
						// stands for that day. Only an exact Date match is skipped.
						if( each.equals(start) ) continue;

						Double value = list.get(each);

						if( value != null )
							d += value;
					}


					// Strictly greater, so reaching the limit exactly is allowed: limit 2, booked
					// 1.5, request 0.5 gives 2.0, not exceeded.
					if( d > limit )
						vacationLimitExceeded = true;
				}

			}
			else if( workingTimeType == WorkingTimeType.COMPENSATION ) {


				ComputationCache cc = ComputationCache.getInstance( EntityUtils.getApplication(e) );

				// The cast throws ClassCastException for an Employee that is not an
				// EmployeeDocument; only ClassNotFoundException is caught.
				Document employee = ((EmployeeDocument)e).getDocument();

				DateTime date = new DateTime(start);




				DateTime yearBegin = new DateTime(date);
				yearBegin.set( java.util.Calendar.MONTH, java.util.Calendar.JANUARY );
				yearBegin.set( java.util.Calendar.DAY_OF_MONTH, 1 );
				yearBegin.setMidnight( false );

				DateTime yearEnd = new DateTime(yearBegin);
				yearEnd.add( java.util.Calendar.YEAR, 1 );

				// The limit here is the compensation account computed at the end of the year, not
				// a calendar setting.
				double limit = CompensationUtils.calculateCompensationAccount(employee, yearEnd);




				double dayAmount = 0.0;

				double hPerD = e.findPlannedWorkingTime(projectile, start, cc, Employee.FindContract.ONLY_SUITABLE, null);
				if( hPerD > 0.0 ) {
					dayAmount = duration / hPerD;
					if( dayAmount > 0.5 )
						dayAmount = 1.0;
					if( dayAmount < 0.5 )
						dayAmount = 0.5;
				}



				// compensation days already applied for in this year
				String realType = "AppliedFor_"+WorkingTimeType.COMPENSATION.toString();

				// Only entries stored with the applied-for compensation presence are summed.
				DateList<Double> list = e.findWorkingTimesInDays(projectile, yearBegin.getTime(), yearEnd.getTime(), realType );

				double d = dayAmount;

				for( Date each : list.keySet() ) {
					if( each.equals(start) ) continue;

					Double value = list.get(each);

					if( value != null )
						d += value;
				}


				// An account below one day always fails. For example, with limit 0.5 and a request
				// of 0.5, d is 0.5, which is not greater than the limit, but limit < 1.0 still
				// marks the request as exceeded.
				if( (d > limit) || (limit < 1.0) )
					vacationLimitExceeded = true;
			}
			else if( workingTimeType.equals(WorkingTimeType.MISC_SHORT) ) {


				Calendar cal = e.getCalendar();

				Double maxMiscShortAbsence = cal.getMaxMiscShortAbsenceDuration();

				if( maxMiscShortAbsence != null ) {
					// The raw duration is compared without any day conversion. A duration equal to
					// the maximum passes.
					if( maxMiscShortAbsence < duration )
						vacationLimitExceeded = true;
				}
			}
		}
		catch (ClassNotFoundException e1) {
			return false;
		}


		return vacationLimitExceeded;
	}


	/**
	 * Does nothing unless wt is APPLIED_FOR_HOLIDAY. The separate type argument only supplies the
	 * name shown in the mail text. Managers are collected from projects of the employee's jobs and
	 * from the employee's units, and each distinct manager receives one mail.
	 */
	public static void informOnDeletingAbsence( Application application, Employee employee, WorkingTimeType wt, DateTime begin, DateTime end, WorkingTimeType type ) {


		if( wt == WorkingTimeType.APPLIED_FOR_HOLIDAY ) {


			ProjectWorkflowConfig pwc = application.getComponentOfType(ProjectWorkflowConfig.class);
			Collection<Value> states = pwc.getActiveStates();



			// managers of active projects and units, keyed by document link
			Map<Object, Document> managers = new HashMap<Object,Document>();

			Set<Job> jobs = employee.getJobs();
			for (Job job : jobs) {


				Project project = job.getProject();

				if( project != null ) {


					// A project counts only when its active value is among the workflow config's
					// active states. The raw value is wrapped in Value so it can match the
					// collection's elements.
					if( states.contains(new Value(project.getActive())) ) {




						EntityList ems = project.getProjectManagers();
						for( int j=0; j<ems.size(); j++ ) {

							EmployeeDocument em = (EmployeeDocument)ems.getEntity(j);
							// Keying by document link means a person who manages several projects
							// or units is stored, and mailed, only once.
							managers.put( em.getDocument().createDocumentLink(), em.getDocument() );
						}

					}
				}
			}




			EntityList units = employee.getUnits();

			for (Iterator iterator = units.iterator(); iterator.hasNext();) {


				UnitDocument unit = (UnitDocument) iterator.next();

				Document doc = unit.getDocument();




				ValueList managerList = doc.collectionValue("UnitManagers");

				for (int i = 0; i < managerList.size(); i++) {

					try {
						// A manager link that cannot be resolved is logged and skipped, so the
						// other managers are still collected.
						Document document = application.getDocument(managerList.get(i).documentLinkValue());

						managers.put( document.createDocumentLink(), document );

					} catch( BsmException e ) {
						application.log(e);
					}
				}
			}




			// The mailer is looked up on the server, while Projectile and the directory service
			// come from the application.
			BsmMailer im = (BsmMailer) Server.getServer().getComponentOfType(BsmMailer.class);

			Projectile pmKernel = application.getComponentOfType( Projectile.class );

			DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );


			String title = new LocalizedString( "Application", "Applied-for $0 has been deleted", type.getName() ).toString(application);

			String name = employee.getCaption(false);

			// Builds "(begin - end)". A null begin or end is left out, so only an end gives "( -
			// end)" and neither gives "()".
			String dateFrame = "(";
			if( begin != null )
				dateFrame += begin.getDateString();
			if( end != null )
				dateFrame += " - "+ end.getDateString();
			dateFrame += ")";

			String body = new LocalizedString( "Application", "Applied-for $0 for $1 $2 has been deleted", new LocalizedString("Value.Presence", type.getName()), name, dateFrame ).toString(application);


			for (Iterator<Document> iterator = managers.values().iterator(); iterator.hasNext();) {


				Document manager = iterator.next();


				// Each mail gets its own envelope, with a sender built from Projectile and the
				// current manager as the single recipient.
				MailEnvelope envelope = new SimpleMailEnvelope( new EmployeeInternalMailRecipient(pmKernel) );
				envelope.addRecipient(new EmployeeInternalMailRecipient(directoryService, application.getAccessManager(), manager));

				Mail mail = new SimpleMail( application, envelope, title, (byte) 1 );
				mail.addPart( new SimpleMailPart(body) );

				// A fresh MemoryLog per send keeps the errors of each mail apart. Errors are only
				// logged and do not stop mails to the remaining managers.
				MemoryLog log = new MemoryLog( application );
				im.send( mail, log );

				if( log.hasErrors() )
					application.log( log.toString(application) );
			}
		}
	}


	/**
	 * Deletes the employee's WorkingTime entries that have the planned-presence value and a date
	 * up to the current local time. A null document does nothing.
	 */
	public static void deletePlannedPresences( Document employee ) {


		if( employee != null ) {


			Application application = employee.getApplication();

			DateTime now = application.getLocalTime().now();


			Query query = new Query();
			query.setType( "WorkingTime" );
			// With access control off, the query matches entries whatever the current user's
			// rights.
			query.setAccessControl(false);


			query.add( Query.exp( "Date", "<=", new Value(now)) );
			query.add( Query.exp( "Presence", "=", new Value(WorkingTimeType.PRESENT_PLANNED.toString())) );
			query.add( Query.exp( "Employee", "=", new Value(employee.createDocumentLink())) );


			CollectionDocument documents = application.performQuery(query);
			for( int i=0; i<documents.getDocumentCount(); i++ ) {

				try {
					Document wt = documents.getDocument(i);
					// Failures on one entry do not stop the loop. Access and application
					// exceptions are dropped silently, while datastore exceptions are logged.
					wt.delete( true, true, "Shredder" );
				}
				catch (AccessException ex) {}
				catch (ApplicationException ex) {}
				catch (DatastoreException ex) {	
					application.log(ex);
				}
			}
		}
	}


	/**
	 * Sums, per special vacation kind, the day shares of the employee's WorkingTime entries in the
	 * range. Both stored and applied-for entries count, the latter being presences prefixed with
	 * "AppliedFor_". Entries returned by the query whose presence matches none of the ten kinds
	 * are ignored.
	 */
	public static SpecialVacations fetchSpecialVacations( Document employee, DateTime beginDate, DateTime endDate ) {


		Application application = employee.getApplication();

		Projectile pm = application.getComponentOfType(Projectile.class);


		double specialVacation_Wedding = 0;
		double specialVacation_Birth = 0;
		double specialVacation_WeddingChildren = 0;
		double specialVacation_EmployeeAnniversary = 0;
		double specialVacation_Move = 0;
		double specialVacation_MoveJobReasons = 0;
		double specialVacation_SicknessRelations = 0;
		double specialVacation_DeathSpouse = 0;
		double specialVacation_DeathRelation = 0;
		double specialVacation_GoldenWeddingParents = 0;




		Query query = Query.create(false, "WorkingTime");
		query.add(Query.exp("Employee", "=", new Value( employee.createDocumentLink() )));

		// A null beginDate or endDate leaves that side of the range open.
		if( beginDate != null )
			query.add( Query.exp( "Date", ">=", new Value( beginDate ) ) );

		if( endDate != null )
			query.add( Query.exp( "Date", "<=", new Value( endDate ) ) );

		// The two presence conditions, the special vacation value and "AppliedFor", are grouped
		// into one expression added to the query.
		query.add( new QueryExpression( false, new QueryExpression[] {
				Query.exp("Presence", "~*", new Value( WorkingTimeType.SPECIAL_VACATION.toString() ) ),
				Query.exp("Presence", "~*", new Value( "AppliedFor" ) )
		} ) );


		// Both caches are created once and passed to every isHoliday call in the loop below.
		EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache( application.currentTransaction() );
		SortedMap<DateTime,Document> projectsCache = new TreeMap<DateTime,Document>();


		CollectionDocument wts = application.performQuery(query);




		for( int i = 0; i < wts.getDocumentCount(); i++ ) {


			Document wt = wts.getDocument(i);



			// portion of a day this entry counts for
			double share = 1.0;

			// No Mode counts as a full day. Mode 1 is half a day, and mode 0 derives the share
			// from hours. Any other mode keeps 1.0.
			if( wt.getValue("Mode").isNull() == false ) {


				int mode = wt.intValue("Mode");

				if( mode == 1 )
					share = 0.5;
				else if( mode == 0 ) {




					DateTime date = wt.dateValue("Date");

					de.norvovex.project.Employee employeeUtil = new de.norvovex.project.Employee(employee);

					// 8.0 is used when the estimate throws a DatastoreException.
					double busiHoursAtDate = 8.0;

					try {
						busiHoursAtDate = employeeUtil.getEstimatedWorkingTime(date);
					} catch (DatastoreException e) {
						application.log(e);
					}

					de.norvovex.calendar.Calendar calendar = employeeUtil.getCalendar();




					double hours = wt.doubleValue("Duration");

					// When zero hours are estimated for the date, the share stays 1.0.
					if( busiHoursAtDate != 0.0 ) {

						share = hours / busiHoursAtDate;

						if( share > 1.0 )
							share = 1.0;

						// A holiday result of 1 forces half a day before the rounding below.
						byte holiday = pm.isHoliday(calendar.getFiliale(), employee, new PureDate(date), contractsCache, projectsCache);
						if(holiday == 1) {
							share = 0.5;
						}


						// Rounds to half or whole days: 3h of 8 gives 0.375, which becomes 0.5,
						// and 6h gives 0.75, which becomes 1.0. A share of zero or less is left as
						// it is.
						if( share > 0.0 && share < 0.5 )
							share = 0.5;
						else if( share > 0.5 )
							share = 1.0;
					}
				}
			}


			// Each kind matches its plain presence name or the same name with this prefix. Only
			// exact string equality counts.
			String abbreviationForApplied = "AppliedFor_";
			String presence = wt.stringValue("Presence");


			if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_BIRTH.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_BIRTH.toString())) )  {
				specialVacation_Birth += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_DEATH_RELATION.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_DEATH_RELATION.toString())) )  {
				specialVacation_DeathRelation += share;
			}

			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_DEATH_SPOUSE.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_DEATH_SPOUSE.toString())) )  {
				specialVacation_DeathSpouse += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY.toString())) )  {
				specialVacation_EmployeeAnniversary += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS.toString())) )  {
				specialVacation_GoldenWeddingParents += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_MOVE.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_MOVE.toString())) )  {
				specialVacation_Move += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_MOVE_JOBREASONS.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_MOVE_JOBREASONS.toString())) )  {
				specialVacation_MoveJobReasons += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_SICKNESS_RELATIONS.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_SICKNESS_RELATIONS.toString())) )  {
				specialVacation_SicknessRelations += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_WEDDING.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_WEDDING.toString())) )  {
				specialVacation_Wedding += share;
			}
			else if (  (presence.equals(WorkingTimeType.SPECIAL_VACATION_WEDDING_CHILDREN.toString()) 
					|| presence.equals(abbreviationForApplied + WorkingTimeType.SPECIAL_VACATION_WEDDING_CHILDREN.toString())) )  {
				specialVacation_WeddingChildren += share;
			}
		}


		// The argument order must follow the constructor's parameter order, which differs from the
		// order the locals were declared in.
		SpecialVacations specialVacation = new SpecialVacations( 
				specialVacation_Wedding, 
				specialVacation_Birth, 
				specialVacation_WeddingChildren, 
				specialVacation_EmployeeAnniversary, 
				specialVacation_Move, 
				specialVacation_MoveJobReasons, 
				specialVacation_SicknessRelations, 
				specialVacation_DeathSpouse, 
				specialVacation_DeathRelation, 
				specialVacation_GoldenWeddingParents
		);


		return specialVacation;
	}


	/**
	 * Mutable holder of ten day totals, one per special vacation kind, as produced by
	 * fetchSpecialVacations.
	 */
	public static class SpecialVacations {

		private double specialVacation_Wedding;
		private double specialVacation_Birth;
		private double specialVacation_WeddingChildren;
		private double specialVacation_EmployeeAnniversary;
		private double specialVacation_Move;
		private double specialVacation_MoveJobReasons;
		private double specialVacation_SicknessRelations;
		private double specialVacation_DeathSpouse;
		private double specialVacation_DeathRelation;
		private double specialVacation_GoldenWeddingParents;


		public SpecialVacations( 
				double wedding, 
				double birth, 
				double weddingChildren, 
				double employeeAnniversary, 
				double move, 
				double moveJobReasons, 
				double sicknessRelations, 
				double deathSpouse, 
				double deathRelation, 
				double goldenWeddingParents) {

			// The assignments are in a different order from the parameters, but each parameter
			// goes to its matching field.
			this.specialVacation_Wedding=wedding;
			this.specialVacation_WeddingChildren=weddingChildren;
			this.specialVacation_Birth=birth;
			this.specialVacation_EmployeeAnniversary=employeeAnniversary;
			this.specialVacation_Move=move;
			this.specialVacation_MoveJobReasons=moveJobReasons;
			this.specialVacation_DeathRelation=deathRelation;
			this.specialVacation_DeathSpouse=deathSpouse;
			this.specialVacation_GoldenWeddingParents=goldenWeddingParents;
			this.specialVacation_SicknessRelations=sicknessRelations;
		}


		/**
		 * The getters return the stored totals, and the setters overwrite them without any range
		 * check.
		 */
		public double getSpecialVacation_Wedding() {
			return specialVacation_Wedding;
		}

		public void setSpecialVacation_Wedding(double specialVacation_Wedding) {
			this.specialVacation_Wedding = specialVacation_Wedding;
		}

		public double getSpecialVacation_Birth() {
			return specialVacation_Birth;
		}

		public void setSpecialVacation_Birth(double specialVacation_Birth) {
			this.specialVacation_Birth = specialVacation_Birth;
		}

		public double getSpecialVacation_WeddingChildren() {
			return specialVacation_WeddingChildren;
		}

		public void setSpecialVacation_WeddingChildren(
				double specialVacation_WeddingChildren) {
			this.specialVacation_WeddingChildren = specialVacation_WeddingChildren;
		}

		public double getSpecialVacation_EmployeeAnniversary() {
			return specialVacation_EmployeeAnniversary;
		}

		public void setSpecialVacation_EmployeeAnniversary(
				double specialVacation_EmployeeAnniversary) {
			this.specialVacation_EmployeeAnniversary = specialVacation_EmployeeAnniversary;
		}

		public double getSpecialVacation_Move() {
			return specialVacation_Move;
		}

		public void setSpecialVacation_Move(double specialVacation_Move) {
			this.specialVacation_Move = specialVacation_Move;
		}

		public double getSpecialVacation_MoveJobReasons() {
			return specialVacation_MoveJobReasons;
		}

		public void setSpecialVacation_MoveJobReasons(
				double specialVacation_MoveJobReasons) {
			this.specialVacation_MoveJobReasons = specialVacation_MoveJobReasons;
		}

		public double getSpecialVacation_SicknessRelations() {
			return specialVacation_SicknessRelations;
		}

		public void setSpecialVacation_SicknessRelations(
				double specialVacation_SicknessRelations) {
			this.specialVacation_SicknessRelations = specialVacation_SicknessRelations;
		}

		public double getSpecialVacation_DeathSpouse() {
			return specialVacation_DeathSpouse;
		}

		public void setSpecialVacation_DeathSpouse(double specialVacation_DeathSpouse) {
			this.specialVacation_DeathSpouse = specialVacation_DeathSpouse;
		}

		public double getSpecialVacation_DeathRelation() {
			return specialVacation_DeathRelation;
		}

		public void setSpecialVacation_DeathRelation(
				double specialVacation_DeathRelation) {
			this.specialVacation_DeathRelation = specialVacation_DeathRelation;
		}

		public double getSpecialVacation_GoldenWeddingParents() {
			return specialVacation_GoldenWeddingParents;
		}

		public void setSpecialVacation_GoldenWeddingParents(
				double specialVacation_GoldenWeddingParents) {
			this.specialVacation_GoldenWeddingParents = specialVacation_GoldenWeddingParents;
		}
	}
}
