/*
 * Resolves internal tags to the column names and literal strings used in MS Project XML, per
 * language. A single static table holds one inner table per language name ("German", "English",
 * "Portuguese/Brazil"), each mapping a tag to its text. The first constructed instance fills the
 * static table through init, and each instance then fixes its own language: the application's
 * language, replaced by the configuration's language when that one is set. get looks in the inner
 * table for that language and throws NullPointerException when either the language or the tag has
 * no entry.
 */
package de.norvovex.modules.msproject;

import com.cyteto.v20.application.Application;

import java.util.Hashtable;

/**
 * Mapping of MS Project XML names and constants per language.
 */
public class Constants
{
	/**
	 * Creates a new Constants object for use with the specified application.<br>
	 * 
	 * @param application
	 *            The V2 application
	 * @param config
	 *            MS Project configuration
	 */
	public Constants( Application application, Config config )
	{
		// The table is static, so only the first instance built while it is still null runs init;
		// every later instance reuses the same tables.
		if( languages == null )
		{
			init();
		}

		// The application language is the default and is used whenever the configuration returns
		// null.
		language = application.getLanguage();

		// Any non-null configured name wins, even one with no table, such as "French"; that only
		// fails later, when get throws for the unknown language.
		if( config.getLanguage() != null )
			language = config.getLanguage();
	}


