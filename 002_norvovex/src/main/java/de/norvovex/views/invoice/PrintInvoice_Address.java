/*
 * Builds the string maps that fill the fields of an invoice print-out template: the recipient
 * address block, salutation, firm lines, country, payment terms, branch bank data, and a separate
 * info line with employee, current user and dates. writeAddress first settles which customer is
 * billed, then calls getAddress and getContact, and reads the address document, the contact and
 * the customer in that order. Street, postal code and city are filled only while still unset, so
 * earlier sources win. Line breaks inside values are RTF, HTML or plain newlines depending on the
 * system display option and the OpenOffice flag. writeInfoLine does not depend on the other
 * methods. writeAddress briefly switches the application language and restores it.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.SystemDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * Outsources functions for getting the addresses of invoices.
 */
public class PrintInvoice_Address {

	/**
	 * Fills in the fields for the address on the invoice
	 * 
	 * @param document
	 *            the invoice document
	 * @param projectUtil
	 *            a project util helper
	 * @param application
	 *            the executing application
	 * @param outputType
	 *            the output type
	 * @param useOpenOffice
	 *            use open office?
	 * @return a map with the fields and their values
	 */
	public static Map writeAddress(Document document, Project projectUtil,
			Application application, byte outputType, boolean useOpenOffice) {
		// The Projectile component supplies two things: the "Projectile" customization document
		// and the system document. The customization's boolean flags (PrintAcademicTitle,
		// OnlyCustomerAddress, PrintICD, IgnoreCustomer2Invoice, ConsideredContactForPrintInvoice)
		// steer the branches below. config may be null, and each later use checks for that.
		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		SystemDocument system = projectile.getSystemDocument();
		// ------
		String newLine = "\\par ";
		// The separator is "\par " for RTF and "<br>" for any other display option. It becomes
		// "\n" when useOpenOffice is set, because that check runs last. Every multi-line value
		// below (firm lines, country, name breaks) is joined with it.
		if (system.getDisplayOption().equals("RTF"))
			newLine = "\\par ";
		else
			// HTML
			newLine = "<br>";
		if (useOpenOffice)
			newLine = "\n";
		// A second separator, used only after the street line when a foreign P.O. box is printed.
		// It is "\line " normally and empty under OpenOffice.
		String newLineTable = "\\line ";
		if (useOpenOffice)
			newLineTable = "";
		// ------
		Map<String, String> addressFieldMap = new HashMap<String, String>();
		// ---
		Document customer = projectUtil.getCustomer();
		// The customer is decided by a chain of overrides. It starts with the project's customer,
		// then the project's InvoiceRecipient link, then the contract of the first service line,
		// the InvoiceRecipient query, TimeBilledForCustomer, and finally CustomerAltern. A lookup
		// that throws is logged and leaves the previous customer in place.
		Document projectDoc = projectUtil.getDocument();
		String otherCustomerFieldName = "InvoiceRecipient";
		if (projectDoc.hasValue(otherCustomerFieldName)
				&& !projectDoc.getValue(otherCustomerFieldName).isNull())
			try {
				customer = projectDoc.followLink(otherCustomerFieldName, false);
			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}
		Document address = null;
		Document contact = null;
		// When set, the contact stays null because the getContact fallback is skipped. The
		// salutation then falls back to the generic title.
		boolean timeBilledForCustomer = false;
		// Contract of the first service position is the customer
		if (document.hasValue("BillingPeriod")
				&& !document.getValue("BillingPeriod").isNull()
				&& document.stringValue("BillingPeriod").equals("Service")) {
			// Only the first invoice line of a "Service" billing period is consulted. If its
			// Source is a Contract, Customer and Contact come from it directly. If it is a
			// ContractPosition, they come from the Contract it links to. Any other source type
			// leaves customer and contact unchanged.
			ValueList invoiceLines = document.collectionValue("InvoiceLines");
			if (invoiceLines.size() > 0) {
				Value lineKey = new Value(invoiceLines.get(0).documentLinkValue());
				DocumentLink link = lineKey.documentLinkValue();
				Document invoiceLineDoc = null;
				try {
					invoiceLineDoc = application.load(link);
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				if (invoiceLineDoc != null) {
					Document sourceDoc = null;
					try {
						DocumentLink sourceLink = invoiceLineDoc.getValue(
								"Source").documentLinkValue();
						if (sourceLink != null)
							sourceDoc = application.load(sourceLink);
					} catch (DatastoreException ex) {
						application.log(ex);
					}
					if (sourceDoc != null) {
						if (sourceDoc.getType().equals("Contract")) {
							Value customerValue = sourceDoc
									.getValue("Customer");
							if (customerValue != null
									&& !customerValue.isNull()) {
								DocumentLink customerLink = customerValue.documentLinkValue();
								try {
									customer = application
											.load(customerLink);
								} catch (DataNotFoundException ex) {
									application.log(ex);
								}
							}
							Value contactValue = sourceDoc.getValue("Contact");
							if (contactValue != null && !contactValue.isNull()) {
								DocumentLink contactLink = contactValue.documentLinkValue();
								try {
									contact = application.load(contactLink);
								} catch (DataNotFoundException ex) {
									application.log(ex);
								}
							}
						} else if (sourceDoc.getType().equals(
								"ContractPosition")) {
							Document contract = null;
							Value contractValue = sourceDoc
									.getValue("Contract");
							if (contractValue != null
									&& !contractValue.isNull()) {
								DocumentLink contractLink = contractValue.documentLinkValue();
								try {
									contract = application.load(contractLink);
								} catch (DataNotFoundException ex) {
									application.log(ex);
								}
							}
							if (contract != null) {
								Value customerValue = contract
										.getValue("Customer");
								if (customerValue != null
										&& !customerValue.isNull()) {
									DocumentLink customerLink = 
										customerValue
											.documentLinkValue();
									try {
										customer = application.load(customerLink);
									} catch (DataNotFoundException ex) {
										application.log(ex);
									}
								}
								Value contactValue = contract
										.getValue("Contact");
								if (contactValue != null
										&& !contactValue.isNull()) {
									DocumentLink contactLink = contactValue.documentLinkValue();
									try {
										contact = application.load(contactLink);
									} catch (DataNotFoundException ex) {
										application.log(ex);
									}
								}
							}
						}
					}
				}
			}
		}
		// ------
		// Invoice recipient for project and customer
		if (document.hasValue("Customer")
				&& !document.getValue("Customer").isNull()
				&& document.hasValue("Project")
				&& !document.getValue("Project").isNull()) {
			// The query looks for InvoiceRecipient documents matching both the document's Project
			// and its Customer, and uses only the first hit. Its Contact is taken only after its
			// Customer link has loaded. This branch and the TimeBilledForCustomer branch exclude
			// each other.
			Query query = Query.create(false, "InvoiceRecipient");
			query.addQueryExpression(new QueryExpression("Project",
					(byte) 0, document.getValue("Project")));
			query.addQueryExpression(new QueryExpression("Customer",
					(byte) 0, document.getValue("Customer")));
			CollectionDocument result = application.performQuery(query);
			if (result.getDocumentCount() > 0) {
				Document recipient = result.getDocument(0);
				if (recipient.hasValue("Customer")
						&& !recipient.getValue("Customer").isNull()) {
					Document custDoc = null;
					try {
						DocumentLink custLink = recipient
								.documentLinkValue("Customer");
						custDoc = application.load(custLink);
						if (custDoc != null) {
							customer = custDoc;
							// ---
							if (recipient.hasValue("Contact")
									&& !recipient.getValue("Contact").isNull()) {
								Document contDoc = null;
								DocumentLink contLink = recipient
										.documentLinkValue("Contact");
								contDoc = application.load(contLink);
								if (contDoc != null)
									contact = contDoc;
							}
						}
					} catch (DatastoreException ex) {
						application.log(ex);
					}
				}
			}
		} else if (document.hasValue("TimeBilledForCustomer")
				&& !document.getValue("TimeBilledForCustomer").isNull()) {
			// Customer who is billed for working hours (Tracker)
			try {
				// The time-billed customer also clears any contact found through a service
				// contract. An AccessException here is swallowed without logging.
				customer = document.followLink("TimeBilledForCustomer", false);
				contact = null;
				timeBilledForCustomer = true;
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
			}
		}
		// ---
		// The customer alternative value is associated with the project
		if (projectDoc.hasValue("CustomerAltern")) {
			// The mere presence of a CustomerAltern field resets the customer, so an empty or
			// unloadable link leaves no customer. Without a customer, the firm lines, customer
			// address, payment terms and debtor numbers are all skipped further down.
			customer = null;
			if (!projectDoc.getValue("CustomerAltern").isNull())
				try {
					customer = projectDoc.followLink("CustomerAltern", false);
				} catch (Exception e) {
					application.log(e);
				}
		}
		// -----
		address = getAddress(document, projectDoc, customer, outputType, application);
		// The project-based contact lookup is used only when neither a contract nor an
		// InvoiceRecipient supplied a contact, and the invoice is not time-billed.
		if (contact == null) {
			if (!timeBilledForCustomer) {
				contact = getContact(projectDoc, config, address, application);
			}
		}
		// Adjust the printing language
		PrintOutUtils.changePrintingLanguage(application, projectDoc, contact, customer);
		// streetLine, cityLine, postalLine and firmLine start as null, meaning "not yet filled".
		// The fallbacks further down fill only null slots, while "" counts as filled; the post-box
		// branch relies on that to keep the customer's street out. The other strings start empty
		// and their fallbacks test isEmpty.
		String firmLine = null;
		String firmDescription = "";
		String nameLine = "";
		String nameLine2 = "";
		String title = "";
		String academicGrade = "";
		String firstName = "";
		String surName = "";
		String streetLine = null;
		String cityLine = null;
		String postalLine = null;
		String zusatzHerr = "";
		String postBox = "";
		String poBox = "";
		String land = "";
		String landGross = "";
		String landSymbol = "";
		String abteilung = "";
		String abteilung2 = "";
		String function = "";
		String kundenZusatzNummer = "";
		String unsereLieferantenNummer = "";
		// This default is overwritten below for some output types, and again whenever the customer
		// carries PaymentTerms.
		String zahlungsModalitaeten = "innerhalb 30 Tagen netto"; // however
																	// single
																	// invoice
																	// can have
																	// payment
																	// terms
		String rechnungsAdressZusatz = "";
		String rechungsFirma = "";
		String rechnungsAbteilung = "";
		String rechnungsPerson = "";
		String ihrZeichen = "";
		String fax = "";
		String genderEng="";
		String invoiceAdditionUnit1 = "";
		String invoiceAdditionUnit2 = "";
		String invoiceAdditionUnit3 = "";
		String department = "";
		String building = "";
		String furtherAdditions = "";
		// Keine Zahlungsmodalitaeten bei diesen Ausgabearten
		if (outputType == InvoicePrintOut.PRINT_1134
				|| outputType == InvoicePrintOut.PRINT_1134_SUM) {
			zahlungsModalitaeten = "";
		}
		// ---
		// Bei diesen Ausgabearten nur die Zahlungsmodalitaeten des Dokuments
		if (outputType == InvoicePrintOut.PRINT_1449
				|| outputType == InvoicePrintOut.PRINT_1449v2_CREDIT
				|| outputType == InvoicePrintOut.PRINT_1449v3_CREDIT) {
			zahlungsModalitaeten = "";
			if (document.hasValue("PaymentTerms")
					&& !document.getValue("PaymentTerms").isNull())
			{
				zahlungsModalitaeten = document.getLocalizedValue("PaymentTerms");
			}
		}
		// ---
		// Ihr-Zeichen-Eintrag des Projekts ausgeben
		if (projectDoc.hasValue("IhrZeichen") && !projectDoc.getValue("IhrZeichen").isNull())
			ihrZeichen = projectDoc.stringValue("IhrZeichen");
		// ---
		if (address != null) {
			// An address document is the only source of street, postal code and city. The contact
			// and customer address blocks further down skip themselves whenever address is
			// non-null.
			Value temp = null;
			if (streetLine == null) {
				temp = address.hasValue("Street") ? address.getValue("Street") : null;
				if (temp != null) {
					streetLine = temp.stringValue();
				}
			}
			if (postalLine == null) {
				temp = address.hasValue("PostalCode") ? address.getValue("PostalCode") : null;
				if (temp != null && !temp.isNull())
					postalLine = temp.stringValue().trim();
			}
			if (cityLine == null) {
				temp = address.hasValue("City")	? address.getValue("City") : null;
				if (temp != null && !temp.isNull()) {
					cityLine = temp.stringValue();
				} else {
					cityLine = null;
				}
			}
			temp = address.hasValue("Country") ? address.getValue("Country")
					: null;
			if (temp != null && !temp.isNull()) {
				// The CountrySymbol caption must be looked up with the raw country key before land
				// is replaced by its localized Value.Country caption. landGross is the upper-case
				// form of the localized name.
				land = temp.stringValue();
				landSymbol = application.getCaption("CountrySymbol", land);
				land = application.getCaption("Value.Country", land);
				landGross = land.toUpperCase();
			}
			if (address.hasValue("AddressCode")
					&& !address.getValue("AddressCode").isNull())
				postBox = address.stringValue("AddressCode");
			if (address.hasValue("POBox")
					&& !address.getValue("POBox").isNull())
				poBox = address.stringValue("POBox");
			// A ContactText field, even an empty one, replaces the person's name with its text and
			// clears the contact. The whole contact block below is then skipped, and Titel becomes
			// the generic "Damen und Herren".
			if (address.hasValue("ContactText")) {
				if (!address.getValue("ContactText").isNull())
					nameLine = address.stringValue("ContactText");
				else
					nameLine = "";
				contact = null;
			}
			if (address.hasValue("AddressAddition")
					&& !address.getValue("AddressAddition").isNull())
				rechnungsAdressZusatz = address.stringValue("AddressAddition");
			if (address.hasValue("InvoiceCompany")
					&& !address.getValue("InvoiceCompany").isNull())
				rechungsFirma = address.stringValue("InvoiceCompany");
			if (address.hasValue("InvoiceDepartment")
					&& !address.getValue("InvoiceDepartment").isNull())
				rechnungsAbteilung = address.stringValue("InvoiceDepartment");
			if (address.hasValue("InvoicePerson")
					&& !address.getValue("InvoicePerson").isNull())
				rechnungsPerson = address.stringValue("InvoicePerson");
			if (address != null) {
				// For the two PRINT_1134 types the contact is dropped too. Name and department
				// then come from the address only when its Contact field has type code 0 and a
				// Department field exists.
				if (outputType == InvoicePrintOut.PRINT_1134
						|| outputType == InvoicePrintOut.PRINT_1134_SUM) {
					// Contact and department are taken from the address
					contact = null;
					if (address.hasValue("Contact")
							&& address.getType("Contact") == 0
							&& address.hasValue("Department")) {
						if (!address.getValue("Contact").isNull())
							nameLine = address.stringValue("Contact");
						if (!address.getValue("Department").isNull())
							abteilung = address.stringValue("Department");
					}
				}
			}
			addressFieldMap.put("APText", "");
			if (address.hasValue("ContactText")
					&& !address.getValue("ContactText").isNull()) {
				String contactText = address.stringValue("ContactText");
				// APText carries the separator in front of the text so the template can append it
				// to the preceding line. It stays "" when ContactText is missing or null.
				addressFieldMap.put("APText", newLine + contactText);
			}
			addressFieldMap.put("Appendix", "");
			if (address.hasValue("Appendix")
					&& !address.getValue("Appendix").isNull()) {
				addressFieldMap.put("Appendix", address.stringValue("Appendix"));
			}
			// Department, Building and FurtherAdditions are taken localized from the address. The
			// customer only fills them later while they are still empty.
			if (address.hasValue("Department")) {
				department = address.getLocalizedValue("Department");
			}
			if (address.hasValue("Building")) {
				building = address.getLocalizedValue("Building");
			}
			if (address.hasValue("FurtherAdditions")) {
				furtherAdditions = address.getLocalizedValue("FurtherAdditions");
			}
			if (address.hasValue("PostBox")
					&& !address.getValue("PostBox").isNull()) {
				addressFieldMap.put("Postfach", address.stringValue("PostBox"));
			}
			// If there is a Department entry within the address, it is
			// preferred over Contact's department
			if (address.hasValue("Department")
					&& !address.getValue("Department").isNull()) {
				abteilung = address.stringValue("Department");
			}
		}
		// ---
		if (contact != null) {
			// Skills may be written in Contact field
			if (contact.hasValue("Skills")
					&& !contact.getValue("Skills").isNull())
				addressFieldMap.put("ContactSkills", contact.stringValue("Skills"));
			// ---
			// Titles appear before the name...
			if (outputType == InvoicePrintOut.PRINT_429) {
				// Here we only use title (and academic title)
				if (!contact.getValue("Title").isNull())
					nameLine = application.getCaption("Value.Title", contact.stringValue("Title"));
				// For PRINT_429 the name starts with the Title caption, followed by IngeneurTitel
				// after a single space. The gender caption is used only when both are empty.
				// Example: Title caption "Dr." and no IngeneurTitel gives "Dr.", and first name
				// and surname are appended further down.
				if (!contact.getValue("IngeneurTitel").isNull()) {
					if (!nameLine.isEmpty())
						nameLine += " ";
					nameLine += contact.stringValue("IngeneurTitel");
				}
				// If no title, then we take gender
				if (nameLine.isEmpty()
						&& !contact.getValue("Gender").isNull()
						&& !J.equal(contact.stringValue("Gender"), "None"))
					nameLine = application.getCaption("Value.Gender", contact.stringValue("Gender"));
			} else {
				// Otherwise we use gender, if present
				if (!contact.getValue("Gender").isNull()
						&& !J.equal(contact.stringValue("Gender"), "None")) {
					// The English forms apply only to PRINT_1359 and PRINT_1359_GROUPED with a
					// customer whose Language is set and not "German". Then "Female" gives "Mrs."
					// and "Male" gives "Mr.". Other genders leave nameLine as it was.
					boolean international = false;
					// For international clients we use English
					if ((outputType == InvoicePrintOut.PRINT_1359 || outputType == InvoicePrintOut.PRINT_1359_GROUPED)
							&& customer != null
							&& customer.hasValue("Language")
							&& !customer.getValue("Language").isNull()
							&& !customer.stringValue("Language").equals("German"))
						international = true;
					String gender = contact.stringValue("Gender");
					// English caption of the gender
					String currentLanguage = application.getLanguage();
					// The language is switched to English only to read the GenderEng caption. It
					// is restored at once, so the Titel caption and later captions use the
					// printing language again.
					application.setLanguage("English");
					genderEng=application.getCaption("Value.Gender", gender);
					application.setLanguage(currentLanguage);
					if (!international)
						nameLine = application.getCaption("Value.Gender", gender);
					else if (gender.equals("Female"))
						nameLine = "Mrs.";
					else if (gender.equals("Male"))
						nameLine = "Mr.";
					// ---
					title = application.getCaption("Value.Gender", gender);
					// ---
					// Only if config value is true
					if (config != null
							&& config.hasValue("PrintAcademicTitle")
							&& config.booleanValue("PrintAcademicTitle") == true) {
						// With PrintAcademicTitle set to true, the Title caption is appended to
						// the name line. It is also kept in academicGrade with a leading space for
						// its own template field.
						if (!contact.getValue("Title").isNull()) {
							// Add the title to name
							nameLine += " "
									+ application.getCaption(
											"Value.Title",
											contact.stringValue("Title"));
							academicGrade = " "
									+ application.getCaption(
											"Value.Title",
											contact.stringValue("Title"));
						}
					}
				}
				// If no gender
				else {
					// Without a usable gender, the Title caption forms the name prefix. nameLine
					// is first reset: to a single space when it already held more than one
					// character, otherwise to "".
					if (!contact.getValue("Title").isNull()) {
						if (nameLine.length() > 1)
							nameLine = " ";
						else
							nameLine = "";
						nameLine += application.getCaption(
								"Value.Title",
								contact.stringValue("Title"));
					}
				}
			}
			// Suffix for the salutation of men
			if (contact.hasValue("Gender")
					&& !contact.getValue("Gender").isNull()) {
				// "r" is set for Gender "Male". The Title check for a "Mister" prefix applies only
				// when Gender is missing or null. ZusatzHerrN is derived from this value when the
				// map is filled.
				if (contact.stringValue("Gender").equals("Male")) {
					zusatzHerr = "r";
				}
			} else if (contact.hasValue("Title")
					&& !contact.getValue("Title").isNull()) {
				if (contact.stringValue("Title").startsWith("Mister")) {
					zusatzHerr = "r";
				}
			}
			// ---
			if (contact.hasValue("Department")
					&& !contact.getValue("Department").isNull()) {
				// The contact's department is used only when the address supplied none. For
				// PRINT_429 it is prefixed with the separator so it prints on its own line.
				if (abteilung.trim().equals("")) {
					abteilung = contact.stringValue("Department");
					if (outputType == InvoicePrintOut.PRINT_429) {
						abteilung = newLine + abteilung;
					}
				}
			}
			// ---
			if (!contact.getValue("FaxNumber").isNull()) {
				fax = contact.stringValue("FaxNumber");
			}
			// ---
			if (contact.hasValue("Function")
					&& !contact.getValue("Function").isNull()) {
				function = contact.stringValue("Function");
			}
			// Worked example: gender caption "Herr", first name "A" and surname "B" give the name
			// line "Herr A B", with Vorname "A " and Nachname "B". For PRINT_595 and PRINT_938 the
			// first name is left out, giving "Herr B".
			Value temp = contact.hasValue("ContactFirstName") ? contact.getValue("ContactFirstName") : null;
			// Vorname drucken wir nur, wenn das Layout es verlangt.
			// --
			if (outputType != InvoicePrintOut.PRINT_595 && outputType != InvoicePrintOut.PRINT_938
					&& temp != null
					&& !temp.isNull()
					&& !temp.stringValue().trim().isEmpty()) {
				nameLine += " "	+ temp.stringValue();
				firstName = contact.stringValue("ContactFirstName") + " ";
			}
			// ---
			nameLine += " " + contact.stringValue("ContactName");
			surName = contact.stringValue("ContactName");
			// -----
			// If only customer address should be used we do not copy contact's
			// address
			boolean ignoreContactAddress = false;
			// The contact's own address is skipped when OnlyCustomerAddress or PrintICD is true,
			// or when an address document was found.
			if (config != null && config.hasValue("OnlyCustomerAddress")
					&& config.booleanValue("OnlyCustomerAddress") == true)
				ignoreContactAddress = true;
			if (config != null && config.hasValue("PrintICD")
					&& config.booleanValue("PrintICD") == true)
				ignoreContactAddress = true;
			if (address != null)
				// If we wrote another address then the
				// contact's one
				ignoreContactAddress = true;
			if (!ignoreContactAddress) {
				temp = contact.hasValue("Address") ? contact.getValue("Address") : null;
				// Postal code, city and country are read from the contact only when its Address
				// field is non-null. This block runs before the customer block, so a contact with
				// an address takes precedence, and the customer fills only slots still null.
				if (temp != null && !temp.isNull()) {
					if (streetLine == null && !temp.stringValue().trim().isEmpty()) {
						streetLine = temp.stringValue();
					}
					if (postalLine == null) {
						temp = contact.hasValue("PostalCode") ? contact.getValue("PostalCode") : null;
						if (temp != null && !temp.isNull()
								&& !temp.stringValue().trim().isEmpty())
							postalLine = temp.stringValue().trim();
					}
					if (cityLine == null) {
						temp = contact.hasValue("City")	? contact.getValue("City") : null;
						if (temp != null && !temp.isNull()) {
							if (!temp.stringValue().trim().isEmpty())
								cityLine = temp.stringValue();
						} else {
							cityLine = null;
						}
					}
					if (land.isEmpty()) {
						temp = contact.hasValue("Country") ? contact.getValue("Country") : null;
						if (J.notNull(temp)) {
							land = temp.stringValue();
							landSymbol = application.getCaption("CountrySymbol", land);
							land = application.getCaption("Value.Country", land);
							landGross = land.toUpperCase();
						}
					}
				}
				// The contact's POBox is taken only when no earlier source set one and the contact
				// address is not being ignored.
				if (poBox.isEmpty() && contact.hasValue("POBox")
						&& !contact.getValue("POBox").isNull())
					poBox = contact.stringValue("POBox");
			}
			// ---
			if (contact.hasValue("PostBox")) {
				// Nur wenn eine Postbox existiert ....
				nameLine2 = nameLine;
				// Name2 and Abteilung2 copy the name and department as they stand before the
				// post-box adjustments below. They are filled only when the contact has a PostBox
				// field.
				abteilung2 = abteilung;
				if (!contact.getValue("PostBox").isNull()) {
					// Wenn keine addresse, dann nehmen wir adresse aus Kontakt
					if (address == null && postBox.isEmpty()) {
						// With no address document, the contact's PostBox becomes Hauspostcode,
						// and streetLine is set to "" so the customer block, which fills only null
						// slots, adds no street.
						postBox = contact.stringValue("PostBox");
						streetLine = "";
					}
				}
				// For the PRINT_843 and PRINT_1134 types with an address, name and department may
				// be replaced by the address's Contact (type code 0) and Department. PRINT_843
				// starts from blanks, so if those are missing both print empty. Without an
				// address, PRINT_843 instead puts a separator before the name.
				if (address != null
						&& (outputType == InvoicePrintOut.PRINT_843
						|| outputType == InvoicePrintOut.PRINT_843_DELIVERY
						|| outputType == InvoicePrintOut.PRINT_1134
						|| outputType == InvoicePrintOut.PRINT_1134_SUM)) {
					if (outputType == InvoicePrintOut.PRINT_843) {
						nameLine = "";
						abteilung = "";
					}
					if (address.hasValue("Contact")
							&& address.getType("Contact") == 0
							&& address.hasValue("Department")
							&& (!address.getValue("Contact").isNull()
							|| !address.getValue("Department").isNull())) {
						// Contact and department are taken from the address
						nameLine = "";
						abteilung = "";
						if (address.hasValue("Contact")
								&& address.hasValue("Department")) {
							if (!address.getValue("Contact").isNull())
								nameLine = address.stringValue("Contact");
							if (!address.getValue("Department").isNull())
								abteilung = address.stringValue("Department");
						}
					}
				} else if (outputType == InvoicePrintOut.PRINT_843)
					nameLine = newLine + nameLine;
			}
			// The contact's AddressAddition is used only when the address gave none.
			if (contact.hasValue("AddressAddition")
					&& rechnungsAdressZusatz.isEmpty()
					&& !contact.getValue("AddressAddition").isNull())
				rechnungsAdressZusatz = contact
						.stringValue("AddressAddition");
		}
		// ---
		else {
			title = "Damen und Herren";// Sehr geehrte Damen und Herren
		}
		// -----
		if (customer != null) {
			// Example: Customer1 "A" and Customer2 "B" under RTF give Kunde "A\par B" and
			// KundenBezeichnung "A B". Customer2 and Customer3 are considered only when Customer1
			// is non-null and IgnoreCustomer2Invoice is not true. PRINT_429 stops after Customer2.
			Value temp = customer.hasValue("Customer1") ? customer.getValue("Customer1")
					: null;
			if (temp != null && !temp.isNull()) {
				if (!temp.stringValue().trim().isEmpty()) {
					firmLine = temp.stringValue();
					firmDescription = temp.stringValue();
				}
				// ---
				if (config == null
						|| !config.hasValue("IgnoreCustomer2Invoice")
						|| !config.booleanValue("IgnoreCustomer2Invoice")) {
					// Hier wollen wir firma auf zwei Zeilen drucken!!!!
					temp = customer.hasValue("Customer2") ? customer.getValue("Customer2")
							: null;
					if (temp != null && !temp.isNull()
							&& !temp.stringValue().trim().isEmpty()) {
						firmLine += newLine + temp.stringValue();
						firmDescription += " " + temp.stringValue();
					}
					// ---
					// Bei Ausgabeart 11 wollen wir nur 2 Zeilen drucken
					// --
					if (outputType != InvoicePrintOut.PRINT_429) {
						temp = customer.hasValue("Customer3") ? customer.getValue("Customer3")
								: null;
						if (temp != null && !temp.isNull()
								&& !temp.stringValue().trim().isEmpty()) {
							// Wieder doppelte Zeile
							firmLine += newLine + temp.stringValue();
							firmDescription += " " + temp.stringValue();
						}
					}
				}
			}
			// ------
			boolean ignoreCustomerAddress = false;
			// The customer's address is used only without an address document. It fills only slots
			// still null, so values from the contact, or the "" street from the post-box branch,
			// are kept.
			if (address != null)
				// If we wrote another address then the
				// customer's one
				ignoreCustomerAddress = true;
			if (!ignoreCustomerAddress) {
				if (streetLine == null) {
					temp = customer.hasValue("Address") ? customer.getValue("Address") : null;
					if (temp != null && !temp.isNull()) {
						streetLine = temp.stringValue();
					}
				}
				if (postalLine == null) {
					temp = customer.hasValue("PostalCode") ? customer.getValue("PostalCode") : null;
					if (temp != null && !temp.isNull()) {
						postalLine = temp.stringValue().trim();
					}
				}
				if (cityLine == null) {
					temp = customer.hasValue("City") ? customer.getValue("City") : null;
					if (temp != null && !temp.isNull()) {
						cityLine = temp.stringValue();
					} else {
						cityLine = null;
					}
				}
				temp = customer.hasValue("Country") ? customer.getValue("Country") : null;
				if (land.isEmpty() && temp != null && !temp.isNull()) {
					land = temp.stringValue();
					landSymbol = application.getCaption("CountrySymbol", land);
					land = application.getCaption("Value.Country", land);
					landGross = land.toUpperCase();
				}
				if (poBox.isEmpty() && customer.hasValue("POBox")
						&& !customer.getValue("POBox").isNull())
					poBox = customer.stringValue("POBox");
			}
			// These three are filled from the customer whether or not its address is ignored, as
			// long as the address document left them empty.
			if (department.isEmpty() && customer.hasValue("Department")) {
				department = customer.getLocalizedValue("Department");
			}
			if (building.isEmpty() && customer.hasValue("Building")) {
				building = customer.getLocalizedValue("Building");
			}
			if (furtherAdditions.isEmpty() && customer.hasValue("FurtherAdditions")) {
				furtherAdditions = customer.getLocalizedValue("FurtherAdditions");
			}
			// ---
			if (customer.hasValue("OwnSupplierNumber")
					&& !customer.getValue("OwnSupplierNumber").isNull())
				unsereLieferantenNummer = customer
						.stringValue("OwnSupplierNumber");
			if (customer.hasValue("CustomerNumber")
					&& !customer.getValue("CustomerNumber").isNull())
				kundenZusatzNummer = customer.stringValue("CustomerNumber");
			// The customer's terms overwrite anything set earlier, including the blank terms for
			// PRINT_1134 and the document terms for the PRINT_1449 credit variants.
			if (customer.hasValue("PaymentTerms")
					&& !customer.getValue("PaymentTerms").isNull())
				zahlungsModalitaeten = customer
						.getLocalizedValue("PaymentTerms");
			// ---
			addressFieldMap.put("DebitorenNummer", "");
			if (customer.hasValue("Debtor")
					&& !customer.getValue("Debtor").isNull())
				addressFieldMap.put("DebitorenNummer", customer.stringValue("Debtor"));
			addressFieldMap.put("CreditorenNummer", "");
			if (customer.hasValue("Creditor")
					&& !customer.getValue("Creditor").isNull())
				addressFieldMap.put("CreditorenNummer", customer.stringValue("Creditor"));
			// ---
			// Steuerschluessel setzen
			if (customer.hasValue("TaxCode")
					&& !customer.getValue("TaxCode").isNull())
				addressFieldMap.put("Steuerschluessel", customer.stringValue("TaxCode"));
		}
		// ---
		addressFieldMap.put("Umbruch", "");
		// -------------------
		// Interne Fakturierung
		// OtherCustomerName wird dann in Firma uebernommen
		if (address != null && address.hasValue("OtherCustomerName")
				&& !address.getValue("OtherCustomerName").isNull()) {
			// OtherCustomerName replaces the firm line. The address's InvoiceCompany replaces that
			// in turn just below.
			firmLine = address.stringValue("OtherCustomerName");
		}
		// -----
		if (firmLine != null) {
			// For the four PRINT_1134 types, Umbruch gets a separator between the firm and the
			// name when both are non-empty. Otherwise it keeps the "" set above.
			if ((outputType == InvoicePrintOut.PRINT_1134
					|| outputType == InvoicePrintOut.PRINT_1134_SUM
					|| outputType == InvoicePrintOut.PRINT_1134_DELIVERY
					|| outputType == InvoicePrintOut.PRINT_1134_DELIVERY_SUM)
					&& !firmLine.isEmpty() && !nameLine.isEmpty())
				addressFieldMap.put("Umbruch", " " + newLine);
			// InvoiceCompany takes effect only when some firm line exists. With no Customer1 and
			// no OtherCustomerName, Kunde stays "" even if InvoiceCompany is set.
			if (rechungsFirma.isEmpty() == false)
				firmLine = rechungsFirma;
			addressFieldMap.put("Kunde", firmLine);
		} else {
			addressFieldMap.put("Kunde", "");
		}
		addressFieldMap.put("KundenBezeichnung", firmDescription);
		// ---
		if (rechnungsPerson.isEmpty() == false)
			nameLine = rechnungsPerson;
		if (nameLine != null) {
			// For the PRINT_1134 types a separator follows the name only when a department comes
			// after it, so the department starts on a new line.
			if (outputType == InvoicePrintOut.PRINT_1134
					|| outputType == InvoicePrintOut.PRINT_1134_SUM
					|| outputType == InvoicePrintOut.PRINT_1134_DELIVERY
					|| outputType == InvoicePrintOut.PRINT_1134_DELIVERY_SUM) {
				// Hier drucken wir eine Zusatzzeile
				if (!nameLine.isEmpty() && !abteilung.isEmpty())
					addressFieldMap.put("Name", nameLine + " " + newLine);
				else
					addressFieldMap.put("Name", nameLine);
			} else {
				addressFieldMap.put("Name", nameLine);
			}
		} else {
			addressFieldMap.put("Name", "");
		}
		addressFieldMap.put("Name2", nameLine2);
		// ---
		addressFieldMap.put("POBox", "");
		// printPOBoxWithoutAddition is true only when the customer's Language property
		// PrintPOBoxWithoutAddition is true and useOpenOffice is set; the conditional covers the
		// whole && chain. Otherwise the box number is prefixed: "Postfach " for German, and "P.O.
		// Box " for other languages plus newLineTable after the street. Example: box "123",
		// English, RTF and street "S" give "P.O. Box 123" and "S\line ". A null Language adds no
		// prefix.
		if (customer != null) {
			// Setting to print post box without the "Post box" wording
			boolean printPOBoxWithoutAddition = customer.getProperty("Language", "PrintPOBoxWithoutAddition") != null
											&& customer.getProperty("Language", "PrintPOBoxWithoutAddition").booleanValue() == true
											&& useOpenOffice ? true : false;
			if (poBox.isEmpty() == false && !printPOBoxWithoutAddition) {
				if (!customer.getValue("Language").isNull() && customer.stringValue("Language").equals("German")) {
					poBox = "Postfach " + poBox;
				} else if (!customer.getValue("Language").isNull() && !customer.stringValue("Language").equals("German")) {
					poBox = "P.O. Box " + poBox;
					// NewLine after the street
					streetLine = (streetLine == null ? "" : streetLine) + newLineTable;
				}
			}
			addressFieldMap.put("POBox", poBox);
		}
		// Null slots, meaning no source supplied a value, are printed as "".
		if (streetLine != null)
			addressFieldMap.put("Strasse", streetLine);
		else {
			addressFieldMap.put("Strasse", "");
		}
		addressFieldMap.put("Hauspostcode", postBox);
		if (postalLine != null)
			addressFieldMap.put("PLZ", postalLine);
		else {
			addressFieldMap.put("PLZ", "");
		}
		if (cityLine != null)
			addressFieldMap.put("Ort", cityLine);
		else {
			addressFieldMap.put("Ort", "");
		}
		addressFieldMap.put("Titel", title);
		addressFieldMap.put("AkademischGrad", academicGrade);
		addressFieldMap.put("Nachname", surName);
		addressFieldMap.put("Vorname", firstName);
		addressFieldMap.put("ZusatzHerr", zusatzHerr);
		// ZusatzHerrN is "n" exactly when ZusatzHerr is "r", and "" otherwise.
		addressFieldMap.put("ZusatzHerrN", zusatzHerr.equals("r") ? "n" : "");
		addressFieldMap.put("GenderEng", genderEng);
		addressFieldMap.put("KundenZusatzNummer", kundenZusatzNummer);
		addressFieldMap.put("UnsereLieferantenNummer",
				unsereLieferantenNummer);
		addressFieldMap.put("ZahlungsModalitaeten", zahlungsModalitaeten);
		// Invoice addition units of the project's unit
		DocumentTemplate unitTemplate = application.getTemplate("Default",
				"Unit");
		// The unit additions are read only when the "Unit" template defines all three
		// InvoiceAddUnit fields and the project has a Unit. Otherwise, or when the link fails, all
		// three keys stay "".
		if (unitTemplate != null && projectDoc != null && projectDoc.hasValue("Unit")
				&& unitTemplate.hasValue("InvoiceAddUnit1")
				&& unitTemplate.hasValue("InvoiceAddUnit2")
				&& unitTemplate.hasValue("InvoiceAddUnit3")) {
			Document unitDoc = null;
			try {
				unitDoc = projectDoc.followLink("Unit", false);
			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
				application.log(e);
			}
			if (unitDoc != null) {
				invoiceAdditionUnit1 = unitDoc
						.getLocalizedValue("InvoiceAddUnit1");
				invoiceAdditionUnit2 = unitDoc
						.getLocalizedValue("InvoiceAddUnit2");
				invoiceAdditionUnit3 = unitDoc
						.getLocalizedValue("InvoiceAddUnit3");
			}
		}
		addressFieldMap.put("InvoiceAdditionUnit1", invoiceAdditionUnit1);
		addressFieldMap.put("InvoiceAdditionUnit2", invoiceAdditionUnit2);
		addressFieldMap.put("InvoiceAdditionUnit3", invoiceAdditionUnit3);
		// ---
		if (config != null && config.hasValue("PrintICD")
				&& config.booleanValue("PrintICD") == true) {
			// Versuch, internationale Rechnungen drucken
			if (land.equals("Deutschland"))
				land = "";
		}
		// For these output types "Germany" and "Deutschland" are blanked in both land and
		// landGross. Any other country gets a leading separator so it prints on its own line. With
		// PrintICD, "Deutschland" has already been blanked just above.
		if (outputType == InvoicePrintOut.PRINT_1134
			|| outputType == InvoicePrintOut.PRINT_1134_SUM
			|| outputType == InvoicePrintOut.PRINT_1134_DELIVERY
			|| outputType == InvoicePrintOut.PRINT_1134_DELIVERY_SUM
			|| outputType == InvoicePrintOut.PRINT_1453
			|| outputType == InvoicePrintOut.PRINT_CREDIT
			|| outputType == InvoicePrintOut.PRINT_DELIVERY) {
			if (land.equals("Germany") || land.equals("Deutschland")) {
				land = "";
				landGross = "";
			} else {
				land = newLine + land;
				landGross = newLine + landGross;
			}
		}
		// Land nur drucken, wenn es nicht Deutschland ist
		if (outputType == InvoicePrintOut.PRINT_429) {
			// PRINT_429 blanks the domestic names and prefixes other countries with "- ".
			// LandGross is not changed here.
			if (land.equals("Germany") || land.equals("Deutschland"))
				land = "";
			else
				land = "- " + land;
		}
		addressFieldMap.put("Land", land);
		addressFieldMap.put("LandGross", landGross);
		addressFieldMap.put("LandSymbol", landSymbol);
		//
		if (rechnungsAbteilung.isEmpty() == false)
			abteilung = rechnungsAbteilung;
		// Auch wenn leer
		addressFieldMap.put("Abteilung", abteilung);
		// Abteilung is put even when empty, after the InvoiceDepartment override just above.
		// Abteilung2 holds the snapshot taken before the post-box changes.
		addressFieldMap.put("Abteilung2", abteilung2);
		// ---
		addressFieldMap.put("Fax", fax);
		addressFieldMap.put("Funktion", function);
		// ---
		if (outputType == InvoicePrintOut.PRINT_1451) {
			// Umbrueche drucken
			if (nameLine != null && !nameLine.trim().isEmpty())
				addressFieldMap.put("Umbruch", " " + newLine);
			// Umbruch2 is set only here or by RechnungsAdressZusatz below, and Umbruch1 only for
			// the PRINT_1449 types. Unlike Umbruch, those keys can be missing from the map.
			if (abteilung != null && !abteilung.trim().isEmpty())
				addressFieldMap.put("Umbruch2", " " + newLine);
		}
		// -----
		addressFieldMap.put("UnserZeichen","");
		if (document.getType().equals("InvoiceHeader")) {
			// The UnserZeichen initials are filled only for InvoiceHeader documents and stay ""
			// for any other type.
			String initials = PrintInvoice_JCatalog.getInitials(document);
			addressFieldMap.put("UnserZeichen",initials);
		}
		// Umbruch nach Firma, wenn Person folgt
		if ((outputType == InvoicePrintOut.PRINT_1449
				|| outputType == InvoicePrintOut.PRINT_1449v2 ||
				outputType == InvoicePrintOut.PRINT_1449v3)) {
			if (firmLine != null && !firmLine.isEmpty()
					&& !nameLine.isEmpty())
				addressFieldMap.put("Umbruch1", " " + newLine);
		}
		// -
		// Rechnungsadresszusatz auf jeden Fall drucken, auch wenn leer,
		// damit Feld leer ist
		addressFieldMap.put("RechnungsAdressZusatz", "");
		if (rechnungsAdressZusatz.isEmpty() == false){
			addressFieldMap.put("RechnungsAdressZusatz", rechnungsAdressZusatz);
			// Newline
			addressFieldMap.put("Umbruch2", " " + newLine);
		}
		// ---
		// Fuer PrintManageMent: Gesellschaft drucken
		addressFieldMap.put("Gesellschaft","");
		if (projectDoc.hasValue("OrderCompany")) {
			// If OrderCompany exists but is empty, a fixed company name is printed. Without the
			// field, Gesellschaft stays "".
			String company="Example Corp";
			if (!projectDoc.getValue("OrderCompany").isNull())
				company = projectDoc.stringValue("OrderCompany");
			addressFieldMap.put("Gesellschaft", company);
		}
		addressFieldMap.put("IhrZeichen", ihrZeichen);
		// ---
		// Standort-Daten der Faktura-Filiale
		addressFieldMap.put("StandortBank", "");
		addressFieldMap.put("StandortBankNummer", "");
		addressFieldMap.put("StandortStrasse", "");
		addressFieldMap.put("StandortOrt", "");
		addressFieldMap.put("StandortPLZ", "");
		addressFieldMap.put("StandortIBAN", "");
		addressFieldMap.put("StandortSWIFT", "");
		addressFieldMap.put("StandortKonto", "");
		// Branch data comes from the first Calendar document whose Filiale equals FakturaFiliale.
		// All eight fields must exist on it, or every Standort key stays "". A single null field
		// yields "" only for that key.
		if (document.hasValue("FakturaFiliale") && !document.getValue("FakturaFiliale").isNull()) {
			String filiale = document.stringValue("FakturaFiliale");
			Query query = Query.create(false, "Calendar");
			query.add(Query.exp("Filiale", "=", new Value(filiale)));
			CollectionDocument calendars = application.performQuery(query);
			if (calendars.getDocumentCount() > 0) {
				Document calDoc = calendars.getDocument(0);
				String street = "";
				String city = "";
				String postCode = "";
				String bank = "";
				String bankCode = "";
				String account = "";
				String iban = "";
				String swift = "";
				// KundenKonto//Bank//BankAddresse//Filiale
				if (calDoc.hasValue("BankNameCalendar")
						&& calDoc.hasValue("AccountNumberCalendar")
						&& calDoc.hasValue("BankNumberCalendar")
						&& calDoc.hasValue("IBANNumberCalendar")
						&& calDoc.hasValue("SWIFTNumberCalendar")
						&& calDoc.hasValue("Adress1Calendar")
						&& calDoc.hasValue("PLZCalendar")
						&& calDoc.hasValue("CityCalendar")) {
					if (!calDoc.getValue("BankNameCalendar").isNull())
						bank = calDoc.stringValue("BankNameCalendar");
					if (!calDoc.getValue("AccountNumberCalendar").isNull())
						account = calDoc.stringValue("AccountNumberCalendar");
					if (!calDoc.getValue("BankNumberCalendar").isNull())
						bankCode = calDoc.stringValue("BankNumberCalendar");
					if (!calDoc.getValue("IBANNumberCalendar").isNull())
						iban = calDoc.stringValue("IBANNumberCalendar");
					if (!calDoc.getValue("SWIFTNumberCalendar").isNull())
						swift = calDoc.stringValue("SWIFTNumberCalendar");
					if (!calDoc.getValue("Adress1Calendar").isNull())
						street = calDoc.stringValue("Adress1Calendar");
					if (!calDoc.getValue("PLZCalendar").isNull())
						postCode = calDoc.stringValue("PLZCalendar");
					if (!calDoc.getValue("CityCalendar").isNull())
						city = calDoc.stringValue("CityCalendar");
					// ---
					addressFieldMap.put("StandortBank", bank);
					addressFieldMap.put("StandortBankNummer", bankCode);
					addressFieldMap.put("StandortStrasse", street);
					addressFieldMap.put("StandortOrt", city);
					addressFieldMap.put("StandortPLZ", postCode);
					addressFieldMap.put("StandortIBAN", iban);
					addressFieldMap.put("StandortSWIFT", swift);
					addressFieldMap.put("StandortKonto", account);
				}
			}
		}
		// ----
		addressFieldMap.put("Leistungsempfaenger", "");
		String debtorNumberClient = "";
		// DebtorNumberClient is "" when DatevUtils returns no value.
		Value debtorNumberClientValue = DatevUtils.getFieldValueClient(document, "DebtorNumber");
		if (debtorNumberClientValue != null) {
			debtorNumberClient = debtorNumberClientValue.stringValue();
		}
		addressFieldMap.put("DebtorNumberClient", debtorNumberClient);
		// Leistungsempfaenger is filled only when the project's Beneficiary has a Customer1 equal
		// to one of two fixed spellings of one name. Example: caption "X", name "N", street "S",
		// postal code "P" and city "C" give "X: N, S, P C". A null part is left empty, for example
		// "X: N, , P C".
		if (projectDoc.hasValue("Beneficiary") && !projectDoc.getValue("Beneficiary").isNull()) {
			try {
				DocumentLink link = projectDoc
						.documentLinkValue("Beneficiary");
				Document beneficiaryDoc = application.load(link);
				if (beneficiaryDoc != null) {
					// Beneficiary line only for this customer
					String name = beneficiaryDoc.stringValue("Customer1");
					if (name.equals("Exampl\u00e9 Foods Corp")
							|| name.equals("Example Foods Corp")) {
						String street = "";
						if (!beneficiaryDoc.getValue("Address").isNull())
							street = beneficiaryDoc.stringValue("Address");
						String postal = "";
						if (!beneficiaryDoc.getValue("PostalCode").isNull())
							postal = beneficiaryDoc.stringValue("PostalCode");
						String city = "";
						if (!beneficiaryDoc.getValue("City").isNull())
							city = beneficiaryDoc.stringValue("City");
						String beneficiary = application.getCaption("Document", "Beneficiary");
						beneficiary += ": " + name + ", " + street + ", "
								+ postal + " " + city;
						addressFieldMap.put("Leistungsempfaenger", beneficiary);
					}
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		// Department, Building and FurtherAdditions hold the address value, or else the
		// customer's, and are put last.
		addressFieldMap.put("Department", department);
		addressFieldMap.put("Building", building);
		addressFieldMap.put("FurtherAdditions", furtherAdditions);
		// The map is returned raw. Some keys (Postfach, ContactSkills, Steuerschluessel, Umbruch1,
		// Umbruch2) appear only when their condition held.
		return addressFieldMap;
	}

	/**
	 * Writes the infoLine of the document
	 * 
	 * @param document
	 * @return a map with the fields and their values
	 */
	public static Map writeInfoLine(Document document) {
		// Collects the info-line fields from the document's employee, its Responsible link, the
		// logged-in user and the invoice dates. It needs only the document and its application.
		Map<String, String> infoMap = new HashMap<String, String>();
		Application application = document.getApplication();
		// ----
		//Mitarbeiter-Infos
		InvoiceHeader invUtil = new InvoiceHeader(document);
		Document employee= invUtil.getEmployee();
		String name="";
		Value temp = new Value("");
		if (employee != null) {
			temp = employee.hasValue("FirstName")? employee.getValue("FirstName"): null;
			if (temp != null && !temp.isNull())
				name+= temp.stringValue() + " ";
			// Mitarbeiter is "First Name", or just the Name when the first name is missing or
			// null.
			name += employee.stringValue("Name");
			infoMap.put("Mitarbeiter", name);
			// ---
			temp = employee.hasValue("WorkPhone") ? employee.getValue("WorkPhone") : null;
			if (temp != null && !temp.isNull())
				infoMap.put("Telefon", temp.stringValue());
			else 
				infoMap.put("Telefon", "");
			// ---
			temp = employee.hasValue("Email") ? employee.getValue("Email") : null;
			if (temp != null && !temp.isNull())
				infoMap.put("Email", temp.stringValue());
			else 
				infoMap.put("Email", "");
			// ---
			temp = employee.hasValue("ShortSign") ? employee.getValue("ShortSign")	: null;
			if (temp != null && !temp.isNull())
				infoMap.put("MitarbeiterKuerzel", temp.stringValue());
			else 
				infoMap.put("MitarbeiterKuerzel", "");
			if (!employee.getValue("Filiale").isNull())
				infoMap.put("MitarbeiterStandort",
						employee.stringValue("Filiale"));
			else 
				infoMap.put("MitarbeiterStandort","");
			// -----------
			// Hier Konto-Unit setzen
			if (!employee.getValue("Unit").isNull()) {
				ValueList units = employee.collectionValue("Unit");
				if (units.size() > 0) {
					String unit = "";
					// Only the first entry of the employee's Unit collection is used. Access
					// control is switched off on the link before its first key is read.
					DocumentLink link = units.get(0).documentLinkValue();
					link.setAccessControl(false);
					// This account number is the default. Listed unit keys replace it, while
					// unknown keys and lookup failures keep it. After a failure UnitMA is put as
					// "".
					String kontoNummer = "33375";
					try {
						unit = Links.getFirstKey(application, link);
						if (unit.equals("AFG 1") || unit.equals("AFG1"))
							kontoNummer = "1000 33375";
						else if (unit.equals("AFG 2") || unit.equals("AFG2"))
							kontoNummer = "4000 33375";
						else if (unit.equals("AFM"))
							kontoNummer = "3000 33375";
						else if (unit.equals("AFP"))
							kontoNummer = "2000 33375";
						else if (unit.equals("AF 0") || unit.equals("AF0"))
							kontoNummer = "33375";
					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
					infoMap.put("KontoNummer", kontoNummer);
					infoMap.put("UnitMA", unit);
				}
			}
			// ---
			if (employee.hasValue("ShortName")
					&& !employee.getValue("ShortName").isNull())
				infoMap.put("MAKuerzel", employee.stringValue("ShortName"));
			// ---
			if (!employee.getValue("Function").isNull())
				infoMap.put("Funktion", employee.stringValue("Function"));
		}
		// ---
		// Kuerzel des Verantwortlichen
		if (document.hasValue("Responsible")
				&& !document.getValue("Responsible").isNull()) {
			try {
				// Failures when following Responsible are swallowed, and then VAKuerzel is simply
				// missing from the map.
				Document responsible = document.followLink("Responsible",
						false);
				if (responsible != null
						&& responsible.hasValue("ShortName")
						&& !responsible.getValue("ShortName").isNull())
					infoMap.put("VAKuerzel", responsible
							.stringValue("ShortName"));
			} catch (DatastoreException ex) {
			} catch (AccessException ex) {
			}
		}
		// --- Aktuellen Nutzer drucken etc,
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document user=projectile.getUser();
		if (user != null) {
			String userGender = "";
			if (!user.getValue("Gender").isNull()
					&& !J.equal(user.stringValue("Gender"),"None"))
				userGender = application.getCaption("Value.Gender",user.stringValue("Gender"));
			// The gender caption "Herr" becomes "Herrn" for the salutation. Other captions, and ""
			// for no gender, pass through unchanged.
			if (userGender.equals("Herr"))
				userGender += "n";
			infoMap.put("AktuellerNutzerAnrede",userGender);
			// ---
			String userName = "";
			if (!user.getValue("FirstName").isNull())
				userName = user.stringValue("FirstName");
			// Without a first name the user name starts with a space; for example, Name "B" alone
			// gives " B".
			if (!user.getValue("Name").isNull())
				userName += " " + user.stringValue("Name");
			infoMap.put("AktuellerNutzer",userName);
			// ---
			if (!user.getValue("Email").isNull())
				infoMap.put("AktuellerNutzerEmail",user.stringValue("Email"));
			// --
			if (!user.getValue("WorkPhone").isNull())
				infoMap.put("AktuellerNutzerTelefon",user.stringValue("WorkPhone"));
			// --
			if (!user.getValue("Function").isNull())
				infoMap.put("AktuellerNutzerFunktion",user.stringValue("Function"));
		}
		// ---
		if (document.getType().equals("InvoiceHeader")) {
			// Description of the InvoiceHeader as Rechnungsnummer
			infoMap.put("RechnungSNummer", document.stringValue("Description"));
			// Datum is the stored date string and DatumFormatiert its formatted form. A missing
			// InvoiceDate falls back to today for both. GutschriftDatum is seeded only from an
			// existing InvoiceDate.
			temp = document.hasValue("InvoiceDate") ? document.getValue("InvoiceDate") : null;
			// No invoice date: use today
			if (temp != null && !temp.isNull()){
				infoMap.put("Datum", temp.stringValue());
				infoMap.put("DatumFormatiert",
						InvoiceHeader.formatDate(temp.dateValue(), true));
				infoMap.put("GutschriftDatum",temp.stringValue());
			}else{
				infoMap.put("Datum", new Value(new DateTime(),Value.TYPE_DATE).toString());
				infoMap.put("DatumFormatiert",
						InvoiceHeader.formatDate(new DateTime(), true));
			}
			// The Date of the first credit note overrides GutschriftDatum. It can set the key even
			// when the invoice has no InvoiceDate.
			if (document.hasValue("CreditNotes")){
				ValueList credits=document.collectionValue("CreditNotes");
				if (credits.size() > 0) {
					DocumentLink link = credits.get(0).documentLinkValue();
					Document creditDoc=null;
					try{
						creditDoc=application.load(link);
					}catch(DatastoreException ex){
						application.log(ex);
					}
					if (creditDoc != null)
					if (!creditDoc.getValue("Date").isNull()){
						infoMap.put("GutschriftDatum",creditDoc.stringValue("Date"));
					}
				}
			}
		}
		// ----
		infoMap.put("Heute", new DateTime().getDateString());
		infoMap.put("JahrHeute", new Value(new DateTime().get(1)).stringValue());
		// ---
		return infoMap;
	}
	/**
	 * The address is resolved in order: first the project's InvoiceAddress, then the document's
	 * InvoiceAddress unless marked IgnoreAddress, then the customer's Addresses list if still
	 * nothing is found. If loading the document's link throws, the project address found before is
	 * kept.
	 */
	public static Document getAddress(Document document, Document project,Document customer,byte outputType,Application application) {
		//----
		Document address = null;
		// Check at first project address
		if (project != null && project.hasValue("InvoiceAddress")&& !project.getValue("InvoiceAddress").isNull()) {
			try {
				DocumentLink link = project.documentLinkValue("InvoiceAddress");
				address = application.load(link);
				//Check if this is really an invoice address one
				if (address.getValue("AddressType").isNull() ^ !address.stringValue("AddressType").equals("Fakturaanschrift")) {
					address = null;
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		// Now check dedicated address link on sheet, unless it is marked
		// to be ignored
		Value ignoreProp = null;
		if (document.hasValue("InvoiceAddress")) {
			// The IgnoreAddress property on the document's InvoiceAddress field suppresses the
			// link on the invoice itself, so the project or customer address is used instead.
			ignoreProp = document.getProperty("InvoiceAddress", "IgnoreAddress");
		}
		boolean ignore = false;
		if (ignoreProp != null && ignoreProp.booleanValue() == true) {
			ignore = true;
		}
		if (document.hasValue("InvoiceAddress")
				&& !ignore
				&& !document.getValue("InvoiceAddress").isNull()) {
			try {
				DocumentLink link = document
						.documentLinkValue("InvoiceAddress");
				address = application.load(link);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		// if no address was found we take a suitable address of the customer
		if (customer != null
				&& address == null
				&& outputType != InvoicePrintOut.PRINT_1134_DELIVERY
				&& outputType != InvoicePrintOut.PRINT_1134_DELIVERY_SUM
				&& customer.hasValue("Addresses")
				&& !customer.getValue("Addresses").isNull()){
			// The customer's addresses are searched only when nothing was found before, and never
			// for the two PRINT_1134 delivery types. PRINT_1104_DELIVERY looks for
			// "Lieferanschrift" and every other type for "Fakturaanschrift". The loop does not
			// stop, so the last match wins. Example: with A(Faktura), B(Liefer), C(Faktura), C is
			// chosen, or B for delivery.
			ValueList addresses = customer.collectionValue("Addresses");
			for (int i = 0; i < addresses.size(); i++) {
				Value addressValue = addresses.get(i);
				DocumentLink link = addressValue.documentLinkValue();
				Document currentAddressDoc = null;
				try {
					currentAddressDoc = application.load(link);
				} catch (DatastoreException ex) {
					// An address that fails to load is passed to handleException and skipped, and
					// the search goes on with the next entry.
					application.handleException(ex);
				}
				if (currentAddressDoc != null
						&& currentAddressDoc.hasValue("AddressType")
						&& !currentAddressDoc.getValue("AddressType").isNull()) {
					if (outputType == InvoicePrintOut.PRINT_1104_DELIVERY) {
						if (currentAddressDoc.stringValue("AddressType")
								.equals("Lieferanschrift")) {
							address = currentAddressDoc;
						}
					} else {
						if (currentAddressDoc.stringValue("AddressType")
								.equals("Fakturaanschrift")) {
							// We found it
							address = currentAddressDoc;
						}
					}
				}
			}
		}
		return address;
	}
	/**
	 * The contact is resolved in order: the project's Contact, then InvoiceReciContact, then the
	 * project field named by the ConsideredContactForPrintInvoice setting, then the address's
	 * Contact link. Each later step overrides when its field is set. A failure keeps the previous
	 * contact, and the result may be null.
	 */
	public static Document getContact(Document project,Document config, Document address,Application application) {
		Document contact = null;
		try {
			contact = project.followLink("Contact", false);
		} catch (DataNotFoundException e) {
			application.log(e);
		} catch (AccessException e) {
		}
		// Die Rechnungsansprache soll auch aenderbar sein,
		// darum ueberschreiben wir den Kontakt
		String otherContactFieldName = "InvoiceReciContact";
		if (project.hasValue(otherContactFieldName)&& !project.getValue(otherContactFieldName).isNull())
			try {
				contact = project.followLink(otherContactFieldName, false);
			} catch (DataNotFoundException e) {
				application.log(e);
			} catch (AccessException e) {
			}
		// Configured contact field of the project overrides the contact
		String property = "ConsideredContactForPrintInvoice";
		// A null config skips the configured contact field, like the checks in writeAddress.
		if (config != null && config.hasValue(property)	&& !config.getValue(property).isNull()) {
			String contactFieldName = config.stringValue(property);
			// The configured field overrides when its value is non-null, or when its
			// DiscardDefaultContact property (default Value "1") reads true. The contact is
			// cleared first, so an empty field or a failed link then leaves no contact.
			if (project.hasValue(contactFieldName)
					&& (!project.getValue(contactFieldName).isNull() 
							|| project.getProperty(contactFieldName, "DiscardDefaultContact", new Value("1")).booleanValue())) {
				// With DiscardDefaultContact an empty field means no
				// contact instead of the default contact
				contact = null;
				try {
					contact = project.followLink(contactFieldName, false);
				} catch (DataNotFoundException e) {
					application.log(e);
				} catch (AccessException e) {
				}
			}
		}
		// same with Contact address
				if (address != null && address.hasValue("Contact") &&  address.getType("Contact") == 8 && !address.getValue("Contact").isNull()) {
					try {
						contact = address.followLink("Contact", false);
					} catch (DataNotFoundException e) {
						application.log(e);
					} catch (AccessException e) {
					}
				}
		return contact;
	}
}
