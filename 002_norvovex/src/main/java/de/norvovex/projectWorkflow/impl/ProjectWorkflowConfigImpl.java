package de.norvovex.projectWorkflow.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealmType;

import java.util.Collection;

/**
 * Entity wrapper over one NamedDataSupport store. Each accessor reads or writes one named key.
 * Fields whose getter checks data.has() tolerate a store that lacks the key: the getter returns a
 * fixed default, getNull_ reports true, and the setter throws a RuntimeException. Fields without
 * that check go straight to the store.
 */
public class ProjectWorkflowConfigImpl
    extends AbstractEntityImpl
    implements ProjectWorkflowConfig
{
    /**
     * Wraps an existing data store. The entity reads and writes through the store it is given.
     */
    public ProjectWorkflowConfigImpl( EntityRealm realm, NamedDataSupport data ) 
    {
        // "Name" is the same key that getName, setName and getId use.
        super( 
            realm,
            ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
            data,
            "Name" );
    }


    /**
     * Builds the data store from a Document. The realm must be an AbstractEntityRealm, or the cast
     * throws a ClassCastException before the superclass constructor runs.
     */
    public ProjectWorkflowConfigImpl( EntityRealm realm, Document _document ) 
    {
        super( 
            realm,
            ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, _document ),
            "Name" );
    }


    /**
     * Starts with a fresh SimpleNamedDataSupport. For guarded fields the getters return their
     * defaults until the store holds the key, and their setters throw until then.
     */
    public ProjectWorkflowConfigImpl( EntityRealm realm ) 
    {
        super(
            realm,
            ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
            new SimpleNamedDataSupport(),
            "Name" );
    }


    /**
     * Reuses the data object returned by entity.getData(), so this entity and the given one work
     * on that same object.
     */
    public ProjectWorkflowConfigImpl( 
        EntityRealm realm, 
        AbstractEntityImpl entity ) 
    {
        super(
            realm,
            ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG,
            entity.getData(),
            "Name" );
    }


    /**
     * Both arguments are cast to ProjectWorkflowConfigImpl. Any other implementation of
     * ProjectWorkflowConfig throws a ClassCastException here.
     */
    public ProjectWorkflowConfigImpl( ProjectWorkflowConfig master, ProjectWorkflowConfig children )
    {
        super( (ProjectWorkflowConfigImpl) master, (ProjectWorkflowConfigImpl) children );
    }

    
    // Name

    /**
     * Die Arbeitsflow Config
     */
    @Override
    public String getName()
    { 
        return data.stringValue("Name");
    }
    
    /**
     * Die Arbeitsflow Config
     */
    @Override
    public void setName(String value)
    { 
        data.setValue("Name", value ); 
    }
    
    /**
     * Die Arbeitsflow Config
     */
    @Override
    public boolean getNull_Name()
    { 
        return data.getNull("Name" );
    }
    
    /**
     * Die Arbeitsflow Config
     */
    @Override
    public void setNull_Name()
    { 
        data.setNull( "Name" );
    }

    // PassiveStates

    /**
     * Die Status, die passiv sind
     */
    @Override
    public Collection getPassiveStates()
    { 
        // Guarded read. When the store has no "PassiveStates" key, the interface default
        // DEFAULT_PassiveStates is returned instead of reading the store.
        if ( data.has("PassiveStates") )
            return data.collectionValue("PassiveStates");
        return DEFAULT_PassiveStates;
    }
    
    /**
     * Die Status, die passiv sind
     */
    @Override
    public void setPassiveStates(Collection value)
    { 
        // Writes only when the key already exists. Otherwise it throws, and the message names this
        // entity through getCaption(true).
        if ( data.has("PassiveStates") )
            data.setValue("PassiveStates", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'PassiveStates'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Die Status, die passiv sind
     */
    @Override
    public boolean getNull_PassiveStates()
    { 
        // A missing key counts as null, so callers can test getNull_ before calling the setter
        // that would throw.
        if ( data.has("PassiveStates") )
            return data.getNull("PassiveStates" );
        else
            return true;
    }
    
    /**
     * Die Status, die passiv sind
     */
    @Override
    public void setNull_PassiveStates()
    { 
        data.setNull( "PassiveStates" );
    }

    // DesignStates

    /**
     * Die Status, die noch nicht beauftragt sin
     */
    @Override
    public Collection getDesignStates()
    { 
        // Falls back to DEFAULT_DesignStates when the store has no "DesignStates" key.
        if ( data.has("DesignStates") )
            return data.collectionValue("DesignStates");
        return DEFAULT_DesignStates;
    }
    
    /**
     * Die Status, die noch nicht beauftragt sin
     */
    @Override
    public void setDesignStates(Collection value)
    { 
        // Throws instead of adding the key when the store lacks "DesignStates".
        if ( data.has("DesignStates") )
            data.setValue("DesignStates", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'DesignStates'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Die Status, die noch nicht beauftragt sin
     */
    @Override
    public boolean getNull_DesignStates()
    { 
        // Reports true when the key is absent, matching the fallback in the getter.
        if ( data.has("DesignStates") )
            return data.getNull("DesignStates" );
        else
            return true;
    }
    
    /**
     * Die Status, die noch nicht beauftragt sin
     */
    @Override
    public void setNull_DesignStates()
    { 
        data.setNull( "DesignStates" );
    }

    // ActiveStates

    /**
     * Die Status, die beauftrag sind
     */
    @Override
    public Collection getActiveStates()
    { 
        // Falls back to DEFAULT_ActiveStates when the store has no "ActiveStates" key.
        if ( data.has("ActiveStates") )
            return data.collectionValue("ActiveStates");
        return DEFAULT_ActiveStates;
    }
    
    /**
     * Die Status, die beauftrag sind
     */
    @Override
    public void setActiveStates(Collection value)
    { 
        // Throws instead of adding the key when the store lacks "ActiveStates".
        if ( data.has("ActiveStates") )
            data.setValue("ActiveStates", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'ActiveStates'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Die Status, die beauftrag sind
     */
    @Override
    public boolean getNull_ActiveStates()
    { 
        // Reports true when the key is absent.
        if ( data.has("ActiveStates") )
            return data.getNull("ActiveStates" );
        else
            return true;
    }
    
    /**
     * Die Status, die beauftrag sind
     */
    @Override
    public void setNull_ActiveStates()
    { 
        data.setNull( "ActiveStates" );
    }

    // ClosedStates

    /**
     * Die Status, die fertig/geschlossen sin
     */
    @Override
    public Collection getClosedStates()
    { 
        // Falls back to DEFAULT_ClosedStates when the store has no "ClosedStates" key.
        if ( data.has("ClosedStates") )
            return data.collectionValue("ClosedStates");
        return DEFAULT_ClosedStates;
    }
    
    /**
     * Die Status, die fertig/geschlossen sin
     */
    @Override
    public void setClosedStates(Collection value)
    { 
        // Throws instead of adding the key when the store lacks "ClosedStates".
        if ( data.has("ClosedStates") )
            data.setValue("ClosedStates", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'ClosedStates'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Die Status, die fertig/geschlossen sin
     */
    @Override
    public boolean getNull_ClosedStates()
    { 
        // Reports true when the key is absent.
        if ( data.has("ClosedStates") )
            return data.getNull("ClosedStates" );
        else
            return true;
    }
    
    /**
     * Die Status, die fertig/geschlossen sin
     */
    @Override
    public void setNull_ClosedStates()
    { 
        data.setNull( "ClosedStates" );
    }

    // InformWhenReleasedToPlanning

    /**
     * Wer soll informiert werden, wenn Projekt fuer die Planung freigegeben wir
     */
    @Override
    public String getInformWhenReleasedToPlanning()
    { 
        // Unguarded. This reads the store directly with no fallback value.
        return data.stringValue("InformWhenReleasedToPlanning");
    }
    
    /**
     * Wer soll informiert werden, wenn Projekt fuer die Planung freigegeben wir
     */
    @Override
    public void setInformWhenReleasedToPlanning(String value)
    { 
        data.setValue("InformWhenReleasedToPlanning", value ); 
    }
    
    /**
     * Wer soll informiert werden, wenn Projekt fuer die Planung freigegeben wir
     */
    @Override
    public boolean getNull_InformWhenReleasedToPlanning()
    { 
        return data.getNull("InformWhenReleasedToPlanning" );
    }
    
    /**
     * Wer soll informiert werden, wenn Projekt fuer die Planung freigegeben wir
     */
    @Override
    public void setNull_InformWhenReleasedToPlanning()
    { 
        data.setNull( "InformWhenReleasedToPlanning" );
    }

    // InformOnResourceClearance

    /**
     * Wer soll informiert werden, wenn die erste Ressource eines Projekts bestaetig wurd
     */
    @Override
    public String getInformOnResourceClearance()
    { 
        return data.stringValue("InformOnResourceClearance");
    }
    
    /**
     * Wer soll informiert werden, wenn die erste Ressource eines Projekts bestaetig wurd
     */
    @Override
    public void setInformOnResourceClearance(String value)
    { 
        data.setValue("InformOnResourceClearance", value ); 
    }
    
    /**
     * Wer soll informiert werden, wenn die erste Ressource eines Projekts bestaetig wurd
     */
    @Override
    public boolean getNull_InformOnResourceClearance()
    { 
        return data.getNull("InformOnResourceClearance" );
    }
    
    /**
     * Wer soll informiert werden, wenn die erste Ressource eines Projekts bestaetig wurd
     */
    @Override
    public void setNull_InformOnResourceClearance()
    { 
        data.setNull( "InformOnResourceClearance" );
    }

    // StartWorkflowOnResourceClearance

    /**
     * Soll der Status automatisch wechseln, wenn eine Ressource im Planungstool bestaetig wurde
     */
    @Override
    public boolean getStartWorkflowOnResourceClearance()
    { 
        // Unguarded boolean read. What an absent or null key yields is decided by booleanValue in
        // the data store.
        return data.booleanValue("StartWorkflowOnResourceClearance");
    }
    
    /**
     * Soll der Status automatisch wechseln, wenn eine Ressource im Planungstool bestaetig wurde
     */
    @Override
    public void setStartWorkflowOnResourceClearance(boolean value)
    { 
        data.setValue("StartWorkflowOnResourceClearance", value ); 
    }
    
    /**
     * Soll der Status automatisch wechseln, wenn eine Ressource im Planungstool bestaetig wurde
     */
    @Override
    public boolean getNull_StartWorkflowOnResourceClearance()
    { 
        return data.getNull("StartWorkflowOnResourceClearance" );
    }
    
    /**
     * Soll der Status automatisch wechseln, wenn eine Ressource im Planungstool bestaetig wurde
     */
    @Override
    public void setNull_StartWorkflowOnResourceClearance()
    { 
        data.setNull( "StartWorkflowOnResourceClearance" );
    }

    // RelevantAbsences

    /**
     * Abwesenheiten, die im Projekt berueksichtigt werde
     */
    @Override
    public Collection getRelevantAbsences()
    { 
        // Falls back to DEFAULT_RelevantAbsences when the store has no "RelevantAbsences" key.
        if ( data.has("RelevantAbsences") )
            return data.collectionValue("RelevantAbsences");
        return DEFAULT_RelevantAbsences;
    }
    
    /**
     * Abwesenheiten, die im Projekt berueksichtigt werde
     */
    @Override
    public void setRelevantAbsences(Collection value)
    { 
        // Throws instead of adding the key when the store lacks "RelevantAbsences".
        if ( data.has("RelevantAbsences") )
            data.setValue("RelevantAbsences", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'RelevantAbsences'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Abwesenheiten, die im Projekt berueksichtigt werde
     */
    @Override
    public boolean getNull_RelevantAbsences()
    { 
        // Reports true when the key is absent.
        if ( data.has("RelevantAbsences") )
            return data.getNull("RelevantAbsences" );
        else
            return true;
    }
    
    /**
     * Abwesenheiten, die im Projekt berueksichtigt werde
     */
    @Override
    public void setNull_RelevantAbsences()
    { 
        data.setNull( "RelevantAbsences" );
    }

    // ShowButtonAbsentTimesSheet

    /**
     * Soll die Abwesenheit-Buttons im Projekt sichtbar sei
     */
    @Override
    public boolean getShowButtonAbsentTimesSheet()
    { 
        return data.booleanValue("ShowButtonAbsentTimesSheet");
    }
    
    /**
     * Soll die Abwesenheit-Buttons im Projekt sichtbar sei
     */
    @Override
    public void setShowButtonAbsentTimesSheet(boolean value)
    { 
        data.setValue("ShowButtonAbsentTimesSheet", value ); 
    }
    
    /**
     * Soll die Abwesenheit-Buttons im Projekt sichtbar sei
     */
    @Override
    public boolean getNull_ShowButtonAbsentTimesSheet()
    { 
        return data.getNull("ShowButtonAbsentTimesSheet" );
    }
    
    /**
     * Soll die Abwesenheit-Buttons im Projekt sichtbar sei
     */
    @Override
    public void setNull_ShowButtonAbsentTimesSheet()
    { 
        data.setNull( "ShowButtonAbsentTimesSheet" );
    }

    // Transitions

    /**
     * Status Transitions speziell auf workflow Dokumen
     */
    @Override
    public Collection getTransitions()
    { 
        // Unguarded, unlike the state collections: there is no DEFAULT_ fallback, so the result
        // comes straight from collectionValue.
        return data.collectionValue("Transitions");
    }
    
    /**
     * Status Transitions speziell auf workflow Dokumen
     */
    @Override
    public void setTransitions(Collection value)
    { 
        data.setValue("Transitions", value ); 
    }
    
    /**
     * Status Transitions speziell auf workflow Dokumen
     */
    @Override
    public boolean getNull_Transitions()
    { 
        return data.getNull("Transitions" );
    }
    
    /**
     * Status Transitions speziell auf workflow Dokumen
     */
    @Override
    public void setNull_Transitions()
    { 
        data.setNull( "Transitions" );
    }

    // TransitionWorkflows

    /**
     * Workflows, die eine bestimmte Transition ausloese
     */
    @Override
    public Collection getTransitionWorkflows()
    { 
        // Unguarded collection read with no DEFAULT_ fallback.
        return data.collectionValue("TransitionWorkflows");
    }
    
    /**
     * Workflows, die eine bestimmte Transition ausloese
     */
    @Override
    public void setTransitionWorkflows(Collection value)
    { 
        data.setValue("TransitionWorkflows", value ); 
    }
    
    /**
     * Workflows, die eine bestimmte Transition ausloese
     */
    @Override
    public boolean getNull_TransitionWorkflows()
    { 
        return data.getNull("TransitionWorkflows" );
    }
    
    /**
     * Workflows, die eine bestimmte Transition ausloese
     */
    @Override
    public void setNull_TransitionWorkflows()
    { 
        data.setNull( "TransitionWorkflows" );
    }

    // AbsenceApplicationInPast

    /**
     * Es ist moeglich, Abwesenheitsantraege im Projekt zu erfassen, die in der Vergangenheit liege
     */
    @Override
    public boolean getAbsenceApplicationInPast()
    { 
        return data.booleanValue("AbsenceApplicationInPast");
    }
    
    /**
     * Es ist moeglich, Abwesenheitsantraege im Projekt zu erfassen, die in der Vergangenheit liege
     */
    @Override
    public void setAbsenceApplicationInPast(boolean value)
    { 
        data.setValue("AbsenceApplicationInPast", value ); 
    }
    
    /**
     * Es ist moeglich, Abwesenheitsantraege im Projekt zu erfassen, die in der Vergangenheit liege
     */
    @Override
    public boolean getNull_AbsenceApplicationInPast()
    { 
        return data.getNull("AbsenceApplicationInPast" );
    }
    
    /**
     * Es ist moeglich, Abwesenheitsantraege im Projekt zu erfassen, die in der Vergangenheit liege
     */
    @Override
    public void setNull_AbsenceApplicationInPast()
    { 
        data.setNull( "AbsenceApplicationInPast" );
    }

    // AbsenceApplicationInPastWarning

    /**
     * Ob beim Erfassen des Abwesenheitsantrags in der Vergangenheit ein Warnhinweise angezeigt werde
     */
    @Override
    public boolean getAbsenceApplicationInPastWarning()
    { 
        return data.booleanValue("AbsenceApplicationInPastWarning");
    }
    
    /**
     * Ob beim Erfassen des Abwesenheitsantrags in der Vergangenheit ein Warnhinweise angezeigt werde
     */
    @Override
    public void setAbsenceApplicationInPastWarning(boolean value)
    { 
        data.setValue("AbsenceApplicationInPastWarning", value ); 
    }
    
    /**
     * Ob beim Erfassen des Abwesenheitsantrags in der Vergangenheit ein Warnhinweise angezeigt werde
     */
    @Override
    public boolean getNull_AbsenceApplicationInPastWarning()
    { 
        return data.getNull("AbsenceApplicationInPastWarning" );
    }
    
    /**
     * Ob beim Erfassen des Abwesenheitsantrags in der Vergangenheit ein Warnhinweise angezeigt werde
     */
    @Override
    public void setNull_AbsenceApplicationInPastWarning()
    { 
        data.setNull( "AbsenceApplicationInPastWarning" );
    }

    // AbsenceApplicationAgain

    /**
     * Das Hinzufuegen eines Abwesenheitsantrags wird in einem Dialog beantworte
     */
    @Override
    public boolean getAbsenceApplicationAgain()
    { 
        // Returns false when the key is absent.
        if ( data.has("AbsenceApplicationAgain") )
            return data.booleanValue("AbsenceApplicationAgain");
        else
            return false;
    }
    
    /**
     * Das Hinzufuegen eines Abwesenheitsantrags wird in einem Dialog beantworte
     */
    @Override
    public void setAbsenceApplicationAgain(boolean value)
    { 
        // Throws when the key is absent, so a false from the getter does not mean the value can be
        // set.
        if ( data.has("AbsenceApplicationAgain") )
            data.setValue("AbsenceApplicationAgain", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'AbsenceApplicationAgain'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Das Hinzufuegen eines Abwesenheitsantrags wird in einem Dialog beantworte
     */
    @Override
    public boolean getNull_AbsenceApplicationAgain()
    { 
        if ( data.has("AbsenceApplicationAgain") )
            return data.getNull("AbsenceApplicationAgain" );
        else
            return true;
    }
    
    /**
     * Das Hinzufuegen eines Abwesenheitsantrags wird in einem Dialog beantworte
     */
    @Override
    public void setNull_AbsenceApplicationAgain()
    { 
        data.setNull( "AbsenceApplicationAgain" );
    }

    // ApplicationExtraField1

    /**
     * Extra-Feld nur auf dem Dokume
     */
    @Override
    public boolean getApplicationExtraField1()
    { 
        return data.booleanValue("ApplicationExtraField1");
    }
    
    /**
     * Extra-Feld nur auf dem Dokume
     */
    @Override
    public void setApplicationExtraField1(boolean value)
    { 
        data.setValue("ApplicationExtraField1", value ); 
    }
    
    /**
     * Extra-Feld nur auf dem Dokume
     */
    @Override
    public boolean getNull_ApplicationExtraField1()
    { 
        return data.getNull("ApplicationExtraField1" );
    }
    
    /**
     * Extra-Feld nur auf dem Dokume
     */
    @Override
    public void setNull_ApplicationExtraField1()
    { 
        data.setNull( "ApplicationExtraField1" );
    }

    // ApplicationExtraField2

    /**
     * Zweites Extra-Feld nur auf dem Dokume
     */
    @Override
    public boolean getApplicationExtraField2()
    { 
        return data.booleanValue("ApplicationExtraField2");
    }
    
    /**
     * Zweites Extra-Feld nur auf dem Dokume
     */
    @Override
    public void setApplicationExtraField2(boolean value)
    { 
        data.setValue("ApplicationExtraField2", value ); 
    }
    
    /**
     * Zweites Extra-Feld nur auf dem Dokume
     */
    @Override
    public boolean getNull_ApplicationExtraField2()
    { 
        return data.getNull("ApplicationExtraField2" );
    }
    
    /**
     * Zweites Extra-Feld nur auf dem Dokume
     */
    @Override
    public void setNull_ApplicationExtraField2()
    { 
        data.setNull( "ApplicationExtraField2" );
    }

    // ApplicationExtraField3

    /**
     * Drittes Extra-Feld nur auf dem Dokume
     */
    @Override
    public boolean getApplicationExtraField3()
    { 
        return data.booleanValue("ApplicationExtraField3");
    }
    
    /**
     * Drittes Extra-Feld nur auf dem Dokume
     */
    @Override
    public void setApplicationExtraField3(boolean value)
    { 
        data.setValue("ApplicationExtraField3", value ); 
    }
    
    /**
     * Drittes Extra-Feld nur auf dem Dokume
     */
    @Override
    public boolean getNull_ApplicationExtraField3()
    { 
        return data.getNull("ApplicationExtraField3" );
    }
    
    /**
     * Drittes Extra-Feld nur auf dem Dokume
     */
    @Override
    public void setNull_ApplicationExtraField3()
    { 
        data.setNull( "ApplicationExtraField3" );
    }

    // NotifyInSubprojects

    /**
     * Man soll bei Statuswechsel auch in subprojects informiere
     */
    @Override
    public boolean getNotifyInSubprojects()
    { 
        // Defaults to true when the key is absent, unlike most boolean flags here, which default
        // to false.
        if ( data.has("NotifyInSubprojects") )
            return data.booleanValue("NotifyInSubprojects");
        else
            return true;
    }
    
    /**
     * Man soll bei Statuswechsel auch in subprojects informiere
     */
    @Override
    public void setNotifyInSubprojects(boolean value)
    { 
        // Throws instead of adding the key when the store lacks "NotifyInSubprojects".
        if ( data.has("NotifyInSubprojects") )
            data.setValue("NotifyInSubprojects", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'NotifyInSubprojects'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Man soll bei Statuswechsel auch in subprojects informiere
     */
    @Override
    public boolean getNull_NotifyInSubprojects()
    { 
        // Reports true when the key is absent. Absence is then reported as null even though the
        // getter returns true.
        if ( data.has("NotifyInSubprojects") )
            return data.getNull("NotifyInSubprojects" );
        else
            return true;
    }
    
    /**
     * Man soll bei Statuswechsel auch in subprojects informiere
     */
    @Override
    public void setNull_NotifyInSubprojects()
    { 
        data.setNull( "NotifyInSubprojects" );
    }

    // SendAbsentSheetToGroup

    /**
     * Stundenlisten an eine bestimmte Gruppe sende
     */
    @Override
    public String getSendAbsentSheetToGroup()
    { 
        // The default is the string "1", not a number. Callers compare or parse it as text.
        if ( data.has("SendAbsentSheetToGroup") )
            return data.stringValue("SendAbsentSheetToGroup");
        else
            return "1";
    }
    
    /**
     * Stundenlisten an eine bestimmte Gruppe sende
     */
    @Override
    public void setSendAbsentSheetToGroup(String value)
    { 
        // Throws instead of adding the key when the store lacks "SendAbsentSheetToGroup".
        if ( data.has("SendAbsentSheetToGroup") )
            data.setValue("SendAbsentSheetToGroup", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'SendAbsentSheetToGroup'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Stundenlisten an eine bestimmte Gruppe sende
     */
    @Override
    public boolean getNull_SendAbsentSheetToGroup()
    { 
        if ( data.has("SendAbsentSheetToGroup") )
            return data.getNull("SendAbsentSheetToGroup" );
        else
            return true;
    }
    
    /**
     * Stundenlisten an eine bestimmte Gruppe sende
     */
    @Override
    public void setNull_SendAbsentSheetToGroup()
    { 
        data.setNull( "SendAbsentSheetToGroup" );
    }

    // ShowAbsentSheetInBallotView

    /**
     * Stundenliste einsehbar mache
     */
    @Override
    public boolean getShowAbsentSheetInBallotView()
    { 
        // Returns false when the key is absent.
        if ( data.has("ShowAbsentSheetInBallotView") )
            return data.booleanValue("ShowAbsentSheetInBallotView");
        else
            return false;
    }
    
    /**
     * Stundenliste einsehbar mache
     */
    @Override
    public void setShowAbsentSheetInBallotView(boolean value)
    { 
        if ( data.has("ShowAbsentSheetInBallotView") )
            data.setValue("ShowAbsentSheetInBallotView", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'ShowAbsentSheetInBallotView'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Stundenliste einsehbar mache
     */
    @Override
    public boolean getNull_ShowAbsentSheetInBallotView()
    { 
        if ( data.has("ShowAbsentSheetInBallotView") )
            return data.getNull("ShowAbsentSheetInBallotView" );
        else
            return true;
    }
    
    /**
     * Stundenliste einsehbar mache
     */
    @Override
    public void setNull_ShowAbsentSheetInBallotView()
    { 
        data.setNull( "ShowAbsentSheetInBallotView" );
    }

    // ShowRemainingHolidayBallotView

    /**
     * Resturlaub im Ballotview einsehbar mache
     */
    @Override
    public boolean getShowRemainingHolidayBallotView()
    { 
        // Defaults to true when the key is absent.
        if ( data.has("ShowRemainingHolidayBallotView") )
            return data.booleanValue("ShowRemainingHolidayBallotView");
        else
            return true;
    }
    
    /**
     * Resturlaub im Ballotview einsehbar mache
     */
    @Override
    public void setShowRemainingHolidayBallotView(boolean value)
    { 
        if ( data.has("ShowRemainingHolidayBallotView") )
            data.setValue("ShowRemainingHolidayBallotView", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'ShowRemainingHolidayBallotView'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Resturlaub im Ballotview einsehbar mache
     */
    @Override
    public boolean getNull_ShowRemainingHolidayBallotView()
    { 
        if ( data.has("ShowRemainingHolidayBallotView") )
            return data.getNull("ShowRemainingHolidayBallotView" );
        else
            return true;
    }
    
    /**
     * Resturlaub im Ballotview einsehbar mache
     */
    @Override
    public void setNull_ShowRemainingHolidayBallotView()
    { 
        data.setNull( "ShowRemainingHolidayBallotView" );
    }

    // CommentRequiredAbsenceType

    /**
     * Kommentar benoetig
     */
    @Override
    public String getCommentRequiredAbsenceType()
    { 
        // Falls back to DEFAULT_CommentRequiredAbsenceType when the store has no
        // "CommentRequiredAbsenceType" key.
        if ( data.has("CommentRequiredAbsenceType") )
            return data.stringValue("CommentRequiredAbsenceType");
        return DEFAULT_CommentRequiredAbsenceType;
    }
    
    /**
     * Kommentar benoetig
     */
    @Override
    public void setCommentRequiredAbsenceType(String value)
    { 
        if ( data.has("CommentRequiredAbsenceType") )
            data.setValue("CommentRequiredAbsenceType", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'CommentRequiredAbsenceType'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Kommentar benoetig
     */
    @Override
    public boolean getNull_CommentRequiredAbsenceType()
    { 
        if ( data.has("CommentRequiredAbsenceType") )
            return data.getNull("CommentRequiredAbsenceType" );
        else
            return true;
    }
    
    /**
     * Kommentar benoetig
     */
    @Override
    public void setNull_CommentRequiredAbsenceType()
    { 
        data.setNull( "CommentRequiredAbsenceType" );
    }

    // ShowTopProject

    /**
     * Es soll in der Uebersicht unterhalb des Vorgangs ein zusaetzlicher Eintrag fuer das Toplevel-Projekt des Vorgangs anzeige
     */
    @Override
    public boolean getShowTopProject()
    { 
        // Returns false when the key is absent.
        if ( data.has("ShowTopProject") )
            return data.booleanValue("ShowTopProject");
        else
            return false;
    }
    
    /**
     * Es soll in der Uebersicht unterhalb des Vorgangs ein zusaetzlicher Eintrag fuer das Toplevel-Projekt des Vorgangs anzeige
     */
    @Override
    public void setShowTopProject(boolean value)
    { 
        if ( data.has("ShowTopProject") )
            data.setValue("ShowTopProject", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'ShowTopProject'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Es soll in der Uebersicht unterhalb des Vorgangs ein zusaetzlicher Eintrag fuer das Toplevel-Projekt des Vorgangs anzeige
     */
    @Override
    public boolean getNull_ShowTopProject()
    { 
        if ( data.has("ShowTopProject") )
            return data.getNull("ShowTopProject" );
        else
            return true;
    }
    
    /**
     * Es soll in der Uebersicht unterhalb des Vorgangs ein zusaetzlicher Eintrag fuer das Toplevel-Projekt des Vorgangs anzeige
     */
    @Override
    public void setNull_ShowTopProject()
    { 
        data.setNull( "ShowTopProject" );
    }

    // MandatoryLeaveDays

    /**
     * Anzahl der Tage, die als Mindesturlaub verstrichen sein mussen, bevor ein neuer Antrag gestellt werden dar
     */
    @Override
    public int getMandatoryLeaveDays()
    { 
        // Returns 0 when the key is absent. getNull_MandatoryLeaveDays then reports true, which
        // lets callers tell that 0 from a stored 0.
        if ( data.has("MandatoryLeaveDays") )
            return data.intValue("MandatoryLeaveDays");
        else
            return 0;
    }
    
    /**
     * Anzahl der Tage, die als Mindesturlaub verstrichen sein mussen, bevor ein neuer Antrag gestellt werden dar
     */
    @Override
    public void setMandatoryLeaveDays(int value)
    { 
        if ( data.has("MandatoryLeaveDays") )
            data.setValue("MandatoryLeaveDays", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'MandatoryLeaveDays'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Anzahl der Tage, die als Mindesturlaub verstrichen sein mussen, bevor ein neuer Antrag gestellt werden dar
     */
    @Override
    public boolean getNull_MandatoryLeaveDays()
    { 
        if ( data.has("MandatoryLeaveDays") )
            return data.getNull("MandatoryLeaveDays" );
        else
            return true;
    }
    
    /**
     * Anzahl der Tage, die als Mindesturlaub verstrichen sein mussen, bevor ein neuer Antrag gestellt werden dar
     */
    @Override
    public void setNull_MandatoryLeaveDays()
    { 
        data.setNull( "MandatoryLeaveDays" );
    }

    // MailTypeOnAssignmentProjectManager

    /**
     * Typ der Mail, wenn sich die Auftagsverantwortung ander
     */
    @Override
    public String getMailTypeOnAssignmentProjectManager()
    { 
        // Falls back to DEFAULT_MailTypeOnAssignmentProjectManager when the store has no
        // "MailTypeOnAssignmentProjectManager" key.
        if ( data.has("MailTypeOnAssignmentProjectManager") )
            return data.stringValue("MailTypeOnAssignmentProjectManager");
        return DEFAULT_MailTypeOnAssignmentProjectManager;
    }
    
    /**
     * Typ der Mail, wenn sich die Auftagsverantwortung andert
     */
    @Override
    public void setMailTypeOnAssignmentProjectManager(String value)
    { 
        if ( data.has("MailTypeOnAssignmentProjectManager") )
            data.setValue("MailTypeOnAssignmentProjectManager", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'MailTypeOnAssignmentProjectManager'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Typ der Mail, wenn sich die Auftagsverantwortung andert
     */
    @Override
    public boolean getNull_MailTypeOnAssignmentProjectManager()
    { 
        if ( data.has("MailTypeOnAssignmentProjectManager") )
            return data.getNull("MailTypeOnAssignmentProjectManager" );
        else
            return true;
    }
    
    /**
     * Typ der Mail, wenn sich die Auftagsverantwortung andert
     */
    @Override
    public void setNull_MailTypeOnAssignmentProjectManager()
    { 
        data.setNull( "MailTypeOnAssignmentProjectManager" );
    }

    // AbsenceApplicationRav

    /**
     * Name ravX-Datei fuer die Eingabe der Abwesenheite
     */
    @Override
    public String getAbsenceApplicationRav()
    { 
        // Returns the file name "AbsenceApplicationView.rav" when the key is absent.
        if ( data.has("AbsenceApplicationRav") )
            return data.stringValue("AbsenceApplicationRav");
        else
            return "AbsenceApplicationView.rav";
    }
    
    /**
     * Name ravX-Datei fuer die Eingabe der Abwesenheite
     */
    @Override
    public void setAbsenceApplicationRav(String value)
    { 
        if ( data.has("AbsenceApplicationRav") )
            data.setValue("AbsenceApplicationRav", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'AbsenceApplicationRav'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Name ravX-Datei fuer die Eingabe der Abwesenheite
     */
    @Override
    public boolean getNull_AbsenceApplicationRav()
    { 
        if ( data.has("AbsenceApplicationRav") )
            return data.getNull("AbsenceApplicationRav" );
        else
            return true;
    }
    
    /**
     * Name ravX-Datei fuer die Eingabe der Abwesenheite
     */
    @Override
    public void setNull_AbsenceApplicationRav()
    { 
        data.setNull( "AbsenceApplicationRav" );
    }

    // AbsenceComment

    /**
     * Pretext im Comment-Feld der Eingabe der Abwesenheit, z.B. um auf Ansprechpartner hinzuweise
     */
    @Override
    public String getAbsenceComment()
    { 
        // Returns an empty string rather than null when the key is absent.
        if ( data.has("AbsenceComment") )
            return data.stringValue("AbsenceComment");
        else
            return "";
    }
    
    /**
     * Pretext im Comment-Feld der Eingabe der Abwesenheit, z.B. um auf Ansprechpartner hinzuweise
     */
    @Override
    public void setAbsenceComment(String value)
    { 
        if ( data.has("AbsenceComment") )
            data.setValue("AbsenceComment", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'AbsenceComment'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Pretext im Comment-Feld der Eingabe der Abwesenheit, z.B. um auf Ansprechpartner hinzuweise
     */
    @Override
    public boolean getNull_AbsenceComment()
    { 
        if ( data.has("AbsenceComment") )
            return data.getNull("AbsenceComment" );
        else
            return true;
    }
    
    /**
     * Pretext im Comment-Feld der Eingabe der Abwesenheit, z.B. um auf Ansprechpartner hinzuweise
     */
    @Override
    public void setNull_AbsenceComment()
    { 
        data.setNull( "AbsenceComment" );
    }

    // ShowBookings

    /**
     * Ob Buchungen auf das Projekt angezeigt werden, auch wenn er nicht selbst Bucher is
     */
    @Override
    public boolean getShowBookings()
    { 
        // Returns false when the key is absent.
        if ( data.has("ShowBookings") )
            return data.booleanValue("ShowBookings");
        else
            return false;
    }
    
    /**
     * Ob Buchungen auf das Projekt angezeigt werden, auch wenn er nicht selbst Buchet hat
     */
    @Override
    public void setShowBookings(boolean value)
    { 
        if ( data.has("ShowBookings") )
            data.setValue("ShowBookings", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'ShowBookings'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Ob Buchungen auf das Projekt angezeigt werden, auch wenn er nicht selbst Buchet hat
     */
    @Override
    public boolean getNull_ShowBookings()
    { 
        if ( data.has("ShowBookings") )
            return data.getNull("ShowBookings" );
        else
            return true;
    }
    
    /**
     * Ob Buchungen auf das Projekt angezeigt werden, auch wenn er nicht selbst Buchet hat
     */
    @Override
    public void setNull_ShowBookings()
    { 
        data.setNull( "ShowBookings" );
    }

    // HideChartParameterDialog

    /**
     * Parameterdialog nicht anzeige
     */
    @Override
    public boolean getHideChartParameterDialog()
    { 
        // Returns false when the key is absent.
        if ( data.has("HideChartParameterDialog") )
            return data.booleanValue("HideChartParameterDialog");
        else
            return false;
    }
    
    /**
     * Parameterdialog nicht anzeige
     */
    @Override
    public void setHideChartParameterDialog(boolean value)
    { 
        if ( data.has("HideChartParameterDialog") )
            data.setValue("HideChartParameterDialog", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'HideChartParameterDialog'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Parameterdialog nicht anzeige
     */
    @Override
    public boolean getNull_HideChartParameterDialog()
    { 
        if ( data.has("HideChartParameterDialog") )
            return data.getNull("HideChartParameterDialog" );
        else
            return true;
    }
    
    /**
     * Parameterdialog nicht anzeige
     */
    @Override
    public void setNull_HideChartParameterDialog()
    { 
        data.setNull( "HideChartParameterDialog" );
    }

    // CommentField

    /**
     * Feld fuer den Kommentar in Abwesenheiten bzw. fuer Wochenzeiten
     */
    @Override
    public String getCommentField()
    { 
        // Falls back to DEFAULT_CommentField when the store has no "CommentField" key.
        if ( data.has("CommentField") )
            return data.stringValue("CommentField");
        return DEFAULT_CommentField;
    }
    
    /**
     * Feld fuer den Kommentar in Abwesenheiten bzw. fuer Wochenzeiten
     */
    @Override
    public void setCommentField(String value)
    { 
        if ( data.has("CommentField") )
            data.setValue("CommentField", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'CommentField'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Feld fuer den Kommentar in Abwesenheiten bzw. fuer Wochenzeiten
     */
    @Override
    public boolean getNull_CommentField()
    { 
        if ( data.has("CommentField") )
            return data.getNull("CommentField" );
        else
            return true;
    }
    
    /**
     * Feld fuer den Kommentar in Abwesenheiten bzw. fuer Wochenzeiten
     */
    @Override
    public void setNull_CommentField()
    { 
        data.setNull( "CommentField" );
    }

    // SelectToDeleteAbsences

    /**
     * Genehmigte Abwesenheiten im Hauptannwahlprojekt loeschbar mache
     */
    @Override
    public String getSelectToDeleteAbsences()
    { 
        // The default is the string "0", kept as text like SendAbsentSheetToGroup.
        if ( data.has("SelectToDeleteAbsences") )
            return data.stringValue("SelectToDeleteAbsences");
        else
            return "0";
    }
    
    /**
     * Genehmigte Abwesenheiten im Hauptannwahlprojekt loeschbar mache
     */
    @Override
    public void setSelectToDeleteAbsences(String value)
    { 
        if ( data.has("SelectToDeleteAbsences") )
            data.setValue("SelectToDeleteAbsences", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'SelectToDeleteAbsences'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Genehmigte Abwesenheiten im Hauptannwahlprojekt loeschbar mache
     */
    @Override
    public boolean getNull_SelectToDeleteAbsences()
    { 
        if ( data.has("SelectToDeleteAbsences") )
            return data.getNull("SelectToDeleteAbsences" );
        else
            return true;
    }
    
    /**
     * Genehmigte Abwesenheiten im Hauptannwahlprojekt loeschbar mache
     */
    @Override
    public void setNull_SelectToDeleteAbsences()
    { 
        data.setNull( "SelectToDeleteAbsences" );
    }

    // AbsenceApplicationMaxDays

    /**
     * Maximale Anzahl von Tagen, die im Abwesenheitsantrag gleichzeitig beantragt werden duerfe
     */
    @Override
    public int getAbsenceApplicationMaxDays()
    { 
        // Returns 365 when the key is absent. A stored value replaces it, for example a stored 30
        // is returned as 30.
        if ( data.has("AbsenceApplicationMaxDays") )
            return data.intValue("AbsenceApplicationMaxDays");
        else
            return 365;
    }
    
    /**
     * Maximale Anzahl von Tagen, die im Abwesenheitsantrag gleichzeitig beantragt werden duerfe
     */
    @Override
    public void setAbsenceApplicationMaxDays(int value)
    { 
        if ( data.has("AbsenceApplicationMaxDays") )
            data.setValue("AbsenceApplicationMaxDays", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'AbsenceApplicationMaxDays'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Maximale Anzahl von Tagen, die im Abwesenheitsantrag gleichzeitig beantragt werden duerfe
     */
    @Override
    public boolean getNull_AbsenceApplicationMaxDays()
    { 
        if ( data.has("AbsenceApplicationMaxDays") )
            return data.getNull("AbsenceApplicationMaxDays" );
        else
            return true;
    }
    
    /**
     * Maximale Anzahl von Tagen, die im Abwesenheitsantrag gleichzeitig beantragt werden duerfe
     */
    @Override
    public void setNull_AbsenceApplicationMaxDays()
    { 
        data.setNull( "AbsenceApplicationMaxDays" );
    }

    // TrackEmployeePresencesMaxDays

    /**
     * Anzahl der Tage die ausgewaehlt werden duerfen, um die Anwesenheit zu protokolliere
     */
    @Override
    public int getTrackEmployeePresencesMaxDays()
    { 
        // Returns 180 when the key is absent.
        if ( data.has("TrackEmployeePresencesMaxDays") )
            return data.intValue("TrackEmployeePresencesMaxDays");
        else
            return 180;
    }
    
    /**
     * Anzahl der Tage die ausgewaehlt werden duerfen, um die Anwesenheit zu protokolliere
     */
    @Override
    public void setTrackEmployeePresencesMaxDays(int value)
    { 
        if ( data.has("TrackEmployeePresencesMaxDays") )
            data.setValue("TrackEmployeePresencesMaxDays", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'TrackEmployeePresencesMaxDays'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Anzahl der Tage die ausgewaehlt werden duerfen, um die Anwesenheit zu protokolliere
     */
    @Override
    public boolean getNull_TrackEmployeePresencesMaxDays()
    { 
        if ( data.has("TrackEmployeePresencesMaxDays") )
            return data.getNull("TrackEmployeePresencesMaxDays" );
        else
            return true;
    }
    
    /**
     * Anzahl der Tage die ausgewaehlt werden duerfen, um die Anwesenheit zu protokolliere
     */
    @Override
    public void setNull_TrackEmployeePresencesMaxDays()
    { 
        data.setNull( "TrackEmployeePresencesMaxDays" );
    }

    // AllowBackToPassive

    /**
     * Darf nach Schliessen des Vorgangs der Vorgang wieder in inaktiven Status gesetzt werde
     */
    @Override
    public boolean getAllowBackToPassive()
    { 
        // Returns false when the key is absent.
        if ( data.has("AllowBackToPassive") )
            return data.booleanValue("AllowBackToPassive");
        else
            return false;
    }
    
    /**
     * Darf nach Schliessen des Vorgangs der Vorgang wieder in inaktiven Status gesetzt werde
     */
    @Override
    public void setAllowBackToPassive(boolean value)
    { 
        if ( data.has("AllowBackToPassive") )
            data.setValue("AllowBackToPassive", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'AllowBackToPassive'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Darf nach Schliessen des Vorgangs der Vorgang wieder in inaktiven Status gesetzt werde
     */
    @Override
    public boolean getNull_AllowBackToPassive()
    { 
        if ( data.has("AllowBackToPassive") )
            return data.getNull("AllowBackToPassive" );
        else
            return true;
    }
    
    /**
     * Darf nach Schliessen des Vorgangs der Vorgang wieder in inaktiven Status gesetzt werde
     */
    @Override
    public void setNull_AllowBackToPassive()
    { 
        data.setNull( "AllowBackToPassive" );
    }

    // Probability_Advance

    /**
     * Wahrscheinlichkeit, dass der Vorgang eintrit
     */
    @Override
    public int getProbability_Advance()
    { 
        // Returns 0 when the key is absent. Probability_Active and Probability_Lost behave the
        // same way.
        if ( data.has("Probability_Advance") )
            return data.intValue("Probability_Advance");
        else
            return 0;
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public void setProbability_Advance(int value)
    { 
        if ( data.has("Probability_Advance") )
            data.setValue("Probability_Advance", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'Probability_Advance'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintrit
     */
    @Override
    public boolean getNull_Probability_Advance()
    { 
        if ( data.has("Probability_Advance") )
            return data.getNull("Probability_Advance" );
        else
            return true;
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public void setNull_Probability_Advance()
    { 
        data.setNull( "Probability_Advance" );
    }

    // Probability_Active

    /**
     * Wahrscheinlichkeit, dass der Vorgang eintrit
     */
    @Override
    public int getProbability_Active()
    { 
        // Returns 0 when the key is absent.
        if ( data.has("Probability_Active") )
            return data.intValue("Probability_Active");
        else
            return 0;
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public void setProbability_Active(int value)
    { 
        if ( data.has("Probability_Active") )
            data.setValue("Probability_Active", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'Probability_Active'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public boolean getNull_Probability_Active()
    { 
        if ( data.has("Probability_Active") )
            return data.getNull("Probability_Active" );
        else
            return true;
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public void setNull_Probability_Active()
    { 
        data.setNull( "Probability_Active" );
    }

    // Probability_Lost

    /**
     * Wahrscheinlichkeit, dass der Vorgang eintrit
     */
    @Override
    public int getProbability_Lost()
    { 
        // Returns 0 when the key is absent.
        if ( data.has("Probability_Lost") )
            return data.intValue("Probability_Lost");
        else
            return 0;
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public void setProbability_Lost(int value)
    { 
        if ( data.has("Probability_Lost") )
            data.setValue("Probability_Lost", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'Probability_Lost'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public boolean getNull_Probability_Lost()
    { 
        if ( data.has("Probability_Lost") )
            return data.getNull("Probability_Lost" );
        else
            return true;
    }
    
    /**
     * Wahrscheinlichkeit, dass der Vorgang eintritt
     */
    @Override
    public void setNull_Probability_Lost()
    { 
        data.setNull( "Probability_Lost" );
    }

    // VacationEntitlementOnlyCurrentYear

    /**
     * Nur bis Ende des aktuellen Jahres darf Urlaub genommen werden
     */
    @Override
    public boolean getVacationEntitlementOnlyCurrentYear()
    { 
        // Returns false when the key is absent.
        if ( data.has("VacationEntitlementOnlyCurrentYear") )
            return data.booleanValue("VacationEntitlementOnlyCurrentYear");
        else
            return false;
    }
    
    /**
     * Nur bis Ende des aktuellen Jahres darf Urlaub genommen werde
     */
    @Override
    public void setVacationEntitlementOnlyCurrentYear(boolean value)
    { 
        if ( data.has("VacationEntitlementOnlyCurrentYear") )
            data.setValue("VacationEntitlementOnlyCurrentYear", value );
        else
            throw new RuntimeException( 
                "Cannot set value in field 'VacationEntitlementOnlyCurrentYear'." +
                "Field does not exist in '" + getCaption(true) + "'" );
    }
    
    /**
     * Nur bis Ende des aktuellen Jahres darf Urlaub genommen werde
     */
    @Override
    public boolean getNull_VacationEntitlementOnlyCurrentYear()
    { 
        if ( data.has("VacationEntitlementOnlyCurrentYear") )
            return data.getNull("VacationEntitlementOnlyCurrentYear" );
        else
            return true;
    }
    
    /**
     * Nur bis Ende des aktuellen Jahres darf Urlaub genommen werde
     */
    @Override
    public void setNull_VacationEntitlementOnlyCurrentYear()
    { 
        data.setNull( "VacationEntitlementOnlyCurrentYear" );
    }



    // @begin unspecified-methods
    @Override
    public String getId() {
        // The id is the "Name" value. Renaming the config changes its id as well.
        return getName();
    }
    /**
     * Writes through setName, so setting the id overwrites "Name".
     */
    public void setId(String value) {
        setName(value);
    }
	// @end
}
