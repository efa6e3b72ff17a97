/*
 * Byte codes for export timing, append mode, output format, export lifecycle events and handler
 * result actions, plus two target-system name strings. Export handlers compare
 * ExportInteraction.getEvent() with the EVENT_ codes and report an ACTION_ code through setResult.
 */
package de.norvovex.modules.billex;

import de.norvovex.modules.export.ExportConstants;

public interface BillexConstants extends ExportConstants {

  /**
   * Each group numbers from 1, so the same byte appears in several groups; a value means something
   * only within its own group.
   */
  public final static byte TIMING_AUTOMATIC = 1;
  public final static byte TIMING_MANUAL = 2;
  public final static byte TIMING_BATCH = 3;

  public final static byte APPEND_NO = 1;
  public final static byte APPEND_YES = 2;
  public final static byte APPEND_BATCH = 3;
  
  public final static byte FORMAT_CSV = 1;
  public final static byte FORMAT_XLS = 2;
  public final static byte FORMAT_XML = 3;
  public final static byte FORMAT_DATASTORE = 4;

  public final static byte EVENT_BEFORE_SAVE = 1;
  public final static byte EVENT_AFTER_SAVE = 2;
  public final static byte EVENT_AFTER_LOAD = 3;
  public final static byte EVENT_BEFORE_EXPORT = 4;
  public final static byte EVENT_AFTER_EXPORT = 5;
  public final static byte EVENT_BEFORE_ARCHIVE = 6;
  public final static byte EVENT_AFTER_ARCHIVE = 7;
  
  /**
   * The IM3 prebilled handler uses SKIP to leave a document out, and CANCEL together with a result
   * reason to abort.
   */
  public final static byte ACTION_CONTINUE = 1;
  public final static byte ACTION_CANCEL = 2;
  public final static byte ACTION_SKIP = 3;
  
  public final static String AGGRESSO = "Agresso";
  public final static String OPEN_TRANS = "Opentrans";

}
