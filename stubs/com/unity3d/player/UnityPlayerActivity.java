// Stand-in for Unity's launcher activity (com.unity3d.player.UnityPlayerActivity): it only makes
// itself the player's current activity, as the real one does when the game starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
