/*
 * Builds a hierarchical product report in which every module tree becomes a flat list of rows of
 * the session document type DependingProductChart. `evaluate` takes root modules from the chart
 * filter, or from a query when the filter supplies none. It flattens them through
 * `fillReportDocuments` and the recursive `showModules`, then renders the rows with the report
 * engine into the downloadable charts directory. Each module row is followed by its version rows,
 * its ticket rows and then, depth-first, its submodules. The constructor must run first: it reads
 * the folder paths, registers the session template that `showModules` instantiates and looks up
 * the Flyer module that supplies attachment names.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.Path;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class Report_ProductChart extends AbstractReportBasedChart {
	/**
	 * Document type name of the generated rows; the methods below spell the same name as a
	 * literal.
	 */
	private static final String chartDocumentType = "DependingProductChart";

	/**
	 * Flyer folder holding module attachments, read in the constructor from the FlyerFolder
	 * property of the ModuleHead template and passed to getFileNames for module rows.
	 */
	private Path folderPathModule;

	/**
	 * Same as above for version rows, taken from the ModuleVersion template.
	 */
	private Path folderPathVersion;

	/**
	 * Same as above for ticket rows, taken from the Ticket template.
	 */
	private Path folderPathTicket;

	/**
	 * Module used to list attached files; while it is null, getFileNames returns an empty string
	 * for every row.
	 */
	private Flyer flyer;

	/**
	 * Creates a new instance.
	 */
	public Report_ProductChart() {
		// Leaves the folder paths and flyer unset, so getFileNames yields empty names until the
		// other constructor has run.
		super();
	}

	/**
	 * Creates a new instance.
	 */
	public Report_ProductChart(Application application) {
		super(application, "Report_ProductChart");

		this.folderPathModule = new Path(
				application.getTemplate("ModuleHead").getProperty(
						"FlyerFolder").stringValue());
		this.folderPathVersion = new Path(
				application.getTemplate("ModuleVersion").getProperty(
						"FlyerFolder").stringValue());
		this.folderPathTicket = new Path(
				application.getTemplate("Ticket").getProperty("FlyerFolder").stringValue());

		// Registers the row type as a session template so that
		// application.create("DependingProductChart") in showModules can build rows.
		createSessionTemplates(application);
		flyer = (Flyer) application.getModule("Flyer");
	}

	/**
	 * Returns false only when no rows were produced; a report that fails while being built still
	 * returns true, with the failure recorded in result as invalid plus a message.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProjectStructureChartFilter(application),
				application.fullname("./config/charts/Empty.xml"));

		Map<String, CollectionDocument> inputData = filter
				.getSourceData(parameters);

		// When the filter returns no ModuleHead collection, every ModuleHead document is queried.
		// Only modules without a parent are kept, since each of them is expanded including its
		// submodules.
		CollectionDocument modules = inputData.get("ModuleHead");
		if (modules == null) {
			Application app = application;
			Query q = new Query();
			q.setDocumentType("ModuleHead");
			CollectionDocument allModules = app.performQuery(q);
			modules = new CollectionDocumentImpl(application);
			for (int i = 0; i < allModules.getDocumentCount(); i++) {
				Document module = allModules.getDocument(i);
				if (module.documentLinkValue("Parent") == null)
					modules.addDocument(module);
			}
		}
		// Produces the rows in depth-first order: module, its versions, its tickets, then its
		// submodules.
		CollectionDocument reportData = fillReportDocuments(modules);

		ReportDefinition reportDefinition = getReportDefinition(
				getTemplateName(), parameters);
		// Totals are switched off for this report.
		reportDefinition.setShowTotals(ShowSums.NONE);

		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);

			// Rows are created from the session template, so they normally carry one; otherwise a
			// chart template is derived from the first row and used for the whole report.
			DocumentTemplate template = line.getTemplate();

			if (template == null)
				template = createChartTemplate(line);

			reportDefinition.setTemplate(template);

			// Sorting depends on the request parameters; without reordering, rows keep the
			// hierarchical order built by showModules.
			sort(parameters, reportData);

			byte format = Report.outputFormat(parameters.stringValue("Display"));

			String[] fileNames = application.getDownloadableDirectories(
					"./charts", "$charts", true);
			// Only the first downloadable directory is used as the output location.
			String outputDirectory = fileNames[0];
			String urlBase = null;

			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application)
						.getServletURL();
			} else {
				// The string concatenation turns a missing property into the text "null" instead
				// of a null reference.
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}

			try {
				Report report = Report.createReport(reportDefinition,
						reportData, format, urlBase, parameters);

				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application,
						parameterInfo);

				// The existing footer is flushed after the default parameter info, so the new
				// footer shows the parameter info followed by the original footer content.
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null)
					reportFooter.evaluate(null).flush(parameterInfo);
				report.setReportFooter(parameterInfo);

				result.addFiles(report.generate(outputDirectory));
			} catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			} catch (BaseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex
						.getMessage()));
			}

			return true;
		} else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System",
					"No data found"));

			return false;
		}
	}

	/**
	 * Walks every root module, starting each at level 0 with a link to itself, and collects all
	 * rows into one new collection.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument modules) {
		int moduleLevel = 0;
		CollectionDocument result = new CollectionDocumentImpl(
				application);

		for (int moduleIndex = 0; moduleIndex < modules.getDocumentCount(); moduleIndex++) {
			Document moduleDoc = modules.getDocument(moduleIndex);
			String selectedModule = "";
			DocumentLink moduleLink = new DocumentLink(moduleDoc);

			showModules(moduleDoc, result, moduleLevel, selectedModule,
					moduleLink);
		}

		return result;
	}

	/**
	 * Appends one row for moduleDoc and then recurses into its submodules; result is the shared
	 * accumulator, and row order is the order of these appends.
	 */
	public void showModules(Document moduleDoc, CollectionDocument result,
			int moduleLevel, String selectedModule, DocumentLink moduleLink) {
		// Two spaces per level, e.g. level 2 gives four leading spaces before the name.
		String indent = StringUtils.repeat("  ", moduleLevel);

		String moduleName = moduleDoc.stringValue("Name");
		int moduleVersion = 0;

		// A module without CurrentVersionNumber gets 0 in both VersionNumber and VersionNode.
		if (!moduleDoc.getValue("CurrentVersionNumber").isNull())
			moduleVersion = moduleDoc.intValue("CurrentVersionNumber");

		Document moduleLine = application.create("DependingProductChart");
		// Only root rows fill ModuleName; deeper rows carry just the indented SubModuleName.
		if (moduleLevel == 0) {
			moduleLine.setValue("ModuleName", new Value(moduleName));
			moduleLine.setValue("SubModuleName", new Value(moduleName));
		} else {
			moduleLine
					.setValue("SubModuleName", new Value(indent + moduleName));
		}
		moduleLine.setValue("ModuleLevel", new Value(moduleLevel));

		if (!moduleDoc.getValue("Description").isNull())
			moduleLine
					.setValue("Description", moduleDoc.getValue("Description"));

		moduleLine.setValue("ModuleLinkName", new Value(moduleLink));
		moduleLine.setValue("Type", new Value("K"));
		moduleLine.setValue("VersionNumber", new Value(moduleVersion));

		moduleLine.setValue("VersionNode", new Value(moduleVersion));
		moduleLine.setValue("OriginalName", new Value(getFileNames(
				this.folderPathModule, moduleDoc)));
		result.addDocument(moduleLine);

		ValueList moduleVersions = moduleDoc.collectionValue("Versions");

		// A version that cannot be read because of access rights or missing data is passed to
		// handleException and skipped, and the loop continues with the next one.
		for (int versionsIndex = 0; versionsIndex < moduleVersions.size(); versionsIndex++) {
			Document moduleVersionsDoc = null;
			DocumentLink moduleVersionsLink = moduleVersions
					.get(versionsIndex).documentLinkValue();

			try {
				// Version and ticket rows are indented one level deeper than their module, e.g. a
				// root module's versions get two spaces.
				String versionIndent = StringUtils.repeat("  ",
						moduleLevel + 1);

				moduleVersionsDoc = application.getDocument(
						moduleVersionsLink);

				Document versionLine = application.create(
						"DependingProductChart");
				versionLine.setValue("SubModuleName", new Value(versionIndent
						+ moduleVersionsDoc.stringValue("Id")));

				if (!moduleVersionsDoc.getValue("Description").isNull())
					versionLine.setValue("Description", moduleVersionsDoc
							.getValue("Description"));

				versionLine.setValue("ModuleLinkName", new Value(
						moduleVersionsLink));
				versionLine.setValue("Type", new Value("V"));

				// The version description is also copied into VersionName.
				if (!moduleVersionsDoc.getValue("Description").isNull())
					versionLine.setValue("VersionName", moduleVersionsDoc
							.getValue("Description"));
				versionLine.setValue("VersionNumber", moduleVersionsDoc
						.getValue("VersionNumber"));

				if (!moduleVersionsDoc.getValue("VersionState").isNull())
					versionLine.setValue("VersionState", moduleVersionsDoc
							.getValue("VersionState"));

				if (!moduleVersionsDoc.getValue("ReleaseIndex").isNull())
					versionLine.setValue("Release", moduleVersionsDoc
							.getValue("ReleaseIndex"));

				if (!moduleVersionsDoc.getValue("Patch").isNull())
					versionLine.setValue("Patch", moduleVersionsDoc
							.getValue("Patch"));

				if (!moduleVersionsDoc.getValue("Rules").isNull())
					versionLine.setValue("ConfigSelection", moduleVersionsDoc
							.getValue("Rules"));

				// ValidFrom and VersionNumber are copied without a null check, unlike the optional
				// fields around them.
				versionLine.setValue("ValidFrom", moduleVersionsDoc
						.getValue("ValidFrom"));

				if (!moduleVersionsDoc.getValue("ValidTo").isNull())
					versionLine.setValue("ValidTill", moduleVersionsDoc
							.getValue("ValidTo"));

				versionLine.setValue("OriginalName", new Value(getFileNames(
						this.folderPathVersion, moduleVersionsDoc)));
				result.addDocument(versionLine);
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
		}

		ValueList tickets = moduleDoc.collectionValue("Tickets");

		// Tickets are handled like versions; one that fails to load is skipped after
		// handleException.
		for (int ticketsIndex = 0; ticketsIndex < tickets.size(); ticketsIndex++) {
			Document ticketsDoc = null;
			DocumentLink ticketsLink = tickets.get(ticketsIndex)
					.documentLinkValue();

			try {
				String ticketIndent = StringUtils
						.repeat("  ", moduleLevel + 1);

				ticketsDoc = application.getDocument(ticketsLink);

				Document ticketLine = application.create(
						"DependingProductChart");
				ticketLine.setValue("SubModuleName", new Value(ticketIndent
						+ ticketsDoc.stringValue("NameLong")));

				if (!ticketsDoc.getValue("Description").isNull())
					ticketLine.setValue("Description", ticketsDoc
							.getValue("Description"));

				ticketLine.setValue("ModuleLinkName", new Value(ticketsLink));
				ticketLine.setValue("Type", new Value("T"));

				// The ticket's long name also fills VersionName, and its Type field goes into
				// VersionCategory; the row's own Type stays "T".
				ticketLine.setValue("VersionName", ticketsDoc
						.getValue("NameLong"));

				ticketLine.setValue("VersionCategory", ticketsDoc
						.getValue("Type"));

				if (!ticketsDoc.getValue("ScheduledFrom").isNull())
					ticketLine.setValue("OrderFrom", ticketsDoc
							.getValue("ScheduledFrom"));

				if (!ticketsDoc.getValue("ScheduledTo").isNull())
					ticketLine.setValue("OrderTill", ticketsDoc
							.getValue("ScheduledTo"));

				ticketLine.setValue("OriginalName", new Value(getFileNames(
						this.folderPathTicket, ticketsDoc)));

				result.addDocument(ticketLine);

			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
		}

		// Submodule links are copied into a fresh list before the loop.
		ValueList subModules = new ValueListImpl(application);

		if (((moduleDoc.collectionValue("SubModules")).size()) > 0)
			subModules.add(moduleDoc.collectionValue("SubModules"), false);

		for (int subModulesIndex = 0; subModulesIndex < subModules.size(); subModulesIndex++) {
			Document subModulesDoc = null;
			DocumentLink subModulesLink = subModules.get(
					subModulesIndex).documentLinkValue();

			DocumentLink parentModuleLink = null;

			try {
				subModulesDoc = application.getDocument(subModulesLink);

				parentModuleLink = subModulesDoc.documentLinkValue("Parent");

				Document currentModule = null;
				String currentName = "";
				// The level is recomputed from the parent chain instead of taken from the caller,
				// e.g. a child of a root module walks one parent and gets level 1, and its child
				// gets level 2.
				moduleLevel = 0;

				// level = number of parents up to the root or the selected module
				while (parentModuleLink != null) {
					moduleLevel++;
					currentModule = application.getDocument(
							parentModuleLink);

					currentName = currentModule.stringValue("Name");

					parentModuleLink = currentModule
							.documentLinkValue("Parent");

					// Walking stops early once a parent's name equals selectedModule, so levels
					// count only up to that module.
					if (currentName.equals(selectedModule))
						parentModuleLink = null;
				}
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}

			// If loading the submodule or one of its parents failed, any level counted so far is
			// kept; only a submodule that itself could not be loaded is skipped. The recursion
			// puts its rows right after the parent's tickets.
			if (subModulesDoc != null)
				showModules(subModulesDoc, result, moduleLevel, selectedModule,
						subModulesLink);
		}
	}

	@Override
	public void registerChart() {
		// Registered under the chart name "ProductChart".
		ChartRegistry.registerChart("ProductChart",
				"Report_ProductChart", getClass());
	}

	public byte getType() {
		return 2;
	}

	public String getTemplateName() {
		return "DependingProductChart";
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];

		// The single sample is the session row template.
		samples[0] = application.getTemplate("DependingProductChart");

		return samples;
	}

	/**
	 * Joins the attached file names of the document's folder with newlines, e.g. files a.pdf and
	 * b.txt give "a.pdf\nb.txt". The result is empty when there is no flyer, folder or file, and
	 * when a BaseException occurs, which is logged.
	 */
	private String getFileNames(Path path, Document document) {
		StringBuffer fileNames = new StringBuffer();

		if (this.flyer != null) {
			try {
				Folder folder = this.flyer.getFolder(path, document, false);
				File[] files = null;

				if (folder != null)
					files = folder.getFiles();
				for (int f = 0; files != null && f < files.length; f++) {
					if (f > 0)
						fileNames.append("\n");
					fileNames.append(files[f].getName());
				}
			} catch (BaseException ex) {
				application.log(ex);
			}
		}

		return fileNames.toString();
	}
	
	@Override
	public boolean isDesigneableReport() {
		return true;
	}
	
	@Override
	public void createSessionTemplates( Application application ) {
		// The template is defined only when absent, so later instances reuse the existing
		// definition.
		if( application.getTemplate( "DependingProductChart" ) == null ) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put( "DocumentType=DependingProductChart" );
				dh.put( "FieldName=ModuleName IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=ModuleLevel IsKey=0 Type=FLOAT Descriptive=0" );
				dh.put( "FieldName=SubModuleName IsKey=0 Type=STRING Descriptive=0" );
			    dh.put( "FieldName=ModuleLinkName IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
				dh.put( "FieldName=Type IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=ModuleVariant IsKey=0 Type=FLOAT Descriptive=0" );
				dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=VersionNode IsKey=0 Type=FLOAT Descriptive=0" );
				dh.put( "FieldName=VersionName IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=VersionCategory IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=VersionNumber IsKey=0 Type=FLOAT Descriptive=0" );
				dh.put( "FieldName=OriginalName IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=VersionState IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Release IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Patch IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=ConfigSelection IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=ValidFrom IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=ValidTill IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=OrderFrom IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=OrderTill IsKey=0 Type=DATE Descriptive=0" );
				// Each field definition above becomes a field of the template; ModuleLevel and the
				// version numbers are FLOAT, and the validity and schedule fields are DATE.
				Document template = dh.getDocument( application );
				
				// The chart form of the template is added as a session template under "Default".
				Templates.addSessionTemplate( 
						application, "Default", createChartTemplate( template ) );
				
			} catch( DuplicateValueException ex ) {
				application.log( ex );
			}
		}
	}	

	/**
	 * No global templates are created; the row type exists only as the session template.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}
