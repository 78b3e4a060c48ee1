package com.Nortato.Nortato5Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OverrideNativeTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private ActivityController<OverrideNative> launch(){
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(OverrideNative.class, launch).setup();
    }

    /** The messages that the Unity stand-in received, as "gameObject.method(message)". */
    private static List<String> messages(){
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")){
            messages.add(item.msg);
        }
        return messages;
    }

    private CameraManager addCamera(String id, int facing, boolean flash){
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera(id, characteristics);
        return cameraManager;
    }

    @Test
    public void launcherIntentStartsOverrideNative(){
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OverrideNative.class.getName(), launch.getComponent().getClassName());
        OverrideNative activity = launch().get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.isResumed());
    }

    @Test
    public void pauseSendsNotice(){
        launch().pause();
        assertEquals(List.of("HUD.OnAndroidBeforePause()"), messages());
    }

    @Test
    public void onlyCriticalMemoryTrimIsForwarded(){
        OverrideNative activity = launch().get();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of(), messages());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(List.of("HUD.ReceivedMemoryWarning()"), messages());
    }

    @Test
    public void logsFolderIsCreated(){
        OverrideNative activity = launch().get();
        File logs = new File(activity.getExternalFilesDir(null), ".logs");
        assertEquals(logs.getAbsolutePath() + File.separator, activity.GetLogsFolder());
        assertTrue(logs.isDirectory());
    }

    @Test
    public void torchNeedsBackCameraWithFlash(){
        OverrideNative activity = launch().get();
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
        assertEquals(0, activity.androidGetRuntime());
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(1, activity.androidGetRuntime());
    }
}
