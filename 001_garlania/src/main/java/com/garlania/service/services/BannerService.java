/*
 * Builds the in-app banners and community links from an XML update descriptor fetched from a
 * configured URL, and keeps per-user banner state in BannerRepository. Every public entry point
 * first calls getDocument. getBanners then combines two kinds of banner: an optional new-version
 * banner, produced through checkNewVersionAndDo and gated by the stored state of the user and of
 * the first server admin, and survey banners selected by edition and version. Banner ids sent to
 * clients are Base64 strings built by hashId, and setRead and setActive turn them back into
 * repository keys with decodeId before updating state. A scheduled task repeats the version check
 * and sends a notification when a newer build is listed.
 */
package com.garlania.service.services;

import com.garlania.OSUtils;
import com.garlania.OperatingSystem;
import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.banner.Banner;
import com.garlania.data.banner.BannerId;
import com.garlania.data.banner.BannerType;
import com.garlania.service.api.banner.ApiBanner;
import com.garlania.service.api.banner.ApiBannerParams;
import com.garlania.service.api.banner.ApiBannerRequest;
import com.garlania.service.api.banner.ApiBannerType;
import com.garlania.service.api.banner.ApiCommunity;
import com.garlania.service.api.banner.button.ApiBannerButton;
import com.garlania.service.api.banner.button.ApiBannerButtonActionData;
import com.garlania.service.api.banner.button.ApiBannerButtonActionType;
import com.garlania.service.api.banner.button.ApiBannerButtonType;
import com.garlania.service.api.banner.properties.ApiBannerActionProperties;
import com.garlania.service.api.banner.properties.ApiBannerNotifyProperties;
import com.garlania.service.api.banner.properties.ApiBannerProperties;
import com.garlania.service.api.banner.properties.ApiBannerVisualStyle;
import com.garlania.service.api.banner.properties.params.ApiBannerPropertyImageParams;
import com.garlania.service.api.banner.properties.params.ApiBannerPropertyTextParams;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.util.annotation.EditionFallback;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.BannerRepository;
import com.garlania.service.services.notifications.NotificationService;
import com.garlania.service.services.updates.UpdateService;
import com.garlania.service.services.util.UpdateUtils;
import com.anylogic.xml.XMLParserFactory;

