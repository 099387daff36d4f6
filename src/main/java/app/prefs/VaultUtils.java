/*
 * Groups static helpers used across the app. Every pref helper opens the same private
 * SharedPreferences file named by AppConstants.prefsName. The storage helpers read the storage
 * names and the tree URI from that file, so those prefs must be set before isExternalStoragePath
 * or findDocumentFile can give useful results. hashPin and pinMatches share pbkdf2, so the stored
 * PIN format is decided in one place. The share helpers turn files into FileProvider URIs under
 * the authority "<package>.provider" and launch a multi-item send.
 */
package app.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers for dialogs, storage paths, document-tree navigation, size text, preferences, the
 * PIN's hash and sharing.
 */
public class VaultUtils {

    /**
     * The OK button's listener is empty; pressing it only closes the dialog.
     */
    public static void showMessageDialog(Context context, String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setMessage(message).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Returns 1 when the path starts with the external storage name but not the internal one, and
     * 0 otherwise. With both prefs unset, both names are "" and every path starts with "", so the
     * result is 0.
     */
    public static int isExternalStoragePath(Context context, String path) {
        String storageName = getStringPref(context, AppConstants.prefIntStorageName, "");
        String extStorageName = getStringPref(context, AppConstants.prefExtStorageName, "");

        if (!path.startsWith(storageName) && path.startsWith(extStorageName))
            return 1;
        else
            return 0;
    }

    public static DocumentFile findDocumentFile(String path, Context context) {
        DocumentFile pickerDir = null;
        try {
            // Counts the '/' characters; for "/storage/X/Vault/Images" the count is 4.
            int slashCount = path.length() - path.replaceAll("/", "").length();
            List<String> items = new ArrayList<>();
            String parentPath = path;

            // Each pass cuts off the last segment. For the example above this gives Images, Vault,
            // X, storage, and the reverse call puts them back in path order.
            for (int k = 0; k < slashCount; k++) {
                items.add(parentPath.substring(parentPath.lastIndexOf("/") + 1, parentPath.length()));
                parentPath = parentPath.substring(0, parentPath.lastIndexOf("/"));

                Log.d("PARENT " + k, parentPath);
            }

            Collections.reverse(items);
            DocumentFile rootDir = DocumentFile.fromTreeUri(context, getTreeUri(context));

            // The first two segments are taken as the volume the tree URI covers, so a two-segment
            // path maps to the tree root itself.
            if (items.size() == 2)
                return rootDir;

            // walks down from the tree root, creating missing directories on the way
            for (int i = 2; i < items.size(); i++) {
                DocumentFile childDir;
                // At the first level below the root, an existing child is kept and the loop moves
                // on; a missing one is created and then looked up again by name.
                if (pickerDir == null) {
                    pickerDir = rootDir.findFile(items.get(i));
                    if (pickerDir != null)
                        continue;
                    rootDir.createDirectory(items.get(i));
                    childDir = rootDir.findFile(items.get(i));
                } else {
                    childDir = pickerDir.findFile(items.get(i));
                    if (childDir == null) {
                        pickerDir.createDirectory(items.get(i));
                        childDir = pickerDir.findFile(items.get(i));
                    }
                }
                pickerDir = childDir;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns null when the path has fewer than two segments (for example "/storage") or when
        // anything throws, such as an empty tree URI.
        return pickerDir;
    }

    public static String getFileNameWithoutExtension(String fileName) {
        // Takes the text between the last '/' and the last '.', so "a/b/photo.jpg" gives "photo".
        // A name with no '.' after its last slash makes substring throw.
        return fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
    }

    public static String formatByteSize(long byteSize) {
        if (byteSize <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Finds the power of 1024 by taking the integer part of a logarithm: 1536 gives
        // log10(1536)/log10(1024) ≈ 1.06, so index 1, and the result reads "1.5 KB".
        int digitGroups = (int) (Math.log10(byteSize) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(byteSize / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Unlike formatByteSize, it puts no space before the unit and writes "kB", so 2048 bytes reads
     * "2kB". A missing file gives "0 Bytes", while an empty one gives "0".
     */
    public static String getFileSizeText(String filePath) {
        File file = new File(filePath);

        if (file.exists()) {
            long sizeInBytes = file.length();
            if (sizeInBytes <= 0) return "0";
            final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(sizeInBytes) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(sizeInBytes / Math.pow(1024, digitGroups)) + units[digitGroups];
        } else {
            return "0 Bytes";
        }
    }

    public static String getFileName(String fileName) {
        // Keeps everything after the last '/'; a name with no slash comes back whole.
        return fileName.substring(fileName.lastIndexOf("/") + 1);
    }

    public static Uri getTreeUri(Context context) {
        // With the pref unset, the empty string parses into an empty Uri that refers to no
        // document tree.
        return Uri.parse(getStringPref(context, AppConstants.prefExtUriTree, ""));
    }

    public static boolean isAudioFile(String fileName) {
        // Case-sensitive suffix test: "song.MP3" returns false.
        if (fileName.endsWith(".mp3") ||
                fileName.endsWith(".aac") ||
                fileName.endsWith(".amr") ||
                fileName.endsWith(".ogg") ||
                fileName.endsWith(".pcm"))
            return true;
        else
            return false;
    }

    public static boolean isImageFile(String fileName) {
        // The guess comes from the file name's extension alone; an unknown extension gives null
        // and so false.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the check below treats as not connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static boolean isVideoFile(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return mimeType != null && mimeType.startsWith("video");
    }

    public static String getStringPref(Context context, String prefName, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        return prefs.getString(prefName, defaultValue);
    }

    public static int getIntPref(Context context, String prefName, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(prefName, defaultValue);
    }

    public static void setStringPref(Context context, String prefName, String value) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefName, value);
        // apply updates the in-memory values at once and writes to disk later, so a getStringPref
        // right after this call already sees the new value.
        editor.apply();
    }

    public static void setIntPref(Context context, String prefName, int value) {
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(prefName, value);
        editor.apply();
    }

    /**
     * dir/name+extension while nothing stands there, else the first free dir/name_n+extension, so
     * that a move into the vault never replaces a file of the same name.
     */
    public static String freeVaultPath(String dir, String name, String extension) {
        String path = dir + "/" + name + extension;
        // With photo.jpg and photo_1.jpg present in dir, the loop tries n=1, then n=2, and returns
        // dir/photo_2.jpg.
        for (int n = 1; new File(path).exists(); n++) {
            path = dir + "/" + name + "_" + n + extension;
        }
        return path;
    }

    /** The PIN as it is stored: "salt:hash" in hex, PBKDF2 over the PIN with a random salt. */
    public static String hashPin(String pin) {
        byte[] salt = new byte[16];
        // A fresh 16-byte salt on each call means hashing the same PIN twice gives different
        // strings; compare only through pinMatches.
        new SecureRandom().nextBytes(salt);
        return pbkdf2(pin, salt);
    }

    /** Checks a PIN against hashPin's form, or against a PIN stored in plain text before it. */
    public static boolean pinMatches(String pin, String stored) {
        // The form is 32 hex digits of salt, a colon, then 40 hex digits of hash (160 bits). Any
        // other stored text is treated as a plain PIN and compared directly.
        if (!stored.matches("[0-9a-f]{32}:[0-9a-f]{40}")) {
            return pin.equals(stored);
        }
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length; i++) {
            // Each pair of hex digits becomes one salt byte. Values above 7f become negative bytes
            // but keep the same bits, so pbkdf2 sees the original salt.
            salt[i] = (byte) Integer.parseInt(stored.substring(2 * i, 2 * i + 2), 16);
        }
        // Hashes the given PIN with the stored salt and compares the whole "salt:hash" text.
        return stored.equals(pbkdf2(pin, salt));
    }

    private static String pbkdf2(String pin, byte[] salt) {
        try {
            // 10000 iterations and a 160-bit key; changing either one makes every stored hash fail
            // pinMatches.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 160)).getEncoded();
            // Zero-padding to 32 and 40 digits matters because BigInteger drops leading zero
            // bytes. Without it, a salt that starts with 00 would print fewer digits and fail the
            // pattern in pinMatches.
            return String.format("%032x:%040x", new BigInteger(1, salt), new BigInteger(1, hash));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void scanMediaFile(Context context, String filePath) {
        // Asks the media scanner to index the file; the callback only logs the path and the URI it
        // got.
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    public static void shareImageFiles(Context context, ArrayList<File> fileList) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        // Every item is labelled image/jpeg, whatever its real format.
        share.setType("image/jpeg");
        ArrayList<Uri> fileUris = new ArrayList<>();

        for (File file : fileList) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // set up for this provider authority.
            fileUris.add(androidx.core.content.FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file));
        }

        // Lets the receiving app read the content URIs for the duration of the share.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        // Starts the send intent directly, with no chooser; if no app can handle it, startActivity
        // throws ActivityNotFoundException.
        context.startActivity(share);
    }

    public static void shareImagePaths(Context context, ArrayList<String> fileList) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        share.setType("image/jpeg");
        ArrayList<Uri> fileUris = new ArrayList<>();

        for (String file : fileList) {
            // Same flow as shareImageFiles, with paths turned into File objects first.
            File f = new File(file);
            fileUris.add(androidx.core.content.FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", f));
        }

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        context.startActivity(share);
    }

    public static void shareVideoPaths(Context context, ArrayList<String> fileList) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND_MULTIPLE);
        share.putExtra(Intent.EXTRA_SUBJECT, "Share with");
        // Every item is labelled video/mp4, whatever its real container.
        share.setType("video/mp4");
        ArrayList<Uri> fileUris = new ArrayList<>();

        for (String file : fileList) {
            File f = new File(file);
            fileUris.add(androidx.core.content.FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", f));
        }

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        context.startActivity(share);
    }
}
