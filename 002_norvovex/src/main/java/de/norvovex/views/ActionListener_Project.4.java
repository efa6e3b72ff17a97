package de.norvovex.views;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import de.norvovex.charts.Project_DeliverySheet;
import de.norvovex.charts.assessmentCharts.ReportBilledEffortChartStarter;
import de.norvovex.modules.aventis.ProjectCreationTemplateViewStarter;
import de.norvovex.modules.functionPoints.FunctionPointUtils;
import de.norvovex.modules.hoai.HOAIProjectUtils;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.util.AssignEmployeesDialog;
import de.norvovex.pmkernel.util.ProjectManagerChangeUtil;
import de.norvovex.project.Project;
import de.norvovex.project.ProjectHistory;
import de.norvovex.project.printing.MasterData_SKI;
import de.norvovex.project.printing.ProjectEffortSheet;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.AareonReports_View;
import de.norvovex.util.SplitProjectFixedPriceView;
import de.norvovex.views.project.ChangeStateDialog;
import de.norvovex.views.project.ProjectPropertiesDialog;
import de.norvovex.views.project.Stammblatt_IHF;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Listener for project actions 
 */
public class ActionListener_Project extends AbstractFrontendListener {

	/**
	 * change project activity state
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void setActivity(ActionEvent actionEvent, View view) throws Exception {
		// Unlike the other checkNotNew guards, this one tells the user to save first.
		if (!checkNotNew(view)) {
			view.showDialog(new ViewDialog(
					(byte) 1,
					view.getApplication().getCaption("System",
							"Please save the Document before performing Actions with it"),
					null));
			return;
		}
		Application application = view.getApplication();
		application.show(new ChangeStateDialog(view));
	}

    /**
     * confirm change project activity for all subprojects by selection
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void setActivitySubProjectsSelection(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Application application = view.getApplication();
        application.show(new ChangeStateDialog(view, true, null));
    }

    /**
     * change project activity for selected subprojects of the project
     * @param actionEvent
     * @param view
     */
    public void setActivityForSubProjects(ActionEvent actionEvent, View view) {
        if (!checkNotNew(view)) {
            return;
        }
        Application application = view.getApplication();
        Document project = view.getDocument();
        Project projectUtil = new Project(project);
        CollectionDocument subProjects = projectUtil.getSubprojects(true);
        if (subProjects.getDocumentCount() == 0) {
            view.showInfo(Phrase.notFound(Loc.name(2, "SubProject")));
            return;
        }
        // The subprojects are sorted by "Active" so that those with the same state sit together in
        // the list, which makes a uniform selection easier to pick.
        Sorting sort = new Sorting();
        sort.sort("Active", true);
        subProjects.sort(sort.getComparator(application));
        Document projectData = new Document(application);
        try {
            // A DuplicateValueException is swallowed here, so if "Projects" already exists in the
            // fresh document, the collection setup is skipped without a message.
            projectData.addValue("Projects", new Value((byte) 7), false);
            projectData.setProperty("Projects", "Type", "COLLECTION");
            projectData.setProperty("Projects", "ShowListTag", "1");
            projectData.setProperty("Projects", "Caption", "");
            projectData.setValue("Projects", subProjects.getCollection());
        } catch (DuplicateValueException ex) {
        }
        LocalizedString message = Phrase.pleaseSelect(Loc.name(2, "SubProject"));
        // This is a local class so that it keeps the project view that opened the selection; the
        // state dialog must be built on that view, not on the selection dialog that fires the
        // event.
        class SelectionDialogListener implements ExtendedActionListener {
            private View projectView;

            public SelectionDialogListener(View projectView) {
                this.projectView = projectView;
            }

            public void actionPerformed(ActionEvent actionEvent) throws Exception {
                View view = (View)actionEvent.getSource();
                Application application = view.getApplication();
                if (actionEvent.getActionCommand().equals("OK")) {
                    Document dialogData = view.getDocument();
                    ValueList selected = dialogData.collectionValue("Projects").getSelected();
                    // An empty selection leaves the dialog open with an error, so the user can
                    // choose again.
                    if (selected.size() > 0) {
                        String sourceState = null;
                        Document selectedDoc = null;
                        CollectionDocument sourceProjects = new CollectionDocument(application);
                        for (Value value : selected) {
                            selectedDoc = application.load(value.documentLinkValue());
                            sourceProjects.addDocument(selectedDoc);
                            String currentState = selectedDoc.stringValue("Active");
                            // Every selected subproject has to share one "Active" value, because
                            // the dialog opened below gets only a single source state; a mixed
                            // selection is rejected before any dialog opens.
                            if (sourceState != null && !sourceState.equals(currentState)) {
                                view.showError(Loc.error("$0 with the same $1 required", new Object[]{Loc.name(2, "Project"), Loc.name("Active")}));
                                return;
                            }
                            sourceState = currentState;
                        }
                        // When the loop finishes, sourceState holds the shared "Active" value of
                        // the whole selection; it can be null only if the selected projects hold a
                        // null state themselves.
                        ChangeStateDialog changeStateDialog = new ChangeStateDialog(projectView, false, new Value(sourceState));
                        changeStateDialog.setSourceProjects(sourceProjects);
                        application.show(changeStateDialog);
                        // The selection dialog closes only after the state dialog is shown, so the
                        // chosen projects stay in sourceProjects rather than in the closed dialog
                        // document.
                        application.close(view);
                    } else {
                        view.showError(Phrase.pleaseSelect(Loc.name(2, "SubProject")));
                    }
                } else {
                    // Any command other than "OK" only closes the selection dialog and changes
                    // nothing.
                    application.close(view);
                }
            }
        }
        application.show(new SimpleInputDialog(message.toString(application), projectData, new SelectionDialogListener(view)));
    }

