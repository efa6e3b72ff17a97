// Stand-in for the platform's com.cyteto.v20.area2.Areas (the platform area registry is not available
// here): the areas of the application in the order they were added, and the admin area. Holds only the
// members the project calls.
package com.cyteto.v20.area2;

import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Areas {

   private static final Areas instance = new Areas();
   private static final Area adminArea = new Area( "Admin", "admin", new LocalizedString( "Area", "Admin" ), Color.GRAY );

   private final List<Area> areas = new ArrayList<Area>();

   public static Areas getInstance() {
      return instance;
   }

   public static Area getAdminArea() {
      return adminArea;
   }

   public synchronized void addArea( Area area ) {
      areas.add( area );
   }

}
