// Stand-in for the platform's record of the POP3 messages already read, one cache file or directory per account
// in a directory; written from the application's callers.
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.mail.Pop3Account;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessagesRead
{
   /** Deletes the caches in the directory of all accounts but the given ones. */
   public static void removeAllAccountsBut( File directory, List<Pop3Account> accounts )
   {
      Set<String> kept = new HashSet<String>();
      for ( Pop3Account account : accounts )
         kept.add( account.getCacheName() );
      File[] caches = directory.listFiles();
      if ( caches == null )
         return;
      for ( File cache : caches )
         if ( !kept.contains( cache.getName() ) )
            delete( cache );
   }

   private static void delete( File file )
   {
      File[] children = file.listFiles();
      if ( children != null )
         for ( File child : children )
            delete( child );
      file.delete();
   }
}
