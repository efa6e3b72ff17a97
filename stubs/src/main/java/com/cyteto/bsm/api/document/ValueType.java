// Stand-in for the platform's document API (com.cyteto.bsm.api.document, not available here): the
// type of a document field's value.
package com.cyteto.bsm.api.document;

public enum ValueType {
   STRING,
   INTEGER,
   FLOAT,
   BOOLEAN,
   DATE,
   TIME,
   DATETIME,
   COLLECTION,
   DOCUMENT_LINK
}
