/*
 * Robolectric tests that launch OverrideNative through the package's launch intent, call the
 * methods the engine's scripts call, and check what reaches Android and the engine. Calls to
 * UnityPlayer.UnitySendMessage are logged under the tag "Unity", and messages() reads them back in
 * send order. Each test installs cameras, intent handlers, permissions or storage state through
 * shadows before the call under test. It then reads started activities, toasts and torch modes
 * back from the shadows. The only state the helpers share is the application context and the
 * FileProvider cache cleared before each test.
 */
package com.Nortato.Nortato5Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OverrideNativeTest
{
    /**
     * Application context, used for the package manager, the camera service and the content
     * resolver that the tests inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** FileProvider keeps its roots in a static cache, but each test has its own external files folder. */
    @Before
    public void forgetFileProviderRoots(){
        // Without this, a URI built for a file under this test's folder would be checked against
        // roots cached from a folder that no longer applies.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private Intent launchIntent(){
        // Resolves the package's own launcher entry, so tests start the activity the same way the
        // manifest declares it.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private ActivityController<OverrideNative> launch(){
        // setup() drives create, start, resume and visible, so the activity is resumed on return;
        // tests that need onPause call it on the returned controller.
        return Robolectric.buildActivity(OverrideNative.class, launchIntent()).setup();
    }

    /** The messages that the Unity stand-in received, as "gameObject.method(message)". */
    private static List<String> messages(){
        // The log keeps every message since the test began, not since the last call, so a list
        // that grows by one shows exactly one new send.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")){
            messages.add(item.msg);
        }
        return messages;
    }

    private CameraManager addCamera(String id, int facing, boolean flash){
        // Each call adds another camera to the same CameraManager, so cameras accumulate within a
        // test; the manager is returned so callers can read the torch mode.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera(id, characteristics);
        return cameraManager;
    }

    /** Installs an app whose activity handles the action (and the MIME type, if one is given). */
    private void addHandler(String action, String mimeType) throws Exception {
        // One fixed component, so a second call adds another filter to the same activity rather
        // than a second app.
        ComponentName handler = new ComponentName("com.example.handler", "com.example.handler.Handler");
        IntentFilter filter = new IntentFilter(action);
        // An implicit intent passed to startActivity carries CATEGORY_DEFAULT, and it only
        // resolves to filters that declare that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null type gives an action-only filter, which matches intents that carry no MIME type,
        // such as image capture.
        if (mimeType != null){
            filter.addDataType(mimeType);
        }
        // The activity must be registered before a filter can be attached to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private static void grantCamera(OverrideNative activity, int result){
        // Replies with the request code of the last request, so the activity can match the reply
        // to its request; this does not change the app's granted state, which tests set
        // separately.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{result});
    }

    @Test
    public void launcherIntentStartsOverrideNative(){
        assertEquals(OverrideNative.class.getName(), launchIntent().getComponent().getClassName());
        OverrideNative activity = launch().get();
        // The player records the instance as the current activity while the activity is being
        // created.
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.isResumed());
    }

    @Test
    public void pauseSendsNotice(){
        launch().pause();
        // Resume during setup sends nothing, so the single entry comes from pause.
        assertEquals(List.of("HUD.OnAndroidBeforePause()"), messages());
    }

    @Test
    public void onlyCriticalMemoryTrimIsForwarded(){
        OverrideNative activity = launch().get();
        // Lower trim levels are dropped; the list stays empty until the critical level arrives.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of(), messages());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(List.of("HUD.ReceivedMemoryWarning()"), messages());
    }

    @Test
    public void logsFolderIsCreated(){
        OverrideNative activity = launch().get();
        File logs = new File(activity.getExternalFilesDir(null), ".logs");
        // The folder is returned with a trailing separator, for example ".../files/.logs/", and it
        // exists once this call returns.
        assertEquals(logs.getAbsolutePath() + File.separator, activity.GetLogsFolder());
        assertTrue(logs.isDirectory());
    }

    @Test
    public void torchNeedsBackCameraWithFlash(){
        OverrideNative activity = launch().get();
        // Worked case: no camera gives 0; front with flash plus back without flash still gives 0;
        // adding a back camera with flash gives 1.
        assertEquals(0, activity.isTorchAvailable());
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, false);
        assertEquals(0, activity.isTorchAvailable());
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, true);
        assertEquals(1, activity.isTorchAvailable());
    }

    @Test
    public void torchSwitchesOnAndOff(){
        OverrideNative activity = launch().get();
        // With no camera installed, both calls must return without throwing.
        activity.enableTorch();
        activity.disableTorch();
        CameraManager cameraManager = addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        activity.enableTorch();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        activity.disableTorch();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void runtimeTellsTabletFromPhone(){
        OverrideNative activity = launch().get();
        // Default qualifiers report 0; adding the "large" screen size makes the same call report
        // 1.
        assertEquals(0, activity.androidGetRuntime());
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(1, activity.androidGetRuntime());
    }

    @Test
    public void shareLogsOffersFiveHighestNames() throws Exception {
        OverrideNative activity = launch().get();
        String folder = activity.GetLogsFolder();
        activity.OpenFolderNative(folder);
        // An empty folder yields a toast naming the folder, and no share sheet is started.
        assertEquals(folder + " contains no files", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        for (int i = 1; i <= 6; i++){
            // Six empty files, log1.txt to log6.txt.
            assertTrue(new File(folder, "log" + i + ".txt").createNewFile());
        }
        activity.OpenFolderNative(folder);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The receiving app needs the read grant to open the content URIs in the stream list.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> names = new ArrayList<>();
        for (Uri uri : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)){
            assertEquals(context.getPackageName() + ".provider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        // Six files in, five out in descending name order; log1.txt is left out.
        assertEquals(List.of("log6.txt", "log5.txt", "log4.txt", "log3.txt", "log2.txt"), names);
    }

    @Test
    public void capturedPhotoIsSentAsJpegPath() throws Exception {
        // Without mounted storage the capture fails with a blank path, as the next test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addHandler(MediaStore.ACTION_IMAGE_CAPTURE, null);
        OverrideNative activity = launch().get();
        // The argument names the game object that later receives ScreenshotPath.
        activity.TakeScreenshot("Camera");
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Both the real grant and the delivered reply are needed before the camera intent starts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        grantCamera(activity, PackageManager.PERMISSION_GRANTED);

        // The camera app writes a PNG where the capture intent says.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Writes an 8×8 PNG to the URI the activity put in EXTRA_OUTPUT; the result data below is
        // null, so the activity must read from that URI.
        try (OutputStream out = context.getContentResolver().openOutputStream(output)){
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // The image is re-encoded off the UI thread.
        long deadline = System.currentTimeMillis() + 10_000;
        while (messages().isEmpty() && System.currentTimeMillis() < deadline){
            Thread.sleep(50);
        }
        String prefix = "Camera.ScreenshotPath(";
        String sent = messages().get(0);
        assertTrue(sent, sent.startsWith(prefix) && sent.endsWith("TempScreenShot.jpg)"));
        // The path is the text between the prefix and the closing parenthesis.
        byte[] image = Files.readAllBytes(Paths.get(sent.substring(prefix.length(), sent.length() - 1)));
        // FF D8 is the JPEG start-of-image marker, so the PNG was re-encoded as JPEG.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        // The re-encoded file's stream is closed before Unity is told.
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("'close' not called"));
    }

    @Test
    public void failedCaptureSendsBlankPath() throws Exception {
        OverrideNative activity = launch().get();
        activity.TakeScreenshot("Camera");
        // The permission is not granted app-wide here, so this reply alone reports denial.
        grantCamera(activity, PackageManager.PERMISSION_DENIED);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.TakeScreenshot("Camera"); // storage not mounted

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.TakeScreenshot("Camera"); // no camera app

        addHandler(MediaStore.ACTION_IMAGE_CAPTURE, null);
        activity.TakeScreenshot("Camera");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);

        // Each of the four failures (denied, unmounted, no camera app, cancelled) sends one
        // message whose path is a single space, not an empty string.
        assertEquals(Collections.nCopies(4, "Camera.ScreenshotPath( )"), messages());
    }

    @Test
    public void previewStartsViewerWhenOneExists() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OverrideNative activity = launch().get();
        // The file need not exist; the test only checks how its URI is built.
        String document = new File(activity.getExternalFilesDir(null), "plan.pdf").getPath();
        activity.PreviewDocument(document, "application/pdf");
        // With no viewer installed, nothing is started and the call does not throw.
        assertNull(shadowOf(activity).getNextStartedActivity());

        addHandler(Intent.ACTION_VIEW, "application/pdf");
        activity.PreviewDocument(document, "application/pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(context.getPackageName() + ".provider", view.getData().getAuthority());
        assertEquals("plan.pdf", view.getData().getLastPathSegment());
        // The flags are compared for equality, so no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }
}
