// Stand-in for SDL's Java side (org.libsdl.app.SDLActivity) and the native game runtime it starts;
// neither ships here. It sets the content layout, "loads" getLibraries() and logs the main function
// with the arguments it would start, so the app's activity runs on a host without the runtime.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The content view the game surface and any overlays sit in. */
    protected ViewGroup mLayout;
    /** True until the libraries are loaded. */
    protected boolean mBrokenLibraries = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries())
            Log.v(TAG, "load library " + lib);
        mBrokenLibraries = false;
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        Log.v(TAG, "start " + getMainFunction() + " " + Arrays.toString(getArguments()));
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }
}
