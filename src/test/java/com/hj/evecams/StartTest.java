package com.hj.evecams;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.hj.app.TestSupport;
import com.hj.app.home.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestSupport app = new TestSupport();

    @Test
    public void registeredDeviceStartsIntoMainScreen() throws Exception {
        Activity main = app.signedIn("테스터", "m");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("테스터", MyApplication.getNickname());
    }
}