import jakarta.validation.constraints.NotNull;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class BannerService {
    /**
     * OS tokens matched against the Build element's OS attribute in the descriptor; getOs picks
     * one of them.
     */
    private static final String OS_MACOS_X = "macosx";
    private static final String OS_WINDOWS_64 = "win64";
    private static final String OS_LINUX_64 = "linux64";
    private static final String OS_OTHER = "";

    /**
     * Edition tokens matched against the Edition attribute of Build and Survey elements, and also
     * prefixed to survey banner versions.
     */
    private static final String EDITION_PROFESSIONAL = "Professional";
    private static final String EDITION_PERSONAL_LEARNING = "PLE";
    private static final String EDITION_SANDBOX = "Sandbox";
    private static final String EDITION_OTHER = "";

    private final UserManager userManager;
    private final BuildProperties buildProperties;
    private final BusinessConfiguration businessConfiguration;
    private final PlatformConfiguration platformConfiguration;
    private final BannerRepository bannerRepository;

    /**
     * Source of the XML descriptor read on every call to getDocument; nothing is cached, so each
     * request and each scheduled run fetches it again.
     */
    @Value("${alx.update-descriptor-url}")
    private String updateDescriptorUrl;
    @Value("https://www.anylogistix.help/notes/release-notes.html")
    private String releaseNotesUrl;
    @Value("https://anylogistix.help/notes/anylogistix-server-pro-installation-guide.html")
    private String howToInstallUrl;

    /**
     * Separator inside encoded banner ids and between edition and survey version; decodeId depends
     * on it, so changing it breaks ids already handed to clients.
     */
    private final String hashSeparator = "|";
    /**
     * Language used when the descriptor has no child element for the request locale's language.
     */
    private final String fallbackLocaleLanguage = "en";

    /**
     * Button size for desktop and server-admin new-version buttons; the smaller size on the next
     * line is for ordinary users on a server.
     */
    private final String newVersionBannerButtonSize = "md";
    private final String newVersionServerUserBannerButtonSize = "xxxs";
    private final IAlxMessageSource messageSource;
    private final UpdateService updateService;
    private final NotificationService notificationService;

    /**
     * Marks the banner named by a client id as read or unread and returns a minimal ApiBanner
     * holding only the id, the type and the saved read flag. decodeId throws
     * IllegalArgumentException for an id that is not Base64 or has fewer than four parts. An id
     * that decodes but has no stored record ends in the not-found exception.
     */
    @Transactional
    public ApiBanner setRead(String id, boolean isRead) {
        final var bannerId = decodeId(id);
        final var bannerOptional = bannerRepository.findById(bannerId);
        ManagerException.throwNotFoundIf(bannerOptional.isEmpty(), "Banner", id);

        var banner = bannerOptional.get();
        banner.setRead(isRead);
        // The save result is reassigned so that the returned read flag reflects the persisted
        // entity.
        banner = bannerRepository.save(banner);
        return ApiBanner.builder()
                .id(id)
                .bannerType(ApiBannerType.fromBannerType(bannerId.getBannerType()))
                .read(banner.isRead())
                .build();
    }

    /**
     * Activates or closes a banner. Closing gives ClosedForever only when the request's
     * isCloseForever is exactly Boolean.TRUE; null or false give Closed. Later listings skip any
     * stored banner whose isActive() is false, except forced surveys.
     */
    @Transactional
    public ApiBanner setActive(ApiBannerRequest request, boolean isActive) {
        final var id = request.getId();
        final var bannerId = decodeId(id);
        final var bannerOptional = bannerRepository.findById(bannerId);
        ManagerException.throwNotFoundIf(bannerOptional.isEmpty(), "Banner", id);

        var banner = bannerOptional.get();
        banner.setState(isActive ? Banner.State.Active : Objects.equals(request.getIsCloseForever(), Boolean.TRUE) ? Banner.State.ClosedForever : Banner.State.Closed);
        bannerRepository.save(banner);
        return ApiBanner.builder()
                .id(id)
                .bannerType(ApiBannerType.fromBannerType(bannerId.getBannerType()))
                .build();
    }

    /**
     * Returns nothing when the descriptor can't be read. Otherwise it returns the new-version
     * banner, unless updateService hides it, followed by survey banners for every group except
     * ServerAdmin. Survey texts use the thread's LocaleContextHolder locale; the locale argument
     * is used only for the new-version banner. Both builders may insert Banner rows for first-seen
     * banners, which is why the method is transactional.
     */
    @Transactional
    @EditionFallback(disallowed = BusinessConfiguration.Type.FEATURE_PREVIEW)
    public List<ApiBanner> getBanners(String username, Locale locale) {
        var user = userManager.findByUsername(username);
        var documentOptional = getDocument();
        if (documentOptional.isEmpty()) {
            return Collections.emptyList();
        }

        var document = documentOptional.get();
        List<ApiBanner> result = new ArrayList<>();
        // The new-version banner is added first, so it always precedes survey banners in the list.
        if (!updateService.hideUpdatesBanner()) {
            var newVersionBannerOptional = getNewVersionBanner(document, user, locale);
            newVersionBannerOptional.ifPresent(result::add);
        }
        if (UserGroup.ServerAdmin != user.getGroup()) {
            result.addAll(getSurveyBanners(document, user.getId()));
        }
        return result;
    }

    /**
     * Lists community links whose Locale attribute equals the request locale's language code, e.g.
     * "de" for de_DE; entries missing Label or URL are dropped. There is no fallback language, so
     * a language with no Community elements yields an empty list.
     */
    @Transactional
    @EditionFallback(disallowed = BusinessConfiguration.Type.FEATURE_PREVIEW)
    public List<ApiCommunity> getCommunities() {
        var documentOptional = getDocument();
        if (documentOptional.isEmpty()) {
            return Collections.emptyList();
        }
        var document = documentOptional.get();
        final var locale = LocaleContextHolder.getLocale();
        List<ApiCommunity> result = new ArrayList<>();
        // The language code is concatenated into the XPath expression as a quoted literal.
        for (var communityElement: xpath("//Community[@Locale='" + locale.getLanguage() + "']").evaluate(document)) {
            var label = communityElement.getChildText("Label");
            var url = communityElement.getChildText("URL");
            if (ObjectUtils.allNotNull(label, url)) {
                result.add(ApiCommunity.builder()
                        .label(label)
                        .url(url)
                        .build());
            }
        }
        return result;
    }

    /**
     * Runs again 60 minutes after each run finishes. When the descriptor lists a newer build for
     * this OS and edition, it asks NotificationService to push a banner notification. The absence
     * and error callbacks return null, and the result is ignored.
     */
    @Scheduled(fixedDelay = 60, timeUnit = TimeUnit.MINUTES)
    @EditionFallback(disallowed = { BusinessConfiguration.Type.FEATURE_PREVIEW, BusinessConfiguration.Type.SANDBOX })
    protected void checkNewVersionScheduled() {
        var documentOptional = getDocument();
        if (documentOptional.isEmpty()) {
            return;
        }
        checkNewVersionAndDo(documentOptional.get(), (currentVersion, buildElement) -> {
            notificationService.sendBannerNotificationMessage();
            return null;
        }, () -> null, () -> null);
    }

    /**
     * Downloads the descriptor as UTF-8 text and parses it with the SAX builder from
     * XMLParserFactory. Any failure, whether network or parse, is logged and turned into an empty
     * Optional, so callers fall back to showing no banners.
     */
    private Optional<Document> getDocument() {
        Document document;
        try {
            var xml = UpdateUtils.readTextFile(updateDescriptorUrl, StandardCharsets.UTF_8.toString());
            SAXBuilder builder = XMLParserFactory.newParser();
            document = builder.build(new StringReader(xml));
        } catch (Exception e) {
            log.error("Error retrieving update info from the server", e);
            return Optional.empty();
        }
        return Optional.of(document);
    }

    /**
     * Decides whether a survey targets this build. The build version is cut at the first '-' and
     * compared with the ALXVersion text as a plain string. Equal strings match; a survey version
     * that sorts before the build matches only when IncludeNextVersions is "true" in any case; one
     * that sorts after never matches. Example: build "2.15.0-123" becomes "2.15.0", so a survey
     * for "2.14.0" sorts below it and is shown only with IncludeNextVersions="true".
     */
    private boolean isSurveyApplicableToCurrentVersion(@NotNull Element alxVersionElement) {
        var currentVersion = buildProperties.getVersion();
        var timestampLessVersion = currentVersion.split("-")[0];
        var surveyALXVersions = alxVersionElement.getText();
        var compareResult = surveyALXVersions.compareTo(timestampLessVersion);
        if (0 == compareResult) return true;
        if (compareResult < 0) return "true".equalsIgnoreCase(alxVersionElement.getAttributeValue("IncludeNextVersions"));
        return false;
    }

    /**
     * Builds a descriptor-defined button, or returns null in four cases: the element is absent,
     * SubType is not a known button type, ActionType is not an exact enum constant name, or no
     * label exists for the locale or the fallback language. A null return simply leaves that
     * button out of the banner.
     */
    private ApiBannerButton getButton(@Nullable Element buttonElement, Locale locale) {
        if (null == buttonElement) return null;
        var stringBannerButtonType = buttonElement.getAttributeValue("SubType");
        var buttonType = ApiBannerButtonType.findByDescription(stringBannerButtonType);
        if (null == buttonType) {
            log.error("Failed to find banner button type: " + stringBannerButtonType);
            return null;
        }
        var stringActionType = buttonElement.getAttributeValue("ActionType");
        ApiBannerButtonActionType actionType;
        try {
            actionType = ApiBannerButtonActionType.valueOf(stringActionType);
        } catch (IllegalArgumentException e) {
            log.error("Failed to find banner button action type: " + stringActionType);
            return null;
        }
        var label = getLocalizedNodeText(buttonElement, locale);
        if (null == label) {
            log.error("No label specified for banner button.");
            return null;
        }
        var actionUrl = buttonElement.getAttributeValue("ActionUrl");
        // isClose and isCloseForever are tri-state: a missing attribute stays null, and otherwise
        // the value is true only for "true", ignoring case.
        var actionIsClose = buttonElement.getAttributeValue("ActionIsClose");
        var actionIsCloseForever = buttonElement.getAttributeValue("ActionIsCloseForever");
        return ApiBannerButton.builder()
                .buttonType(buttonType)
                .actionType(actionType)
                .label(label)
                .actionData(ApiBannerButtonActionData.builder()
                        .url(actionUrl)
                        .isClose(Optional.ofNullable(actionIsClose)
                                .map("true"::equalsIgnoreCase)
                                .orElse(null))
                        .isCloseForever(Optional.ofNullable(actionIsCloseForever)
                                .map("true"::equalsIgnoreCase)
                                .orElse(null))
                        .build())
                .prefixIcon(buttonElement.getAttributeValue("PrefixIcon"))
                .suffixIcon(buttonElement.getAttributeValue("SuffixIcon"))
                .buttonSize(buttonElement.getAttributeValue("Size"))
                .build();
    }

    /**
     * Maps each Image child to a visual style by its Type attribute; a missing or unknown Type
     * falls back to DEFAULT. When two images share a style, the later one overwrites the earlier.
     */
    private Map<ApiBannerVisualStyle, ApiBannerPropertyImageParams> getImages(@NotNull Element surveyElement) {
        var result = new HashMap<ApiBannerVisualStyle, ApiBannerPropertyImageParams>();
        for (var imageElement: surveyElement.getChildren("Image")) {
            result.put(Optional.ofNullable(ApiBannerVisualStyle.findByDescription(imageElement.getAttributeValue("Type")))
                            .orElse(ApiBannerVisualStyle.DEFAULT),
                    ApiBannerPropertyImageParams.builder()
                            .src(imageElement.getAttributeValue("Src"))
                            .frameBackground(imageElement.getAttributeValue("FrameBackground"))
                            .build());
        }
        return result;
    }

    /**
     * Works like getImages, but for children named textElementName. With styleOnly set, only the
     * colour is read and the text stays null, for callers that inject their own text later.
     * Otherwise the text is the localized child found by getLocalizedNodeText and may be null.
     */
    private Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> getTexts(@NotNull Element surveyElement, @NotNull String textElementName, Locale locale, boolean styleOnly) {
        var result = new HashMap<ApiBannerVisualStyle, ApiBannerPropertyTextParams>();
        for (var textElement: surveyElement.getChildren(textElementName)) {
            result.put(Optional.ofNullable(ApiBannerVisualStyle.findByDescription(textElement.getAttributeValue("Type")))
                            .orElse(ApiBannerVisualStyle.DEFAULT),
                    ApiBannerPropertyTextParams.builder()
                            .color(textElement.getAttributeValue("Color"))
                            .text(styleOnly ? null : getLocalizedNodeText(textElement, locale))
                            .build());
        }
        return result;
    }

    /**
     * Reads BodyHeight children keyed by style, as for images. A missing or non-numeric Value
     * attribute makes Double.valueOf throw, and the exception propagates out of the banner build.
     */
    private Map<ApiBannerVisualStyle, Double> getBodyHeights(@NotNull Element styleElement) {
        var result = new HashMap<ApiBannerVisualStyle, Double>();
        for (var bodyHeightElement: styleElement.getChildren("BodyHeight")) {
            result.put(Optional.ofNullable(ApiBannerVisualStyle.findByDescription(bodyHeightElement.getAttributeValue("Type")))
                    .orElse(ApiBannerVisualStyle.DEFAULT), Double.valueOf(bodyHeightElement.getAttributeValue("Value")));
        }
        return result;
    }

    /**
     * Compiles an XPath expression whose results are filtered to elements; a new expression is
     * compiled on every call.
     */
    private static XPathExpression<Element> xpath(String xPathExpression) {
        return XPathFactory
                .instance()
                .compile(xPathExpression, Filters.element());
    }

    /**
     * Produces one banner per enabled survey of the current edition that passes the version check.
     * A first-seen survey gets a new Active record, and a survey the user has closed is skipped
     * unless ForcedNotification is "true". Each record is keyed by user, full build version,
     * banner type and "edition|Version", so the same survey Version in another edition or under a
     * new build is a separate record.
     */
    private List<ApiBanner> getSurveyBanners(Document document, Long userId) {
        var currentVersion = buildProperties.getVersion();
        var locale = LocaleContextHolder.getLocale();
        List<ApiBanner> result = new ArrayList<>();
        var edition = getEdition();

        for (var surveyElement: xpath("//Survey[@Enabled='true' "
                + "and @Edition='" + edition + "']")
                .evaluate(document))
        {
            var alxVersionElement = surveyElement.getChild("ALXVersion");
            var isSurveyApplicable = isSurveyApplicableToCurrentVersion(alxVersionElement);
            if (isSurveyApplicable) {
                // Only the first Button of each Type is used; getButton returns null when that
                // button is absent or invalid.
                var primaryButton = getButton(xpath("Button[@Type='primary']").evaluateFirst(surveyElement), locale);
                var secondaryButton = getButton(xpath("Button[@Type='secondary']").evaluateFirst(surveyElement), locale);
                // A missing or unknown Type attribute makes the survey an ACTION banner.
                var bannerType = Optional.ofNullable(BannerType.findByDescription(surveyElement.getAttributeValue("Type")))
                        .orElse(BannerType.ACTION);
                var version = surveyElement.getAttributeValue("Version");
                var bannerId = BannerId.builder()
                        .userId(userId)
                        .alxVersion(currentVersion)
                        .bannerType(bannerType)
                        .version(edition + hashSeparator + version)
                        .build();
                var bannerOptional = bannerRepository.findById(bannerId);
                Banner banner = bannerOptional.orElse(null);
                var forced = "true".equalsIgnoreCase(surveyElement.getAttributeValue("ForcedNotification"));
                // Forced surveys ignore a stored closed state, but the stored record is not
                // reactivated. A first-seen survey is never treated as closed.
                var isClosed = !forced && bannerOptional.isPresent() && !banner.isActive();
                if (isClosed) continue;
                // The record is created here so that later setRead and setActive calls can find it
                // through the id built below.
                if (bannerOptional.isEmpty()) {
                    banner = Banner.builder()
                            .id(bannerId)
                            .read(false)
                            .state(Banner.State.Active)
                            .build();
                    bannerRepository.save(banner);
                }

                // The Style child is treated as required: its attributes and BodyHeight children
                // feed the banner params.
                var styleElement = surveyElement.getChild("Style");
                var params = ApiBannerParams.builder()
                        .background(styleElement.getAttributeValue("Background"))
                        .backgroundHover(styleElement.getAttributeValue("Hover"))
                        .contentBodyHeight(getBodyHeights(styleElement))
                        .build();

                var images = getImages(surveyElement);
                var titles = getTexts(surveyElement, "Text", locale, false);
                var descriptions = getTexts(surveyElement, "Description", locale, false);
                // Action banners keep only a WIDE description; see fixActionBannerDescriptions.
                if (BannerType.ACTION == bannerType) {
                    fixActionBannerDescriptions(descriptions);
                }

                ApiBannerProperties properties;
                switch (bannerType) {
                    case NOTIFY -> properties = ApiBannerNotifyProperties.builder()
                        .title(titles)
                        .image(images)
                        .message(descriptions)
                        .primaryButton(primaryButton)
                        .build();
                    case ACTION -> properties = ApiBannerActionProperties.builder()
                        .title(titles)
                        .image(images)
                        .description(descriptions)
                        .primaryButton(primaryButton)
                        .secondaryButton(secondaryButton)
                        .build();
                    // Any other BannerType named by a survey's Type, such as NEW_RELEASE, aborts
                    // the whole request with this exception.
                    default -> throw new IllegalStateException("Unexpected value: " + bannerType);
                }
                // The client id is the encoded record key, which setRead and setActive decode
                // back.
                result.add(ApiBanner.builder()
                        .id(hashId(banner.getId()))
                        .bannerType(ApiBannerType.fromBannerType(bannerType))
                        .params(params)
                        .properties(properties)
                        .build());
            }
        }

        return result;
    }

    /**
     * Reads the localized text directly under parentNode.
     */
    private String getLocalizedNodeText(Element parentNode, Locale locale) {
        return getLocalizedNodeText(parentNode, null, locale);
    }

    /**
     * Looks for a child named by the locale's language code, e.g. "de" for Locale.GERMANY, under
     * parentNode or under its nodeName child. If none is found it retries with the fallback
     * language, and it logs and returns null when both are absent. Example: for an element with
     * children <de> and <en> and locale fr, the fr lookup fails, a warning is logged and the <en>
     * text is returned.
     */
    private String getLocalizedNodeText(Element parentNode, @Nullable String nodeName, Locale locale) {
        var node = tryGetLocalizedNode(parentNode, nodeName, locale.getLanguage());
        if (null == node) {
            log.warn("Failed to find localized value for locale language: " + locale.getLanguage());
            node = tryGetLocalizedNode(parentNode, nodeName, fallbackLocaleLanguage);
            if (null == node) {
                log.error("Failed to find localized value for default locale language: " + fallbackLocaleLanguage);
                return null;
            }
        }
        return node.getText();
    }

    @Nullable
    private static Element tryGetLocalizedNode(Element parentNode, @Nullable String nodeName, String language) {
        // A missing nodeName child yields null rather than an exception.
        var node = nodeName == null ? parentNode : parentNode.getChild(nodeName);
        return node == null ? null : node.getChild(language);
    }

    /**
     * Chooses the primary new-version button by platform and group. On desktop it is an install
     * button whose download URL updateService adjusts for the new version. For a server admin it
     * is a how-to-install link, and for other server users a learn-more text link. Labels are
     * passed as i18n keys, not resolved here.
     */
    private ApiBannerButton getNewVersionPrimaryButton(String downloadUrl, User user, String newVersion) {
        downloadUrl = platformConfiguration.isDesktop() ?
                updateService.modifyDownloadUrlWithVersion(downloadUrl, newVersion) : downloadUrl;
        if (platformConfiguration.isDesktop()) {
            return ApiBannerButton.builder()
                    .buttonType(ApiBannerButtonType.ACCENT_ORANGE)
                    .actionType(ApiBannerButtonActionType.DOWNLOAD_INSTALLER)
                    .label("i18n-Banner_Install")
                    .actionData(ApiBannerButtonActionData.builder().url(downloadUrl).build())
                    .buttonSize(newVersionBannerButtonSize)
                    .build();
        } else if (UserGroup.ServerAdmin == user.getGroup()) {
            return ApiBannerButton.builder()
                    .buttonType(ApiBannerButtonType.ACCENT_ORANGE)
                    .actionType(ApiBannerButtonActionType.OPEN_URL)
                    .label("i18n-Banner_HowToInstall")
                    .actionData(ApiBannerButtonActionData.builder().url(howToInstallUrl).build())
                    .suffixIcon("external-link")
                    .buttonSize(newVersionBannerButtonSize)
                    .build();
        }
        return ApiBannerButton.builder()
                .buttonType(ApiBannerButtonType.TEXT_LINK)
                .actionType(ApiBannerButtonActionType.OPEN_URL)
                .label("i18n-Banner_LearnMore")
                .actionData(ApiBannerButtonActionData.builder().url(releaseNotesUrl).build())
                .buttonSize(newVersionBannerButtonSize)
                .build();
    }

    private ApiBannerButton getNewVersionLearnMoreButton(ApiBannerButtonType buttonType, String buttonSize) {
        return ApiBannerButton.builder()
                .buttonType(buttonType)
                .actionType(ApiBannerButtonActionType.OPEN_URL)
                .label("i18n-Banner_LearnMore")
                .actionData(ApiBannerButtonActionData.builder()
                        .url(releaseNotesUrl)
                        .build())
                .buttonSize(buttonSize)
                .build();
    }

    /**
     * Returns the state that governs new-version banners. On desktop this is always Active. On a
     * server, the first user returned for ServerAdmin decides: that admin's record for this build
     * and advertised version supplies the state, and having no admin or no record gives Active. So
     * when that admin closes the banner, it is hidden for every user.
     */
    private Banner.State getServerAdminNewVersionBannerState(String currentVersion, String newVersion) {
        if (platformConfiguration.isDesktop()) {
            return Banner.State.Active;
        }
        // On a server, the state of the first server admin's banner is taken into account
        var serverAdmins = userManager.findByUsergroup(UserGroup.ServerAdmin);
        if (serverAdmins.size() > 0) {
            var serverAdmin = serverAdmins.get(0);
            var bannerId = BannerId.builder()
                    .userId(serverAdmin.getId())
                    .alxVersion(currentVersion)
                    .bannerType(BannerType.NEW_RELEASE)
                    .version(newVersion)
                    .build();
            var bannerOptional = bannerRepository.findById(bannerId);
            if (bannerOptional.isEmpty()) return Banner.State.Active;
            return bannerOptional.get().getState();
        }
        return Banner.State.Active;
    }

    /**
     * Returns a new map in which each style's params are copied and their text is replaced by the
     * same text; colours and the set of styles are kept.
     */
    private Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> styleToTextParamsMapWithInjectedText(@NotNull Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> source, @NotNull String text) {
        return source.entrySet().stream()
                .map(e -> new HashMap.SimpleEntry<>(e.getKey(), e.getValue().toBuilder().text(text).build()))
                .collect(Collectors.toMap(HashMap.SimpleEntry::getKey, HashMap.SimpleEntry::getValue));
    }

    /**
     * Keeps only the styles present in both maps and gives each the text listed for it. retainAll
     * on the keySet view removes the other entries from source itself, so the caller's map changes
     * too. Example: a source with WIDE and NARROW, given texts for WIDE, NARROW and DEFAULT,
     * returns both styles, each with its own key text.
     */
    private Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> styleToTextParamsMapWithRequiredTexts(@NotNull Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> source, @NotNull Map<ApiBannerVisualStyle, String> texts) {
        var keys = source.keySet();
        keys.retainAll(texts.keySet());
        return keys.stream()
                .map(k -> new HashMap.SimpleEntry<>(k, source.get(k).toBuilder().text(texts.get(k)).build()))
                .collect(Collectors.toMap(HashMap.SimpleEntry::getKey, HashMap.SimpleEntry::getValue));
    }

    /**
     * Reduces descriptions in place to at most a WIDE entry. DEFAULT is copied to WIDE only when
     * WIDE is missing, and then NARROW and DEFAULT are removed. Example: {DEFAULT: d, NARROW: n}
     * becomes {WIDE: d}, while {NARROW: n} alone becomes empty.
     */
    private void fixActionBannerDescriptions(Map<ApiBannerVisualStyle, ApiBannerPropertyTextParams> descriptions) {
        if (!descriptions.containsKey(ApiBannerVisualStyle.WIDE)
                && descriptions.containsKey(ApiBannerVisualStyle.DEFAULT))
        {
            descriptions.put(ApiBannerVisualStyle.WIDE, descriptions.get(ApiBannerVisualStyle.DEFAULT));
        }
        descriptions.remove(ApiBannerVisualStyle.NARROW);
        descriptions.remove(ApiBannerVisualStyle.DEFAULT);
    }

    /**
     * Builds the new-version banner for a user. It returns empty when no newer build is listed,
     * the build version can't be read, the user has closed it, or the governing state from
     * getServerAdminNewVersionBannerState is not Active.
     */
    @EditionFallback(disallowed = { BusinessConfiguration.Type.FEATURE_PREVIEW, BusinessConfiguration.Type.SANDBOX },
            valueProvider = EditionFallback.EmptyOptionalProvider.class)
    private Optional<ApiBanner> getNewVersionBanner(Document document, User user, Locale locale) {
        var localizedMessages = new LocalizedMessages(locale, messageSource);
        // The record key uses the advertised build version from the descriptor, so each newer
        // release gets a fresh record and can appear again after an earlier one was closed.
        return checkNewVersionAndDo(document, (currentVersion, buildElement) -> {
            // Check if a platform-user doesn't want to see the banner for particular version of ALX
            var version = buildElement.getAttributeValue("Version");
            var bannerType = BannerType.NEW_RELEASE;

            var bannerId = BannerId.builder()
                    .userId(user.getId())
                    .alxVersion(currentVersion)
                    .bannerType(bannerType)
                    .version(version)
                    .build();
            var bannerOptional = bannerRepository.findById(bannerId);
            var banner = bannerOptional.orElse(null);
            // A user's own closed record hides the banner whatever the admin's state is.
            var isClosed = bannerOptional.isPresent() && !banner.isActive();
            if (isClosed) return Optional.empty();

            // A new record takes the governing state. An existing record is overwritten only when
            // that state is not Active, so an admin's close is copied into the user's record, and
            // the admin reopening the banner never reopens it for users who were closed.
            var state = getServerAdminNewVersionBannerState(currentVersion, version);
            if (bannerOptional.isEmpty()) {
                banner = Banner.builder()
                        .id(bannerId)
                        .read(false)
                        .state(state)
                        .build();
                bannerRepository.save(banner);
            } else if (Banner.State.Active != state) {
                banner.setState(state);
                bannerRepository.save(banner);
            }
            if (Banner.State.Active != state) return Optional.empty();

            var styleElement = buildElement.getChild("Style");
            var params = ApiBannerParams.builder()
                    .background(styleElement.getAttributeValue("Background"))
                    .backgroundHover(styleElement.getAttributeValue("Hover"))
                    .contentBodyHeight(getBodyHeights(styleElement))
                    .build();

            // With styleOnly set, only colours come from the descriptor; every text is injected
            // below from message keys.
            var titles = getTexts(buildElement, "Text", locale, true);
            var descriptions = getTexts(buildElement, "Description", locale, true);
            var images = getImages(buildElement);

            // If updateService reports the version or support date as unsuitable for this user, a
            // Notify banner replaces the install offer. Its message keeps only the descriptor's
            // styles among WIDE, NARROW and DEFAULT: WIDE gets its own key, and the other two
            // share the narrow key.
            if (!updateService.isNewVersionAndSupportDateCorrect(user, version)) {
                // User support expired and thus no possibility to download and install the latest version.
                // We have to show ordinary Notify banner then.
                return Optional.of(ApiBanner.builder()
                        .id(hashId(banner.getId()))
                        .bannerType(ApiBannerType.NOTIFY)
                        .params(params)
                        .properties(ApiBannerNotifyProperties.builder()
                                .title(styleToTextParamsMapWithInjectedText(titles, localizedMessages.getMessage(
                                        "i18n-Banner_NewReleaseIsAvailable",
                                        updateService.getMeanVersionId(version))))
                                .message(styleToTextParamsMapWithRequiredTexts(descriptions, Map.of(
                                        ApiBannerVisualStyle.WIDE, "i18n-Banner_SupportExpiredContactWide",
                                        ApiBannerVisualStyle.NARROW, "i18n-Banner_SupportExpiredContactNarrow",
                                        ApiBannerVisualStyle.DEFAULT, "i18n-Banner_SupportExpiredContactNarrow"
                                )))
                                .image(images)
                                .primaryButton(getNewVersionLearnMoreButton(ApiBannerButtonType.TEXT_LINK, newVersionBannerButtonSize))
                                .build())
                        .build());
            }

            // The download URL is used only by the desktop install button; for server admins
            // getNewVersionPrimaryButton does not use it.
            var downloadUrl = buildElement.getChildText("URL");

            ApiBannerProperties properties;
            ApiBannerType apiBannerType;
            ApiBannerButton primaryButton;
            ApiBannerButton secondaryButton;
            String newVersionDescriptionText;
            // Desktop users and server admins get an Action banner with an install or how-to
            // button plus a learn-more link. Other server users get a Notify banner with only a
            // smaller learn-more link and a contact-to-update message.
            if (platformConfiguration.isDesktop()) {
                apiBannerType = ApiBannerType.ACTION;
                primaryButton = getNewVersionPrimaryButton(downloadUrl, user, version);
                secondaryButton = getNewVersionLearnMoreButton(ApiBannerButtonType.LINK, newVersionBannerButtonSize);
                newVersionDescriptionText = "i18n-Banner_NewReleaseMarketingDescription";
            } else if (UserGroup.ServerAdmin == user.getGroup()) {
                apiBannerType = ApiBannerType.ACTION;
                primaryButton = getNewVersionPrimaryButton(downloadUrl, user, version);
                secondaryButton = getNewVersionLearnMoreButton(ApiBannerButtonType.LINK, newVersionBannerButtonSize);
                newVersionDescriptionText = "i18n-Banner_NewReleaseMarketingDescription";
            } else {
                apiBannerType = ApiBannerType.NOTIFY;
                primaryButton = getNewVersionLearnMoreButton(ApiBannerButtonType.TEXT_LINK, newVersionServerUserBannerButtonSize);
                secondaryButton = null;
                newVersionDescriptionText = "i18n-Banner_PleaseContactToUpdate";
            }

            // The title is a message resolved here with the display version from getMeanVersionId,
            // whereas the description receives a key string unchanged.
            if (ApiBannerType.ACTION == apiBannerType) {
                fixActionBannerDescriptions(descriptions);
                properties = ApiBannerActionProperties.builder()
                    .title(styleToTextParamsMapWithInjectedText(titles, localizedMessages.getMessage(
                            "i18n-Banner_NewReleaseIsAvailable",
                            updateService.getMeanVersionId(version))))
                    .description(styleToTextParamsMapWithInjectedText(descriptions, newVersionDescriptionText))
                    .image(images)
                    .primaryButton(primaryButton)
                    .secondaryButton(secondaryButton)
                    .build();
            }else {
                properties = ApiBannerNotifyProperties.builder()
                    .title(styleToTextParamsMapWithInjectedText(titles, localizedMessages.getMessage(
                            "i18n-Banner_NewReleaseIsAvailable",
                            updateService.getMeanVersionId(version))))
                    .message(styleToTextParamsMapWithInjectedText(descriptions, newVersionDescriptionText))
                    .image(images)
                    .primaryButton(primaryButton)
                    .build();
            }

            return Optional.of(ApiBanner.builder()
                    .id(hashId(banner.getId()))
                    .bannerType(apiBannerType)
                    .params(params)
                    .properties(properties)
                    .build());

        },
        Optional::empty,
        Optional::empty);
    }

    /**
     * Shared version check: it finds the first Build element matching this OS and edition and
     * calls onNewVersionPresence with the current build version and that element only when the
     * element's Version is newer. An empty build version calls onError. No matching Build, or a
     * version that is not newer, calls onNewVersionAbsence.
     */
    private <T> T checkNewVersionAndDo(@NotNull Document document,
                                       @NotNull BiFunction<String, Element, T> onNewVersionPresence,
                                       @NotNull Supplier<T> onNewVersionAbsence,
                                       @NotNull Supplier<T> onError) {
        var currentVersion = buildProperties.getVersion();
        if (StringUtils.isEmpty(currentVersion)) {
            log.error("Error retrieving ALX version");
            return onError.get();
        }
        var buildElement = (Element)xpath("//Build[@OS='" + getOs() + "' "
                + "and @Edition='" + getEdition() + "']")
                .evaluateFirst(document);
        if (buildElement != null) {
            var version = buildElement.getAttributeValue("Version");
            // This runs whenever a matching Build exists, before the version comparison and
            // whatever its result.
            updateService.forcedCleanupUpdatesIfNeeded(version);
            if (compareVersions(currentVersion, version) < 0) {
                return onNewVersionPresence.apply(currentVersion, buildElement);
            }
        }
        return onNewVersionAbsence.get();
    }

    /**
     * Compares versions numerically segment by segment without parsing to int, so long digit runs
     * cannot overflow. Each string is split on runs of non-digits and leading zeros are stripped;
     * a longer segment is larger, and segments of equal length compare as text. When all shared
     * segments are equal, the version with more segments is larger. Example: in "2.15.0" vs
     * "2.9.1", "15" is longer than "9", so the first is larger; "2.15" vs "2.15.1" gives a
     * negative result.
     */
    private static int compareVersions(String first, String second) {
        var left = first.split("\\D+");
        var right = second.split("\\D+");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            var l = StringUtils.stripStart(left[i], "0");
            var r = StringUtils.stripStart(right[i], "0");
            int c = l.length() != r.length() ? Integer.compare(l.length(), r.length()) : l.compareTo(r);
            if (c != 0) return c;
        }
        return Integer.compare(left.length, right.length);
    }

    /**
     * Encodes a record key for clients as Base64 of "userId|alxVersion|typeOrdinal|version" in
     * UTF-8. Example: user 7, "2.15.0", ordinal 1 and version "Professional|3" encode the string
     * "7|2.15.0|1|Professional|3". Because the type is stored by ordinal, reordering BannerType
     * constants changes how existing ids decode.
     */
    private String hashId(BannerId bannerId) {
        var input = bannerId.getUserId().toString() + hashSeparator + bannerId.getAlxVersion() + hashSeparator +
                bannerId.getBannerType().ordinal() + hashSeparator + bannerId.getVersion();
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Inverts hashId. The separator is quoted because '|' means alternation in a regex split.
     * Survey versions contain the separator themselves, so everything from the fourth part on is
     * rejoined: "7|2.15.0|1|Professional|3" splits into five parts and yields version
     * "Professional|3". A non-numeric user id or type throws NumberFormatException, and an ordinal
     * outside BannerType.values() throws ArrayIndexOutOfBoundsException.
     */
    private BannerId decodeId(String id) {
        byte[] bytes = Base64.getDecoder().decode(id);
        var decodedId = new String(bytes);
        var idComponents = decodedId.split(Pattern.quote(hashSeparator));
        if (idComponents.length < 4) {
            throw new IllegalArgumentException("Incorrect id: " + id);
        }
        return BannerId.builder()
                .userId(Long.valueOf(idComponents[0]))
                .alxVersion(idComponents[1])
                .bannerType(BannerType.values()[Integer.parseInt(idComponents[2])])
                .version(Arrays.stream(idComponents, 3, idComponents.length).collect(Collectors.joining(hashSeparator)))
                .build();
    }

    /**
     * Maps the host OS reported by OSUtils to the descriptor's OS token; any other OS gives
     * OS_OTHER.
     */
    private String getOs() {
        if (OSUtils.getOS().equals(OperatingSystem.MACOSX)) {
            return OS_MACOS_X;
        } else if (OSUtils.getOS().equals(OperatingSystem.WINDOWS)) {
            return OS_WINDOWS_64;
        } else if (OSUtils.getOS().equals(OperatingSystem.LINUX)) {
            return OS_LINUX_64;
        }
        return OS_OTHER;
    }

    /**
     * PLE is checked before Sandbox, and every other configuration is reported as Professional.
     */
    private String getEdition() {
        if (businessConfiguration.isPLE()) {
            return EDITION_PERSONAL_LEARNING;
        } else if (businessConfiguration.isSandbox()) {
            return EDITION_SANDBOX;
        }
        return EDITION_PROFESSIONAL;
    }
}
