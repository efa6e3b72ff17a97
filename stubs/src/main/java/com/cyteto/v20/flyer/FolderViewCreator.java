// Stand-in for the platform's creator of the view of a folder, written from the application's callers: the view
// shows the folder's document; a listener is told when files are added to the folder.
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;

public class FolderViewCreator
{
   public static View create( Application application, Folder folder )
   {
      return new View( folder.getDocument() );
   }

   public static View create( Application application, Folder folder, FlyerListener listener )
   {
      folder.addListener( listener );
      return create( application, folder );
   }
}
