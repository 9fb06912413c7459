/*
 * Runs the sign-in screen. The user types credentials or picks guest access, then solves a captcha
 * in a dialog. Login only starts when startLogin receives the form token and the captcha answer.
 * LoginTask posts these to the site off the UI thread. For real accounts it then reads profile
 * fields from the home page and a settings page, saves the UserData, and on success opens the
 * activity chosen in onCreate. onUpdateLoaded stores the Update that guest login needs and resets
 * any login in progress. The task, the callback and the click handlers all switch the same views
 * between the form state and the progress state.
 */
package com.RaltaTro.Megadede.Actividades;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.RaltaTro.Megadede.Elementos.RemoteConfigLoader;
import com.RaltaTro.Megadede.Elementos.Update;
import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.ErrorMessages;
import com.RaltaTro.Megadede.Fragmentos.AgreementDialogFragment;
import com.RaltaTro.Megadede.Fragmentos.CaptchaDialogFragment;
import com.RaltaTro.Megadede.MyAPP;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.HttpRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * getActivity and onUpdateLoaded are the UpdateCallback methods; the rest are click handlers wired
 * from the layout and the login flow.
 */
public class ActividadLogin extends AppCompatActivity implements UpdateCallback {

    /**
     * Taken from the checkbox on each click, but written to preferences as true only after a
     * successful login.
     */
    private boolean autoLogin = false;
    /**
     * Starts empty and is replaced by the returned login page after a rejected attempt, so the
     * next captcha dialog gets that page.
     */
    private String pageHtml = "";
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Chosen once in onCreate and started by LoginTask on success.
     */
    private Intent nextIntent;
    /**
     * The "Login" preferences file; btloginOnClick reassigns it to the same file.
     */
    public SharedPreferences loginPrefs;
    /**
     * Credentials for the current attempt; LoginTask reads them and overwrites the username with
     * the scraped display name when one is found.
     */
    private UserData userData;
    private Update update;
    /**
     * Holds the last task from startLogin and stays null until the first attempt.
     */
    private AsyncTask loginTask;
    /**
     * Set to this in onCreate; LoginTask's result handling finds views and preferences through it.
     */
    public Activity activity;
    private FirebaseAnalytics analytics;

