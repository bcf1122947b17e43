/*
 * Drives ImageImportActivity under Robolectric for both sources: type 0 takes a camera photo after
 * a permission dialog, and type 1 picks from the gallery; either result then goes through a crop
 * activity. With a Unity activity present, the result path goes to Unity as Avatar|OnImage|path;
 * with none, the image is posted to the url along with the token. A failure, refusal or cancel
 * sends an empty path. Intent extras supply the size, the Unity target, the upload settings and
 * the dialog texts.
 */
package com.obterex.kingofavalon;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageImportActivityTest {
    /**
     * Camera plus both photo-read permissions, requested together; answerPermissions checks for
     * this exact array.
     */
    private static final String[] CAPTURE_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};

    /**
     * Builds and fully sets up the activity with a 64x64 target and every dialog text; type picks
     * the source, and url the upload target.
     */
    private static ImageImportActivity start(int type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageImportActivity.class)
                .putExtra("type", type).putExtra("width", 64).putExtra("height", 64)
                .putExtra("gameobject", "Avatar").putExtra("function", "OnImage")
                .putExtra("url", url).putExtra("token", "tok-1")
                .putExtra("language_permission_desc", "Allow the camera").putExtra("language_confirm", "OK")
                .putExtra("language_refuse_1st", "Refused").putExtra("language_get_permission", "Ask again")
                .putExtra("language_refuse_2st", "Open settings?").putExtra("language_setting", "Settings")
                .putExtra("language_close", "Close");
        return Robolectric.buildActivity(ImageImportActivity.class, intent).setup().get();
    }

    /** Checks the latest dialog's text and presses its positive button. */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, such as the permission request or the next
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerPermissions(Activity activity, int result) {
        // Fails if the request is not for CAPTURE_PERMISSIONS, then answers every permission with
        // the same result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAPTURE_PERMISSIONS, request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static String lastUnityMessage() {
        // The last message UnityPlayer logged under its tag.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(ShadowLog.getLogsForTag(UnityPlayer.TAG).size() - 1).msg;
    }

    @Test
    public void capturedAndCroppedPhotoPathReachesUnity() throws Exception {
        // A live Unity activity makes the result go to Unity rather than to the network.
        Robolectric.setupActivity(UnityPlayerActivity.class);
        ImageImportActivity activity = start(0, null);
        confirm("Allow the camera");
        // Grants in the shadow application as well as through the callback, so later permission
        // checks also pass.
        shadowOf(activity.getApplication()).grantPermissions(CAPTURE_PERMISSIONS);
        answerPermissions(activity, PERMISSION_GRANTED);

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the Uri the activity supplies, and the test fills it with bytes to
        // act as the photo.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write("photo".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop works on the same Uri the camera wrote to.
        assertEquals(output, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The crop returns its bitmap in the "data" extra; the activity saves it to the temp file
        // whose path then goes to Unity.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        String path = activity.getTempOutputFilePath();
        assertTrue(new File(path).length() > 0);
        assertEquals("Avatar|OnImage|" + path, lastUnityMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedImageIsUploadedWhenThereIsNoUnity() throws Exception {
        // With no Unity activity, the result is uploaded instead of sent to Unity.
        UnityPlayer.currentActivity = null;
        BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; each body is read as ISO-8859-1, so every byte
        // maps to exactly one char.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ImageImportActivity activity = start(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            File picked = new File(activity.getCacheDir(), "gallery.jpg");
            Files.write(picked.toPath(), "gallery image".getBytes(StandardCharsets.UTF_8));
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            // The crop hands back no bitmap: the image is read again from the temp file.
            Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());

            // The upload arrives asynchronously, so the test waits up to 20 s for it.
            String body = uploads.poll(20, TimeUnit.SECONDS);
            byte[] saved = Files.readAllBytes(new File(activity.getTempOutputFilePath()).toPath());
            assertTrue(saved.length > 0);
            // A multipart body with the boundary "boundary": the token part holds the extra, and
            // the icon part holds exactly the temp file's bytes.
            assertTrue(body, body.contains("name=\"token\"\r\n\r\ntok-1\r\n"));
            assertTrue(body, body.contains("name=\"icon\"; filename=\"icon.dat\"\r\n\r\n"
                    + new String(saved, StandardCharsets.ISO_8859_1) + "\r\n--boundary"));
            // Nothing reaches Unity on the upload path.
            assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /** A crop app missing or a picked item that cannot be read: each reports an empty path. */
    @Test
    public void aFailedStepReportsAnEmptyPath() throws Exception {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        ImageImportActivity noCrop = start(1, null);
        Intent pick = shadowOf(noCrop).getNextStartedActivityForResult().intent;
        File picked = new File(noCrop.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), "gallery image".getBytes(StandardCharsets.UTF_8));
        // With checks on, starting an intent that nothing resolves throws; the activity turns that
        // into an empty path and finishes.
        shadowOf(noCrop.getApplication()).checkActivities(true); // no app on the device crops
        shadowOf(noCrop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("Avatar|OnImage|", lastUnityMessage());
        assertTrue(noCrop.isFinishing());
        // Checks go off again so the next activity's pick intent can start.
        shadowOf(noCrop.getApplication()).checkActivities(false);

        ImageImportActivity unreadable = start(1, null);
        Uri item = Uri.parse("content://media/external/images/media/7");
        boolean[] closed = {false};
        // The stream throws on read and records its close, so the test can show that the activity
        // closes it after the failure.
        shadowOf(unreadable.getContentResolver()).registerInputStream(item, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        shadowOf(unreadable).receiveResult(shadowOf(unreadable).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(item));
        // A read failure stops before the crop step.
        assertNull("no crop of an unread image", shadowOf(unreadable).getNextStartedActivityForResult());
        assertTrue(closed[0]);
        // Two messages in all, one per activity in this test, and each an empty path.
        assertEquals(2, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        assertEquals("Avatar|OnImage|", lastUnityMessage());
    }

    @Test
    public void refusalsLeadToSettingsAndFailuresReportAnEmptyPath() {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        ImageImportActivity activity = start(0, null);
        // The rationale flag is set for each permission, so a first refusal offers another request
        // instead of the settings offer.
        for (String permission : CAPTURE_PERMISSIONS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        confirm("Allow the camera");
        answerPermissions(activity, PERMISSION_DENIED);
        // After the first refusal a second dialog asks again, and the second refusal leads to the
        // settings offer.
        confirm("Refused");
        answerPermissions(activity, PERMISSION_DENIED);
        confirm("Open settings?");

        // Confirming opens this app's details page in system settings and still reports an empty
        // path.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals("Avatar|OnImage|", lastUnityMessage());

        ImageImportActivity cancelled = start(1, null);
        // A cancelled pick reports an empty path and finishes; the two messages are the refused
        // capture's and this cancel's.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        assertEquals("Avatar|OnImage|", lastUnityMessage());
        assertTrue(cancelled.isFinishing());
    }
}
