// Stand-in for Unity's UnityPlayerActivity, not Unity's code: a plain Activity with no engine behind it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
