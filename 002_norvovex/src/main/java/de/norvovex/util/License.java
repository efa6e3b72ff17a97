/*
 * Turns a license document into a license file, either line-based text or XML, and passes that
 * file to an external tool and to the document's Flyer folder. The constructor resolves one
 * encoding and one daemon type shared by all linked products. createLicense then uses the encoding
 * to pick createLicenseText or createLicenseXML; both combine servers from getServers with
 * features from getFeatures, createFeatures and the date and borrow helpers. encryptLicense turns
 * the resulting .tmp file into a .dat copy, and storeLicense or getCreatedLicense move files to
 * and from the folder. The static helpers answer responsibility and shared-version questions.
 */
package de.norvovex.util;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;
import com.cyteto.v20.util.xml.XmlStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class License {

    /**
     * The license document every instance method reads; sub-license documents are loaded only for
     * the duration of a call.
     */
    private Document document;
    /**
     * Value of field "Art", compared exactly against "Floating", "Node Locked" and "Node Locked
     * Counted"; any other value matches none of the three predicates.
     */
    private String licenseType;
    /**
     * Stays empty unless the constructor finds one vendor daemon shared by the products.
     * createLicense refuses to run while it is empty, and encryptLicense uses it to choose the
     * external program.
     */
    private String daemonType = "";
    /**
     * Stays empty unless all products agree on one encoding; "FLEXLM" and "LMX" are the only
     * values createLicense accepts.
     */
    private String encoding = "";

    public License(Document document) {
        this.document = document;
        licenseType = document.stringValue("Art");
        {
            Value value = getValidEncoding(document);
            if (!value.isNull()) {
                encoding = value.stringValue();
            }
        }
        {
            Value value = getValidDaemon(document);
            if (!value.isNull()) {
                daemonType = value.stringValue();
            }
        }
    }

    /**
     * Builds a name from the linked customer, the start date field and the current time in
     * milliseconds, so two calls differ unless made in the same millisecond. A plain license
     * becomes License_<customer>_<start>_<millis>.tmp before purifying. getCreatedLicense relies
     * on the part after the last underscore and before ".tmp" being this timestamp.
     */
    private String createName(boolean encrypted) {
        Value customer = document.getLinked("Enterprise.Customer1", false);
        String start = document.stringValue("StartDate");
        long timestamp = System.currentTimeMillis();
        String extension = encrypted ? ".dat" : ".tmp";
        String name = "License_" + customer + "_" + start + "_" + timestamp + extension;
        return FileUtils.purifyFileNameNoUmlauts(name);
    }

    /**
     * The checks run in a fixed order: a missing daemon type fails first, even when the encoding
     * is valid, and only then does the encoding choose the generator.
     */
    public File createLicense(File directory) throws Exception {
        String license = null;
        if (daemonType.isEmpty()) {
            Application application = document.getApplication();
            String message = Phrase.mustNotBeEmpty(Loc.name("DaemonType").toString(application)).toString(application);
            throw new RuntimeException(message);
        } else if (encoding.equals("FLEXLM")) {
            license = createLicenseText();
        } else if (encoding.equals("LMX")) {
            license = createLicenseXML();
        } else {
            Application application = document.getApplication();
            String message = Phrase.mustNotBeEmpty(Loc.name("Encoding").toString(application)).toString(application);
            throw new RuntimeException(message);
        }

        // Umlauts and sharp s are spelled out as ASCII letters, e.g. "Müller" becomes "Mueller",
        // so the written file holds none of these characters from the source fields.
        license = StringUtils.replace(license, "Ä", "Ae");
        license = StringUtils.replace(license, "Ö", "Oe");
        license = StringUtils.replace(license, "Ü", "Ue");
        license = StringUtils.replace(license, "ä", "ae");
        license = StringUtils.replace(license, "ö", "oe");
        license = StringUtils.replace(license, "ü", "ue");
        license = StringUtils.replace(license, "ß", "ss");

        File file = new File(directory, createName(false));
        // The file is temporary for this JVM run; a caller that needs to keep it must copy it, for
        // example through storeLicense.
        file.deleteOnExit();

        FileUtils.setText(file, license, false);
        return file;
    }

    /**
     * Outcome of one encryptLicense run: the .dat file, the text the tool printed, and whether the
     * run counts as successful.
     */
    public class EncryptionResult {

        File file;
        String message;
        boolean valid;

        public EncryptionResult(File file, String message, boolean valid) {
            this.file = file;
            this.message = message;
            this.valid = valid;
        }

        public File getFile() {
            return file;
        }

        public String getMessage() {
            return message;
        }

        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Copies the plain file to a new .dat name, then lets the tool named in the configuration
     * document "License"/"Default" rewrite that copy in place; the input file is left untouched.
     * The daemon type picks the config key and the arguments: MAGNAECS uses LMCrypt and TZS uses
     * LMCryptTZS, each given only the path, while LMX uses XMLLicGen with -output pointing at the
     * same path as the input.
     */
    public EncryptionResult encryptLicense(File directory, File file) throws Exception {

        File encryptedFile = new File(directory, createName(true));
        encryptedFile.deleteOnExit();

        FileUtils.copy(file, encryptedFile);

        String program = null;
        Process process = null;

        Document config = ConfigDatastore.readConfigDocument("License", "Default");

        if (daemonType.equals("MAGNAECS")) {
            program = config.stringValue("LMCrypt");
            process = OsUtils.exec(program, encryptedFile.getAbsolutePath());

        } else if (daemonType.equals("TZS")) {
            program = config.stringValue("LMCryptTZS");
            process = OsUtils.exec(program, encryptedFile.getAbsolutePath());

        } else if (daemonType.equals("LMX")) {
            program = config.stringValue("XMLLicGen");
            process = OsUtils.exec(program, "-output", encryptedFile.getAbsolutePath(), encryptedFile.getAbsolutePath());

        } else {
            Application application = document.getApplication();
            String message = Phrase.mustNotBeEmpty(Loc.name("DaemonType").toString(application)).toString(application);
            throw new RuntimeException(message);
        }

        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();

        // Both streams are read to the end before waitFor, so the strings hold the full output
        // once the process has finished.
        FileUtils.pipe(process.getInputStream(), out);
        FileUtils.pipe(process.getErrorStream(), err);

        process.waitFor();

        String exeOutput = out.toString();
        String exeErrors = err.toString();

        // Success is judged only by the error stream. Any text there marks the result invalid and
        // becomes its message, whatever the exit code, which is never read.
        if (!exeErrors.isEmpty()) {
            return new EncryptionResult(encryptedFile, exeErrors, false);
        } else {
            return new EncryptionResult(encryptedFile, exeOutput, true);
        }
    }

    /**
     * Adds the file under its own name to the license document's Flyer folder, as the current
     * user. With no Flyer instance or no folder the call does nothing and reports nothing.
     */
    public void storeLicense(File file) throws Exception {

        Application application = document.getApplication();
        Flyer flyer = Flyer.getInstance(application);
        if (flyer != null) {
            Folder folder = flyer.getFolder(document);
            if (folder != null) {
                folder.addFile(file.getName(), new FileInputStream(file), application.getUser(), null);
            }
        }
    }

    /**
     * Finds the newest unencrypted license in the document's folder and fetches it into a fresh
     * temp file in the directory. Returns null when there is no Flyer, no folder or no matching
     * file.
     */
    public File getCreatedLicense(File directory) throws Exception {

        Application application = document.getApplication();
        Flyer flyer = Flyer.getInstance(application);
        if (flyer != null) {
            String tmp = null;
            Folder folder = flyer.getFolder(document);
            if (folder != null) {
                String oldTimestamp = null;
                for (File file : folder.getFiles()) {
                    String name = file.getName();

                    // The slice from the last underscore up to ".tmp" is taken as the timestamp
                    // written by createName. Names lacking either marker are ignored, which also
                    // skips the .dat files.
                    int timestampIndex = name.lastIndexOf("_");
                    int tmpIndex = name.lastIndexOf(".tmp");

                    if (timestampIndex != -1 && tmpIndex != -1) {
                        String timestamp = name.substring(timestampIndex, tmpIndex);
                        // Timestamps are compared as strings that keep the leading underscore, so
                        // "_1700" beats "_1600". For millisecond values with the same number of
                        // digits this matches numeric order.
                        if (oldTimestamp == null || oldTimestamp.compareTo(timestamp) < 0) {
                            oldTimestamp = timestamp;
                            tmp = name;
                        }
                    }
                }
                if (tmp != null) {
                    // The copy gets a new name with the current time, not the stored file's name.
                    File result = new File(directory, createName(false));
                    result.deleteOnExit();
                    FlyerUtils.getFile(folder, tmp, result);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Produces the line-based license: a comment header, optional SERVER and VENDOR lines, then
     * one FEATURE or INCREMENT line per feature, joined with newlines. getServers runs before the
     * features, so a wrong server count fails before any module is loaded.
     */
    public String createLicenseText() throws Exception {
        StringList license = new StringList("\n");
        String description = document.stringValue("LicenseDescription");
        Value customerValue = document.getLinked("Enterprise.Customer1", false);
        // Missing customer, site or type fields become empty strings, so the header never shows
        // "null".
        String customer = customerValue != null ? customerValue.stringValue() : "";
        String filiale = document.stringValue("Filiale");
        filiale = filiale != null ? filiale : "";
        String type = document.stringValue("Type");
        type = type != null ? type : "";

        license.add("#==================================================================================");
        license.add("# Bezeichnung - " + description);
        license.add("# Institution: " + customer);
        license.add("# Standort: " + filiale);
        license.add("# Lizenztyp: " + type);
        license.add("#==================================================================================");
        license.add("");

        List<Server> servers = getServers(false);
        // Floating licenses list name, id and port for each server; counted node-locked ones leave
        // out the port; plain node-locked licenses list no servers at all.
        for (Server server : servers) {
            if (isFloating()) {
                license.add("SERVER " + server.name + " " + server.id + " " + server.port);
            } else if (isNodeLockedCounted()) {
                license.add("SERVER " + server.name + " " + server.id);
            }
        }

        if (isFloating() || isNodeLockedCounted()) {
            String path = document.stringValue("DaemonPath");
            license.add("VENDOR " + daemonType + " " + (path != null ? path : ""));
        }

        // Every feature line ends with empty signature attributes for the encryption tool to fill:
        // TZS gets only SIGN, every other daemon gets SIGN and SIGN2.
        String sign = "SIGN=\"\"";
        if (!daemonType.equals("TZS")) {
            sign += " SIGN2=\"\"";
        }

        for (Feature feature : getFeatures(false)) {
            // Missing parts become empty strings, so the space-joined line keeps fixed positions
            // and just shows double spaces. Helper values already carry their keywords, such as
            // "START=..." or "BORROW=...".
            String name = feature.name != null ? feature.name : "";
            String amount = feature.amount != null ? feature.amount : "";
            String group = feature.group != null ? "DUP_GROUP=" + feature.group : "";
            String start = feature.start != null ? feature.start : "";
            String end = feature.end != null ? feature.end : "";
            String maintenance_end = feature.maintenance_end != null ? feature.maintenance_end : "";
            String borrow = feature.borrow != null ? feature.borrow : "";

            String number = "";
            if (feature.version != null && feature.version.number != null) {
                number = feature.version.number;
            }
            // Non-floating licenses tie every feature to the first server's id; getServers
            // guarantees at least one server, so get(0) exists.
            String hostId = !isFloating() ? "HOSTID=" + servers.get(0).id : "";
            // Features from sub-licenses that have a parent become INCREMENT lines and all others
            // FEATURE lines. A plain node-locked module gives, for example, "FEATURE modA DAEMON
            // 10.2 permanent uncounted HOSTID=abc ...".
            String increment = feature.increment ? "INCREMENT" : "FEATURE";
            license.add(increment + " " + name + " " + daemonType + " " + number + " " + end + " " + amount + " " + hostId + " " + group + " " + borrow + " " + maintenance_end + " " + start + " " + sign);
        }

        return license.toString();
    }

    /**
     * Produces the XML license: a LICENSEFILE root with comment children, then one FEATURE node
     * per feature carrying SETTING children and host id blocks. Servers come from field "LMXs"
     * instead of "Hosts", and dates use the xml variants of the helpers.
     */
    public String createLicenseXML() throws Exception {
        Xml xml = new Xml();
        XmlNode xmlLicense = xml.setRoot("LICENSEFILE");

        {
            String comment = document.stringValue("Comment");
            if (comment != null) {
                // A multi-line comment gives one LICENSEFILE child per line, each holding that
                // line as its COMMENT attribute.
                String[] lines = comment.split("\n");
                for (String line : lines) {
                    xmlLicense.add("LICENSEFILE").setAttribute("COMMENT", line);
                }
            } else {
                xmlLicense.add("LICENSEFILE").setAttribute("COMMENT", comment);
            }
        }

        List<Server> servers = getServers(true);
        for (Feature feature : getFeatures(true)) {

            // Sub-license features with a parent license become ADDITIVE; all others become
            // EXCLUSIVE.
            String increment = feature.increment ? "ADDITIVE" : "EXCLUSIVE";
            String major = null;
            String minor = null;
            // Version "10.2" gives MAJOR_VERSION 10 and MINOR_VERSION 2, while "10" gives only a
            // major setting because minor stays null.
            if (feature.version != null && feature.version.number != null) {
                major = feature.version.major;
                minor = feature.version.minor;
            }
            // SHARE always starts as VIRTUAL. "UH" or "UHD" on a floating license gives
            // "VIRTUAL|USER|HOST", "TERM" on a plain node-locked license gives
            // "VIRTUAL|TERMINALSERVER", and any other group leaves it unchanged.
            String group = "VIRTUAL";
            if (feature.group != null) {
                if (isFloating() && (feature.group.equals("UH") || feature.group.equals("UHD"))) {
                    group += "|USER|HOST";
                } else if (isNodeLocked() && feature.group.equals("TERM")) {
                    group += "|TERMINALSERVER";
                }
            }

            XmlNode xmlFeature = xmlLicense.add("FEATURE");
            // Each optional setting is written only when it is set, so absent dates, counts or
            // borrow hours leave no empty attribute behind.
            if (feature.name != null) {
                xmlFeature.setAttribute("NAME", feature.name);
            }
            xmlFeature.add("SETTING").setAttribute("KEYTYPE", increment);
            if (feature.start != null) {
                xmlFeature.add("SETTING").setAttribute("START", feature.start);
            }
            if (feature.end != null) {
                xmlFeature.add("SETTING").setAttribute("END", feature.end);
            }
            if (feature.maintenance_end != null) {
                xmlFeature.add("SETTING").setAttribute("MAINTENANCE_END", feature.maintenance_end);
            }
            if (major != null) {
                xmlFeature.add("SETTING").setAttribute("MAJOR_VERSION", major);
            }
            if (minor != null) {
                xmlFeature.add("SETTING").setAttribute("MINOR_VERSION", minor);
            }
            if (feature.amount != null) {
                xmlFeature.add("SETTING").setAttribute("COUNT", feature.amount);
            }
            // HAL_SERVERS=3 is added only for exactly three servers, a count getServers allows
            // only for floating licenses.
            if (servers.size() == 3) {
                xmlFeature.add("SETTING").setAttribute("HAL_SERVERS", "3");
            }
            if (group != null) {
                xmlFeature.add("SETTING").setAttribute("SHARE", group);
            }
            if (feature.borrow != null) {
                xmlFeature.add("SETTING").setAttribute("BORROW", feature.borrow);
            }

            // Servers whose id is "any" are skipped. Floating and counted node-locked licenses get
            // a SERVER_HOSTID block, and plain and counted node-locked ones get a CLIENT_HOSTID
            // block. A counted license therefore lists each server twice with identical settings.
            for (Server server : servers) {
                if (!server.any() && (isFloating() || isNodeLockedCounted())) {
                    XmlNode xmlServer = xmlFeature.add("SERVER_HOSTID");
                    xmlServer.add("SETTING").setAttribute("ETHERNET", server.id);
                    if (server.username != null) {
                        xmlServer.add("SETTING").setAttribute("USERNAME", server.username);
                    }
                    if (server.name != null) {
                        xmlServer.add("SETTING").setAttribute("HOSTNAME", server.name);
                    }
                    if (server.ip != null) {
                        xmlServer.add("SETTING").setAttribute("IPADDRESS", server.ip);
                    }
                    if (server.custom != null) {
                        xmlServer.add("SETTING").setAttribute("CUSTOM", server.custom);
                    }
                    if (server.harddisk != null) {
                        xmlServer.add("SETTING").setAttribute("HARDDISK", server.harddisk);
                    }
                    if (server.bios != null) {
                        xmlServer.add("SETTING").setAttribute("BIOS", server.bios);
                    }
                    if (server.windows != null) {
                        xmlServer.add("SETTING").setAttribute("WIN_PRODUCT_ID", server.windows);
                    }
                }

                if (!server.any() && (isNodeLocked() || isNodeLockedCounted())) {
                    XmlNode xmlClient = xmlFeature.add("CLIENT_HOSTID");
                    xmlClient.add("SETTING").setAttribute("ETHERNET", server.id);
                    if (server.username != null) {
                        xmlClient.add("SETTING").setAttribute("USERNAME", server.username);
                    }
                    if (server.name != null) {
                        xmlClient.add("SETTING").setAttribute("HOSTNAME", server.name);
                    }
                    if (server.ip != null) {
                        xmlClient.add("SETTING").setAttribute("IPADDRESS", server.ip);
                    }
                    if (server.custom != null) {
                        xmlClient.add("SETTING").setAttribute("CUSTOM", server.custom);
                    }
                    if (server.harddisk != null) {
                        xmlClient.add("SETTING").setAttribute("HARDDISK", server.harddisk);
                    }
                    if (server.bios != null) {
                        xmlClient.add("SETTING").setAttribute("BIOS", server.bios);
                    }
                    if (server.windows != null) {
                        xmlClient.add("SETTING").setAttribute("WIN_PRODUCT_ID", server.windows);
                    }
                }
            }
        }
        return xml.format(XmlStyle.DEFAULT());
    }

    /**
     * One license line or FEATURE node: a module name plus values taken from the license it came
     * from. Its date, borrow and amount strings are already formatted for the chosen output.
     */
    private class Feature {

        String name;
        String amount;
        String group;
        boolean increment;
        String start;
        String end;
        String maintenance_end;
        String borrow;
        Version version;

        public Feature(String name, String group, String amount, boolean increment, String start, String end, String maintenance_end, String borrow, Version version) {
            this.name = name;
            this.group = group;
            this.amount = amount;
            this.increment = increment;
            this.start = start;
            this.end = end;
            this.maintenance_end = maintenance_end;
            this.borrow = borrow;
            this.version = version;
        }
    }

    /**
     * Splits a version string at its first dot: "10.2.1" gives major "10" and minor "2.1", "10"
     * gives major "10" and no minor, and null leaves both null.
     */
    private class Version {

        String number;
        String major;
        String minor;

        public Version(String number) {
            this.number = number;
            if (number != null) {
                int index = number.indexOf(".");
                if (index == -1) {
                    major = number;
                } else {
                    major = number.substring(0, index);
                    minor = number.substring(index + 1);
                }
            }
        }
    }

    /**
     * Host data from a "Host" document (id, name, port) or an "LMX" document (ethernet id plus
     * extra identifiers); fields the document type does not fill stay null.
     */
    private class Server {

        String id;
        String name;
        String port;
        String username;
        String ip;
        String custom;
        String harddisk;
        String bios;
        String windows;

        /**
         * True for "any" in any letter case, which marks a server without a fixed host id; a null
         * id does not count as any.
         */
        public boolean any() {
            return id != null && id.toLowerCase().equals("any");
        }
    }

    private boolean isFloating() {
        return licenseType.equals("Floating");
    }

    private boolean isNodeLocked() {
        return licenseType.equals("Node Locked");
    }

    private boolean isNodeLockedCounted() {
        return licenseType.equals("Node Locked Counted");
    }

    /**
     * Formats StartDate in the English locale: xml gives yyyy-MM-dd, and text gives "START="
     * followed by dd-MMM-yyyy. Returns null when the field is empty.
     */
    private String getStart(Document document, boolean xml) {
        String start = null;
        DateTime date = document.dateValue("StartDate");
        if (date != null) {
            if (xml) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                start = dateFormat.format(date.getTime());
            } else {
                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                start = dateFormat.format(date.getTime());
                start = "START=" + start;
            }
        }
        return start;
    }

    /**
     * Formats ServiceEndDate as yyyy-MM-dd for xml, or as "NOTICE=maintenance:" followed by
     * yyyyMMdd for text. Returns null when the field is empty.
     */
    private String getMaintenanceEnd(Document document, boolean xml) {
        String maintenance_end = null;
        DateTime date = document.dateValue("ServiceEndDate");
        if (date != null) {
            if (xml) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                maintenance_end = dateFormat.format(date.getTime());
            } else {
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                maintenance_end = dateFormat.format(date.getTime());
                maintenance_end = "NOTICE=maintenance:" + maintenance_end;
            }
        }
        return maintenance_end;
    }

    /**
     * For text, a set Permanent flag always gives "permanent", whatever EndDate holds. XML ignores
     * Permanent and uses EndDate, so a permanent license without an end date gets no END setting
     * there.
     */
    private String getEnd(Document document, boolean xml) {
        String end = null;
        boolean permanent = document.booleanValue("Permanent");
        DateTime date = document.dateValue("EndDate");
        if (permanent && !xml) {
            end = "permanent";
        } else if (date != null) {
            if (xml) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                end = dateFormat.format(date.getTime());
            } else {
                DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                end = dateFormat.format(date.getTime());
            }
        }
        return end;
    }

    /**
     * Only floating licenses with Borrow set get a value: the raw DurrationInHours text for xml,
     * or "BORROW=" followed by it for text. Every other case yields null.
     */
    private String getBorrow(Document document, boolean xml) {
        String borrow = null;
        if (isFloating()) {
            if (document.booleanValue("Borrow")) {
                borrow = document.stringValue("DurrationInHours");
                if (!xml) {
                    borrow = "BORROW=" + borrow;
                }
            }
        }
        return borrow;
    }

    /**
     * Collects features from every module of every product of this license, then from each active
     * sub-license, whose features use the sub-license's own dates and parent link. Only the main
     * license must contribute modules; a sub-license with none adds nothing. Unlike
     * getAllProducts, this reads sub-licenses whatever the license type.
     */
    private List<Feature> getFeatures(boolean xml) throws Exception {
        List<Feature> features = new ArrayList<>();

        Application application = document.getApplication();
        ValueList values = new ValueList();
        for (Value value : document.collectionValue("LicenseProducts")) {
            Document licenseProduct = application.load(value.documentLinkValue());
            values.addAll(licenseProduct.collectionValue("LicenseModules"));
        }
        if (values.size() != 0) {
            for (Value value : values) {
                features.addAll(createFeatures(document, value, xml));
            }
        } else {
            String message = Phrase.mustNotBeEmpty(Loc.name("LicenseModules").toString(application)).toString(application);
            throw new RuntimeException(message);
        }

        ValueList subLicenses = document.collectionValue("SubLicenses");
        for (Value value : subLicenses) {
            Document subLicense = application.load(value.documentLinkValue());
            if (!subLicense.booleanValue("Inactiv")) {
                ValueList subValues = new ValueList();
                for (Value subValue : subLicense.collectionValue("LicenseProducts")) {
                    Document licenseProduct = application.load(subValue.documentLinkValue());
                    subValues.addAll(licenseProduct.collectionValue("LicenseModules"));
                }
                for (Value subValue : subValues) {
                    features.addAll(createFeatures(subLicense, subValue, xml));
                }
            }
        }
        return features;
    }

    /**
     * Returns this document's products plus, for floating licenses only, those of active
     * sub-licenses. A sub-license that fails to load is logged and skipped instead of stopping the
     * scan.
     */
    private static ValueList getAllProducts(Document document) {

        Application application = document.getApplication();

        String licenseType = document.stringValue("Art");

        ValueList values = new ValueList(document.collectionValue("LicenseProducts"));

        if (licenseType.equals("Floating")) {
            ValueList subLicenses = document.collectionValue("SubLicenses");
            for (Value value : subLicenses) {
                try {
                    Document subLicense = application.load(value.documentLinkValue());
                    if (!subLicense.booleanValue("Inactiv")) {
                        values.addAll(subLicense.collectionValue("LicenseProducts"));
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
        }

        return values;
    }

    /**
     * Builds one Feature per name in the module's FLEXLMDescription. All of them share the
     * module's version, group and amount, and the license's dates and borrow value. A module
     * without a version description stops the whole generation.
     */
    private List<Feature> createFeatures(Document license, Value module, boolean xml) throws Exception {
        List<Feature> features = new ArrayList<>();
        Application application = license.getApplication();
        Document licenseModule = application.load(module.documentLinkValue());
        Version version = null;
        Value number = licenseModule.getLinked("LicenseProduct.ModuleVersion2.FLEXLMDescription", false);
        if (number == null || number.isNull()) {
            String message = Phrase.mustNotBeEmpty(Loc.name("Version").toString(application)).toString(application);
            throw new RuntimeException(message);
        }
        version = new Version(number.stringValue());

        // Any license that links a parent produces increment features.
        boolean increment = !license.getValue("ParentLicense").isNull();
        String borrow = getBorrow(license, xml);
        String end = getEnd(license, xml);
        String maintenance_end = getMaintenanceEnd(license, xml);
        String start = getStart(license, xml);
        String amount = null;
        // Floating and counted node-locked licenses count by the module's Hours field. Plain
        // node-locked licenses get "uncounted" in text and no COUNT in xml.
        if (isFloating() || isNodeLockedCounted()) {
            amount = licenseModule.stringValue("Hours");
        } else if (!xml) {
            if (isNodeLocked()) {
                amount = "uncounted";
            }
        }
        String group = null;

        {
            if (!licenseModule.getValue("DUPGroup").isNull()) {
                group = licenseModule.stringValue("DUPGroup");
            }
        }

        Document moduleHead = application.load(licenseModule.documentLinkValue("Module"));
        String moduleName = moduleHead.stringValue("FLEXLMDescription");

        List<String> names = new ArrayList<>();
        // A description "modA; modB" yields two features, "modA" and "modB", with surrounding
        // spaces trimmed.
        if (moduleName.indexOf(";") == -1) {
            names.add(moduleName.trim());
        } else {
            String[] subs = moduleName.split(";");
            for (String sub : subs) {
                names.add(sub.trim());
            }
        }
        for (String name : names) {
            features.add(new Feature(name, group, amount, increment, start, end, maintenance_end, borrow, version));
        }
        return features;
    }

    /**
     * Loads the license's host documents, from "Hosts" for text or "LMXs" for xml, into Server
     * objects in collection order.
     */
    private List<Server> getServers(boolean xml) throws Exception {
        List<Server> servers = new ArrayList<>();
        Application application = document.getApplication();
        String field = xml ? "LMXs" : "Hosts";

        ValueList values = document.collectionValue(field);
        // Exactly one server is accepted for any license type, and exactly three only for
        // floating. Two servers, or three on a non-floating license, throw.
        if ((isFloating() && values.size() == 3) || (values.size() == 1)) {
            for (Value value : values) {
                Document subDoc = application.load(value.documentLinkValue());
                Server server = new Server();
                server.name = subDoc.stringValue("Hostname");
                if (subDoc.getType().equals("Host")) {
                    server.id = subDoc.stringValue("HostID");
                    if (server.id == null) {
                        // A missing host id or port becomes an empty string, so SERVER lines never
                        // print "null".
                        server.id = "";
                    }
                    server.port = subDoc.stringValue("Port");
                    if (server.port == null) {
                        server.port = "";
                    }
                } else if (subDoc.getType().equals("LMX")) {
                    server.id = subDoc.stringValue("Ethernet");
                    server.username = subDoc.stringValue("Username");
                    server.ip = subDoc.stringValue("IPAddress");
                    server.custom = subDoc.stringValue("Custom");
                    server.harddisk = subDoc.stringValue("Harddisk");
                    server.bios = subDoc.stringValue("Bios");
                    server.windows = subDoc.stringValue("WinProductID");
                }
                servers.add(server);
            }
        } else {
            String message = "Configuration is allowed only with one server or three server";
            throw new RuntimeException(message);
        }
        return servers;
    }

    /**
     * Gathers the responsible employees of each linked product's Product into one list; products
     * without that link add nothing.
     */
    public static ValueList getResponsibles(Document license) throws Exception {
        Application application = license.getApplication();
        ValueList responsibles = new ValueList();
        for (Value link : license.collectionValue("LicenseProducts")) {
            Document licenseProduct = application.load(link.documentLinkValue());
            Value temps = licenseProduct.getLinked("Product.LicenseResponsibles", false);
            if (temps != null) {
                for (Value temp : temps.collectionValue()) {
                    responsibles.add(temp, (byte) 1);
                }
            }
        }
        return responsibles;
    }

    /**
     * Decides by document type. A license, or a Host or LMX followed to its license, uses
     * getResponsibles, while module and product documents read responsibles through their links.
     * Load failures are logged and count as not responsible, and any other type returns false.
     */
    public static boolean isResponsible(Document document, Value employee) {
        Value value = null;
        String type = document.getType();
        if (type.equals("Lizenz") || type.equals("Host") || type.equals("LMX")) {
            Application application = document.getApplication();
            try {
                Document license = document;
                if (!type.equals("Lizenz")) {
                    license = document.followLink("Lizenz", false);
                }
                value = new Value(getResponsibles(license));
            } catch (Exception ex) {
                application.log(ex);
            }
        } else if (type.equals("LicenseModule")) {
            value = document.getLinked("LicenseProduct.Product.LicenseResponsibles", false);
        } else if (type.equals("LicenseProduct")) {
            value = document.getLinked("Product.LicenseResponsibles", false);
        }
        if (value != null && value.collectionValue().contains(employee)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the ModuleVersion2 link shared by all products of the license, or a new empty link
     * value once two products differ. A product that fails to load is logged and ignored.
     */
    public static Value getValidVersion(Document license) {
        Application application = license.getApplication();
        Value version = new Value(Value.TYPE_DOCUMENT_LINK);
        for (Value link : license.collectionValue("LicenseProducts")) {
            try {
                Document licenseProduct = application.load(link.documentLinkValue());
                if (version.isNull()) {
                    version = licenseProduct.getValue("ModuleVersion2");
                } else if (version.equals(licenseProduct.getValue("ModuleVersion2"))) {
                    continue;
                } else {
                    version = new Value(Value.TYPE_DOCUMENT_LINK);
                    break;
                }
            } catch (Exception ex) {
                application.log(ex);
            }
        }
        return version;
    }

    /**
     * Applies the same agreement rule over getAllProducts to the vendor daemon. Products with X
     * and X yield X; products with X and Y yield a new empty string Value like the starting one,
     * which leaves the constructor's field at "".
     */
    public static Value getValidDaemon(Document license) {
        Application application = license.getApplication();
        Value daemon = new Value(Value.TYPE_STRING);
        for (Value link : getAllProducts(license)) {
            try {
                Document licenseProduct = application.load(link.documentLinkValue());
                // While the value is still null, the next product replaces it, so products without
                // a daemon that come first do not cause a mismatch.
                if (daemon.isNull()) {
                    daemon = licenseProduct.getLinked("ModuleVersion2.VendorDeamon", false);
                } else if (daemon.equals(licenseProduct.getLinked("ModuleVersion2.VendorDeamon", false))) {
                    continue;
                } else {
                    daemon = new Value(Value.TYPE_STRING);
                    break;
                }
            } catch (Exception ex) {
                application.log(ex);
            }
        }
        return daemon;
    }

    /**
     * Applies the same agreement rule to the encoding, including sub-license products on floating
     * licenses. A mismatch returns an empty value, which makes createLicense reject the license.
     */
    public static Value getValidEncoding(Document license) {
        Application application = license.getApplication();
        Value encoding = new Value(Value.TYPE_STRING);
        for (Value link : getAllProducts(license)) {
            try {
                Document licenseProduct = application.load(link.documentLinkValue());
                if (encoding.isNull()) {
                    encoding = licenseProduct.getLinked("ModuleVersion2.Encoding", false);
                } else if (encoding.equals(licenseProduct.getLinked("ModuleVersion2.Encoding", false))) {
                    continue;
                } else {
                    encoding = new Value(Value.TYPE_STRING);
                    break;
                }
            } catch (Exception ex) {
                application.log(ex);
            }
        }
        return encoding;
    }
}
