/*
 * Renders one invoice proposal file per top project from an OpenOffice template and attaches each
 * file to the chart result. It fails early, with an error message, when the OpenOffice interface
 * is disabled in the printing settings. The input project links are grouped by each project's
 * TopProject link. For each group, a script fills a fresh TemplateReplacer from a context holding
 * the group. TemplateProcessor then merges that replacer into the template and writes a file into
 * the invoice path in the configured output format.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InvoiceProposalForm extends AbstractProjectileChart {

	private static final String chartDocumentType = "InvoiceProposalForm";

	public InvoiceProposalForm() {
	}

	public InvoiceProposalForm(Application application) {
		super(application, chartDocumentType);
	}

	public boolean evaluate(Document parameters, ChartResult result) {
		Projectile projectile = application
				.getComponentOfType(Projectile.class);

		PrintingSettings settings = projectile
				.getPrintingSettings();

		// When OpenOffice is off, the result is marked invalid and no file is produced.
		if (!settings.getEnableOpenOffice()) {
			result.setValid(false);
			result.setErrorMessage(Phrase.mustBeEnabled(Loc
					.name("OpenOffice interface")));
			return false;
		}

		OOFilters.Format outputFormat = settings.getOutputFormat();
		String ooTemplateName = "InvoiceProposalForm.odt";

		File openOfficeTemplate = new File(Fullname.fullname(settings
				.getOOTemplateDir()
				+ "/" + ooTemplateName));
		ValueList projects = parameters.collectionValue("Inputdata");

		DocumentLink projectLink;
		Document project = null;
		Map<DocumentLink, Set<DocumentLink>> topProjectMap = new HashMap();
		DocumentLink topProjectLink;
		// A project that cannot be loaded is logged and skipped, so it belongs to no group.
		for (Value value : projects) {
			projectLink = value.documentLinkValue();

			project = null;
			try {
				project = application.load(projectLink);
			} catch (DataNotFoundException e) {
				application.log(e);
			}
			if (project != null) {
				// collect all Projects by their TopProject
				topProjectLink = project.documentLinkValue("TopProject");
				// Each value is a Set, so a project link given twice in the input appears once in
				// its group.
				if (topProjectMap.containsKey(topProjectLink)) {
					topProjectMap.get(topProjectLink).add(projectLink);
				} else {
					Set<DocumentLink> set = new HashSet<DocumentLink>();
					set.add(projectLink);
					topProjectMap.put(topProjectLink, set);
				}
			}
		}

		for (DocumentLink topLink : topProjectMap.keySet()) {

			// A new replacer is built for each top project, so filled values do not carry over
			// from one file to the next.
			TemplateReplacer templateReplacer = new TemplateReplacer(parameters);
			Document topProject = null;
			try {
				// If the top project itself cannot be loaded, its whole group is skipped and no
				// file is made for it.
				topProject = application.load(topLink);
			} catch (DataNotFoundException e) {
				application.log(e);
				continue;
			}

			ContextParameters context = new ContextParameters(parameters);
			context.put("Replacer", templateReplacer);
			context.put("Projects", topProjectMap.get(topLink));
			context.put("TopProject", topLink);

			// The script must run before the template is processed, because it is what fills the
			// Replacer from the Projects and TopProject entries in the context.
			PrintOutUtils.replaceFromScript(new Value(
					"bshclass:Action_src_InvoiceProposalForm.java"), context);

			OOConnectionPool connectionPool = application
					.getComponentOfType(OOConnectionPool.class);

			// The file name is the localized "InvoiceProposalForm" caption, an underscore, and the
			// top project's Number, cleaned and with spaces turned into underscores.
			String fileIdent = topProject.stringValue("Number");
			fileIdent = FileUtils.cleanFileName(fileIdent);
			fileIdent = StringUtils.replace(fileIdent, " ", "_");
			EasyFile printFile = new EasyFile(new File(projectile
					.getInvoicePath()), Loc.name(
					"InvoiceProposalForm").toString(application) + "_"
					+ fileIdent, OOFilters.getExtension(outputFormat));

			printFile.setDir(new File(projectile.getInvoicePath()));

			TemplateProcessor ooTemplate = new TemplateProcessor();
			// Only successful renders are added to the result. A failed render adds nothing, and
			// evaluate still returns true.
			if (ooTemplate.replace(application, connectionPool,
					templateReplacer, openOfficeTemplate, printFile,
					outputFormat)) {
				result.addFile(printFile.getFile(), true);
			}
		}
		return true;
	}

	@Override
	public void registerChart() {
		ChartRegistry
				.registerChart("ProjectChart",
						"PerformInvoiceProposalForm", getClass());
	}

	public byte getType() {
		return 3;
	}

	public boolean isDesigneableReport() {
		return false;
	}

}
