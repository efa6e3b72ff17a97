// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.protocol.Reply (the renderer is not rebuilt
// here): what the server answers to one request of the web GUI: values to show, views to close, problems.
// Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.List;

public class Reply {

   /** Views the reply sends (null when none). */
   public List<Gui5Ref> views;

   private final Values values = new Values();
   private final List<Gui5Ref> closed = new ArrayList<Gui5Ref>();
   private final List<Problem> problems = new ArrayList<Problem>();

   public Values getValues() {
      return values;
   }

   public void close( Gui5Ref ref ) {
      closed.add( ref );
   }

   public List<Gui5Ref> getClosed() {
      return closed;
   }

   public void addProblem( Problem problem ) {
      problems.add( problem );
   }

}