    /**
     * Set properties for a project 
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void setProjectProperties(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		// Properties can be managed only for top projects, meaning projects whose "ParentProject"
		// is null.
		if (!document.getValue("ParentProject").isNull()) {
			view.showError("Error", "Project properties can only be managed for top projects");
		} else {
			application.show(new ProjectPropertiesDialog(document).getView());
		}
	}

	/**
	 * print Stammblatt IHF
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printStammblatt_IHF(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Stammblatt_IHF.print(document);
	}

	/**
	 * print MasterdataSKI
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printMasterData_SKI(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		MasterData_SKI.print(document);
	}

	/**
	 * print cost sheet for a project
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printCostSheet(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		MasterData_SKI.printCostSheet(document);
	}

	/**
	 * print effort sheet
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printEffortSheet(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		ProjectEffortSheet.print(document, false);
	}

	/**
	 * create a delivery sheet
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void deliverySheet(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		Project_DeliverySheet.printDeliveryTable(application, document);
	}

	/**
	 * create aareon reports
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void aareonReports(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		new AareonReports_View(application, document);
	}

	/**
     * show the fixed price split view for the project
     * @param actionEvent
     * @param view
	 * @throws Exception
	 */
	public void automaticDistributionPercentage(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        application.show(new SplitProjectFixedPriceView(application, document));
        // The view is redisplayed right after the split view is shown, without waiting for that
        // view to close.
        view.redisplay();
	}

