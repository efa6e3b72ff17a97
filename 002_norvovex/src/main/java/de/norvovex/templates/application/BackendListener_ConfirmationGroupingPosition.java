/*
 * Keeps confirmation grouping positions consistent with their confirmation lines. Field
 * aggregation runs before both insert and update, and a change to the lines recomputes the manual
 * hours. The VA value flows from the linked confirmation block to the position and from the
 * position to each line.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.modules.groupingPositions.GroupingPositionsUtils;
import de.norvovex.pmkernel.DocumentType;

import java.awt.event.ActionEvent;

public class BackendListener_ConfirmationGroupingPosition extends
    DefaultTemplateActionListener {



  
  public void beforeUpdate(final ActionEvent actionEvent, final Document document) throws Exception {

    GroupingPositionsUtils.aggregateFields(document);
    
    Application application = document.getApplication();
    
    // update manual hours field if confirmation lines changed
    if(document.getValue("ConfirmationLines").hasChanged()){
      
      double hours = 0.0;
      Document lineDoc = null;
      for(Value link : document.collectionValue("ConfirmationLines")){
        
        lineDoc = application.load(link.documentLinkValue());
        hours = hours + lineDoc.doubleValue("Hours");
        
      }
      
      if (document.hasValue("HoursManual")) {
        int precision = document.getProperty("HoursManual", "Precision", new Value(3)).intValue();
        hours = GroupingPositionsUtils.convertToPt(document, hours, precision);
        document.setValue("HoursManual", hours);
      }
      
    }
  
  }

  
  public void beforeInsert(final ActionEvent actionEvent, final Document document) throws Exception {

    GroupingPositionsUtils.aggregateFields(document);
    
  }

  public void onChange_VA(ActionEvent actionEvent, Document document){
    
    Application application = document.getApplication();
    
    Value vA = null;
    
    //fill vA with value if provided
    if(document.hasValue("VA") && !J.isNull(document.getValue("VA"))){
      vA = document.getValue("VA");
    }

    // Each line is saved on its own, and a failure is logged without stopping the loop; when VA is
    // missing or null, the lines are loaded but left unchanged.
    for(Value confirmationLineLink : document.collectionValue("ConfirmationLines")){
      try {
        Document confirmationLine = application.load(confirmationLineLink.documentLinkValue());
        
        if(vA != null){
          confirmationLine.setValue("VA", vA);
          confirmationLine.save(true);
        }
        
      } catch(Exception ex) {
        application.log(ex);
      }
    }
  }
  
  public void onChange_ConfirmationBlock(ActionEvent actionEvent, Document document) {
    
    Value vA = null;
    // Nothing is copied when no confirmation block is linked.
    if(!document.getValue(DocumentType.CONFIRMATION_BLOCK).isNull()){
      vA = document.getLinked(DocumentType.CONFIRMATION_BLOCK + ".VA");
    }
    
    //fill vA with value if provided
    if(vA != null) {
      document.setValue("VA", vA);
    }
    
  }
}
