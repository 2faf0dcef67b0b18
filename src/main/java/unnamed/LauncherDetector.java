/*
 * Decides whether the device is one of three specific models running a specific launcher package.
 * Each public check first matches Build fields. Two of the checks then require the package to be
 * the only home activity besides Settings. Every check then requires the package to have exactly
 * one signing certificate whose SHA-1 hex digest equals a fixed string. Signatures come from
 * PackageManager, through the signing-info API on API 28 and newer and the older signatures field
 * before that, and any failure along the way yields false.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class LauncherDetector {
    /**
     * True on an Omate device whose only home app is "org.accandapp.ElaryLauncher"
     * signed with the expected certificate.
     */
    public static boolean isElaryLauncher(Context context) {
        // Short-circuit evaluation keeps the PackageManager queries from running on any other
        // device.
        return isOmateDevice()
                && isPackageInstalled(context, "org.accandapp.ElaryLauncher")
                && isPackageSigned(context, "org.accandapp.ElaryLauncher", "f5d0827c2bd0cc3811bb82d956419caa61f476be");
    }

    /**
     * True on an AGM M7 device whose only home app is "com.slepsung.launcher"
     * signed with the expected certificate.
     */
    public static boolean isSlepsungLauncher(Context context) {
        return isAgmDevice()
                && isPackageInstalled(context, "com.slepsung.launcher")
                && isPackageSigned(context, "com.slepsung.launcher", "c2e8ce585c6374dbd52294cc2cb888da1bf5b3ad");
    }

    /**
     * True on a UNIWA F40 device where "com.slepsung.launcher" is signed with
     * the expected certificate.
     */
    public static boolean isQingguoLauncher(Context context) {
        // Unlike the other two checks, this one skips the home-app test, so the package only has
        // to be present with a matching certificate.
        return isUniwaDevice()
                && isPackageSigned(context, "com.slepsung.launcher", "1d7768386cc19581876c12980e6ec9efb2365ccc");
    }

    /**
     * Tests whether the package is the single resolved home app, not merely whether it is
     * installed; getDefaultHomePackage returns null for zero or several candidates, and null never
     * equals a non-empty name.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        return packageName.equals(getDefaultHomePackage(context));
    }

    /**
     * The expected value must be the lowercase hex string produced by digestSha1. A package with
     * no hash fails, and so does one with two or more hashes: several signers, or on API 28 and
     * newer a certificate history holding more than one entry.
     */
    private static boolean isPackageSigned(Context context, String packageName, String digestBytes20) {
        if (context == null || TextUtils.isEmpty(packageName)) return false;
        if (TextUtils.isEmpty(digestBytes20)) return false;
        String[] sigHashes = getPackageSignatureHashes(context, packageName);
        return (sigHashes != null && sigHashes.length == 1
                && digestBytes20.equals(sigHashes[0]));
    }

    private static boolean isOmateDevice() {
        // All four Build fields must match, compared case-insensitively; calling equalsIgnoreCase
        // on the literal gives false for a null field instead of throwing.
        return ("WHERECOM".equalsIgnoreCase(Build.MANUFACTURER))
                && ("S600".equalsIgnoreCase(Build.MODEL) || "C2021".equalsIgnoreCase(Build.MODEL))
                && ("Android".equalsIgnoreCase(Build.DEVICE))
                && ("OMATE".equalsIgnoreCase(Build.BRAND));
    }

    private static boolean isAgmDevice() {
        return ("droi".equalsIgnoreCase(Build.MANUFACTURER))
                && ("AGM M7".equalsIgnoreCase(Build.MODEL))
                && ("AGM_M7".equalsIgnoreCase(Build.DEVICE))
                && ("AGM".equalsIgnoreCase(Build.BRAND));
    }

    private static boolean isUniwaDevice() {
        return ("qingguo".equalsIgnoreCase(Build.MANUFACTURER))
                && ("UNIWA F40".equalsIgnoreCase(Build.MODEL))
                && ("UNIWA F40".equalsIgnoreCase(Build.DEVICE))
                && ("qingguo".equalsIgnoreCase(Build.BRAND));
    }

    /**
     * Resolves every activity handling MAIN with category HOME and returns its package only if
     * exactly one entry other than Settings remains. Entries without activity info or with an
     * empty package name are ignored. For example, Settings plus one launcher yields that
     * launcher's package, while two launchers yield null.
     */
    private static String getDefaultHomePackage(Context context) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfos == null || resolveInfos.isEmpty()) return null;
        String home = null;
        ResolveInfo info = null;
        for (int i = 0; i < resolveInfos.size(); i++) {
            info = resolveInfos.get(i);
            if (info == null || info.activityInfo == null) continue;
            String packageName = info.activityInfo.packageName;
            if (TextUtils.isEmpty(packageName) || "com.android.settings".equals(packageName)) continue;
            if (home == null) home = packageName;
            else {
                // Too many launchers
                home = null;
                break;
            }
        }
        return home;
    }

    private static String digestSha1(byte[] data) {
        if (data == null || data.length == 0) return null;
        // A 20-byte SHA-1 digest becomes a 40-character string, and encodeHex writes lowercase
        // digits.
        byte[] digestBytes = DigestUtils.getDigest("SHA-1").digest(data);
        return new String(Hex.encodeHex(digestBytes));
    }

    /**
     * Returns null, not an empty array, for a null or empty name, for a package that cannot be
     * found (the exception is caught), or when no signing data is present.
     */
    private static Signature[] getPackageSignatures(Context context, String packageName) {
        if (context == null || packageName == null || packageName.isEmpty()) return null;
        final PackageManager packageManager = context.getPackageManager();
        try {
            Signature[] signatures = null;
            // SigningInfo exists only from API 28; older releases expose signatures through
            // GET_SIGNATURES instead.
            if (Build.VERSION.SDK_INT >= 28) {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null) return null;
                final SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo == null) return null;
                if (signingInfo.hasMultipleSigners()) {
                    // All current signers of the APK
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    // Current signing certificate and its history
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0)
                    return null;
                signatures = packageInfo.signatures;
            }
            return signatures;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null signatures pass through as null, while signatures that all hash to nothing give an
     * empty array; isPackageSigned rejects both because it needs exactly one entry.
     */
    private static String[] getPackageSignatureHashes(Context context, String packageName) {
        Signature[] signatures = getPackageSignatures(context, packageName);
        if (signatures == null) return null;
        ArrayList<String> hashes = new ArrayList<>();
        String sha1 = null;
        // Each non-null signature is hashed over its encoded bytes; an empty byte array makes
        // digestSha1 return null and is skipped.
        for (int i = 0; i < signatures.length; i++) {
            final Signature signature = signatures[i];
            if (signature == null) continue;
            byte[] data = signature.toByteArray();
            sha1 = digestSha1(data);
            if (sha1 == null) continue;
            if (sha1.isEmpty()) continue;
            hashes.add(sha1);
        }
        return hashes.isEmpty()
            ? (new String[]{})
            : (String[]) hashes.toArray(new String[hashes.size()]);
    }
}
