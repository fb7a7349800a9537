// Stand-in for the Unity player's activity (the engine is not rebuilt): a plain Activity that
// the game's TamacatActivity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
