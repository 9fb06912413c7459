// Stand-in for the Cast SDK's MiniControllerFragment
// (com.google.android.gms.cast.framework.media.widget): a one-line bar that names the media loaded
// on the connected stand-in device, hidden while nothing plays there.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

public class MiniControllerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        CastSession session = CastContext.getSharedInstance(requireContext()).getSessionManager().getCurrentCastSession();
        MediaInfo media = session == null ? null : session.getRemoteMediaClient().getMediaInfo();
        TextView bar = (TextView) getView();
        bar.setVisibility(media == null ? View.GONE : View.VISIBLE);
        if (media != null && media.getMetadata() != null)
            bar.setText(media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }
}