	/**
	 * Initialize the language tables
	 */
	public static void init()
	{
		// Each call builds a fresh table and replaces the old one, so anything previously stored
		// in languages is dropped.
		languages = new Hashtable();
		Hashtable constants;

		// German
		constants = new Hashtable();
		// The inner table is registered before it is filled; the map holds this same object, so
		// the puts that follow are still visible through languages.
		languages.put( "German", constants );

		// Every language block fills the same set of tags, so a tag that resolves in one language
		// also resolves in the others.
		constants.put( "Id", "Einmalige_Nr" );
		constants.put( "Name", "Name" );
		constants.put( "Start", "Anfang" );
		constants.put( "End", "Ende" );
		constants.put( "Collective", "Sammelvorgang" );
		constants.put( "Milestone", "Meilenstein" );
		constants.put( "Level", "Gliederungsebene" );
		constants.put( "RessourceNames", "Ressourcennamen" );
		constants.put( "Text1", "Text1" );
		constants.put( "Work", "Arbeit" );
		constants.put( "TrackedWork", "Aktuelle_Arbeit" );
		constants.put( "RemainingWork", "Verbleibende_Arbeit" );
		constants.put( "Predecessors", "Einmalige_Nr_fuer_Vorgaenger" );
		constants.put( "Duration", "Dauer" );
		constants.put( "Share", "Zuordnungseinheiten" );
		constants.put( "Completion", "Zahl19" );
		constants.put( "TimeToCompletion", "Zahl20" );
		constants.put( "UpdatedTimeToCompletion", "Zahl18" );
		constants.put( "CurrentStart", "Aktueller_Anfang" );
		constants.put( "CurrentEnd", "Aktuelles_Ende" );
		constants.put( "SortIndex", "Nr" );
		constants.put( "Constraint", "Einschraenkungsart" );

		constants.put( "RessourceId", "Ressource_Einmalige_Nr" );
		constants.put( "RessourceName", "Ressource_Name" );
		constants.put( "RessourceKey", "Ressourcenkuerzel" );
		constants.put( "RessourceStart", "Ressource_Begin" );
		constants.put( "RessourceEnd", "Ressource_Ende" );
		constants.put( "RessourceWork", "Ressource_Arbeit" );
		constants.put( "RessourceTrackedWork", "Ressource_Aktuelle_Arbeit" );
		constants.put( "RessourceRemainingWork", "Ressource_Verbleibende_Arbeit" );
		constants.put( "RessourceCurrentStart", "Ressource_Aktueller_Anfang" );
		constants.put( "RessourceCurrentEnd", "Ressource_Aktuelles_Ende" );
		constants.put( "RessourceCompletion", "Ressource_Zahl19" );
		constants.put( "RessourceTimeToCompletion", "Ressource_Zahl20" );
		constants.put( "RessourceUpdatedTimeToCompletion", "Ressource_Zahl18" );

		constants.put( "Day", "Tag" );
		constants.put( "Days", "Tage" );
		constants.put( "Week", "Woche" );
		constants.put( "Weeks", "Wochen" );
		constants.put( "Hours", "Std." );
		constants.put( "Yes", "Ja" );
		constants.put( "No", "Nein" );

		// These keys are whole phrases rather than identifiers; German stores them with umlauts
		// written as Unicode escapes.
		constants.put( "as early as possible", "so fr\u00fch wie m\u00f6glich" );
		constants.put( "begin not earlier as", "Anfang nicht fr\u00fcher als" );

		// The "." key gives the decimal separator for the language: "," in German and Portuguese,
		// "." in English.
		constants.put( ".", "," );
		constants.put( ";", ";" );
		constants.put( "\"", "\"" );

		// English
		constants = new Hashtable();
		languages.put( "English", constants );

		constants.put( "Id", "Unique_Id" );
		constants.put( "Name", "Name" );
		constants.put( "Start", "Begin" );
		constants.put( "End", "End" );
		constants.put( "Collective", "Collective" );
		constants.put( "Milestone", "Milestone" );
		constants.put( "Level", "Level" );
		constants.put( "RessourceNames", "Ressourcenames" );
		constants.put( "Text1", "Text1" );
		constants.put( "Work", "Work" );
		constants.put( "RemainingWork", "Remaining_Work" );
		constants.put( "TrackedWork", "Tracked_Work" );
		constants.put( "Predecessors", "Predecessors Unique Id" );
		constants.put( "Duration", "Duration" );
		constants.put( "Share", "Zuordnungseinheiten" );
		constants.put( "Completion", "Number19" );
		constants.put( "TimeToCompletion", "Number20" );
		constants.put( "UpdatedTimeToCompletion", "Number18" );
		constants.put( "CurrentStart", "CurrentStart" );
		constants.put( "CurrentEnd", "CurrentEnd" );
		constants.put( "SortIndex", "No" );
		constants.put( "Constraint", "Constraint" );

		constants.put( "RessourceId", "Ressource_Unique_Id" );
		constants.put( "RessourceName", "Ressource_Name" );
		constants.put( "RessourceKey", "Ressource_Key" );
		constants.put( "RessourceStart", "Ressource_Start" );
		constants.put( "RessourceEnd", "Ressource_End" );
		constants.put( "RessourceWork", "Ressource_Work" );
		constants.put( "RessourceTrackedWork", "Ressource_TrackedWork" );
		constants.put( "RessourceRemainingWork", "Ressource_RemainingWork" );
		constants.put( "RessourceCurrentStart", "Ressource_CurrentStart" );
		constants.put( "RessourceCurrentEnd", "Ressource_CurrentEnd" );
		constants.put( "RessourceCompletion", "Ressource_Number19" );
		constants.put( "RessourceTimeToCompletion", "Ressource_Number20" );
		constants.put( "RessourceUpdatedTimeToCompletion", "Ressource_Number18" );

		constants.put( "Day", "Tag" );
		constants.put( "Days", "Tage" );
		constants.put( "Week", "Woche" );
		constants.put( "Weeks", "Wochen" );
		constants.put( "Hours", "Hours" );
		constants.put( "Yes", "Yes" );
		constants.put( "No", "No" );

		constants.put( "as early as possible", "as early as possible" );
		constants.put( "begin not earlier as", "begin not earlier as" );

		constants.put( ".", "." );
		constants.put( ";", ";" );
		constants.put( "\"", "\"" );

		// Portuguese
		constants = new Hashtable();
		languages.put( "Portuguese/Brazil", constants );

		constants.put( "Id", "Id_exclusiva" );
		constants.put( "Name", "Nome" );
		constants.put( "Start", "Inicio_Agendado" );
		constants.put( "End", "Termino_Agendado" );
		constants.put( "Collective", "Resumo" );
		constants.put( "Milestone", "Etapa" );
		constants.put( "Level", "Nivel_da_estrutura_de_topicos" );
		constants.put( "RessourceNames", "Nomes_dos_recursos" );
		constants.put( "Text1", "Texto1" );
		constants.put( "Work", "Trabalho" );
		constants.put( "TrackedWork", "Trabalho_real" );
		constants.put( "RemainingWork", "Trabalho_restante" );
		constants.put( "Predecessors", "Predecessoras_c_identexclusiva" );
		constants.put( "Duration", "Duracao_Agendada" );
		constants.put( "Share", "Unidades_de_atribuicao" );
		constants.put( "Completion", "Numero19" );
		constants.put( "TimeToCompletion", "Numero20" );
		constants.put( "UpdatedTimeToCompletion", "Numero18" );
		constants.put( "CurrentStart", "Inicio_real" );
		constants.put( "CurrentEnd", "Termino_real" );
		constants.put( "SortIndex", "Id" );
		constants.put( "Constraint", "Einschraenkungsart" );

		constants.put( "RessourceId", "Ressource_Einmalige_Nr" );
		constants.put( "RessourceName", "Ressource_Name" );
		constants.put( "RessourceKey", "Iniciais_do_recurso" );
		constants.put( "RessourceStart", "Ressource_Begin" );
		constants.put( "RessourceEnd", "Ressource_Ende" );
		constants.put( "RessourceWork", "Ressource_Arbeit" );
		constants.put( "RessourceTrackedWork", "Ressource_Aktuelle_Arbeit" );
		constants.put( "RessourceRemainingWork", "Ressource_Verbleibende_Arbeit" );
		constants.put( "RessourceCurrentStart", "Ressource_Aktueller_Anfang" );
		constants.put( "RessourceCurrentEnd", "Ressource_Aktuelles_Ende" );
		constants.put( "RessourceCompletion", "Ressource_Zahl19" );
		constants.put( "RessourceTimeToCompletion", "Ressource_Zahl20" );
		constants.put( "RessourceUpdatedTimeToCompletion", "Ressource_Zahl18" );

		constants.put( "Day", "di" );
		constants.put( "Days", "dis" );
		constants.put( "Week", "sem" );
		constants.put( "Weeks", "sems" );
		constants.put( "Hours", "hrs" );
		constants.put( "Yes", "Sim" );
		constants.put( "No", "Nao" );

		constants.put( "as early as possible", "mais cedo possivel" );
		constants.put( "begin not earlier as", "Nao iniciar antes de" );

		constants.put( ".", "," );
		constants.put( ";", ";" );
		constants.put( "\"", "\"" );

	}

