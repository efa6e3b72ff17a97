// Stand-in for the platform's listener told when the files of a folder change, written from the application's
// implementers.
package com.cyteto.v20.flyer;

public interface FlyerListener
{
   void filesChanged();
}
