/*
 * Resolves many kinds of input (documents, EmployeeDocument wrappers, document links, Values,
 * search text, Employee entities and access manager users) to Employee, Customer or Contact
 * documents, and maps between Employee documents and access manager users. isManager, getUser,
 * getPropertyNames and getProperty each start with the private resolve, which turns a supported
 * input into a document or null, and then read type-specific fields. getUser and remapUser are
 * inverses: a user's name serves as the key of its Employee document, and an Employee document
 * yields the user named by its Employee field. Address books are fetched lazily as application
 * components and cached until reload clears them.
 */
package de.norvovex.projectile;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Calendar;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.WorkflowUser;

import de.norvovex.mail.ContactAddressbook;
import de.norvovex.mail.CustomerAddressbook;
import de.norvovex.mail.EmployeeExternalAddressbook;
import de.norvovex.mail.EmployeeInternalAddressbook;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel2.entities.Employee;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directory service resolving an employee document
 * to a user.
 */
public class ProjectileDirectoryService implements DirectoryService, Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * Property names per document type, shared by all instances and read by getPropertyNames,
	 * which hands out the stored arrays directly.
	 */
	private static Map<String, String[]> availableProperties =
		new HashMap<String, String[]>();

	/**
	 * Document types accepted by mayReceiveExternalMail; being public and static, the set is
	 * shared by every instance.
	 */
	public static Set<String> mayReceiveExternalMail = new HashSet<String>();

	static {
		availableProperties.put("Employee", new String [] { "DisplayName", "Email" });
		availableProperties.put("Customer", new String [] { "DisplayName", "Email" });
		availableProperties.put("Contact", new String [] { "DisplayName", "Email" });

		mayReceiveExternalMail.add( "Employee" );
		mayReceiveExternalMail.add( "Customer" );
		mayReceiveExternalMail.add( "Contact" );
	}
	
	/**
	 * Returns this service only when the entity resolves to an Employee, Customer or Contact
	 * document; an entity that resolves to nothing or to any other type gives null.
	 */
	public synchronized DirectoryService isManager(String clientId, Object entity) {
		
		Document document = resolve( clientId, entity );
		
		if (document == null)
			return null;
		
		String type = document.getType();
		
		if ((!(type.equals("Employee"))) 
				&& (!(type.equals("Customer"))) 
				&& (!(type.equals("Contact")))) {
			
			return null;
			
		}
		
		return this;
	}

	/**
	 * Cache built by getAddressbooks and keyed by each address book's name; null until first use
	 * and again after reload.
	 */
	private Map<String, Addressbook> addressBooks;
	/**
	 * Cached EmployeeInternalAddressbook component, also reset by reload.
	 */
	private Addressbook primaryAddressbook;
	private Application application;

	public ProjectileDirectoryService( Application application ) {
		this.application = application;

		// When given the Server itself, the service keeps a ComponentApplication for the same
		// client id instead, so every later datastore, document and component lookup goes through
		// that object.
		if( this.application instanceof Server )
			this.application = new ComponentApplication( this.application.getClientId() );
	}

	/**
	 * Find the access manager user which corresponds to a
	 * document or document link.
	 * @param clientId Currently logged in client
	 * @param userObject Either an employee document or an employee document link
	 * @return AccessManager user instance
	 */
	@Override
	public synchronized User getUser(String clientId, Object userObject) {

		AccessManager accessManager = AccessManager.getInstance();

		// Shortcut for an Employee link: its first key is taken as the user name, matching
		// remapUser, which builds such a link from the user name. If the Employee data is not
		// found, the error is logged and the general path below is tried.
		if (userObject != null && userObject instanceof DocumentLink && ((DocumentLink) userObject).getType().equals("Employee")) {
			try {
				String key =Links.getFirstKey(application, ((DocumentLink) userObject));
				return accessManager.getUserByName(clientId,key);
			} catch (DataNotFoundException ex) {
				application.log( ex );
			}
		}

		Document employee = resolve( clientId, userObject );

		if (employee == null)
			return null;
		
		// Only Employee documents map to users; Customer and Contact documents give null.
		if( !employee.getType().equals( "Employee" ))
			return null;

		// The user name is read from the document's Employee field.
		return accessManager.getUserByName(clientId, employee.stringValue("Employee"));

	}

	@Override
	public synchronized Document remapUser(User user) {

		// Links to the Employee document in the application's default datastore whose key is the
		// user name, the reverse of getUser.
		DocumentLink link2Employee =
			new DocumentLink(application.getDefaultDatastore().getName(),"Employee", Value.create(user.getName()));
		// Access control is disabled on this link before loading, as resolve and
		// getWorkflowGroupName also do for their links.
		link2Employee.setAccessControl( false );

		Document employee = null;
		try {
			// A missing Employee document is an expected outcome and gives null without logging;
			// any other failure is logged and also gives null.
			employee = application.getDocument(user.getClientId(), link2Employee, false);
		} catch (DataNotFoundException ex) {
			// ok
		} catch (Exception ex) {
			application.log( ex );
		}

		return employee;
		
	}

	public synchronized String[] getPropertyNames(String clientId, Object entity) {

		Document document = resolve( clientId, entity );

		if (document == null)
			return null;

		String type = document.getType();

		// For Employee, Customer and Contact the static block has already filled this entry.
		String[] names = availableProperties.get(type);

		if (names == null) {

			if (type.equals("Employee")) {
				String n[] = new String[] { "DisplayName", "Email", "Signature",
					"DefaultSignature" };
				names = n;
			} else if (type.equals("Customer")) {
				String n[] = new String[] { "DisplayName", "Email" };
				names = n;
			} else if (type.equals("Contact")) {
				String n[] = new String[] { "DisplayName", "Email" };
				names = n;
			}

			availableProperties.put(type, names);

		}

		return names;

	}

	@Override
	public synchronized String getProperty(String clientId, Object entity, String name) {

		Document document = resolve( clientId, entity );

		if (document == null)
			return null;

		// DisplayName is answered for any resolved document, before its type is checked.
		if (name.equals("DisplayName")) {

			return document.getDisplayName(false);

		}

		String type = document.getType();

		if (type.equals("Employee")) {

			if (name.equals("Email")) {
              
				return document.stringValue("Email");
			
			}
			else if (name.equals("Signature")) {
				if (document.has("Signature"))
					return document.stringValue("Signature");
				else
					return null;
			}
			else if (name.equals("DefaultSignature")) {
				// DefaultSignature comes back as "1" or "0", and a document without that field
				// counts as "0", whereas a missing Signature, GUI or ForceGUI gives null.
				if (document.has("DefaultSignature"))
					return document.booleanValue("DefaultSignature") ? "1" : "0";
				else
					return "0";
			}
			else if (name.equals("GUI")) {
				if (document.has("GUI"))
					return document.stringValue("GUI");
				else
					return null;
			}
			else if (name.equals("ForceGUI")) {
				if (document.has("ForceGUI"))
					return document.stringValue("ForceGUI");
				else
					return null;
			}
			
		} else if (type.equals("Customer")) {

			if (name.equals("Email"))
				return document.stringValue("Email");

		} else if (type.equals("Contact")) {

			if (name.equals("Email"))
				return document.stringValue("Email");

		}

		// Unknown property names, and documents of any other type, end here with null.
		return null;
	}

	// - Helper ----------------------------------------------------------------

	private Document resolve(String clientId, Object entity) {

		// Inputs are tried in a fixed order: documents and EmployeeDocument wrappers are returned
		// directly, text is searched, Employee entities and links are loaded, users are remapped,
		// and anything else gives null.
		if (entity instanceof Document) {
			return (Document) entity;
		}
		
		else if (entity instanceof EmployeeDocument) {
			return ((EmployeeDocument) entity).getDocument();
		}

		String searchQuery = null;
		
		if (entity instanceof Value) {
			
			// A Value with type code 0 becomes search text; one with type code 8 is replaced by
			// its document link and reaches the link branch below; a Value with any other type
			// code matches no branch and yields null.
			if( ((Value) entity).getType() == 0 )
				searchQuery = ((Value) entity).stringValue();
			else if( ((Value) entity).getType() == 8 )
				entity = ((Value) entity).documentLinkValue();
			
		}
		
		if( entity instanceof String )
			searchQuery = (String) entity;
		
		// The trimmed text is matched with "like" against both Name and FirstName of Employee
		// documents for the given client.
		if( searchQuery != null ) {
			// Try to identify employee by either name or firstname
			
			searchQuery = searchQuery.trim();
			
			Query q = new Query();
			q.setDocumentType( "Employee" );
			q.add(
				Query.or(
					Query.exp( "Name", "like", new Value( searchQuery )),
					Query.exp( "FirstName", "like", new Value( searchQuery ))
				)
			);
			q.setClientId( clientId );
			
			CollectionDocument coll = application.getDefaultDatastore().query( q );
			
			// Only an unambiguous match counts: text matching the first names of two employees
			// gives null, just as no match does.
			if( coll.getDocumentCount() == 0 || coll.getDocumentCount() > 1 )
				return null;
			
			return coll.getDocument( 0 );
		}
		
		if( entity instanceof Employee ) {
			// An Employee entity becomes a link keyed by its id in the datastore named "Default"
			// and is then loaded like any other link.
			entity = new DocumentLink( "Default", "Employee", new Value( ((Employee) entity).getId() ));
		}

		if (entity instanceof DocumentLink) {
			
			// Access control is switched off on a new link built from the given one, not on the
			// caller's object; any failure while loading is logged and gives null.
			DocumentLink documentLink = new DocumentLink( (DocumentLink) entity );
			documentLink.setAccessControl( false );
			
			try {
				return application.getDocument(clientId, documentLink, false );
			} catch (Exception ex) {
				application.log( ex );
				return null;
			}
		}
		
		else if (entity instanceof User) {
			return remapUser( (User) entity );
		}
		
		else
			return null;

	}

	/**
	 * Drops both address-book caches; the next getAddressbooks or getPrimaryAddressbook call
	 * fetches the components again.
	 */
	public void reload() {
		addressBooks = null;
		primaryAddressbook = null;
	}

	@Override
	public synchronized boolean mayReceiveInternalMail( String type ) {

		// Only the Employee type passes this check for internal mail.
		return StringUtils.equal( "Employee", type, true, true, false );

	}

	@Override
	public synchronized boolean mayReceiveExternalMail( String type ) {

		return mayReceiveExternalMail.contains( type );

	}

	public Map<String, Addressbook> getAddressbooks() {

		// The map is filled with four components, the primary one first; each is stored under its
		// own name, so a later book with the same name replaces an earlier one.
		if( addressBooks == null ) {

			addressBooks = new HashMap<String, Addressbook>();

			Addressbook a = getPrimaryAddressbook();
			addressBooks.put(a.getName(), a);

			a = application
					.getComponentOfType(EmployeeExternalAddressbook.class);
			addressBooks.put(a.getName(), a);

			a = application
					.getComponentOfType(CustomerAddressbook.class);
			addressBooks.put(a.getName(), a);

			a = application
					.getComponentOfType(ContactAddressbook.class);
			addressBooks.put(a.getName(), a);

		}

		return addressBooks;

	}

	public Addressbook getPrimaryAddressbook() {

		if( primaryAddressbook == null ) {

			primaryAddressbook = (Addressbook) application
					.getComponentOfType(EmployeeInternalAddressbook.class);

		}

		return primaryAddressbook;

	}

	/**
	 * Translate a workflow group id to a project, unit or group name.
	 * @param clientId Client for which this is done
	 * @param workflowGroupId Workflow group id
	 * @return Localized string for display.
	 */
	public synchronized LocalizedString getWorkflowGroupName( String clientId, String workflowGroupId ) {

		// The first character, in either case, selects the target and the rest is the key: "P42"
		// links to Project "42" and "u7" to Unit "7" in the Default datastore, and "g3" links to
		// Group "3" in the Rights datastore. That document's caption is returned as an unlocalized
		// string.
		if( (workflowGroupId != null) && (workflowGroupId.length() > 0)) {

			char sign = Character.toLowerCase(workflowGroupId.charAt(0));

			DocumentLink link = null;

			if (sign == 'p') {
				link = new DocumentLink("Default", "Project", new Value(workflowGroupId.substring(1)));
			}
			else if (sign == 'u') {
				link = new DocumentLink("Default", "Unit", new Value(workflowGroupId.substring(1)));
			}
			else if (sign == 'g') {
				link = new DocumentLink("Rights", "Group", new Value(workflowGroupId.substring(1)));
			}

			if( link != null ) {

				link.setAccessControl(false);

				return new LocalizedString( null, application.getCaption(clientId, link, true));

			}

		}

		// Null ids, empty ids and ids with any other first letter fall back to the localized
		// "Group $0" text, with the id as its argument.
		return new LocalizedString( "System", "Group $0", workflowGroupId );

	}

	/**
	 * The calendar is chosen by the employee's Filiale value; a user without an employee document
	 * gets the standard calendar.
	 */
	public Calendar getCalendar( com.cyteto.v20.access.User user ) {

		Projectile projectile = ProjectileImpl.getInstance( application );

		Document employee = remapUser( user );

		if (employee == null)
			return projectile.getStandardCalendar();

		return projectile.getCalendar(employee.stringValue("Filiale"));
	}
	
	/**
	 * Get the user name, followed by the employee values marked
	 * to be shown in the ballot initiator name.
	 * @param user Workflow user
	 * @return Name for display in a ballot
	 */
	public String getUserNameForBallot(WorkflowUser user)
	{
		String retval = user.getName();
		String value;
		
		// An empty workflow user name is returned unchanged, without looking up an employee.
		if (retval.isEmpty())
			return retval;
			  
		User realUser = (User) user.getRealUser();
		
		Document employee = remapUser( realUser );		
		
		// A user without an employee document has no values to add.
		if (employee == null)
			return retval;
		
		boolean hasValues = false;

		// Each field index whose ShowInBallotInitiatorName property is true adds its localized
		// value, and empty values are skipped. For "user1" with shown values "Sales" and "North"
		// the result is "user1 (Sales; North)"; with no non-empty value it stays "user1".
		for (int i = 0; i < employee.size(); i++)
		{
		  Value showInBallotValue = employee.getProperty (i, "ShowInBallotInitiatorName");
		  if (showInBallotValue != null && showInBallotValue.booleanValue())
		  {
			value = employee.getLocalizedValue(i);
			
			if( value.isEmpty() ) {
				continue;
			}
			
			if( hasValues )
			  retval += "; ";
			else {
			  retval += " (";
			  hasValues = true;
			}
			
			retval += value;
		  }
		}		
		
		if( hasValues ) {
		  retval += ")";
		}
		
		return retval;
	}    
	
	/**
	 * Looks up the user by numeric id and maps it to an Employee document through whichever
	 * DirectoryService component the application provides; an unknown id gives null.
	 */
	public static Document getEmployeeForUserId( Application application, String clientId, Integer userId ) {

		AccessManager accessManager = AccessManager.getInstance();

		com.cyteto.v20.access.User user = accessManager.getUserById( clientId, userId );

		if (user != null) {

			DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);

			return directoryService.remapUser(user);

		} else {
			return null;
		}

	}
	
	/**
	 * Asks the DirectoryService component of the document's own application for the access manager
	 * user, passing the document's client id.
	 */
	public static com.cyteto.v20.access.User getUserIdForEmployee(Document employee) {

		Application application = employee.getApplication();

		DirectoryService directoryService = application
				.getComponentOfType(DirectoryService.class);

		return directoryService.getUser(employee.getClientId(), employee);

	}

	@Override
	public UserId getUserIdForExternalId(String clientId,String id)
	{
		// The external id is used as the key of an Employee link in the Default datastore, so
		// getUser's link branch looks up the user with that id as its name; no user gives null.
		DocumentLink link = new DocumentLink("Default", "Employee", new Value(id));
		com.cyteto.v20.access.User user = this.getUser(clientId, link);
		
		if (user != null)
		{
			return new UserId( user );
		}
		else
		{
			return null;
			
		}
	}	
}
