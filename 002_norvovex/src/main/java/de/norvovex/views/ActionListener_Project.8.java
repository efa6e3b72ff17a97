package de.norvovex.views;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import de.norvovex.charts.employeeCharts.EmployeeTrackingRestriction;
import de.norvovex.modules.billingPreparation.BillingPreparationSelect;
import de.norvovex.modules.milestoneMatrixUtils.MilestoneMatrixUtils;
import de.norvovex.modules.projectBaseline.BaselineDialog;
import de.norvovex.modules.recalculateProjectsDialog.RecalculateProjectsDialog;
import de.norvovex.modules.yearlyBudget.BudgetingOverYearsStarter;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.tracking.invoice.InvoiceForecastDialog;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

public class ActionListener_Project extends AbstractFrontendListener {

	public void alterEarningsAccountVAT (ActionEvent event, View view) throws Exception {
		Document project = view.getDocument ();
		// The action does nothing unless the document carries both fields.
		if (project != null  &&  project.hasValue ("EarningsAccount")  &&  project.hasValue ("ValueAddedTax")) {
			Application application = project.getApplication ();
			Document dialogData = new Document (application);
			try {
				dialogData.addValue ("ValueAddedTax", project.get ("ValueAddedTax"), false);
				// The OnConfirm hook sends the OnConfirm_ValueAddedTax command back to the
				// listener below, which redisplays the dialog.
				dialogData.setProperty ("ValueAddedTax", "Query", new Value ("Taxes"));
				dialogData.setProperty ("ValueAddedTax", "OnConfirm", new Value ("actionEvent:OnConfirm_ValueAddedTax"));
				dialogData.addValue ("EarningsAccount", project.get ("EarningsAccount"), false);
				dialogData.setProperty ("EarningsAccount", "Collection", new Value ("bshclass:Collection_yes_EarningsAccounts.java"));
			}
			catch (DuplicateValueException e) {
				// Will not reach here
			}

			// Create listener class
			class EarningsAccountListener implements ExtendedActionListener {
				private Document project;
				public EarningsAccountListener (Document project) {
					this.project = project;
				}

				public void actionPerformed (ActionEvent event) throws Exception {
					View view = (View)event.getSource ();
					Application application = view.getApplication ();
					if (event.getActionCommand ().equals ("OK")) {
						Document dialogData = view.getDocument ();
						Value earningsAccount = dialogData.getValue ("EarningsAccount");
						Value vat = dialogData.getValue ("ValueAddedTax");

						// apply value
						if (!earningsAccount.isNull ()  ||  !vat.isNull ()) {
							this.project.setValue ("EarningsAccount", earningsAccount);
							this.project.setValue ("ValueAddedTax", vat);
							this.project.save (true);

							Project projectUtil = new Project (this.project);

							// Subprojects
							CollectionDocument subs = projectUtil.getSubprojects (true, false);
							// Subprojects get both values, but jobs below only get the earnings
							// account. A subproject or job that fails to save is skipped silently,
							// so the update can be partial.
							for (int s=0; s<subs.getDocumentCount (); s++) {
								try {
									Document sub = subs.getDocument (s);
									sub.setValue ("EarningsAccount", earningsAccount);
									sub.setValue ("ValueAddedTax", vat);
									sub.save (true, false);
								}
								catch (Exception e) {
									// Skip documents that cannot be saved
								}
							}

							// Project jobs
							CollectionDocument jobs = projectUtil.getJobs (true, false);
							for (int j=0; j<jobs.getDocumentCount (); j++) {
								try {
									Document job = jobs.getDocument (j);
									job.setValue ("EarningsAccount", earningsAccount);
									job.save (true, false);
								}
								catch (Exception e) {
									// Skip documents that cannot be saved
								}
							}

							// The dialog is closed first so the message is shown on the view
							// underneath it.
							application.close (view);

							application.getCurrentView ().showMessage
								(application.getCaption ("Document", "EarningsAccount") + " = "
									+ application.getCaption (earningsAccount.documentLinkValue ()) + "<br>"
									+ application.getCaption ("Document", "ValueAddedTax") + " = "
									+ application.getCaption (vat.documentLinkValue ()));
						}
					}
					else if (event.getActionCommand ().equals ("OnConfirm_ValueAddedTax")) {
					 // Tax was confirmed; refresh the dialog
						view.redisplay ();
					}
					else {
						application.close (view);
					}
				}
			}
			application.show
				(new SimpleInputDialog
					(application.getCaption ("Document", "EarningsAccount") + " / "
						+ application.getCaption ("Document", "ValueAddedTax"),
						dialogData,
						new EarningsAccountListener (project)));
		}
	}


