/*
 * Builds XML invoices from a template file and mails each one, for the invoices selected in the
 * GUI. export reads the template once and detaches its sample item element. It then clones the
 * template for each invoice and fills header, buyer, supplier and payment fields from linked
 * datastore documents. One copy of the item element is appended per invoice line, followed by the
 * summary totals. sendInvoice writes the result to a temporary file and mails it using addresses
 * from the config document, and success marks the invoice exported. Invoices whose fields cannot
 * be read are returned in a map with a message.
 */
package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.EMail;
import com.cyteto.v20.util.EMailException;

import de.norvovex.modules.billex.BillexConstants;
import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.billex.BillexView;
import de.norvovex.project.InvoiceHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * export uses the inherited application and configDocument fields; init only passes its arguments
 * to the base class.
 */
public class OpentransGateway extends BaseBillexGateway implements
		BillexConstants {

	/**
	 * Amounts always get exactly two decimals and a dot separator, whatever the default locale,
	 * with no grouping; for example 1234.5 becomes "1234.50".
	 */
	private static NumberFormat numberFormat = new DecimalFormat("0.00",
			new DecimalFormatSymbols() {
				{
					this.setDecimalSeparator('.');

				}
			});

	/**
	 * A line whose article has this order unit gets quantity 1, and its unit price is written to
	 * both price elements.
	 */
	public static final String LEISTUNGS_EINHEIT = "LE";

	/**
	 * Have the gateway export all selected. Return with a list of all objects
	 * that were not processed successfully. An export may fail for different
	 * reasons, e.g., a validation problem and should thus be returned with the
	 * list.
	 * 
	 * @param billexGuiSelection
	 */
	@Override
	public Map<Document, List<LocalizeableObject>> export(
			BillexGuiSelection billexGuiSelection) throws BillexException {
		// The template path is resolved through Fullname.
		String pathInvoice = Fullname
				.fullname("./config/billex/opentrans_invoice_default.xml");

		org.dom4j.Document opentransInvoiceTemplate = null;

		try {
			// The template is read once per export call, and every invoice below works on its own
			// clone of it.
			SAXReader reader = new SAXReader();
			FileReader fileReader = new FileReader(new File(pathInvoice));
			opentransInvoiceTemplate = reader.read(fileReader);
			fileReader.close();

		} catch (DocumentException e) {
			// A parse error or a missing file ends the whole export before any invoice is handled.
			throw new BillexException(
					"Unable to parse xml-template-file  !\n" + e);
		} catch (FileNotFoundException e2) {
			throw new BillexException(
					"Unable to load file opentrans_invoice_default.xml !");
		} catch (IOException e3) {
			// Other read errors are only logged, so export carries on with whatever the template
			// variable holds.
			application.log(e3);
		} catch (Throwable ex) {
			application.log(ex);
		}

		// The template must contain INVOICE_ITEM_LIST with an INVOICE_ITEM child. Detaching the
		// sample item leaves every clone with an empty item list, and itemTemplate is then copied
		// once per invoice line.
		Element itemTemplate = (Element) opentransInvoiceTemplate
				.getRootElement()
				.element("INVOICE_ITEM_LIST")
				.element("INVOICE_ITEM")
				.detach();

		// Holds only invoices that failed while their fields were read; mail failures are not
		// recorded here.
		Map<Document, List<LocalizeableObject>> failedInvoices = new HashMap<Document, List<LocalizeableObject>>();

		try {
			for (Iterator<Document> i = billexGuiSelection
					.getSelectedForExport().iterator(); i.hasNext();) {

				Document invoiceHeader = i.next();

				// A fresh clone per invoice keeps values written for one invoice from carrying
				// over into the next.
				org.dom4j.Document otInvoice = (org.dom4j.Document) opentransInvoiceTemplate
						.clone();

				// default tax rate, used when the invoice has no value added
				// tax set
				double tax = 16.0;

				// TaxAmount is read as a percentage: 19 means 19 percent, and it is divided by 100
				// in each later use.
				if (!invoiceHeader.getValue("ValueAddedTax").isNull()) {
					Document valueAddedTax = application
							.getDocument(invoiceHeader
									.documentLinkValue("ValueAddedTax"));
					tax = valueAddedTax.floatValue("TaxAmount");
				}

				// header part of invoice
				Element root = otInvoice.getRootElement();
				// invoice_info belongs to the clone, so every setText below writes into otInvoice.
				Element invoice_info = root.element(
						"INVOICE_HEADER").element("INVOICE_INFO");

				// buyer-supplier
				String customerID = "";
				String customerName = "";
				String customerDepartment = "";
				String contactName = "";
				String phone = "";
				String fax = "";
				String street = "";
				String zip = "";
				String city = "";
				String country = "";
				String vatID = "";

				// supplier
				String projectUnit = "";
				String invoiceEmployeeName = "";
				String invoiceEmployeePhone = "";
				String invoiceEmployeeFax = "";

				// This prefix is finished further down, once the due date has been computed.
				String paymentDue = "YS/10/3/";

				// try to fetch all used header data
				String invoiceId = "";
				String invoiceDate = "";

				// The contact, unit and employee lookups catch their own datastore and access
				// errors. So most failures that reach this block's catch come from the
				// description, the invoice date or the customer and project lookups.
				try {
					// invoice header
					invoiceId = invoiceHeader.stringValue("Description");

					DateTime bsmDatetime = invoiceHeader
							.dateTimeValue("InvoiceDate");

					java.util.Date javaDate = bsmDatetime.getTime();

					String pattern = "yyyy-MM-dd'T'HH:mm:ss";

					// The pattern gives local date and time down to the second, with no zone
					// offset.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss");
					invoiceDate = formatter.format(javaDate);

					// customer and project may each be null; a null customer leaves every buyer
					// field empty.
					InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);

					// customer
					Document customer = invUtil.getCustomer();

					// project reference
					Document project = invUtil.getProjectDocument();

					// contact person (on customers side) and supplier (on
					// buyers side)
					if (customer != null) {

						Document contact = null;

						try {
							// The buyer contact comes only from the project's Contact link, not
							// from the customer document.
							if (project != null
									&& !project.getValue("Contact").isNull()) {

								contact = project.followLink("Contact", false);
								if (contact != null) {
									if (!contact.getValue("ContactFirstName")
											.isNull())
										contactName = contact
												.stringValue("ContactFirstName");

									if (!contact.getValue("ContactName")
											.isNull())
										contactName += " "
												+ contact
														.stringValue("ContactName");

									if (!contact.getValue("PhoneNumber")
											.isNull())
										phone = contact
												.stringValue("PhoneNumber");
									if (!contact.getValue("FaxNumber")
											.isNull())
										fax = contact.stringValue("FaxNumber");
								}
							}
						} catch (DatastoreException ex) {
							// A datastore error is logged and an access error is ignored; either
							// way the contact fields keep what they held, and the export goes on.
							application.log(ex);
						} catch (AccessException ex) {

						}

						if (!customer.getValue("OwnSupplierNumber").isNull())
							customerID = customer
									.stringValue("OwnSupplierNumber");

						if (!customer.getValue("Customer1").isNull())
							customerName = customer.stringValue("Customer1");

						if (!customer.getValue("ValueAddedTaxId").isNull())
							vatID = customer.stringValue("ValueAddedTaxId");

						if (!customer.getValue("Country").isNull()) {
							country = customer.stringValue("Country");

							// Only the exact value "Germany" is turned into a country code; any
							// other country text is copied unchanged.
							if (country.equals("Germany"))
								country = "DE";
						}

						if (!customer.getValue("Address").isNull())
							street = customer.stringValue("Address");

						if (!customer.getValue("PostalCode").isNull())
							zip = customer.stringValue("PostalCode");

						if (!customer.getValue("City").isNull())
							city = customer.stringValue("City");

					}

					// unit and payment period
					Document unit = null;
					// With no project or no payment period this stays 0, which makes the due date
					// today.
					int paymentInDays = 0;

					try {
						if (project != null) {

							if (!project.getValue("Unit").isNull()) {
								unit = project.followLink("Unit", false);
								if (unit != null) {
									projectUnit = unit
											.stringValue("Description");
								}
							}
							if (!project.getValue("PaymentPeriod").isNull()) {
								paymentInDays = project
										.intValue("PaymentPeriod");
							}

						}
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {

					}

					// The due date counts from the current local time, not from the invoice date.
					DateTime now = application.getLocalTime().now();
					now.add(Calendar.DATE, paymentInDays);

					String monthString = "";
					String dateString = "";

					int month = now.get(Calendar.MONTH) + 1;
					int day = now.get(Calendar.DATE);

					// Month and day are padded to two digits, so month 3 becomes "03" while day 12
					// stays "12".
					if (month < 10)
						monthString = "0" + month;
					else
						monthString = "" + month;

					if (day < 10)
						dateString = "0" + day;
					else
						dateString = "" + day;

					// The payment term string is built as prefix + "0" + days + "/" + yyyyMMdd +
					// "/10". With 30 days due on 4 April 2024 the result is
					// "YS/10/3/030/20240404/10".
					paymentDue += "0" + paymentInDays + "/" + now.get(Calendar.YEAR)
							+ monthString + dateString + "/10";

					// invoice-employee -> supplier
					Document invoiceEmployee = null;
					try {
						if (!invoiceHeader.getValue("Employee").isNull()) {
							invoiceEmployee = invoiceHeader.followLink(
									"Employee", false);

							if (invoiceEmployee != null) {
								if (!invoiceEmployee.getValue("FirstName")
										.isNull())
									invoiceEmployeeName = invoiceEmployee
											.stringValue("FirstName");
								if (!invoiceEmployee.getValue("Name").isNull())
									invoiceEmployeeName += " "
											+ invoiceEmployee
													.stringValue("Name");
								if (!invoiceEmployee.getValue("WorkPhone")
										.isNull())
									invoiceEmployeePhone = invoiceEmployee
											.stringValue("WorkPhone");
								if (!invoiceEmployee.getValue("WorkFax")
										.isNull())
									invoiceEmployeeFax = invoiceEmployee
											.stringValue("WorkFax");
							}
						}
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {

					}

				} catch (Exception e) {
					// Logged at level 2 and recorded as a failed invoice; continue skips building
					// and sending it.
					String msg = "unable to export invoice due to missing field: "
							+ e.toString();
					application.log(2, msg);
					failedInvoices
							.put(invoiceHeader,
									Collections.singletonList((LocalizeableObject) new LocalizedString(
											"", "Missing field: " + msg)));
					continue;
				}

				// assembly document
				invoice_info.element("INVOICE_ID").setText(invoiceId);
				invoice_info.element("INVOICE_DATE").setText(invoiceDate);

				// buyer-supplier
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("PARTY_ID").setText(customerID);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("NAME").setText(
								customerName);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("DEPARTMENT").setText(
								customerDepartment);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("CONTACT").element(
								"CONTACT_NAME").setText(contactName);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("CONTACT")
						.element("PHONE").setText(phone);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("CONTACT").element("FAX")
						.setText(fax);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("STREET").setText(street);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("ZIP").setText(zip);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("CITY").setText(city);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("COUNTRY")
						.setText(country);
				invoice_info.element("BUYER_PARTY").element("PARTY")
						.element("ADDRESS").element("VAT_ID").setText(vatID);

				// supplier
				invoice_info.element("SUPPLIER_PARTY").element("PARTY")
						.element("ADDRESS").element("DEPARTMENT").setText(
								projectUnit);
				invoice_info.element("SUPPLIER_PARTY").element("PARTY")
						.element("ADDRESS").element("CONTACT").element(
								"CONTACT_NAME").setText(invoiceEmployeeName);
				invoice_info.element("SUPPLIER_PARTY").element("PARTY")
						.element("ADDRESS").element("CONTACT")
						.element("PHONE").setText(invoiceEmployeePhone);
				invoice_info.element("SUPPLIER_PARTY").element("PARTY")
						.element("ADDRESS").element("CONTACT").element("FAX")
						.setText(invoiceEmployeeFax);

				// payment
				invoice_info.element("PAYMENT").element("CASH").element(
						"PAYMENT_TERM").setText(paymentDue);

				Element item_list = root.element("INVOICE_ITEM_LIST");

				// Only lines with an AmountExternal value add to these totals.
				double totalAmount = 0;
				double totalTaxAmount = 0;

				// iterate over all invoice-lines
				Iterator<Value> invoiceLines = invoiceHeader.collectionValue(
						"InvoiceLines").iterator();
				// Items are numbered from 1 in the iteration order of InvoiceLines.
				int line_item_id = 1;
				// Each null check below overwrites this label, so it names the last field found
				// null. A null alone does not fail the invoice; the label only reaches the failure
				// message if a later exception ends the loop.
				String missingField = "Edifact Article";

				try {
					while (invoiceLines.hasNext()) {

						// createCopy gives each line its own element, which can be changed
						// independently of itemTemplate.
						Element item = itemTemplate.createCopy();

						DocumentLink l = invoiceLines.next().documentLinkValue();

						Document line = application.getDocument(l);

						// define necessary stuff to fill
						String supplierAID = "";// ArticleID of target system
						String buyerAID = "";// ArticleID of our own system
						String orderId = "";
						String orderPosition = "";
						String orderUnit = "";// mandatory (may also be LE)
						String priceQuantity = "";
						String remark = "";

						// Every line must link to an EdifactArticle document; a failure here drops
						// the whole invoice through the catch below.
						Document edifactArticle = application.getDocument(line
								.documentLinkValue("EdifactArticle"));

						supplierAID = edifactArticle.stringValue("SupplierAID");

						if (supplierAID == null)
							missingField = "SupplierAID";

						if (!edifactArticle.getValue("BuyerAID").isNull()) {
							buyerAID = edifactArticle.stringValue("BuyerAID");
						}

						orderId = edifactArticle.stringValue("AirbusOrderId");

						if (orderId == null)
							missingField = "AirbusOrderId";

						orderUnit = edifactArticle.stringValue("OrderUnit");

						if (orderUnit == null)
							missingField = "OrderUnit";

						// PriceQuantity is formatted like an amount, so 1 becomes "1.00".
						priceQuantity = formatAmount(edifactArticle
								.floatValue("PriceQuantity"));

						if (!edifactArticle.getValue("Note").isNull()) {
							remark = edifactArticle.stringValue("Note");
						}

						if (edifactArticle.hasValue("OrderPosition")
								&& !edifactArticle.getValue("OrderPosition")
										.isNull()) {
							orderPosition = edifactArticle
									.stringValue("OrderPosition");
						}

						item.element("LINE_ITEM_ID")
								.setText(line_item_id + "");
						item.element("ARTICLE_ID").element("SUPPLIER_AID")
								.setText(supplierAID);

						// A blank buyer article id removes the BUYER_AID element entirely rather
						// than leaving it empty.
						if (buyerAID.trim().length() > 0) {
							item.element("ARTICLE_ID").element("BUYER_AID")
									.setText(buyerAID);
						} else {
							item.element("ARTICLE_ID").element("BUYER_AID")
									.detach();
						}
						// amount is hours, by default
						int quantity = 1;

						// Hours become the quantity, for example 8 hours gives "8"; with no hours
						// the quantity stays 1.
						if (!line.getValue("Hours").isNull())
							quantity = line.intValue("Hours");

						if (!edifactArticle.getValue("OrderUnit").isNull()
								&& edifactArticle.stringValue("OrderUnit")
										.equals(LEISTUNGS_EINHEIT)) {
							// service units are reported as a single piece
							quantity = 1;
						}

						item.element("QUANTITY").setText(quantity + "");

						// order-unit
						item.element("ORDER_UNIT").setText(orderUnit);

						Element article_price = item.element("ARTICLE_PRICE");

						String priceAmount = "";
						String priceLineAmount = "";
						String taxAmount = "";

						// Without AmountExternal, both price fields and the tax amount stay empty
						// strings, and the line adds nothing to the totals.
						if (!line.getValue("AmountExternal").isNull()) {
							double amountExternal = line
									.floatValue("AmountExternal");
							priceAmount = formatAmount(amountExternal);
							priceLineAmount = formatAmount(line
									.floatValue("UnitPrice"));

							double t = 0;

							if (!edifactArticle.getValue("OrderUnit")
									.isNull()
									&& edifactArticle.stringValue("OrderUnit")
											.equals(LEISTUNGS_EINHEIT)) {
								// For service-unit lines the external amount is replaced by the
								// unit price as the line value, but the external amount is still
								// used for tax and totals.
								priceAmount = priceLineAmount;
							}

							// Tax is computed on the external amount: 1000.00 at 19 percent gives
							// t = 190.0, written as "190.00".
							t = (amountExternal * tax / 100);
							taxAmount = formatAmount(t);

							totalAmount += amountExternal;
							totalTaxAmount += t;
						}
						// leave stuff blank rather then populate with bogus nbr

						article_price.element("PRICE_LINE_AMOUNT").setText(
								priceAmount);
						// PRICE_LINE_AMOUNT above receives the external amount (priceAmount), and
						// PRICE_AMOUNT here receives the unit price (priceLineAmount).
						article_price.element("PRICE_AMOUNT").setText(
								priceLineAmount);
						// The rate is written as a fraction, so the default 16.0 becomes "0.16".
						article_price.element("TAX").setText((tax / 100) + "");
						article_price.element("TAX_AMOUNT").setText(
								taxAmount + "");
						article_price.element("PRICE_QUANTITY").setText(
								priceQuantity);

						item.element("ORDER_REFERENCE").element("ORDER_ID")
								.setText(orderId);

						// The order reference uses the article's order position when it is
						// non-blank, and otherwise the running item number.
						if (orderPosition.trim().equals("")) {
							item.element("ORDER_REFERENCE").element(
									"LINE_ITEM_ID").setText(line_item_id + "");
						} else {
							item.element("ORDER_REFERENCE").element(
									"LINE_ITEM_ID").setText(orderPosition);
						}

						item.element("REMARK").setText(remark);

						// The item goes into this invoice's clone only; the template stays
						// untouched.
						item_list.add(item);

						line_item_id++;
					}
				} catch (Exception e) {
					// A failing line rejects the whole invoice, and items already appended to the
					// clone are discarded with it.
					String msg = "unable to export invoice due to missing field: "
							+ e.toString();
					application.log(e);
					failedInvoices
							.put(invoiceHeader,
									Collections
											.singletonList((LocalizeableObject) new LocalizedString(
													"", "Reason: " + msg
															+ " : "
															+ missingField)));
					continue;
				}

				Element invoice_summary = root.element("INVOICE_SUMMARY");

				// TOTAL_ITEM_NUM counts every line in the collection, including lines without an
				// external amount.
				invoice_summary.element("TOTAL_ITEM_NUM").setText(
						invoiceHeader.collectionValue("InvoiceLines").size()
								+ "");
				// The net sum of external amounts, without tax; lines of 1000 and 500 give
				// "1500.00".
				invoice_summary.element("TOTAL_AMOUNT").setText(
						formatAmount(totalAmount) + "");
				// This field receives the tax sum alone. For example, 190.00 gives "190.00".
				invoice_summary.element("TOTAL_TAX_AMOUNT").setText(
						formatAmount(totalTaxAmount) + "");

				try {
					// The invoice is marked exported only after sending succeeds. On a mail error
					// the error is shown in the view, which requires the selection to be a
					// BillexView. The invoice is then neither marked nor added to failedInvoices.
					sendInvoice(invoiceHeader, otInvoice);
					markExported(invoiceHeader, true);
				} catch (EMailException ex) {
					((BillexView) billexGuiSelection).show(ex);
				}

			} // end for loop

		} // end try
		catch (BsmException e1) {
			// A BsmException ends the whole export; invoices already sent by then stay marked
			// exported.
			throw new BillexException(e1);
		}

		return failedInvoices;
	}

	/**
	 * Formats through the shared static numberFormat.
	 */
	private String formatAmount(double v) {
		return "" + numberFormat.format(v);
	}

	private void sendInvoice(Document invoice, org.dom4j.Document xmlDoc)
			throws EMailException {
		// Sender, reply-to, recipient and subject all come from the config document passed to
		// init.
		String from = configDocument.stringValue("OpentransMailFrom");
		MailEnvelope mailEnvelope = new SimpleMailEnvelope(
				new EMailRecipient(from));

		mailEnvelope.setReplyTo(new EMailRecipient(from));

		String to = configDocument.stringValue("OpentransMailTo");
		mailEnvelope.addRecipient(new EMailRecipient(to));

		String subject = configDocument.stringValue("OpentransMailSubject");

		// hasValue is checked first, so a config without the flag adds no suffix. With the flag
		// set, subject "Invoice" and number "4711" give "Invoice-4711", where the number field is
		// named by InvoiceNumberFieldName.
		if (configDocument.hasValue("OpentransMailAddProjectileInvoiceNumber")
				&& configDocument
						.booleanValue("OpentransMailAddProjectileInvoiceNumber")) {
			subject += "-"
					+ invoice.stringValue(configDocument
							.stringValue("InvoiceNumberFieldName"));

		}

		EMail bsmEmail = new EMail(subject, application.getSystemConfig());

		// Every invoice is written to this same path, overwriting the previous file.
		File tmp = new File(Fullname.fullname("./tmp/invoice.xml"));

		OutputFormat format = OutputFormat.createPrettyPrint();
		XMLWriter writer;
		try {
			// A write failure is logged and ends the send, so no stale or partial file is mailed.
			writer = new XMLWriter(new FileWriter(tmp), format);
			writer.write(xmlDoc);
			writer.close();
		} catch (IOException e) {
			application.log(e);
			throw new EMailException("Unable to write " + tmp + ": " + e);
		}

		// The file written above is attached, and the mail goes through the application's default
		// SMTP server.
		bsmEmail.addFile(tmp);

		bsmEmail.sendTo(mailEnvelope, BSM.getDefaultSmtpServer(application));

	}

	/**
	 * Nothing is archived; the method returns at once.
	 */
	@Override
	public void archive() throws BillexException {
		// no archiving
	}

	/**
	 * Only the base class initialisation runs; the template is loaded later, in each export call.
	 */
	@Override
	public void init(BillexModule billexModule, Document configDocument)
			throws BillexException {
		super.init(billexModule, configDocument);

		// nothing to do
	}

}
