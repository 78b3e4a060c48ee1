package com.Nortato.Nortato5Site;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the engine's part. It launches OverrideNative as Android does from the manifest's
 * launch intent, calls it as the engine's scripts do, and prints what the Unity stand-in received.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run(){
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<OverrideNative> controller = Robolectric.buildActivity(OverrideNative.class, launch).setup();
        OverrideNative activity = controller.get();
        System.out.println("GetLogsFolder: " + activity.GetLogsFolder());
        System.out.println("androidGetRuntime: " + activity.androidGetRuntime());
        System.out.println("isTorchAvailable: " + activity.isTorchAvailable());
        controller.pause();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")){
            System.out.println("Unity received: " + item.msg);
        }
    }
}
