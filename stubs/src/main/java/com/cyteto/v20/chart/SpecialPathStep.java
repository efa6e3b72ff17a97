// Stand-in for the platform's chart framework (not in this repository): a step of a chart input
// path done by code: from the source documents to the documents of the next path element.
package com.cyteto.v20.chart;

import com.cyteto.v20.document.CollectionDocument;

public interface SpecialPathStep {

   CollectionDocument doStep( CollectionDocument source, boolean useAccessControl );
}