	/**
	 * allow entry of Projectwise resource items
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void makeProjectwiseResourceItem(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		Query q = new Query();
		q.setDocumentType("ResourceItem");
		Sorting sorting = new Sorting();
		sorting.sort("Resource", true);
		q.setSorting(sorting);
		CollectionDocument resourceItems = application.performQuery(q);
		// The resource item list is turned into a generator view: saving is hidden, the name is
		// read-only, and the generate action is bound to "Entries".
		resourceItems.setProperty("ShowSave", new Value("0"));
		resourceItems.setType("ProjectwiseResourceItemGenerator");
		resourceItems.setProperty("Entries", "Action_GenerateProjectwiseResourceItem", new Value("actionEvent:GenerateProjectwiseResourceItem"));
		resourceItems.setValue("Name", document.getDisplayName());
		resourceItems.setProperty("Name", "Enabled", new Value(false));
		resourceItems.setProperty("Entries", "ShowListTag", new Value(false));
		// The current project is stored in the application data under "CurrentProject", so the
		// generate action can tell which project the items belong to.
		application.putData("CurrentProject", new DocumentLink(document));
		BorderView temp = new BorderView(application);
		temp.setDocument(resourceItems);
		temp.install((byte) 0, true, false);
		application.show(temp);
	}

    /**
     * get Projectwise resource items for a project
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void getProjectwiseResourceItems(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		Query query = new Query();
		query.setDocumentType("ProjectwiseResourceItem");
		// Only items whose "Project" link points to this project are listed.
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(document))));
		Sorting sorting = new Sorting();
		sorting.sort("ResourceItem", true);
		query.setSorting(sorting);
		CollectionDocument resourceItems = application.performQuery(query);
		resourceItems.setValue("Name", application.getCaption("Application", "ProjectwiseResourceItems for") + " " + document);
		application.show(resourceItems);
	}

    /**
     * store a project history record
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void saveProjectHistory(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		ProjectHistory.saveProjectHistory(document);
	}

    /**
     * show all project history records
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void showProjectHistory(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		CollectionDocument entries = new CollectionDocument(application, application.getCaption("Application", "Project history entries"), false);
		Query query = new Query();
		query.setDocumentType("ProjectHistory");
		// Access control is turned off for this query, so all history records of the project are
		// listed whatever the rights on each record.
		query.setAccessControl(false);
		query.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
		Sorting sorting = new Sorting();
		sorting.sort("Id", true);
		query.setSorting(sorting);
		CollectionDocument result = application.performQuery(query);
		entries.add(result, false, (byte) 1);
		application.show(entries);
	}

	/**
	 * duplicate a project
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void duplicateProject(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		new Project(document).duplicateProject(view);
	}

	/**
	 * extend project structure
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void extendStructure(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Application application = view.getApplication();
		DocumentLink parent = view.getDocument().createDocumentLink();
		application.show(new ProjectCreationTemplateViewStarter(application, parent));
	}

    /**
     * sum the service percentages of all processes into the project and recalculate the fee budget
     * @param actionEvent
     * @param view
	 * @throws Exception
     */
	public void setPercentScopeofservice(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		// The "PercentLP" values of all processes are summed into "Category4". With processes at
		// 30.0 and 12.5, it becomes 42.5; with no processes, it is set to 0.
		double proportionService = 0.00;
		Application application = view.getApplication();
		Document project = view.getDocument();
		if (J.notNull(project.getValue("Processes"))) {
			ValueList processesList = project.collectionValue("Processes");
			for (Value processesValue : processesList) {
				Document process = application.load(processesValue.documentLinkValue());
				proportionService += process.doubleValue("PercentLP");
			}
		}
		project.setValue("Category4", proportionService);
		// The fee budget is recalculated after "Category4" is set, so it uses the new sum.
		HOAIProjectUtils.feeBudgetCalculation(application, project, true);
	}

