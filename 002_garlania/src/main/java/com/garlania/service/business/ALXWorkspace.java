/*
 * Lazily created singleton that holds process-wide static settings: the support end date and
 * expiry flag, directory paths, and the underEclipse flag. It also dispatches property-change
 * events for the single instance. firePropertyChange appends each event to a pending compound
 * event when one exists. Otherwise it wraps the event alone and delivers it at once to the
 * registered listeners. The directory getters resolve user.dir on first use, create that directory
 * if it is absent, and cache the path.
 */
package com.garlania.service.business;

import com.garlania.service.business.auth.AccessManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.extension.ExtensionManager;
import com.garlania.service.business.legacy.eclipse.ListenerList;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.property.CompoundPropertyChangeEvent;
import com.garlania.service.business.property.CompoundPropertyChangeListener;
import com.garlania.service.business.property.PropertyChangeEvent;
import com.garlania.service.business.support.SupportManager;
import com.garlania.service.business.validation.ValidationManager;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated global workspace holder.
 */
@Deprecated // DO NOT use it
public class ALXWorkspace {

    private static final Logger LOGGER = LoggerFactory.getLogger(ALXWorkspace.class);

    private static ALXWorkspace instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ALXWorkspace getInstance() {
        if ( instance == null ) {
            instance = new ALXWorkspace();
        }
        return instance;
    }

    /**
     * Only setSupportEndDate sets this to true. Nothing shown here sets it back to false.
     */
    private static boolean supportExpired = false;

    private static Date supportEndDate = null;

    public static boolean CLOUD_ENABLED = false;
    private static String publicWorkspaceDir;
    private static String userWorkspaceDir;

    private static String instalationDir;
    private static String instalationAnyLogicDir;

    private static String eclipseWorkspaceDir;

    /**
     * Defaults to true, so path getters use the eclipseWorkspaceDir form until
     * setUnderEclipse(false) is called.
     */
    private static boolean underEclipse = true;

    private ALXWorkspace() {
    }

    public static boolean isPLE() {
        return false;
    }

    // ===== notify method ===========================

    private final ListenerList<CompoundPropertyChangeListener> compoundPropertyChangeListeners = new ListenerList<>();
    /**
     * While this is non-null it takes precedence over the batch-update event, and events are
     * collected into it instead of being delivered.
     */
    private CompoundPropertyChangeEvent compoundPropertyChangeEventForStack; // for stack
    private CompoundPropertyChangeEvent compoundPropertyChangeEventForBatchUpdate; // for batch update of properties
    private int batchUpdateCounter = 0;

    public void firePropertyChange(Object owner, String propertyName) {
        // Fires the event with null old and new values.
        firePropertyChange(owner, propertyName, null, null);
    }

    public void firePropertyChange(Object owner, String propertyName, Object oldValue, Object newValue) {
        firePropertyChange(new PropertyChangeEvent(owner, propertyName, oldValue, newValue));
    }

    public void firePropertyChange(PropertyChangeEvent e) {
        // Events are delivered right away only when neither pending compound event is set. In that
        // case each event is wrapped in its own one-element compound event.
        if (compoundPropertyChangeEventForStack != null) { // command stack
            compoundPropertyChangeEventForStack.addEvent(e);
        } else if (compoundPropertyChangeEventForBatchUpdate != null) { // batch update
            compoundPropertyChangeEventForBatchUpdate.addEvent(e);
        } else {
            fireCompoundPropertyChange(new CompoundPropertyChangeEvent(Collections.singletonList(e)));
        }
    }

    private void fireCompoundPropertyChange(CompoundPropertyChangeEvent evt) {
        // checkEvent decides whether a listener receives the event at all. An exception from
        // either call is caught inside the callback and logged at debug level, so it does not
        // propagate out of forEach.
        compoundPropertyChangeListeners.forEach(l -> {
            try {
                if (l.checkEvent(evt)) {
                    l.propertyChange(evt);
                }
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
        });
    }

    // ===== accessors ==================================================
    public CommandStack getCommandStack() {
        return null;
    }

    public ScenarioManager getScenarioManager() {
        return null;
    }

    public AccessManager getAccessManager() {
        return null;
    }

    public RunManager getRunManager() {
        return null;
    }

    public ExperimentManager getExperimentManager() {
        return null;
    }

    public ExternalTableManager getExternalTableManager() {
        return null;
    }

    public PersistableManager getPersistableManager() {
        return null;
    }

    public CommonManager getCommonManager() {
        return null;
    }

    public ProjectUnitManager getUnitManager() {
        return null;
    }

    public CustomTypeManager getCustomTypeManager() {
        return null;
    }


    public static boolean isUnderEclipse() {
        return underEclipse;
    }

    public static void setUnderEclipse(boolean underEclipse) {
        ALXWorkspace.underEclipse = underEclipse;
    }


    public StatisticsManager getStatisticsManager() {
        return null;
    }

    public ValidationManager getValidationManager() {
        return null;
    }

    public ExtensionManager getExtensionManager() {
        return null;
    }


    /**
     * The first call stores user.dir, creating the directory if it does not exist. Later calls
     * return the cached string without touching the file system.
     */
    public static String getInstalationDir() {
        if (instalationDir == null) {
            String dirPath = System.getProperty("user.dir");
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            instalationDir = dirPath;
        }
        return instalationDir;
    }

    /**
     * Resolves from user.dir the same way getInstalationDir does, but into its own cache.
     */
    private static String getEclipseWorkspaceDir() {
        if (eclipseWorkspaceDir == null) {
            String dirPath = System.getProperty("user.dir");
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            eclipseWorkspaceDir = dirPath;
        }
        return eclipseWorkspaceDir;
    }

    public static String getLicensingAgreementDir() {
        // For a user.dir value D, this yields D\..\License when underEclipse is true and D\License
        // otherwise.
        return isUnderEclipse() ? getEclipseWorkspaceDir() + "\\..\\License" : getInstalationDir() + "\\License";
    }

    public static String getWhatsNewDir() {
        // Uses the same choice as the licensing directory, with whatsnew in place of License.
        return isUnderEclipse() ? getEclipseWorkspaceDir() + "\\..\\whatsnew" : getInstalationDir() + "\\whatsnew";
    }

    public static String getExportToCloudModelDir() {
        return ("Model/ALX_Model exported for cloud");
    }


    public SupportManager getSupportManager() {
        return null;
    }

    public InitialStateManager getInitialStateManager() {
        return null;
    }

    //=================================================================================================================

    public static Date getSupportEndDate() {
        return supportEndDate;
    }

    public static void setSupportEndDate(Date supportEndDate) {
        ALXWorkspace.supportEndDate = supportEndDate;
        // Marks support as expired when the given date lies before the current time. A null or
        // future date leaves the flag as it was.
        if (supportEndDate != null && supportEndDate.before(new Date())) {
            supportExpired = true;
        }
    }

    public static boolean isSupportExpired() {
        return supportExpired;
    }

    public static boolean isPro() {
        return true;
    }

    public static final String ANYLOGIC_EXE_NAME = "AnyLogic.exe";
    private static final String ANYLOGIC_EXE_RELATIVE_DIR = "AnyLogic/AnyLogic.exe";

}
