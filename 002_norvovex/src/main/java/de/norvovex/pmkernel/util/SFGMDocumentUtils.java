/*
 * Checks measured values on a document against nominal values and tolerances on its linked Project
 * and writes a true/false result per measurement. setOkFields holds the fixed table of field names
 * and calls setOkField once per row. Each row names the OK field to write, the measured field on
 * this document, the nominal field on the project, and the plus and minus tolerance fields. The
 * document must be able to follow its "Project" link, or every OK field ends up false.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

public class SFGMDocumentUtils {

    /**
     * The document that is read for measured values and written with the OK results; its "Project"
     * link supplies the reference values.
     */
    private Document document;

    public SFGMDocumentUtils(Document document) {
        this.document = document;
    }

    /**
     * Rows run one after another and each writes its own OK field, so adding a measurement means
     * adding one row here. The last two arguments are taken by position as plus and minus
     * tolerance, even where the field names use the TolP and TolM suffixes.
     */
    public void setOkFields() {
        setOkField("A1BraceletOK", "A1Bracelet", "HoleAppend", "TolHPApp", "WOTolHPApp");
        setOkField("A2BraceletOK", "A2Bracelet", "BuckleAppend", "TolBPApp", "WOTolBPApp");
        setOkField("B1BraceletOK", "B1Bracelet", "TBEM", "TolEM", "WOTolEM");
        setOkField("B2BraceletOK", "B2Bracelet", "TBP", "TolBP", "WOTolBP");
        setOkField("C1BraceletOK", "C1Bracelet", "LenHolePart", "TolLenHolePart", "WOTolLenHolePart");
        setOkField("C2BraceletOK", "C2Bracelet", "LenBuckPart", "TolLenBuckPart", "WOTolLenBuckPart");
        setOkField("DBraceletOK", "DBracelet", "DistanceTip2", "TolDistanceTip", "WOTolDistanceTip");
        setOkField("EBraceletOK", "EBracelet", "DistHoles2", "TolDistHoles", "WOTolDistHoles");
        setOkField("FBraceletOK", "FBracelet", "DiaFH2", "TolDiaFH", "WOTolDiaFH");
        setOkField("F1BraceletOK", "F1Bracelet", "FuncHoleWidth", "TolFuncHoleWidth", "WOTolFuncHoleWidth");
        setOkField("F2BraceletOK", "F2Bracelet", "FuncHoleDepth", "TolFuncHoleDepth", "WOTolFuncHoleDepth");
        setOkField("OBraceletOK", "OBracelet", "DiaPinHP", "TolDiaPinHPBDD", "WOTolDiaPinHPBDD");
        setOkField("PBraceletOK", "PBracelet", "DiaPinBP", "TolDiaPinBPBDD", "WOTolDiaPinBPBDD");
        setOkField("QBraceletOK", "QBracelet", "DiaPinBP2", "TolDiaPinBP2", "WOTolDiaPinBP2");
        setOkField("H1BraceletOK", "H1Bracelet", "ThickHolePart", "TolThickHolePart", "WOTolThickHolePart");
        setOkField("H2BraceletOK", "H2Bracelet", "ThickBuckPart", "TolThickBuckPart", "WOTolThickBuckPart");
        setOkField("H1BraceletBOK", "H1BraceletB", "ThickHPBDDCrown", "TolThickHPBDDCrown", "WOTolThickHPBDDCrown");
        setOkField("H2BraceletBOK", "H2BraceletB", "ThickBPBDDCrown", "TolThickBPBDDCrown", "WOTolThickBPBDDCrown");
        setOkField("L1BraceletOK", "L1Bracelet", "ThicknessTip", "TolThicknessTip", "WOTolThicknessTip");
        setOkField("L2BraceletOK", "L2Bracelet", "ThicknessBuck", "TolThicknessBuck", "WOTolThicknessBuck");
        setOkField("IBraceletOK", "IBracelet", "ThicknessRim", "TolThicknessRim", "WOTolThicknessRim");
        setOkField("JBraceletOK", "JBracelet", "ThornHoleW2", "TolThornHoleW", "WOTolThornHoleW");
        setOkField("KBraceletOK", "KBracelet", "ThornHoleD2", "TolThornHoleD", "WOTolThornHoleD");
        setOkField("N1BraceletOK", "N1Bracelet", "EyeThickHP", "TolEyeThickHP", "WOTolEyeThickHP");
        setOkField("N2BraceletOK", "N2Bracelet", "EyeThickBP", "TolEyeThickBP", "WOTolEyeThickBP");
        setOkField("N3BraceletOK", "N3Bracelet", "EyeThickBP2", "TolEyeThickBP2", "WOTolEyeThickBP2");
        setOkField("M1BraceletOK", "M1Bracelet", "BFLoop", "TolBFLoopBDD", "WOTolBFLoopBDD");
        setOkField("M2BraceletOK", "M2Bracelet", "BLLoop", "TolBLLoopBDD", "WOTolBLLoopBDD");
        setOkField("R1BraceletOK", "R1Bracelet", "CutWidAppHole", "CutWidAppHoleTolP", "CutWidAppHoleTolM");
        setOkField("R2BraceletOK", "R2Bracelet", "CutDepAppHole", "CutDepAppHoleTolP", "CutDepAppHoleTolM");
        setOkField("R3BraceletOK", "R3Bracelet", "CutWidAppBrac", "CutWidAppBracTolP", "CutWidAppBracTolM");
        setOkField("R4BraceletOK", "R4Bracelet", "CutDepAppBrac", "CutDepAppBracTolP", "CutDepAppBracTolM");
        setOkField("MC0101OK", "MC0101", "MC0101", "TolMC0101", "WOTolMC0101");
        setOkField("MC0102OK", "MC0102", "MC0102", "TolMC0102", "WOTolMC0102");
        setOkField("MC0103OK", "MC0103", "MC0103", "TolMC0103", "WOTolMC0103");
        setOkField("MC0104OK", "MC0104", "MC0104", "TolMC0104", "WOTolMC0104");
        setOkField("MC0105OK", "MC0105", "MC0105", "TolMC0105", "WOTolMC0105");
    }

    /**
     * The OK field is always written, and it defaults to false whenever the check cannot be made.
     * The Project link is followed again on every call.
     */
    private void setOkField(String okField, String field, String projectField, String projectFieldTolPlus,
                            String projectFieldTolMinus) {
        Application application = document.getApplication();
        boolean isOK = false;
        double tolerancePlus = 0;
        double toleranceMinus = 0;
        Document project = null;
        // A DataNotFoundException is logged and an AccessException is dropped without logging;
        // both leave project null, so the result is false.
        try {
            project = document.followLink("Project", false);
        } catch (DataNotFoundException e) {
            application.log(e);
        } catch (AccessException ignored) {
        }
        // A missing measured or nominal value counts as not OK rather than as zero.
        if (project != null && !document.getValue(field).isNull() && !project.getValue(projectField).isNull()) {
            double actualValue = document.doubleValue(field);
            double projectValue = project.doubleValue(projectField);
            // A missing tolerance stays 0, so with both missing only an exact match against the
            // nominal value passes.
            if (!project.getValue(projectFieldTolPlus).isNull())
                tolerancePlus = project.doubleValue(projectFieldTolPlus);
            if (!project.getValue(projectFieldTolMinus).isNull())
                toleranceMinus = project.doubleValue(projectFieldTolMinus);
            // Both bounds are inclusive. Example: nominal 10.0, plus 0.2, minus 0.1 gives an
            // accepted range of 9.9 to 10.2, so 10.2 is OK and 10.25 is not.
            if (actualValue >= (projectValue - toleranceMinus)
                    && actualValue <= (projectValue + tolerancePlus)) {
                isOK = true;
            }
        }
        document.setValue(okField, isOK);
    }
}