	/**
	 * Toggle the flag "KeepProjectPlannings" on the current project,
	 * its jobs and its subprojects.
	 */
	public void toggleFlagKeepProjectPlannings (ActionEvent event, View view) throws Exception {
		if (view == null) 
			return;
	    	// Runs only on a saved document so that the stored state is what gets toggled.
	    	if ( checkSaved ( view ) ) {
	    		Application application = view.getApplication ();
	    		Document project = view.getDocument ();
			Project projectUtil = new Project( project );
	    		if (project != null && project.hasValue("KeepProjectPlannings")) {
	    			// Set new value to the opposite of the current value
	    			boolean flag = ! project.booleanValue("KeepProjectPlannings");
	    			project.setValue("KeepProjectPlannings", flag);
				project.save(true, false); // save changes
				// Update all Project jobs
				CollectionDocument jobs = projectUtil.getJobs( true, false );
				for (int i = 0; i < jobs.getDocumentCount(); i++) {
				    Document job = jobs.getDocument( i );
				    try {
    					job.setValue("KeepProjectPlannings", flag);
    					job.save(true);
				    }
				    catch (DatastoreException ex) {
				    	application.log(ex);
				    }
				}
				// Now update all subprojects
				CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
				for (int i = 0; i < subprojects.getDocumentCount(); i++) {
				    Document subproject = subprojects.getDocument( i );
				    try {
    					subproject.setValue("KeepProjectPlannings", flag);
    					subproject.save(true);
				    }
				    catch (DatastoreException ex) {
				    	application.log(ex);
				    }
				}
	    		} // if project != null
	    	} // if checkSaved	    	
	}


	public void handDownThemes(ActionEvent event, View view){
		Document project = view.getDocument();
		Application application = project.getApplication();

		// Nothing happens for a project without subprojects. A project whose Themes value is null
		// still reaches setValuesThemes with a null list, which leaves empty subprojects alone.
		if (project.hasValue("Themes") && project.collectionValue("Subprojects").size() > 0){
			try {
				ValueList themeNames = new ValueList();
				ValueList themePerc = new ValueList();
				int countThe = 0;
				ValueList themes = null;
				if (!project.getValue("Themes").isNull()){
					themes = project.collectionValue("Themes");
					countThe = themes.size();
					// Names and percentages are collected by index in parallel with themes, so
					// entry i of each list describes the same theme; a missing name becomes an
					// empty string and a missing percentage becomes 0.
					for (int i=0; i<countThe; i++){
						DocumentLink themeLink = themes.get(i).documentLinkValue();
						Document theme = application.getDocument(themeLink);
						if (theme.hasValue("Themes") && !theme.getValue("Themes").isNull()){
							themeNames.add(i, theme.getValue("Themes"));
						} else {
							themeNames.add(i, new Value(""));
						}
						if (theme.hasValue("Percentage") && !theme.getValue("Percentage").isNull()){
							themePerc.add(i, theme.getValue("Percentage"));
						} else {
							themePerc.add(i, new Value(0));
						}
					}
				}
				setValuesThemes(application, project, themes, themeNames, themePerc);
			}
			catch (AccessException e) {
				application.log(e);
			}
			catch (DatastoreException e) {
				application.log(e);	
			}
		}
	}

