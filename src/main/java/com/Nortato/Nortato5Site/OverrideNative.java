/*
 * Bridges the Unity player activity to Android services: camera torch control, sharing recent log
 * files, a camera capture flow, document preview and a tablet check. Results return to Unity only
 * through UnityPlayer.UnitySendMessage, sent to a named game object and method. The capture flow
 * runs in stages: TakeScreenshot stores the caller's object name, checkPermission may request
 * CAMERA, and onRequestPermissionsResult resumes the flow. takeScreenshotImpl then starts the
 * camera app writing to fileUri, and onActivityResult re-encodes that file on a worker thread. The
 * fields callerUnityGameObject and fileUri carry state between these stages, so a second capture
 * started before the first finishes overwrites them.
 */
package com.Nortato.Nortato5Site;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Implementing ComponentCallbacks2 lets the activity receive memory trim levels in onTrimMemory.
 */
public class OverrideNative extends UnityPlayerActivity implements ComponentCallbacks2
{
    /**
     * Serves both as the log tag and as the name of the subfolder of the external files directory
     * where the captured image is stored.
     */
    private static final String APP_NAME = "Revizto5Site";
    private static final String TAG      = APP_NAME;

    /**
     * The two request codes let onActivityResult and onRequestPermissionsResult recognise their
     * own requests and ignore others.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Set by each TakeScreenshot call and read by every later stage of the capture flow, including
     * the worker thread in onActivityResult.
     */
    private String callerUnityGameObject;

    /**
     * A single space is sent to Unity in place of a path on every failure branch of the capture
     * flow.
     */
    private static final String Empty             = " ";
    private static final String callbackMethod    = "ScreenshotPath";

    /**
     * Written in takeScreenshotImpl and read back in onActivityResult; it is Uri.EMPTY when the
     * storage directory could not be created.
     */
    private Uri fileUri; // uri of the file to store the image

    @Override
    protected void onPause(){
        // Unity is told before the activity pauses, and the sleep holds super.onPause back by
        // about 450 ms on the UI thread.
        UnityPlayer.UnitySendMessage("HUD","OnAndroidBeforePause", "");
        try {
            Thread.sleep(450);
        }
        catch (InterruptedException ie){
        }
        super.onPause();
    }

    @Override
    public void onTrimMemory (int level){
        // Only the running-critical level is forwarded to Unity; every other trim level is ignored
        // and the superclass is not called.
        if(level == TRIM_MEMORY_RUNNING_CRITICAL){//15
            UnityPlayer.UnitySendMessage("HUD","ReceivedMemoryWarning","");
        }
    }

    @Override
    public void onLowMemory (){
    }

