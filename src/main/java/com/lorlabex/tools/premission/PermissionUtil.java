package com.lorlabex.tools.premission;

import android.Manifest;
import android.os.Build;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Permission lists adapted to the running API level.
 */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    /**
     * The given permissions plus the permission(s) that read images on this API level: photo
     * access ("selected photos" too) from 34, READ_MEDIA_IMAGES on 33, external storage below.
     * Each appears once, so a list already converted comes back as it is.
     */
    public static String[] compatiblePermissions(String[] permissions) {
        Set<String> result = new LinkedHashSet<>(Arrays.asList(permissions));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            result.add(Manifest.permission.READ_MEDIA_IMAGES);
            result.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return result.toArray(new String[0]);
    }
}
