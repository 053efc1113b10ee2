/*
 * Turns license unlock text into key bytes and verifies those keys against up to three public keys
 * in turn. Each verification checks a blacklist, edition flag bits, the expiry date, the support
 * end date against the build time and, for non-evaluation keys, the machine's hardware hash. For
 * server (leased) keys it uses LSManager to lease, drop and query licenses, and computes when a
 * lease should be renewed. checkAndUpdateIfNeeded ties these together: it drops the old lease when
 * its hardware hash no longer matches, then stores the new key and renewal time into the caller's
 * LicenseKeyInfo. Verified license data or server info is also mapped into ApiLicenseInfo and
 * ApiLicenseResponse objects, and every member is static.
 */
package com.garlania.licensing;

import com.garlania.data.auth.LicenseKeyInfo;
import com.garlania.data.auth.LicenseKeyType;
import com.garlania.data.auth.LicenseType;
import com.garlania.data.resource.Messages;
import com.garlania.data.util.StringUtilities;
import com.garlania.licensing.exception.LicenseInvalidHardwareInformationException;
import com.garlania.licensing.exception.LicenseServerKeyException;
import com.garlania.licensing.exception.LicenseSupportExpiredException;
import com.garlania.service.api.license.ApiLicenseInfo;
import com.garlania.service.api.license.ApiLicenseResponse;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.anylogic.engine.Utilities;
import com.anylogic.internal.application.BlackListLicenseException;
import com.anylogic.internal.application.InvalidLicenseException;
import com.anylogic.internal.application.LicenseHelper;
import com.anylogic.internal.application.licenseserver.Key;
import com.anylogic.internal.application.licenseserver.LSInfo;
import com.anylogic.internal.application.licenseserver.LSManager;
import com.anylogic.internal.application.licenseserver.LicenseCounts;
import com.anylogic.internal.application.licenseserver.LicenseInfo;
import com.anylogic.internal.lm.license.LicenseExpiredException;
import com.anylogic.internal.lm.license.LicenseManager;
import com.anylogic.internal.lm.util.ObfuscatedString;
import com.xj.anylogic.application.LData;
import com.xj.anylogic.lm.LicenseContent;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class LHelper {
    /**
     * Key text built once when the class loads. verifyLicenseKey and the byte[] isSupportExpired
     * try it second, after the evaluation key fails with a GeneralSecurityException.
     */
    public static final String PUBLIC_KEY = new ObfuscatedString(new long[]{8700336421655404238L,
            -6457474156793012712L, 3987991355744609940L}).toString();

    /**
     * Tried first by verifyLicenseKey and isSupportExpired; a key that verifies against it must
     * carry modification bit 1 (evaluation).
     */
    public static final String PUBLIC_EVALUATION_KEY = new ObfuscatedString(new long[]{-3990394163289011238L,
            -4047797782686896334L, 3767021229696770177L, -4549357810603811386L}).toString();


    /**
     * Trims the input, then replaces every literal occurrence of a system property's value with
     * fixed replacement text. Pattern.quote makes regex metacharacters in that value match as
     * plain characters instead of acting as a pattern.
     */
    private static String preprocessUserKey(String inputKey) {
        String unlockKeyText = inputKey.trim();

        unlockKeyText = unlockKeyText.replaceAll(Pattern.quote(System.getProperty(new ObfuscatedString(new long[]{-5556182205494689718L, -355023355497884271L, 1616707419191272657L}).toString())), new ObfuscatedString(new long[]{-5217578878472588300L}).toString());

        return unlockKeyText;
    }

    /**
     * Format check run before getLicenseKeyFromUnlockText strips three characters from each end;
     * both a fixed prefix and a fixed suffix are required.
     */
    private static boolean validateKeyFormat(String key) {
        return key.startsWith(new ObfuscatedString(new long[]{8157872658857117341L, -7988006655537634489L}).toString()) && key.endsWith(new ObfuscatedString(new long[]{4021856577359615465L, 642740528627315151L}).toString());
    }

    /**
     * Trims and normalises the text, rejects a wrong format with
     * InvalidLicenseException(wrongKeyFormat), then strips the end markers and Base64-decodes the
     * rest using a named charset.
     */
    public static byte[] getLicenseKeyFromUnlockText(String text) throws UnsupportedEncodingException, InvalidLicenseException {
        String unlockKeyText = preprocessUserKey(text);

        if (!validateKeyFormat(unlockKeyText)) {
            throw new InvalidLicenseException(Messages.LicenseError_wrongKeyFormat);
        }

        // Keeps the characters between the first three and the last three; for a 10-character
        // string this keeps indexes 3 to 6.
        String unlockKey = unlockKeyText.substring(3, unlockKeyText.length() - 3);
        return Base64.decodeBase64(unlockKey.getBytes(new ObfuscatedString(new long[]{-4730259157190885156L, 659957456766754451L}).toString()));
    }

    /**
     * Only product type 74 is supported. It maps to 1048576 (0x100000), the same bit that
     * validateProductType and validateEdition require, and any other value throws
     * IllegalArgumentException. The lease and drop calls to the license server pass this value.
     */
    public static long getLicenseType(int productType) {
        if (productType == 74) {
            return 1048576L;
        }
        throw new IllegalArgumentException("Unsupported product type!");
    }

    /**
     * Evaluation is bit 0 of the modification field.
     */
    public static boolean isEvaluation(LicenseContent lc) {
        long modifications = getLData(lc).getModification();
        return (modifications & 1L) == 1L;
    }

    /**
     * Educational is bit 9 (0x200 = 512); masking yields exactly 512 only when that bit is set.
     */
    public static boolean isEducational(LicenseContent lc) {
        long modifications = getLData(lc).getModification();
        return (modifications & 0x200L) == 512L;
    }

    /**
     * A stored value of 0 means no support end date, and callers get null instead of the epoch.
     */
    public static Date getSupportEndDate(LicenseContent lc) {
        long supportED = getLData(lc).getSupportEndDate();
        if (supportED == 0) {
            return null;
        }
        return new Date(supportED);
    }

    /**
     * A value of 0 or below means no support limit. Otherwise a build counts as expired only when
     * strictly later: with an end of 1000, build time 1000 passes and 1001 fails.
     */
    private static boolean isSupportExpired(long supportED, long buildTime) {
        return supportED > 0 && (buildTime > supportED);
    }

    /**
     * The thrown exception carries the support end date, the build date and the version for the
     * message.
     */
    public static void checkSupportEndDate(long supportED, long buildTime, String buildVersion) throws InvalidLicenseException {
        if (isSupportExpired(supportED, buildTime)) {
            throw new LicenseSupportExpiredException(new Date(supportED), new Date(buildTime), buildVersion);
        }
    }

    /**
     * True only when every bit of flag is set in modification, so a flag of 0 always yields true.
     */
    public static boolean checkModificationFlag(long modification, long flag) {
        return (modification & flag) == flag;
    }

    /**
     * Bits are tested in the order 512, 1048576, 32 and the first match wins, so a value with both
     * 512 and 1048576 gets the 512 text. A value with none of the three throws
     * IllegalArgumentException.
     */
    public static String getLicenseTypeText(long modification) {
        String licenceType;
        if (checkModificationFlag(modification, 512L)) {
            licenceType = new ObfuscatedString(new long[]{7729233558524242638L, -3922978883812580927L, 2214528792382341905L}).toString();
        } else if (checkModificationFlag(modification, 1048576L)) {
            licenceType = new ObfuscatedString(new long[]{-1437205660473058297L, -8543746710808588105L, 5920904027830252900L}).toString();
        } else if (checkModificationFlag(modification, 32L)) {
            licenceType = new ObfuscatedString(new long[]{-346749131402209714L, -4648808861753868767L, -8699951003726388735L, 2665962725717063852L, 2496536148469492028L}).toString();
        } else {
            throw new IllegalArgumentException(new ObfuscatedString(new long[]{-6292561361097388886L, 2609469792693656311L, 5575767591103809785L, -2734672394973980260L}).toString());
        }
        return licenceType;
    }

    /**
     * getLicenseTypeText runs first, so a value with none of its three bits fails with
     * IllegalArgumentException rather than InvalidLicenseException. Otherwise bit 1048576 is
     * required, and the type text goes into the error message.
     */
    private static void validateProductType(long modification) throws InvalidLicenseException {
        String licenseTypeText = getLicenseTypeText(modification);
        if (!checkModificationFlag(modification, 1048576L)) {
            throw new InvalidLicenseException(UserAwareFormatters.getMessage(Messages.LicenseError_wrongLicense, new Object[]{licenseTypeText}));
        }
    }

    /**
     * Requires bit 0x100000 (1048576) in the modification field, or throws
     * InvalidLicenseException(invalidEdition).
     */
    private static void validateEdition(long modification) throws InvalidLicenseException {
        if ((modification & 0x100000L) != 1048576L) {
            throw new InvalidLicenseException(Messages.LicenseError_invalidEdition);
        }
    }

    /**
     * Compares the hash stored in the license with the hash of this machine and with the per-user
     * hash, both from a fresh HIAHelper. It expects the license and machine hashes to hold at
     * least 16 bytes, since the block loop indexes up to byte 15 of each. It returns normally on a
     * match and throws LicenseInvalidHardwareInformationException otherwise.
     */
    private static void hwCompare(LData licenseData) throws InvalidLicenseException {
        boolean[] noHWInfo = new boolean[]{true};
        boolean[] noHWAcc = new boolean[]{true};
        byte[] userHWHash = null;
        byte[] sidHWHash = null;
        HIAHelper hwInfoAcc = HIAHelper.createInstance();
        if (hwInfoAcc != null) {
            userHWHash = hwInfoAcc.getHashUser();
            sidHWHash = hwInfoAcc.getHash();
            if (sidHWHash == null || sidHWHash.length == 0) {
                noHWInfo[0] = true;
            }
        } else {
            noHWAcc[0] = true;
        }
        byte[] licenseHWHash = licenseData.getHardwareInformationHash();
        // 4 is both the block size and the number of blocks compared, covering bytes 0 to 15.
        int hashPart = 4;
        byte[] licRange = new byte[hashPart];
        byte[] sidRange = new byte[hashPart];
        int numberOfDifferences = 0;
        // The first 16 bytes are compared in four blocks; more than two differing blocks are rejected
        for (int i = 0; i < hashPart; i++) {
            for (int j = 0; j < hashPart; j++) {
                licRange[j] = licenseHWHash[i * hashPart + j];
                sidRange[j] = sidHWHash[i * hashPart + j];
            }
            if (!Arrays.equals(licRange, sidRange)) {
                ++numberOfDifferences;
                // The array length is 2, so at most two differing blocks are tolerated. If blocks
                // 0 and 3 differ the count reaches 2 and the check passes; a third differing block
                // makes it 3 and the check fails.
                if (numberOfDifferences > new String[]{"", ""}.length) {
                    // Both the license hash and the user hash are logged before the exception; the
                    // machine hash is not.
                    log.error(new ObfuscatedString(new long[]{6044491100091851619L, -8608238744793898163L, 1443335045781667618L}).toString() + hwInfoToString(licenseHWHash));
                    log.error(new ObfuscatedString(new long[]{-4466602728668092053L, -8945759305123190617L, 8086613869486249475L}).toString() + hwInfoToString(userHWHash));

                    throw new LicenseInvalidHardwareInformationException(Messages.LicenseError_invalidHardwareInformation);
                }
            }
        }

        // Any remaining bytes must match either the machine hash or the user hash exactly
        if (licenseHWHash.length > 4 * hashPart) {
            // The tail is compared with the machine hash first and with the user hash only if that
            // fails. Each comparison also requires equal total length, so both copied tails span
            // the same number of bytes.
            if (sidHWHash.length != licenseHWHash.length ||
                    !Arrays.equals(Arrays.copyOfRange(licenseHWHash, 4 * hashPart, licenseHWHash.length), Arrays.copyOfRange(sidHWHash, 4 * hashPart, sidHWHash.length))) {
                if (userHWHash.length != licenseHWHash.length ||
                        !Arrays.equals(Arrays.copyOfRange(licenseHWHash, 4 * hashPart, licenseHWHash.length), Arrays.copyOfRange(userHWHash, 4 * hashPart, userHWHash.length))) {
                    throw new LicenseInvalidHardwareInformationException(Messages.LicenseError_invalidHardwareInformation);
                }
            }
        }

    }

    /**
     * Widens each byte to long and formats it with %H, the upper-case hex of its hash code,
     * separated by spaces with the trailing space trimmed. Bytes 10 and 27 give "A 1B", and a null
     * array gives "".
     */
    private static String hwInfoToString(byte[] licenseHWHash) {
        String hwStr = "";
        if (licenseHWHash != null) {
            for (byte b : licenseHWHash) {
                hwStr += String.format("%H ", (long) b);
            }
        }
        return hwStr.trim();
    }

    /**
     * Casts the license's extra payload; a payload that is not LData ends in ClassCastException.
     */
    public static LData getLData(LicenseContent lc) {
        return (LData) lc.getExtra();
    }

    /**
     * Creates a new HIAHelper on each call and returns its machine hash.
     */
    public static byte[] calcHardwareInformation() {
        return HIAHelper.createInstance().getHash();
    }

    /**
     * Returns the epoch millis at which a server lease should be renewed: the earlier of the
     * midpoint between issue and expiry, and 30 days after issue. A missing issue date falls back
     * to now and a missing expiry to issue plus 6 months, each logged. With expiry 20 days after
     * issue the midpoint (day 10) wins; with expiry a year out, day 30 wins.
     */
    public static long getUpdateLeasePeriodTime(LicenseContent lc) {
        Date issued = lc.getIssued();
        if (issued == null) {
            log.error(new ObfuscatedString(new long[]{3849555782609624714L, 984721092612032475L, -5145938483834027369L, 1133069090918726897L, 1855429050664748180L, -702986474078419038L, -9186708374080121208L}).toString());
            issued = new Date();
        }
        Date notAfter = lc.getNotAfter();

        if (notAfter == null) {
            log.error(new ObfuscatedString(new long[]{-838204729581441313L, 6689504816729761580L, -211995698260065797L, -5283366463530542011L, 7328409673297581242L, -9116361117046887396L, -2023376826321447311L, -3417491344634665826L}).toString());
            notAfter = Utilities.addToDate(issued, Utilities.MONTH, 6);
        }

        // Each time is halved before adding so that two large millisecond values cannot overflow a
        // long.
        Date updateDate1 = new Date(issued.getTime() / 2L + notAfter.getTime() / 2L);
        Date updateDate2 = Utilities.addToDate(issued, Utilities.DAY, 30);
        return Math.min(updateDate1.getTime(), updateDate2.getTime());
    }

    /**
     * Accepts only SERVER keys, otherwise throwing IllegalArgumentException. The stored renewal
     * time is parsed as a decimal long, so non-numeric text throws NumberFormatException. A stored
     * 0 means no time was recorded and always requests renewal; otherwise renewal is due once now
     * reaches the stored millis.
     */
    public static boolean needsUpdateLeasePeriod(LicenseKeyInfo info) {
        if (info.getType() != LicenseKeyType.SERVER) {
            throw new IllegalArgumentException(new ObfuscatedString(new long[]{-1483415943154562462L, -3940167342097555362L, 7622355791377495377L, 229222896044953732L}).toString());
        }
        long currentTime = new Date().getTime();
        long serverLicenseUpdateTime = Long.parseLong(info.getUpdateLeaseTime());
        return ((serverLicenseUpdateTime == 0) || currentTime >= serverLicenseUpdateTime);
    }

    /**
     * SHA-256 over the hardware bytes followed by the username's bytes in the platform default
     * charset. The result is rendered as lower-case hex, two digits per byte, 64 characters in
     * total. A missing SHA-256 provider is rethrown unchecked.
     */
    public static String getSignature(byte[] hwInfo, String username) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] combinedData = new byte[hwInfo.length + username.getBytes().length];
        System.arraycopy(hwInfo, 0, combinedData, 0, hwInfo.length);
        System.arraycopy(username.getBytes(), 0, combinedData, hwInfo.length, username.getBytes().length);
        StringBuilder signature = new StringBuilder();
        for (byte b : messageDigest.digest(combinedData)) {
            // Integer.toHexString drops leading zeros, so byte 0x0A becomes "a" and the check
            // below pads it to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (1 == hex.length())
                signature.append('0');
            signature.append(hex);
        }
        return signature.toString();
    }

    /**
     * Recomputes the signature and compares it case-sensitively. StringUtils.equals is null-safe,
     * so a null signature gives false because the computed one is never null.
     */
    public static boolean verifySignature(byte[] hwInfo, String username, String signature) {
        return StringUtils.equals(signature, getSignature(hwInfo, username));
    }

    /**
     * Walks the same three-key order as verifyLicenseKey, but with managers created by
     * createSkipValidationLicenseManager, and checks only the support end date against buildTime.
     * Only a GeneralSecurityException moves on to the next key; other exceptions, and any failure
     * of the last key, propagate. publicStore is used only for the last key.
     */
    public static boolean isSupportExpired(byte[] key, String publicStore, long buildTime) throws Exception {
        try {
            SkipValidationLicenseManager lm = Licensing.getInstance().createSkipValidationLicenseManager(PUBLIC_EVALUATION_KEY, null);
            lm.install(key);
            LicenseContent lc = lm.verify();
            return isSupportExpired(getLData(lc).getSupportEndDate(), buildTime);
        } catch (GeneralSecurityException gsie) {
            try {
                SkipValidationLicenseManager lm = com.garlania.licensing.Licensing.getInstance().createSkipValidationLicenseManager(PUBLIC_KEY, null);
                lm.install(key);
                LicenseContent lc = lm.verify();
                return isSupportExpired(getLData(lc).getSupportEndDate(), buildTime);
            } catch (GeneralSecurityException gsie1) {
                SkipValidationLicenseManager lm = Licensing.getInstance().createSkipValidationLicenseManager(LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY, publicStore);
                lm.install(key);
                LicenseContent lc = lm.verify();
                return isSupportExpired(getLData(lc).getSupportEndDate(), buildTime);
            }
        }
    }

    /**
     * Tries the evaluation key, then the regular key, then the floating dongleless key with
     * publicStore; only a GeneralSecurityException moves to the next. Each branch runs
     * verifyLicenseContent, and the modification bits then restrict each key: the evaluation key
     * must have bit 1 set. The regular key must have it clear and always gets hwCompare. The
     * dongleless key gets hwCompare only when bit 1 is clear. The verified content of whichever
     * key succeeded is returned.
     */
    public static LicenseContent verifyLicenseKey(byte[] key, String publicStore, long buildTime, String buildVersion) throws Exception {
        LicenseContent lc;
        // Tried in turn: evaluation key, regular key, floating dongleless key
        try {
            LicenseManager lm = Licensing.getInstance().createLicenseManager(PUBLIC_EVALUATION_KEY, null);
            lm.install(key);
            lc = lm.verify();
            LData ld = verifyLicenseContent(lc, lm, buildTime, buildVersion);
            long modification = ld.getModification();
            if ((modification & 1L) != 1L) {
                throw new InvalidLicenseException(new ObfuscatedString(new long[] {7540703977683383879L, -1406486805154211269L, 1326467919077231964L, 8981357558696253341L, 2987785366942229152L, -6096221433458071963L, -3078887246253461512L}).toString());
            }
        } catch (GeneralSecurityException gsie) {
            try {
                LicenseManager lm = Licensing.getInstance().createLicenseManager(PUBLIC_KEY, null);
                lm.install(key);
                lc = lm.verify();
                LData ld = verifyLicenseContent(lc, lm, buildTime, buildVersion);
                long modification = ld.getModification();
                if ((modification & 1L) == 1L) {
                    throw new InvalidLicenseException(new ObfuscatedString(new long[]{-4950810646760655260L, 6528327497016463959L, -7108047527425569982L, 6777691655971952974L, -8515220996377082022L, -4157563342914142693L, 4286435352054556867L}).toString());
                } else {
                    if ((modification & 1L) != 1L) {
                        hwCompare(ld);
                    }
                }
            } catch (GeneralSecurityException gsie1) {
                LicenseManager lm = Licensing.getInstance().createLicenseManager(LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY, publicStore);
                lm.install(key);
                lc = lm.verify();
                LData ld = verifyLicenseContent(lc, lm, buildTime, buildVersion);
                long modification = ld.getModification();
                if ((modification & 1L) != 1L) {
                    hwCompare(ld);
                }
            }
        }
        return lc;
    }

    /**
     * Checks run in this order: blacklist hash, edition bit, product-type bits, expiry date, then
     * support end date against buildTime. An expiry that is null or not after the epoch means no
     * expiry; otherwise a date already passed throws LicenseExpiredException. The LData payload is
     * returned for the caller's own bit checks.
     */
    public static LData verifyLicenseContent(LicenseContent lc, LicenseManager lm, long buildTime, String buildVersion) throws InvalidLicenseException, LicenseExpiredException, BlackListLicenseException {
        LData ld = (LData) lc.getExtra();
        long modification = ld.getModification();

        checkBlackList(lm);
        validateEdition(modification);
        validateProductType(modification);

        if (lc.getNotAfter() != null && lc.getNotAfter().getTime() > 0) {
            if (lc.getNotAfter().getTime() < System.currentTimeMillis()) {
                throw new LicenseExpiredException(Messages.LicenseError_licenseHasExpired, lc.getNotAfter());
            }
        }
        long supportED = getLData(lc).getSupportEndDate();
        checkSupportEndDate(supportED, buildTime, buildVersion);
        return ld;
    }

    /**
     * Rejects the key when the manager's hash key is in the shared key-hash blacklist, putting
     * that hash in the exception.
     */
    private static void checkBlackList(LicenseManager lm) throws BlackListLicenseException {
        String hashKey = lm.getHashKey();
        if (AnyLogicBlackListsData.getKeyHashBlackList().contains(hashKey)) {
            throw new BlackListLicenseException(hashKey);
        }
    }

    /**
     * Installs the stored server key with the dongleless public key and the stored server store,
     * and returns the hardware hash recorded in that license. It uses install's return value and
     * runs no content checks.
     */
    public static byte[] extractFileHWInfo(LicenseKeyInfo info) throws Exception {
        // server key is always obtained by dongleless license manager
        LicenseManager lm = Licensing.getInstance().createLicenseManager(LicenseHelper.PUBLIC_FLOATING_DONGLELESS_LICENSE_KEY, info.getServerPublicStore());
        LicenseContent lc = lm.install(info.getKey());
        LData lData = (LData) lc.getExtra();
        return lData.getHardwareInformationHash();
    }


    /**
     * Releases a lease on host:port using this machine's hash as hex, the license type for the
     * context's product type, and the user name. A null machine hash, a null server reply or a
     * reply with an error throws Exception; server errors read as "errno: error".
     */
    public static void dropServerLicense(LicenseContext context, String host, int port, String userName) throws Exception {
        byte[] hwInfo = HIAHelper.createInstance().getHash();
        if (null == hwInfo) {
            throw new Exception(new ObfuscatedString(new long[]{-4606688153262060805L, 5072412134521765660L, -105266739715587954L, 9092062983053959852L, 8790562116257113078L, 5511615999026313559L}).toString());
        }
        com.anylogic.internal.application.licenseserver.Error error = LSManager.dropLicense(context, host, port, getLicenseType(context.getProductType()), StringUtilities.encodeHex(hwInfo), userName);
        if (error == null || error.hasError()) {
            throw new Exception(error == null ? new ObfuscatedString(new long[]{-420878021482970716L, 4530663039237217375L, -1824855055254966812L, 8273788619625051875L, 7675299337395427340L, 4131132629291468397L}).toString() : String.format("%s: %s", error.getErrno(), error.getError()));
        }
    }

    /**
     * For SERVER keys, prefers the hardware hash recorded in the stored key, so the drop names the
     * hash the lease was issued for rather than the current machine's. If reading it fails, the
     * error is logged and the machine hash is used; other key types always use the machine hash.
     * Server, port and user come from info.
     */
    public static void dropServerLicense(LicenseContext context, LicenseKeyInfo info) throws Exception {
        byte[] hwInfo = null;
        if (info.getType() == LicenseKeyType.SERVER) {
            try {
                hwInfo = extractFileHWInfo(info);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        if (hwInfo == null) {
            hwInfo = HIAHelper.createInstance().getHash();
            if (null == hwInfo) {
                throw new Exception(new ObfuscatedString(new long[]{-4606688153262060805L, 5072412134521765660L, -105266739715587954L, 9092062983053959852L, 8790562116257113078L, 5511615999026313559L}).toString());
            }
        }
        com.anylogic.internal.application.licenseserver.Error error = LSManager.dropLicense(context, info.getServerAddress(), info.getServerPort(), getLicenseType(context.getProductType()), StringUtilities.encodeHex(hwInfo), info.getUser());
        if (error == null || error.hasError()) {
            throw new Exception(error == null ? new ObfuscatedString(new long[]{-420878021482970716L, 4530663039237217375L, -1824855055254966812L, 8273788619625051875L, 7675299337395427340L, 4131132629291468397L}).toString() : String.format("%s: %s", error.getErrno(), error.getError()));
        }
    }

    /**
     * Acts only when a positive stored time lies more than 5 minutes (300000 ms) ahead of the
     * clock. With lastTime set to now plus 6 minutes it acts, with now plus 4 minutes it does
     * nothing, and a lastTime of 0 or below is ignored.
     */
    public static void checkComputerTime(long lastTime) {
        long currentTime = new Date().getTime();
        final long fiveMinutesInMs = 5 * 60 * 1000;
        // Reacts when the stored time lies more than five minutes ahead of the current clock
        if (lastTime > 0 && (lastTime - currentTime) > fiveMinutesInMs) {
            try {
                // Class and method names are built at runtime, and a static method taking an int
                // is invoked with -1. Any failure, including exceptions from the invoked method
                // wrapped by reflection, is rethrown as IllegalStateException.
                Class.forName(new ObfuscatedString(new long[]{-3405164231139924482L, 5363970853371797258L, -832771449088057610L}).toString()).getMethod(new ObfuscatedString(new long[]{-2870958264810354163L, 4772753861375938645L}).toString(), int.class).invoke(null, -1);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Nullable
    private static OffsetDateTime getOffsetDateTime(Date date) {
        return Optional.ofNullable(date)
                .map(d -> d.toInstant().atOffset(ZoneOffset.UTC))
                .orElse(null);
    }

    @Nullable
    public static Integer getDaysBeforeSupportExpires(@NotNull Date now, @Nullable Date supportEndDate) {
        return Optional.ofNullable(supportEndDate)
                .map(ed ->(int) TimeUnit.MILLISECONDS.toDays(ed.getTime() - now.getTime()))
                .orElse(null);
    }

    @Nullable
    public static Integer getDaysBeforeSupportExpires(@NotNull OffsetDateTime now, @Nullable OffsetDateTime supportEndDate) {
        return Optional.ofNullable(supportEndDate)
                .map(ed ->(int) TimeUnit.MILLISECONDS.toDays(ed.toInstant().toEpochMilli() - now.toInstant().toEpochMilli()))
                .orElse(null);
    }

    /**
     * Builds the API view of a license server's info: names, company, support and activation
     * expiry dates, and days left until support ends. The license key type is always SERVER. The
     * edition text must be exactly "Professional" or "Academic"; any other text leaves the license
     * type null.
     */
    public static ApiLicenseInfo getApiLicenseInfo(LSInfo info, String server, Integer port) {

        Date supportEndDate = info.getSupExpDate();
        Date now = new Date();
        ApiLicenseInfo.ApiLicenseInfoBuilder builder = ApiLicenseInfo.builder()
                .firstName(info.getExtended().getFirstName())
                .lastName(info.getExtended().getLastName());

        LicenseType type;
        switch (info.getEdition()) {
            case "Professional":
                type = LicenseType.PROFESSIONAL;
                break;
            case "Academic":
                type = LicenseType.ACADEMIC;
                break;
            default:
                type = null;
        }

        return builder.licenseType(type)
                .licenseKeyType(LicenseKeyType.SERVER)
                .supportExpirationDate(getOffsetDateTime(supportEndDate))
                .supportExpired(info.isSupportExpired())
                .daysBeforeSupportExpires(getDaysBeforeSupportExpires(now, supportEndDate))
                .expirationDate(getOffsetDateTime(info.getActExpDate()))
                .server(server)
                .port(port)
                .company(info.getCompany())
                .build();
    }

    /**
     * Builds the API view of a locally stored key. Educational takes precedence over evaluation,
     * and evaluation over professional. For evaluation keys the support expiration date is
     * reported as now and supportExpired as true, whatever date is stored, while
     * daysBeforeSupportExpires still uses the stored date. For other keys support counts as
     * expired only when an end date exists and now is after it.
     */
    public static ApiLicenseInfo getApiLicenseInfo(LicenseContent lc, LData data, LicenseKeyInfo info) {
        Date supportEndDate = getSupportEndDate(lc);
        Date now = new Date();
        return ApiLicenseInfo.builder()
                .firstName(data.getFirstName())
                .lastName(data.getLastName())
                .licenseType(isEducational(lc) ? LicenseType.ACADEMIC : (isEvaluation(lc) ? LicenseType.EVALUATION : LicenseType.PROFESSIONAL))
                .licenseKeyType(info.getType())
                .supportExpirationDate(isEvaluation(lc) ? getOffsetDateTime(now) : getOffsetDateTime(supportEndDate))
                .supportExpired(isEvaluation(lc) || (null != supportEndDate && (new Date().after(supportEndDate))))
                .daysBeforeSupportExpires(getDaysBeforeSupportExpires(now, supportEndDate))
                .expirationDate(getOffsetDateTime(lc.getNotAfter()))
                .issuedDate(getOffsetDateTime(lc.getIssued()))
                .server(info.getServerAddress())
                .port(info.getServerPort())
                .useProxy(info.isUseProxy())
                .httpProxy(info.getProxyAddress())
                .proxyLogin(info.getProxyLogin())
                .proxyPassword(info.getProxyPassword())
                .company(info.getCompany())
                .build();
    }

    /**
     * Wraps the key-based license view with response code "200".
     */
    public static ApiLicenseResponse getApiLicenseResponse(LicenseContent lc, LData data, LicenseKeyInfo info) {
        return ApiLicenseResponse.builder()
                .license(getApiLicenseInfo(lc, data, info))
                .code("200")
                .build();
    }

    /**
     * Wraps the server-info license view with response code "200".
     */
    public static ApiLicenseResponse getApiLicenseResponse(LSInfo info, String server, Integer port) {
        return ApiLicenseResponse.builder()
                .license(getApiLicenseInfo(info, server, port))
                .code("200")
                .build();
    }

    /**
     * Leases a license from host:port using this machine's hash as hex, the product's license
     * type, and the computer and user names. A null hash or a null reply throws Exception. A reply
     * flagged with an error throws LicenseServerKeyException carrying the server's message and
     * errno.
     */
    public static Key getServerKey(LicenseContext context, String host, int port, String computer, String user) throws Exception {
        byte[] hwInfo = HIAHelper.createInstance().getHash();
        if (null == hwInfo) {
            throw new Exception("hwinfo: Unexpected null reply received");
        }

        Key key = LSManager.leaseLicense(context, host, port, getLicenseType(context.getProductType()), StringUtilities.encodeHex(hwInfo), computer, user);
        if (null == key) {
            throw new Exception("license: Unexpected null reply received");
        }
        if (key.hasError()) {
            throw new LicenseServerKeyException(key.getError(), key.getErrno());
        }

        return key;
    }

    public static LSInfo getLicenseServerInfo(LicenseContext context, String host, int port) throws Exception {
        return LSManager.getLicenseServerInfo(context, host, port);
    }

    public static LicenseCounts getLicenseCounts(LicenseContext context, String host, int port) throws Exception {
        return LSManager.licenseCounts(context, host, port);
    }

    public static List<LicenseInfo> getLicensesList(LicenseContext context, String host, int port) throws Exception {
        return LSManager.getLicensesList(context, host, port);
    }

    /**
     * Probes reachability by opening and closing a plain TCP connection. Any exception, such as an
     * unknown host, a refused connection or an invalid port, yields false.
     */
    public static boolean isAvailable(String host, int port) {
        boolean isAvaible = false;

        try {
            Socket socket = new Socket(host, port);
            isAvaible = true;
            socket.close();
        } catch (Exception e) {

        }

        return isAvaible;
    }

    /**
     * Returns false without contacting the lease service when the server is unreachable.
     * needsUpdateLeasePeriod throws for non-SERVER info. When renewal is due and the stored key no
     * longer matches this machine, the old lease is dropped first, and a failed drop cancels the
     * update. Otherwise a new lease is fetched and written into info, returning true; false means
     * nothing was changed.
     */
    public static boolean checkAndUpdateIfNeeded(LicenseContext context, LicenseKeyInfo info, long buildTime, String buildVersion) throws Exception {
        if (!LHelper.isAvailable(info.getServerAddress(), info.getServerPort())) {
            return false;
        }
        boolean updateLicense = false;
        if (needsUpdateLeasePeriod(info)) {

            updateLicense = true;
            if (needDroppingLicense(info, buildTime, buildVersion)) {
                updateLicense = tryToDropLicense(context, info);
            }

        }
        if (updateLicense) {
            updateLeaseLicenseFile(context, info, buildTime, buildVersion);
            return true;
        }
        return false;
    }

    /**
     * Turns any failure of the drop into false after logging it, so checkAndUpdateIfNeeded can
     * skip the update instead of propagating.
     */
    private static boolean tryToDropLicense(LicenseContext context, LicenseKeyInfo info) {
        boolean licenseDropped = true;
        try {
            LHelper.dropServerLicense(context, info);
        } catch (Exception e) {
            licenseDropped = false;
            log.error(e.getMessage());
        }

        return licenseDropped;
    }

    /**
     * Leases a new key, validates the returned store when one is present, hex-decodes the key and
     * verifies it fully. Exceptions from any step propagate with info untouched. Only after
     * verification are the SERVER type, the key bytes and the next renewal time written into info;
     * if verification yields null, info is left unchanged.
     */
    public static void updateLeaseLicenseFile(LicenseContext context, LicenseKeyInfo info, long buildTime, String buildVersion) throws Exception {
        Key key = LHelper.getServerKey(context, info.getServerAddress(), info.getServerPort(), info.getComputer(), info.getUser());

        String publicStore = key.getPublicStore();
        String licenseKey = key.getKey();

        // validate license store
        if (publicStore != null) {
            checkDonglelessStore(publicStore);
        }

        byte[] hexKey = StringUtilities.decodeHex(licenseKey);
        LicenseContent lc = verifyLicenseKey(hexKey, publicStore, buildTime, buildVersion);

        if (lc == null) {
            return;
        }

        info.setType(LicenseKeyType.SERVER);
        info.setKey(hexKey);
        info.setUpdateLeaseTime(Long.toString(getUpdateLeasePeriodTime(lc)));
    }

    /**
     * Uses fingerprint extraction as a validity test and discards the result; any exception is
     * wrapped in InvalidLicenseException.
     */
    public static void checkDonglelessStore(String donglelessStore) throws InvalidLicenseException {
        try {
            Licensing.getInstance().extractDongllessCertificateFingerprint(donglelessStore);
        } catch (Exception e) {
            throw new InvalidLicenseException(e);
        }
    }

    /**
     * True only when the stored key verifies and its recorded hash differs byte for byte from this
     * machine's hash. Verification runs hwCompare for non-evaluation keys and rejects more than
     * two differing blocks, so a drop follows only for evaluation keys or small hardware changes.
     * Any exception, including a key failing verification, is logged and yields false.
     */
    private static boolean needDroppingLicense(LicenseKeyInfo info, long buildTime, String buildVersion) {
        boolean equals = true;
        try {
            LicenseContent license = verifyLicenseKey(info.getKey(), info.getServerPublicStore(), buildTime, buildVersion);
            LData lData = (LData) license.getExtra();
            byte[] licenseHw = lData.getHardwareInformationHash();
            byte[] userHw = HIAHelper.createInstance().getHash();
            equals = Arrays.equals(licenseHw, userHw);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return !equals;
    }
}
