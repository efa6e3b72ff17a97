/*
 * Reads a project file with MPXJ and writes a semicolon-separated file next to it, named like the
 * input with ".csv" appended. Each task becomes one record, followed by one record for each of its
 * resource assignments. Query first sets the shared state that the record builders read: the
 * header used for unit conversion, the output name and the number patterns. It then fills the list
 * through getTasksAndAssignmentsFromFile, which calls getAssignmentsFromTask after each task,
 * sorts the list with RecordsSorter and writes it as ISO-8859-1. Order numbers and assignment ids
 * come from static counters, so they keep rising across calls and instances.
 */
package de.norvovex.modules.msproject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectHeader;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.reader.ProjectReader;
import net.sf.mpxj.reader.ProjectReaderUtility;

public class MppImport {

	/**
	 * Static counter stored under "Order" in each record, taken in the order the records are
	 * built. It is never reset, so a second import continues from where the first stopped.
	 */
	static int order = 0;
	
	/**
	 * Static source of the Einmalige_Nr values for assignment rows. It starts at 9000000, rises by
	 * one per assignment and, like order, is not reset between calls.
	 */
	static int assingnmentUniqueId = 9000000;
	
	private SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy");
	/**
	 * German locale: the decimal separator is a comma and the grouping separator a dot. These
	 * formatters keep their default pattern until Query applies the real patterns.
	 */
	private DecimalFormat generalnumber = (DecimalFormat)NumberFormat.getNumberInstance(Locale.GERMAN);
	private DecimalFormat std = (DecimalFormat)NumberFormat.getNumberInstance(Locale.GERMAN);
	private DecimalFormat percent = (DecimalFormat)NumberFormat.getNumberInstance(Locale.GERMAN);
	private DecimalFormat tage = (DecimalFormat)NumberFormat.getNumberInstance(Locale.GERMAN);
	private DecimalFormat tag = (DecimalFormat)NumberFormat.getNumberInstance(Locale.GERMAN);
	/**
	 * Scratch fields reused by every record builder; their values mean nothing between records.
	 */
	private String formattedDate;
	private double duration;
	/**
	 * Set by Query and passed to each convertUnits call, so conversions between time units use
	 * this project's settings.
	 */
	private ProjectHeader header;
	private String outFn;
	
