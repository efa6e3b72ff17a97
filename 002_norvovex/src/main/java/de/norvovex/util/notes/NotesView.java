/*
 * Declares the public class NotesView, which holds no fields or methods.
 */
package de.norvovex.util.notes;

public class NotesView
  {
  }
