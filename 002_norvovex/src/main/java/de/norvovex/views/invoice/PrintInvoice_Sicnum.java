/*
 * Builds the printed text of one invoice by filling a TemplateReplacer from an invoice document
 * and the documents it links to. The single static method first classifies the invoice by its
 * BillingPeriod into static flags. Those flags then pick the template phrases, the invoice type
 * label and which extra rows appear. It reads the project, currency, tax rate and bank settings
 * and fills the scalar template fields. It then groups the invoice lines by the type of their
 * source document and writes them as rows: project items, grouped employee work, travel, other
 * items, then net, tax and gross totals. Closing and final invoices end with deductions for
 * earlier invoices or received down payments, followed by the remaining amount.
 */
package de.norvovex.views.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.money.Currency;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds only static state and one static method, so nothing here needs an instance.
 */
public class PrintInvoice_Sicnum
{
	/**
	 * Invoice type flags, read throughout writeData. At most one becomes true per call, set from
	 * BillingPeriod. Being static, they keep the last invoice's type until the next call resets
	 * them.
	 */
	static protected boolean isPartialInvoice=false;
	static protected boolean isFixedInvoice=false;
	static protected boolean isExpenseInvoice=false;
	static protected boolean isClosingInvoice=false;
	static protected boolean isFinalInvoice=false;
	static protected boolean isDownPaymentInvoice=false;
	static protected boolean isFinalAccountOfferInvoice=false;
	static protected boolean isFakedAmount=false;
	/**
	 * Rounding tolerance, starting at 0.02. writeData overwrites it with the RoundingTolerance
	 * setting when that setting is present and non-null; otherwise the value from the previous
	 * call, or the initial one, stays.
	 */
	static protected double checkDiff=0.02;
	
