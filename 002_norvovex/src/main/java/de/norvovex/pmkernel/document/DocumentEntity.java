package de.norvovex.pmkernel.document;

import com.cyteto.v20.document.Document;

import java.util.List;

/**
 * An entity stored in several Cyteto documents; getDocuments gives those loaded so far.
 */
public interface DocumentEntity {

  /**
   * Callers must not assume the list covers every document of the entity.
   */
  public List<Document>getDocuments();

}
