/*
 * Builds contact pick-lists for views and looks up per-customer records. The static load methods
 * read the customer (or supplier, end customer or partner) link from the view's document and load
 * that customer. They drop blocked contacts, sort the rest by caption, publish the list as a named
 * collection on the CollectionManager, point the field components at it, and clear field values
 * whose links no longer resolve. The instance methods use the wrapped customer document and a
 * ComputationCache to find customer-wise price, occupation and resource-item documents. Further
 * helpers gather contacts through the sub-customer tree, hand ownership of private documents to
 * the creating employee, and copy inherited address fields onto contacts.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.FieldComponent;

import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Customer
{

    public static final String CUSTOMER_CHANGED_ADDRESS = "CustomerChangedAddress";

    /**
     * Customer document wrapped by this instance; the three getCustomerWise methods take its
     * "ContactNumber" as the cache key and match queries against its document link.
     */
    private Document document;
	
	public Customer( Document document )
	{
		this.document = document;
	}
	
	/**
	 * Refreshes the Contact/Contact2/Contact3, OrderContact and InvoiceContact fields, each only
	 * if the view has it. Every section rebuilds the same "Contacts_Of_" collection, so a view
	 * with several of these fields computes the list more than once. The view is redisplayed once
	 * at the end.
	 */
	public static void loadContacts( View view )
	{
		Application application = view.getApplication();
		Document document = view.getDocument();
		
		Document customer = null;
		
		DocumentLink customerLink = null;		
		try
		{
			// A "Customer" field wins; "Supplier" is read only when hasValue("Customer") is false.
			if( document.hasValue( "Customer" ) )
			{
				customerLink = document.getValue("Customer").documentLinkValue();			
			}
			else if( document.hasValue( "Supplier" ) )
			{
				customerLink = document.getValue("Supplier").documentLinkValue();				
			}

			// An empty link leaves customer null, which later sends every contact field down the
			// "Empty" branch.
			if( customerLink != null )
			{
				customer = application.load( customerLink );
			}
		}
		catch( DataNotFoundException ex )
		{			
		}

		// Contact
		if( view.get( "Contact" ) != null )
		{
			// No customer, either because there was no link or because loading it threw
			// DataNotFoundException: the fields get the shared "Empty" collection, cleared in
			// place, and their values are reset.
			if( customer == null )
			{
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList coll = collectionManager.getCollection( "Empty" );
				coll.clear();
				((FieldComponent)view.get( "Contact" )).setQuery( null ); 
				((FieldComponent)view.get( "Contact" )).setCollection( "Empty" );
				// Resetting to an empty document-link value keeps a contact from a previously
				// chosen customer from staying in the field.
				document.setValue( "Contact", new Value( Value.TYPE_DOCUMENT_LINK ) );
				if( view.get( "Contact2" ) != null )
				{
					((FieldComponent)view.get( "Contact2" )).setQuery( null ); 
					((FieldComponent)view.get( "Contact2" )).setCollection( "Empty" );
					document.setValue( "Contact2", new Value( Value.TYPE_DOCUMENT_LINK ) );				
				}				
				if( view.get( "Contact3" ) != null )
				{
					((FieldComponent)view.get( "Contact3" )).setQuery( null ); 
					((FieldComponent)view.get( "Contact3" )).setCollection( "Empty" );
					document.setValue( "Contact3", new Value( Value.TYPE_DOCUMENT_LINK ) );				
				}								
			}
			else
			{
				// The collection name is built from the customer document's string form, so one
				// customer's list is shared by all contact fields that use this name.
				String collectionName = "Contacts_Of_" + customer;
				((FieldComponent)view.get( "Contact" )).setQuery( null ); 
				((FieldComponent)view.get( "Contact" )).setCollection( collectionName );
				if( view.get( "Contact2" ) != null )
				{
					((FieldComponent)view.get( "Contact2" )).setQuery( null ); 
					((FieldComponent)view.get( "Contact2" )).setCollection( collectionName );
				}
				if( view.get( "Contact3" ) != null )
				{
					((FieldComponent)view.get( "Contact3" )).setQuery( null ); 
					((FieldComponent)view.get( "Contact3" )).setCollection( collectionName );
				}
				

				// The list built here is the one the removal loop below shortens and the sort then
				// reads.
				ValueList contacts = new ValueListImpl( customer.getValue( "Contacts" ).collectionValue() );
				
				// Remove documents which are blocked
				for( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ )
				{					
					Value contactValue = contacts.get( contactIndex );
					Document contactDoc = null;
					try
					{
						contactDoc = application.load( contactValue.documentLinkValue() );
					}
					catch( DataNotFoundException ex )
					{
					}
					if( contactDoc != null && contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" ) )
					{
						contacts.remove( contactIndex );
						contactIndex--;
					}
				}
				
				// Sort contacts alphabetically
				ValueList contactsSorted = new ValueListImpl();
				// Captions become TreeMap keys, so the list follows String natural order
				// (case-sensitive). Two contacts with the same caption collapse into the one put
				// last.
				TreeMap<String, Value>  map = new TreeMap<String, Value>();
				for( int k = 0; k < contacts.size(); k++ )
				{
					Value v = contacts.get( k );
					DocumentLink link = v.documentLinkValue();
					map.put( application.getCaption( link ), v );
				}
				Iterator iterator = map.keySet().iterator();  
				while( iterator.hasNext() ) 
				{  
				   String caption = (String) iterator.next();  
				   Value v = map.get( caption );  
				   contactsSorted.add( v );
				}
				
				// Publishing under collectionName fills the list the field components were just
				// pointed at.
				application.getCollectionManager().setCollection( collectionName, contactsSorted );

				// The value is cleared only if its target document no longer exists; a null link
				// or an access denial leaves it alone (see isBrokenContact).
				if( isBrokenContact( document.getValue( "Contact" ).documentLinkValue(), application ) )
				{
					document.setValue( "Contact", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}
				if( document.hasValue( "Contact2" ) && isBrokenContact( document.getValue( "Contact2" ).documentLinkValue(), application ) )
				{
					document.setValue( "Contact2", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}		
				if( document.hasValue( "Contact3" ) && isBrokenContact( document.getValue( "Contact3" ).documentLinkValue(), application ) )
				{
					document.setValue( "Contact3", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}								
			}
		}
		
		// OrderContact 
		if( view.get( "OrderContact" ) != null )
		{
			// The selected tab index is saved, the "Finanzen" tab is selected while OrderContact
			// is updated, and the saved index is selected again after the update.
			Tabs tabs = view.getTabs();
			int selectedTab = tabs != null ? tabs.getSelectedTabIndex() : 0;
			if( tabs != null )
			{
				int tabCount = tabs.getTabCount();
				if( tabCount > 0 )
				{
					tabs.select( "Finanzen" );
				}
			}
			
			if( customer == null )
			{
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList coll = collectionManager.getCollection( "Empty" );
				coll.clear();
				((FieldComponent)view.get( "OrderContact" )).setQuery( null ); 
				((FieldComponent)view.get( "OrderContact" )).setCollection( "Empty" );
				document.setValue( "OrderContact", new Value( Value.TYPE_DOCUMENT_LINK ) );
			}
			else
			{
				// Same name and same content as the Contact section, so this overwrites that
				// collection with an equal list.
				String collectionName = "Contacts_Of_" + customer;
				((FieldComponent)view.get( "OrderContact" )).setQuery( null ); 
				((FieldComponent)view.get( "OrderContact" )).setCollection( collectionName );

				ValueList contacts = new ValueListImpl( customer.getValue( "Contacts" ).collectionValue() );
				
				// Remove documents which are blocked
				for( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ )
				{					
					Value contactValue = contacts.get( contactIndex );
					Document contactDoc = null;
					try
					{
						contactDoc = application.load( contactValue.documentLinkValue() );
					}
					catch( DataNotFoundException ex )
					{
					}
					if( contactDoc != null && contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" ) )
					{
						contacts.remove( contactIndex );
						contactIndex--;
					}
				}
				
				// Sort contacts alphabetically
				ValueList contactsSorted = new ValueListImpl();
				TreeMap<String, Value>  map = new TreeMap<String, Value>();
				for( int k = 0; k < contacts.size(); k++ )
				{
					Value v = contacts.get( k );
					DocumentLink link = v.documentLinkValue();
					map.put( application.getCaption( link ), v );
				}
				Iterator iterator = map.keySet().iterator();  
				while( iterator.hasNext() ) 
				{  
				   String caption = (String) iterator.next();  
				   Value v = map.get( caption );  
				   contactsSorted.add( v );
				}
				
				application.getCollectionManager().setCollection( collectionName, contactsSorted );

				if( isBrokenContact( document.getValue( "OrderContact" ).documentLinkValue(), application ) )
				{
					document.setValue( "OrderContact", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}
			}
			if( tabs != null )
			{
				tabs.select( selectedTab );
			}
		}
		// InvoiceContact 
		if( view.get( "InvoiceContact" ) != null )
		{
			// InvoiceContact follows the same steps as OrderContact, without the tab switching.
			if( customer == null )
			{
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList coll = collectionManager.getCollection( "Empty" );
				coll.clear();
				((FieldComponent)view.get( "InvoiceContact" )).setQuery( null ); 
				((FieldComponent)view.get( "InvoiceContact" )).setCollection( "Empty" );
				document.setValue( "InvoiceContact", new Value( Value.TYPE_DOCUMENT_LINK ) );
			}
			else
			{
				String collectionName = "Contacts_Of_" + customer;
				((FieldComponent)view.get( "InvoiceContact" )).setQuery( null ); 
				((FieldComponent)view.get( "InvoiceContact" )).setCollection( collectionName );

				ValueList contacts = new ValueListImpl( customer.getValue( "Contacts" ).collectionValue() );
				
				// Remove documents which are blocked
				for( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ )
				{					
					Value contactValue = contacts.get( contactIndex );
					Document contactDoc = null;
					try
					{
						contactDoc = application.load( contactValue.documentLinkValue() );
					}
					catch( DataNotFoundException ex )
					{
					}
					if( contactDoc != null && contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" ) )
					{
						contacts.remove( contactIndex );
						contactIndex--;
					}
				}
				
				// Sort contacts alphabetically
				ValueList contactsSorted = new ValueListImpl();
				TreeMap<String, Value>  map = new TreeMap<String, Value>();
				for( int k = 0; k < contacts.size(); k++ )
				{
					Value v = contacts.get( k );
					DocumentLink link = v.documentLinkValue();
					map.put( application.getCaption( link ), v );
				}
				Iterator iterator = map.keySet().iterator();  
				while( iterator.hasNext() ) 
				{  
				   String caption = (String) iterator.next();  
				   Value v = map.get( caption );  
				   contactsSorted.add( v );
				}
				
				application.getCollectionManager().setCollection( collectionName, contactsSorted );

				if( isBrokenContact( document.getValue( "InvoiceContact" ).documentLinkValue(), application ) )
				{
					document.setValue( "InvoiceContact", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}
			}
		}		

		
		view.redisplay();
	}

	/**
	 * Fills "ContactEndCustomer" from the contacts of the document linked in "EndCustomer".
	 */
	public static void loadContactsForEndCustomer( View view )
	{
		loadContacts( view, "EndCustomer", "ContactEndCustomer" );
	}
	
	/**
	 * Generic single-field version: it reads the customer link from customerFieldName and fills
	 * contactFieldName. Unlike loadContacts(View), it does not clear broken links and does not
	 * redisplay the view.
	 */
	public static void loadContacts( View view, String customerFieldName, String contactFieldName )
	{
		Application application = view.getApplication();
		Document document = view.getDocument();
		
		Document endCustomer = null;
		
		try
		{
			DocumentLink endCustomerLink = document.getValue( customerFieldName ).documentLinkValue();
			if( endCustomerLink != null )
			{
				endCustomer = application.load( endCustomerLink );
			}
		}
		catch( DataNotFoundException ex )
		{			
		}

		if( view.get( contactFieldName ) != null )
		{
			if( endCustomer == null )
			{
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList coll = collectionManager.getCollection( "Empty" );
				coll.clear();
				((FieldComponent)view.get( contactFieldName )).setQuery( null ); 
				((FieldComponent)view.get( contactFieldName )).setCollection( "Empty" );
				document.setValue( contactFieldName, new Value( Value.TYPE_DOCUMENT_LINK ) );
			}
			else
			{
				// Prefixing the contact field name gives a collection separate from
				// "Contacts_Of_". For example, "EndCustomer" and "ContactEndCustomer" yield
				// "ContactEndCustomer_Of_" plus the customer's string form.
				String collectionName = contactFieldName + "_Of_" + endCustomer;
				((FieldComponent)view.get( contactFieldName )).setQuery( null ); 
				((FieldComponent)view.get( contactFieldName )).setCollection( collectionName );
	
				ValueList contacts = new ValueListImpl( endCustomer.getValue( "Contacts" ).collectionValue() );
				
				// Remove documents which are blocked
				for( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ )
				{					
					Value contactValue = contacts.get( contactIndex );
					Document contactDoc = null;
					try
					{
						contactDoc = application.load( contactValue.documentLinkValue() );
					}
					catch( DataNotFoundException ex )
					{
					}
					if( contactDoc != null && contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" ) )
					{
						contacts.remove( contactIndex );
						contactIndex--;
					}
				}
				
				// Sort contacts alphabetically
				ValueList contactsSorted = new ValueListImpl();
				TreeMap<String, Value>  map = new TreeMap<String, Value>();
				for( int k = 0; k < contacts.size(); k++ )
				{
					Value v = contacts.get( k );
					DocumentLink link = v.documentLinkValue();
					map.put( application.getCaption( link ), v );
				}
				Iterator iterator = map.keySet().iterator();  
				while( iterator.hasNext() ) 
				{  
				   String caption = (String) iterator.next();  
				   Value v = map.get( caption );  
				   contactsSorted.add( v );
				}
				
				application.getCollectionManager().setCollection( collectionName, contactsSorted );
			}
		}
		
	}
	
	
	/**
	 * Partner version: it reads "PartnerCustomer" and uses its own "EmptyPartner" collection.
	 * PartnerContact2 shares the list, but only PartnerContact is cleared when there is no partner
	 * and checked for a broken link. There is no redisplay here.
	 */
	public static void loadPartners( View view )
	{
		Application application = view.getApplication();
		Document document = view.getDocument();

		Document partner = null;
		
		try
		{
			DocumentLink partnerLink = document.getValue( "PartnerCustomer" ).documentLinkValue();
			if( partnerLink != null )
			{
				partner = application.load( partnerLink );
			}
		}
		catch( DataNotFoundException ex )
		{			
		}

		if( view.get( "PartnerContact" ) != null )
		{
			if( partner == null )
			{
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList coll = collectionManager.getCollection( "EmptyPartner" );
				coll.clear();
				((FieldComponent)view.get( "PartnerContact" )).setQuery( null ); 
				((FieldComponent)view.get( "PartnerContact" )).setCollection( "EmptyPartner" );
				document.setValue( "PartnerContact", new Value( Value.TYPE_DOCUMENT_LINK ) );
			}
			else
			{
				String collectionName = "PartnerContacts_Of_" + partner;
				((FieldComponent)view.get( "PartnerContact" )).setQuery( null ); 
				((FieldComponent)view.get( "PartnerContact" )).setCollection( collectionName );
				if( view.get( "PartnerContact2" ) != null )
				{
					((FieldComponent)view.get( "PartnerContact2" )).setQuery( null ); 
					((FieldComponent)view.get( "PartnerContact2" )).setCollection( collectionName );
				}
	
				ValueList contacts = new ValueListImpl( partner.getValue( "Contacts" ).collectionValue() );
				
				// Remove documents which are blocked
				for( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ )
				{					
					Value contactValue = contacts.get( contactIndex );
					Document contactDoc = null;
					try
					{
						contactDoc = application.load( contactValue.documentLinkValue() );
					}
					catch( DataNotFoundException ex )
					{
					}
					if( contactDoc != null && contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" ) )
					{
						contacts.remove( contactIndex );
						contactIndex--;
					}
				}
				
				// Sort contacts alphabetically
				ValueList contactsSorted = new ValueListImpl();
				TreeMap<String, Value>  map = new TreeMap<String, Value>();
				for( int k = 0; k < contacts.size(); k++ )
				{
					Value v = contacts.get( k );
					DocumentLink link = v.documentLinkValue();
					map.put( application.getCaption( link ), v );
				}
				Iterator iterator = map.keySet().iterator();  
				while( iterator.hasNext() ) 
				{  
				   String caption = (String) iterator.next();  
				   Value v = map.get( caption );  
				   contactsSorted.add( v );
				}
				
				application.getCollectionManager().setCollection( collectionName, contactsSorted );
				
				if( isBrokenContact( document.getValue( "PartnerContact" ).documentLinkValue(), application ) )
				{
					document.setValue( "PartnerContact", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}
			}
		}
		
	}	

	/**
	 * Returns the CustomerwiseExternalPrice document for this customer and the given employee id,
	 * or null. It returns null at once when the application has no such template. Cache hits skip
	 * the query.
	 */
	public Document getCustomerWiseExternalPrice( String employeeId, ComputationCache recalculateCache )
	{
		Application application = document.getApplication();
		DocumentTemplate cwepTemplate = application.getTemplate( "CustomerwiseExternalPrice" );
		if( cwepTemplate == null )
		{
			return null;
		}
		// Cache key part; the query itself matches on the document link, not on this number.
		String customerId = document.stringValue( "ContactNumber" );
		
		Document result = null;

		if( recalculateCache.hasCustomerwiseExternalPriceDocument( customerId, employeeId ) )
		{
			result = recalculateCache.getCustomerwiseExternalPriceDocument( customerId, employeeId );
		}
		else
		{
			// The query loads all matching rows and runs with access control off. It filters on
			// this customer's link and on an Employee link built from the current datastore name,
			// the type "Employee" and the given id.
			Query q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) ); 		
			q.setAccessControl( false );
			q.setDocumentType( "CustomerwiseExternalPrice" );
			q.add( Query.exp( "Customer", "=", new Value( document.createDocumentLink() ) ) );
			q.add( Query.exp( "Employee", "=", new Value( new DocumentLink( application.getCurrentDatastore().getName(), "Employee", new Value( employeeId ) ) ) ) );
			CollectionDocument documents = application.performQuery( q );
			// Only the first match is used when several exist.
			if( documents.getDocumentCount() > 0 )
			{
				result = documents.getDocument(0);
			}
			// The result is stored even when it is null.
			recalculateCache.putCustomerwiseExternalPriceDocument( customerId, employeeId, result );
		}
		return result;
	}
	
	
	/**
	 * Same lookup pattern as getCustomerWiseExternalPrice, for CustomerwiseOccupation keyed by
	 * occupation id, but without the template check.
	 */
	public Document getCustomerWiseOccupation( String occupationId, ComputationCache recalculateCache )
	{
		Application application = document.getApplication();
		String customerId = document.stringValue( "ContactNumber" );

		
		Document result = null;

		if( recalculateCache.hasCustomerwiseOccupationDocument( customerId, occupationId ) )
		{
			result = recalculateCache.getCustomerwiseOccupationDocument( customerId, occupationId );
		}
		else
		{

			Query q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) ); 
			q.setAccessControl( false );
			q.setDocumentType( "CustomerwiseOccupation" );
			q.add( Query.exp( "Customer", "=", new Value( document.createDocumentLink() ) ) );
			q.add( Query.exp( "Occupation", "=", new Value( new DocumentLink( application.getCurrentDatastore().getName(), "Occupation", new Value( occupationId ) ) ) ) );
	
			CollectionDocument documents = application.performQuery( q );
			if( documents.getDocumentCount() > 0 )
			{
				result = documents.getDocument(0);
			}

			recalculateCache.putCustomerwiseOccupationDocument( customerId, occupationId, result );
		}
		
		return result;
	}

	/**
	 * Same lookup pattern for CustomerwiseResourceItem keyed by resource item id, also without a
	 * template check.
	 */
	public Document getCustomerWiseResourceItem( String resourceItemId, ComputationCache recalculateCache )
	{
		Application application = document.getApplication();
		String customerId = document.stringValue( "ContactNumber" );
		
		Document result = null;

		if( recalculateCache.hasCustomerwiseResourceItemDocument( customerId, resourceItemId ) )
		{
			result = recalculateCache.getCustomerwiseResourceItemDocument( customerId, resourceItemId );
		}
		else
		{
		
			Query q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) ); 
			q.setAccessControl( false );
			q.setDocumentType( "CustomerwiseResourceItem" );
			q.add( Query.exp( "Customer", "=", new Value( document.createDocumentLink() ) ) );
			q.add( Query.exp( "ResourceItem", "=", new Value( new DocumentLink( application.getCurrentDatastore().getName(), "ResourceItem", new Value( resourceItemId ) ) ) ) );
	
			CollectionDocument documents = application.performQuery( q );
			if( documents.getDocumentCount() > 0 )
			{
				result = documents.getDocument(0);
			}
			recalculateCache.putCustomerwiseResourceItemDocument( customerId, resourceItemId, result );
		}
		
		return result;
	}
	
	/**
	 * Like loadContacts, but it fills the named field and "Assistant". The list also holds the
	 * contacts of direct sub-customers and of the parent customer, one level each way. Only the
	 * customer's own contacts are filtered for blocked status.
	 */
	public static void loadContactsHierarchy( View view, String fieldName )
	{
		Application application = view.getApplication();
		Document document = view.getDocument();
		
		Document customer = null;
		
		try
		{
			DocumentLink customerLink = document.getValue( "Customer" ).documentLinkValue();
			if( customerLink != null )
			{
				customer = application.load( customerLink );
			}
		}
		catch( DataNotFoundException ex )
		{			
		}
		if( view.get( fieldName ) != null )
		{
			if( customer == null )
			{
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList coll = collectionManager.getCollection( "Empty" );
				coll.clear();
				( (FieldComponent)view.get( fieldName ) ).setQuery( null ); 
				( (FieldComponent)view.get( fieldName ) ).setCollection( "Empty" );
				document.setValue( fieldName, new Value( Value.TYPE_DOCUMENT_LINK ) );
				if( view.get( "Assistant" ) != null )
				{
					( (FieldComponent)view.get( "Assistant" ) ).setQuery( null ); 
					( (FieldComponent)view.get( "Assistant" ) ).setCollection( "Empty" );
					document.setValue( "Assistant", new Value( Value.TYPE_DOCUMENT_LINK ) );					
				}
			}
			else
			{
				String collectionName = "Contacts_Of_" + customer;
				( (FieldComponent)view.get( fieldName  ) ).setQuery( null ); 
				( (FieldComponent)view.get( fieldName  ) ).setCollection( collectionName );
				if( view.get( "Assistant" ) != null )
				{
					( (FieldComponent)view.get( "Assistant" ) ).setQuery( null ); 
					( (FieldComponent)view.get( "Assistant" ) ).setCollection( collectionName );					
				}

				// Sort contacts alphabetically & remove documents which are blocked
				ValueList contactsSorted = new ValueListImpl();
				TreeMap<String, Value>  map = new TreeMap<String, Value>();
				// Only this list goes through the blocked filter; contacts added later from sub-
				// and parent customers are put into the map unfiltered.
				ValueList contacts = new ValueListImpl( customer.getValue( "Contacts" ).collectionValue() );
				
				// Remove documents which are blocked
				for( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ )
				{					
					Value contactValue = contacts.get( contactIndex );
					Document contactDoc = null;
					try
					{
						contactDoc = application.load( contactValue.documentLinkValue() );
					}
					catch( DataNotFoundException ex )
					{
					}
					if( contactDoc != null && contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" ) )
					{
						contacts.remove( contactIndex );
						contactIndex--;
					}
				}
				
				for( int k = 0; k < contacts.size(); k++ )
				{
					Value v = contacts.get( k );
					DocumentLink link = v.documentLinkValue();					
					// Keys are captions, so a sub-customer or parent contact with the same caption
					// replaces the entry put before it. The parent's contacts, added last, win.
					map.put( application.getCaption( link ), v );
				}
								
				//1. SubCustomers
				if( customer.hasValue( "SubCustomers" ) )
				{
					ValueList subCustomers = new ValueListImpl( customer.getValue( "SubCustomers" ).collectionValue() );

					for( int custIndex = 0; custIndex < subCustomers.size(); custIndex++ )
					{
						DocumentLink link = subCustomers.get( custIndex ).documentLinkValue();
						// Access control is turned off on the link itself before loading, so a
						// sub-customer the user cannot see still contributes its contacts.
						link.setAccessControl( false );							
						try
						{
							Document subCustDoc = application.load( link );
							// A sub-customer that cannot be found is skipped without logging.
							if( subCustDoc != null )
							{
								ValueList subContacts = subCustDoc.collectionValue( "Contacts" );
								
								for( int contIndex = 0; contIndex < subContacts.size(); contIndex++ )
								{
									Value v = subContacts.get( contIndex );
									DocumentLink linkCont = v.documentLinkValue();
																		
									map.put( application.getCaption( linkCont ), v );
								}
							}
						}
						catch (DataNotFoundException ex)
						{
						}
					}
				}

				//2. ParentCustomer
				if( customer.hasValue( "ParentCustomer" ) && !customer.getValue( "ParentCustomer" ).isNull() )
				{
					try
					{
						Document parentCustomer;
						// A datastore failure is logged and an access failure is ignored; in both
						// cases the list is published without the parent's contacts.
						parentCustomer = customer.followLink("ParentCustomer", false);

						if( parentCustomer != null )
						{
							ValueList parContacts = parentCustomer.collectionValue( "Contacts" );
							
							for( int contIndex = 0; contIndex < parContacts.size(); contIndex++ )
							{
								Value v = parContacts.get( contIndex );
								DocumentLink linkCont = v.documentLinkValue();
																	
								map.put( application.getCaption( linkCont ), v );
							}
						}	
					}
					catch (DatastoreException ex)
					{
						application.log( ex );
					}
					catch (AccessException ex)
					{
						//All ok
					}					
				}
				
				Iterator iterator = map.keySet().iterator();  
				while( iterator.hasNext() ) 
				{  
				   String caption = (String) iterator.next();  
				   Value v = map.get( caption );  
				   contactsSorted.add( v );
				}
				application.getCollectionManager().setCollection( collectionName, contactsSorted );
				    
				// Both the target field and Assistant are reset only when their links point to
				// documents that no longer exist.
				if( isBrokenContact( document.getValue( fieldName ).documentLinkValue(), application ) )
				{
					document.setValue( fieldName, new Value( Value.TYPE_DOCUMENT_LINK ) );
				}
				if( document.hasValue( "Assistant" ) && isBrokenContact( document.getValue( "Assistant" ).documentLinkValue(), application ) )
				{
					document.setValue( "Assistant", new Value( Value.TYPE_DOCUMENT_LINK ) );
				}
			}
		}
		
		view.redisplay();
	}
	
	/**
	 * Returns, rather than publishes, the unblocked contacts of the customer linked in
	 * customerField and of every customer below it. The result is sorted by caption. If the
	 * customer cannot be loaded, the result is an empty list.
	 */
	public static ValueList loadContactsBelowCustomerHierarchy( Document currentViewDoc, String customerField ) 
	{
		Application application = currentViewDoc.getApplication();
		
		ValueList contactsOfCustomerHierarchy  = new ValueListImpl();
		Document customer = null;
		    try 
		    {
				customer = application.load( currentViewDoc.getValue( customerField ).documentLinkValue() );
			}
		    catch (DataNotFoundException e) 
		    {

			}
		    if( customer != null )
		    {
		    	contactsOfCustomerHierarchy = Customer.getContactsForCustomerHierarchy( customer, new ValueList() );
		    }
	    
		// Sort contacts alphabetically
		ValueList contactsSorted = new ValueListImpl();
		TreeMap<String, Value>  map = new TreeMap<String, Value>();
		// Shared suffix counter for caption collisions across the whole loop.
		int c = 0;
		for( int k = 0; k < contactsOfCustomerHierarchy.size(); k++ )
		{
			Value v = contactsOfCustomerHierarchy.get( k );
			DocumentLink link = v.documentLinkValue();
			String caption = application.getCaption( link );
			// When put returns an earlier value, that earlier contact is put back under caption
			// plus counter, so no contact is lost. For example, two contacts captioned "Meier":
			// the second replaces the first under "Meier", and the first is stored as "Meier0". A
			// third collision on any caption would get the suffix 1.
			Value old =  map.put( caption, v );
			if( old != null )
			{
				caption = caption  + c++; 
				map.put( caption, old );
			}
		}
		// Values come out in TreeMap key order, which places "Meier" before "Meier0".
		contactsSorted.addAll( map.values() );
			    
		return contactsSorted;
	}
	
	
	/**
	 * Depth-first walk down "SubCustomers" that collects unblocked contact links.
	 * resolvedCustomers carries the ids of visited customers across the recursion, so a customer
	 * reached twice or through a cycle is expanded only once.
	 */
	private static ValueList getContactsForCustomerHierarchy( Document customer, ValueList resolvedCustomers )
	{
		Application application = customer.getApplication();
		
		ValueList result = new ValueListImpl();
		
		ValueList contacts = customer.collectionValue( "Contacts" );
				
		try
		{
			//Contact vorhanden prüfen
			for( int i = 0; i < contacts.size(); i++ )
			{
				DocumentLink contactLink = contacts.get( i ).documentLinkValue();
				// This load has no catch of its own: one missing contact throws to the outer
				// handler, which logs it. Only what was collected before the failure is returned,
				// and the remaining contacts and sub-customers are skipped.
				Document contactDoc = application.load( contactLink );
				boolean blocked = contactDoc.hasValue( "Blocked" ) && contactDoc.booleanValue( "Blocked" );
				if( !blocked )
				{
					result.add( contactLink );
				}
			}

			// Merken das wir das Customer-Dokument schon besucht haben
			resolvedCustomers.add( customer.getId().toString() );
				
			// Starts as an empty list, so a customer without "SubCustomers" ends the recursion.
			ValueList subCustomers = new ValueListImpl( application );
				if( customer.hasValue( "SubCustomers" ) )
				{
					subCustomers = customer.collectionValue( "SubCustomers" );				
				}
				
				for( int i = 0; i < subCustomers.size(); i++ )
				{
					DocumentLink subCustomerLink = subCustomers.get( i ).documentLinkValue();
					
					// Hier darf nur der Inhalt der unterliegenden Ressourcen geladen werden, wenn wir das Customer-Dokument nicht schon vorher besucht haben
					
					if( !resolvedCustomers.contains( new Value( subCustomerLink.getId().toString() ) ) )
					{										
						Document subCustomer = application.load( subCustomerLink );				
						// The recursive result for the sub-customer is merged into this customer's
						// result.
						result.add( getContactsForCustomerHierarchy( subCustomer, resolvedCustomers ), false, (byte) 1 );
					}
				}
		}
		catch( DataNotFoundException e )
		{
			application.log( e );
		}
			
		return result;
	}

	/**
	 * Returns true only when the linked document cannot be found. A null link returns false, and
	 * an access denial also returns false because the document exists. Access control is switched
	 * off on the caller's link object.
	 */
	public static boolean isBrokenContact( DocumentLink contactLink, Application application )
	{
		if( contactLink == null )
		{
			return false;
		}
		boolean brokenLink = false;
		try
		{
			contactLink.setAccessControl( false );
			application.getDocument( contactLink );
		}
		catch( DataNotFoundException ex )
		{
			brokenLink = true;
		}
		catch( AccessException ex )
		{
			// Okay
		}
		return brokenLink;
	}

	/**
	 * For documents with Private set and a non-null CreateUser, gives ownership of the document's
	 * individual access rights to the user account of the creating employee. Any failure along the
	 * way leaves the owner unchanged.
	 */
	public static void setNewOwner( Document document )
	{
		if( 
			document.hasValue( "Private" ) && document.getValue( "Private" ).booleanValue() &&
			document.hasValue( "CreateUser" ) && !document.getValue( "CreateUser" ).isNull() 
		)
		{
			Application application = document.getApplication();
			
			Document createEmployee = null;
			try
			{
				// Failures to follow the link are logged and leave createEmployee null, so nothing
				// else happens.
				createEmployee = document.followLink( "CreateUser", false );
			}
			catch( DataNotFoundException e )
			{
				application.log( e );
			}
			catch( AccessException e )
			{
				application.log( e );
			}
			
			if( createEmployee != null && createEmployee.getType().equals( "Employee" ) )
			{
				AccessManager accessManager = application.getAccessManager();		
				// The employee's first key field holds the value used as the user name in the
				// access manager lookup for this client.
				int keyIndex = (Integer) createEmployee.getKeyIndexes().get( 0 );
				User createUser = accessManager.getUserByName( application.getClientId(), createEmployee.stringValue( keyIndex ) );
				
				if( createUser != null )
				{
	        		IndividualAccessRights accessRights = AccessManager.getRights( document, true );	        		
	        		accessRights.setOwner( createUser.getId() );
				}
			}
		}
	}
	
	
	/**
	 * Collects the customer's fields whose "InheritAddressFieldsInContact" property is true and
	 * which also exist in the Contact template. The map goes from field name to the customer's
	 * value. An unset property defaults to "0", which is read as false.
	 */
	public static Map<String, Value> getInheritAddressFieldsInContact( Document customer )
	{
		Map<String, Value> map = new HashMap<String, Value>();
		DocumentTemplate contactTemplate = customer.getApplication().getTemplate( "Contact" );
		for( int i = 0; i < customer.size(); i++ )
		{
			String fieldName = customer.getName( i ); // z.B. Street
			if( 
					customer.getProperty( i, "InheritAddressFieldsInContact", new Value( "0" ) ).booleanValue() 
					&&
					contactTemplate.hasValue( fieldName )
			) 
			{
				map.put( fieldName, customer.getValue( i ) );
			}			
		}		
		return map;
	}
	
	/**
	 * Copies the inheritable address fields from the customer to every contact listed in
	 * fieldNameContacts and saves each one. Contacts that fail to load are logged and skipped.
	 */
	public static void contactsInheritAddress( Document customer, String fieldNameContacts )
	{
		if( customer != null  &&  customer.hasValue( fieldNameContacts ) && customer.collectionValue( fieldNameContacts ).size() > 0 )
		{	
			Application application = customer.getApplication();		
			ValueList contacts = customer.collectionValue( fieldNameContacts );
			for( int i = 0; i < contacts.size(); i++ )
			{				
				Document contact = null;													
				try
				{
					contact = application.load( contacts.get( i ).documentLinkValue() );			
				}
				catch( DataNotFoundException e )
				{
					application.log( e );
				}
				
				if( contact != null )
				{
					// The field map is recomputed for each contact, with the same result each
					// time.
					Map<String, Value> inheritAddressFields = getInheritAddressFieldsInContact( customer );
					
					Iterator iterator = inheritAddressFields.keySet().iterator();
					while( iterator.hasNext() )
					{
					   String addressField = (String) iterator.next();
					   contact.setValue( addressField, inheritAddressFields.get( addressField ) );
					}
					
					// Actions on the "Default" datastore are switched off only around this save.
					// Both exceptions are caught, so they are switched back on even when the save
					// fails.
					application.getDatastore( "Default" ).activateActions( false );
					try
					{
						contact.save( true );
					}
					catch( DatastoreException e )
					{
						application.log( e );
					}
					catch( ApplicationException e )
					{
						application.log( e );
					}
					application.getDatastore( "Default" ).activateActions( true );
				}	
			}
		}
	}
}