	// Copies the given themes into all subprojects, recursively, and deletes themes not in the list
	private void setValuesThemes(Application application, Document project, ValueList themes, ValueList themeNames, ValueList themePerc){
		int countThe = 0;
		if (themes != null && !themes.isNull()){
			countThe = themes.size();
		}
		int namesSize = 0;
		if (themeNames != null && !themeNames.isNull()){
			namesSize = themeNames.size();
		}
		DocumentTemplate themeTemplate = application.getTemplate("Default", "Theme");
		Datastore datast = application.getDatastore("Default");
		ValueList subprojects = project.collectionValue("Subprojects");
		for (int isubs=0; isubs < subprojects.size(); isubs++){
			try{
				DocumentLink subLink = subprojects.get(isubs).documentLinkValue();
				Document sub = application.getDocument(subLink);
				ValueList subThemes = new ValueList();
				// A subproject with no themes gets fresh Theme documents, one per parent theme,
				// each linked back to that subproject. If the parent has no themes, themes is null
				// and the subproject stays empty.
				if (sub.getValue("Themes").isNull()){
					if (themes != null){
						subThemes = new ValueList();
						for (int i=0; i < countThe; i++){
							Document subTheme = new Document(themeTemplate, application, datast, false, false);
							subTheme.autoNumber("Id");
							subTheme.set("Project", sub.createDocumentLink());
							subTheme.set("Themes", themeNames.get(i));
							subTheme.set("Percentage", themePerc.get(i));
							subTheme.save(true);
							subThemes.add(subTheme);
						}
						sub.set("Themes", subThemes);
					}
				}
				else {
					subThemes = sub.collectionValue("Themes");
					// Existing themes are matched by name, ignoring case; every match takes the
					// parent's percentage, and a name with no match is appended as a new Theme
					// document.
					for (int i=0; i < namesSize; i++){
						boolean inSub = false;
						Iterator itSubTh = subThemes.iterator();
						while (itSubTh.hasNext()){
							DocumentLink subThLink = ((Value) itSubTh.next()).documentLinkValue();
							Document subTheme = application.getDocument(subThLink);
							if (subTheme.hasValue("Themes") && !subTheme.getValue("Themes").isNull()){
								String subThemeName = subTheme.stringValue("Themes");
								// Themes with a null name never match, so a blank parent name adds
								// a new entry each run rather than updating one.
								if (subThemeName.equalsIgnoreCase(themeNames.get(i).stringValue())){
									subTheme.set("Percentage", themePerc.get(i));
									inSub = true;
									subTheme.save(true);
								}
							}
						}
						if (!inSub){
							Document subTheme = new Document(themeTemplate, application, datast, false, false);
							subTheme.autoNumber("Id");
							subTheme.set("Project", sub.createDocumentLink());
							subTheme.set("Themes", themeNames.get(i).stringValue());
							subTheme.set("Percentage", themePerc.get(i));
							subTheme.save(true);
							subThemes.add(subTheme);
						}
					}
				}
				sub.save(true);
				int themesize = 0;
				if (themes != null && !themes.isNull()){
					themesize = themes.size();
				}
				// Example: parent has 2 themes and the subproject now holds 3, so the loop checks
				// all 3 and deletes the one whose name is not among the 2 parent names.
				if (subThemes.size() > themesize){
					// The purge only runs when the subproject holds more entries than the parent;
					// it removes subproject themes whose name matches no handed-down name,
					// ignoring case. Deleted documents stay in the subThemes list and are not
					// removed from the subproject's Themes value here.
					for (int ico=0; ico < subThemes.size(); ico++){	
						DocumentLink subThemeLink = subThemes.get(ico).documentLinkValue();
						Document subTheme = application.getDocument(subThemeLink);
						String subThemeName = subTheme.stringValue("Themes");
						boolean del = true;
						for (int inu=0; inu < namesSize; inu++){
							if (subThemeName.equalsIgnoreCase(themeNames.get(inu).stringValue())){
								del = false;	
							}
						}
						if (del){
							subTheme.delete(ArchiveManagerContainer.DEFAULT);
						}	
					}
					sub.save(true);
				}
				// Recursion walks the whole subproject tree with the same lists, so every level
				// receives the parent's names and percentages; a failure on one subproject is
				// logged and its descendants are skipped, while its siblings still run.
				setValuesThemes(application, sub, themes, themeNames, themePerc);
			} catch (AccessException e) {
				application.log(e);
			} catch (DatastoreException e) {
				application.log(e);
			} catch (AutoNumberException e) {
				application.log(e);
			} catch (NumberExceededException e) {
				application.log(e);
			} catch (ApplicationException e) {
				application.log(e);
			}
		}
	}

