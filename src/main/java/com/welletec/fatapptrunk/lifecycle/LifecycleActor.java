package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

/**
 * A part of a plug-in that follows the lifecycle of the game's activity.
 */
public interface LifecycleActor
{
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
}
