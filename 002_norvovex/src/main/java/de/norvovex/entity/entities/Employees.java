/*
 * Static helpers around employees: classifying status names, creating links and snapshots, listing
 * all employees, finding those with a default role, and deciding whether an employee belongs to a
 * unit in a given country. The country check takes the employee from the context document when it
 * has one and otherwise from the current user, then tests each of that employee's units.
 */
package de.norvovex.entity.entities;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.entity.adapter.snapshot.EmployeeSnapshotImpl;
import de.norvovex.entity.link.EmployeeLinkImpl;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Employees {

	public static enum Status {
		Fixed,
		External,
		Freelancer,
		Abstract,
		AbstractExternal,
		NotSet,
		Resource,
		Other
	}


	/**
	 * An empty name gives NotSet and a name matching no constant gives Other; valueOf is
	 * case-sensitive, so "Fixed" maps to Fixed but "fixed" maps to Other.
	 */
	public static Status parseStatus( String statusName ) {
		if( StringUtils.isEmpty( statusName ) )
			return Status.NotSet;

		Status status = null;
		try {
			status = Status.valueOf( statusName );
		}
		catch( Throwable ex ) {
			// ignore
		}
		if( status == null )
			status = Status.Other;
		return status;
	}


	public static boolean isAbstract( Status status ) {
		return status == null ? false : isAbstract( status.name() );
	}


	/**
	 * Prefix test on the name, so both Abstract and AbstractExternal count, and null counts as not
	 * abstract.
	 */
	public static boolean isAbstract( String statusName ) {
		return statusName == null ? false : statusName.startsWith( "Abstract" );
	}


	public static EmployeeSnapshot createSnapshot( EmployeeDocument d ) {
		return new EmployeeSnapshotImpl( d );
	}


	public static EmployeeSnapshot createSnapshot( Document d ) {
		return new EmployeeSnapshotImpl( d );
	}


	/**
	 * A null link yields null; an unresolvable one is logged and yields a link whose employee id
	 * is null.
	 */
	public static EmployeeLink createLink( Application application, String clientId, DocumentLink l ) {
		if( l == null )
			return null;

		String employeeId = null;
		try {
			employeeId = Links.getFirstKey( application, l );
		}
		catch( DataNotFoundException ex ) {
			application.log( ex );
		}
		return new EmployeeLinkImpl( clientId, employeeId );
	}


	public static Iterable<EmployeeSnapshot> findAll( Application application, boolean allClients ) {
		Query query = Query.create( false, "Employee" );

		// Fields listed by EmployeeSnapshotImpl are registered for early loading on the query
		// before each result is wrapped in a snapshot.
		for( String field : EmployeeSnapshotImpl.getEarlyLoadFields() ) {
			SQLDatastore.earlyLoad( query, field );
		}

		List<EmployeeSnapshot> employees = new ArrayList<>();

		for( Document d : application.perform( query ) ) {
			employees.add( new EmployeeSnapshotImpl( d ) );
		}

		return employees;
	}


	/**
	 * Checks the units of the employee attached to the current Projectile user; units whose
	 * snapshot is null are skipped and the first match returns true.
	 */
	private static boolean isCountry( Application application, String country ) {
		Projectile projectile = ProjectileImpl.getInstance( application );

		EmployeeSnapshot employee = Employees.createSnapshot( projectile.getUser() );

		List<UnitLink> units = employee.getUnits();
		for( int u = 0; u < units.size(); u++ ) {
			UnitLink unitLink = units.get( u );
			UnitSnapshot unitSnapshot = unitLink.snapshot( application );
			if( unitSnapshot == null )
				continue;

			if( J.equal( country, unitSnapshot.getCountry() ) )
				return true;
		}

		return false;
	}


	public static boolean isSwitzerland( ContextParameters contextParameters ) {
		return isCountry( contextParameters, "Switzerland" );
	}


	public static boolean isCountry( ContextParameters contextParameters, String country ) {
		Application application = contextParameters.getApplication();
		Document d = contextParameters.getDocument();

		// Without a document, or with a missing or null Employee value, the check falls back to
		// the current user's units.
		if( d == null || !d.has( "Employee" ) || d.get( "Employee" ).isNull() ) {
			return isCountry( application, country );
		}

		EmployeeLink employeeLink = new EmployeeLinkImpl( application, application.getClientId(), d.documentLinkValue( "Employee" ) );

		EmployeeSnapshot employee = employeeLink.snapshot( application );

		List<UnitLink> units = employee.getUnits();
		for( int u = 0; u < units.size(); u++ ) {
			UnitLink unitLink = units.get( u );
			UnitSnapshot unitSnapshot = unitLink.snapshot( application );
			if( unitSnapshot == null )
				continue;

			if( J.equal( country, unitSnapshot.getCountry() ) )
				return true;
		}

		return false;
	}


	/**
	 * Resolves the role name through the default-role map; an unknown name leaves roleLink null,
	 * and that null is what the query then compares against.
	 */
	public static CollectionDocument getEmployeesForRole( Application application, String role ) {
		Map<String, DocumentLink> roles = ProjectileImpl.getInstance( application ).getDefaultRoles( false );
		DocumentLink roleLink = roles.get( role );

		return getEmployeesForRole( application, roleLink );
	}


	public static CollectionDocument getEmployeesForRole( Application application, DocumentLink roleLink ) {
		Query query = Query.create( false, "Employee" );
		query.add( Query.exp( "DefaultRole", Comparator.Type.Equal, new Value( roleLink ) ) );

		return application.perform( query );
	}

}
