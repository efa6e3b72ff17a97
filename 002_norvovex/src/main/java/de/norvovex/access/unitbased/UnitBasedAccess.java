/*
 * Decides whether the current user, a job or a project falls under unit-based restrictions, based
 * on one configuration object per application. getInstance creates that object once, fills its
 * persistent fields from the "UnitBasedAccess"/"Default" config document and caches it in
 * application data. While the active flag is false, every check answers false. The employee checks
 * compare the current user with the managers and/or members of the configured employee units. The
 * project check tests the project's unit against the configured project units plus their
 * sub-units, and the job check goes through the job's project. Both results are computed once and
 * kept for the life of the instance.
 */
package de.norvovex.access.unitbased;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.pojo.DocumentKeyCollectionAdapter;
import com.cyteto.v20.document.pojo.PersistentField;
import com.cyteto.v20.document.pojo.PersistentObject;
import com.cyteto.v20.document.pojo.PojoDocument;

import de.norvovex.entity.adapter.snapshot.EmployeeSnapshotImpl;
import de.norvovex.entity.entities.EmployeeLink;
import de.norvovex.entity.entities.UnitLink;
import de.norvovex.entity.entities.UnitSnapshot;
import de.norvovex.entity.link.EmployeeLinkImpl;
import de.norvovex.entity.link.UnitLinkImpl;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * unit based access properties
 */
@PersistentObject
public class UnitBasedAccess {

	private Application application;
	/**
	 * getInstance and registerInstance share this application-data key, so registerInstance
	 * replaces whatever getInstance cached.
	 */
	private static String KEY = UnitBasedAccess.class.getSimpleName();

	/**
	 * get current instance from application
	 * @param application application
	 */
	public static UnitBasedAccess getInstance( Application application ) {


		// A null result means no instance exists yet for this application, so one is built and
		// configured.
		UnitBasedAccess unitBasedAccess = (UnitBasedAccess)application.getData( KEY );
		if ( unitBasedAccess == null ) {

			ClientsDatastore clientsDatastore = ClientsDatastore.getInstance( application );
			Document configDocument = clientsDatastore.getConfigDocument( "UnitBasedAccess", "Default");

			unitBasedAccess = new UnitBasedAccess( application );
			if ( configDocument != null ) {

				// Copies the persistent fields (active flag and both unit lists) from the config
				// document into the new instance; without a config document, active stays false
				// and every check answers false.
				PojoDocument.fromDocument( configDocument, unitBasedAccess);
			} else {

				BsmLogger.logger.debug( "No config document found for unit based access in config/clients" );
			}

			// The instance is cached even when no config was found, so the config lookup runs at
			// most once per application.
			application.putData( KEY, unitBasedAccess );
		}

		return unitBasedAccess;
	}

	/**
	 * Construct with application
	 * @param application application
	 */
	public UnitBasedAccess( Application application ) {

		this.application = application;
	}

	private boolean active = false;
	private List<String> relevantProjectUnits;  // Project.Unit
	private List<String> relevantEmployeeUnits; // Unit.Managers and Unit.Members

	/**
	 * Working variable for isRestrictedUnitMember; the cached results live in
	 * restrictedEmployeeByFlags.
	 */
	private Boolean restrictedEmployee;
	/**
	 * Indexed by the flag sum computed in isRestrictedUnitMember: 1 = managers only, 2 = members
	 * only, 3 = both; 0 (neither role) always ends up false. A null entry means that combination
	 * has not been computed yet.
	 */
	private Boolean[] restrictedEmployeeByFlags = new Boolean[4];
	/**
	 * Built lazily on the first project check that finds a unit link and never rebuilt, so later
	 * changes to relevantProjectUnits do not affect it.
	 */
	private HashSet<String> restrictedProjectUnits;

	@PersistentField
	public boolean getActive() {
		return active;
	}
	public void setActive( boolean active ) {
		this.active = active;
	}

	@PersistentField( valueAdapter = DocumentKeyCollectionAdapter.class )
	public List<String> getRelevantProjectUnits() {
		return relevantProjectUnits;
	}
	public void setRelevantProjectUnits( List<String> relevantProjectUnits ) {
		this.relevantProjectUnits = relevantProjectUnits;
	}

	@PersistentField( valueAdapter = DocumentKeyCollectionAdapter.class )
	public List<String> getRelevantEmployeeUnits() {
		return relevantEmployeeUnits;
	}
	public void setRelevantEmployeeUnits( List<String> relevantEmployeeUnits ) {
		this.relevantEmployeeUnits = relevantEmployeeUnits;
	}

	/**
	 * Same check as isRestrictedUnitMember(), which covers both managers and members.
	 */
	public boolean isRestrictedEmplyoee() {

		return isRestrictedUnitMember();
	}

	/**
	 * check if employee is manager or member of unit
	 * @return <code>true</code> if restricted
	 */
	public boolean isRestrictedUnitMember() {

		return isRestrictedUnitMember( true, true );
	}

	/**
	 * check if employee is manager of unit
	 * @return <code>true</code> if restricted
	 */
	public boolean isRestrictedUnitManager() {

		return isRestrictedUnitMember( true, false );
	}

