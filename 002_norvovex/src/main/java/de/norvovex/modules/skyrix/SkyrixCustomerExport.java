/*
 * Copies every document of type Customer in the given collection into a Skyrix_Customer record of
 * the CSV datastore named Skyrix. It then follows the customer's Contacts list and writes one
 * Skyrix_Contact record for each linked contact that can be loaded. Each source field is read with
 * the same guard, present and not null, else the empty string, so every target column is always
 * set. Contact records repeat the customer's ContactNumber and Customer1, which ties them to the
 * customer row. Failures while loading or saving go to the application's exception handler, and
 * the loop continues with the next document.
 */
package de.norvovex.modules.skyrix;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

public class SkyrixCustomerExport {

	/**
	 * Writes records as a side effect and returns nothing. Documents of any other type in the
	 * collection are skipped without notice.
	 */
	public static void exportCustomers (Application application,
			CollectionDocument customers) {

		// The cast assumes the datastore registered under Skyrix is CSV-backed; any other kind
		// would throw ClassCastException before a single record is written.
		CSVDatastore skyrixDatastore = (CSVDatastore) application
				.getDatastore("Skyrix");

		for (int customerIndex = 0; customerIndex < customers.getDocumentCount(); customerIndex++) {
			Document customer = customers.getDocument(customerIndex);

			if (customer.getType ().equals ("Customer")) {
				// ContactNumber becomes the exported ID and is reused on every contact row of this
				// customer; a customer without one exports with an empty ID.
				String customerID = "";
				if (customer.getValue("ContactNumber") != null
						&& !customer.getValue("ContactNumber")
								.isNull()) {
					customerID = customer.stringValue("ContactNumber");
				}

				String customer1 = "";
				if (customer.getValue("Customer1") != null
						&& !customer.getValue("Customer1")
								.isNull()) {
					customer1 = customer.stringValue("Customer1");
				}

				String customer2 = "";
				if (customer.getValue("Customer2") != null
						&& !customer.getValue("Customer2")
								.isNull()) {
					customer2 = customer.stringValue("Customer2");
				}

				String customer3 = "";
				if (customer.getValue("Customer3") != null
						&& !customer.getValue("Customer3")
								.isNull()) {
					customer3 = customer.stringValue("Customer3");
				}

				String category = "";
				if (customer.getValue("Category") != null
						&& !customer.getValue("Category")
								.isNull()) {
					category = customer.stringValue("Category");
				}

				String address = "";
				if (customer.getValue("Address") != null
						&& !customer.getValue("Address")
								.isNull()) {
					address = customer.stringValue("Address");
				}

				String postalCode = "";
				if (customer.getValue("PostalCode") != null
						&& !customer.getValue("PostalCode")
								.isNull()) {
					postalCode = customer.stringValue("PostalCode");
				}

				String city = "";
				if (customer.getValue("City") != null
						&& !customer.getValue("City")
								.isNull()) {
					city = customer.stringValue("City");
				}

				String country = "";
				if (customer.getValue("Country") != null
						&& !customer.getValue("Country")
								.isNull()) {
					String temp = customer.stringValue("Country");
					// The stored country value is passed through the Value.Country caption table,
					// so the CSV holds the caption text rather than the raw stored value.
					country = application.getCaption("Value.Country", temp);
				}

				String telephone = "";
				if (customer.getValue("PhoneNumber") != null
						&& !customer.getValue("PhoneNumber")
								.isNull()) {
					telephone = customer.stringValue("PhoneNumber");
				}

				String fax = "";
				if (customer.getValue("FaxNumber") != null
						&& !customer.getValue("FaxNumber")
								.isNull()) {
					fax = customer.stringValue("FaxNumber");
				}

				// The owner columns are always written empty; nothing from the customer feeds
				// them.
				String ownerLogin = "";
				String ownerID = "";

				String note = "";
				if (customer.getValue("Note") != null
						&& !customer.getValue("Note")
								.isNull()) {
					note = customer.stringValue("Note");
				}

				// A fresh target document is created for each customer in the Skyrix store, so
				// save writes it to that CSV datastore.
				Document skyrixCustomerExportDoc = application.createDocument(
						skyrixDatastore,
						"Skyrix_Customer");

				skyrixCustomerExportDoc.setValue("ID", new Value(customerID));
				skyrixCustomerExportDoc.setValue("Customer1",
						new Value(customer1));
				skyrixCustomerExportDoc.setValue("Customer2",
						new Value(customer2));
				skyrixCustomerExportDoc.setValue("Customer3",
						new Value(customer3));
				skyrixCustomerExportDoc.setValue("Category", new Value(category));
				skyrixCustomerExportDoc.setValue("Address", new Value(address));
				skyrixCustomerExportDoc.setValue("PostalCode",
						new Value(postalCode));
				skyrixCustomerExportDoc.setValue("City", new Value(city));
				skyrixCustomerExportDoc.setValue("Country", new Value(country));
				skyrixCustomerExportDoc.setValue("Telephone",
						new Value(telephone));
				skyrixCustomerExportDoc.setValue("Fax", new Value(fax));
				skyrixCustomerExportDoc.setValue("OwnerLogin",
						new Value(ownerLogin));
				skyrixCustomerExportDoc.setValue("OwnerID", new Value(ownerID));

				skyrixCustomerExportDoc.setValue("Note", new Value(note));

				// The customer row is saved before its contacts are read. A save failure is
				// reported but does not stop the contact export, so contact rows can still be
				// written for a customer whose own row failed.
				try {
					skyrixCustomerExportDoc.save(true);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (ApplicationException ex) {
					application.handleException(ex);
				}

				// Loop over Contacts
				ValueList contacts = new ValueListImpl(application);
				if (customer.getValue("Contacts") != null
						&& !customer.getValue("Contacts").isNull()) {

					contacts = customer.collectionValue("Contacts");

					for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {
						DocumentLink contactLink = contacts.get(contactIndex)
								.documentLinkValue();
						// Access control is switched off on the link before loading, so the
						// contact is fetched without a rights check for the current user.
						contactLink.setAccessControl(false);

						Document contact = null;

						// A missing or inaccessible contact is reported and leaves contact null,
						// which skips it below instead of ending this customer's export.
						try {
							contact = application.getDocument(contactLink);
						} catch (DataNotFoundException ex) {
							application.handleException(ex);
						} catch (AccessException ex) {
							application.handleException(ex);
						}

						if (contact != null) {

							Document skyrixContactExportDoc = application
									.createDocument(skyrixDatastore,
											"Skyrix_Contact");

							String name = "";
							if (contact.getValue("ContactName") != null
									&& !contact.getValue("ContactName")
											.isNull()) {
								name = contact.stringValue("ContactName");
							}

							String firstName = "";
							if (contact.getValue("ContactFirstName") != null
									&& !contact.getValue("ContactFirstName")
											.isNull()) {
								firstName = contact
										.stringValue("ContactFirstName");
							}

							// These columns have no counterpart in the contact document and are
							// always exported empty.
							String firstName2 = "";

							String nickName = "";
							// The contact's Login fills the NickName column.
							if (contact.getValue("Login") != null
									&& !contact.getValue("Login").isNull()) {
								nickName = contact.stringValue("Login");
							}

							String graduate = "";

							String gender = "";

							String www = "";

							String keyword = "";

							String noteContact = "";
							if (contact.getValue("Note") != null
									&& !contact.getValue("Note").isNull()) {
								noteContact = contact.stringValue("Note");
							}

							String emailContact = "";
							if (contact.getValue("Email") != null
									&& !contact.getValue("Email").isNull()) {
								emailContact = contact.stringValue("Email");
							}

							String telephoneContact = "";
							if (contact.getValue("PhoneNumber") != null
									&& !contact.getValue("PhoneNumber")
											.isNull()) {
								telephoneContact = contact
										.stringValue("PhoneNumber");
							}

							String faxContact = "";
							if (contact.getValue("FaxNumber") != null
									&& !contact.getValue("FaxNumber").isNull()) {
								faxContact = contact.stringValue("FaxNumber");
							}

							// CustomerID and Customer carry the parent's ID and Customer1, so the
							// CSV contact row can be matched to its customer row.
							skyrixContactExportDoc.setValue("CustomerID",
									new Value(customerID));
							skyrixContactExportDoc.setValue("Customer",
									new Value(customer1));
							skyrixContactExportDoc.setValue("Name",
									new Value(name));
							skyrixContactExportDoc.setValue("FirstName",
									new Value(firstName));
							skyrixContactExportDoc.setValue("FirstName2",
									new Value(firstName2));
							skyrixContactExportDoc.setValue("NickName",
									new Value(nickName));
							skyrixContactExportDoc.setValue("Graduate",
									new Value(graduate));
							skyrixContactExportDoc.setValue("Gender",
									new Value(gender));
							skyrixContactExportDoc
									.setValue("WWW", new Value(www));
							skyrixContactExportDoc.setValue("Keyword",
									new Value(keyword));
							skyrixContactExportDoc.setValue("Note",
									new Value(noteContact));
							skyrixContactExportDoc.setValue("Email",
									new Value(emailContact));
							skyrixContactExportDoc.setValue("Telephone",
									new Value(telephoneContact));
							skyrixContactExportDoc.setValue("Fax",
									new Value(faxContact));

							// Here a DataNotFoundException on save is dropped without being
							// reported, unlike the customer save above; other datastore and
							// application errors still go to the handler.
							try {
								skyrixContactExportDoc.save(true);
							} catch (DataNotFoundException ex) {
							} catch (DatastoreException ex) {
								application.handleException(ex);
							} catch (ApplicationException ex) {
								application.handleException(ex);
							}

						}

					}

				}

			}

		}
		// show message, if something could have been exported
		if (customers.getDocumentCount() > 0) {
			// Shown whenever the collection is non-empty, even if none of its documents had type
			// Customer or every save failed.
			String message = application.getCaption("System",
					"Customers and contacts have been exported");
			application.showMessage(message);
		}

	}

}
