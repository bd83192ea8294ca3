// Stand-in for the game engine's player activity: the engine is not rebuilt here. It only
// applies the display-cutout mode on creation, as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayCutoutHelper.applyCutoutMode(this);
    }
}
