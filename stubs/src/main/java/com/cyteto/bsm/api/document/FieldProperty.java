// Stand-in for the platform's document API (com.cyteto.bsm.api.document, not available here): the
// properties a document field can carry besides its value.
package com.cyteto.bsm.api.document;

public enum FieldProperty {
   AllowedDocumentType,
   Caption,
   Collection,
   Enabled,
   ForceReadOnlyList,
   FullWidth,
   Query,
   Visible
}
