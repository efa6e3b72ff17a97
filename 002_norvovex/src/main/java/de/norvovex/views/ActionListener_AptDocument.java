/*
 * Converts a document's Text field with the APT converter and shows the result. generate copies
 * the files of the document's folder into a new temporary working directory and writes Text to an
 * input file there. It then runs the converter's Driver with the output path first and the input
 * path second. The output is written to the configured temp directory as Name plus the
 * AptTargetFormat extension, or html when that is unset. It is shown in a fileset view after the
 * working directory is removed.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.FilesetView;

import fr.pixware.apt.convert.Driver;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ActionListener_AptDocument extends DefaultViewActionListener {

    /**
     * Perform transformation
     */
    @SuppressWarnings("unchecked")
	public void generate(ActionEvent evt, View view) throws Exception {
        Document doc = view.getDocument();
        String name = doc.stringValue("Name");

        Application app = doc.getApplication();
        SystemConfig sc =
            app.getComponentOfType(SystemConfig.class);

        File tmpdir = new File(Fullname.fullname(sc.getTmpDir()));

        File dir = FileUtils.createTempDir(tmpdir, "aptconvert", "tmp");

        Flyer flyer =
            app.getComponentOfType(Flyer.class);

        Folder folder = flyer.getFolder(doc);

        if (folder != null) {
            File[] files = folder.getFiles();

            for (int i = 0; i < files.length; i++) {
                FileUtils.copy(files[i], dir);
            }
        }

        File infile = File.createTempFile("aptconvert-in", ".in", dir);

        PrintWriter writer = new PrintWriter(new FileWriter(infile));
        writer.print(doc.stringValue("Text"));
        writer.close();

        String ext = doc.stringValue("AptTargetFormat");
        if (ext == null) {
            ext = "html";
        }

        File outfile = new File(tmpdir, name + "." + ext);
        // The result file is deleted when the JVM exits, so it lasts only for the running session.
        outfile.deleteOnExit();

        writer.print(doc.stringValue("Text"));

        List<String> args = new ArrayList<String>();
        args.add(outfile.getAbsolutePath());
        args.add(infile.getAbsolutePath());

        Driver.main(
            args.toArray(new String[args.size()]));

        Fileset files = new Fileset(true);
        files.add(outfile);

        // Any failure removing the working directory is ignored, so the converted file is still
        // shown.
        try {
            FileUtils.rmdir(dir);
        } catch (Throwable t) {
            // nop
        }

        app.show(new FilesetView(app, "Result", files, "apt", true, true));
    }

}
