package de.norvovex.projectile.templates;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Creates the sample document templates of a report: one per document type the report shows;
 * entries may be null.
 */
public interface ProjectileTemplateFactory {

	/**
	 * Each call builds a new array with one slot per document type of the report, in the report's
	 * order; check every slot for null before use.
	 */
	public DocumentTemplate[] createReportSamples();

	/**
	 * Creates the templates of the report's documents for one application (session).
	 */
	public void createSessionTemplates( Application application );

	/**
	 * Creates the templates of the report's documents that all applications share.
	 */
	public void createGlobalTemplates();

}
