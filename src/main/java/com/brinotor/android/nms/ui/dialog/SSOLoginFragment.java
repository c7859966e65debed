/*
 * Inflates the sign-in layout and wires its button. The typed user name and password go to
 * BrinotorMobileServices.login, whose boolean answer picks between popping the back stack and
 * showing the refusal text.
 */
package com.brinotor.android.nms.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.R;

/**
 * Sign-in to a Brinotor account (NMSMap.showLogin()). A sign-in that the services accept closes
 * it; a refused one says so.
 */
public class SSOLoginFragment extends Fragment {

    public static final String kTag = "SSOLoginFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.brinotor_sso_login, container, false);
        final EditText user = view.findViewById(R.id.brinotor_user);
        final EditText password = view.findViewById(R.id.brinotor_password);
        final TextView status = view.findViewById(R.id.brinotor_login_status);
        view.findViewById(R.id.brinotor_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login is called directly in the click handler, on the UI thread, and its result
                // decides the branch at once.
                if (BrinotorMobileServices.login(user.getText().toString(), password.getText().toString())) {
                    // This pops the top back stack entry, which removes this fragment only when
                    // its transaction was added to the back stack.
                    getParentFragmentManager().popBackStack();
                } else {
                    // The status text is set only here and never cleared.
                    status.setText(R.string.brinotor_login_refused);
                }
            }
        });
        return view;
    }
}