	public void handDownTechnologies(ActionEvent event, View view){
		Document project = view.getDocument();
		Application application = project.getApplication();

		if (project.hasValue("Technologies") && project.collectionValue("Subprojects").size() > 0){
			try {
				ValueList techNames = new ValueList();
				ValueList techPerc = new ValueList();
				int countTech = 0;
				ValueList technologies = null;
				if (!project.getValue("Technologies").isNull()){
					technologies = project.collectionValue("Technologies");
					countTech = technologies.size();
					// Parallel lists indexed like technologies; a missing name becomes an empty
					// string and a missing percentage becomes 0.
					for (int i=0; i<countTech; i++){
						DocumentLink technologyLink = technologies.get(i).documentLinkValue();
						Document tech = application.getDocument(technologyLink);
						if (tech.hasValue("Technology") && !tech.getValue("Technology").isNull()){
							techNames.add(i, tech.getValue("Technology"));
						} else {
							techNames.add(i, new Value(""));
						}
						if (tech.hasValue("Percentage") && !tech.getValue("Percentage").isNull()){
							techPerc.add(i, tech.getValue("Percentage"));
						} else {
							techPerc.add(i, new Value(0));
						}
					}
				}
				setValuesTechnologies(application, project, technologies, techNames, techPerc);
			} catch (AccessException e) {
				application.log(e);
			} catch (DatastoreException e) {
				application.log(e);
			}
		}
	}
		
	// Copies the given technologies into all subprojects, recursively, and deletes technologies not in the list
	private void setValuesTechnologies(Application application, Document project, ValueList technologies, ValueList techNames, ValueList techPerc){
		int countTech = 0;
		if (technologies != null && !technologies.isNull()){
			countTech = technologies.size();
		}
		int namesSize = 0;
		if (techNames != null && !techNames.isNull()){
			namesSize = techNames.size();
		}
		DocumentTemplate technologyTemplate = application.getTemplate("Default", "Technology");
		Datastore datast = application.getDatastore("Default");
		ValueList subprojects = project.collectionValue("Subprojects");
		for (int isubs=0; isubs < subprojects.size(); isubs++){
			try{
				DocumentLink subLink = subprojects.get(isubs).documentLinkValue();
				Document sub = application.getDocument(subLink);
				ValueList subTechnologies = new ValueList();
				// Mirrors setValuesThemes: empty subprojects get copies of every parent
				// technology, while filled ones are matched by name, ignoring case, and then
				// purged.
				if (sub.getValue("Technologies").isNull()){
					if (technologies != null){
						for (int i=0; i < countTech; i++){
							Document subTech = new Document(technologyTemplate, application, datast, false, false);
							subTech.autoNumber("Id");
							subTech.set("Project", sub.createDocumentLink());
							subTech.set("Technology", techNames.get(i));
							subTech.set("Percentage", techPerc.get(i));
							subTech.save(true);
							subTechnologies.add(subTech);
						}
						sub.set("Technologies", subTechnologies);
					}
				}
				else {
					subTechnologies = sub.collectionValue("Technologies");
					for (int i=0; i < namesSize; i++){
						boolean inSub = false;
						Iterator itSubTech = subTechnologies.iterator();
						while (itSubTech.hasNext()){
							DocumentLink subTechLink = ((Value) itSubTech.next()).documentLinkValue();
							Document subTech = application.getDocument(subTechLink);
							if (subTech.hasValue("Technology") && !subTech.getValue("Technology").isNull()){
								String subTechName = subTech.stringValue("Technology");
								if (subTechName.equalsIgnoreCase(techNames.get(i).stringValue())){
									subTech.set("Percentage", techPerc.get(i));
									inSub = true;
									subTech.save(true);
								}
							}
						}
						if (!inSub){
							Document subTech = new Document(technologyTemplate, application, datast, false, false);
							subTech.autoNumber("Id");
							subTech.set("Project", sub.createDocumentLink());
							subTech.set("Technology", techNames.get(i).stringValue());
							subTech.set("Percentage", techPerc.get(i));
							subTech.save(true);
							subTechnologies.add(subTech);
						}
					}
				}
				sub.save(true);
				int tecsize = 0;
				if (technologies != null && !technologies.isNull()){
					tecsize = technologies.size();
				}
				// Deletes subproject technologies whose name matches no parent name, but only when
				// the subproject holds more entries than the parent.
				if (subTechnologies.size() > tecsize){
					for (int ico=0; ico < subTechnologies.size(); ico++){	
						DocumentLink subTechLink = subTechnologies.get(ico).documentLinkValue();
						Document subTech = application.getDocument(subTechLink);
						String subTechName = subTech.stringValue("Technology");
						boolean del = true;
						for (int inu=0; inu < namesSize; inu++){
							if (subTechName.equalsIgnoreCase(techNames.get(inu).stringValue())){
								del = false;	
							}
						}
						if (del){
							subTech.delete(ArchiveManagerContainer.DEFAULT);
						}	
					}
					sub.save(true);
				}
				// Recurses into each subproject so the whole tree is updated; an exception stops
				// this branch but not its siblings.
				setValuesTechnologies(application, sub, technologies, techNames, techPerc);
			} catch (AccessException ex) {
				application.log(ex);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AutoNumberException ex) {
				application.log(ex);
			} catch (NumberExceededException ex) {
				application.log(ex);
			} catch (ApplicationException ex) {
				application.log(ex);
			}
		}
	}

