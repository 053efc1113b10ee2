/*
 * Checks whether a newer product build is available than the running version. checkAndShowUpdate
 * reads the running version from the build properties, downloads the update descriptor XML and
 * parses its Build entries into ProductBuild objects with parseUpdateDescriptorXML. It then uses
 * chooseBuild to pick the first entry that matches this operating system, this edition and a
 * higher version. The dev license service skips the download and returns a made-up newer version.
 * After dependency injection the component publishes an initialization progress event.
 */
package com.garlania.service.services;

import com.garlania.IAlxInitializationProgressEventPublisher;
import com.garlania.OSUtils;
import com.garlania.OperatingSystem;
import com.garlania.service.api.support.ApiProductUpdate;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.services.license.LicenseService;
import com.garlania.service.services.util.ALXVersion;
import com.garlania.service.services.util.ProductBuild;
import com.garlania.service.services.util.UpdateUtils;
import com.garlania.service.services.util.WarningMessageType;
import com.anylogic.xml.XMLParserFactory;

import jakarta.annotation.PostConstruct;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProductUpdatesService implements IAlxInitializationProgressEventPublisher {
    /**
     * Default descriptor location, used only when the property alx.update-descriptor-url is not
     * set.
     */
    private static final String UPDATE_DESCRIPTOR_URL = "https://updates.example/files/Update.xml";

    private final BuildProperties buildProperties;
    private final BusinessConfiguration businessConfiguration;
    private final LicenseService licenseService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Spring resolves the property at injection time and falls back to the constant when the
     * property is missing.
     */
    @Value("${alx.update-descriptor-url:" + UPDATE_DESCRIPTOR_URL + "}")
    private String updateDescriptorUrl;

    public ProductUpdatesService(final BuildProperties buildProperties,
                          final BusinessConfiguration businessConfiguration,
                          final LicenseService licenseService,
                          final ApplicationEventPublisher eventPublisher) {
        this.buildProperties = buildProperties;
        this.businessConfiguration = businessConfiguration;
        this.licenseService = licenseService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Checks the update descriptor for a build newer than the running version.
     */
    public ApiProductUpdate checkAndShowUpdate(){
        // There are three outcomes: a result with newVersion and downloadLink set; a result
        // holding only currentVersion when the download fails or no newer build matches; and a
        // RuntimeException when the version is null or the descriptor text is blank.
        log.debug("Check for updates start");
        final String anyLogistixVersion = this.buildProperties.getVersion();
        final ALXVersion currentVersion = ALXVersion.create(anyLogistixVersion);
        log.debug("Current ALX version: {}", currentVersion.toString());

        // The dev implementation is recognised by its exact fully qualified class name, so a
        // subclass or a proxy class of it does not match.
        if (this.licenseService.getClass().getName().equals("com.garlania.service.services.license.LicenseServiceDevImpl")) {
            // use same link in dev
            final String newVersion = currentVersion.getShortForm() + "." + (currentVersion.getTimestamp() + 1L);
            // The fake new version keeps the short form and adds one to the timestamp, e.g.
            // timestamp 100 gives shortForm.101, so it is always one step above the running build.
            return ApiProductUpdate.builder()
                    .currentVersion(currentVersion.toString())
                    .newVersion(newVersion)
                    .downloadLink("https://updates.example/builds/releases/setup.exe")
                    .build();
        }

        String xml = null;

        if (anyLogistixVersion == null){
            throw new RuntimeException("Error retrieving ALX version");
        }

        try {
            xml = UpdateUtils.readTextFile(updateDescriptorUrl, "UTF-8");

        } catch (Exception e) {
            // Any failure while fetching is logged and reported like "no update", with
            // currentVersion only and no newVersion or link.
            log.error("Error retrieving update info from the server", e);
            return ApiProductUpdate.builder()
                    .currentVersion(anyLogistixVersion)
                    .build();
        }

        // A null or whitespace-only descriptor is treated as an error rather than as "no update".
        if (xml != null && xml.trim().length() > 0) {
            List<ProductBuild> productBuilds = parseUpdateDescriptorXML(xml);
            ProductBuild newBuildData = chooseBuild(productBuilds, currentVersion);
            // A null from chooseBuild means no matching newer build, so only the current version
            // is returned.
            if (newBuildData == null) return ApiProductUpdate.builder()
                    .currentVersion(anyLogistixVersion)
                    .build();
            return ApiProductUpdate.builder()
                    .currentVersion(anyLogistixVersion)
                    .newVersion(newBuildData.getVersion().toString())
                    .downloadLink(newBuildData.getUrl())
                    .build();
        } else {
            throw new RuntimeException("Check for updates error");
        }
    }


    /**
     * Choose ProductBuild from list. Returns null iff no new product build available.
     */
    private ProductBuild chooseBuild(List<ProductBuild> productBuilds, ALXVersion currentVersion){
        // Other operating systems keep the empty string, so no build labelled macosx, win64 or
        // linux64 can match.
        String os = "";
        if (OSUtils.getOS().equals(OperatingSystem.MACOSX)){
            os = "macosx";
        } else if (OSUtils.getOS().equals(OperatingSystem.WINDOWS)){
            os = "win64";
        } else if (OSUtils.getOS().equals(OperatingSystem.LINUX)){
            os = "linux64";
        }

        // These labels must be the same strings that parseUpdateDescriptorXML stores, or no build
        // would ever match.
        String edition = businessConfiguration.isPLE() ? "PERSONAL_LEARNING" : "PROFESSIONAL";

        for (ProductBuild pb: productBuilds){
            // The first newer build in document order wins, not the newest one. For example, with
            // entries 2.1 then 2.2 and a running 2.0, 2.1 is returned. Calling os.equals first
            // keeps the check safe when the build has no OS value.
            if(os.equals(pb.getOs()) && edition.equals(pb.getEdition()) && currentVersion.compareTo(pb.getVersion()) < 0){
                return pb;
            }
        }
        return null;
    }

    /**
     * Turns the descriptor into one ProductBuild per Build element. Any error stops the loop, and
     * the builds parsed before it are still returned.
     */
    private static List<ProductBuild> parseUpdateDescriptorXML(String xml) {
        List<ProductBuild> builds = new ArrayList<>();
        SAXBuilder builder = XMLParserFactory.newParser();
        // The non-validating reader does not check the XML against a DTD or schema.
        builder.setXMLReaderFactory(XMLReaders.NONVALIDATING);
        // the descriptor comes from the network, so external entities are not resolved
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Document doc = builder.build(new StringReader(xml));
            Element root = doc.getRootElement();
            // <Build> nodes
            List<Element> elements = root.getChildren("Build");
            for (Element el : elements) {
                ProductBuild.ProductBuildBuilder pbBuilder = ProductBuild.builder();

                String os = el.getAttributeValue("OS");
                pbBuilder.os(os);
                String edition = el.getAttributeValue("Edition");
                // An Edition value other than Professional or PLE leaves the edition unset, and
                // chooseBuild then never selects that build.
                if (edition.compareToIgnoreCase("Professional") == 0)
                    pbBuilder.edition("PROFESSIONAL");
                else if (edition.compareToIgnoreCase("PLE") == 0)
                    pbBuilder.edition("PERSONAL_LEARNING");

                String version = el.getAttributeValue("Version");
                pbBuilder.version(ALXVersion.create(version));

                // URL is optional. Without it the build's url stays unset.
                Element urlEl = el.getChild("URL");
                if (urlEl != null) {
                    pbBuilder.url(urlEl.getTextTrim());
                }

                Element warningEl = el.getChild("Message");
                if (warningEl != null) {
                    String typeAttributeValue = warningEl.getAttributeValue("Type");
                    // valueOf needs the exact enum constant name. Any other Type value throws,
                    // which ends parsing through the outer catch.
                    final WarningMessageType warningMessageType = WarningMessageType.valueOf(typeAttributeValue);
                    pbBuilder.warningMessageType(warningMessageType);

                    StringBuilder sb = new StringBuilder();
                    @SuppressWarnings("rawtypes")
                    List contents = warningEl.getContent();
                    // Text nodes are trimmed and joined, br elements become newlines, and other
                    // elements are dropped. For example, "Line one<br/>Line two" becomes "Line
                    // one\nLine two". Trimming also removes spaces at the edges of each text node.
                    for (int i = 0; i < contents.size(); i++) {
                        Object object = contents.get(i);
                        if (object instanceof Element) {
                            if (((Element)object).getName().equalsIgnoreCase("br"))
                                sb.append('\n');
                        } else if (object instanceof Text) {
                            sb.append(((Text) object).getTextTrim());
                        }
                    }
                    pbBuilder.warningMessage(sb.toString());
                }

                builds.add(pbBuilder.build());
            }
        }
        catch (Throwable e) {
            // The catch also covers Throwable, so the caller always gets a list, possibly empty.
            log.error(e.getMessage(), e);
        }
        return builds;
    }

    /**
     * Runs once after injection and reports progress on the shared initialization event channel.
     */
    @PostConstruct
    public void publishInit(){
        this.publishInit(this.eventPublisher, this, "Initializing update service");
    }
}
