// Stand-in for com.cyteto.v20.gui.matrix.MatrixView of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.matrix;

/**
 * A view that shows the cells of a matrix data model under the caption of its configuration; its
 * action Save stores the model's changed cells.
 */
public class MatrixView extends com.cyteto.v20.gui.View {

   final MatrixDataModel model;
   final MatrixViewConfig config;

   public MatrixView( com.cyteto.v20.application.Application application, MatrixDataModel model, MatrixViewConfig config,
         com.cyteto.v20.gui.VisualConfig visualConfig ) {
      super( application );
      this.model = model;
      this.config = config;
      if( config.caption != null ) {
         setCaption( config.caption );
      }
      setActionListener( new com.cyteto.v20.application.ExtendedActionListener() {
         public void actionPerformed( java.awt.event.ActionEvent event ) throws Exception {
            if( "Save".equals( event.getActionCommand() ) ) {
               MatrixView.this.model.save();
            }
         }
      } );
   }

}
