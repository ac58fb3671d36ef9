package com.oblatix.smartdevicemanager;

import static org.junit.Assert.assertEquals;

import com.oblatix.smartdevicemanager.fragments.MyDevicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() {
        AppRunner.server();
    }

    @Test
    public void endUserSignsInToMyDevices() {
        MainActivity activity = AppRunner.signIn("enduser@example.com", "EndUser123");
        assertEquals(MyDevicesFragment.class, AppRunner.screen(activity).getClass());
        System.out.println(AppRunner.screenText(activity.findViewById(R.id.container)));
    }
}
