// Stand-in for the platform's document API (com.cyteto.bsm.api.document, not available here): the
// properties a document can carry besides its fields.
package com.cyteto.bsm.api.document;

public enum DocumentProperty {
   ConditionalRowActions
}