	/**
	 * Uses the reader that MPXJ chooses for the file name, builds and sorts the records, writes
	 * the CSV and returns a File for the output path. Reading errors propagate; writing errors are
	 * printed to stderr and rethrown.
	 */
	public File Query(String filename) throws Exception{
		
		ProjectReader reader = ProjectReaderUtility.getProjectReader(filename);
		ProjectFile projectFile = reader.read(filename);
		header = projectFile.getProjectHeader();
		outFn = filename+".csv";
		ArrayList<HashMap<String, String>> mppTasksAndAssignments = new ArrayList<HashMap<String,String>>();
		// These patterns must be applied before the records are built, because the builders format
		// with them. For example, std turns 12.5 into "12,5 Std." and 1234.5 into "1.234,5 Std.",
		// percent turns 50 into "50%", and generalnumber keeps at most six decimals without
		// grouping.
		generalnumber.applyPattern("#.######");
		std.applyPattern("###,###.#####' Std.'");
		percent.applyPattern("#.######'%'");
		tage.applyPattern("###,###.#####' Tage'");
		tag.applyPattern("###,###.#####' Tag'");
		getTasksAndAssignmentsFromFile( projectFile, mppTasksAndAssignments );
		// Sorting runs only after all tasks and assignments are collected, so the row order in the
		// file comes from RecordsSorter and not from the order in the project file.
		Collections.sort(mppTasksAndAssignments, new RecordsSorter() );

		try{
			   // "8859_1" is a Java alias for ISO-8859-1, the encoding of the whole file including
			   // the header line.
			   BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(outFn)),"8859_1"));
			   // Each row writes its values in the order of the header columns, ending with Text1.
			   out.write("Einmalige_Nr;Name;Anfang;Ende;Arbeit;Aktuelle_Arbeit;Verbleibende_Arbeit;Sammelvorgang;" +
			   			"Meilenstein;Gliederungsebene;Ressourcennamen;Einmalige_Nr_fuer_Vorgaenger;" +
			   			"Dauer;Zuordnungseinheiten;Zahl19;Zahl20;Aktueller_Anfang;Aktuelles_Ende;Nr;Ressourcenkuerzel;Text1");
			   // Each row begins with a line break, so the header needs no trailing newline. A
			   // missing or null value becomes an empty field. The "Order" key is kept in the
			   // record but never written.
			   for(HashMap<String, String> record: mppTasksAndAssignments){
				    out.newLine();
			        out.write( record.get("Einmalige_Nr") == null ? "" : record.get("Einmalige_Nr") );
			        out.write(";");
				    out.write( record.get("Name") == null ? "" : record.get("Name") );
			        out.write(";");
				    out.write( record.get("Anfang") == null ? "" : record.get("Anfang") );
			        out.write(";");
				    out.write( record.get("Ende") == null ? "" : record.get("Ende") );
			        out.write(";");
				    out.write( record.get("Arbeit") == null ? "" : record.get("Arbeit") );
			        out.write(";");
				    out.write( record.get("Aktuelle_Arbeit") == null ? "" : record.get("Aktuelle_Arbeit") );
			        out.write(";");
				    out.write( record.get("Verbleibende_Arbeit") == null ? "" : record.get("Verbleibende_Arbeit") );
			        out.write(";");
				    out.write( record.get("Sammelvorgang") == null ? "" : record.get("Sammelvorgang") );
			        out.write(";");
				    out.write( record.get("Meilenstein") == null ? "" : record.get("Meilenstein") );
			        out.write(";");
				    out.write( record.get("Gliederungsebene") == null ? "" : record.get("Gliederungsebene") );
			        out.write(";");
				    out.write( record.get("Ressourcennamen") == null ? "" : record.get("Ressourcennamen") );
			        out.write(";");
				    out.write( record.get("Einmalige_Nr_fuer_Vorgaenger") == null ? "" : record.get("Einmalige_Nr_fuer_Vorgaenger") );
			        out.write(";");
				    out.write( record.get("Dauer") == null ? "" : record.get("Dauer") );
			        out.write(";");
				    out.write( record.get("Zuordnungseinheiten") == null ? "" : record.get("Zuordnungseinheiten") );
			        out.write(";");
				    out.write( record.get("Zahl19") == null ? "" : record.get("Zahl19") );
			        out.write(";");
				    out.write( record.get("Zahl20") == null ? "" : record.get("Zahl20") );
			        out.write(";");
				    out.write( record.get("Aktueller_Anfang") == null ? "" : record.get("Aktueller_Anfang") );
			        out.write(";");
				    out.write( record.get("Aktuelles_Ende") == null ? "" : record.get("Aktuelles_Ende") );
			        out.write(";");
				    out.write( record.get("Nr") == null ? "" : record.get("Nr") );
			        out.write(";");
				    out.write( record.get("Ressourcenkuerzel") == null ? "" : record.get("Ressourcenkuerzel") );
			        out.write(";");
				    out.write( record.get("Text1") == null ? "" : record.get("Text1") );
			    }
				// The file ends with two line breaks after the last record.
				out.newLine();
				out.newLine();
			    out.close();
			   }catch (Exception e){
				   // The message goes to stderr, but the exception is rethrown so the caller still
				   // sees the failure.
				   System.err.println("Exception: " + e.getMessage());
				   throw e;
			   }


		// Reached only when writing finished without an exception.
		return new File(outFn);
		
	}
	
	   
	// Several ids are quoted and separated by ";", a single id is written without quotes
	private String listUniqueIdforPredecessors(Task task){
		// The opening quote is added up front and is removed again later when there is exactly one
		// entry. Each entry is the target task's unique id plus a suffix: AA, AE or EE, or nothing
		// for FINISH_START.
		String retStr = "\"";
		int count = 0;
		for(Relation relation: task.getPredecessors()){
			retStr += relation.getTargetTask().getUniqueID().toString();
			RelationType relType = relation.getType();
			switch(relType){
				case START_START:	retStr += "AA";break;
				case FINISH_START:	retStr += "";break;
				case START_FINISH:	retStr += "AE";break;
				case FINISH_FINISH:	retStr += "EE";break;
				default:break;
			}
			retStr += ";";
			count++;
		}		
		// Trace with two relations: "\"5;7AA;" loses its trailing ';' and gains a closing quote,
		// giving "\"5;7AA\"". With one relation, "\"5EE;" is cut at both ends, giving "5EE". With
		// none, the result is "".
		if(count>1){
			retStr = retStr.substring(0, retStr.length()-1)+"\"";
		}else if(count==1){
			retStr = retStr.substring(1, retStr.length()-1);
		}else if(count==0){
			return "";
		}
		return retStr;
	}

	/**
	 * Follows the same quoting and trimming rules as listUniqueIdforPredecessors, built from each
	 * assigned resource's initials.
	 */
	private String listResourceInitials(Task task){
		String retStr = "\"";
		int counter = 0;
		for(ResourceAssignment assignment: task.getResourceAssignments()){
			retStr += assignment.getResource().getInitials();
			retStr +=";";
			counter++;
		}		
		if(counter>1){
			retStr = retStr.substring(0, retStr.length()-1)+"\"";
		}else if(counter==1){
			retStr = retStr.substring(1, retStr.length()-1);
		}else if(counter==0){
			return "";
		}
		return retStr;
	}

	/**
	 * Same scheme with resource names. It feeds the task row's Ressourcennamen; assignment rows
	 * hold a single name instead.
	 */
	private String listResourceNames(Task task){
		String retStr = "\"";
		int counter = 0;
		for(ResourceAssignment assignment: task.getResourceAssignments()){
			retStr += assignment.getResource().getName();
			retStr +=";";
			counter++;
		}		
		if(counter>1){
			retStr = retStr.substring(0, retStr.length()-1)+"\"";
		}else if(counter==1){
			retStr = retStr.substring(1, retStr.length()-1);
		}else if(counter==0){
			return "";
		}
		return retStr;
	}
	
	
	
	/**
	 * Walks getAllTasks and adds each task's record followed immediately by its assignment
	 * records, so before sorting every task is directly followed by its own assignments.
	 */
	private void getTasksAndAssignmentsFromFile(ProjectFile file, ArrayList< HashMap<String, String> > records ){
		
		for(Task task: file.getAllTasks()){

			HashMap<String, String> mppRecord = new HashMap<>();
			mppRecord.clear();
			mppRecord.put("Order",String.valueOf(order++) );
			mppRecord.put("Einmalige_Nr", task.getUniqueID().toString() );
			mppRecord.put("Name", task.getName());
			// A missing planned date becomes an empty field, while a missing actual date further
			// down becomes "NV".
			formattedDate = task.getStart()==null ? "" : df.format(task.getStart());
			mppRecord.put("Anfang", formattedDate);
			formattedDate = task.getFinish() == null ? "" : df.format(task.getFinish());
			mppRecord.put("Ende", formattedDate);
			// Work, actual work and remaining work are converted to hours using the header, then
			// formatted with std, for example "8 Std.".
			mppRecord.put("Arbeit", std.format(task.getWork().convertUnits(TimeUnit.HOURS, header).getDuration()));
			mppRecord.put("Aktuelle_Arbeit", std.format(task.getActualWork().convertUnits(TimeUnit.HOURS, header).getDuration()));
			mppRecord.put("Verbleibende_Arbeit", std.format(task.getRemainingWork().convertUnits(TimeUnit.HOURS, header).getDuration()));
			mppRecord.put("Sammelvorgang", task.getSummary() ? "Ja" : "Nein");
			mppRecord.put("Meilenstein", task.getMilestone() ? "Ja" : "Nein");			
			mppRecord.put("Gliederungsebene",task.getOutlineLevel().toString());
			mppRecord.put("Ressourcennamen", listResourceNames( task ));
			mppRecord.put("Einmalige_Nr_fuer_Vorgaenger", task.getPredecessors() == null ? "" : listUniqueIdforPredecessors( task ));
			duration = task.getDuration().convertUnits(TimeUnit.DAYS, header).getDuration();
			// Only a duration of exactly 1 day takes the singular pattern: 1.0 gives "1 Tag",
			// while 2.5 gives "2,5 Tage" and 0 gives "0 Tage".
			mppRecord.put("Dauer",duration==1 ? tag.format(duration) : tage.format(duration) );
			// Task rows leave assignment units blank; only assignment rows fill this column.
			mppRecord.put("Zuordnungseinheiten","");
			// Custom number fields 19 and 20, written with up to six decimals.
			mppRecord.put("Zahl19", generalnumber.format(task.getNumber( 19 )));
			mppRecord.put("Zahl20", generalnumber.format(task.getNumber( 20 )));
			formattedDate =  task.getActualStart() == null ? "NV" : df.format(task.getActualStart());
			mppRecord.put("Aktueller_Anfang", formattedDate);
			formattedDate =  task.getActualFinish() == null ? "NV" : df.format(task.getActualFinish());
			mppRecord.put("Aktuelles_Ende", formattedDate);
			// Nr holds the task's ID, which is separate from the unique ID written to
			// Einmalige_Nr.
			mppRecord.put("Nr", task.getID().toString());
			mppRecord.put("Ressourcenkuerzel", listResourceInitials( task ));
			// Text1 may be null; the writer turns null into an empty field.
			mppRecord.put("Text1", task.getText( 1 ));			
			
			records.add(mppRecord);
			
			getAssignmentsFromTask( task, records );
		}
		
	}

	/**
	 * Adds one record per assignment. Dates and work come from the assignment; the summary and
	 * milestone flags, Zahl19, Zahl20 and Text1 come from the assignment's task. Outline level,
	 * predecessors and duration stay blank.
	 */
	private void getAssignmentsFromTask(Task task, ArrayList<HashMap<String, String>> records ){
		
		for(ResourceAssignment assignment: task.getResourceAssignments()){
			HashMap<String, String> mppRecord = new HashMap<>();
			// The parameter is replaced by the assignment's own task, and every later task field
			// in this loop is read from that task.
			task = assignment.getTask();
			Resource resource = assignment.getResource(); 
			
			mppRecord.put("Order",String.valueOf(order++) );
			mppRecord.put("Einmalige_Nr", String.valueOf(assingnmentUniqueId++) );
			// On assignment rows the Name column holds the resource name, the same value as
			// Ressourcennamen.
			mppRecord.put("Name", resource.getName());
			formattedDate = assignment.getStart()==null ? "" : df.format(assignment.getStart());
			mppRecord.put("Anfang", formattedDate);

			formattedDate = assignment.getFinish() == null ? "" : df.format(assignment.getFinish());
			mppRecord.put("Ende", formattedDate);

			mppRecord.put("Arbeit", std.format(assignment.getWork().convertUnits(TimeUnit.HOURS, header).getDuration()));
			mppRecord.put("Aktuelle_Arbeit", std.format(assignment.getActualWork().convertUnits(TimeUnit.HOURS, header).getDuration()));
			mppRecord.put("Verbleibende_Arbeit", std.format(assignment.getRemainingWork().convertUnits(TimeUnit.HOURS, header).getDuration()));
			mppRecord.put("Sammelvorgang", task.getSummary() ? "Ja" : "Nein");
			mppRecord.put("Meilenstein", task.getMilestone() ? "Ja" : "Nein");			
			mppRecord.put("Gliederungsebene","");
			mppRecord.put("Ressourcennamen", resource.getName());
			mppRecord.put("Einmalige_Nr_fuer_Vorgaenger", "");
			mppRecord.put("Dauer", "");
			// The assignment's work divided by the task's duration, both in hours, then multiplied
			// by 100. Example: 20 hours of work on a 40-hour task gives 20/40*100 = 50, written as
			// "50%".
			mppRecord.put("Zuordnungseinheiten", 
					percent.format(assignment.getWork().convertUnits(
							TimeUnit.HOURS, header).getDuration()/task.getDuration().convertUnits(
									TimeUnit.HOURS, header).getDuration()*100.0) );
			mppRecord.put("Zahl19", generalnumber.format(task.getNumber( 19 )));
			mppRecord.put("Zahl20", generalnumber.format(task.getNumber( 20 )));
			formattedDate =  assignment.getActualStart() == null ? "NV" : df.format(assignment.getActualStart());
			mppRecord.put("Aktueller_Anfang", formattedDate);
			formattedDate =  assignment.getActualFinish() == null ? "NV" : df.format(assignment.getActualFinish());
			mppRecord.put("Aktuelles_Ende", formattedDate);
			// Here Nr and Ressourcenkuerzel describe the resource (its ID and initials), not the
			// task.
			mppRecord.put("Nr", resource.getID().toString());
			mppRecord.put("Ressourcenkuerzel",resource.getInitials());
			mppRecord.put("Text1", task.getText( 1 ));			
			
			records.add(mppRecord);
		}
		
	}


}