	/**
	 * check if employee is manager and/or member of unit
	 * @param unitManagers check for manager role
	 * @param unitMembers check for member role
	 * @return <code>true</code> if restricted
	 */
	public boolean isRestrictedUnitMember( boolean unitManagers, boolean unitMembers ) {

		if ( !active ) {

			return false;
		}

		// The result is cached separately for each combination of manager/member flags.
		int flags = ( unitManagers ? 1 : 0 ) + ( unitMembers ? 2 : 0 );
		// Reuses the cached answer for this role combination when there is one; otherwise the
		// units are scanned below.
		restrictedEmployee = restrictedEmployeeByFlags[ flags ];
		if ( restrictedEmployee == null ) {

			EmployeeLink currentUserLink = new EmployeeLinkImpl( EmployeeSnapshotImpl.getCurrentUser( application ) );

			// With no employee units configured, the scan is skipped and the result becomes false.
			if ( J.notEmpty( relevantEmployeeUnits ) ) {

				for ( String unitId : relevantEmployeeUnits ) {

					// Each unit id is resolved within the application's current client; units
					// without a snapshot are skipped.
					UnitLink unitLink = new UnitLinkImpl( application.getClientId(), unitId );
					UnitSnapshot unitSnapshot = unitLink.snapshot( application );

					if ( unitSnapshot != null ) {

						List<EmployeeLink> members = new ArrayList<EmployeeLink>();
						if ( unitManagers ) {

							members.addAll( unitSnapshot.getManagers( true, application ) );
						}

						if ( unitMembers ) {

							members.addAll( unitSnapshot.getMembers( true, application ) );
						}

						for ( EmployeeLink member : members ) {

							// Compares links with equals; the first match ends the member loop.
							if ( currentUserLink.equals( member ) ) {

								restrictedEmployee = true;
								break;
							}
						}

						// A match was found in this unit, so the remaining configured units are
						// not loaded.
						if ( restrictedEmployee != null ) {

							break;
						}
					}
				}
			}

			if ( restrictedEmployee == null ) {

				restrictedEmployee = false;
			}
			// The answer, including false, is cached per instance, so later calls do not load unit
			// snapshots again.
			restrictedEmployeeByFlags[ flags ] = restrictedEmployee;
		}

		return restrictedEmployee;
	}

	/**
	 * check if job should be restricted
	 * @param job job document
	 * @return <code>true</code> if restricted
	 */
	public boolean isRestrictedJob( Document job ) {

		if ( !active ) {

			return false;
		}

		// A job without a Project link is never restricted.
		DocumentLink link = job.documentLinkValue( "Project" );
		if ( link != null ) {

			try {

				// If the project can no longer be loaded, the job is treated as unrestricted.
				Document project = application.load( link );
				return isRestrictedProject( project );
			} catch ( DataNotFoundException ex ) {

				// document deleted?
				return false;
			}
		}
		return false;
	}

	/**
	 * check if project should be restricted
	 * @param project project document
	 * @return <code>true</code> if restricted
	 */
	public boolean isRestrictedProject( Document project ) {

		if ( !active ) {

			return false;
		}

		// A project without a Unit link is never restricted.
		DocumentLink projectUnitLink = project.documentLinkValue( "Unit" );
		if ( projectUnitLink != null ) {

			try {

				String projectUnit = Links.getFirstKey( application, projectUnitLink );

				// Builds the set of configured unit ids plus all sub-units. For example,
				// configured "A" with sub-units "A1" and "A2" gives {A, A1, A2}, so a project in
				// A2 is restricted. A configured id is kept even when its snapshot is null.
				if ( restrictedProjectUnits == null ) {

					HashSet<String> units = new HashSet<String>();
					if ( J.notEmpty( relevantProjectUnits ) ) {

						for ( String unitId : relevantProjectUnits ) {

							units.add( unitId );

							UnitLink unitLink = new UnitLinkImpl( application.getClientId(), unitId );
							UnitSnapshot unit = unitLink.snapshot( application );
							if ( unit != null ) {

								for ( UnitLink subUnit : unit.getSubUnits( true, application ) ) {

									units.add( subUnit.getUnitId() );
								}
							}
						}
					}
					restrictedProjectUnits = units;
				}

				return restrictedProjectUnits.contains( projectUnit );
			} catch ( DataNotFoundException ex ) {

				// project or unit deleted?
				return false;
			}
		}
		return false;
	}

	/**
	 * <code>true</code>, if current employee is a restricted unit manager
	 * and already has a job in the project
	 * @param project project
	 * @return <code>true</code> if allowed
	 */
	public static boolean mayAddJob( Document project ) {

		// Uses the cached instance of the project's own application.
		Application application = project.getApplication();
		UnitBasedAccess unitBasedAccess = getInstance( application );
		// Only users who are managers of a configured unit can get true; every other user gets
		// false.
		if ( unitBasedAccess.isRestrictedUnitManager() ) {

			Projectile projectile = ProjectileImpl.getInstance( application );
			DocumentLink currentEmployeeLink = new DocumentLink( projectile.getUser() );

			ValueList jobs = project.collectionValue( "Jobs" );
			// Loads each job linked in the project's Jobs and returns true at the first job whose
			// Employee is the current user. Jobs that cannot be loaded are skipped.
			for ( Value linkValue : jobs ) {

				try {

					Document job = application.load( linkValue.documentLinkValue() );
					if ( J.equal( job.documentLinkValue( "Employee" ), currentEmployeeLink ) ) {

						return true;
					}
				} catch ( DataNotFoundException ex ) {
				}
			}
		}

		return false;
	}

	/**
	 * register instance
	 * @param application application
	 */
	public static void registerInstance( Application application ) {

		// The new instance is unconfigured and inactive. Because getInstance finds it cached, the
		// config document is not read again, and every check answers false.
		application.putData( KEY, new UnitBasedAccess( application ) );
	}
}
