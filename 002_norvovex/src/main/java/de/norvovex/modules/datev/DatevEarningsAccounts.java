package de.norvovex.modules.datev;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatevEarningsAccounts {

	public static final String SERVICE = "Service";
	public static final String LICENCE = "Licence";
	public static final String MAIN = "Main";
	public static final String RENT = "Rent";
	public static final String WORK = "Work";
	public static final String EXPENSE = "Expense";
	public static final String MISC = "Misc";
	public static final String SUPPORT = "Support";

	public static final String INLAND = "Inland";
	public static final String EULAND = "EUland";
	public static final String THIRD = "Thirdland";

	public static final int MAX = 99;
	public static final String TYPE = "Type";
	public static final String ACCOUNT = "Account";
	public static final String VAT = "VAT";
	public static final String BKEY = "BookingKey";
	public static final String BISSUE = "BookingIssue";
	public static final String BCODE = "BookingCode";

	public static final String TYPE_ER = "ER";
	public static final String TYPE_AR = "AR";
	public static final String TYPE_BE = "BE";
	public static final String TYPE_ALL = "Alle";


	/**
	 * Get the earnings account for document
	 * @param source  Source document of invoice line
	 * @param invoice Invoice document
	 * @param application
	 * @return Earnings account link or null
	 */
	public static Value getEarningsAccount(Document source, Document invoice, Application application) {
		Value accountLink = null;

		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document datevConfig = projectile.getCustomization("Datev");

		if (datevConfig != null) {
			// Without a UseOldMatrix field the else branch below uses the feature or matrix lookup
			// instead; its presence alone selects the matrix logic, and its boolean picks the old
			// or the status-based matrix.
			boolean useOldMatrix = true;

			if (datevConfig.hasValue("UseOldMatrix")) {
				useOldMatrix = datevConfig.booleanValue("UseOldMatrix");

				// The status-independent default key must exist; if it is missing the method
				// returns a fixed byte value instead of an account link.
				if (!datevConfig.hasValue("Misc_Inland")) {
					return new Value(Value.TYPE_DOCUMENT_LINK);
				}

				// set default value
				accountLink = datevConfig.getValue("Misc_Inland");

				String type = MISC;
				String land = INLAND;
				String active = ProjectActivity.PASSIVE.toString();

				Document project = getProject(source);
				Document customer = null;

				if (project != null) {

					// Contract type and land are read only when the project has both fields; null
					// values keep the Misc, Inland and passive defaults.
					if (project.hasValue("ProjectContractType") && project.hasValue("Inland")) {
						if (!project.getValue("ProjectContractType").isNull()) {
							type = project.stringValue("ProjectContractType");
						}
						if (!project.getValue("Inland").isNull()) {
							land = project.stringValue("Inland");
						}
						if (!project.getValue("Active").isNull()) {
							active = project.stringValue("Active");
						}
					}

					if (!project.getValue("Customer").isNull()) {
						try {
							customer = project.followLink("Customer", false);
						}
						catch (Exception ex) {
							// nothing
						}
					}

				} else {
					// With no project on the source, the customer is taken from the invoice's
					// project; lookup failures leave the customer null and fall through to the
					// non-inter-company path.
					try {
						customer = invoice.followLinks("Project.Customer", false, false, true, false);
					}
					catch (Exception ex) {
						// nothing
					}
				}

				boolean interCompany = false;

				if (customer != null && customer.hasValue("InterCompany")) {
					interCompany = customer.booleanValue("InterCompany");
				}

				// for inter company we need different earnings accounts
				// customer has fields for different 'earnings groups'
				// type of invoice line source is used for reference
				// if source has a cost field, use value of customer
				if (interCompany) {
					// Travel, drive and receipt sources always count as expense; an item sheet
					// with a cost keyed "Miete" becomes rent, and a key starting with "Lizenz"
					// becomes licence, the latter checked second.
					if (source.getType().equals("Travel") || source.getType().equals("Drive") || source.getType().equals("Receipt")) {
						type = EXPENSE;
					}
					else if (source.getType().equals("ItemSheet") && !source.getValue("Cost").isNull()) {
						DocumentLink costLink = source.documentLinkValue("Cost");
						String costKey = null;
						try {
							costKey = Links.getFirstKey(application, costLink);
							if (costKey.equals("Miete")) {
								type = RENT;
							}
							if (costKey.startsWith("Lizenz")) {
								type = LICENCE;
							}
						}
						catch (DataNotFoundException ex) {
							application.log(ex);
						}
					}

					String accountField = "Misc_Account";

					// Each contract type maps to a customer field; any other type, including Work,
					// uses Misc_Account.
					if (type.equals(SERVICE)) {
						accountField = "Service_Account";
					} else if (type.equals(LICENCE)) {
						accountField = "Licence_Account";
					} else if (type.equals(MAIN)) {
						accountField = "Main_Account";
					} else if (type.equals(RENT)) {
						accountField = "Rent_Account";
					} else if (type.equals(SUPPORT)) {
						accountField = "Support_Account";
					} else if (type.equals(EXPENSE)) {
						accountField = "Expense_Account";
					}

					// If the customer lacks the field, the Misc_Inland default from above stays in
					// place.
					if (customer.hasValue(accountField)) {
						accountLink = customer.getValue(accountField);
					}

				} else {
					if (useOldMatrix) {
						// Job and Project sources keep the project's contract type; only other
						// source types may be switched to expense, rent or licence.
						if (source != null && !(source.getType().equals("Job") || source.getType().equals("Project"))) {
							if (source.getType().equals("Travel") || source.getType().equals("Drive") || source.getType().equals("Receipt")) {
								type = EXPENSE;
							}
							else if (source.getType().equals("ItemSheet") && !source.getValue("Cost").isNull()) {
								DocumentLink costLink = source.documentLinkValue("Cost");
								try {
									String costKey = Links.getFirstKey(application, costLink);
									if (costKey.equals("Miete")) {
										type = RENT;
									}
									if (costKey.startsWith("Lizenz")) {
										type = LICENCE;
									}
								}
								catch (DataNotFoundException ex) {
									application.log(ex);
								}
							}
						}
						// The key is type plus land, for example "Expense_EUland"; if absent the
						// Misc_Inland default stays.
						if (datevConfig.hasValue(type + "_" + land)) {
							accountLink = datevConfig.getValue(type + "_" + land);
						}
					} else {
						// careful! Here we have to work with the englisch acitve strings!

						if (active.equals(ProjectActivity.CLOSED_HOLD.toString())) {
							active = "Halted";
						}
						if (active.equals(ProjectActivity.CLOSED_LIVE.toString())) {
							active = "Closed";
						}
						if (active.equals("Gewährleistung")) {
							active = "Warranty";
						}
						// Unlike the old matrix, a missing or empty status key yields null, not
						// the Misc_Inland default.
						if (datevConfig.hasValue(type + "_" + land + "_" + active) && !datevConfig.getValue(type + "_" + land + "_" + active).isNull()) {
							accountLink = datevConfig.getValue(type + "_" + land + "_" + active);
						} else {
							accountLink = null;
						}
					}
				}
			}

			else {
				if (datevConfig.booleanValue("UseFeature")) {
					// Jobs and budgets use their own earnings account, else their project's; other
					// sources go through the configured matrix.
					if (source.getType().equals("Job") || source.getType().equals("Budget")) {
						if (source.hasValue("EarningsAccount") && !source.getValue("EarningsAccount").isNull()) {
							accountLink = source.getValue("EarningsAccount");
						}
						else {
							Document project = getProject(source);
							if (project != null && project.hasValue("EarningsAccount") && !project.getValue("EarningsAccount").isNull()) {
								accountLink = project.getValue("EarningsAccount");
							}
						}
					}
					else if (source != null) {
						accountLink = readDatevMatrix(source, invoice, datevConfig);
					}
				}
			}
		}


		return accountLink;
	}


	/**
	 * Get Project for document
	 * @param document Document of type Project, Job, Travel, Drive, Receipt or ItemSheet
	 * @return The project or null if not found
	 */
	public static Document getProject(Document document) {
		Document project = null;
		if (document != null) {
			// A Project document is its own project; other documents follow their Project link,
			// and an access error yields null silently.
			if (document.getType().equals("Project")) {
				project = document;
			}
			else if (document.hasValue("Project") && !document.getValue("Project").isNull()) {
				try {
					project = document.followLink("Project", false);
				}
				catch (DatastoreException ex) {
					document.getApplication().log(ex);
				}
				catch (AccessException ex) {
					// nothing
				}
			}
		}
		return project;
	}


	/**
	 * Split an invoice into multiple records according to DATEV conventions
	 *  - A grouping can be set on position base too
	 *  - Grouping on project now considering 'anti grouping' fields (CostCenter etc.)
	 * @param invoice Invoice document
	 * @param mode mode of grouping
	 * @return Collection of new document (type InvoiceHeaderDatevRecord)
	 * @throws CostCenterException
	 */
	public static CollectionDocument splitInvoiceForDatev(Document invoice, byte mode) throws CostCenterException, DatevException {
		Application application = invoice.getApplication();
		
		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document datevConfig = projectile.getCustomization("Datev");
		
		CollectionDocument splitPositions = new CollectionDocument(application);

		ValueList invoiceLines = invoice.collectionValue("InvoiceLines");
		Map<SimpleCompoundKey, Document> groupingMap = new HashMap<SimpleCompoundKey, Document>();
		
		double invoiceVatAmount = InvoiceHeader.getVatAmount(invoice);

		for (int lineIndex = 0; lineIndex < invoiceLines.size(); ++lineIndex) {
			DocumentLink link = invoiceLines.get(lineIndex).documentLinkValue();
			Document lineDoc = null;
			try {
				// Lines are loaded without access control so the export sees every line whatever
				// the current user may read; a line that fails to load is logged and skipped.
				link.setAccessControl(false);
				lineDoc = application.getDocument(link);
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
			catch (AccessException ex) {
				application.log(ex);
			}

			if (lineDoc != null) {
				String costCenter = getCostCenter(lineDoc, mode, datevConfig);
				// Note the argument order here: this overload takes the invoice header first and
				// the line second, unlike the Value variant taking source then invoice.
				String earningsAccount = getEarningsAccount(invoice, lineDoc, mode);
				double positionVatAmount = getVatPosition(invoiceVatAmount, lineDoc);
				
				// With the old matrix every position must carry the invoice rate; one line whose
				// earnings account points to a VAT with another TaxAmount aborts the whole split.
				if (datevConfig.hasValue("UseOldMatrix") && positionVatAmount != invoiceVatAmount) {
					String message = new LocalizedString("Datev", "The tax amount of position $0 does not match tax amount of invoice:", lineDoc.getDisplayName()).toString(application);
					throw new DatevException(message);
				}

				// Lines with equal cost center and earnings account string fall into one record;
				// position grouping adds the position number, so each position gets its own
				// record.
				SimpleCompoundKey sck = new SimpleCompoundKey(costCenter, earningsAccount);
				if (mode == DatevUtils.GROUPING_POSITION) {
					sck = new SimpleCompoundKey(costCenter, earningsAccount, lineDoc.stringValue("Position"));
				}
				double amount = lineDoc.doubleValue("AmountExternal");
				// The net line amount is grossed up with the invoice VAT rate, so TaxAmount must
				// be a percentage: 100.00 net at 19 gives 119.00 in InvoiceTotal.
				amount *= (100d+invoiceVatAmount)/100d;

				// A record is created only for a non-zero amount, so a zero first line for a key
				// creates no record and a later non-zero line for that key starts it.
				if (!groupingMap.containsKey(sck)) {
					if (amount != 0d) {
						try {
							Document datevRecordDoc = new Document(application);
							datevRecordDoc.setType("InvoiceHeaderDatevRecord");
							datevRecordDoc.addValue("Invoice", invoice.getValue("Invoice"), false);
							datevRecordDoc.addValue("Description", invoice.getValue("Description"), false);
							datevRecordDoc.addValue("Project", invoice.getValue("Project"), false);
							datevRecordDoc.addValue("ValueAddedTax", invoice.getValue("ValueAddedTax"), false);
							datevRecordDoc.addValue("CostCenter", new Value(costCenter), false);
							datevRecordDoc.addValue("EarningsAccount", new Value(earningsAccount), false);
							datevRecordDoc.addValue("InvoiceTotal", new Value(amount), false);
							datevRecordDoc.addValue("InvoiceDate", invoice.getValue("InvoiceDate"), false);
							if(invoice.hasValue("PaymentDate")){
								datevRecordDoc.addValue("PaymentDate", invoice.getValue("PaymentDate"), false);
							}
							datevRecordDoc.addValue("Employee", invoice.getValue("Employee"), false);
							if (invoice.hasValue("CreditDate")) {
								datevRecordDoc.addValue("CreditDate", invoice.getValue("CreditDate"), false);
							}
							datevRecordDoc.addValue("Customer", invoice.getValue("Customer"), false);
							if(invoice.hasValue("PaymentTerms")){
						           // Payment terms are copied only if the linked terms document
						           // has UseTermsForDatev set to true.
						           Value useTerms = invoice.getProperty("PaymentTerms", "UseTermsForDatev");
						           if(useTerms != null && !useTerms.isNull() && useTerms.booleanValue()){
						        	   datevRecordDoc.addValue("PaymentTerms", invoice.getValue("PaymentTerms"), false);
						           }
					        }

							groupingMap.put(sck, datevRecordDoc);
						}
						catch (DuplicateValueException ex) {
							// should never happen, creating a new document
						}
					}
				}
				else {
					Document datevRecordDoc = groupingMap.get(sck);
					// Later lines add their gross amount to the existing record: 119.00 plus 59.50
					// gives 178.50; zero amounts leave it unchanged.
					if (amount != 0d) {
						double sum = datevRecordDoc.doubleValue("InvoiceTotal");
						sum = sum + amount;
						datevRecordDoc.setValue("InvoiceTotal", new Value(sum));
					}
				}
			}
		}

		// Records come out in HashMap order, not in invoice line order.
		Iterator iterator = groupingMap.keySet().iterator();
		while (iterator.hasNext()) {
			Document datevRecord = groupingMap.get(iterator.next());
			splitPositions.addDocument(datevRecord);
		}

		return splitPositions;
	}


	/**
	 * Get the earnings account string using the mode rule
	 * @param invoiceHeader Invoice header
	 * @param invoiceLine Invoice line document
	 * @param mode Mode by which to group
	 * @return Earnings account as string (not the link!)
	 */
	public static String getEarningsAccount(Document invoiceHeader, Document invoiceLine, byte mode) {
		Application application = invoiceHeader.getApplication();

		// Starts empty; the VAT document's earnings account or automatic account is the fallback,
		// and grouping modes that include the account let the line's own account override it.
		String earningsAccount = "";

		// get ValueAddedTax document from invoice header
		DocumentLink vatLink = invoiceHeader.documentLinkValue("ValueAddedTax");
		vatLink.setAccessControl(false);
		Document vat = null;
		try {
			vat = application.getDocument(vatLink);
		}
		catch (DatastoreException ex) {
			application.log(ex);
		}
		catch (AccessException ex) {
			application.log(ex);
		}

		// get earnings account from ValueAddedTax document
		if (vat != null) {
			if (!vat.getValue("EarningsAccount").isNull()) {
				try {
					earningsAccount = Links.getFirstKey(application, vat.documentLinkValue("EarningsAccount"));
				}
				catch (DataNotFoundException ex) {
					application.log(ex);
				}
			}
			else if (!vat.getValue("AutomaticAccount").isNull()) {
				earningsAccount = vat.stringValue("AutomaticAccount");
			}
		}

		// get earnings account from invoice line document if position is included in mode
		if (mode == DatevUtils.GROUPING_ACCOUNT ||
			mode == DatevUtils.GROUPING_BOTH_EMP ||
			mode == DatevUtils.GROUPING_BOTH_PRO ||
			mode == DatevUtils.GROUPING_POSITION ||
			mode == DatevUtils.GROUPING_POSITION_CS) {

			if (invoiceLine.hasValue("EarningsAccount") && !invoiceLine.getValue("EarningsAccount").isNull()) {
				try {
					earningsAccount = Links.getFirstKey(application, invoiceLine.documentLinkValue("EarningsAccount"));
				}
				catch (DataNotFoundException ex) {
					application.log(ex);
				}
			}
		}

		return earningsAccount;
	}


	/**
	 * Gets an altered tax amount for the position
	 * @param invoiceVat Invoice's tax amount
	 * @param invoiceLine Invoice line document
	 * @return Invoice Vat or the amount if position value differs
	 */
	public static double getVatPosition(double invoiceVat, Document invoiceLine) {
		Application application = invoiceLine.getApplication();
		double vatAmount = invoiceVat;

		// Returns the invoice rate unless the line's earnings account links a VAT document, whose
		// TaxAmount then wins; load failures keep the invoice rate.
		if (!invoiceLine.getValue("EarningsAccount").isNull()) {
			DocumentLink accountLink = invoiceLine.documentLinkValue("EarningsAccount");
			accountLink.setAccessControl(false);

			Document account = null;
			try {
				account = application.getDocument(accountLink);
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
			catch (AccessException ex) {
				application.log(ex);
			}

			if (account != null && !account.getValue("ValueAddedTax").isNull()) {
				DocumentLink vatLink = account.documentLinkValue("ValueAddedTax");
				vatLink.setAccessControl(false);

				Document vat = null;
				try {
					vat = application.getDocument(vatLink);
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
				catch (AccessException ex) {
					application.log(ex);
				}

				if (vat != null) {
					vatAmount = vat.doubleValue("TaxAmount");
				}
			}
		}

		return vatAmount;
	}


	/**
	 * Get the cost center string using the mode rule
	 * @param invoiceLine Invoice line document to fetch the source from
	 * @param mode Mode by which to group
	 * @return Cost center as string (not a link!)
	 * @throws CostCenterException
	 */
	public static String getCostCenter(Document invoiceLine, byte mode, Document datevConfig) throws CostCenterException {
		String costCenter = "";
		Application application = invoiceLine.getApplication();

		Document sourceDoc = null;

		// Position grouping takes the line's cost center first; the cost-center position mode also
		// falls back to StandardCostCenter from the config.
		if (mode == DatevUtils.GROUPING_POSITION && invoiceLine.hasValue("CostCenter") && !invoiceLine.getValue("CostCenter").isNull()) {
			costCenter = invoiceLine.stringValue("CostCenter");
		}
		
		if (mode == DatevUtils.GROUPING_POSITION_CS && invoiceLine.hasValue("CostCenter")) {
			if(!invoiceLine.getValue("CostCenter").isNull()){
				costCenter = invoiceLine.stringValue("CostCenter");
			}
			else if (datevConfig.hasValue("StandardCostCenter") && !datevConfig.getValue("StandardCostCenter").isNull()) {
				costCenter = datevConfig.stringValue("StandardCostCenter");
			}
		}

		// source of invoice line
		if (!invoiceLine.getValue("Source").isNull()
				&& !invoiceLine.documentLinkValue("Source").getType().equals("Customer")
				&& !invoiceLine.documentLinkValue("Source").getType().equals("ContractPosition")) {

			// get cost center from source document (usually Job, Travel, etc.)
			DocumentLink sourceLink = invoiceLine.documentLinkValue("Source");
			sourceLink.setAccessControl(false);
			try {
				sourceDoc = application.getDocument(sourceLink);
			}
			catch (AccessException ex) {
				application.log(ex);
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}

			if (sourceDoc != null && !sourceDoc.getType().equals("Project") && !sourceDoc.getType().equals("Customer")) {
				// Employee modes prefer the line's own cost center, then the source employee's,
				// and fail if the employee has none.
				if (mode == DatevUtils.GROUPING_COST_EMP || mode == DatevUtils.GROUPING_BOTH_EMP) {

					if (invoiceLine.hasValue("CostCenter") && !invoiceLine.getValue("CostCenter").isNull()) {
						costCenter = invoiceLine.stringValue("CostCenter");
					}
					else if (sourceDoc.hasValue("Employee") && !sourceDoc.getValue("Employee").isNull()) {
						Document employeeDoc = null;
						DocumentLink empLink = sourceDoc.documentLinkValue("Employee");
						empLink.setAccessControl(false);

						try {
							employeeDoc = application.getDocument(empLink);
						}
						catch (AccessException ex) {
							application.log(ex);
						}
						catch (DataNotFoundException ex) {
							application.log(ex);
						}

						if (employeeDoc != null) {
							if (employeeDoc.getValue("CostCenter").isNull()) {
								throw new CostCenterException(new LocalizedString("Error", "Employee has no cost center: '$0'", employeeDoc.getDisplayName(false)));
							}
							costCenter = employeeDoc.stringValue("CostCenter");
						}
					}
				}
				
				else if(mode != DatevUtils.GROUPING_POSITION_CS) {
					if(sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()) {
						Document projectDoc = null;

						DocumentLink proLink = sourceDoc.documentLinkValue("Project");
						proLink.setAccessControl(false);
						try {
							projectDoc = application.getDocument(proLink);
						} catch (AccessException ex) {
							application.log(ex);
						} catch (DataNotFoundException ex) {
							application.log(ex);
						}

						if(projectDoc != null) {
							// ProjectNumberAsCostCenter replaces the project cost center with the
							// project number.
							if(datevConfig.hasValue("ProjectNumberAsCostCenter") && datevConfig.booleanValue("ProjectNumberAsCostCenter")) {
								costCenter = projectDoc.stringValue("Number");
							}
							else if(!projectDoc.getValue("CostCenter").isNull()) {
								costCenter = projectDoc.stringValue("CostCenter");
							}
							// Error: Project has no CostCenter
							else if(mode != DatevUtils.GROUPING_ACCOUNT && mode != DatevUtils.GROUPING_POSITION) {
								throw new CostCenterException(new LocalizedString("Error", "Project has no cost center: '$0'", projectDoc.getDisplayName(false)));
							}
						}
					}
				}
			}

			// source is a project found by above procedure
			else if (sourceDoc != null && sourceDoc.getType().equals("Project")) {
				if(datevConfig.hasValue("ProjectNumberAsCostCenter") && datevConfig.booleanValue("ProjectNumberAsCostCenter")) {
					costCenter = sourceDoc.stringValue("Number");
				}
				else if (!sourceDoc.getValue("CostCenter").isNull()) {
					costCenter = sourceDoc.stringValue("CostCenter");
				} else if(mode != DatevUtils.GROUPING_ACCOUNT && mode != DatevUtils.GROUPING_POSITION && mode != DatevUtils.GROUPING_POSITION_CS) {
					throw new CostCenterException(new LocalizedString("Error", "Project has no cost center: '$0'", sourceDoc.getDisplayName(false)));
				}
			}
		}
		// no source, but invoice
		else if (!invoiceLine.getValue("Invoice").isNull()) {
			Document invoiceDoc = null;
			DocumentLink invLink = invoiceLine.documentLinkValue("Invoice");
			invLink.setAccessControl(false);

			try {
				invoiceDoc = application.getDocument(invLink);
			}
			catch (AccessException ex) {
				application.log(ex);
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}

			// get project from invoice document
			if (invoiceDoc != null && !invoiceDoc.getValue("Project").isNull()) {
				Document projectDoc = null;

				DocumentLink proLink = invoiceDoc.documentLinkValue("Project");
				proLink.setAccessControl(false);
				try {
					projectDoc = application.getDocument(proLink);
				}
				catch (AccessException ex) {
					application.log(ex);
				}
				catch (DataNotFoundException ex) {
					application.log(ex);
				}

				if (projectDoc != null) {
					if(datevConfig.hasValue("ProjectNumberAsCostCenter") && datevConfig.booleanValue("ProjectNumberAsCostCenter")) {
						costCenter = projectDoc.stringValue("Number");
					}
					else if (!projectDoc.getValue("CostCenter").isNull()) {
						// In the cost-center position mode the project cost center is not used, so
						// the value set above stays.
						if(mode != DatevUtils.GROUPING_POSITION_CS) {
							costCenter = projectDoc.stringValue("CostCenter");
						}
					}
					else {
						// Error: Project has no cost center number
						// Allow empty one, if grouping by account
						if(mode != DatevUtils.GROUPING_ACCOUNT && mode != DatevUtils.GROUPING_POSITION && mode != DatevUtils.GROUPING_POSITION_CS) {
							throw new CostCenterException(new LocalizedString("Error", "Project has no cost center: '$0'", projectDoc.getDisplayName(false)));
						}
					}
				}
			}
		}

		// error, no cost center found!
		if (costCenter.trim().equals("") && mode != DatevUtils.GROUPING_ACCOUNT && mode != DatevUtils.GROUPING_POSITION && mode != DatevUtils.GROUPING_POSITION_CS) {
			throw new CostCenterException(new LocalizedString("Error", "No cost center found: '$0'", invoiceLine.getDisplayName()));
		}

		return costCenter;
	}

	/**
	 * Get booking codes through Datev configuration for document
	 * This function actually searches a matching record for document type, account and VAT string
	 * in Datev configuration double table and returns an array of
	 * [0]: BookingKey
	 * [1]: BookingIssue
	 * [2]: BookingCode
	 * @param document Document to get the booking codes for (ForeignInvoiceLine, InvoiceHeaderDatevRecord or Receipt)
	 * @param datevConfig Datev configuration document
	 * @return Booking keys array of Values or null if nothing found
	 */
	public static Value[] getBookingCodes(Document document, Document datevConfig) {
		Application application = document.getApplication();
		Value[] result = null;

		// fill map with record key of (Type AccountKey Vat) as SimpleCompoundKey
		// and the values of the same record in a Value array:
		// [0]: BookingKey
		// [1]: BookingIssue
		// [2]: BookingCode
		Map<SimpleCompoundKey, Value[]> recordMap = new HashMap<SimpleCompoundKey, Value[]>();

		// Config rows are numbered 1 to MAX; a row counts only if type, account and VAT are all
		// set, and a later row with the same key replaces an earlier one.
		for(int i = 1; i <= MAX; i++) {
			String typeField = TYPE + i;
			String accountField = ACCOUNT + i;
			String vatField = VAT + i;
			String keyField = BKEY + i;
			String issueField = BISSUE + i;
			String codeField = BCODE + i;

			if(datevConfig.hasValue(typeField) && datevConfig.hasValue(accountField) && datevConfig.hasValue(vatField) &&
			   !datevConfig.getValue(typeField).isNull() && !datevConfig.getValue(accountField).isNull() && !datevConfig.getValue(vatField).isNull()) {

				Value type = datevConfig.getValue(typeField);
				String account = null;
				try {
					// If the account key cannot be resolved it is logged and null goes into the
					// key, so that row cannot match any lookup below.
					account = Links.getFirstKey(application, datevConfig.getValue(accountField).documentLinkValue());
				} catch (DataNotFoundException ex) {
					application.log(ex);
				}
				Value vat = datevConfig.getValue(vatField);

				SimpleCompoundKey sck = new SimpleCompoundKey(type, account, vat);

				Value key = datevConfig.getValue(keyField);
				Value issue = datevConfig.getValue(issueField);
				Value code = datevConfig.getValue(codeField);
				Value[] temp = {key, issue, code};

				recordMap.put(sck, temp);
			}
		}

		// according to the document type, try to find a matching record in map
		// 1. if the document is of type ForeignInvoiceLine look for matching type 'ER' and account - cost.datevCostAccount - and check VAT field
		// 2. if matching type 'ER' not found, look for correct account and check VAT in any type 'Alle'
		if(document.getType().equals("ForeignInvoiceLine")) {
			if(!document.getValue("Cost").isNull() && !document.getValue("ValueAddedTax").isNull()) {
				try {
					Value account = document.getLinkedValue(null, "Cost.DatevCostAccount", false, false, null, null, false).getValue();
					Value vat = document.getValue("ValueAddedTax");

					if(account != null && !account.isNull()) {
						String accountKey = account.stringValue();

						// The type-specific row wins over a row of type "Alle" for the same
						// account and VAT.
						SimpleCompoundKey sck1 = new SimpleCompoundKey(new Value(TYPE_ER), accountKey, vat);
						SimpleCompoundKey sck2 = new SimpleCompoundKey(new Value(TYPE_ALL), accountKey, vat);

						if(recordMap.containsKey(sck1)) {
							result = recordMap.get(sck1);
						}
						else if(recordMap.containsKey(sck2)) {
							result = recordMap.get(sck2);
						}
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		// 1. if the document is of type InvoiceHeaderDatevRecord look for matching type 'AR' and account - EarningsAccount (else from ValueAddedTax)
		//    and check VAT field
		// 2. if matching type 'AR' not found, look for correct account and check VAT in any type 'Alle'
		else if(document.getType().equals("InvoiceHeaderDatevRecord")) {
			if(document.hasValue("EarningsAccount")) {
				try {
					Value account = document.getValue("EarningsAccount");
					// An empty earnings account on the record falls back to the one on its
					// ValueAddedTax document.
					if (account.isNull()) {
						account = document.getLinkedValue(null, "ValueAddedTax.EarningsAccount", false, false, null, null, false).getValue();
					}

					Value vat = document.getValue("ValueAddedTax");

					if(account != null && vat != null && !account.isNull() && !vat.isNull()) {
						String accountKey = account.stringValue();

						SimpleCompoundKey sck1 = new SimpleCompoundKey(new Value(TYPE_AR), accountKey, vat);
						SimpleCompoundKey sck2 = new SimpleCompoundKey(new Value(TYPE_ALL), accountKey, vat);

						if(recordMap.containsKey(sck1)) {
							result = recordMap.get(sck1);
						}
						else if(recordMap.containsKey(sck2)) {
							result = recordMap.get(sck2);
						}
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		// 1. if the document is of type Receipt look for matching type 'BE' and account - cost.datevCostAccount - and check VAT field
		// 2. if matching type 'BE' not found, look for correct account and check VAT in any type 'Alle'
		else if(document.getType().equals("Receipt")) {
			if(!document.getValue("Cost").isNull() && !document.getValue("ValueAddedTax").isNull()) {
				try {
					Value account = document.getLinkedValue(null, "Cost.DatevCostAccount", false, false, null, null, false).getValue();
					Value vat = document.getValue("ValueAddedTax");

					if(account != null && !account.isNull()) {
						String accountKey = account.stringValue();

						SimpleCompoundKey sck1 = new SimpleCompoundKey(new Value(TYPE_BE), accountKey, vat);
						SimpleCompoundKey sck2 = new SimpleCompoundKey(new Value(TYPE_ALL), accountKey, vat);

						if(recordMap.containsKey(sck1)) {
							result = recordMap.get(sck1);
						}
						else if(recordMap.containsKey(sck2)) {
							result = recordMap.get(sck2);
						}
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}

		return result;
	}


	/**
	 * Scans matrix rows 0 to 59 and returns the first row whose cost and source type match; only
	 * the three listed VAT links are handled, each reading its own F1, F2 or F3 account field.
	 */
	private static Value readDatevMatrix(Document source, Document invoice, Document datevConfig) {
		
		Value accountLink = null;

		String type = source.getType();

	
		Value vat = invoice.getValue("ValueAddedTax");

		Value cost = source.getValue("Cost");

		// Anzahl der Sätze in der Abrechnungsmatrix
		int max = 60;
		

		// Steuer Deutschland:
		Value[] vatKeys1 = {new Value("Full"), new Value("01.01.2007"), new Value("Germany")};
		Value vat1 = new Value(new DocumentLink("Default", "ValueAddedTax", vatKeys1));

		// Steuer Österreich:
		Value[] vatKeys2 = {new Value("Free"), new Value("11.02.2011"), new Value("Austria")};
		Value vat2 = new Value(new DocumentLink("Default", "ValueAddedTax", vatKeys2));

		// Steuer Jordanien:
		Value[] vatKeys3 = {new Value("Full"), new Value("14.02.2011"), new Value("Jordan")};
		Value vat3 = new Value(new DocumentLink("Default", "ValueAddedTax", vatKeys3));


		// beachte nur VAT 1, 2 oder 3
		if(!vat.isNull() && (vat.compareTo((byte)0, vat1) || vat.compareTo((byte)0, vat2) || vat.compareTo((byte)0, vat3))) {
			// gehe durch max Anzahl der Sätze in Abrechnungsmatrix
			for(int i = 0; i<max; i++) {
				// Once an account is found the remaining rows are skipped, so the lowest matching
				// row index wins.
				if(accountLink == null){
				
					// prüfe Kosten wenn nicht leer
					String fieldCost = "FCost" + i;
					String fieldForTravel = "ForTravel" + i;
					String fieldForDrive = "ForDrive" + i;
					String fieldForReceipt= "ForReceipt" + i;
					String fieldForReceiptTravel= "ForReceiptTravel" + i;
					String fieldForInvoice = "ForInvoice" + i;
	
					if(datevConfig.hasValue(fieldCost) && !datevConfig.getValue(fieldCost).isNull()){
	
						Value fCost = datevConfig.getValue(fieldCost);
	
						// prüfe auf die gleiche Kostenart
						if(fCost.compareTo((byte)0, cost)){
	
							// prüfe Typ des Quelldokuments
							boolean matchType = false;
							if(type.equals("Travel") && datevConfig.hasValue(fieldForTravel) && datevConfig.booleanValue(fieldForTravel)) {
								matchType = true;
							} else if(type.equals("Drive") && datevConfig.hasValue(fieldForDrive) && datevConfig.booleanValue(fieldForDrive)) {
								matchType = true;
							} else if(type.equals("Receipt")) {
								// Receipts use a different flag depending on whether they are
								// linked to a travel.
								if(source.getValue("Travel").isNull()) {
									if(datevConfig.hasValue(fieldForReceipt) && datevConfig.booleanValue(fieldForReceipt)) {
										matchType = true;
									}
								}
								else {
									if(datevConfig.hasValue(fieldForReceiptTravel) && datevConfig.booleanValue(fieldForReceiptTravel)) {
										matchType = true;
									}
								}
							} else if(type.equals("ForeignInvoiceLine") && datevConfig.hasValue(fieldForInvoice) && datevConfig.booleanValue(fieldForInvoice)) {
								matchType = true;
							}
	
							if(matchType){
	
								// alle Bedingungen erfüllt -> Konto raussuchen
								String fieldF1Account = "F1Account" + i;
								String fieldF2Account = "F2Account" + i;
								String fieldF3Account = "F3Account" + i;
	
								if(vat.compareTo((byte)0, vat1)) {
									if(datevConfig.hasValue(fieldF1Account)) {
										// set accountLink with Kostenkonto
										accountLink = datevConfig.getValue(fieldF1Account);
									}
								}
								else if (vat.compareTo((byte)0, vat2)) {
									if(datevConfig.hasValue(fieldF2Account)) {
										// set accountLink with Kostenkonto
										accountLink = datevConfig.getValue(fieldF2Account);
									}
								} else if (vat.compareTo((byte)0, vat3)) {
									if(datevConfig.hasValue(fieldF3Account)) {
										// set accountLink with Kostenkonto
										accountLink = datevConfig.getValue(fieldF3Account);
									}
								}
							}
	
						}
	
					}
				}
			}
		}


		return accountLink;
	}


}
