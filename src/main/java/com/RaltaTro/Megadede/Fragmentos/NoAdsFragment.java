/*
 * Runs the invitation-code screen: it shows the user's own code, progress toward 5 invited
 * friends, and a field to redeem a friend's code. All values come from the UserData singleton. The
 * send button starts a LoginTask with the user's code, id and the entered code, and onResult
 * re-reads UserData and refreshes the views. onResume shows the premium section only for ad-free
 * users and always hides the free section.
 */
package com.RaltaTro.Megadede.Fragmentos;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.RaltaTro.Megadede.Elementos.UserData;
import com.RaltaTro.Megadede.R;
import com.RaltaTro.Megadede.network.LoginTask;

public class NoAdsFragment extends Fragment implements LoginTask.LoginCallback {
    private View rootView;
    UserData userData;

    @Override
    public void onResult(String message, boolean success) {
        // Results that arrive after the fragment is detached are ignored; a toast is shown only on
        // success.
        if(getActivity() == null) return;
        userData = UserData.getInstance();
        refreshCodeVisibility();
        updateProgress();
        if(success) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void refreshCodeVisibility(){
        // The redeem section is hidden once a stored code other than "0" exists; null or "0"
        // leaves it as it is.
        if(userData.getRedeemedCode() != null && !userData.getRedeemedCode().equals("0")) rootView
                .findViewById(R.id.ll_noads_invitation_code).setVisibility(View.GONE);
    }

    public void showMyCode(){
        if(userData.getInvitationCode() == null) return;
        ((TextView)rootView.findViewById(R.id.tv_noads_friends_invitation_code)).setText(userData.getInvitationCode());
        rootView.findViewById(R.id.ll_noads_my_code).setVisibility(View.VISIBLE);
    }

    public void updateProgress(){
        // A negative count leaves the views untouched. The bar is capped at 5, so a count of 7
        // fills the bar while the text reads "Progreso: 7/5".
        if(userData.getInvitedCount() < 0) return;
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.pb_noads_friends);
        int aux = userData.getInvitedCount();
        progressBar.setProgress(aux > 5 ? 5 : aux);
        progressBar.setMax(5);
        ((TextView)rootView.findViewById(R.id.tv_noads_progress_friends)).setText(
                "Progreso: " + userData.getInvitedCount() + "/5");
    }

    public NoAdsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userData = UserData.getInstance();
        rootView = inflater.inflate(R.layout.fragment_fragmento_no_ads, container, false);
        rootView.findViewById(R.id.bt_noads_send_invitation_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces and semicolons are removed and the code is lowercased before sending; if
                // nothing is left after stripping, no request is made.
                String code = ((EditText)rootView.findViewById(R.id.et_noads_invitation_code))
                        .getText().toString().replace(" ", "").replace(";", "");
                if(code.isEmpty() || userData == null) return;
                new LoginTask(NoAdsFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        userData.getInvitationCode(), Integer.toString(userData.getId()), code.toLowerCase());
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        rootView.findViewById(R.id.ll_noads_premium).setVisibility(userData.isAdFree() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_noads_free).setVisibility(View.GONE);
        showMyCode();
        updateProgress();
        refreshCodeVisibility();
    }
}
