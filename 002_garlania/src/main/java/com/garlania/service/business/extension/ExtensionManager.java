/*
 * Tracks extension jars that contribute classes to the CustomTypeManager by comparing what was
 * last applied and persisted with what is found now. The constructor runs init, which loads the
 * applied list from secure preferences. It then calls refresh, which scans built-in and user jars
 * into current and diffs the two into merged, tagging each class ADDED, CHANGED, REMOVED or SAME.
 * apply registers or unregisters classes from that diff, makes current the new applied list,
 * persists it and refreshes again. Each parsed jar gets its own URLClassLoader, and all of them
 * stay open until cleanup closes them.
 */
package com.garlania.service.business.extension;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.project.Extension;
import com.garlania.data.project.ExtensionClass;
import com.garlania.data.project.ExtensionClassStatus;
import com.garlania.data.util.ExceptionUtil;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.ALXWorkspace;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.legacy.eclipse.ISecurePreferences;
import com.garlania.service.business.legacy.eclipse.SecurePreferencesFactory;
import com.garlania.service.business.util.FileUtil;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class ExtensionManager implements IAlxInitializationProgressEventPublisher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtensionManager.class);

    /**
     * Extensions as last applied. init fills it from secure preferences, and apply replaces it
     * with current, keeping current's order.
     */
    private List<Extension> applied;
    /**
     * Extensions found in the jar files right now, newest creation time first; refreshCurrent
     * rebuilds it.
     */
    private List<Extension> current;
    /**
     * Per-class diff of current against applied, each entry tagged with a status. apply sets it to
     * null so that the following refresh always rebuilds it.
     */
    private List<ExtensionClass> merged;

    /**
     * One loader per parsed jar, kept open so the classes loaded from it stay usable until
     * cleanup.
     */
    private final List<URLClassLoader> classloaders = new ArrayList<>();
    private static final String DEFAULT_EXTENSIONS_DIR = "extensions/";
    /**
     * Static and assigned by the constructor; getExtensionFiles reads it when listing user jars.
     */
    private static String userExtensionsDir;
    private final BusinessConfiguration businessConfiguration;
    private final ApplicationEventPublisher eventPublisher;


    public ExtensionManager(@Value("${alx.extensions.userExtensionsDir}") String userExtensionsDir,
                            BusinessConfiguration businessConfiguration, ApplicationEventPublisher eventPublisher) {


        this.businessConfiguration = businessConfiguration;
        this.eventPublisher = eventPublisher;
        try {
            ExtensionManager.userExtensionsDir = userExtensionsDir;
            LOGGER.info("Create extension manager");
            init();
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
            // If init fails part-way, each list still gets an empty value here, so the getters,
            // refresh and apply do not meet null.
            if (applied == null) {
                applied = new ArrayList<>();
            }
            if (current == null) {
                current = new ArrayList<>();
            }
            if (merged == null) {
                merged = new ArrayList<>();
            }
        }
    }

    /**
     * Registers template classes by name through this class's own loader rather than through
     * extension jars. A name that cannot be resolved is logged at debug level and skipped, so the
     * remaining names are still added.
     */
    public void initInCloud(SimulationData simulationData, List<String> templates) {
        CustomTypeManager customTypeManager = ALXWorkspace.getInstance().getCustomTypeManager();
        templates.forEach(t -> {
            try {
                Class<?> cls = getClass().getClassLoader().loadClass(t);
                LOGGER.debug("resolved {}", cls);
                customTypeManager.addClass(cls);
            } catch (NoClassDefFoundError | ClassNotFoundException e) {
                LOGGER.debug("Exception", e);
            }
        });

    }

    /**
     * Walks the given directory tree and turns every regular file into an Extension named after
     * the file, with all its accepted classes enabled. Before returning it also refreshes current
     * and merged and applies with initial=true. An IOException from reading attributes is rethrown
     * as a RuntimeException.
     */
    private List<Extension> readExtensionFiles(String defaultExtensionsDir) {
        try (Stream<Path> paths = Files.walk(Paths.get(defaultExtensionsDir))) {

            // Read extensions from the sources path and convert to extension list.
            List<Extension> extensionList =
                    paths
                            .filter(Files::isRegularFile)
                            .map(path -> {
                                try {
                                    BasicFileAttributes attr = Files.readAttributes(path.toAbsolutePath(), BasicFileAttributes.class);
                                    Extension ext = new Extension();

                                    ext.setId(path.getFileName().toString());
                                    ext.setJarURL(new URL(path.toString()));
                                    ext.setCreationTime(attr.creationTime().toMillis());

                                    List<ExtensionClass> extensionClasses = getClasses(ext);
                                    extensionClasses.forEach((extensionClass) -> extensionClass.setEnabled(true));

                                    ext.setClasses(extensionClasses);
                                    return ext;
                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                }
                            })
                            .collect(Collectors.toList());

            // Synchronize current and applied extensions
            refresh(applied.isEmpty());

            // Apply extensions from sources path
            apply(true);

            return extensionList;
        } catch (IOException e) {
            LOGGER.warn("Cannot read extensions from dir: " + defaultExtensionsDir);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds applied from the node tree that saveToProperties writes: one child per extension id
     * holding jarURL, alpPath and creationTime, and below it one child per class name holding
     * enabled. No Class objects are loaded here, so these ExtensionClass entries carry only a name
     * and a flag. When nothing is saved, refresh gets firstInit=true. apply(true) then only resets
     * state and persists, without touching the CustomTypeManager.
     */
    private void init() {
        ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();

        if(securePreferences != null) {
            ISecurePreferences extensionsNode = securePreferences.node("extensions");
            applied = Stream.of(extensionsNode.childrenNames())
            .map(extensionsNode::node)
                            .map(ExceptionUtil.logException(LOGGER, (extNode) -> {
                                Extension ext = new Extension();


                   		        ISecurePreferences node = (ISecurePreferences)extNode;
                                ext.setId(node.name());
                                ext.setJarURL(new URL(node.get("jarURL", "")));
                                ext.setAlpPath(node.get("alpPath", ""));
                                ext.setCreationTime(node.getLong("creationTime", 0));
                                List<ExtensionClass> classes = Stream.of(node.childrenNames())
                                                                .map(node::node)
                                                                .map(ExceptionUtil.logException(LOGGER, (child) -> {
                                                                    ISecurePreferences clsNode = (ISecurePreferences)child;
                                                                    ExtensionClass extensionClass = new ExtensionClass(ext);
                                                                    extensionClass.setClsName(clsNode.name());
                                                                    // A class with no stored flag reads as disabled.
                                                                    extensionClass.setEnabled(clsNode.getBoolean("enabled", false));
                                                                    return extensionClass;
                                                                    }))
                                                                .collect(Collectors.toList());
                                ext.setClasses(classes);
                                return ext;
                            }))
                            .collect(Collectors.toList());
        } else {
            this.applied = new ArrayList<>();
        }

        LOGGER.info("Init extension manager");
        refresh(this.applied.isEmpty());
        apply(true);
    }

    /**
     * Get cumulative classes from applied extensions.
     */
    public List<ExtensionClass> getExtensionClasses() {

        // Flattens the classes of all applied extensions into a new read-only list; the
        // ExtensionClass objects themselves are shared between the two.
        return Collections.unmodifiableList(
                        applied.stream()
                .flatMap(ext -> ext.getClasses().stream())
                .collect(Collectors.toList())
                );
    }

    /**
     * Get merged classes.
     */
    public List<ExtensionClass> getMergedExtensionClasses() {
        // A read-only view. It reflects later changes made to the same list, but not a new list
        // that refreshMerged assigns.
        return Collections.unmodifiableList(merged);
    }
    /**
     * Generate new id.
     */
    private static String generateId() {
        // The current time in milliseconds, used as the id of an extension that applied does not
        // know yet.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Refresh extensions.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * Synchronized so that concurrent refreshes do not interleave their updates to current and
     * merged. merged is recomputed only when it is missing or when the rebuilt current list is not
     * equal to the previous one. Otherwise the flags that callers set on merged entries are kept.
     */
    private synchronized void refresh(boolean firstInit) {
        List<Extension> oldCurrent = current;
        refreshCurrent(firstInit);

        if(merged == null || !current.equals(oldCurrent)) {
            refreshMerged();
        }
    }

    /**
     * Maps each jar URL to an Extension. It reuses the applied entry, and failing that the
     * previous current entry, while that entry's updatedTime still equals the file's modification
     * time; only otherwise is the jar parsed again. A re-parsed jar known to applied keeps its id,
     * creation time and URL, so its preferences stay under the same key. An unknown jar gets a new
     * id and the present time.
     */
    private void refreshCurrent(boolean firstInit) {

        LOGGER.info("Refresh extensions");

        current = getExtensionFiles(firstInit).stream()
                .map(f -> {
                    Extension ea = applied.stream().filter(e -> e.getJarURL().equals(f)).findAny().orElse(null);
                    // lastModified(f) is 0 when the URL does not name an existing file.
                    if(ea != null && ea.getUpdatedTime() == lastModified(f)) {
                        // Same
                        return ea;
                    }

                    Extension ec = (current == null) ? null : current.stream().filter(e -> e.getJarURL().equals(f)).findAny().orElse(null);
                    if(ec != null && ec.getUpdatedTime() == lastModified(f)) {
                        // Same
                        return ec;
                    }

                    // Changed or added
                    ec = new Extension();

                    if(ea != null) {
                        ec.setId(ea.getId());
                        ec.setCreationTime(ea.getCreationTime());
                        ec.setJarURL(ea.getJarURL());
                    } else {
                        ec.setId(generateId());
                        ec.setCreationTime(System.currentTimeMillis());
                        ec.setJarURL(f);
                    }

                    // Stores the modification time that the reuse checks above compare against on
                    // the next refresh.
                    ec.setUpdatedTime(lastModified(f));

                    List<ExtensionClass> classes = getClasses(ec);

                    ec.setClasses(classes);

                    if(!classes.isEmpty()) {
                        // The package name comes from the first accepted class only.
                        ec.setPackageName(classes.get(0).getCls().getPackage().getName());
                    }

                    return ec;
                })
        .sorted((e1, e2) ->(int) Math.signum(-e1.getCreationTime() + e2.getCreationTime()))
        .collect(Collectors.toList());
    }

    /**
     * Modification time of the file a URL names; for a jar entry, of the enclosing archive.
     */
    private static long lastModified(URL f) {
        try {
            URL fileUrl = f;
            URLConnection connection = f.openConnection();
            // A jar: URL, such as a built-in extension inside the application archive, is resolved
            // to the archive file itself, because File needs a file URI.
            if (connection instanceof JarURLConnection) {
                fileUrl = ((JarURLConnection) connection).getJarFileURL();
            }
            return new File(fileUrl.toURI()).lastModified();
        } catch (Exception e) {
            // Any failure, such as a URI that does not name a file, also yields 0.
            LOGGER.debug("Exception", e);
            return 0;
        }
    }

    /**
     * Get extension files
     */
    public List<URL> getExtensionFiles() {
        return getExtensionFiles(false);
    }
    /**
     * Collects built-in jars from the classpath folder extensions/ in enum order, followed by the
     * files of the user folder. A built-in whose resource is absent is left out. listFiles returns
     * null when the folder is missing or not a directory; that case is logged and the user folder
     * is skipped.
     */
    private List<URL> getExtensionFiles(boolean firstInit) {
        List<URL> listOfFiles = new ArrayList<>();

        for(ALXExtensionsEnum extension : ALXExtensionsEnum.values()) {
            LOGGER.info("Reading built-in extension: " + extension);

            URL fileResource = this.getClass().getClassLoader().getResource(
                    DEFAULT_EXTENSIONS_DIR + extension.getExtensionJarFile());

            if (fileResource != null) {
                LOGGER.info("Extension file: " + fileResource.getPath());
                listOfFiles.add(fileResource);
            }
        }

        // User jars are read only when isNotPLE() is true, while built-ins are listed in every
        // case.
        if(businessConfiguration.isNotPLE()) {

            LOGGER.info("Reading user extensions from folder: " + userExtensionsDir);
            File folder = new File(userExtensionsDir);
            if (businessConfiguration.isNotPLE() && folder != null && folder.listFiles() != null) {
                List<File> fileList = Arrays.asList(folder.listFiles());

                listOfFiles.addAll(fileList.stream()
                        .map((file) -> {
                            try {
                                return file.toURI().toURL();
                            } catch (MalformedURLException e) {
                                throw new RuntimeException(e);
                            }
                        })
                        .collect(Collectors.toList()));
                LOGGER.info(String.format("%s extensions found: [%s]",
                        fileList.size(),
                        fileList.stream().map(File::getName).collect(Collectors.joining(", "))));

            } else {
                LOGGER.info("User extensions folder does not exist or empty");
            }
        }

        // Use jar files only
        return listOfFiles.stream()
                .filter((f) -> f.getFile().endsWith(".jar"))
                .collect(Collectors.toList());
    }

    /**
     * Parse extension file to extensions list.
     */
    private List<ExtensionClass> getClasses(Extension ext) {

            LOGGER.info("parsing " + ext.getJarURL());

            URL jarURL = ext.getJarURL();

            List<ExtensionClass> classes = new ArrayList<>();
            try {
                // The jar is first copied to a temporary file, so that one packed inside the
                // application archive can be read as a standalone file by ZipInputStream and
                // URLClassLoader. The copy is deleted when the JVM exits.
                File tempJar = FileUtil.createTempFile("extension", ".jar");
                try(InputStream is = jarURL.openStream()) {
                    Files.copy(is, tempJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                tempJar.deleteOnExit();

                URL tempJarUrl = tempJar.toURI().toURL();
                try(ZipInputStream zip = new ZipInputStream(tempJarUrl.openStream())) {
                    // The parent is this class's loader, so types shared with the application
                    // resolve to the same classes. The loader is kept in classloaders and left
                    // open because the returned Class objects depend on it.
                    URLClassLoader classLoader = new URLClassLoader(new URL[] { tempJarUrl }, this.getClass().getClassLoader());
                    classloaders.add(classLoader);
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                            // This ZipEntry represents a class. Now, what class does it represent?
                            String className = entry.getName().replace('/', '.'); // including ".class"
                            // For example, the entry a/b/Foo.class becomes a.b.Foo once the
                            // slashes are replaced and the six-character suffix is cut off.
                            className = className.substring(0, className.length() - ".class".length());
                            try {

                                Class<?> cls = classLoader.loadClass(className);
                                // Only classes approved by CustomTypeManager.isAccepted become
                                // ExtensionClass entries. ReflectionUtil.getFields is called with
                                // its result unused, so a NoClassDefFoundError it raises drops the
                                // class just like a failed load.
                                if (CustomTypeManager.isAccepted(cls)) {
                                    ReflectionUtil.getFields(cls);

                                    ExtensionClass extensionClass = new ExtensionClass(ext);
                                    extensionClass.setCls(cls);
                                    extensionClass.setClsName(cls.getName());
                                    classes.add(extensionClass);
                                }
                            } catch (NoClassDefFoundError e) {
                                // A class whose dependencies cannot be resolved is skipped, and
                                // the scan goes on.
                                LOGGER.debug("Exception", e);
                            }
                        }
                    }
                }
            } catch (Exception e)  {
                // Any other exception, such as a failed copy or a ClassNotFoundException, ends the
                // scan, and the classes found so far are returned.
                LOGGER.debug("Exception", e);
            }
            return classes;
    }

    /**
     * Refresh merged list.
     */
    private void refreshMerged() {
        // Statuses and enabled flags are written onto the ExtensionClass objects of current and
        // applied themselves, so merged shares those objects.
        merged = new ArrayList<ExtensionClass>();

        for(Extension ec : current) {
            Extension ea = applied.stream().filter(e -> e.getJarURL().equals(ec.getJarURL())).findAny().orElse(null);
            // A jar absent from applied contributes all its classes as ADDED and enabled.
            if(ea == null) {
                for(ExtensionClass cc : ec.getClasses()) {
                    cc.setEnabled(true);
                    cc.setStatus(ExtensionClassStatus.ADDED);
                    merged.add(cc);
                }
                continue;
            }
            // A jar whose updatedTime differs from the applied one is compared class by class by
            // name. New names are ADDED. Matches are CHANGED and carry over the applied enabled
            // flags, with the applied Class kept as oldCls. Applied names no longer present are
            // REMOVED and disabled.
            if(ea.getUpdatedTime() != ec.getUpdatedTime()) {
                for(ExtensionClass cc : ec.getClasses()) {
                    ExtensionClass ca = ea.getClasses().stream().filter(c -> c.getClsName().equals(cc.getClsName())).findAny().orElse(null);
                    if(ca == null) {
                        cc.setEnabled(true);
                        cc.setStatus(ExtensionClassStatus.ADDED);
                        merged.add(cc);
                       continue;
                    }

                    cc.setOldEnabled(ca.isOldEnabled());
                    cc.setEnabled(ca.isEnabled());
                    cc.setOldCls(ca.getCls());
                    cc.setStatus(ExtensionClassStatus.CHANGED);
                    merged.add(cc);
                }
                for(ExtensionClass ca : ea.getClasses()) {
                    ExtensionClass cc = ec.getClasses().stream().filter(c -> c.getClsName().equals(ca.getClsName())).findAny().orElse(null);
                    if(cc == null) {
                        ca.setEnabled(false);
                        ca.setStatus(ExtensionClassStatus.REMOVED);
                        merged.add(ca);
                    }
                }
                continue;
            }

            // Unchanged jar: every class becomes SAME and keeps its own flags.
            for(ExtensionClass cc : ec.getClasses()) {
                cc.setStatus(ExtensionClassStatus.SAME);
                merged.add(cc);
            }
        }

        // Jars that were applied before but are no longer found mark all their classes REMOVED and
        // disabled.
        for(Extension ea : applied) {
           Extension ec = current.stream().filter(e -> e.getJarURL().equals(ea.getJarURL())).findAny().orElse(null);
           if(ec == null) {
               for(ExtensionClass ca : ea.getClasses()) {
                   ca.setEnabled(false);
                   ca.setStatus(ExtensionClassStatus.REMOVED);
                   merged.add(ca);
               }
           }
        }

        // An ADDED class is disabled when another entry with the same name is enabled, so each
        // name is registered once. Entries are checked in list order. With two enabled ADDED
        // entries named X, the first is disabled because the second is enabled, and the second
        // stays enabled because the first no longer is.
        for(ExtensionClass c : merged) {
            if(c.getStatus() == ExtensionClassStatus.ADDED && merged.stream().anyMatch(c1 -> c1 != c && c1.getClsName().equals(c.getClsName()) && c1.isEnabled())) {
                c.setEnabled(false);
            }
        }
    }

    /**
     * Apply changes from configuration.
     */
    public void apply(boolean initial) {
        // With initial false, changes reach the CustomTypeManager in a fixed order: REMOVED
        // classes that were enabled are removed, then the old class behind each CHANGED entry is
        // removed before its new class is added. SAME entries are added or removed only where
        // enabled differs from oldEnabled, and enabled ADDED entries are added last.
        if(!initial) {
            CustomTypeManager customTypeManager = ALXWorkspace.getInstance().getCustomTypeManager();

            merged.stream()
                    .filter(c -> c.getStatus() == ExtensionClassStatus.REMOVED && c.isOldEnabled())
                    .forEach(c -> {
                        customTypeManager.removeClass(c.getCls());
                    });
            merged.stream()
                    .filter(c -> c.getStatus() == ExtensionClassStatus.CHANGED && c.isOldEnabled())
                    .forEach(c -> {
                        customTypeManager.removeClass(c.getOldCls());
                    });
            merged.stream()
                    .filter(c -> c.getStatus() == ExtensionClassStatus.CHANGED && c.isEnabled())
                    .forEach(c -> {
                        customTypeManager.addClass(c.getCls());
                    });
            merged.stream()
                    .filter(c -> c.getStatus() == ExtensionClassStatus.SAME && c.isOldEnabled() && !c.isEnabled())
                    .forEach(c -> {
                        customTypeManager.removeClass(c.getCls());
                    });
            merged.stream()
                    .filter(c -> c.getStatus() == ExtensionClassStatus.SAME && !c.isOldEnabled() && c.isEnabled())
                    .forEach(c -> {
                        customTypeManager.addClass(c.getCls());
                    });
            merged.stream()
                    .filter(c -> c.getStatus() == ExtensionClassStatus.ADDED && c.isEnabled())
                    .forEach(c -> {
                        customTypeManager.addClass(c.getCls());
                    });
        }
        // Every current class then becomes the new baseline: status SAME, with oldEnabled and
        // oldCls taken from the present values, which the next apply compares against.
        current.stream()
                .flatMap(e -> e.getClasses().stream())
                .forEach(c -> {
                    c.setStatus(ExtensionClassStatus.SAME);
                    c.setOldEnabled(c.isEnabled());
                    c.setOldCls(c.getCls());
                });


        // When no jars were found, applied and its stored preferences are left as they are.
        // Otherwise the stored nodes of extensions dropped from current are deleted, current
        // becomes applied, and each extension is written back.
        if(!current.isEmpty()) {
            applied.stream().filter(e -> !current.contains(e)).forEach(ExtensionManager::removeFromProperties);
            applied = current;
            applied.forEach(ExtensionManager::saveToProperties);
        }

        // Clearing merged makes the refresh below rebuild it against the updated applied list,
        // even when current itself is unchanged.
        merged = null;

        refresh();
    }

    /**
     * Writes the layout that init reads back: under extensions/<id> go jarURL, alpPath (null
     * stored as empty) and creationTime, plus one child per class name holding its enabled flag.
     * updatedTime and packageName are not written. A failing class node is logged and skipped,
     * other failures are logged at debug level only, and flush is called once after all nodes are
     * written.
     */
    private static void saveToProperties(Extension ext) {
        try {
            ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
            ISecurePreferences node = preferences.node("extensions");
            ISecurePreferences extNode = node.node(ext.getId());
            extNode.put("jarURL", ext.getJarURL().toString(), false);
            extNode.put("alpPath", ext.getAlpPath() == null ? "" : ext.getAlpPath(), false);
            extNode.putLong("creationTime", ext.getCreationTime(), false);
            ext.getClasses().forEach(extCls -> {
                try {
                    ISecurePreferences clsNode = extNode.node(extCls.getClsName());
                    clsNode.putBoolean("enabled", extCls.isEnabled(), false);
                } catch (Exception e1) {
                    LOGGER.debug("Exception", e1);
                }
            });
            preferences.flush();
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
        }
    }

    /**
     * Removes the extension's node keyed by its id, then flushes; failures are logged at debug
     * level only.
     */
    private static void removeFromProperties(Extension ext) {
        try {
            ISecurePreferences preferences = SecurePreferencesFactory.getDefault();
            preferences.node("extensions").node(ext.getId()).removeNode();
            preferences.flush();
        } catch (Exception e) {
            LOGGER.debug("Exception", e);
        }
    }

    public List<Extension> getApplied() {
        // Returns the live list itself; apply later replaces it with current.
        return applied;
    }

    public List<Extension> getCurrent() {
        return current;
    }

    /**
     * Closes every loader that getClasses created. The list is not emptied, so the closed loaders
     * remain referenced.
     */
    public void cleanup() {
        classloaders.forEach(c -> {
            try {
                c.close();
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
        });
    }

    /**
     * Spring calls this after the constructor has finished, so the progress message is published
     * after init has already run.
     */
    @PostConstruct
    public void publishInit() {
        publishInit(eventPublisher, this, "Initializing extensions");
    }
}
