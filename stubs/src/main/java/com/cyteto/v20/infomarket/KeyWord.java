// Stand-in for the platform's keyword of the information market (a topic with its info nodes), written from the
// application's callers.
package com.cyteto.v20.infomarket;

import java.util.Date;
import java.util.List;

public interface KeyWord extends Visitable
{
   String getKeyWord();

   Date getTimeCreated();

   Date getLastModifiedTime();

   int getVisitCount();

   /** The stars of the keyword's info nodes. */
   int getStars();

   /** The access of the current user: 3 or more may change it. */
   int getAccess();

   /** The info nodes of the keyword, newest first (with all, also those of other categories). */
   List<InfoNode> getInfoNodes( boolean all );
}