	/**
	 * Fills the invoice template for one invoice document. It sets the header fields, bank data,
	 * phrases and currency symbol, then one row per position in the "Positionen" table. The type
	 * flags are static, so calls run one at a time.
	 */
	static public synchronized void writeData(TemplateReplacer template, Document document)
	{
		// Resets every flag first, because they are static and would otherwise carry the previous
		// invoice's type into this one.
		isPartialInvoice=false;
		isFixedInvoice=false;
		isExpenseInvoice=false;
		isClosingInvoice=false;
		isFinalInvoice=false;
		isDownPaymentInvoice=false;
		isFinalAccountOfferInvoice=false;
		isFakedAmount=false;
		// Only the first matching billing text sets a flag. A null or unrecognised value leaves
		// all flags false, which later selects the plain invoice label and prints no employee,
		// closing or final rows.
		if(!document.getValue("BillingPeriod").isNull())
		{
			String billing=document.stringValue("BillingPeriod");
			if(billing.equals("Partial"))
			{
				isPartialInvoice=true;
			}
			else
				if(billing.equals("Fixed"))
				{
					isFixedInvoice=true;
				}
				else
					if(billing.equals("Expense"))
					{
						isExpenseInvoice=true;
					}
					else
						if(billing.equals("Closing"))
						{
							isClosingInvoice=true;
						}
						else
							if(billing.equals("Final"))
							{
								isFinalInvoice=true;
							}
							else
								if(billing.equals("DownPayment"))
								{
									isDownPaymentInvoice=true;
								}
								else
									if(billing.equals("Final Account based on Offer"))
									{
										isFinalAccountOfferInvoice=true;
									}
		}

		// The Projectile component supplies the computation cache, customizations, printing
		// settings, currencies and bank configuration used below.
		Application application=document.getApplication();
		Projectile projectile=application.getComponentOfType(Projectile.class);
		ComputationCache recalculateCache=projectile.getComputationCache();
		// Customization documents can be null; each use below checks for that and falls back to
		// defaults.
		Document config=projectile.getCustomization("Projectile");

		PrintingSettings settings=projectile.getPrintingSettings();
		boolean useOpenOffice=settings.getEnableOpenOffice();
		// The symbol chosen here only replaces the print constant later, and only when
		// PrintEuroSymbol is on and the currency constant is EUR.
		String euroSymbol;
		if(useOpenOffice)
			euroSymbol=PrintOutUtils.EURO_SYMBOL_OPENOFFICE;
		else
			euroSymbol=PrintOutUtils.EURO_SYMBOL_RTF;

		// All phrases default to empty strings, so a missing customization document, or a missing
		// or null key, leaves that sentence blank in the output.
		Document templateConfig=projectile.getCustomization("TemplatePhrases");
		String inPhrase="";
		String outPhrase1="";
		String outPhrase2="";
		String jobPhrase="";
		String partialPhrase="";

		// Picks the phrase set for the first true flag, in the order Fixed, Partial, Expense,
		// Closing, DownPayment. Each key is read only when it exists and is not null, so an absent
		// key keeps the empty default.
		if(templateConfig!=null)
		{
			if(isFixedInvoice)
			{
				if(templateConfig.hasValue("InPhraseFixed"))
				{
					if(!templateConfig.getValue("InPhraseFixed").isNull())
					{
						inPhrase=templateConfig.stringValue("InPhraseFixed");
					}
				}
				if(templateConfig.hasValue("OutPhraseFixed1"))
				{
					if(!templateConfig.getValue("OutPhraseFixed1").isNull())
					{
						outPhrase1=templateConfig.stringValue("OutPhraseFixed1");
					}
				}
				if(templateConfig.hasValue("OutPhraseFixed2"))
				{
					if(!templateConfig.getValue("OutPhraseFixed2").isNull())
					{
						outPhrase2=templateConfig.stringValue("OutPhraseFixed2");
					}
				}
			}
			else
				if(isPartialInvoice)
				{
					if(templateConfig.hasValue("InPhrasePartial"))
					{
						if(!templateConfig.getValue("InPhrasePartial").isNull())
						{
							inPhrase=templateConfig.stringValue("InPhrasePartial");
						}
					}
					if(templateConfig.hasValue("OutPhrasePartial1"))
					{
						if(!templateConfig.getValue("OutPhrasePartial1").isNull())
						{
							outPhrase1=templateConfig.stringValue("OutPhrasePartial1");
						}
					}
					if(templateConfig.hasValue("OutPhrasePartial2"))
					{
						if(!templateConfig.getValue("OutPhrasePartial2").isNull())
						{
							outPhrase2=templateConfig.stringValue("OutPhrasePartial2");
						}
					}
				}
				else
					if(isExpenseInvoice)
					{
						if(templateConfig.hasValue("InPhraseExpense"))
						{
							if(!templateConfig.getValue("InPhraseExpense").isNull())
							{
								inPhrase=templateConfig.stringValue("InPhraseExpense");
							}
						}
						if(templateConfig.hasValue("OutPhraseExpense1"))
						{
							if(!templateConfig.getValue("OutPhraseExpense1").isNull())
							{
								outPhrase1=templateConfig.stringValue("OutPhraseExpense1");
							}
						}
						if(templateConfig.hasValue("OutPhraseExpense2"))
						{
							if(!templateConfig.getValue("OutPhraseExpense2").isNull())
							{
								outPhrase2=templateConfig.stringValue("OutPhraseExpense2");
							}
						}
						if(templateConfig.hasValue("JobPhraseExpense"))
						{
							if(!templateConfig.getValue("JobPhraseExpense").isNull())
							{
								jobPhrase=templateConfig.stringValue("JobPhraseExpense");
							}
						}
					}
					else
						if(isClosingInvoice)
						{
							// Closing invoices are the only type that also reads a partial phrase,
							// which later labels each earlier invoice deducted at the end.
							if(templateConfig.hasValue("InPhraseClosing"))
							{
								if(!templateConfig.getValue("InPhraseClosing").isNull())
								{
									inPhrase=templateConfig.stringValue("InPhraseClosing");
								}
							}
							if(templateConfig.hasValue("OutPhraseClosing1"))
							{
								if(!templateConfig.getValue("OutPhraseClosing1").isNull())
								{
									outPhrase1=templateConfig.stringValue("OutPhraseClosing1");
								}
							}
							if(templateConfig.hasValue("OutPhraseClosing2"))
							{
								if(!templateConfig.getValue("OutPhraseClosing2").isNull())
								{
									outPhrase2=templateConfig.stringValue("OutPhraseClosing2");
								}
							}
							if(templateConfig.hasValue("JobPhraseClosing"))
							{
								if(!templateConfig.getValue("JobPhraseClosing").isNull())
								{
									jobPhrase=templateConfig.stringValue("JobPhraseClosing");
								}
							}
							if(templateConfig.hasValue("PartialPhraseClosing"))
							{
								if(!templateConfig.getValue("PartialPhraseClosing").isNull())
								{
									partialPhrase=templateConfig.stringValue("PartialPhraseClosing");
								}
							}
						}
						else
							if(isDownPaymentInvoice)
							{
								// The InPhrase key is suffixed with the invoice's
								// InvoiceAllocation, so each allocation can have its own opening
								// sentence; without an allocation the unsuffixed key is read. The
								// closing and job phrases are shared by all allocations.
								String allocation="";

								if(document.hasValue("InvoiceAllocation"))
								{
									if(!document.getValue("InvoiceAllocation").isNull())
									{
										allocation=document.stringValue("InvoiceAllocation");
									}
								}
								if(templateConfig.hasValue("InPhraseDownPayment"+allocation))
								{
									if(!templateConfig.getValue("InPhraseDownPayment"+allocation).isNull())
									{
										inPhrase=templateConfig.stringValue("InPhraseDownPayment"+allocation);
									}
								}
								if(templateConfig.hasValue("OutPhraseDownPayment1"))
								{
									if(!templateConfig.getValue("OutPhraseDownPayment1").isNull())
									{
										outPhrase1=templateConfig.stringValue("OutPhraseDownPayment1");
									}
								}
								if(templateConfig.hasValue("OutPhraseDownPayment2"))
								{
									if(!templateConfig.getValue("OutPhraseDownPayment2").isNull())
									{
										outPhrase2=templateConfig.stringValue("OutPhraseDownPayment2");
									}
								}
								if(templateConfig.hasValue("JobPhraseDownPayment"))
								{
									if(!templateConfig.getValue("JobPhraseDownPayment").isNull())
									{
										jobPhrase=templateConfig.stringValue("JobPhraseDownPayment");
									}
								}
							}
							else
							{
								// other billing periods use the expense phrases
								if(templateConfig.hasValue("InPhraseExpense"))
								{
									if(!templateConfig.getValue("InPhraseExpense").isNull())
									{
										inPhrase=templateConfig.stringValue("InPhraseExpense");
									}
								}
								if(templateConfig.hasValue("OutPhraseExpense1"))
								{
									if(!templateConfig.getValue("OutPhraseExpense1").isNull())
									{
										outPhrase1=templateConfig.stringValue("OutPhraseExpense1");
									}
								}
								if(templateConfig.hasValue("OutPhraseExpense2"))
								{
									if(!templateConfig.getValue("OutPhraseExpense2").isNull())
									{
										outPhrase2=templateConfig.stringValue("OutPhraseExpense2");
									}
								}
								if(templateConfig.hasValue("JobPhraseExpense"))
								{
									if(!templateConfig.getValue("JobPhraseExpense").isNull())
									{
										jobPhrase=templateConfig.stringValue("JobPhraseExpense");
									}
								}
							}
		}

		// InvoiceHeader wraps the document to give its invoice lines, which are grouped in the
		// loop further down.
		InvoiceHeader invoiceUtil=new InvoiceHeader(document);
		CollectionDocument allLines=invoiceUtil.getLines();

		String serviceStart="";
		String serviceEnd="";
		String serviceTimeSpan="";
		String travelDateString="";

		// Builds the month/year label for the travel row from DateBegin. For a DateBegin in March,
		// MONTH gives 2, so the label reads 3/ followed by the year.
		if(!document.getValue("DateBegin").isNull())
		{
			DateTime travelDate=document.dateValue("DateBegin");
			// the month is zero based
			int travelMonth=travelDate.get(Calendar.MONTH);
			travelMonth=travelMonth+1;
			int travelYear=travelDate.get(Calendar.YEAR);
			travelDateString=""+travelMonth+"/"+travelYear;
		}

		Document invoiceProject=null;
		Currency projectCurrency=null;
		double projectCurrencyRate=1;

		boolean setProjectCurrency=false;

		// A failed project or currency lookup goes to the application's handler and leaves
		// invoiceProject or projectCurrency null; the code below then falls back to the default
		// currency.
		if(!document.getValue("Project").isNull())
		{
			try
			{
				invoiceProject=application.getDocument(document.documentLinkValue("Project"));

				if(invoiceProject!=null&&invoiceProject.hasValue("Currency")
						&&!invoiceProject.getValue("Currency").isNull())
				{
					projectCurrency=projectile.getCurrencyByLink(invoiceProject.documentLinkValue("Currency"));
				}
			}
			catch(AccessException ex)
			{
				application.handleException(ex);
			}
			catch(DatastoreException ex)
			{
				application.handleException(ex);
			}
		}
		// The project currency is used only when it differs from the default currency. An equal or
		// missing one keeps the default's precision and print constant.
		if(projectCurrency!=null
				&&!projectCurrency.equals(projectile.getDefaultCurrency()))
			setProjectCurrency=true;

		// Constructed even when invoiceProject is null; its price lookup further down is only
		// called when a project was found.
		Project projectUtil=new Project(invoiceProject);
		// Bankverbindung:
		String bankName="";
		String bankNumber="";
		String accountNumber="";

		String bankName2="";
		String bankNumber2="";
		String accountNumber2="";

		String bankNameSEPA="";
		String iban="";
		String bic="";

		String company="";
		String uStNumber="";
		ConfigDocument bankConfig=projectile.getConfig();

		String bankInformation2="";

		// Bank data depends on the project's ProjectAllocation. ME and MI use the M_ account set,
		// a second account line, the OutPhraseME2 closing sentence and one fixed company and
		// tax-id pair. Any other non-null allocation uses the U_ set and the other fixed pair.
		// With no project or a null allocation, bank name, code and account stay empty and company
		// and tax id are blank.
		if(bankConfig!=null)
		{
			if(invoiceProject!=null&&!invoiceProject.getValue("ProjectAllocation").isNull())
			{
				if(invoiceProject.stringValue("ProjectAllocation").equals("ME")||invoiceProject.stringValue(
						"ProjectAllocation").equals("MI"))
				{
					if(bankConfig.getM_BankName()!=null)
					{
						bankName=bankConfig.getM_BankName();
					}
					if(bankConfig.getM_BankNumber()!=null)
					{
						bankNumber=bankConfig.getM_BankNumber();
					}
					if(bankConfig.getM_AccountNumber()!=null)
					{
						accountNumber=bankConfig.getM_AccountNumber();
					}
					if(bankConfig.getM_BankName2()!=null)
					{
						bankName2=bankConfig.getM_BankName2();
					}
					if(bankConfig.getM_BankNumber2()!=null)
					{
						bankNumber2=bankConfig.getM_BankNumber2();
					}
					if(bankConfig.getM_AccountNumber2()!=null)
					{
						accountNumber2=bankConfig.getM_AccountNumber2();
					}
					// Overrides the second closing sentence picked by invoice type, for ME and MI
					// projects only.
					if(templateConfig!=null&&templateConfig.hasValue("OutPhraseME2"))
					{
						if(!templateConfig.getValue("OutPhraseME2").isNull())
						{
							outPhrase2=templateConfig.stringValue("OutPhraseME2");
						}
					}
					bankInformation2=bankName2+", BLZ "+bankNumber2+", Konto "+accountNumber2;
					company="Muster Zwei AG";
					uStNumber="USt-IdNr.: DE987654321";
				}
				else
				{
					if(bankConfig.getU_BankName()!=null)
					{
						bankName=bankConfig.getU_BankName();
					}
					if(bankConfig.getU_BankNumber()!=null)
					{
						bankNumber=bankConfig.getU_BankNumber();
					}
					if(bankConfig.getU_AccountNumber()!=null)
					{
						accountNumber=bankConfig.getU_AccountNumber();
					}
					company="Muster Eins AG";
					uStNumber="USt-IdNr.: DE123456789";
				}
			}
			// The SEPA fields are read whatever the allocation, as long as a bank configuration
			// exists.
			if(bankConfig.getBankNameSEPA()!=null)
			{
				bankNameSEPA=bankConfig.getBankNameSEPA();
			}
			if(bankConfig.getIBAN()!=null)
			{
				iban=bankConfig.getIBAN();
			}
			if(bankConfig.getBIC()!=null)
			{
				bic=bankConfig.getBIC();
			}
		}
		// Null config values were mapped to empty strings above, so these labels are always built.
		// A missing bank leaves a text made only of the BLZ and Konto labels and separators.
		String bankInformation=bankName+", BLZ "+bankNumber+", Konto "+accountNumber;
		String SEPA=""+bankNameSEPA+", IBAN "+iban+", BIC "+bic;
		template.replace("Firma",company);
		template.replace("Bankverbindung",bankInformation);
		template.replace("Bankverbindung2",bankInformation2);
		template.replace("UStNummer",uStNumber);
		template.replace("SEPA",SEPA);
		// end Bankverbindung

		if(document.hasValue("DateBegin")&&!document.getValue("DateBegin").isNull()
				&&document.hasValue("DateEnd")&&!document.getValue("DateEnd").isNull())
		{
			serviceStart=document.dateValue("DateBegin").getDateString();
			serviceEnd=document.dateValue("DateEnd").getDateString();
			serviceTimeSpan=serviceStart+" bis zum "+serviceEnd;
		}
		else if(invoiceProject!=null)
		{
			serviceStart=invoiceProject.dateValue("ProjectBeginDatePlanning").getDateString();
			serviceEnd=invoiceProject.dateValue("ProjectEndDatePlanning").getDateString();
			serviceTimeSpan=serviceStart+" bis zum "+serviceEnd;
		}

		// These two stored values are printed as the net sum and gross total rows below, and their
		// rounded difference becomes the tax row.
		double sum=(document.doubleValue("InvoiceAmount"));
		double total=(document.doubleValue("InvoiceTotal"));

		int printPrecision=2;

		String printConstant="";
		String symbol1="";
		// Precision and print constant come from the project currency when it differs from the
		// default, and from the default currency otherwise.
		if(!setProjectCurrency)
		{
			printPrecision=projectile.getDefaultCurrency().getPrecision();
			printConstant=projectile.getDefaultCurrency().getPrintConstant();
			symbol1=printConstant;
		}
		else
		{
			printPrecision=projectCurrency.getPrecision();
			printConstant=projectCurrency.getPrintConstant();
			symbol1=printConstant;
		}
		symbol1=printConstant;
		// Swaps the print constant for the euro symbol of the chosen output format only when
		// PrintEuroSymbol is true and the constant is exactly EUR.
		if(config!=null&&config.hasValue("PrintEuroSymbol"))
			if(config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR"))
			{
				symbol1=euroSymbol;
			}

		if(config!=null&&config.hasValue("RoundingTolerance"))
		{
			if(!config.getValue("RoundingTolerance").isNull())
			{
				checkDiff=config.doubleValue("RoundingTolerance");
			}
		}

		template.replace("Waehrung",symbol1);

		// The tax document is read only for its rate. A failed lookup leaves the rate label empty,
		// while the tax amount row is still computed from the totals.
		DocumentLink taxLink=document.documentLinkValue("ValueAddedTax");
		Document taxDocument=null;
		try
		{
			taxDocument=application.getDocument(taxLink);
		}
		catch(AccessException ex)
		{
			application.handleException(ex);
		}
		catch(DataNotFoundException ex)
		{
			application.handleException(ex);
		}

		double tax=0.0;
		String taxString="";

		if(taxDocument!=null)
		{
			tax=taxDocument.doubleValue("TaxAmount");
			// taxString keeps the rate for the label; the tax variable itself is overwritten later
			// with the amount derived from total minus sum.
			taxString=new Value(tax).stringValue();
		}

		String projektNummer="";
		String projektBezeichnung="";
		String vertragsZeitraum="";
		String rechnungsNummer="";
		String rechnungsDescription="";

		// The project is loaded again below; lookup failures there are swallowed, leaving the
		// project number, description and contract period empty.
		rechnungsNummer=document.stringValue("Invoice");
		if(!document.getValue("Description").isNull())
		{
			rechnungsDescription=document.stringValue("Description");
		}

		if(!document.getValue("Project").isNull())
		{
			try
			{
				Document project=application.getDocument(document.documentLinkValue("Project"));
				if(project!=null)
				{
					projektNummer=project.stringValue("Number");
					projektBezeichnung=project.stringValue("Description");
					// The contract period covers three cases. Only the company date gives vom plus
					// that date, only the customer date gives vom plus that one, and both give vom
					// company date/customer date. With neither, it stays empty.
					if(!project.getValue("ContractDateCompany").isNull()
							&&project.getValue("ContractDateCustomer").isNull())
					{
						vertragsZeitraum="vom "+project.dateValue("ContractDateCompany").getDateString();
					}
					if(!project.getValue("ContractDateCustomer").isNull()
							&&project.getValue("ContractDateCompany").isNull())
					{
						vertragsZeitraum="vom "+project.dateValue("ContractDateCustomer").getDateString();
					}
					if(!project.getValue("ContractDateCompany").isNull()
							&&!project.getValue("ContractDateCustomer").isNull())
					{
						vertragsZeitraum="vom "+project.dateValue("ContractDateCompany").getDateString()+"/"
								+project.dateValue("ContractDateCustomer").getDateString();
					}
				}
			}
			catch(AccessException ex)
			{}
			catch(DataNotFoundException ex)
			{}
		}

		// InPhrase:
		String inPhraseString=new LocalizedString(null,inPhrase,vertragsZeitraum,
				serviceTimeSpan).toString();

		// The type label recognises only partial and down payment invoices; every other type,
		// including closing and final, prints the plain invoice label.
		if(isPartialInvoice)
		{
			template.replace("RechnungsTyp","Abschlagsrechnung Nr.");
		}
		else if(isDownPaymentInvoice)
		{
			template.replace("RechnungsTyp","Anzahlungsrechnung Nr.");
		}
		else
		{
			template.replace("RechnungsTyp","Rechnung Nr.");
		}

		// SetzeFeldInTemplate
		template.replace("EinleitungsSatz",inPhraseString);
		template.replace("AbschlussSatz1",outPhrase1);
		template.replace("AbschlussSatz2",outPhrase2);

		template.replace("ProjektNummer",projektNummer);
		template.replace("ProjektBezeichnung",projektBezeichnung);
		template.replace("RechnungsNummer",rechnungsNummer);
		template.replace("RechnungsDescription",rechnungsDescription);

		// values from InvoiceLines:
		double travelSum=0;
		// Employee rows are ordered by the TreeMap's natural string order of the key surname,
		// space, first name, so they print alphabetically by surname. employeeValues accumulates,
		// per employee link, an array of hours and rounded external amount.
		TreeMap<String,DocumentLink> employeesSorted=new TreeMap<String,DocumentLink>();
		Hashtable<DocumentLink,double[]> employeeValues=new Hashtable<DocumentLink,double[]>();
		// liste für die projetzwischenzeilelemente
		Vector<Document> projectPositions=new Vector<Document>();
		// nimm die danderen zeilen:
		Vector<Document> miscPositions=new Vector<Document>();

		// Groups every invoice line by the type of its Source document. Job lines are grouped per
		// employee, Travel lines are summed into one amount, Project lines keep their own row, and
		// anything else, including a source that comes back null, goes to the misc list. A lookup
		// exception is reported and drops that line from every group.
		for(int lineIndex=0;lineIndex<allLines.getDocumentCount();lineIndex++)
		{
			Document line=allLines.getDocument(lineIndex);
			Document sourceDoc=null;
			DocumentLink employeeLink=null;
			Document employee=null;
			String employeeFirstName="";
			String employeeNameKey="";

			try
			{
				sourceDoc=application.getDocument(line.getValue("Source").documentLinkValue());

				if(sourceDoc!=null&&sourceDoc.getType().equals("Job"))
				{
					employeeLink=sourceDoc.documentLinkValue("Employee");
					employee=application.getDocument(employeeLink);
					if(!employee.getValue("FirstName").isNull())
					{
						employeeFirstName=employee.stringValue("FirstName");
					}
					employeeNameKey=employee.stringValue("Name")+" "+employeeFirstName;
					// Only the first link per name key enters the sorted map. Two employees with
					// the same surname and first name share one key, and only the first one's link
					// gets a printed row.
					if(!employeesSorted.containsKey(employeeNameKey))
					{
						employeesSorted.put(employeeNameKey,employeeLink);
					}

					// Each amount is rounded to two places before adding, so the sum matches the
					// rounded line amounts. For example, lines of 3 h at 240.004 and 5 h at 400
					// give hours 8 and amount 640.00.
					if(!employeeValues.containsKey(employeeLink))
					{
						double[] array=new double[2];
						array[0]=line.doubleValue("Hours");
						array[1]=Value.round(line.doubleValue("AmountExternal"),2);
						employeeValues.put(employeeLink,array);
					}
					else
					{
						double[] array=employeeValues.get(employeeLink);
						array[0]+=line.doubleValue("Hours");
						array[1]+=Value.round(line.doubleValue("AmountExternal"),2);
						employeeValues.put(employeeLink,array);
					}
				}
				else if(sourceDoc!=null&&sourceDoc.getType().equals("Travel"))
				{
					// Travel amounts are likewise rounded per line before summing.
					double travelAmount=Value.round(line.doubleValue("AmountExternal"),2);
					travelSum+=travelAmount;
				}
				else if(sourceDoc!=null&&sourceDoc.getType().equals("Project"))
				{
					projectPositions.addElement(line);
				}
				else
				{
					miscPositions.addElement(line);
				}

			}
			catch(DatastoreException ex)
			{
				application.handleException(ex);
			}
			catch(AccessException ex)
			{
				application.handleException(ex);
			}
		}

		// dann die projetzwischenzeilen
		for(int proIndex=0;proIndex<projectPositions.size();proIndex++)
		{
			// Project lines come first in the table, in the order they appeared among the invoice
			// lines, each with its description and amount and no hour or rate data.
			Document line=projectPositions.elementAt(proIndex);

			String name=line.stringValue("Description");
			double amount=Value.round(line.doubleValue("AmountExternal"),2);

			// Like every row written here, this one sets all seven Positionen columns, with a
			// single space for the ones that carry no value.
			template.replacePosition("Positionen","Bezeichnung",name);
			template.replacePosition("Positionen","BezeichnungStd",name);
			template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(amount*projectCurrencyRate,
					printPrecision));
			// GruppierteDauerStd
			template.replacePosition("Positionen","GruppierteDauerStd"," ");
			// Manntage
			template.replacePosition("Positionen","Manntage"," ");
			// Tagessatz
			template.replacePosition("Positionen","Tagessatz"," ");
			// Stundensatz
			template.replacePosition("Positionen","Stundensatz"," ");
			// Mitarbeiter
			template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
		}

		// dann die Mitarbeiter - zeilen
		Iterator iteratorEmpSorted=employeesSorted.keySet().iterator();
		// Walks the employees in sorted key order, looking up the accumulated hours and amount by
		// link.
		while(iteratorEmpSorted.hasNext())
		{
			String employeeNameKey=(String)iteratorEmpSorted.next();
			DocumentLink employeeLink=employeesSorted.get(employeeNameKey);
			Document employee=null;
			String employeeName="";
			double[] array=employeeValues.get(employeeLink);
			double employeeHours=array[0];
			double employeeAmounts=array[1];
			double employeeDays=0;
			double employeeDayPrices=0;
			double employeeHourPrices=0;
			double workingTimeDay=0;
			try
			{
				// The employee is loaded again for the working-day length and the printed name. A
				// DataNotFoundException here skips that employee's row without a report.
				employee=application.getDocument(employeeLink);
				Employee empUtil=new Employee(employee);
				workingTimeDay=empUtil.getCalendar().getWorkingHoursDay();
				if(!employee.getValue("FirstName").isNull())
				{
					employeeName=employee.stringValue("FirstName");
					// Only the first character of the first name is kept: a first name starting
					// with K and the surname X print as K. X.
					employeeName=employeeName.substring(0,1)+". ";
				}
				employeeName=employeeName+employee.stringValue("Name");
				// A missing or non-positive working day falls back to 8 hours, which also keeps
				// the days division finite. For example, 12 hours on an 8-hour day give 1.5 days.
				if(workingTimeDay<=0)
				{
					workingTimeDay=8;
				}
				employeeDays=employeeHours/workingTimeDay;
				// for the employeePriceDocument:
				Document employeeExternalPrice=null;

				// Rates come from the project's external price for this employee when a project
				// exists and that price has an HourlyPrice; the day rate is then that hourly price
				// times the working day.
				try
				{
					String employeeKey=Links.getFirstKey(application,employeeLink);
					employeeExternalPrice=invoiceProject==null?null:projectUtil.
							getProjectWiseExternalPrice(employeeKey,recalculateCache);
					if(employeeExternalPrice!=null)
					{
						if(!employeeExternalPrice.getValue("HourlyPrice").isNull())
						{
							employeeDayPrices=employeeExternalPrice.doubleValue("HourlyPrice")*workingTimeDay;
							employeeHourPrices=employeeExternalPrice.doubleValue("HourlyPrice");
						}
						else if(employeeHours>0)
						{
							// Without a stored hourly price, the rates are derived from the billed
							// amount. For example, 1000 over 12 hours gives 83.33, so the hour
							// rate is 83 and the day rate is round(83.33 × 8 = 666.64) = 667. Zero
							// hours give zero rates, avoiding a division by zero.
							employeeDayPrices=Value.round(Value.round(employeeAmounts/employeeHours,2)
									*workingTimeDay,0);
							employeeHourPrices=Value.round(Value.round(employeeAmounts/
									employeeHours,2),0);						}
						else
						{
							employeeDayPrices=0;
							employeeHourPrices=0;						}
					}
					else if(employeeHours>0)
					{
						employeeDayPrices=Value.round(Value.round(employeeAmounts/employeeHours,2)
								*workingTimeDay,0);
						employeeHourPrices=Value.round(Value.round(employeeAmounts/employeeHours,2),0);

					}
					else
					{
						employeeDayPrices=0;
						employeeHourPrices=0;
					}
				}
				catch(DataNotFoundException ex)
				{
					// A missing price document is only logged; the rates stay at zero and the row
					// is still written.
					application.log(ex);
				}

				// Days, hours and both rates use the currency precision, while the grouped
				// duration column below always uses two places and an h suffix.
				String employeeDaysString=StringUtils.printPrecision(employeeDays,printPrecision);
				String employeeHoursString=StringUtils.printPrecision(employeeHours,printPrecision);
				String employeeDayPricesString=StringUtils.printPrecision(employeeDayPrices*projectCurrencyRate,
						printPrecision);
				String employeeHourPricesString=StringUtils.printPrecision(employeeHourPrices
						*projectCurrencyRate,printPrecision);

				// Erstelle LocalizedString:
				String jobPhraseString=new LocalizedString(null,
						jobPhrase,employeeDaysString,employeeName,"à  "+symbol1
						+employeeDayPricesString).toString();
				// The hours variant of the job sentence replaces the word Manntage in the phrase
				// with Stunden and fills in hours and the hourly rate instead of days and the day
				// rate. Both versions get the name and a rate prefixed with à and the currency
				// symbol.
				String jobPhraseHours=jobPhrase;
				jobPhraseHours=StringUtils.replace(jobPhraseHours,"Manntage","Stunden");
				String jobPhraseHourString=new LocalizedString(null,
						jobPhraseHours,employeeHoursString,employeeName,"à  "+symbol1
						+employeeHourPricesString).toString();

				// Employee rows are printed only for expense, closing, final and down payment
				// invoices; for other types the grouped work shows up only in the net total.
				if(isExpenseInvoice||isClosingInvoice||isFinalInvoice||isDownPaymentInvoice)
				{

					template.replacePosition("Positionen","Bezeichnung",jobPhraseString);
					template.replacePosition("Positionen","BezeichnungStd",jobPhraseHourString);
					template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(employeeAmounts
							*projectCurrencyRate,printPrecision));
					// GruppierteDauerStd
					template.replacePosition("Positionen","GruppierteDauerStd",StringUtils.printPrecision(
							employeeHours,2)+" h");
					// Manntage
					template.replacePosition("Positionen","Manntage",employeeDaysString);
					// Tagessatz
					template.replacePosition("Positionen","Tagessatz",employeeDayPricesString);
					// Stundensatz
					template.replacePosition("Positionen","Stundensatz",employeeHourPricesString);
					// Mitarbeiter
					template.replacePosition("Positionen","GruppierterMitarbeiter",employeeName);
				}

			}
			catch(DataNotFoundException ex)
			{}
			catch(AccessException ex)
			{
				application.handleException(ex);
			}
		}

