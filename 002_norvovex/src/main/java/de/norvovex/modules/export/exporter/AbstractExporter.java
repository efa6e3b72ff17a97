package de.norvovex.modules.export.exporter;

import de.norvovex.modules.export.ExportConfig;

/**
 * Base for exporters that holds one non-null ExportConfig; the constructor rejects null and the
 * setter ignores null, so getExportConfig never returns null.
 */
public abstract class AbstractExporter implements Exporter {
	
	private ExportConfig exportConfig;

	
	public AbstractExporter(ExportConfig exportConfig) {
		if (exportConfig == null) {
			throw new IllegalArgumentException("null arguments");
		}
		setExportConfig(exportConfig);
	}

	
	/**
     * Sets the exportConfig property
     *
     * @param exportConfig the exportConfig to be set.
     */
    public void setExportConfig(ExportConfig exportConfig) {
    	// A null argument is silently ignored and the previous config is kept.
    	if (exportConfig != null) {
            this.exportConfig = exportConfig;
    	}
    }

    /**
     * Gets the exportConfig property
     *
     * @return Returns the exportConfig.
     */
    public ExportConfig getExportConfig() {
        return exportConfig;
    }

	
}
