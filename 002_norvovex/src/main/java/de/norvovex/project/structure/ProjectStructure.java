/*
 * Renders a project document and everything linked below it as indented plain text, one entry per
 * line. print walks the tree recursively: printProject handles a project, then its processes
 * through printProcess, then its subprojects. printProcess handles a process and its jobs through
 * printJob. Each linked document is loaded with the configured access-control flag. A missing
 * document leaves a marker in the output, and a document that may not be read is left out. The
 * show flags and the indent and linebreak settings are read fresh on every print call.
 */
package de.norvovex.project.structure;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ProjectStructure {

    /**
     * Root of the rendered tree; indentStep is rebuilt from indent at the start of every print
     * call rather than kept in step with setIndent.
     */
    private Document top;
    private String indentStep;

    /**
     * Number of spaces added per nesting level, so with the default 2 a job under a process under
     * the root starts with 4 spaces.
     */
    private int indent = 2;
    private String linebreak = "\n";
    private boolean showId = false;
    private boolean showNumber = true;
    private boolean showDescription = true;
    private boolean showTypeLetter = true;
    private boolean showProcesses = true;
    private boolean showJobs = true;
    /**
     * Copied onto every DocumentLink before it is loaded, so it decides whether unreadable
     * children raise AccessException and are skipped.
     */
    private boolean useAccessControl = true;

    public ProjectStructure(Document top) {
        this.top = top;
    }

    public String print() {
        StringWriter out = new StringWriter();
        print(out);
        return out.toString();
    }

    public void print(Writer writer) {
        // Any other Writer is wrapped so the print methods can share one PrintWriter; output then
        // goes through that wrapper into the given writer.
        if (!(writer instanceof PrintWriter)) {
            writer = new PrintWriter(writer);
        }
        indentStep = StringUtils.repeat(" ", indent);
        printProject(top, "", (PrintWriter)writer);
        ((PrintWriter)writer).print(linebreak);
    }

    /**
     * Prints a Project and all subprojects, and all processes
     */
    private void printProject(Document project, String ind, PrintWriter writer) {
        writer.print(linebreak);
        // The separator starts empty, so sep writes nothing before the first shown field and a
        // single space before each later one.
        String sep = "";
        writer.print(ind);
        if (showTypeLetter) {
            sep = sep(writer, sep);
            writer.print("P");
        }
        if (showId) {
            sep = sep(writer, sep);
            // With the defaults (showId false) a project renders as type letter, number and
            // description, for example "P 100 Main project".
            writer.print(project.stringValue("Project"));
        }
        if (showNumber) {
            sep = sep(writer, sep);
            writer.print(project.stringValue("Number"));
        }
        if (showDescription) {
            sep = sep(writer, sep);
            writer.print(project.stringValue("Description"));
        }
        if (showProcesses) {
            // Processes are written before subprojects, so a project's own processes appear
            // directly under it at one deeper indent, ahead of any subproject lines.
            for (Value value : project.collectionValue("Processes")) {
                DocumentLink link = new DocumentLink(value.documentLinkValue());
                link.setAccessControl(useAccessControl);
                try {
                    Document process = project.getApplication().getDocument(link);
                    printProcess(process, ind + indentStep, writer);
                } catch (DataNotFoundException ex) {
                    // A link whose document cannot be found does not stop the walk; the link text
                    // is written to the output instead and the loop goes on.
                    writer.write(ind + indentStep + "DataNotFound: " + link);
                } catch (AccessException ex) {
                    // Ignore
                }
            }
        }
        // Subprojects are walked whatever showProcesses says; that flag only hides process lines
        // and, with them, their jobs.
        for (Value value : project.collectionValue("Subprojects")) {
            DocumentLink link = new DocumentLink(value.documentLinkValue());
            link.setAccessControl(useAccessControl);
            try {
                Document process = project.getApplication().getDocument(link);
                printProject(process, ind + indentStep, writer);
            } catch (DataNotFoundException ex) {
                writer.write(ind + indentStep + "DataNotFound: " + link);
            } catch (AccessException ex) {
                // Ignore
            }
        }
    }

    /**
     * Same layout as a project line but with type letter "V" and the process-specific id and
     * number fields.
     */
    private void printProcess(Document process, String ind, PrintWriter writer) {
        writer.print(linebreak);
        String sep = "";
        writer.print(ind);
        if (showTypeLetter) {
            sep = sep(writer, sep);
            writer.print("V");
        }
        if (showId) {
            sep = sep(writer, sep);
            writer.print(process.stringValue("ProcessId"));
        }
        if (showNumber) {
            sep = sep(writer, sep);
            writer.print(process.stringValue("ProcessNumber"));
        }
        if (showDescription) {
            sep = sep(writer, sep);
            writer.print(process.stringValue("Description"));
        }
        // Jobs are the deepest level reached; printJob writes no children.
        if (showJobs) {
            for (Value value : process.collectionValue("Jobs")) {
                DocumentLink link = new DocumentLink(value.documentLinkValue());
                link.setAccessControl(useAccessControl);
                try {
                    Document job = process.getApplication().getDocument(link);
                    printJob(job, ind + indentStep, writer);
                } catch (DataNotFoundException ex) {
                    writer.write(ind + indentStep + "DataNotFound: " + link);
                } catch (AccessException ex) {
                    // Ignore
                }
            }
        }
    }

    private void printJob(Document job, String ind, PrintWriter writer) {
        writer.print(linebreak);
        String sep = "";
        writer.print(ind);
        if (showTypeLetter) {
            sep = sep(writer, sep);
            writer.print("J");
        }
        if (showId) {
            sep = sep(writer, sep);
            writer.print(job.stringValue("Job"));
        }
        if (showNumber) {
            sep = sep(writer, sep);
            writer.print(job.stringValue("Number"));
        }
        if (showDescription) {
            sep = sep(writer, sep);
            writer.print(job.stringValue("Description"));
        }
    }

    /**
     * Writes the current separator and returns a space for the next field, so the caller must keep
     * the returned value in sep.
     */
    private String sep(PrintWriter writer, String sep) {
        writer.print(sep);
        return " ";
    }

    public int getIndent() {
        return indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public String getLinebreak() {
        return linebreak;
    }

    public void setLinebreak(String linebreak) {
        this.linebreak = linebreak;
    }

    public boolean isShowId() {
        return showId;
    }

    public void setShowId(boolean showId) {
        this.showId = showId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public boolean isShowDescription() {
        return showDescription;
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }

    public boolean isShowTypeLetter() {
        return showTypeLetter;
    }

    public void setShowTypeLetter(boolean showTypeLetter) {
        this.showTypeLetter = showTypeLetter;
    }

    public boolean isShowProcesses() {
        return showProcesses;
    }

    public void setShowProcesses(boolean showProcesses) {
        this.showProcesses = showProcesses;
    }

    public boolean isShowJobs() {
        return showJobs;
    }

    public void setShowJobs(boolean showJobs) {
        this.showJobs = showJobs;
    }

    public boolean isUseAccessControl() {
        return useAccessControl;
    }

    public void setUseAccessControl(boolean useAccessControl) {
        this.useAccessControl = useAccessControl;
    }

}
