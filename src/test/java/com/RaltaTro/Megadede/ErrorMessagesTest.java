package com.RaltaTro.Megadede;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    @Test
    public void exitCodeMessageReadsTheArrayAndNamesTheHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorMessages.hostname = "www.example.org";
        assertEquals("No se encuentra el servidor www.example.org",
                ErrorMessages.exitCodeMessage(activity, 1));
    }
}
