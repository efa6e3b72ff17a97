/*
 * Builds a project, with its budgets and project-manager jobs, from a CSV file picked in a small
 * import form. ImportView lists the CSV files of the configured import directory and, on its
 * Import action, calls createProject. createProject first copies the chosen file into the
 * datastore directory through getImportFile, then walks the imported rows in datastore order and
 * turns them into project fields, manager queries and budget documents. createBudget and getCost
 * build each budget and find or create its cost type. The exchange rate read during the walk is
 * kept in a field that createBudget applies to every amount.
 */
package de.norvovex.modules.easy;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.CategorizedTranslations;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Easy {

	/**
	 * CSV datastore named by the config's "Datastore" entry; createProject reads the imported rows
	 * from it.
	 */
	protected CSVDatastore datastore;
	
	protected Application application;
	
	protected Projectile projectile;
	
	protected Hashtable translations;
	
	/**
	 * Occupation set on every project-manager job; it stays null unless the configured occupation
	 * query finds exactly one match.
	 */
	protected DocumentLink occupation;
	
	/**
	 * Rate from the import currency to the default currency. createProject resets it to 1.0 and an
	 * I0002 row may replace it. createBudget multiplies each amount by the value current at that
	 * moment, so budgets created before that row use 1.0.
	 */
	protected double exchangeRate;
	
	protected String importDirectory;
	
	/**
	 * Reads the datastore, translation tables, project-management occupation and import directory
	 * from the config. Throws if the named datastore is not a CSVDatastore, since the cast fails.
	 */
	public Easy ( Projectile projectile, Document config )
		throws Exception
	{
		this.application = projectile.getApplication();
		this.projectile = projectile;
		
		datastore = (CSVDatastore)application.getDatastore(
			config.stringValue("Datastore")
		);
		
		translations = CategorizedTranslations.createTranslations(config);
		
		// check if occupation project management exists, if yes use it
		Query q = new Query ();
		q.setDocumentType("Occupation");
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression(
			"Occupation", (byte)0, config.stringValue("ProjectManagementOccupation")
		));
		CollectionDocument occupations = application.performQuery(q);
		// With zero or several matching occupations the field stays null rather than picking one.
		if (occupations.getDocumentCount() == 1)
			occupation = occupations.getDocumentLink(0);
		
		importDirectory = config.stringValue("ImportDirectory");
	}
	
	/**
	 * Copies the given file to a fixed name in the datastore directory, built from the class's
	 * simple name plus "Import_.csv", so createProject can query it. Returns false if the source
	 * does not exist or the copy throws an IOException, and true otherwise.
	 */
	public boolean getImportFile ( String filename ) {
		File sourceFile = new File (filename);
		if (!sourceFile.exists()) return false;
		
		String targetFilename =
			datastore.getDatabaseDirectory() + File.separator + 
			Easy.class.getSimpleName() + 
			"Import_.csv";
			
		// An old copy is deleted first, but not when the source already is the target, because
		// that would delete the file about to be copied.
		if (!targetFilename.equals(filename)) {
			File targetFile = new File (targetFilename);
			if (targetFile.exists())
				targetFile.delete();
		}
		
		try {
			FileUtils.copy(filename, targetFilename);
		}
		catch (IOException ex) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Imports the file and returns the saved project, or null if the file could not be copied or
	 * the exchange rate could not be read. budgetSumsOnly chooses which rows count as budgets by
	 * their IsYear flag. sumOnly merges consecutive rows of one cost-type prefix into a single
	 * budget. The project is saved once after its fields are set and again after budgets and
	 * managers are attached.
	 */
	public Document createProject ( String filename,
									boolean budgetSumsOnly,
									boolean sumOnly )
	{
		if (!getImportFile(filename)) return null;
		
		exchangeRate = 1.0;
		
		Query q = new Query ();
		q.setDocumentType(Easy.class.getSimpleName() + "Import");
		// Each row carries FieldID (the row kind), Data (its value), Year and IsYear. Rows are
		// handled in the order the query returns them, and the summing logic depends on that
		// order.
		CollectionDocument allData = datastore.query(q);
		
		Query manager1Query = new Query ();
		manager1Query.setDocumentType("Employee");
		manager1Query.setAccessControl(false);
		Query manager2Query = new Query ();
		manager2Query.setDocumentType("Employee");
		manager2Query.setAccessControl(false);
		// The second manager is searched only if the 0290Name row has a non-empty value.
		boolean searchManager2 = false;
		
		Vector<Document> budgets = new Vector<Document>();
		
		Document project = application.createDocument("Project");
		
		// Walk state: begin and end hold the latest period dates given to budgets. lastType is the
		// four-character prefix being summed and budgetSum its running total when sumOnly is set.
		DateTime begin = null, end = null;
		String lastType = null;
		double budgetSum = 0.0;
		
		for (int i = 0; i < allData.getDocumentCount(); ++i) {
			Document data = allData.getDocument(i);
			
			String type = data.stringValue("FieldID");
			Value value = data.getValue("Data");
			
			// Rows without a FieldID are ignored.
			if (type == null)
				;
			else if (type.equals("I0002")) {
				// The Data value is a currency print constant; it is used for the project currency
				// and for the conversion below.
				project.setValue(
					"Currency",
					projectile.getCurrencyByPrintConstant(
						value.stringValue()
					).createLink()
				);
				
				// read exchange rate
				MoneyExchange moneyExchange = projectile.getMoneyExchange();
				try {
					// Converting 1.0 gives the per-unit rate. For example, a result of 0.5 turns
					// an imported 1000 into 500. A failed conversion aborts the whole import with
					// null, before anything has been saved.
					exchangeRate = moneyExchange.convert(
						1.0,
						value.stringValue(),
						moneyExchange.getDefaultCurrency(),
						new DateTime ()
					);
				}
				catch (Exception ex) {
					application.handleException(ex);
					return null;
				}
			}
			else if (type.equals("I0001")) {
				// The first value goes into the additional information as Number01, which is saved
				// at once. A save failure is reported but the import goes on.
				Document additional = project.getAdditionalInformation(true);
				additional.setValue("Number01", value);
				try {
					additional.save(true);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}
			else if (type.equals("0100"))
				project.setValue("Description", value);
			else if (type.startsWith("0260")) {
				// Name and first-name rows add equality conditions to the first manager query. The
				// first matching employee becomes a manager.
				if (type.equals("0260Name"))
					manager1Query.addQueryExpression(new QueryExpression (
						"Name", (byte)0, value	
					));
				else if (type.equals("0260Vorname"))
					manager1Query.addQueryExpression(new QueryExpression (
						"FirstName", (byte)0, value	
					));
			}						
			else if (type.startsWith("0290")) {
				if (type.equals("0290Name")) {
					if (!value.isNull() && !value.stringValue().equals(""))
						searchManager2 = true;
					manager2Query.addQueryExpression(new QueryExpression (
						"Name", (byte)0, value	
					));
				}
				else if (type.equals("0290Vorname"))
					manager2Query.addQueryExpression(new QueryExpression (
						"FirstName", (byte)0, value	
					));
			}
			else if (type.equals("0801")) {
				if (data.stringValue("Year").equals("*NULL*"))
					project.setValue("ProjectBeginDatePlanning", new DateTime(value.dateTimeValue()));
				// The pending sum is flushed before begin is replaced, so that budget keeps the
				// begin date of its own period.
				if (sumOnly && budgetSum != 0) {
					createBudget(
						translate(true, "Kostenarten", lastType+"Summe"),
						project,
						budgetSum,
						begin,
						end,
						budgets
					);
					budgetSum = 0.0;
				}
				begin = value.dateTimeValue();
			}
			else if (type.equals("0802")) {
				end = value.dateTimeValue();
				// Rows with Year "*NULL*" also set the project's planning dates. Here end is
				// updated before the flush, so a flushed sum gets this row's end date.
				if (data.stringValue("Year").equals("*NULL*"))
					project.setValue("ProjectEndDatePlanning", new DateTime(end));
				if (sumOnly && budgetSum != 0) {
					createBudget(
						translate(true, "Kostenarten", lastType+"Summe"),
						project,
						budgetSum,
						begin,
						end,
						budgets
					);
					budgetSum = 0.0;
				}
			}
			else if (type.endsWith("Summe") || value.doubleValue() == 0.0)
				;
			else if (budgetSumsOnly ^ data.stringValue("IsYear").equals("J"))
				;			
			else if (type.startsWith("0813")) {
				// In sum mode, consecutive rows with the same prefix are added up. A new prefix
				// flushes the old total under the translation of prefix+"Summe" and starts a new
				// total. For example, 0813a=100, 0813b=50, 0823x=30 give a 150 budget for
				// "0813Summe" and an open total of 30 for 0823.
				if (sumOnly) {
					if (lastType == null || lastType.equals("0813")) {
						lastType = "0813";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0813";
						budgetSum = value.doubleValue();
					}
				}
				else {
					// Without sum mode each row becomes its own budget, named by the translation
					// of the full FieldID. The same pattern repeats for every prefix below.
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0823")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0823")) {
						lastType = "0823";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0823";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0831")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0831")) {
						lastType = "0831";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0831";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0832")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0832")) {
						lastType = "0832";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0832";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0837")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0837")) {
						lastType = "0837";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0837";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0838")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0838")) {
						lastType = "0838";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0838";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0847")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0847")) {
						lastType = "0847";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0847";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0848")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0848")) {
						lastType = "0848";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0848";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0850")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0850")) {
						lastType = "0850";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0850";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0855")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0855")) {
						lastType = "0855";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0855";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0856")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0856")) {
						lastType = "0856";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0856";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0860")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0860")) {
						lastType = "0860";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0860";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
			else if (type.startsWith("0881")) {
				if (sumOnly) {
					if (lastType == null || lastType.equals("0881")) {
						lastType = "0881";
						budgetSum += value.doubleValue();
					}
					else {
						if (budgetSum != 0) {
							createBudget(
								translate(true, "Kostenarten", lastType+"Summe"),
								project,
								budgetSum,
								begin,
								end,
								budgets
							);
						}
						lastType = "0881";
						budgetSum = value.doubleValue();
					}
				}
				else {
					type = translate(true, "Kostenarten", type);
					createBudget(
						type,
						project,
						value.doubleValue(),
						begin,
						end,
						budgets
					);
				}
			}
		}
		
		// Flushes the last open total, which no later row triggered.
		if (sumOnly && budgetSum != 0)
			createBudget(
				translate(true, "Kostenarten", lastType+"Summe"),
				project,
				budgetSum,
				begin,
				end,
				budgets
			);
		
		// Starts ProjectManagers empty, so only the managers found below, or the current user, end
		// up in it.
		project.setValue("ProjectManagers", new ValueListImpl(application));
		
		try {
			// Saved before the budgets and jobs are saved, each of which links to this project.
			project.save(true);
		}
		catch (Exception ex) {
			application.handleException(ex);
		}
		
		budgetSum = 0.0;
		// Budgets are numbered and saved only now, after the walk, and then attached to the
		// project. A failed save is reported, but the budget still counts toward the total and is
		// still linked.
		for (int i = 0; i < budgets.size(); ++i) {
			Document budget = budgets.elementAt(i);
			try {
				budget.autoNumber("Budget");
				budget.save(true);
			} catch (Exception ex) {
				application.handleException(ex);
			}
			// The project total adds up the already converted BudgetIntern values, not the raw
			// imported amounts.
			budgetSum += budget.doubleValue("BudgetIntern");
			
			try {
				project.collectionValue("Budgets").add(new Value (
					new DocumentLink(budget)
				));
			} catch (Exception ex) {}
		}
		project.setValue("Budget", budgetSum);
		
		// create project manager jobs
		CollectionDocument managers = application.performQuery(manager1Query);
		// The first match gets a job of 40.0 estimated time, with the configured occupation, and
		// is added as project manager.
		if (managers.getDocumentCount() != 0) {
			Document job = application.createDocument("Job");
			job.setValue("Project", new DocumentLink (project));
			job.setValue("Employee", managers.getDocumentLink(0));
			job.setValue("EstimatedTime", 40.0);
			job.setValue("Occupation", occupation);
			job.setValue("Description", "Projektleitung");
			try {
				job.save(true);
			}
			catch (Exception ex) {
				application.handleException(ex);
			}
			
			try {
				project.collectionValue("ProjectManagers").add(new Value(
					managers.getDocumentLink(0)
				));
			} catch (Exception ex) {}
		}
		// Same steps for the second manager, but only when a non-empty 0290Name was read.
		if (searchManager2) {
			managers = application.performQuery(manager2Query);
			if (managers.getDocumentCount() != 0) {
				Document job = application.createDocument("Job");
				job.setValue("Project", new DocumentLink (project));
				job.setValue("Employee", managers.getDocumentLink(0));
				job.setValue("EstimatedTime", 40.0);
				job.setValue("Occupation", occupation);
				job.setValue("Description", "Projektleitung");
				try {
					job.save(true);
				}
				catch (Exception ex) {
					application.handleException(ex);
				}
				
				try {
					project.collectionValue("ProjectManagers").add(new Value(
						managers.getDocumentLink(0)
					));
				} catch (Exception ex) {}
			}
		}
		
		// With no manager found, the current user becomes the project manager so the list is never
		// left empty.
		if (project.collectionValue("ProjectManagers").size() == 0)
			try {
				project.collectionValue("ProjectManagers").add(new Value(
					new DocumentLink(projectile.getUser())
				));
			} catch (Exception ex) {}
		
		try {
			// Second save stores the budget total, the budget links and the manager list.
			project.save(true);
		}
		catch (Exception ex) {
			application.handleException(ex);
		}
		
		return project;
	}
	
	/**
	 * Queues a budget for the project; createProject saves it later. A null costType, which
	 * translate returns when no translation exists, drops the budget silently.
	 */
	protected void createBudget ( String costType,
								  Document project,
								  double amount,
								  DateTime begin,
								  DateTime end,
								  Vector<Document> allBudgets )
	{
		if (costType == null) return;
		
		Document budget = application.createDocument("Budget");
		budget.setValue("Project", new DocumentLink(project));
		// Internal and external budgets both get the converted amount, for example 200 at rate 1.1
		// gives 220.0 for each.
		budget.setValue("BudgetIntern", amount * exchangeRate);
		budget.setValue("BudgetExtern", amount * exchangeRate);
		budget.setValue("DateBegin", begin);
		budget.setValue("DateEnd", end);
		budget.setValue("Description", costType);
		budget.setValue(
			"Cost",
			getCost(costType)
		);
		
		allBudgets.addElement(budget);
	}
	
	/**
	 * Returns the first Cost whose Cost field equals costType. If none exists, a new one is
	 * created and saved under the project cost parent, so later budgets of the same type reuse it.
	 */
	protected DocumentLink getCost(String costType) {
		Query q = new Query ();
		q.setDocumentType("Cost");
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression (
			"Cost", (byte)0, new Value(costType)	
		));
		CollectionDocument allCosts = application.performQuery(q);
		// A failed save is reported, but a link to the unsaved cost is still returned.
		if (allCosts.getDocumentCount() == 0) {
			Document cost = application.createDocument("Cost");
			cost.setValue("Cost", costType);
			cost.setValue(
				"ParentCost",
				CostManager.getInstance().getProjectCost(
					application
				)
			);
			cost.setValue("Description", costType);
			try {
				cost.save(true);
			}
			catch (Exception ex) {
				application.handleException(ex);
			}
			return new DocumentLink(cost);
		}
		else return allCosts.getDocumentLink(0);
	}
	
	/**
	 * Looks the value up in the given category of the config's translation tables. Returns null
	 * when no translation exists, which createProject's callers use to skip unknown cost types.
	 */
	public String translate ( boolean in, String type, String value ) {
		if (CategorizedTranslations.hasTranslation(translations, type, value, in))
			return CategorizedTranslations.translate(translations, type, value, in);
		return null;
	}
	
	/**
	 * Opens the import form; the constructor of ImportView refreshes the file list.
	 */
	public void importEasy ( ) {
		application.showView(new ImportView (application));
	}
	
	/**
	 * Refills the shared "Import_Files" collection with the *.csv files of the import directory.
	 * The collection is cleared first, so when the listing returns null it stays empty.
	 */
	public void getFiles ( ) {
		ValueList files = application.getCollectionManager().getCollection("Import_Files");
		files.clear();
		
		String[] file = null;
		file = FileUtils.dir(importDirectory+File.separator+"*.csv");
		if (file == null) return;
		for (int i = 0; i < file.length; ++i)
			try {
				files.add(new Value(file[i]));
			} catch (Exception ex) {}
	}
	
	/**
	 * Form with a file choice, an annual-budget flag (Sums) and a sum flag (SumValues). Its Import
	 * action runs createProject on the outer instance.
	 */
	protected class ImportView
		extends BasicView
	{
	
		protected Application application;
		
		public ImportView ( Application application ) {
			super (application);
			this.application = application;
			
			// The file list is filled before the form is built, so the File field's collection
			// already holds the current files.
			Easy.this.getFiles();
			install();
		}
		
		/**
		 * Resets the form document and rebuilds all labels, fields and the button from scratch in
		 * a fixed grid.
		 */
		protected void install ( ) {
			getDocument(true).setTemplate(null);
		
			clear();
	
			// Removing every value first keeps repeated installs from adding File, Sums and
			// SumValues twice.
			while (document.size() > 0)
				document.removeValue(0);
				
			try {
				document.addValue("File", new Value (Value.TYPE_STRING), false);
				document.addValue("Sums", new Value ((byte)0x03), false);
				// SumValues starts true, so sum mode is the default.
				document.addValue("SumValues", new Value (true), false);
			}
			catch (Exception ex) {}
			
			// File
			ViewComponent component = createViewComponent(
				(byte)1,
				"a", 0, 0, 1, 1
			);
			((LabelComponent)component).setCaption(
				application.getCaption(
					"Import", "Import file"
				)
			);
			((LocalizeableComponent)component).setAutoTranslate(false);
			install(component);
			
			// Sums
			component = createViewComponent(
				(byte)1,
				"b", 0, 1, 1, 1
			);
			((LabelComponent)component).setCaption(
				application.getCaption(
					"Import", "Annual budgets"
				)
			);
			((LocalizeableComponent)component).setAutoTranslate(false);
			install(component);
			
			// The File field takes its choices from the collection that getFiles fills.
			component = createViewComponent(
				(byte)3,
				"File", 1, 0, 1, 1
			);
			((FieldComponent)component).setCollection("Import_Files");
			install(component);
			
			component = createViewComponent(
				(byte)3,
				"Sums", 1, 1, 1, 1
			);
			install(component);
			
			component = createViewComponent(
				(byte)2,
				"c", 0, 3, 1, 1
			);
			((LabelComponent)component).setCaption(
				application.getCaption(
					"Import", "Import"
				)
			);
			((LocalizeableComponent)component).setAutoTranslate(false);
			((ButtonComponent)component).setOnAction("actionEvent:Import");
			// The button sends the "Import" command to the listener set below.
			install(component);
			
			// SumValues
			component = createViewComponent(
				(byte)1,
				"b", 0, 2, 1, 1
			);
			((LabelComponent)component).setCaption(
				application.getCaption(
					"Import", "Sum Values"
				)
			);
			((LocalizeableComponent)component).setAutoTranslate(false);
			install(component);
			
			component = createViewComponent(
				(byte)3,
				"SumValues", 1, 2, 1, 1
			);
			install(component);
			
			// Reacts only to the "Import" command. Sums is passed as budgetSumsOnly and SumValues
			// as sumOnly, and the file path is the import directory plus the chosen name.
			setActionListener(new ExtendedActionListener ( ) {
				@Override
				public void actionPerformed ( ActionEvent e )
					throws Exception
				{
					ImportView view = (ImportView)e.getSource();
					Document document = view.getDocument();
					
					if (e.getActionCommand().equals("Import")) {
						// do import and close view
						Document project = Easy.this.createProject(
							Easy.this.importDirectory + File.separator + document.stringValue("File"),
							document.booleanValue("Sums"),
							document.booleanValue("SumValues")
						);
						// A null result means the copy or the exchange rate failed: the form is
						// cleared and an error dialog shown. Otherwise the new project opens and
						// the form closes.
						if (project == null) {
							view.clear();
							view.showDialog(new ViewDialog (
								(byte)2,
								ImportView.this.application.getCaption(
									"Import", "Import failed"	
								),
								null
							));
						}
						else {
							ImportView.this.application.showDocument(project);
							ImportView.this.application.close(view);
						}
					}
				}
			});
		}
	}
}
