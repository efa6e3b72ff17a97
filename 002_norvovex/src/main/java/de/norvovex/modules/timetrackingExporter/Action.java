package de.norvovex.modules.timetrackingExporter;

/*
 * actions to be performed on time tracking if changed 
 * */
public enum Action {
	/**
	 * The constant names are written into the ExportAction field as text, so renaming one changes
	 * the stored value.
	 */
	insert, 
	update,
	delete
}
