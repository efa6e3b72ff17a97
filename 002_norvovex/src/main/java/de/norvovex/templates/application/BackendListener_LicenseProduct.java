/*
 * After a license product is updated, recomputes DaemonType and Encoding on its linked license
 * document with the License helpers and saves that document separately.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.util.License;

import java.awt.event.ActionEvent;

public class BackendListener_LicenseProduct extends DefaultTemplateActionListener {

  @Override
  public void afterUpdate( ActionEvent event, Document document ) throws Exception {
    Document license = document.followLink( "Lizenz", false );

    license.setValue( "DaemonType", License.getValidDaemon( license ) );
    license.setValue( "Encoding", License.getValidEncoding( license ) );

    // The license is a separate document, so without this save the recomputed values would be
    // lost.
    license.save( true, false );
  }
}
