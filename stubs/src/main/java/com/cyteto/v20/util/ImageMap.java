// Stand-in for the platform's com.cyteto.v20.util.ImageMap (the platform is not available here): the
// clickable areas of a drawn chart image, each with the object (row) it stands for. The chart stand-ins
// fill it while drawing.
package com.cyteto.v20.util;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class ImageMap {

   private final List<Object[]> areas = new ArrayList<>();

   /** Adds a clickable area for the object. */
   public void add( Rectangle area, Object entry ) {
      areas.add( new Object[] { area, entry } );
   }

}
