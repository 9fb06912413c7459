package com.RaltaTro.Megadede;

import static com.RaltaTro.Megadede.SiteRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.RaltaTro.Megadede.Actividades.ActividadContenido;
import com.RaltaTro.Megadede.Actividades.ActividadLista;
import com.RaltaTro.Megadede.Actividades.ActividadPrincipal;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 22, 28 and 30: the No-ads section, push notifications and the Play Services prompt. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a new SiteRule and server.
     */
    @Rule
    public SiteRule site = new SiteRule();

    @Test
    public void noAdsShowsTheCodeAndProgressAndRedeemsAFriendsCode() {
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, Session.logIn(site, false)).setup().get();
        // The invitation server counts one friend for Ana, so the banner is shown.
        waitUntil(() -> banner(main).getVisibility() == View.VISIBLE);
        Session.openSection(main, R.id.noads);
        // The section's views are polled for, since they may not exist right after openSection
        // returns.
        waitUntil(() -> main.findViewById(R.id.tv_noads_friends_invitation_code) != null);
        assertEquals("anatorres", text(main, R.id.tv_noads_friends_invitation_code));
        // One friend counted out of the five needed.
        assertEquals("Progreso: 1/5", text(main, R.id.tv_noads_progress_friends));
        // With fewer than five friends, the premium panel stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ll_noads_premium).getVisibility());

        EditText code = main.findViewById(R.id.et_noads_invitation_code);
        code.setText(" ; "); // empty once spaces and semicolons are dropped: not sent
        main.findViewById(R.id.bt_noads_send_invitation_code).performClick();
        // Sent in mixed case; the server records it lowercased as "pepe_luna".
        code.setText("Pepe_Luna");
        main.findViewById(R.id.bt_noads_send_invitation_code).performClick();
        // The code entry row is hidden once the server has accepted the code.
        waitUntil(() -> main.findViewById(R.id.ll_noads_invitation_code).getVisibility() == View.GONE);
        assertEquals("Se ha enviado el codigo de invitacion", ShadowToast.getTextOfLatestToast());
        List<String> sent = new ArrayList<>();
        // Each recorded request is cut from "invited=" to its end. A single match shows the " ; "
        // attempt never reached the server.
        for (String r : site.server.requests())
            if (r.contains("invited=")) sent.add(r.substring(r.indexOf("invited=")));
        assertEquals(List.of("invited=pepe_luna"), sent);
    }

    @Test
    public void aUserWithFiveFriendsInvitedSeesNoBanner() {
        // Five friends of Lucía's redeemed her code (data.json invitations).
        Session.acceptTerms();
        // Signs in through the login screen, answering with the captcha answer the server last
        // produced.
        Session.answer(Session.submit(Session.openLogin(), "lucia@example.com", "lucia2024", false), site.server.lastCaptchaAnswer());
        // The login screen started the main screen; its intent is reused to build that activity.
        ActividadPrincipal main = Robolectric.buildActivity(ActividadPrincipal.class, Session.started(ActividadPrincipal.class)).setup().get();
        // The ad-free flag is set from data the server returns in the background, so it is polled.
        waitUntil(() -> UserData.getInstance().isAdFree());
        Session.openSection(main, R.id.noads);
        waitUntil(() -> main.findViewById(R.id.ll_noads_premium) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_noads_premium).getVisibility());
        assertEquals("Progreso: 5/5", text(main, R.id.tv_noads_progress_friends));
        // An ad-free user gets no banner in the ad container.
        assertEquals(View.GONE, banner(main).getVisibility());
    }

    @Test
    public void pushWithAnAddressOpensItsScreenOrTheBrowser() {
        // The service is created directly, without Firebase, and given each message by hand.
        MessagingService service = Robolectric.setupService(MessagingService.class);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each case pairs a pushed address with the screen class expected to open it; null means a
        // browser intent is expected.
        String[][] cases = {
                {"https://www.megadede.com/peli/el-ultimo-tren", ActividadContenido.class.getName()},
                {"https://www.megadede.com/list/8001", ActividadLista.class.getName()},
                {"https://www.megadede.com/series/calendar", ActividadPrincipal.class.getName()},
                {"https://www.example.org/noticia", null}};
        for (String[] c : cases) {
            Bundle bundle = new Bundle();
            bundle.putString("url", c[0]);
            // The gcm.notification keys are where RemoteMessage finds the notification's title and
            // body.
            bundle.putString("gcm.notification.title", "Nuevo");
            bundle.putString("gcm.notification.body", "Mira esto");
            service.onMessageReceived(new RemoteMessage(bundle));
            // Each round reads the notification posted under id 0.
            Notification posted = shadowOf(manager).getNotification(0);
            assertEquals("Nuevo", shadowOf(posted).getContentTitle().toString());
            // The PendingIntent's saved intent is the one that would start when the notification
            // is tapped.
            Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(c[0], opens.getDataString());
            // An address outside the site is handed to Android as a plain ACTION_VIEW.
            if (c[1] == null) {
                assertEquals(Intent.ACTION_VIEW, opens.getAction());
            } else {
                // A site address opens an explicit screen, and the address is also passed as the
                // url extra.
                assertEquals(c[1], opens.getComponent().getClassName());
                assertEquals(c[0], opens.getStringExtra("url"));
            }
        }
    }

    @Test
    public void withoutPlayServicesTheMainScreenPromptsUntilToldNotTo() {
        Intent intent = Session.logIn(site, false);
        // Robolectric's device has no Play services, so the main screen prompts.
        Robolectric.buildActivity(ActividadPrincipal.class, intent).setup();
        List<AlertDialog> prompts = prompts();
        assertEquals(1, prompts.size());
        AlertDialog prompt = prompts.get(0);
        assertEquals("Cerrar", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Actualizar", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts, including dismissing the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        // "Actualizar" hands over to Google Play's own update dialog.
        assertTrue(prompts().isEmpty());
        // Google Play's dialog is the framework AlertDialog, not the androidx one the prompts use,
        // so prompts() does not count it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // A second start with the same intent prompts again, because "Actualizar" did not turn the
        // prompt off.
        Robolectric.buildActivity(ActividadPrincipal.class, intent).setup();
        prompts = prompts();
        assertEquals(1, prompts.size());
        assertEquals("No mostrar más", prompts.get(0).getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // "No mostrar más" turns the prompt off for later starts; the third start checks that this
        // choice is remembered.
        prompts.get(0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompts().isEmpty());

        Robolectric.buildActivity(ActividadPrincipal.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompts().isEmpty());
    }

    /**
     * The banner is the first child of the main screen's ad container.
     */
    private static View banner(ActividadPrincipal main) {
        return ((ViewGroup) main.findViewById(R.id.ll_ads_main)).getChildAt(0);
    }

    private static String text(ActividadPrincipal main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The Play Services prompts on screen. */
    private static List<AlertDialog> prompts() {
        String text = RuntimeEnvironment.getApplication().getString(R.string.need_play_services);
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && text.contentEquals(message.getText()))
                shown.add((AlertDialog) d);
        }
        return shown;
    }
}