	public void projectInvoiceForecast (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document project = view.getDocument ();
		Application application = view.getApplication ();

    	// The forecast period defaults to the project's planned begin and end dates.
    	Document parameterData = new Document (application);
    	parameterData.addValue ("Start", project.getValue ("ProjectBeginDatePlanning"), false);
    	parameterData.addValue ("End", project.getValue ("ProjectEndDatePlanning"), false);
    	parameterData.addValue ("Project", new Value (project.createDocumentLink ()), false);
    	application.show (new InvoiceForecastDialog (application, parameterData));
	}
	
	public void billingPreparation (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document project = view.getDocument ();
		Application application = view.getApplication ();

    	application.show (new BillingPreparationSelect (application, project));
	}
	
	public void setInitialAssetAmount(ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document project = view.getDocument ();
		if(project.hasValue ("InitialAssetAmount")){
			Application application = project.getApplication ();
			Document dialogData = new Document (application);
	    		// The currency comes from the project so the amount field is shown in the
	    		// project's currency.
	    		dialogData.setProperty("CurrencySource", "Project.ProjectCurrency");
			try {
				dialogData.addValue ("InitialAssetAmount", project.get ("InitialAssetAmount"), false);
				dialogData.setProperty("InitialAssetAmount", "SubType", new Value("MONEY"));
				dialogData.addValue("Project", new Value(project.createDocumentLink()), false);
				// The project link travels with the dialog data but is hidden from the user.
				dialogData.setProperty("Project", "Visible", new Value("0"));
			}
			catch (DuplicateValueException e) {
				// Will not reach here
			}

			// Create listener class
			class InitialAssetAmountListener implements ExtendedActionListener {
				private Document project;
				public InitialAssetAmountListener (Document project) {
					this.project = project;
				}

				public void actionPerformed (ActionEvent event) throws Exception {
					View view = (View)event.getSource ();
					Application application = view.getApplication ();
					if (event.getActionCommand ().equals ("OK")) {
						Document dialogData = view.getDocument ();
						Value initialAssetAmount = dialogData.getValue ("InitialAssetAmount");

						// Whatever the dialog holds is written, including a cleared value; the
						// message prints it with two decimals.
						this.project.setValue("InitialAssetAmount", initialAssetAmount);
						this.project.save (true);
						application.close (view);
						application.getCurrentView ().showMessage
							(application.getCaption ("Document", "InitialAssetAmount") + " = "
								+ StringUtils.printPrecision (initialAssetAmount.doubleValue(), 2));
					}
					else {
						application.close (view);
					}
				}
			}
			application.show
				(new SimpleInputDialog
					(application.getCaption ("Document", "InitialAssetAmount"),
						dialogData,
						new InitialAssetAmountListener (project)));
		}
	}
	