    /**
     * Restrict/unrestrict the rights of the project document
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void toggleRestrictedRights(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Value propertyValue = project.getProperty("ExtraAccessInfo");
        if (J.notNull(propertyValue)) {
            String extraAccessField = propertyValue.stringValue();
            // The method does nothing unless the project has both "RightsRestricted" and the field
            // named by the "ExtraAccessInfo" property.
            if (project.hasValue("RightsRestricted") && project.hasValue(extraAccessField)) {
                // Document actions are switched off while the two rights fields are written and
                // saved, and switched on again only at the end; an exception thrown in between
                // leaves them off.
                project.getDatastore().activateActions(false);
                if (project.booleanValue("RightsRestricted")) {
                    project.setValue("RightsRestricted", false);
                    project.setValue(extraAccessField, new Value((byte) 0));
                } else {
                    project.setValue("RightsRestricted", true);
                    project.setValue(extraAccessField, "GENERAL=0");
                }
                project.save(true);
                // rightsChanged runs after the save, so the new access setting is the one that is
                // stored.
                project.rightsChanged();
                // After rights are restricted, the view is closed, because its current user may no
                // longer have access to the project; lifting the restriction keeps the view open.
                if (project.booleanValue("RightsRestricted")) {
                    view.close();
                }
                project.getDatastore().activateActions(true);
            }
        }
    }

    /**
     * store project state records
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void createProjectStates(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        DocumentEntityFactory factory = new DocumentEntityFactory(application.getDatastore("Default"));
        de.norvovex.pmkernel.Project projectEntity = (de.norvovex.pmkernel.Project)DocumentEntityFactory.create(document);
        projectEntity.calculateAndAddProjectStates(factory, TimeTrackingCache.NO_CACHE);
    }

    /**
     * reload project document from database
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void forceReload(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        // A datastore failure during reload is logged and not shown to the user; the view is still
        // redisplayed.
        try {
            document.reload();
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        view.redisplay();
    }

    /**
     * refresh link captions and descriptions of all jobs of the project
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void refreshJobCaptions(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        Project projectUtil = new Project(document);
        CollectionDocument allJobs = projectUtil.getJobs(false, false);
        // Actions are switched off for the batch of job saves and switched on again before the
        // project is reloaded, so the reload sees the saved job data.
        document.getDatastore().activateActions(false);
        String projectDescription = "";
        if (!document.getValue("Description").isNull()) {
            projectDescription = document.stringValue("Description");
        }
        for (int i = 0; i < allJobs.getDocumentCount(); i++) {
            Document jobDoc = allJobs.getDocument(i);
            // Each link is first set to a null link and then set back without its caption, which
            // forces the stored value to change so the caption is built again on save.
            Value nullLink = new Value((byte) 8);
            for (int j = 0; j < jobDoc.size(); j++) {
                // Only non-key fields of link type (8) that hold a value are refreshed; key fields
                // are never touched.
                if (!jobDoc.isKey(j) && (jobDoc.getType(j) == 8) && !jobDoc.getValue(j).isNull()) {
                    DocumentLink link = jobDoc.documentLinkValue(j);
                    link.setCaption(null);
                    jobDoc.setValue(j, nullLink);
                    jobDoc.setValue(j, link);
                }
            }
            jobDoc.autoNumber("Number");
            jobDoc.autoNumber("ProcessNumber");
            // A job description is rewritten only when both the job and the project have one. Text
            // from the first "(" on is kept: "Old name (phase 2)" with project "New" becomes "New
            // (phase 2)", and "Old name" becomes "New".
            if (!jobDoc.getValue("Description").isNull() && !projectDescription.equals("")) {
                String jobDescription = jobDoc.stringValue("Description");
                int bracketIndex = jobDescription.indexOf("(");
                if (bracketIndex < 0) {
                    jobDescription = projectDescription;
                } else {
                    String rest = jobDescription.substring(bracketIndex);
                    jobDescription = projectDescription + " " + rest;
                }
                jobDoc.setValue("Description", jobDescription);
            }
            jobDoc.save(true);
        }
        document.getDatastore().activateActions(true);
        // A failed reload is only logged; the view is redisplayed with the document as it is held
        // in memory.
        try {
            document.reload();
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        view.redisplay();
    }

    /**
     * edit SAP order numbers
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void edit_SAPOrderNumbers(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		if (document.hasValue("SAP_OrderNo0010")) {
			// This second check is for state 0, meaning unsaved, and it applies only when the
			// project has the SAP order fields; projects without them get no dialog at all.
			if (document.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"),
						null));
				return;
			}
			View editView = application.getViewManager().createView();
			editView.setCaption(application.getCaption("Application", "Alter SAP_Ordernumber"));
			Document editViewDocument = editView.getDocument(true);
			// The edit document holds a link back to the project, so the OK handler can load the
			// project without capturing this method's variables.
			editViewDocument.addValue("Document", new Value(new DocumentLink(document)), false);
			editViewDocument.addValue("SAP_OrderNumber10", new Value(document.getValue("SAP_OrderNo0010")), false);
			editViewDocument.addValue("SAP_OrderNumber50", new Value(document.getValue("SAP_OrderNo0050")), false);
			int row = 0;
			ViewComponent component = editView.createViewComponent(
					(byte) 1, "label", 0, row, 1, 1);
			((LabelComponent) component).setCaption(
					application.getCaption("Please alter field") + "   ");
			
			// SAP_OrderNo0010 (SAP_OrderNumber10)
			row++;
			editView.addLabel(
					new Geometry(1, 1, 0, row), 
					application.getCaption("Document", "SAP_OrderNo0010"));
			component = editView.createViewComponent(
					(byte) 3, "SAP_OrderNumber10", 1, row, 1, 1);
			
			// SAP_OrderNo0050 (SAP_OrderNumber50)
			row++;
			editView.addLabel(
					new Geometry(1, 1, 0, row), 
					application.getCaption("Document", "SAP_OrderNo0050"));
			component = editView.createViewComponent(
					(byte) 3, "SAP_OrderNumber50", 1, row, 1, 1);

			// OK Button
			row += 2;
			component = editView.createViewComponent(
					(byte) 2, "Button_OK", 1, row, 1, 1);
			((LabelComponent) component).setCaption(application.getCaption("OK"));
			((ButtonComponent) component).setOnAction("actionEvent:OK");

			// create Action Listener
			editView.setActionListener(new ExtendedActionListener() {
				public void actionPerformed(ActionEvent e) throws Exception {
					String actionCommand = e.getActionCommand();
					View view = (View) e.getSource();
					Application application = view.getApplication();

					if (actionCommand.equals("OK")) {
						Document editViewDocument = view.getDocument();
						Document project = editViewDocument.documentLinkValue("Document").checkDocument();
						project.setValue("SAP_OrderNo0010", editViewDocument.stringValue("SAP_OrderNumber10"));
						project.setValue("SAP_OrderNo0050", editViewDocument.stringValue("SAP_OrderNumber50"));
						
						// The new numbers are written first and then checked; the project is saved
						// only when validation produces no log entries, and otherwise the log is
						// shown and the dialog stays open.
						application.performDocumentAction(project, "actionEvent:ValidityChecking");
						project.validate();
						DocumentValidity validity = project.getValidity();
						MemoryLog currentLog = new SimpleMemoryLog(application);
						if (validity != null && validity.getValidity() != 0) {
							currentLog.logAll(validity.createLog(project));
						}
						if (currentLog != null && currentLog.size() > 0) {
							view.showLog(currentLog, false);
						} else {
							project.save(true);
							application.close(view);
						}
					}
				}
			});
			application.show(editView);
		}
	}

	/**
	 * show report for billed effort
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void billedEffort(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		new ReportBilledEffortChartStarter(document);
	}

	/**
	 * set actual cost for project 
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void setActualCosts(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
		// Actions stay off while setActualCosts fills projectParentMap and while each affected
		// project and then this project is saved; they are switched on again only after every save
		// succeeds.
		document.getDatastore().activateActions(false);
        Map projectParentMap = new HashMap();
        Project projectUtil = new Project(document);
        projectUtil.setActualCosts(document, projectile, projectParentMap);
        // The keys of projectParentMap are links to the other projects that setActualCosts
        // changed; each is saved here before the project itself.
        Iterator iterator = projectParentMap.keySet().iterator();
        while (iterator.hasNext()) {
        	DocumentLink projectLink = (DocumentLink)iterator.next();
        	Document subDoc = projectLink.checkDocument();
        	subDoc.save(true);
        }
		document.save(true);
		document.getDatastore().activateActions(true);
		view.redisplay();
	}

	/**
	 * show function points chart
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void calculateFunctionPoints(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		FunctionPointUtils.showFunctionPointsChart(document);
	}

    /**
     * change project manager
     * @param actionEvent
     * @param view
	 * @throws Exception
     */
	public void changeProjectManager(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
        Document project = view.getDocument();
        Value validateBeforeManagerChange = project.getProperty("ValidateBeforeManagerChange");
        // Validation before a manager change runs only when the property is present, not null, and
        // true.
        if (validateBeforeManagerChange != null && !validateBeforeManagerChange.isNull() && validateBeforeManagerChange.booleanValue()) {
            DocumentValidator validator = new DocumentValidator();
            DocumentValidity validity = validator.validate(project);
            // A validity of 2 blocks the change; lower validity values still let the manager
            // change go ahead.
            if (validity != null && validity.getValidity() == 2) {
                view.showDialog(new ViewDialog((byte) 1, view.getApplication().getCaption("System","Please fill first all mandatory fields in project"), null));
                // The validity is passed to the view so the missing mandatory fields are marked
                // there.
                view.setViewValidity(validity);
                return;
            }
        }
        Application application = view.getApplication();
        application.show(new ProjectManagerChangeUtil(project));
	}

    /**
     * Create development report
     * @param actionEvent
     * @param view
     * @throws Exception
     */
    public void createDevelopmentReport(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Application application = view.getApplication();
        DocumentTemplate temp = application.getTemplate("DevelopementReport");
        // The report is created only when its template exists; otherwise the action does nothing.
        // Any creation error is logged and not shown to the user.
        if (temp != null) {
            try {
                Document devRep = application.create("DevelopementReport");
				devRep.setValue("Project", new Value(view.getDocument().createDocumentLink()));
				application.show(devRep);
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}

    /**
     * show dialog to assign employees to the processes of the project
     * @param actionEvent
     * @param view
     * @throws Exception
     */
    public void assignEmployeesToProcesses(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document project = view.getDocument();
        Application application = view.getApplication();
        application.show(new AssignEmployeesDialog(project));
    }

    /**
     * execute job delta with job details
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void executeJobDelta(ActionEvent actionEvent, View view) throws Exception {
		executeJobDeltaImpl(actionEvent, view, true);
	}

    /**
     * execute job delta without job details
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void executeJobDeltaProcess(ActionEvent actionEvent, View view) throws Exception {
        executeJobDeltaImpl(actionEvent, view, false);
    }

}
