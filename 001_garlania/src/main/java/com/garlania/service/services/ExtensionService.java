/*
 * Spring service that passes the extension-class list straight through from ExtensionManager; each
 * call asks the manager again, with no filtering or caching here.
 */
package com.garlania.service.services;

import com.garlania.data.project.ExtensionClass;
import com.garlania.service.business.extension.ExtensionManager;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ExtensionService {

    private final ExtensionManager extensionManager;

    public ExtensionService(ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;
    }

    public List<ExtensionClass> getExtensionClasses() { return this.extensionManager.getExtensionClasses(); }

}
