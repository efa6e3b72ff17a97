package de.norvovex.modules.export;

/**
 * The event, append, format and action code groups overlap numerically, so a value is only
 * meaningful with its group.
 */
public interface ExportConstants
{

	/*************************/
	/* EXPORT APPEND OPTIONS */
	/*************************/

	/**
	 * No append - export into a new file.
	 */
	public static final byte APPEND_NO = 1;

	/**
	 * Append to the file.
	 */
	public static final byte APPEND_YES = 2;

	/**
	 * Don't use a common next file. allways write header.
	 */
	public static final byte APPEND_BATCH = 3;


	//////////////////////
	// EXPORT FORMATS   //
	//////////////////////

	/**
	 * Export CSV.
	 */
	public static final byte FORMAT_CSV	= 1;

	/**
	 * Export Excel.
	 */
	public static final byte FORMAT_XLS	= 2;

	/**
	 * Export XML.
	 */
	public static final byte FORMAT_XML	= 3;

	/**
	 * Export to datastore.
	 */
	public static final byte FORMAT_DATASTORE	= 4;



	//////////////////////
	// EVENTS           //
	//////////////////////

	/**
	 * before save/update
	 */
	public static final byte EVENT_BEFORE_SAVE = 1;

	/**
	 * after save/update
	 */
	public static final byte EVENT_AFTER_SAVE = 2;

	/**
	 * after service loadDocument
	 */
	public static final byte EVENT_AFTER_LOAD = 3;

	/**
	 * before export
	 */
	public static final byte EVENT_BEFORE_EXPORT = 4;

	/**
	 * after export
	 */
	public static final byte EVENT_AFTER_EXPORT = 5;

	/**
	 * before archive
	 */
	public static final byte EVENT_BEFORE_ARCHIVE = 6;

	/**
	 * after archive
	 */
	public static final byte EVENT_AFTER_ARCHIVE = 7;



//	 action constants:

	/**
	 * the action can be processed normally.
	 */
	public static final byte ACTION_CONTINUE = 1;


	/**
	 * do not proceed with this action.
	 */
	public static final byte ACTION_CANCEL = 2;

	/**
	 * skip the action, but regard it as successful.
	 */
	public static final byte ACTION_SKIP = 3;



};
