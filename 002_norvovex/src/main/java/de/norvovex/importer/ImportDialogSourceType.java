package de.norvovex.importer;

/**
 * Source types in ImportDialog
 */
public enum ImportDialogSourceType {
  /**
   * Stored by name in config documents and parsed with valueOf, so renaming breaks them.
   */
  File,  // local file
  URL,   // file from internet
  Datastore, // datastore
}
