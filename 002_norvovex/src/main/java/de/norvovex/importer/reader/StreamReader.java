/*
 * Base class for readers of streams: read is fixed to hand this reader to the source, and
 * subclasses supply only readStream, which turns an open stream into rows.
 */
package de.norvovex.importer.reader;

import com.cyteto.v20.document.Value;

import de.norvovex.importer.ImportException;
import de.norvovex.importer.ImportSource;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A reader of stream sources (files and URLs).
 */
public abstract class StreamReader implements Reader {

  public final List<Map<String, Value>> read( ImportSource source ) throws ImportException {
    return source.process( this );
  }

  public abstract List<Map<String, Value>> readStream( InputStream stream ) throws ImportException;

}
