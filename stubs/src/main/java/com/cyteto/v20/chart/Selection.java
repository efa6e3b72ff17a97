// Stand-in for the platform's chart framework (not in this repository): a list of cell positions
// of a spreadsheet that a graphic chart draws as a title or a data series.
package com.cyteto.v20.chart;

import java.util.ArrayList;
import java.util.List;

public class Selection {

   private final List<Address> positions = new ArrayList<>();

   public Selection() {
   }

   public Selection( Address address ) {
      positions.add( address );
   }

   public void addPosition( Address address ) {
      positions.add( address );
   }

   public List<Address> getPositions() {
      return positions;
   }
}
