/*
 * Runs as an invisible activity that captures or picks one image, crops it to a requested size,
 * saves it as a JPEG in one temp file and reports the result. onCreate reads the job type, size,
 * callback target, upload url and token, and dialog texts from the launching intent, checks
 * runtime permissions, then startWork opens the camera or the gallery. onActivityResult chains
 * capture or pick into a crop and crop into saving, always through the path from
 * getTempOutputFilePath. notifyImageImportResult reports either to a Unity object or by a
 * multipart upload, and a flag makes every later call do nothing.
 */
package com.obterex.kingofavalon;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorlabex.tools.premission.PermissionUtil;
import com.lorlabex.tools.support.KGFileProvider;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the compat permission callback so that answers to the requests made in
 * requestPermissions arrive in onRequestPermissionsResult.
 */
public class ImageImportActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
 
    // 动态获取权限，请求权限的返回码
    private static final int REQUEST_PERMISSION_CODE = 1;
    // 权限列表
    private static String[] ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = new String[]{
        Manifest.permission.CAMERA,
    };
    /**
     * Empty, so for a pick job (type 1) the check loop in requestPermissions finds nothing missing
     * and the gallery opens with no permission prompt.
     */
    private static String[] ALL_PERMISSIONS_FOR_PICK_IMAGE = new String[]{
    };

    /**
     * The three request codes tell onActivityResult which step finished: capture and pick each
     * lead on to crop, and crop leads to saving and reporting.
     */
    protected int REQUEST_CODE_IMAGE_CAPTURE = 2000;
    protected int REQUEST_CODE_IMAGE_PICK    = 2001;
    protected int REQUEST_CODE_IMAGE_CROP    = 2002;

    protected String LOG_SCHEME = "TestCamera";

    /**
     * 0 means capture with the camera, 1 means pick from the gallery; any other value makes
     * startWork finish at once.
     */
    protected int m_workType = 0;
    /**
     * onCreate replaces both sizes with the intent's "width" and "height", or 128 when those
     * extras are absent.
     */
    protected int m_outputImageWidth = 256;
    protected int m_outputImageHeight = 256;
    /**
     * Unity object and method that receive the saved image path, or an empty string on failure.
     */
    protected String m_callbackGameObjectName;
    protected String m_callbackFunctionName;
    /**
     * Used only by the upload branch of notifyImageImportResult, when no Unity activity exists.
     */
    protected String m_url;
    protected String m_token;
    /**
     * Dialog and toast texts supplied by the caller; they stay null when the matching extra is
     * missing.
     */
    protected String m_languagePermissionDesc;
    protected String m_languagePermissionFailed;
    protected String m_languageConfirm;
    protected String m_languageRefuse1st;
    protected String m_languageClose;
    protected String m_languageGetPermission;
    protected String m_languageRefuse2st;
    protected String m_languageSetting;
    /**
     * Guard that lets notifyImageImportResult act once; reset on a fresh start in onCreate.
     */
    protected boolean m_requestProcessed = false;
    /**
     * Denial count: 1 shows the retry dialog, 2 or more shows the dialog that leads to the system
     * settings page.
     */
    protected int m_denineCounter = 0;

    /**
     * A fresh start checks permissions and launches the job at once when they are held; otherwise
     * the job starts later from onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The capture list is replaced by what PermissionUtil.compatiblePermissions returns before
        // any check reads it; being static, the replaced list stays for later instances.
        ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_CAPTURE_IMAGE);
        Intent intent = getIntent();
        // 待处理的事务
        m_workType = intent.getIntExtra("type", 0);
        m_outputImageWidth = intent.getIntExtra("width", 128);
        m_outputImageHeight = intent.getIntExtra("height", 128);
        m_callbackGameObjectName = intent.getStringExtra("gameobject");
        m_callbackFunctionName = intent.getStringExtra("function");
        m_url = intent.getStringExtra("url");
        m_token = intent.getStringExtra("token");
        m_languagePermissionDesc = intent.getStringExtra("language_permission_desc");
        m_languagePermissionFailed = intent.getStringExtra("language_permission_failed");
        m_languageConfirm = intent.getStringExtra("language_confirm");
        m_languageRefuse1st = intent.getStringExtra("language_refuse_1st");
        m_languageClose = intent.getStringExtra("language_close");
        m_languageGetPermission = intent.getStringExtra("language_get_permission");
        m_languageRefuse2st = intent.getStringExtra("language_refuse_2st");
        m_languageSetting = intent.getStringExtra("language_setting");

        Log.d(LOG_SCHEME, m_url == null ? "null url" : m_url);
        // 因内存不足被系统回收后重建时，不再重复发起请求
        if(savedInstanceState != null && savedInstanceState.getBoolean("low_memory_killed")) {
            Log.d(LOG_SCHEME, "recreate after low memory killed");
        }else {
            Log.d(LOG_SCHEME, "onCreate");
            // New launches start unreported, so the first outcome of this run reaches the caller.
            m_requestProcessed = false;
            // 先申请需要的权限
            if(requestPermissions(true)) {
                startWork();
            }
        }
        // 设置一个空的布局，使该Activity不显示任何内容
        RelativeLayout contentView = new RelativeLayout(this);
        this.addContentView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));        
        setContentView(contentView);
    }

    /**
     * Any saved state marks a recreation; onCreate then skips the permission check and launch, so
     * the recreated instance only waits for the result of the camera, picker or crop already
     * started.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("low_memory_killed", true);
    }

    /**
     * Returns true only when every permission for the current job is already granted. Otherwise it
     * starts a request and returns false; with showDialog the explanation dialog comes first and
     * the system prompt opens only after its confirm button, while the retry path passes false to
     * prompt directly.
     */
    public boolean requestPermissions(boolean showDialog) {
        Log.d(LOG_SCHEME, "requestPermissions");
        String []allNeedPermissions = ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;
        if(m_workType == 1) {
            allNeedPermissions = ALL_PERMISSIONS_FOR_PICK_IMAGE;
        }
        // 查看哪些权限需要申请，哪些已经具备
        boolean bNeedRequest = false;
        // The loop does not stop at the first gap, and when anything is missing the whole list is
        // requested, including permissions already held.
        for (String permission : allNeedPermissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                bNeedRequest = true;
            }
        }
        // 如果有权限不具备，则发起权限申请
        if (bNeedRequest) {
            if (showDialog) {
                // A final copy is needed so the anonymous click listener can capture the list.
                final String []delegateNeedPermissions = allNeedPermissions;
                new AlertDialog.Builder(this)
                        .setMessage(m_languagePermissionDesc)
                        .setCancelable(false)
                        .setPositiveButton(m_languageConfirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ImageImportActivity.this, delegateNeedPermissions, REQUEST_PERMISSION_CODE);
                            }
                        }).create().show();
            } else {
                ActivityCompat.requestPermissions(this, allNeedPermissions, REQUEST_PERMISSION_CODE);
            }
            Log.d(LOG_SCHEME, "requestPermissions return false");
            return false;
        } else {
            Log.d(LOG_SCHEME, "requestPermissions return true");
            return true;
        }
    }

    /**
     * Called only once permissions are in place, from onCreate or from onRequestPermissionsResult.
     */
    public void startWork() {
        Log.d(LOG_SCHEME, "startWork");
        switch (m_workType) {
            case 0:
                Log.d(LOG_SCHEME, "requestCaptureImage");
                requestCaptureImage(m_outputImageWidth, m_outputImageHeight);
                break;
            case 1:
                Log.d(LOG_SCHEME, "requestPickImage");
                requestPickImage(m_outputImageWidth, m_outputImageHeight);
                break;
            default:
                finish();
                break;
        }        
    }

    /**
     * Work starts only if CAMERA, when present in the results, was granted and at least one of the
     * three image read permissions was granted. Example: CAMERA granted, READ_MEDIA_IMAGES denied,
     * READ_MEDIA_VISUAL_USER_SELECTED granted starts the job; a result holding only a granted
     * CAMERA leaves the read flag false and takes the denial path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 先查看已经被允许的权限列表
        // 图片读取权限可能包含在不同的授权项里
        boolean imageReadPermissionGranted = false;
        // Starts true so a result without CAMERA does not block; the read flag starts false, so
        // some read permission must appear granted.
        boolean cameraPermissionGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                cameraPermissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }else if(imageReadPermissionGranted) {
                // After one read permission is found granted, further non-camera entries are
                // skipped, but a later CAMERA entry is still checked.
                continue;
            }else if(("android.permission.READ_MEDIA_VISUAL_USER_SELECTED".equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) ||
                ("android.permission.READ_MEDIA_IMAGES".equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) ||
                ("android.permission.READ_EXTERNAL_STORAGE".equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                imageReadPermissionGranted = true;
            }
        }

        if (imageReadPermissionGranted && cameraPermissionGranted) {
            startWork();
        } else {
            // Each denial adds one, and one more is added when the system reports no rationale for
            // some requested permission, as after the user chose not to be asked again. Example: a
            // first plain denial gives 1 and the retry dialog; a first denial with no rationale
            // gives 2 and goes straight to the settings dialog.
            m_denineCounter = m_denineCounter + 1;
            for (String permission : permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    m_denineCounter = m_denineCounter + 1;
                    break;
                }
            }
            // The retry button re-requests without the explanation dialog, which leads back into
            // this method; the close button reports failure, which finishes the activity.
            if (m_denineCounter == 1) {
                new AlertDialog.Builder(this)
                        .setMessage(m_languageRefuse1st)
                        .setCancelable(false)
                        .setPositiveButton(m_languageGetPermission, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(false);
                            }
                        })
                        .setNegativeButton(m_languageClose, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyImageImportResult(false, "");
                                Toast.makeText(ImageImportActivity.this, m_languagePermissionFailed, Toast.LENGTH_LONG).show();
                            }
                        }).create().show();
            }
            // The count never decreases, so every denial after the first lands here.
            if (m_denineCounter >= 2) {
                new AlertDialog.Builder(this)
                        .setMessage(m_languageRefuse2st)
                        .setCancelable(false)
                        .setPositiveButton(m_languageSetting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in a new task and reports failure
                                // at once, so the user has to start the import again after
                                // granting.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                notifyImageImportResult(false, "");
                            }
                        })
                        .setNegativeButton(m_languageClose, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyImageImportResult(false, "");
                                Toast.makeText(ImageImportActivity.this, m_languagePermissionFailed, Toast.LENGTH_LONG).show();
                            }
                        }).create().show();
            }
        }
    }

    /**
     * runOnUiThread runs the call at once on the main thread, or posts it there, so these two
     * entry points also work from other threads.
     */
    public void requestCaptureImage(final int width, final int height) {
        // 在主线程中发起请求
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestCaptureImage(width, height);
            }
        });
    }

    public void requestPickImage(final int width, final int height) {
        // 在主线程中发起请求
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestPickImage(width, height);
            }
        });
    }

    /**
     * Builds temp.jpg inside an "image_import" folder, in the app-specific external files dir when
     * storage is mounted, else in the internal files dir, creating the folder if missing. Capture
     * output, the picked copy and the crop result all reuse this one file, so each step overwrites
     * the last.
     */
    protected String getTempOutputFilePath() {
        File storageDir;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageDir = getExternalFilesDir("image_import");
        } else {
            storageDir = new File(getFilesDir(), "image_import");
        }
        if(storageDir != null && !(storageDir.exists() && storageDir.isDirectory())){
            storageDir.mkdirs();
        }
        String tempPath = storageDir + "/temp.jpg";
        Log.d("sdk-log", "[ImageImportActivity|getTempOutputFilePath]==> "+tempPath);
        return tempPath;
    }

    /**
     * Makes sure the file exists, creating it empty if needed, before mapping it to a content uri
     * through KGFileProvider with an authority of the package name plus a fixed suffix.
     */
    protected Uri getTempOutputUri() {
        Log.d(LOG_SCHEME, "getTempOutputUri");
        File tempOutputFile = new File(getTempOutputFilePath());
        try {
            if(!tempOutputFile.exists()) {
                tempOutputFile.createNewFile();
            }
        }catch(Exception e) {
            Log.e(LOG_SCHEME, "[ImageImportActivity|getTempOutputUri]==> create new file failed", e);
        }
        return KGFileProvider.getUriForFile(this, this.getPackageName() + ".kg.tools.fileprovider", tempOutputFile);
    }

    /**
     * The camera writes the full-size photo into the temp file through the content uri;
     * onActivityResult then crops that same uri.
     */
    protected void _requestCaptureImage(int width, int height) {
        try {
            m_outputImageWidth = width;
            m_outputImageHeight = height;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri tempOutputUri = getTempOutputUri();
            grantUriPermission(this.getPackageName(), tempOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempOutputUri);
            // 授予读写权限，使相机可以输出到临时文件
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Any failure while preparing or launching reports failure, shows a toast and closes
            // the activity.
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        }catch(Exception e) {
            Log.e(LOG_SCHEME, "open camera failed!", e);
            notifyImageImportResult(false, "");
            Toast.makeText(this, "open camera failed!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void _requestPickImage(int width, int height) {
        try {
            m_outputImageWidth = width;
            m_outputImageHeight = height;

            // 尝试删除选取目标文件
            File tmpFile = new File(getTempOutputFilePath());
            if(tmpFile.exists()) {
                tmpFile.delete();
            }

            // ACTION_PICK over the external image collection returns the chosen item's uri in the
            // result data; EXTRA_LOCAL_ONLY asks for items already on the device.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
        }catch(Exception e) {
            Log.e(LOG_SCHEME, "open albun failed", e);
            notifyImageImportResult(false, "");
            Toast.makeText(this, "open album failed!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Aspect ratio equals output size, so 128x128 gives a square crop. The crop writes back over
     * the same uri and is also asked to return the bitmap in the "data" extra. If no app handles
     * the action, a toast is shown and the failure is reported to the caller.
     */
    protected void requestCropImage(Uri imageUri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", m_outputImageWidth);
            intent.putExtra("aspectY", m_outputImageHeight);
            intent.putExtra("outputX", m_outputImageWidth);
            intent.putExtra("outputY", m_outputImageHeight);
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Lets the crop app read the source and write its result back to the same uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
        }catch(Exception e) {
            Log.e(LOG_SCHEME, "error: requestCropImage", e);
            notifyImageImportResult(false, "");
            Toast.makeText(this, "crop image not supported", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes and recreates the file, then writes a JPEG at quality 100 and returns true. Any
     * exception, including one from a null bitmap, is logged and yields false, which
     * onActivityResult reports as failure.
     */
    protected boolean saveBitmapToFile(Bitmap bitmap, String path) {
        try {
            File tempFile = new File(path);

            if(tempFile.exists()) {
                tempFile.delete();
            }
            tempFile.createNewFile();

            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            
            return true;
        }catch (Exception e) {
            Log.e(LOG_SCHEME, String.format("saveBitmapToFile failed : %s", path));
            return false;
        }    
    }

    /**
     * Decodes the whole image through the content resolver and also writes it to the temp path;
     * returns null when decoding fails, since the exception is only logged.
     */
    protected Bitmap loadBitmapByUri(Uri imageUri) {
        // 载入图像到内存并另存到文件
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
            saveBitmapToFile(bitmap, getTempOutputFilePath());
        }catch(Exception e) {
            Log.e(LOG_SCHEME, "ERROR: loadBitmapByUri");
        }
        return bitmap;
    }

    /**
     * Copies in 1 KB chunks. Errors are logged and thrown on, so the caller reports the failure.
     */
    protected void copyUriToFile(Uri imageUri, String path) throws IOException {
        try {
            // 删除临时文件
            File tempFile = new File(path);

            if(tempFile.exists()) {
                tempFile.delete();
            }

            try (InputStream in = getContentResolver().openInputStream(imageUri);
                 FileOutputStream out = new FileOutputStream(path)) {
                byte []buffer = new byte[1024];
                int index = 0;

                // read returns how many bytes it filled, and only that many are written. Example:
                // a 2500-byte image is copied as 1024, 1024 and 452 bytes.
                while((index = in.read(buffer)) != -1) {
                    out.write(buffer, 0, index);
                }

                out.flush();
            }
        }catch(Exception e) {
            Log.e(LOG_SCHEME, "ERROR: copyUriToFile", e);
            throw e;
        }
    }

    /**
     * With a Unity activity present, the path is sent through UnitySendMessage and the activity
     * finishes; the result flag is not passed on there, so the receiver tells failure by the empty
     * path. Without one, success uploads the file on a background thread that finishes the
     * activity when done, and failure finishes at once.
     */
    protected void notifyImageImportResult(boolean result, final String imagePath) {
        if(!m_requestProcessed) {
            Log.e(LOG_SCHEME, UnityPlayer.currentActivity == null ? "current activity is null" : "current activity is not null");
            if(UnityPlayer.currentActivity != null) {
                try {
                    // Arguments are the target object name, the method name and the single string
                    // message, here the image path.
                    UnityPlayer.UnitySendMessage(m_callbackGameObjectName, m_callbackFunctionName, imagePath);
                }catch(Exception e) {
                    Log.e(LOG_SCHEME, "UnitPlayer.UnitSendMessage Error", e);
                }
                finish();
            }else {
                if(result) {
                    // 将图片上传到服务器
                    (new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Plain form fields sent along with the image in the multipart
                                // body.
                                HashMap<String, String> paramsMap = new HashMap<String, String>();
                                paramsMap.put("token", m_token);
                                paramsMap.put("class", "Callback");
                                paramsMap.put("method", "uploadIcon");
                                // 图片数据
                                File imageFile = new File(imagePath);
                                FileInputStream imageFileIn = new FileInputStream(imageFile);
                                byte[] imageData = new byte[imageFileIn.available()];
                                imageFileIn.read(imageData, 0, imageFileIn.available());
                                imageFileIn.close(); 
                                // 保存到HashMap
                                HashMap<String, byte[]> binaryMap = new HashMap<String, byte[]>();
                                // The image goes in as a binary part named "icon", which
                                // doHttpPost sends with filename "icon.dat".
                                binaryMap.put("icon", imageData);
                                doHttpPost(m_url, paramsMap, binaryMap);
                            }
                            catch (Exception e) {
                                Log.d(LOG_SCHEME, "error: notifyImageImportResult|run", e);
                            }finally {
                                // Finishes whether or not the upload succeeded.
                                finish();
                            }
                        }
                    })).start();
                }else {
                    finish();
                }
            }
            // Set right after the upload thread starts, so the guard holds before the upload ends.
            m_requestProcessed = true;
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled camera or picker, reports failure.
     * Request codes differ, so only one of the three blocks runs per call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            try {
                if(requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
                    // The camera wrote into the temp file, so the crop works on that same file
                    // uri.
                    Uri imageUri = getTempOutputUri();
                    Log.d(LOG_SCHEME, "REQUEST_CODE_IMAGE_CAPTURE RESULT_OK");
                    // 继续裁剪
                    requestCropImage(imageUri);
                }

                if(requestCode == REQUEST_CODE_IMAGE_PICK) {
                    // Copies the picked content into the temp file so the crop can use a
                    // file-provider uri instead of the picker's uri.
                    copyUriToFile(data.getData(), getTempOutputFilePath());
                    Log.d(LOG_SCHEME, "REQUEST_CODE_PICK_PHOTO RESULT_OK");
                    // 继续裁剪
                    requestCropImage(getTempOutputUri());
                }

                if(requestCode == REQUEST_CODE_IMAGE_CROP) {
                    Bitmap bitmap = null;
                    // 先直接从data提取图像数据
                    try {
                        // Missing extras or a non-bitmap value throw here and are ignored, leaving
                        // bitmap null for the fallback below.
                        bitmap = (Bitmap)data.getExtras().get("data");
                    }catch(Exception e) {
                    }
                    // 如果提取失败，转向读取图片的临时文件
                    if(bitmap == null) {
                        try {
                            // Falls back to decoding whatever the crop wrote into the temp file.
                            bitmap = loadBitmapByUri(getTempOutputUri());
                        }catch(Exception e) {
                        }
                    }
                    String path = getTempOutputFilePath();
                    // The bitmap is saved again to the temp path, so the reported path always
                    // points to the final image.
                    boolean saved = saveBitmapToFile(bitmap, path);
                    notifyImageImportResult(saved, saved ? path : "");
                }
            }catch(Exception e) {
                Log.e(LOG_SCHEME, "error: onActivityResult", e);
                // Failures from the copy, the crop launch or the save steps are all reported as
                // failure with an empty path.
                notifyImageImportResult(false, "");
            }
        }else {
            notifyImageImportResult(false, "");
        }
    }

    /**
     * Builds a multipart/form-data body by hand: one text part per entry in paramsMap, then one
     * octet-stream part per entry in binaryMap with filename key plus ".dat", then the closing
     * boundary. HashMap order decides the part order. Errors are logged and not returned.
     */
    protected void doHttpPost(String serverUrl, HashMap<String, String> paramsMap, HashMap<String, byte[]> binaryMap) {
        try {         
            URL url = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();                 
            String BOUNDARY = "boundary";                            
            try {
                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "Keep-Alive");                     
                connection.setDoOutput(true);          
                connection.setRequestMethod("POST");          
                connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + BOUNDARY + "\"");                     
                      
                OutputStream out = connection.getOutputStream();          
                StringBuffer strBuf = new StringBuffer();                            
                for (Map.Entry<String, String> entry : paramsMap.entrySet()) {       
                    // Each part opens with "--boundary" and its headers, a blank line separates
                    // headers from content, and the content ends with CRLF.
                    strBuf = strBuf.append("--").append(BOUNDARY).append("\r\n") 
                    .append("Content-Type: text/plain; charset=\"utf-8\"\r\n") 
                    .append("Content-disposition: form-data; name=\"")          
                    .append(entry.getKey()).append("\"").append("\r\n\r\n")   
                    .append(entry.getValue()).append("\r\n");
                }          
                // 将参数转成字节数组
                out.write(strBuf.toString().getBytes());
                // 再将文件转成字节数组
                for (Map.Entry<String, byte[]> entry : binaryMap.entrySet()) {
                    // 清空缓冲区
                    strBuf.delete(0 , strBuf.length());
                    // 重新填入
                    strBuf = strBuf.append("--").append(BOUNDARY).append("\r\n") 
                    .append("Content-Type: application/octet-stream\r\n") 
                    .append("Content-disposition: form-data; name=\"")          
                    .append(entry.getKey()).append("\"").append("; filename=\"")   
                    .append(entry.getKey()).append(".dat\"").append("\r\n\r\n");
                    // Binary part headers go out first, then the raw bytes of the entry.
                    out.write(strBuf.toString().getBytes());
                    // 写入二进制文件
                    out.write(entry.getValue());
                    // 必须要附加这段字符
                    out.write("\r\n".getBytes());
                }
                strBuf.delete(0 , strBuf.length());                        
                // The closing delimiter is the boundary followed by "--", ending the body.
                strBuf.append("--").append(BOUNDARY).append("--\r\n");
                // 将实体内容转成字节数组
                out.write(strBuf.toString().getBytes());
                out.flush();
                out.close();
                // Reading the response message sends the request and waits for the reply; the
                // status text is only logged.
                String code = connection.getResponseMessage();
                Log.d(LOG_SCHEME, "response code: " + code);
            }catch (Exception e){
                Log.d(LOG_SCHEME, "error: doHttpPost|connect", e);
            }finally {
                //关闭连接
                connection.disconnect();
            }         
        }catch (Exception e) {
            Log.d(LOG_SCHEME, "error: doHttpPost", e);
        }
    }

    /**
     * Back is consumed so the user cannot leave this screen with it; other keys return false
     * without the default Activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){            
            return true;
        }
        return false;
    }
}