	/**
	 * Two lookups: first the language's table, then the tag within it. For example, language
	 * "German" with tag "Start" returns "Anfang", and with tag "SortIndex" returns "Nr". No
	 * fallback to another language is tried.
	 */
	public String get( String tag )
	{
		// languages is non-null here only because every constructor runs init first; calling get
		// on a table cleared some other way is not covered.
		Hashtable constants = (Hashtable) languages.get( language );
		// A missing language and a missing tag are both reported as NullPointerException, each
		// with its own message naming the value that was looked up.
		if( constants == null )
			throw new NullPointerException( "No MSProject constants defined for language '"
					+ language + "'" );

		// Lookup is exact and case-sensitive, so "start" does not find the "Start" entry and
		// throws.
		String result = (String) constants.get( tag );
		if( result == null )
			throw new NullPointerException( "No constant defined for code '" + tag + "'" );

		return result;
	}


	/**
	 * Per-instance choice, so instances for different applications or configurations can resolve
	 * the same tag to different text while sharing one static table.
	 */
	private String language;
	private static Hashtable languages;

	/**
	 * These strings equal the "Yes" and "No" keys in each table, so get(YES) returns the localized
	 * word, for example "Ja" in German and "Sim" in Portuguese/Brazil.
	 */
	public static final String YES = "Yes";
	public static final String NO = "No";
}
