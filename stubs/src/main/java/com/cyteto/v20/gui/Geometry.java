// Stand-in for the platform GUI's com.cyteto.v20.gui.Geometry (the renderer is not rebuilt here): the
// cell a component takes in a view's grid (width, height, column, row), and the cells next to it.
// Holds only the members the project calls.
package com.cyteto.v20.gui;

public class Geometry {

   private final int width;
   private final int height;
   private final int x;
   private final int y;
   /** Column a new line starts at. */
   private final int lineStart;

   public Geometry( int width, int height, int x, int y ) {
      this( width, height, x, y, x );
   }

   /** One cell at the top left. */
   public Geometry() {
      this( 1, 1, 0, 0 );
   }

   public Geometry( Geometry g ) {
      this( g.width, g.height, g.x, g.y, g.lineStart );
   }

   private Geometry( int width, int height, int x, int y, int lineStart ) {
      this.width = width;
      this.height = height;
      this.x = x;
      this.y = y;
      this.lineStart = lineStart;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   /** The cell of the same size right of this one. */
   public Geometry next() {
      return new Geometry( width, height, x + width, y, lineStart );
   }

   /** The cell of the same size at the start of the next line. */
   public Geometry newLine() {
      return new Geometry( width, height, lineStart, y + height, lineStart );
   }

   public Geometry lf() {
      return newLine();
   }

   public Geometry move( int dx, int dy ) {
      return new Geometry( width, height, x + dx, y + dy, lineStart + dx );
   }

   public Geometry scale( int width, int height ) {
      return new Geometry( width, height, x, y, lineStart );
   }

   public String toString() {
      return x + "," + y + " " + width + "x" + height;
   }

}
