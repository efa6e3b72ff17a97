// Stand-in for the platform GUI's com.cyteto.v20.gui.Location (the renderer is not rebuilt here): where
// a component sits in a view (table, column, row). Holds only the members the project calls.
package com.cyteto.v20.gui;

public class Location {

   private final String table;
   private final int x;
   private final int y;

   public Location( String table, int x, int y ) {
      this.table = table;
      this.x = x;
      this.y = y;
   }

   public String getTable() {
      return table;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public boolean equals( Object o ) {
      if( !( o instanceof Location ) ) {
         return false;
      }
      Location other = (Location) o;
      return x == other.x && y == other.y && ( table == null ? other.table == null : table.equals( other.table ) );
   }

   public int hashCode() {
      return ( table == null ? 0 : table.hashCode() ) * 31 * 31 + x * 31 + y;
   }

}
