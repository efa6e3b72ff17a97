// Stand-in for com.cyteto.v20.gui.matrix.MatrixViewConfig of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.matrix;

/**
 * How a matrix view shows its cells: its name and caption, the sub type and duration format of the
 * cell values, and the width of the x captions in text columns.
 */
public class MatrixViewConfig {

   final String name;
   final String caption;
   final com.cyteto.bsm.api.document.SubType subType;
   final com.cyteto.v20.common.constants.DurationFormat durationFormat;
   final Integer textColumnsX;

   public MatrixViewConfig( String name, String caption, com.cyteto.bsm.api.document.SubType subType,
         com.cyteto.v20.common.constants.DurationFormat durationFormat, Integer textColumnsX ) {
      this.name = name;
      this.caption = caption;
      this.subType = subType;
      this.durationFormat = durationFormat;
      this.textColumnsX = textColumnsX;
   }

}
