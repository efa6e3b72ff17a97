// Stand-in for the platform's token writer com.cyteto.v20.format.Writer (the platform is not
// available here).
package com.cyteto.v20.format;

import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;

/**
 * Takes formatted output token by token: a table is opened, filled cell by cell (row after row)
 * and closed; texts and images stand between tables.
 */
public interface Writer {

   public void write( Table table ) throws FormatterException;

   public void write( SimpleCell cell ) throws FormatterException;

   public void write( Text text ) throws FormatterException;

   public void write( Image image ) throws FormatterException;

   public void close( Table table ) throws FormatterException;

}
