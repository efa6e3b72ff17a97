// Stand-in for the platform's mail part: a text or an attached file, written from the application's callers.
package com.cyteto.v20.mail.mail2.base;

import java.io.File;

public class SimpleMailPart
{
   private final String text;
   private final File file;

   public SimpleMailPart( String text )
   {
      this.text = text;
      this.file = null;
   }

   public SimpleMailPart( File file )
   {
      this.text = null;
      this.file = file;
   }

   /** The text of a text part, null for an attachment. */
   public String getText()
   {
      return text;
   }

   /** The attached file, null for a text part. */
   public File getFile()
   {
      return file;
   }
}
