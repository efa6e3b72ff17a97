/*
 * Before insert and before update, runs GroupingPositionsUtils.aggregateFields on the invoice
 * grouping position. After an update has been written, passes the saved document to
 * GroupingPositionsUtils.updateGroupingDocs.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.modules.groupingPositions.GroupingPositionsUtils;

import java.awt.event.ActionEvent;

public class BackendListener_InvoiceGroupingPosition extends DefaultTemplateActionListener {

  @Override
  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {
    GroupingPositionsUtils.aggregateFields( document );
  }

  @Override
  public void beforeInsert( ActionEvent event, Document document ) throws Exception {
    GroupingPositionsUtils.aggregateFields( document );
  }

  @Override
  public void afterUpdate( ActionEvent event, Document document ) throws Exception {
    // Runs only after the update, so it works with the values that were just stored.
    GroupingPositionsUtils.updateGroupingDocs( document );
  }
}
