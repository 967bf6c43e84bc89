package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

/**
 * An actor that does nothing, for actors to extend with the callbacks they need.
 */
public class DefaultLifecycleActor implements LifecycleActor
{
    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    }
}
