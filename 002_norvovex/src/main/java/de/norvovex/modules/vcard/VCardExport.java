/*
 * Writes one vCard 3.0 file for a Contact or Customer document into an export directory and
 * returns that file. exportContact first requires a "VCard" customization on the project and takes
 * the target directory from it. It then builds a file name from the document's name fields and
 * key, collects the card lines in a fixed order into a list, and prints them in one pass.
 * escapeText is applied to the free-text name, organisation and address parts so that vCard
 * separators inside a value do not split it into fields.
 */
package de.norvovex.modules.vcard;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class VCardExport
{
	/**
	 * Returns the written file, or null when the document is null, the project has no "VCard"
	 * customization or an IOException occurs; an IOException goes to the application's handler and
	 * is not passed to the caller.
	 */
	public static File exportContact( Projectile projectile, Document document )
	{
		File export = null;

		if ( document != null )
		{
			Document vCardConfig = projectile.getCustomization( "VCard" );

			if ( vCardConfig != null )
			{
				PrintWriter headerFile;
				File headerFileFile;
				Application application = document.getApplication();
				// Default export directory, used when the customization has no ExportDirectory
				// value.
				String pathName = "./data/vcard";
				String nominator = "";
				String textSeparator = ";";
				String surName = "", firstName = "", companyName = "";

				if ( vCardConfig != null )
				{
					if ( vCardConfig.hasValue( "ExportDirectory" ) )
					{
						pathName = vCardConfig.stringValue( "ExportDirectory" );
					}
				}

				// mkdirs creates the directory and any missing parents, so a configured directory
				// that does not exist yet is created before the file is written.
				headerFileFile = new File( pathName );

				headerFileFile.mkdirs();

				// A Contact's file is named surname_firstname_Number.vcf and a Customer's
				// Customer1_ContactNumber.vcf; for any other type the name stays empty and only
				// the BEGIN, VERSION, phone, address, mail, URL and END lines are written.
				if ( document.getType().equals( "Contact" ) )
				{
					if ( !document.getValue( "ContactName" ).isNull() )
					{
						surName = document.stringValue( "ContactName" );
					}

					if ( !document.getValue( "ContactFirstName" ).isNull() )
					{
						firstName = document.stringValue( "ContactFirstName" );
					}

					// Null name fields stay empty strings, so a contact with only Number 42 gets
					// the name "__42.vcf".
					String key = document.stringValue( "Number" );
					nominator = surName + "_" + firstName + "_" + key + ".vcf";
				}
				else if ( document.getType().equals( "Customer" ) )
				{
					if ( !document.getValue( "Customer1" ).isNull() )
					{
						companyName = document.stringValue( "Customer1" );
					}

					String key = document.stringValue( "ContactNumber" );
					nominator = companyName + "_" + key + ".vcf";
				}

				// Spaces, forward slashes, backslashes and the platform separator all become
				// underscores, so a name cannot add path levels; e.g. surname "Van Dyk", first
				// name "Ann" and Number 42 give "Van_Dyk_Ann_42.vcf".
				nominator = StringUtils.replace( nominator, " ", "_" );
				nominator = nominator.replace( '/', '_' ).replace( '\\', '_' )
						.replace( java.io.File.separatorChar, '_' );

				FileUtils.beautifyFilename( nominator );
				String fileName = pathName + java.io.File.separator + nominator;

				try
				{
					// The false flag opens the file for overwriting, so exporting the same
					// document again replaces the earlier card.
					headerFile = new PrintWriter( new FileWriter( fileName, false ) );

					List<String> lineList = new ArrayList<String>();

					// Lines are gathered first and printed only after every field has been read,
					// in the order BEGIN, VERSION, N, FN, ORG, TEL, ADR, EMAIL, URL, END.
					String lineBegin = "BEGIN:VCARD";
					lineList.add( lineBegin );

					String lineVersion = "VERSION:3.0";
					lineList.add( lineVersion );

					if ( document.getType().equals( "Contact" ) )
					{
						// N has the slots family;given;additional;prefix;suffix, so after the
						// surname, the first name and an empty additional slot, the next text
						// fills the prefix slot.
						String lineName = "N:" + escapeText( surName ) + textSeparator
								+ escapeText( firstName ) + textSeparator + textSeparator;

						if ( document.getType().equals( "Contact" ) )
						{
							if ( !document.getValue( "Gender" ).isNull() )
							{
								// The prefix is "Mr" for Male, "Ms" for Female and empty
								// otherwise; in the application's default language the gender
								// caption replaces it, and a MisterDoctor title appends " Dr.", so
								// Male in another language gives "Mr Dr.".
								String vtitle = "";
								String gender = document.stringValue( "Gender" );
								String lang = application.getLanguage();
								if ( gender.equals( "Male" ) )
								{
									vtitle = "Mr";
								}
								else if ( gender.equals( "Female" ) )
								{
									vtitle = "Ms";
								}

								if ( lang.equals( Application.DEFAULT_LANGUAGE ) )
								{
									vtitle = application.getCaption( "Value.Gender", gender );
								}

								if ( !document.getValue( "Title" ).isNull() )
								{
									String title = document.stringValue( "Title" );

									if ( title.equals( "MisterDoctor" ) )
									{
										vtitle = vtitle + " Dr.";
									}
								}
								
								lineName = lineName + vtitle;
							}
							else
							{
								// Without a gender the prefix slot stays empty and the extra
								// separator opens the suffix slot, giving e.g. "N:Doe;Ann;;;".
								lineName = lineName + textSeparator;
							}
						}
						
						lineList.add( lineName );

						// FN holds the display name in given-then-family order; a Customer gets no
						// FN line.
						String lineFName = "FN:" + escapeText( firstName ) + " " + escapeText( surName );
						lineList.add( lineFName );
					}
					else if ( document.getType().equals( "Customer" ) )
					{
						// A Customer's company name fills the family-name slot, giving e.g.
						// "N:Acme;;;".
						String lineName = "N:" + escapeText( companyName ) + textSeparator + textSeparator
								+ textSeparator;

						lineList.add( lineName );
					}

					String lineOrg = null;
					if ( document.getType().equals( "Contact" ) )
					{
						if ( !document.getValue( "Customer" ).isNull() )
						{
							// A contact's organisation is the caption of its linked Customer
							// document; with no customer linked there is no ORG line.
							lineOrg = "ORG:"
									+ escapeText( application.getCaption(
											document.documentLinkValue( "Customer" ), false ) );
							lineList.add( lineOrg );
						}
					}
					else if ( document.getType().equals( "Customer" ) )
					{
						lineOrg = "ORG:" + escapeText( companyName );

						lineList.add( lineOrg );
					}

					// PhonePrivate and Handy are checked with hasValue before they are read,
					// PhoneNumber and FaxNumber are not; all phone numbers are written without
					// escaping.
					if ( !document.getValue( "PhoneNumber" ).isNull() )
					{
						String lineWorkPhone = "TEL;TYPE=WORK,VOICE:"
								+ document.stringValue( "PhoneNumber" );
						lineList.add( lineWorkPhone );
					}

					if ( document.hasValue( "PhonePrivate" ) )
					{
						if ( !document.getValue( "PhonePrivate" ).isNull() )
						{
							String lineHomePhone = "TEL;TYPE=VOICE,HOME:"
									+ document.stringValue( "PhonePrivate" );
							lineList.add( lineHomePhone );
						}
					}

					if ( document.hasValue( "Handy" ) )
					{
						if ( !document.getValue( "Handy" ).isNull() )
						{
							String lineCellPhone = "TEL;TYPE=CELL,WORK:"
									+ document.stringValue( "Handy" );
							lineList.add( lineCellPhone );
						}
					}

					if ( !document.getValue( "FaxNumber" ).isNull() )
					{
						String lineFax = "TEL;TYPE=FAX,WORK:" + document.stringValue( "FaxNumber" );
						lineList.add( lineFax );
					}

					// The address line is written when at least one of Address, PostalCode and
					// City is set; a Country on its own does not produce it.
					if ( !document.getValue( "Address" ).isNull()
							|| !document.getValue( "PostalCode" ).isNull()
							|| !document.getValue( "City" ).isNull() )
					{
						// ADR starts with empty post office box and extended address slots; the
						// remaining parts keep their slots and are filled only when present.
						String lineAdr = "ADR;TYPE=WORK,POSTAL:" + textSeparator + textSeparator;

						if ( !document.getValue( "Address" ).isNull() )
						{
							lineAdr = lineAdr + escapeText( document.stringValue( "Address" ) );
						}
						lineAdr = lineAdr + textSeparator;

						if ( !document.getValue( "City" ).isNull() )
						{
							lineAdr = lineAdr + escapeText( document.stringValue( "City" ) );
						}
						// The region slot between city and postal code is always left empty.
						lineAdr = lineAdr + textSeparator + textSeparator;

						if ( !document.getValue( "PostalCode" ).isNull() )
						{
							lineAdr = lineAdr + escapeText( document.stringValue( "PostalCode" ) );
						}
						lineAdr = lineAdr + textSeparator;

						if ( !document.getValue( "Country" ).isNull() )
						{
							lineAdr = lineAdr + escapeText( document.stringValue( "Country" ) );

						}

						lineList.add( lineAdr );
					}

					if ( !document.getValue( "Email" ).isNull() )
					{
						String email = document.stringValue( "Email" );
						// The e-mail address is written unescaped and typed as internet, work and
						// preferred.
						String lineEmail = "EMAIL;type=INTERNET,WORK;type=pref:" + email;
						lineList.add( lineEmail );
					}

					if ( !document.getValue( "WWW" ).isNull() )
					{
						String www = document.stringValue( "WWW" );
						String protocol = "http://";
						String lineWWW = "URL:";

						if ( !www.startsWith( protocol ) && !www.startsWith( "https://" ) )
						{
							lineWWW = lineWWW + protocol;
						}

						lineWWW = lineWWW + www;
						lineList.add( lineWWW );
					}

					String lineEnd = "END:VCARD";
					lineList.add( lineEnd );

					// println ends each line with the platform line separator.
					for ( String line : lineList )
					{
						headerFile.println( line );
					}

					// export is set only after every line has been printed, and close flushes the
					// buffered text to the file.
					export = new File( fileName );

					headerFile.close();
				}
				catch ( IOException ex )
				{
					application.handleException( ex );
				}
			}
		}

		return export;
	}

	/**
	 * Backslashes are doubled first so the backslashes added for ";" and "," are not doubled
	 * again; "\r\n" is replaced before "\n" and "\r" so a Windows line break becomes a single "\n"
	 * escape, e.g. "A;B" plus CRLF plus "C" becomes "A\;B\nC".
	 */
	private static String escapeText( String value )
	{
		return value.replace( "\\", "\\\\" ).replace( ";", "\\;" ).replace( ",", "\\," )
				.replace( "\r\n", "\\n" ).replace( "\n", "\\n" ).replace( "\r", "\\n" );
	}
}