    /**
     * Returns the .logs folder under the app's external files directory, with a trailing separator
     * (e.g. ".../files/.logs/"). It creates the folder on first use and returns null if creation
     * fails or any exception occurs.
     */
    public String GetLogsFolder(){
        try
        {
            File mediaStorageDir = new File(getExternalFilesDir(null), ".logs");
            if (!mediaStorageDir.exists())
            {
                if (!mediaStorageDir.mkdirs()){
                    Log.d(TAG, "Failed to create directory");
                    return null;
                }
            }
            return mediaStorageDir.getAbsolutePath() + File.separator;
        }
        catch (Exception e){
            Log.d(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns null on failure; callers then fail inside their own try blocks and only log the
     * exception.
     */
    private CameraManager getCameraManager(){
        try{
            return (CameraManager)getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        }
        catch (Exception e){
            Log.d(TAG, e.toString());
            return null;
        }
    }

    /**
     * Picks the first camera that both faces back and reports a flash unit. It returns null when
     * none qualifies or when querying the cameras throws.
     */
    private String getCameraId(CameraManager cameraManager){
        try{
            for(final String cameraId : cameraManager.getCameraIdList()){
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if(lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK && flashAvailable != null && flashAvailable){
                    return cameraId;
                }
            }
        }
        catch (Exception e){
            Log.d(TAG, e.toString());
        }
        return null;
    }

    /**
     * When no camera has a flash, setTorchMode receives a null id and throws; the exception is
     * logged and the torch state stays unchanged.
     */
    public void enableTorch(){
        try{
            CameraManager cameraManager = getCameraManager();
            cameraManager.setTorchMode(getCameraId(cameraManager), true);
        }
        catch (Exception e){
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Returns an int (1 for available, 0 otherwise) instead of a boolean, and also returns 0 when
     * the camera lookup throws.
     */
    public int isTorchAvailable(){
        try{
            CameraManager cameraManager = getCameraManager();
            String flashCameraId = getCameraId(cameraManager);
            return flashCameraId != null ? 1 : 0;
        }
        catch (Exception e){
            Log.d(TAG, e.toString());
        }
        return 0;
    }

    public void disableTorch(){
        try{
            CameraManager cameraManager = getCameraManager();
            cameraManager.setTorchMode(getCameraId(cameraManager), false);
        }
        catch (Exception e){
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Shares up to five files from the folder through a chooser. The files must lie under a path
     * configured for the ".provider" authority, because FileProvider.getUriForFile throws for
     * files outside those paths.
     */
    public void OpenFolderNative(String location)
    {
        File file = new File(location);
        FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);

        File[] files = file.listFiles();
        if (files != null && files.length != 0){
            // Sorting File objects in reverse order sorts them by path name, descending; the first
            // five entries after the sort are the ones shared.
            Arrays.sort(files, Collections.reverseOrder());
            ArrayList<Uri> uris = new ArrayList<>();
            int fileCount = 0;
            for (File log : files){
                // The counter reaches 6 on the sixth file, so with 8 files only the first five are
                // added.
                fileCount++;
                if(fileCount>5){
                    break;
                }
                uris.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", log));
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // Without this flag the receiving app could not read the content URIs passed in
            // EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Nortato5 Android Logs");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"service@example.com"});
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The MIME type comes from the first file only and is applied to the whole multi-file
            // intent.
            intent.setType(getContentResolver().getType(uris.get(0)));
            try{
                startActivity(Intent.createChooser(intent, "Share last logs"));
            }
            catch (ActivityNotFoundException e){
                Toast.makeText(getApplicationContext(), "Cannot find any file manager", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }
        else{
            Toast.makeText(getApplicationContext(), location + " contains no files", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the permission is already granted, the capture starts at once. Otherwise it continues
     * in onRequestPermissionsResult after the user answers.
     */
    public void TakeScreenshot(String gameObjectName)
    {
        callerUnityGameObject = gameObjectName;
        if(checkPermission()) {
            takeScreenshotImpl();
        }
    }

    /**
     * Returns false both when the permission is missing and right after the request is issued, so
     * the caller never starts the capture itself in that case.
     */
    private boolean checkPermission() {
        int cameraResult = ContextCompat.checkSelfPermission(OverrideNative.this, Manifest.permission.CAMERA);
        if (cameraResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
                ActivityCompat.requestPermissions(OverrideNative.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which occurs when the request is interrupted, is
                // treated as a denial.
                boolean cameraAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    takeScreenshotImpl();
                } else {
                    Toast.makeText(getApplicationContext(), "Camera permission is not granted", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Camera permission is not granted");
                    UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
                }
                break;
        }
    }

    private void takeScreenshotImpl() {
        // Checks that shared external storage is mounted before using the app's external files
        // directory.
        boolean isSdPresent = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        if (isSdPresent) {
            // create new Intent
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Stored in the field because onActivityResult has to reopen the same URI after the
            // camera app returns.
            fileUri = getOutputMediaFileUri();
            Log.d("Android TakeScreenshot", fileUri.getPath() + "");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file  name
            // resolveActivity returns null when no installed app handles image capture.
            if (intent.resolveActivity(getPackageManager()) != null) {
                // Start the image capture intent to take photo
                UnityPlayer.currentActivity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
            else {
                String msg = "Unable to find activity for taking pictures";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                Log.d(TAG, msg);
                UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
            }
        } else {
            String msg = "Media storage is not accessible";
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            Log.d(TAG, msg);
            UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
        }
    }

    /***
     * Create Media File URI to store image file in External Storage
     *
     * @return uri to media file
     */
    private Uri getOutputMediaFileUri() {
        // The authority must match the FileProvider authority that the other methods use, which is
        // the package name plus ".provider".
        String authority = getPackageName() + ".provider";

        // A null file yields Uri.EMPTY, and the capture intent is then still launched with that
        // empty output URI.
        File mediaFile = getOutputMediaFile();
        if (mediaFile == null) {
            return Uri.EMPTY;

        }
        return FileProvider.getUriForFile(this, authority, mediaFile);
    }

    /***
     * Create Media File to store image in the app's external files directory
     *
     * @return Media File
     */
    private File getOutputMediaFile() {

        // create the mediaStorageDir directory
        File mediaStorageDir = new File(getExternalFilesDir(null), APP_NAME);

        // check if the directory exists
        if (!mediaStorageDir.exists()) {
            // create directory
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory");
                return null;

            }
        }

        // Create new media file and return it
        return new File(getTempScreenShotPath());
    }

    /**
     * Rebuilds the same path that getOutputMediaFile uses. Each capture reuses the fixed file
     * name, so a new capture overwrites the previous image.
     */
    private String getTempScreenShotPath(){
        return new File(getExternalFilesDir(null), APP_NAME).getPath() + File.separator + "TempScreenShot.jpg";
    }

    /***
     * Handle the result of the image capture activity
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results with other request codes are ignored, and the superclass is not called.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                final ProgressDialog dialog = ProgressDialog.show(this, "Please wait", "Saving image", true);
                new Thread(() -> {
                    boolean success = false;
                    try {
                        final ContentResolver cr = getContentResolver();
                        if (cr != null) {
                            // Decodes the full image the camera app wrote to fileUri, using the
                            // decoder chosen by getBitmap for the SDK level.
                            Bitmap bitmap = getBitmap(cr, fileUri);
                            if (bitmap != null) {
                                // Overwrites the same file with a JPEG at quality 75, so realPath
                                // then points to the re-encoded image.
                                OutputStream fOut = cr.openOutputStream(fileUri);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
                                fOut.close();

                                // Unity receives a plain file system path, not the content URI.
                                String realPath = getTempScreenShotPath();

                                Log.d(TAG, "screenshotCallBackGameObject: " + callerUnityGameObject);

                                UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, realPath);
                                success = true;
                            }
                            else {
                                Log.d(TAG, "Bitmap of screenshot is null");
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.d(TAG, e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                        e.printStackTrace();
                    }
                    finally {
                        // Any run that does not reach success = true, whether from a null
                        // resolver, a null bitmap or an exception, sends the empty-space result
                        // instead.
                        if (!success) {
                            Log.d(TAG, "Failed to convert image");
                            UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
                        }
                    }
                    // Dialogs must be dismissed on the UI thread, so the worker thread posts the
                    // dismissal there.
                    runOnUiThread(dialog::dismiss);
                }).start();
            }
            else {
                Log.d(TAG, "Taking picture activity result is not ok");
                UnityPlayer.UnitySendMessage(callerUnityGameObject, callbackMethod, Empty);
            }
        }
    }

    /**
     * Opens the file in an external viewer for the given MIME type. It does nothing, without any
     * message, when storage is not mounted or no app can view that type.
     */
    public void PreviewDocument(String filePath, String mimeType){
        boolean isSdPresent = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        if (isSdPresent){
            File file = new File(filePath);

            Intent target = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            target.setDataAndType(fileUri, mimeType);
            // setFlags replaces any existing flags, so the read grant must be added afterwards
            // with addFlags.
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (target.resolveActivity(getPackageManager()) != null) {
                UnityPlayer.currentActivity.startActivity(target);
            }
        }
    }

    /**
     * Used below Android P; an IOException is printed and returns null.
     */
    @Nullable
    private static Bitmap getBitmapLegacy(@NonNull ContentResolver contentResolver, @Nullable Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(contentResolver, uri);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ImageDecoder exists only from API 28 (P) on, which is why getBitmap uses this method only
     * there.
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.P)
    private static Bitmap getBitmapImageDecoder(@NonNull ContentResolver contentResolver, @Nullable Uri uri) {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, uri);
            return ImageDecoder.decodeBitmap(source);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses the decoder by SDK level and returns null for a null URI or a failed decode.
     */
    @Nullable
    public static Bitmap getBitmap(@NonNull ContentResolver contentResolver, @Nullable Uri uri) {
        if (uri == null) {
            Log.i(TAG, "returning null because URI was null");
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getBitmapImageDecoder(contentResolver, uri);
        }
        else {
            return getBitmapLegacy(contentResolver, uri);
        }
    }

    public int androidGetRuntime()
    {
        // Starts at -1 so the error value is already set if reading the configuration fails.
        int runtime = -1;
        try
        {
            Configuration configuration = getApplicationContext().getResources().getConfiguration();
            int screenLayout = configuration.screenLayout;
            // Returns 1 (a tablet) for LARGE or XLARGE and 0 when the size class is below LARGE. For
            // example, SCREENLAYOUT_SIZE_NORMAL (2) < LARGE (3) gives 0. It returns -1 on any error.
            runtime = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0);
            Log.d(TAG, String.format("screenLayout: %d, is a tablet: %d", screenLayout, runtime));
        }
        catch (Exception e)
        {
            runtime = -1;
            Log.e(TAG, e.toString());
        }
        return runtime;
    }
}
