/*
 * Copies an asset packaged in the APK byte for byte into a file on disk, checks whether such
 * assets exist, and reports whether the screen has a display cutout. UnzipAssets clamps the buffer
 * size and hands off to UnzipAssetsFromApk. That method resolves the asset through
 * GetAllSubFilePath, which accepts either the exact path or a ".sub0" companion, and streams the
 * result into the destination file. Copy progress lives in one static float that
 * GetUnZipProgress_01 reads. Because that float is static, every copy writes to the same value.
 */
package lorlabex.com.androidutility;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidUtility {
    public static String LOG_TAG = "AndroidUtility";
    /**
     * Lower bound on the copy buffer in bytes.
     */
    private static int MinmunBufferSize = 102400;
    /**
     * Progress of the latest copy, written only by SetUnzipProgress and read by
     * GetUnZipProgress_01. It starts at 0.
     */
    private static float UnzipProcess_01;

    public static boolean UnzipAssets(Activity activity, String APK_Asset_Path, String Zip_Dst_Path, int BufferLength) {
        Log.d(LOG_TAG, "UnzipAssets BEGIN " + APK_Asset_Path + " -> " + Zip_Dst_Path);
        // Sizes at or below the floor are raised to it, so 4096 becomes 102400, while 262144 is
        // kept.
        if (BufferLength <= MinmunBufferSize) {
            BufferLength = MinmunBufferSize;
        }
        boolean bSuccessInApk = UnzipAssetsFromApk(activity, APK_Asset_Path, Zip_Dst_Path, BufferLength);
        if (bSuccessInApk) {
            return true;
        }
        return false;
    }

    /**
     * Uses the sub-asset lookup, so a path counts as present if either it or its ".sub0" companion
     * is packaged.
     */
    public static boolean IsZipAssetExistInApk(Activity activity, String APK_Asset_Path) {
        if (IsAssetExistInApk(activity, APK_Asset_Path, true)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the last stored value without recomputing it, so it stays 0 until a copy has
     * started.
     */
    public static float GetUnZipProgress_01(Activity activity) {
        return UnzipProcess_01;
    }

    /**
     * When bUseSubAssets is false this does a direct lookup. When it is true, it asks
     * GetAllSubFilePath, which calls back here with false, so the recursion ends after one level.
     */
    public static boolean IsAssetExistInApk(Activity activity, String APK_Asset_Path, boolean bUseSubAssets) {
        boolean bExist = false;
        if (!bUseSubAssets) {
            Log.d(LOG_TAG, "IsAssetExistInApk: " + APK_Asset_Path);
            try {
                // The listing check runs only when a slash exists after index 0. Names like
                // "a.zip" or "/a.zip" go straight to the open probe.
                int SeparatorIndex = APK_Asset_Path.lastIndexOf("/");
                if (SeparatorIndex > 0) {
                    String Path = APK_Asset_Path.substring(0, SeparatorIndex);
                    String File = APK_Asset_Path.substring(SeparatorIndex + 1);
                    // Listing the parent directory finds the file without opening it. A match
                    // returns immediately.
                    String[] AssetFiles = activity.getAssets().list(Path);
                    for (int i = 0; i < AssetFiles.length; i++) {
                        if (File.contentEquals(AssetFiles[i])) {
                            Log.d(LOG_TAG, "IsAssetExistInApk Return True");
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
            }
            Log.w(LOG_TAG, "IsAssetExistInApk will cause mmap");
            // This fallback opens the asset. Success means it exists, and any exception leaves
            // bExist false.
            try {
                InputStream s = activity.getAssets().open(APK_Asset_Path);
                if (s != null) {
                    bExist = true;
                    try {
                        s.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            Log.d(LOG_TAG, "IsAssetExistInApk Return " + bExist);
            return bExist;
        }
        List<String> ListAssets = GetAllSubFilePath(activity, APK_Asset_Path);
        if (ListAssets.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns at most one entry: the exact path if it exists, otherwise path + ".sub0", otherwise
     * an empty list. Exceptions are logged, never thrown.
     */
    private static List<String> GetAllSubFilePath(Activity activity, String APK_Asset_Path) {
        List<String> ListAssets = new ArrayList<>();
        try {
            AssetManager assets = activity.getAssets();
            if (IsAssetExistInApk(activity, APK_Asset_Path, false)) {
                ListAssets.add(APK_Asset_Path);
                return ListAssets;
            }
            String FirstSubPath = APK_Asset_Path + ".sub0";
            if (IsAssetExistInApk(activity, FirstSubPath, false)) {
                ListAssets.add(FirstSubPath);
                return ListAssets;
            }
            return ListAssets;
        } catch (Exception e) {
            Log.e(LOG_TAG, "GetAllSubFilePath Exception :" + e.getMessage());
            return ListAssets;
        }
    }

    /**
     * A non-positive total leaves the previous progress untouched.
     */
    private static void SetUnzipProgress(int total, float progress) {
        if (total > 0) {
            UnzipProcess_01 = progress;
        }
    }

    public static boolean UnzipAssetsFromApk(Activity activity, String APK_Asset_Path, String Zip_Dst_Path, int BufferLength) {
        Log.d(LOG_TAG, "UnzipAssetsFromApk: " + APK_Asset_Path + " -> " + Zip_Dst_Path);
        // The File is built before the try so that the catch block can delete partial output.
        File FileAsset = new File(Zip_Dst_Path);
        try {
            List<String> ListAssets = GetAllSubFilePath(activity, APK_Asset_Path);
            if (ListAssets.size() <= 0) {
                Log.d(LOG_TAG, "Can not find in apk: " + APK_Asset_Path);
                return false;
            }
            // If the destination has no parent directory, getParent returns null, new File(null)
            // throws, and the catch reports false.
            File FilePathCreater = new File(FileAsset.getParent());
            if (!FilePathCreater.exists()) {
                // If the directories cannot be created, opening the output stream throws and the
                // copy returns false.
                FilePathCreater.mkdirs();
            }
            // Opening the stream truncates any existing file. Try-with-resources closes it on
            // every path.
            try (FileOutputStream fos = new FileOutputStream(FileAsset)) {
                AssetManager loader = activity.getAssets();
                int Total = ListAssets.size();
                SetUnzipProgress(Total, 0.0f);
                byte[] buffer = new byte[BufferLength];
                for (int i = 0; i < Total; i++) {
                    try (InputStream filePartStream = loader.open(ListAssets.get(i))) {
                        // Reads until end of stream (-1) and writes only the bytes actually read,
                        // so short reads are handled.
                        while (true) {
                            int length = filePartStream.read(buffer);
                            if (length == -1) {
                                break;
                            }
                            fos.write(buffer, 0, length);
                        }
                        SetUnzipProgress(Total, i / Total);
                    }
                }
                // Progress becomes 1.0 once every resolved part has been written.
                SetUnzipProgress(Total, 1.0f);
                fos.flush();
            }
            Log.d(LOG_TAG, "UnzipAssetsFromApk Success:" + APK_Asset_Path);
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "end with exception");
            // On any failure the destination file is deleted, so no partial file is left behind.
            FileAsset.delete();
            Log.w(LOG_TAG, "UnzipAssetsFromApk Failed: " + APK_Asset_Path + "  Exception: " + e.getMessage());
            return false;
        }
    }

    public static boolean ScreenCutoutExist(Activity activity) {
        try {
            // Below API level 28 this always falls through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View rootView = activity.getWindow().getDecorView();
                // getRootWindowInsets is null while the view is not attached. The resulting
                // exception is caught and the method returns false.
                DisplayCutout Cutout = rootView.getRootWindowInsets().getDisplayCutout();
                if (Cutout != null) {
                    List<Rect> rects = Cutout.getBoundingRects();
                    // A cutout with no bounding rectangles counts as absent.
                    if (rects != null && rects.size() > 0) {
                        Log.d(LOG_TAG, "screenCutoutExist return True");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "screenCutoutExist Exception:" + e.getMessage());
        }
        Log.d(LOG_TAG, "screenCutoutExist return False");
        return false;
    }
}
