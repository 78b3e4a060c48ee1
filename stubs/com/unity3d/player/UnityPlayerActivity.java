// Stand-in for the Unity engine's activity, which is not rebuilt here: its onCreate makes the player.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        new UnityPlayer(this);
    }
}
