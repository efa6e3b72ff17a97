package com.cyteto.v20.flyer;

// Stand-in for the platform's FolderViewCreator (com.cyteto.v20.flyer), written from the application's callers.
public class FolderViewCreator
{
}
