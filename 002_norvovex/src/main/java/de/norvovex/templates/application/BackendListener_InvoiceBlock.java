/*
 * Runs GroupingPositionsUtils.aggregateFields on the block before each update and before each
 * insert, so new and changed blocks go through the same aggregation before being written.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.modules.groupingPositions.GroupingPositionsUtils;

import java.awt.event.ActionEvent;

public class BackendListener_InvoiceBlock
    extends DefaultTemplateActionListener {
  public void beforeUpdate(ActionEvent ev, Document doc) throws Exception {
    GroupingPositionsUtils.aggregateFields(doc);
  }

  public void beforeInsert(ActionEvent ev, Document doc) throws Exception {
    GroupingPositionsUtils.aggregateFields(doc);
  }
}
