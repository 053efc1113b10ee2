/*
 * Enumerates the bundled extension jars. ExtensionManager walks values() in declaration order and
 * keeps only the jars it actually finds on the classpath, so a constant whose jar is absent adds
 * nothing there.
 */
package com.garlania.service.business.extension;

/**
 * Built-in extensions.
 * extensionJarFile -> jar file looked up in the "extensions" resource folder
 * extensionName -> i18n key of the name displayed in UI
 */
public enum ALXExtensionsEnum {

    ONLINE_SHOP_LIB_EXTENSION ("OnlineShopLib.jar", "i18n-ONLINE_SHOP_LIB_EXTENSION_NAME"),
    DC_WITH_STAFF_LIB_EXTENSION ("DCWithStaffLib.jar", "i18n-DC_WITH_STAFF_EXTENSION_NAME"),
    YOGURT_FACTORY_LIB_EXTENSION ("YogurtFactoryLib.jar", "i18n-YOGURT_FACTORY_EXTENSION_NAME"),
        CROSS_DOCK_LIB_EXTENSION ("InventoryPolicyCrossDockLib.jar", "18n-CROSS_DOCK_LIB_EXTENSION_NAME");

    private final String extensionJarFile;
    private final String extensionName;

    /**
     * The first argument is the jar file name; neither value is checked.
     */
    ALXExtensionsEnum(String value, String extensionName) {
        this.extensionJarFile = value;
        this.extensionName = extensionName;
    }

    public String getExtensionJarFile() {
        return extensionJarFile;
    }

    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String toString() {
        // Both fields are quoted so that empty values stay visible in log output.
        return "ALXExtensionsEnum{" +
                "extensionJarFile='" + extensionJarFile + '\'' +
                ", extensionName='" + extensionName + '\'' +
                '}';
    }
}
