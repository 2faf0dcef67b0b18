/*
 * Static helpers in a final class: parsing and trimming strings, reading and writing whole files
 * and assets as byte arrays, SHA-256 and SHA-1 hex digests, reading version codes, version names
 * and signing-certificate hashes from PackageManager, reading a system property by reflection,
 * checking whether PlayerService is listed as running, sending the user to the home screen, and
 * ordering files. The methods are independent except getSignatureHashes, which fetches
 * certificates through getSignatures and hashes each one with sha1String. No state is shared.
 * Errors the methods catch are swallowed and turned into null, false, -1 or the caller's default.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.oblenex.streamradio.PlayerService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Comparator;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class AppUtils {

  /**
   * Returns defVal for null, empty or unparseable text. Integer.parseInt does not trim and rejects
   * values outside int range, so " 5" and "2147483648" both give defVal, while "-12" gives -12.
   */
  public static int parseIntOr(String value, int defVal) {
    if (value == null || value.isEmpty()) {
      return defVal;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ignored) {
      return defVal;
    }
  }

  /**
   * A null or empty name yields the external storage root itself rather than a child of it.
   */
  public static File getExternalFile(String name) {
    if (name == null || name.isEmpty()) {
      return Environment.getExternalStorageDirectory();
    } else {
      return new File(Environment.getExternalStorageDirectory(), name);
    }
  }

  /**
   * Returns 64 lower-case hex characters (32 digest bytes, two characters each). Null or
   * zero-length input gives null rather than the digest of empty data.
   */
  public static String sha256String(byte[] input) {
    if (input == null || input.length == 0) {
      return null;
    }
    return new String(Hex.encodeHex(DigestUtils.getDigest("SHA-256").digest(input)));
  }

  /**
   * Opens the home screen. NEW_TASK is needed because ctx may be a non-Activity context. A null
   * ctx makes this a no-op.
   */
  public static void goHome(Context ctx) {
    Intent localIntent = new Intent("android.intent.action.MAIN");
    localIntent.addCategory("android.intent.category.HOME");
    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    localIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    if (ctx != null) {
      ctx.startActivity(localIntent);
    }

  }

  public static boolean appendText(File file, String text) {
    if (file == null) {
      return false;
    }
    // A failed createNewFile is ignored here. The existence check below decides the result, so a
    // directory at this path, or a file that cannot be created, returns false.
    if (!file.exists() || !file.isFile()) {
      try {
        file.createNewFile();
      } catch (Exception ignored) {

      }
    }
    if (file.exists() && file.isFile()) {
      // Opened in append mode; existing content is kept. The writer is closed on every path.
      try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true))) {
        // Written with the platform default charset. A null text appends the four characters
        // "null", as Writer.append does for a null sequence.
        osw.append(text);
        return true;
      } catch (Exception ignored) {

      }
    }
    return false;
  }

  /**
   * Replaces any existing content, since there is no append flag. Returns false on null arguments
   * or any IOException. In that case the stream is closed in the catch, because the close inside
   * the try may not have been reached.
   */
  public static boolean writeBytes(File file, byte[] data) {
    if (file == null || data == null) {
      return false;
    }
    OutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      fos.write(data);
      fos.close();
      return true;
    } catch (IOException e) {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception ignored) {

        }
      }
    }
    return false;
  }

  /**
   * Reads a whole asset into memory in 4096-byte chunks. An asset of zero bytes gives an empty
   * array, while a missing asset or any read error gives null. path must not be null, since
   * isEmpty is called on it.
   */
  public static byte[] readAssetBytes(Context ctx, String path) {
    if (ctx == null || path.isEmpty()) {
      return null;
    }
    InputStream is = null;
    ByteArrayOutputStream baos = null;
    try {
      byte[] buf = new byte[4096];
      baos = new ByteArrayOutputStream();
      int read;
      is = ctx.getAssets().open(path);
      while ((read = is.read(buf)) != -1) {
        baos.write(buf, 0, read);
      }
      is.close();
      baos.close();
      return baos.toByteArray();
    } catch (Exception e) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignored) {

        }
      }
      if (baos != null) {
        try {
          baos.close();
        } catch (Exception ignored) {

        }
      }
      return null;
    }
  }

  /**
   * Uses the same chunked read as readAssetBytes, but from the file system, and file must be
   * non-null. A missing file returns null before anything is opened. A directory or unreadable
   * file fails in FileInputStream and also gives null.
   */
  public static byte[] readFileBytes(File file) {
    if (!file.exists()) {
      return null;
    }
    BufferedInputStream is = null;
    ByteArrayOutputStream baos = null;
    try {
      byte[] buf = new byte[4096];
      baos = new ByteArrayOutputStream();
      int read;
      is = new BufferedInputStream(new FileInputStream(file));
      while ((read = is.read(buf)) != -1) {
        baos.write(buf, 0, read);
      }
      is.close();
      baos.close();
      return baos.toByteArray();
    } catch (Exception e) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignored) {

        }
      }
      if (baos != null) {
        try {
          baos.close();
        } catch (Exception ignored) {

        }
      }
      return null;
    }
  }

  /**
   * Returns -1 for bad arguments or an unknown package. From Android P, the long version code
   * carries versionCodeMajor in its upper 32 bits and the mask keeps only the lower 32. For
   * example, 0x1_00000005 becomes 5, and a lower half above 0x7FFFFFFF wraps to a negative int.
   */
  @TargetApi(Build.VERSION_CODES.P)
  public static int getVersionCode(Context ctx, String packageName) {
    if (ctx == null || packageName == null || packageName.isEmpty()) {
      return -1;
    }
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
      // The codename test also takes the long path on preview builds whose SDK_INT is still below
      // P.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || "P".equalsIgnoreCase(Build.VERSION.CODENAME)) {
        return (int)(pi.getLongVersionCode() & 0xFFFFFFFFL);
      }
      return pi.versionCode;
    } catch (Exception ignored) {

    }
    return -1;
  }

  /**
   * Calls the hidden android.os.SystemProperties.get(String) through reflection. A missing class
   * or method, or any invocation error, gives null.
   */
  public static String getSystemProperty(String propName) {
    String value;
    try {
      Class clazz = Class.forName("android.os.SystemProperties");
      Method method = clazz.getDeclaredMethod("get", String.class);
      value = (String)method.invoke(null, propName);
    } catch (Exception ignored) {
      value = null;
    }
    return value;
  }

  /**
   * Returns 40 lower-case hex characters, or null for null or empty input, like sha256String.
   */
  private static String sha1String(byte[] input) {
    if (input == null || input.length == 0) {
      return null;
    }
    return new String(Hex.encodeHex(DigestUtils.getDigest("SHA-1").digest(input)));
  }

  /**
   * Looks only for PlayerService, matched by class name. Integer.MAX_VALUE asks for the whole
   * list. Since Android O, the platform returns only the caller's own services here.
   */
  public static boolean isServiceRunning(Context ctx) {
    if (ctx == null) {
      return false;
    }
    ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
    String className = PlayerService.class.getName();
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (className.equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for bad arguments or an unknown package; otherwise the declared versionName,
   * which may itself be null.
   */
  public static String getVersionName(Context ctx, String packageName) {
    if (ctx == null || packageName == null || packageName.isEmpty()) {
      return null;
    }
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
      return pi.versionName;
    } catch (Exception ignored) {

    }
    return null;
  }

  /**
   * Returns null for null, empty or whitespace-only input, otherwise the trimmed text. For
   * example, "  a b " gives "a b" and "   " gives null.
   */
  public static String trimToNull(String value) {
    String trimmed;
    return TextUtils.isEmpty(value) ? null
            : TextUtils.isEmpty(trimmed = value.trim()) ? null
            : trimmed;
  }

  /**
   * Produces one SHA-1 hex string per certificate from getSignatures, in the same order. A null
   * certificate leaves a null slot, and when no certificates can be read the whole result is null.
   */
  public static String[] getSignatureHashes(Context ctx, String packageName) {
    Signature[] signs = getSignatures(ctx, packageName);
    if (signs == null) {
      return null;
    }
    String[] hashes = new String[signs.length];
    for (int i = 0; i < signs.length; ++i) {
      Signature signature = signs[i];
      hashes[i] = signature != null ? sha1String(signature.toByteArray()) : null;
    }
    return hashes;
  }

  /**
   * Any failure, including an unknown package, gives null.
   */
  private static Signature[] getSignatures(Context ctx, String packageName) {
    if (ctx == null || packageName == null || packageName.isEmpty()) {
      return null;
    }
    try {
      PackageManager pManager = ctx.getPackageManager();
      // On P and later, a package with several signers returns the current APK signers. With a
      // single signer, the signing-certificate history is returned, which can hold more than one
      // certificate after key rotation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android P
        PackageInfo pi = pManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (pi != null && pi.signingInfo != null) {
          return pi.signingInfo.hasMultipleSigners() ?
                  pi.signingInfo.getApkContentsSigners() : pi.signingInfo.getSigningCertificateHistory();
        }
      } else {
        PackageInfo pi = pManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Before P, the array is returned only if it is non-empty and its first entry is non-null.
        if (pi != null && pi.signatures != null && pi.signatures.length != 0 && pi.signatures[0] != null) {
          return pi.signatures;
        }
      }
    } catch (Exception ignored) {

    }
    return null;
  }

  /**
   * Orders directories before files, and otherwise by case-sensitive path string. For example, a
   * directory "/z" sorts before a file "/a", and the files "/B" and "/a" give "/B" first. A path
   * that is neither file nor directory falls back to the path comparison. Non-File elements make
   * the casts throw ClassCastException.
   */
  public static final class FileOrderComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
      File file1 = (File)obj1;
      File file2 = (File)obj2;
      if (file1.isDirectory() && file2.isFile()) {
        return -1;
      }
      if (file1.isFile() && file2.isDirectory()) {
        return 1;
      }
      return file1.getPath().compareTo(file2.getPath());
    }
  }

}
