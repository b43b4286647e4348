/*
 * Stand-in for SDL3's Java and native layer (org.libsdl.app.SDLActivity), the host that loads and
 * runs the game. Only the members that Gta2Activity uses are here: onCreate builds mLayout, sets it
 * as the content view and logs the libraries and the main shared object that SDL would load.
 * Nothing native is loaded and no game runs.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {

    /** The content view: the game surface's parent, which the app adds its views to. */
    protected ViewGroup mLayout;

    /** The libraries SDL loads, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** The library whose main function runs the game. */
    protected String getMainSharedObject() {
        return "libmain.so";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        mLayout.setBackgroundColor(0xFF000000);
        setContentView(mLayout);
        Log.i("SDL", "libraries " + Arrays.toString(getLibraries())
                + ", main shared object " + getMainSharedObject());
    }
}
