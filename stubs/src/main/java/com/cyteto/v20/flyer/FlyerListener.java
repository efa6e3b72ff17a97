package com.cyteto.v20.flyer;

// Stand-in for the platform's listener told when the files of a folder change, written from the application's
// implementers.
public interface FlyerListener
{
   void filesChanged();
}