		// travel
		if(travelSum>0)
		{
			// All travel lines collapse into one row labelled with the DateBegin month/year,
			// printed only when their summed amount is positive.
			template.replacePosition("Positionen","Bezeichnung","Reisekosten "+travelDateString);
			template.replacePosition("Positionen","BezeichnungStd","Reisekosten "+travelDateString);
			template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(travelSum
					*projectCurrencyRate,printPrecision));
			// GruppierteDauerStd
			template.replacePosition("Positionen","GruppierteDauerStd"," ");
			// Manntage
			template.replacePosition("Positionen","Manntage"," ");
			// Tagessatz
			template.replacePosition("Positionen","Tagessatz"," ");
			// Stundensatz
			template.replacePosition("Positionen","Stundensatz"," ");
			// Mitarbeiter
			template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
		}

		// dann die anderen zeilen
		for(int miscIndex=0;miscIndex<miscPositions.size();miscIndex++)
		{
			// Lines whose source was not a job, travel or project document come last, each printed
			// with its own description and rounded amount.
			Document line=miscPositions.elementAt(miscIndex);

			String miscName=line.stringValue("Description");
			double miscAmount=Value.round(line.doubleValue("AmountExternal"),2);

			template.replacePosition("Positionen","Bezeichnung",miscName);
			template.replacePosition("Positionen","BezeichnungStd",miscName);
			template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(miscAmount*projectCurrencyRate,
					printPrecision));
			// GruppierteDauerStd
			template.replacePosition("Positionen","GruppierteDauerStd"," ");
			// Manntage
			template.replacePosition("Positionen","Manntage"," ");
			// Tagessatz
			template.replacePosition("Positionen","Tagessatz"," ");
			// Stundensatz
			template.replacePosition("Positionen","Stundensatz"," ");
			// Mitarbeiter
			template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
		}

		// sum
		template.replacePosition("Positionen","Bezeichnung",PrintOutUtils.RTF_UNDERLINE+"Summe netto");
		// The net sum row prints InvoiceAmount as stored, with an underline prefix, rather than
		// adding up the rows above.
		template.replacePosition("Positionen","BezeichnungStd",PrintOutUtils.RTF_UNDERLINE+"Summe netto");
		template.replacePosition("Positionen","Betrag",PrintOutUtils.RTF_UNDERLINE+StringUtils.
				printPrecision(sum*projectCurrencyRate,printPrecision));
		// GruppierteDauerStd
		template.replacePosition("Positionen","GruppierteDauerStd"," ");
		// Manntage
		template.replacePosition("Positionen","Manntage"," ");
		// Tagessatz
		template.replacePosition("Positionen","Tagessatz"," ");
		// Stundensatz
		template.replacePosition("Positionen","Stundensatz"," ");
		// Mitarbeiter
		template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
		// tax
		tax=Value.round(total,printPrecision)-Value.round(sum,printPrecision);

		// The tax amount is the difference of the two totals, each rounded to the currency
		// precision. For example, total 1190.006 and sum 1000.004 at two places give 1190.01 minus
		// 1000.00 = 190.01. The label shows the rate read from the tax document.
		template.replacePosition("Positionen","Bezeichnung","zuzüglich "+taxString+"% Umsatzsteuer");
		template.replacePosition("Positionen","BezeichnungStd","zuzüglich "+taxString+"% Umsatzsteuer");
		template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(tax*projectCurrencyRate,
				printPrecision));
		// GruppierteDauerStd
		template.replacePosition("Positionen","GruppierteDauerStd"," ");
		// Manntage
		template.replacePosition("Positionen","Manntage"," ");
		// Tagessatz
		template.replacePosition("Positionen","Tagessatz"," ");
		// Stundensatz
		template.replacePosition("Positionen","Stundensatz"," ");
		// Mitarbeiter
		template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
		// total
		template.replacePosition("Positionen","Bezeichnung","\\b Rechnungsbetrag brutto");
		// The gross total row is prefixed with the RTF bold control word.
		template.replacePosition("Positionen","BezeichnungStd","\\b Rechnungsbetrag brutto");
		template.replacePosition("Positionen","Betrag","\\b "+StringUtils.
				printPrecision(total*projectCurrencyRate,printPrecision));
		// GruppierteDauerStd
		template.replacePosition("Positionen","GruppierteDauerStd"," ");
		// Manntage
		template.replacePosition("Positionen","Manntage"," ");
		// Tagessatz
		template.replacePosition("Positionen","Tagessatz"," ");
		// Stundensatz
		template.replacePosition("Positionen","Stundensatz"," ");
		// Mitarbeiter
		template.replacePosition("Positionen","GruppierterMitarbeiter"," ");

		// list the billed invoices of the project dated before this one and deduct them
		if(isClosingInvoice)
		{
			// For closing invoices, queries InvoiceHeader documents sorted by InvoiceDate with
			// access control switched off. The filters are the same Project, a BILLED status, and
			// a comparison of InvoiceDate against this invoice's date.
			Sorting sorting=new Sorting(application);
			sorting.sort("InvoiceDate",true);
			Query query=new Query();
			query.setAccessControl(false);
			query.setSorting(sorting);
			query.setDocumentType("InvoiceHeader");

			QueryExpression queryFixedRetainage=new QueryExpression("Project",(byte)0,document
					.getValue("Project"));
			query.addQueryExpression(queryFixedRetainage);

			queryFixedRetainage=new QueryExpression("InvoiceStatus",(byte)0,new Value(
					InvoiceStatus.BILLED.toString()));
			query.addQueryExpression(queryFixedRetainage);

			queryFixedRetainage=new QueryExpression("InvoiceDate",(byte)3,document
					.getValue("InvoiceDate"));
			query.addQueryExpression(queryFixedRetainage);

			CollectionDocument allPartials=application.performQuery(query);

			double partialsTotal=0.0;
			// Each match adds a row labelled with the closing partial phrase filled with its
			// description, and its gross total, rounded to two places, is added to the deduction.
			for(int partialIndex=0;partialIndex<allPartials.getDocumentCount();partialIndex++)
			{
				double partialAmount=0.0;
				String partialName="";

				Document partialDoc=allPartials.getDocument(partialIndex);
				partialAmount=Value.round(partialDoc.doubleValue("InvoiceTotal"),2);
				if(!partialDoc.getValue("Description").isNull())
				{
					partialName=partialDoc.stringValue("Description");
				}
				String partialPhraseString=new LocalizedString(null,
						partialPhrase,partialName).toString();
				template.replacePosition("Positionen","Bezeichnung",partialPhraseString);
				template.replacePosition("Positionen","BezeichnungStd",partialPhraseString);
				template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(partialAmount
						*projectCurrencyRate,printPrecision));
				// GruppierteDauerStd
				template.replacePosition("Positionen","GruppierteDauerStd"," ");
				// Manntage
				template.replacePosition("Positionen","Manntage"," ");
				// Tagessatz
				template.replacePosition("Positionen","Tagessatz"," ");
				// Stundensatz
				template.replacePosition("Positionen","Stundensatz"," ");
				// Mitarbeiter
				template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
				partialsTotal+=partialAmount;
			}

			// total
			template.replacePosition("Positionen","Bezeichnung","\\b Zahlbetrag");
			template.replacePosition("Positionen","BezeichnungStd","\\b Zahlbetrag");
			// The amount due is the rounded gross total minus the deductions: 11900.00 minus
			// earlier invoices of 2380.00 and 3570.00 leaves 5950.00. A negative result is printed
			// as it is.
			template.replacePosition("Positionen","Betrag",StringUtils.
					printPrecision((Value.round(total,2)-partialsTotal)*projectCurrencyRate,printPrecision));
			// GruppierteDauerStd
			template.replacePosition("Positionen","GruppierteDauerStd"," ");
			// Manntage
			template.replacePosition("Positionen","Manntage"," ");
			// Tagessatz
			template.replacePosition("Positionen","Tagessatz"," ");
			// Stundensatz
			template.replacePosition("Positionen","Stundensatz"," ");
			// Mitarbeiter
			template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
		}

		if(isFinalInvoice)
		{
			// For final invoices, sums the Receipt of each down payment that Payment returns for
			// this invoice; no rows are added unless that sum is positive.
			String receivedDownPayments=application.getCaption("Application","Received down payments");
			double downPaymentSum=0;
			List downPayments=Payment.getDownPayments(document);
		for(int p=0;p<downPayments.size();p++)
		{
			Document downPaymentDoc=(Document)downPayments.get(p);
			downPaymentSum+=downPaymentDoc.doubleValue("Receipt");
		}
			if(downPaymentSum>0)
			{
				template.replacePosition("Positionen","Bezeichnung",receivedDownPayments);
				template.replacePosition("Positionen","BezeichnungStd",receivedDownPayments);
				template.replacePosition("Positionen","Betrag",StringUtils.printPrecision(downPaymentSum
						*projectCurrencyRate,printPrecision));
				// GruppierteDauerStd
				template.replacePosition("Positionen","GruppierteDauerStd"," ");
				// Manntage
				template.replacePosition("Positionen","Manntage"," ");
				// Tagessatz
				template.replacePosition("Positionen","Tagessatz"," ");
				// Stundensatz
				template.replacePosition("Positionen","Stundensatz"," ");
				// Mitarbeiter
				template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
				// total
				total-=downPaymentSum;
				// total now holds the remainder after down payments. A positive remainder prints
				// as the amount due, while zero or a negative one prints as a credit with the sign
				// flipped: 1190 less 1500 gives a credit of 310.
				if(total>0)
				{
					template.replacePosition("Positionen","Bezeichnung","\\b Zahlbetrag");
					template.replacePosition("Positionen","BezeichnungStd","\\b Zahlbetrag");
					template.replacePosition("Positionen","Betrag",
							"\\b "+StringUtils.printPrecision(total*
							projectCurrencyRate,printPrecision));
					// GruppierteDauerStd
					template.replacePosition("Positionen","GruppierteDauerStd"," ");
					// Manntage
					template.replacePosition("Positionen","Manntage"," ");
					// Tagessatz
					template.replacePosition("Positionen","Tagessatz"," ");
					// Stundensatz
					template.replacePosition("Positionen","Stundensatz"," ");
					// Mitarbeiter
					template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
				}
				else
				{
					template.replacePosition("Positionen","Bezeichnung","\\b Gutschrift");
					template.replacePosition("Positionen","BezeichnungStd","\\b Gutschrift");
					template.replacePosition("Positionen","Betrag",
							"\\b "+StringUtils.printPrecision((0-total)*
							projectCurrencyRate,printPrecision));
					// GruppierteDauerStd
					template.replacePosition("Positionen","GruppierteDauerStd"," ");
					// Manntage
					template.replacePosition("Positionen","Manntage"," ");
					// Tagessatz
					template.replacePosition("Positionen","Tagessatz"," ");
					// Stundensatz
					template.replacePosition("Positionen","Stundensatz"," ");
					// Mitarbeiter
					template.replacePosition("Positionen","GruppierterMitarbeiter"," ");
				}
			}
		}

	}
}
