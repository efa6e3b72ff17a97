/*
 * Imports customers and then their contacts from two semicolon-delimited text files into the
 * Default datastore, running as an application action. perform loads three translation tables from
 * the SkyrixImport customization before either import, since both read them, and imports customers
 * first because each contact is linked to a customer looked up by its firm id. Each line is split
 * by getFields. Category, country and title values pass through getTranslatedValue, whose "Skip
 * this record" result drops the line. Lines whose customer key or contact number is already found
 * are skipped.
 */
package de.norvovex.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

import de.norvovex.money.Currency;
import de.norvovex.projectile.Projectile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ImportSkyrixCustomer extends GeneralAction
{
	
	/**
	 * Each table maps a source value to a target value. They stay null until loadTranslations
	 * fills them, and remain null if the customization is missing.
	 */
	private Hashtable categoryTranslation = null;
	private Hashtable countryTranslation = null;
	private Hashtable titleTranslation = null;
	/**
	 * Assigned at the start of perform. loadTranslations and customerImport read it, so they must
	 * run after that assignment.
	 */
	Projectile projectile = null;
	
    public void perform( Object source )
	{
		projectile = application.getComponentOfType( Projectile.class );
		
		loadTranslations();
		// Both paths are relative to the process's working directory. A missing file only prints a
		// message, and the other import still runs.
		String customerFileName = "./data/import/skyrix/enterprise.txt";
		customerImport(customerFileName);
		String contactFileName = "./data/import/skyrix/contact.txt";
		contactImport(contactFileName);
	}
	
	
	/**
	 * Reads one contact per line, with at least 15 semicolon fields: id, firm id, firm name, name,
	 * two first names, nickname, title, sex, url, keyword, comment, email, phone and fax. A
	 * shorter line throws from elementAt, which no catch here handles, so the whole import ends.
	 */
	private void contactImport(String contactFileName) {
		String record = null;
		File readfile = new File(contactFileName);			
		try
		{
			FileReader fr = new FileReader( readfile );
			BufferedReader reader = new BufferedReader(fr);
			while ((record = reader.readLine()) != null) { 
				boolean linkToCustomer = true;  
				Vector fields = getFields(record, ';');
				String id = (String) fields.elementAt(0);
				String firmID = (String) fields.elementAt(1);
				String firmName = (String) fields.elementAt(2);
				String name = (String) fields.elementAt(3);
				String vorname = (String) fields.elementAt(4);
				String vorname2 = (String) fields.elementAt(5);
				String nickname = (String) fields.elementAt(6);
				String graduate = (String) fields.elementAt(7);
				String sex = (String) fields.elementAt(8);
				String url = (String) fields.elementAt(9);
				String keyword = (String) fields.elementAt(10);
				String comment = (String) fields.elementAt(11);
				String email = (String) fields.elementAt(12);
				String phone = (String) fields.elementAt(13);
				String fax = (String) fields.elementAt(14);
				
				// Find customer document
				DocumentLink customerLink = new DocumentLink();
				customerLink.setServer( "." );
				customerLink.setDatastore( "Default" );
				customerLink.setDocumentType( "Customer" );
				// The firm id is used as the customer's first key part. If the lookup throws, the
				// exception is reported, customer stays null and the line is skipped.
				customerLink.setKey( 0, firmID, false );
				Document customer = null;
				try {
					customer = application.getDocument(customerLink);
					// The caption carries the customer's Customer1 value into the link that is
					// stored on the contact.
					customerLink.setCaption(customer.stringValue("Customer1"));
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				
				if (customer == null) continue;
				
				
				// Check if contact already exists
				Query query = new Query();
				query.setDocumentType("Contact");
				// Any contact that already holds this Number makes the line skip, so a rerun adds
				// no second contact with that number.
				query.addQueryExpression(new QueryExpression("Number", (byte) 0, new Value(id))); 
				CollectionDocument result = application.performQuery(query);
				if (result.getDocumentCount() > 0) continue;
				 
				// Create contact document
				Document newContact = null;
				try {	
					// Actions stay off while the contact is created and saved. They are turned on
					// again in the finally block.
					linkToCustomer = false;
					application.getDatastore("Default").activateActions(false);
					
					newContact = application.createDocument("Contact");
					newContact.setValue("Number", new Value(id));
					newContact.setValue("Customer", new Value(customerLink));
					// The title comes from field index 7 through the title table. A skip result
					// drops the contact before save, so it is never stored.
					String translatedTitle = getTranslatedValue(titleTranslation , graduate, "Title");
					if (translatedTitle.equals("Skip this record")) {
						linkToCustomer = false;
						// With linkToCustomer false, the finally block skips updating the customer.
						continue;
					}
					newContact.setValue("Title", new Value(translatedTitle));
					// The two first-name fields are joined with one space, so an empty second name
					// leaves a trailing space: "A" and "" give "A ".
					newContact.setValue("ContactFirstName", new Value(vorname + " " + vorname2));
					newContact.setValue("ContactName", new Value(name));
					newContact.setValue("Department", new Value(""));
					newContact.setValue("Function", new Value(""));
					newContact.setValue("PhoneNumber", new Value(phone));
					newContact.setValue("PhonePrivate", new Value(""));
					newContact.setValue("Handy", new Value(""));
					newContact.setValue("Email", new Value(email));
					newContact.setValue("Address", new Value(""));
					newContact.setValue("PostalCode", new Value(""));
					newContact.setValue("City", new Value(""));
					newContact.setValue("Country", new Value(""));
					newContact.setValue("Note", new Value(comment));
					newContact.setValue("Number", new Value(id));
					newContact.save(true);
					// This is reached only after save returns. A failed save leaves linkToCustomer
					// false and the customer untouched.
					linkToCustomer = true;
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (ApplicationException ex) {
					application.handleException(ex);
				} catch (Exception ex)
				{
					application.handleException(ex);
				} finally {
					try
					{						
						// This also runs when creating or saving the contact failed. The contact
						// is linked into the customer only once it has been saved.
						application.getDatastore("Default").activateActions(true);
						if (linkToCustomer) {
							
							// The new contact's link goes in first and the existing Contacts
							// entries are appended after it, so the newest contact leads the list.
							// The customer's Contacts value is then replaced by this list and
							// saved.
							ValueList collection = new ValueListImpl( application );
							
							DocumentLink newContactLink = new DocumentLink(newContact);
							collection.add(new Value(newContactLink));

							ValueList contacts = customer.collectionValue("Contacts");
							// When this is null, the list holds only the new link.
							if (contacts != null) {
								collection.add( contacts, false );
							}
							customer.setValue("Contacts", new Value(collection));
							customer.save(true);	
						}
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (ApplicationException ex) {
						application.handleException(ex);
					}
				}
			}
			// The message is shown once the loop ends, even when lines were skipped or reported as
			// errors.
			application.showMessage("Kunden und Ansprechpartner erfolgreich importiert");
		} catch (FileNotFoundException e) {
			// A missing file is only printed to standard output, and no dialog is shown.
			System.out.println("Request to open non-existant or inaccessible file "+ contactFileName);
		} catch (IOException e) {
			System.out.println(e);
		}
		
	}
	
	
	/**
	 * Reads one customer per line, with at least 14 semicolon fields: id, three address lines,
	 * category, street, postal code, city, country, phone, fax, owner login, owner id and comment.
	 * A shorter line throws out of the import.
	 */
	private void customerImport(String customerFileName) {
		String record = null;
		File readfile = new File(customerFileName);			
		try {
			FileReader fr = new FileReader( readfile );
			BufferedReader reader = new BufferedReader(fr);
			while ((record = reader.readLine()) != null) { 
					
					Vector fields = getFields(record, ';');
					String id = (String) fields.elementAt(0);
					String address1 = (String) fields.elementAt(1);
					String address2 = (String) fields.elementAt(2);
					String address3 = (String) fields.elementAt(3);
					String category = (String) fields.elementAt(4);
					String strasse = (String) fields.elementAt(5);
					String plz = (String) fields.elementAt(6);
					String ort = (String) fields.elementAt(7);
					String land = (String) fields.elementAt(8);
					String telephone = (String) fields.elementAt(9);
					String fax = (String) fields.elementAt(10);
					String owner_login = (String) fields.elementAt(11);
					String owner_id = (String) fields.elementAt(12);
					String comment = (String) fields.elementAt(13);
					
					// Find document
					DocumentLink customerLink = new DocumentLink();
					customerLink.setServer( "." );
					customerLink.setDatastore( "Default" );
					customerLink.setDocumentType( "Customer" );
					customerLink.setKey( 0, id, false );
					Document customer = null;
					try {
						// A DatastoreException is swallowed without a report and leaves customer
						// null, so the line goes on to create one. An AccessException is reported
						// and also leads to creation.
						customer = application.getDocument(customerLink);
					} catch (DatastoreException ex) {
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					// An existing customer is left unchanged, and nothing from the line is merged
					// into it.
					if (customer != null) continue;
					
					try {						
						Document newCustomer = application.createDocument("Customer");
						newCustomer.setValue("ContactNumber", new Value(id));
						newCustomer.setValue("Customer1", new Value(address1));			
						newCustomer.setValue("Customer2", new Value(address2));
						newCustomer.setValue("Customer3", new Value(address3));
						
						String translatedCategory = getTranslatedValue(categoryTranslation , category, "Category");
						// Skipping here abandons newCustomer before save, so nothing is stored for
						// this line. The country check below works the same way.
						if (translatedCategory.equals("Skip this record")) continue;
						newCustomer.setValue("Category", new Value(translatedCategory));
						
						newCustomer.setValue("Reference", new Value(""));
						newCustomer.setValue("ContactType", new Value(""));
						newCustomer.setValue("Branch", new Value(""));
						newCustomer.setValue("Address", new Value(strasse));
						newCustomer.setValue("PostalCode", new Value(plz));
						newCustomer.setValue("City", new Value(ort));
						
						String translatedLand = getTranslatedValue(countryTranslation , land, "Country");
						if (translatedLand.equals("Skip this record")) continue;
						newCustomer.setValue("Country", new Value(translatedLand));
						
						newCustomer.setValue("Language", new Value(""));
						newCustomer.setValue("PhoneNumber", new Value(telephone));
						newCustomer.setValue("FaxNumber", new Value(fax));
						newCustomer.setValue("Email", new Value(""));
						newCustomer.setValue("WWW", new Value(""));
						newCustomer.setValue("Employee", new Value(""));
						newCustomer.setValue("PaymentPeriod", new Value(""));
						// Every imported customer gets the application's default currency, stored
						// as a link to its document.
						Currency currencyDocument = projectile.getDefaultCurrency();
						newCustomer.setValue("Currency", currencyDocument.createLink());
						newCustomer.setValue("HourlyPrice", new Value(""));
						newCustomer.setValue("Special", new Value(""));
						newCustomer.setValue("Product", new Value(""));
						newCustomer.setValue("Note", new Value(comment));
						// A failure on save is reported, and the loop moves on to the next line.
						newCustomer.save(true);	
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (ApplicationException ex) {
						application.handleException(ex);
					} catch (Exception ex)
					{
						application.handleException(ex);
					}
				}
		} catch (FileNotFoundException e) {
			System.out.println("Request to open non-existant or inaccessible file "+ customerFileName);
		} catch (IOException e) {
			System.out.println(e);
		}
	}
	
	
	/**
	 * Splits a line at every delimiter and keeps empty fields, so the result has one more element
	 * than there are delimiters. For "a;;c", lastIndex is 2, the loop yields "a" and then "", and
	 * the tail "c" is added after it. A line with no delimiter comes back as its single field.
	 * Quoting and escaping are not handled.
	 */
	private Vector getFields(String record, char delimiter) {
		Vector fields = new Vector();
		// Get start and end index of each field
		String field;
		int lastIndex = record.lastIndexOf(delimiter);
		int i = 0;
		int fromIndex = -1;
		int endIndex;
		do {
			endIndex = record.indexOf(delimiter,(fromIndex+1));
			if (((fromIndex + 1) > -1) && (endIndex > -1)) {
				field = record.substring((fromIndex + 1),endIndex);
				fields.addElement(field);
			}
			fromIndex = endIndex;
		} while (endIndex != lastIndex);
		// The loop stops at the last delimiter, so the text after it is added here even if it is
		// empty: "a;" yields "a" and "".
		field = record.substring(fromIndex+1);
		fields.addElement(field);
		return fields;	
	}
	
	
	
	/**
	 * Fills the three tables from the collections of the SkyrixImport customization. If that
	 * customization is missing, all three stay null.
	 */
	private void loadTranslations() {
		Document translationDocument = null;
		translationDocument = projectile.getCustomization("SkyrixImport");
		if (translationDocument != null) {
			ValueList categoryTranslations = translationDocument.collectionValue("CategoryTranslationTable");
			categoryTranslation = getTranslationTable(categoryTranslations);
			ValueList countryTranslations = translationDocument.collectionValue("CountryTranslationTable");
			countryTranslation = getTranslationTable(countryTranslations);
			ValueList TitleTranslations = translationDocument.collectionValue("TitleTranslationTable");
			titleTranslation = getTranslationTable(TitleTranslations);
		} 
	}
	
	
	
	/**
	 * Each entry must be "key=value" and is split at the first '=', so "DE=Germany" maps DE to
	 * Germany, and a value may contain further '='. An entry without '=' makes substring throw. A
	 * repeated key keeps the later value.
	 */
	private Hashtable getTranslationTable(ValueList collection) {
		Hashtable translationTable = new Hashtable();
		for (int i=0; i<collection.size(); i++) {
			String expression = collection.get(i).stringValue();
			int index = expression.indexOf('=');
			String key = expression.substring(0,index);
			String value = expression.substring(index+1);
			translationTable.put(key,value);
		}
		return translationTable;
	}
	
	/**
	 * A mapped value is returned directly. For an unmapped value, the "$Default" entry decides the
	 * result.
	 */
	private String getTranslatedValue(Hashtable translationTable, String originalString, String collectionName) {
		// This throws when loadTranslations found no "SkyrixImport" customization, because the
		// tables then stay null.
		String translatedString = (String) translationTable.get(originalString);
		// Translation not found
		if (translatedString == null) {
			// Check for default value and translate value accordingly
			String defaultKey = new String("$Default");
			boolean hasDefaultKey = translationTable.containsKey(defaultKey); 
			if (hasDefaultKey) {
				translatedString = (String) translationTable.get(defaultKey);
				if (translatedString == null) {
					translatedString = "";
				} else if (translatedString.equals("$Default")) {
					try {
						CollectionManager collectionManager = application.getCollectionManager();
						ValueList translationCollection = collectionManager.getCollection(collectionName);
						// A value not yet in the application collection named collectionName is
						// added, and that collection's host document is loaded and saved after the
						// add.
						if (!translationCollection.contains(new Value(originalString))) {
							DocumentLink hostLink = new DocumentLink( "Collections", "Collection", new Value(collectionName));
							Document hostDocument = application.getDocument(hostLink);	
							translationCollection.add(new Value(originalString));
							hostDocument.save(true);
						}
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (ApplicationException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}
					// This runs even when updating the collection failed, so the source value is
					// still used.
					translatedString = originalString;
				}
			} else {
				// Without a "$Default" entry, an unmapped value yields this marker, and callers
				// compare against it to drop the line. A mapping whose target is literally this
				// text drops lines too.
				translatedString = "Skip this record";
			}
		} 
		return translatedString;
	}		
	
}
