/*
 * Before each update of a license document, recomputes DaemonType and Encoding from the document's
 * own values with the License helpers, so they are stored together with the update.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.util.License;

import java.awt.event.ActionEvent;

public class BackendListener_Lizenz extends DefaultTemplateActionListener {

  @Override
  public void beforeUpdate( ActionEvent event, Document document ) throws Exception {
    document.setValue( "DaemonType", License.getValidDaemon( document ) );
    document.setValue( "Encoding", License.getValidEncoding( document ) );
  }
}
