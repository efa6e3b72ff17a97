/*
 * Adds missing JVM settings entries to setup.properties and leaves existing content untouched.
 * update reads the whole file, appends a commented block for each key that no line mentions, and
 * rewrites the file only when something was appended. A missing file is skipped, and read or write
 * errors are logged rather than thrown.
 */
package de.norvovex.projectile;

import com.google.common.io.Files;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Tools for updating setup.properties.
 */
public class SetupProperties {
    
    /**
     * The path is resolved once, when the class is initialized, and every call to update uses it.
     */
    private static File file = new File(Fullname.fullname("setup.properties"));
    
    
    public static void update() {
        try {
            if (file.exists()) {
                // Reads with the platform default charset; the PrintWriter used for the rewrite
                // also writes in the default charset.
                List<String> lines = Files.readLines(file, Charset.defaultCharset());

                boolean changes = false;
                // The key counts as present if it appears as a substring anywhere in a line, so
                // even a commented-out mention stops the block from being added.
                if (!has(lines, "jvmSettingsVersion")) {
                    lines.add("# JVM settings ---------------------------------------------------------------------------");
                    lines.add("");
                    lines.add("# Version of the settings to use");
                    lines.add("# (this number does not exactly refer to the JVM version, but defaults are defined to");
                    lines.add("# work with this JVM version)");
                    lines.add("# use 0 for 'no defaults' ");
                    lines.add("jvmSettingsVersion=6");
                    lines.add("");
                    changes = true;
                }
                
                if (!has(lines, "jvmCustomSettings")) {
                    lines.add("");
                    lines.add("# settings to add to the default settings");
                    lines.add("# (to use ONLY the custom settings, set settingsVersion to 0)");
                    lines.add("jvmCustomSettings=");
                    lines.add("");
                    changes = true;
                }

                // Skipping the write when nothing was appended leaves an already complete file
                // unmodified.
                if (changes) {
                    PrintWriter out = new PrintWriter(file);
                    for (String line : lines) {
                        // println ends each line with the platform line separator, so the
                        // rewritten file may have different line endings from the original.
                        out.println(line);
                    }
                    out.close();
                }
            }
        }
        catch (IOException ex) {
            BsmLogger.log("Error updating setup.properties", ex);
        }
    }
    
    
    /**
     * Returns true at the first line containing text; an empty list gives false.
     */
    private static boolean has(List<String> lines, String text) {
        for (String line : lines) {
            if (line.indexOf(text) != -1) {
                return true;
            }
        }
        return false;
    }
    
    
}
