/*
 * Checks that ErrorMessages.getMessage turns an error index into its message text, with the static
 * host value placed in it, using a Robolectric activity as the context.
 */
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
    public void getMessageReadsTheArrayAndNamesTheHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host is static, shared state, so it must be set before getMessage runs; index 1
        // gives the message that ends with this host.
        ErrorMessages.host = "www.example.org";
        assertEquals("No se encuentra el servidor www.example.org",
                ErrorMessages.getMessage(activity, 1));
    }
}