    @Override
    public void onUpdateLoaded(Update update) {
        this.update = update;
        AsyncTask task = getLoginTask();

        if (isFinishing()) return;

        if (task != null) {
            task.cancel(true);
            findViewById(R.id.tv_iniciando).setVisibility(View.INVISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            findViewById(R.id.btlogin).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_iniciarses).setVisibility(View.VISIBLE);
            findViewById(R.id.til_username).setVisibility(View.VISIBLE);
            findViewById(R.id.til_password).setVisibility(View.VISIBLE);
            findViewById(R.id.auto_login).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_register).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_loggedinfalse).setVisibility(View.INVISIBLE);

        }
        findViewById(R.id.tv_register_4).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_register_4).setEnabled(true);
        findViewById(R.id.tv_register_3).setVisibility(View.VISIBLE);
    }

    /**
     * Takes the CSRF token as params[0] and the captcha answer as params[1]. It returns 0 on
     * success, 8 when the site sends back the login page, or a non-zero code from
     * HttpRequest.fetch, which is shown through ErrorMessages.
     */
    public class LoginTask extends AsyncTask<String, String, Integer> {
        private HttpRequest client;
        /**
         * 0 means a rejection with no known message, 1 means a wrong captcha, 2 means bad
         * credentials. It is set on the background thread and read in onPostExecute.
         */
        private int loginError = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.btlogin).setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_iniciarses).setVisibility(View.INVISIBLE);
            findViewById(R.id.til_username).setVisibility(View.INVISIBLE);
            findViewById(R.id.til_password).setVisibility(View.INVISIBLE);
            findViewById(R.id.auto_login).setVisibility(View.INVISIBLE);
            findViewById(R.id.ly_register).setVisibility(View.GONE);
            findViewById(R.id.tv_iniciando).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_iniciando).setEnabled(false);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_loggedinfalse).setVisibility(View.INVISIBLE);

            MyAPP app = (MyAPP) getApplication();
            byte[] key = getResources().getString(R.string.lk).getBytes();

            client = new HttpRequest();
            ActividadLogin actividad = (ActividadLogin) activity;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            int err;

            // getEncodedQuery percent-encodes each value and joins them as
            // email=...&password=...&_token=...&captcha=..., which becomes the POST body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("email", userData.getUsername())
                    .appendQueryParameter("password", userData.getPassword())
                    .appendQueryParameter("_token", strings[0])
                    .appendQueryParameter("captcha", strings[1]);
            String postData = builder.build().getEncodedQuery();

            ArrayList<Pair<String, String>> headers = new ArrayList<>(7);
            // The same token is sent both as a form field and as this header.
            headers.add(new Pair<>("X-CSRF-TOKEN", strings[0]));

            client.setPostData(postData);
            client.setHeaders(headers);
            // Redirects are followed, so the body checked below is the page the login finally
            // lands on.
            client.setFollowRedirects(true);
            err = client.fetch("https://www.megadede.com/login");

            // Any non-zero fetch result ends the task and reaches the generic error branch of
            // onPostExecute.
            if (err != 0)
                return err;

            // The login page comes back when the captcha or the credentials were rejected
            if (client.getBody().contains("<title>Login</title>")) {
                err = 8;
                pageHtml = client.getBody();

                // Both checks run, so if both alerts were on the page the credentials message (2)
                // would win.
                if (pageHtml.contains("<div class=\"alert alert-danger\">números incorrectos</div>")) {
                    loginError = 1;
                }

                if (pageHtml.contains("<div class=\"alert alert-danger\">Usuario y/o contraseña incorrectos</div>")) {
                    loginError = 2;
                }

                return err;
            }

            // Guests skip scraping and only save their data.
            if (!userData.isGuest()) {

                // Read the profile data from the home page
                client.reset();
                err = client.fetch("https://www.megadede.com/");
                if (err != 0)
                    return err;

                String token = "";
                int index, index2;


                // The offset 32 is the length of the logo marker, so the avatar path starts right
                // after it and runs up to the '?' of its query string. An index below the offset
                // means the marker is missing (indexOf gave -1), and the field is skipped.
                index = client.getBody().indexOf("/images/logo-transp.png';\" src=\"") + 32;
                // Example: if the marker starts at 500, the avatar path begins at 532 and ends
                // before the next '?'.
                index2 = client.getBody().indexOf("?", index);
                if (index >= 32 && index < index2)
                    userData.setAvatar(client.getBody().substring(index, index2));


                // The search starts at the end of the previous field, so these fields are read in
                // page order. The offset 23 is the length of the username span tag; a missing tag
                // gives -1 + 23 = 22, which fails the check.
                index = client.getBody().indexOf("<span class=\"username\">", index2) + 23;
                index2 = client.getBody().indexOf("<i", index);

                if (index >= 23 && index < index2)
                    userData.setUsername(client.getBody().substring(index, index2));


                // 43 is the length of the profile link prefix up to "/user/", so the path runs
                // from there to the closing quote.
                index = client.getBody().indexOf("<li><a href=\"https://www.megadede.com/user/", index2) + 43;
                index2 = client.getBody().indexOf("\"", index);

                if (index >= 43 && index < index2)
                    userData.setProfilePath(client.getBody().substring(index, index2));


                // The id text between the offset and the next quote is parsed as an int, so it
                // must be plain digits for parseInt to succeed.
                index = client.getBody().indexOf("<div class=\"main-comment content new-model\" data-model=\"2\" data-id=\"", index2) + 68;
                index2 = client.getBody().indexOf("\"", index);

                if (index >= 68 && index < index2)
                    userData.setUserId(Integer.parseInt(client.getBody().substring(index, index2)));
                // Saves even when some fields were skipped; a skipped field keeps the value it
                // already had, such as the typed email as username.
                userData.save();

                // Enable setting 4 on the hosts page when it is still unchecked
                client.reset();
                err = client.fetch("https://www.megadede.com/config/hosts");
                if (err != 0)
                    return err;
                if (client.getBody().contains("id=\"id_4_0\"\n" +
                        "                               checked")) {
                    // 42 is the length of the hidden _token input prefix; the token runs up to the
                    // next quote and is sent both in the body and as the token argument.
                    index = client.getBody().indexOf("<input name=\"_token\" type=\"hidden\" value=\"") + 42;
                    index2 = client.getBody().indexOf("\"", index);
                    token = client.getBody().substring(index, index2);

                    // The result of this request is not checked, so err stays 0 and the login
                    // still counts as successful.
                    HttpRequest.execute("https://www.megadede.com/config/setsettings",
                            "setting_4=1&_token=" + token, token);
                }
            } else userData.save();
            // Every failed fetch returned early, so err is 0 here on both paths.
            return err;
        }

        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);
            SharedPreferences sp = activity.getSharedPreferences("Login", MODE_PRIVATE);
            if (error == 0) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Usuario");
                bundle.putString(FirebaseAnalytics.Param.VALUE, userData.getUsername());
                analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                // The next activity is started before finish, so the login screen does not stay in
                // the back stack.
                activity.startActivity(nextIntent);

                // Auto-login is stored only on success; a rejection below clears it.
                if (autoLogin)
                    sp.edit().putBoolean("autologin", true).apply();
                activity.finish();
            } else if (error == 8) {
                activity.findViewById(R.id.tv_iniciando).setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.btlogin).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.tv_iniciarses).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.til_username).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.til_password).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.auto_login).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.ly_register).setVisibility(View.VISIBLE);

                // The message is chosen from the page text matched in doInBackground.
                switch (loginError) {
                    case 0:
                        ((TextView) activity.findViewById(R.id.tv_loggedinfalse)).setText("Por favor comprueba todos los campos");
                        break;
                    case 1:
                        ((TextView) activity.findViewById(R.id.tv_loggedinfalse)).setText("Captcha incorrecto");
                        break;
                    case 2:
                        ((TextView) activity.findViewById(R.id.tv_loggedinfalse)).setText("Usuario y/o contraseña incorrectos");
                        break;
                }
                activity.findViewById(R.id.tv_loggedinfalse).setVisibility(View.VISIBLE);

                sp.edit().putBoolean("autologin", false).apply();
            } else {
                Toast.makeText(activity, ErrorMessages.getMessage(activity, error), Toast.LENGTH_LONG).show();
                activity.findViewById(R.id.tv_iniciando).setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                activity.findViewById(R.id.btlogin).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.tv_iniciarses).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.til_username).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.til_password).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.auto_login).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.ly_register).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.tv_loggedinfalse).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void startLogin(String token, String captcha) {
        // Runs on the thread pool instead of the default serial executor, so other AsyncTasks do
        // not hold it up. Each call replaces the stored task reference.
        loginTask = new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token, captcha);
    }

    public AsyncTask getLoginTask(){
        return loginTask;
    }

    /**
     * Opens the agreement dialog until "agree" is stored. After that it builds the user's UserData
     * and opens the captcha dialog; the request itself starts only when startLogin is called.
     */
    public void btloginOnClick(View view) {

        SharedPreferences sharedPreferences = getSharedPreferences("Agreement", MODE_PRIVATE);

        if (!sharedPreferences.getBoolean("agree",false)){
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            AgreementDialogFragment agreementDialogFragment = new AgreementDialogFragment();
            agreementDialogFragment.show(fragmentTransaction,"agreement");
            return;
        }

        // The key defaults to true, so the login layout height is recorded only on the first click
        // and the flag is then cleared.
        if (loginPrefs.getBoolean("first_time_1.4", true)) {
            loginPrefs
                    .edit()
                    .putInt("Login_height", findViewById(R.id.ly_login).getHeight())
                    .apply();
            loginPrefs
                    .edit()
                    .putBoolean("first_time_1.4", false)
                    .apply();
        }
        String user = usernameField.getText().toString();
        String pass = passwordField.getText().toString();

        userData = new UserData();
        userData.setUsername(user);
        userData.setPassword(pass);
        userData.setGuest(false);

        loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);

        CheckBox as = findViewById(R.id.auto_login);
        // Unchecking clears the stored flag at once, while checking it only takes effect after a
        // successful login.
        if (as.isChecked()) {
            autoLogin = true;
        } else {
            autoLogin = false;
            loginPrefs.edit().putBoolean("autologin", false).apply();

        }

        // On the first attempt pageHtml is still empty.
        CaptchaDialogFragment.newInstance(pageHtml).show(getSupportFragmentManager(), "fr_captcha");
    }

    @Override
    public Activity getActivity(){
        return this;
    }

    /**
     * Same flow as btloginOnClick but with no agreement check, and the credentials come from the
     * loaded Update.
     */
    public void guestLoginOnClick(View view) {
        // Depends on onUpdateLoaded having run first, because update is null until then.
        userData = update.getGuestUser();

        CheckBox cb = findViewById(R.id.auto_login);

        if (cb.isChecked()) {
            autoLogin = true;
        } else {
            autoLogin = false;
            loginPrefs.edit().putBoolean("autologin", false).apply();
        }
        CaptchaDialogFragment.newInstance(pageHtml).show(getSupportFragmentManager(), "fr_captcha");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Television devices are forced to landscape; other devices follow the portrait_only
        // resource flag.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {

            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // Cada actividad puede rotar libremente
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }

        analytics = FirebaseAnalytics.getInstance(this);

        activity = this;
        MyAPP.getInstance().setupCookieManager();

        passwordField = findViewById(R.id.ET_Password);
        usernameField = findViewById(R.id.ET_Username);
        passwordField.setTypeface(Typeface.DEFAULT);
        loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
        // Copies the stored Chromecast permission into the app-wide static flag.
        MyAPP.canUseChromecast = loginPrefs.getBoolean("can_use_chromecast", false);

        MyAPP.getInstance().setupCookieManager();

        Intent launchIntent = getIntent();
        // When the activity is launched with a data URI, success opens the content screen for that
        // URL instead of the main screen.
        if (launchIntent.getDataString() != null) {
            nextIntent = new Intent(this, ActividadContenido.class);
            nextIntent.putExtra("url", launchIntent.getDataString());
            nextIntent.putExtra("title", "Cargando...");
        } else {
            nextIntent = new Intent(this, ActividadPrincipal.class);
        }

        UserData ud = UserData.getSaved();
        if (ud != null) {
            // Only non-guest credentials are filled in; guest data comes from the Update instead.
            if (!ud.isGuest()) {
                usernameField.setText(ud.getUsername());
                passwordField.setText(ud.getPassword());
            }
        }

        Intent intent = getIntent();
        // Only on a fresh start on API 21 or higher when coming from the splash: the default
        // transition is turned off and the splash is started again with animateOut.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && intent.hasExtra("fromSplash")) {
            overridePendingTransition(0, 0);
            Intent i = new Intent(this, ActividadSplashScreen.class);
            i.putExtra("animateOut", true);
            startActivity(i);
        }

        new RemoteConfigLoader(this);
    }

    public void registerOnClick(View view) {
        // Opens the site in a browser chosen by the user through a chooser dialog.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.megadede.com"));
        startActivity(Intent.createChooser(i, "Completar accion usando"));
    }
}