	public void performEmployeeTrackingRestriction (ActionEvent event, View view) throws Exception {
		Application application = view.getApplication ();
		Document project = view.getDocument ();
		Document parameters = application.createDocument ("EmployeeChart");
		parameters.setValue ("ChartAction", "EmployeeTrackingRestriction");
		parameters.collectionValue ("Inputdata").add (new Value (project));
		EmployeeTrackingRestriction chart = new EmployeeTrackingRestriction (application);
		ProjectUtils.performChart (chart, parameters, view);
	}
	
	public void resetCostsToBeBilled (ActionEvent event, View view) throws Exception {
		Application application = view.getApplication ();
		view.getDocument ();
		
		String message = application.getCaption
			("Application", "Do you really want to reset all unbilled costs?");
		// The empty second option means answering No triggers no action; Yes calls
		// resetCostsToBeBilledYes.
		String[] options = new String[2];
		options[0] = "actionEvent:ResetCostsToBeBilledYes";
		options[1] = "";
		view.showDialog (new ViewDialog ((byte)4, message, null,
			options,
			ViewDialog.yesNoCaptions (application)));
	}
	public void resetCostsToBeBilledYes (ActionEvent event, View view) throws Exception {
		Document project = view.getDocument ();
		BillingUtils.resetBilledCosts (project);
	}
	
	public void planMilestoneTargetDates (ActionEvent event, View view) throws Exception {
		Application application = view.getApplication ();
		ProjectWorkflowConfig projectWorkflowConfig
 = (ProjectWorkflowConfig)application.getComponentOfType (ProjectWorkflowConfig.class);
 Collection activeStates = projectWorkflowConfig.getActiveStates ();
	    		Document project = view.getDocument ();
	    		if (project != null  &&  !project.getValue ("Active").isNull ()) {	    			
	    		Value active = project.getValue ("Active");
	    		// Only projects whose Active state is one of the configured active workflow states
	    		// get their milestones moved; a null state does nothing at all.
	    		if (activeStates.contains (active)) {
	    		
			MilestoneMatrixUtils.moveMilestones (project);
	    		} else {
	    			view.showError ("Error", "Action is only applicable for active projects");
	    		}
	    }
	}

	public void budgetingOverYears (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();

		application.show (new BudgetingOverYearsStarter (application, document));
	}

	public void createBaseline (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();
		
		Document topProject = document;
		// Baselines belong to the top project, so a subproject goes up to its TopProject before
		// the dialog opens.
		if ( ! document.getValue ("TopProject").isNull ()
				&&  document.getValue ("TopProject") != null )
			topProject = document.load ("TopProject");
		
		new BaselineDialog ( application, topProject );
	}

	public void openBaseline (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();
		
		Document topProject = document;
		if ( ! document.getValue ("TopProject").isNull ()
				&&  document.getValue ("TopProject") != null )
			topProject = document.load ("TopProject");
		
		// Opens the baseline linked from the top project, or tells the user there is none.
		if ( topProject.hasValue ( "CreatedBaseline" )  &&
			 ! topProject.getValue ( "CreatedBaseline" ).isNull() ) {
			DocumentLink baseline = topProject.documentLinkValue ( "CreatedBaseline" );
			application.show ( application.load ( baseline ) ); 
		} else {
			String message = application.getCaption
					("Baseline", "This project has no baseline");
			view.showDialog (new ViewDialog ((byte)0, message, null));
		}
	}

	public void recalculateProjectsDialog ( ActionEvent event, View view ) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();
		
		application.show (new RecalculateProjectsDialog ( application ) );
	}
}
