package com.oblatix.smartdevicemanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the stub server and MainActivity under Robolectric, run until the
 * first screen has settled, whose texts are printed. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppRunner.server();
        MainActivity activity = AppRunner.launch();
        System.out.println("---- " + activity.getString(R.string.app_name) + ": the screen ----");
        System.out.print(AppRunner.screenText(activity.findViewById(R.id.container)));
        System.out.println("---- " + ((android.widget.TextView) activity.findViewById(R.id.lbl_app_revision)).getText());
    }
}
