/*
 * Offers three stacked choices after a survey (live chat, call, or dismiss), built from one button
 * layout inside the inputs container, with the title and question views hidden. The chat URL and
 * the phone number come from the app user on the SymetiaApp application, and each is null when
 * there is no user or the value is empty. Every listener marks only its own button selected and
 * then finishes the host activity; chat first opens its URL when one exists, and call first opens
 * the dialer.
 */
package com.symetia.products.telstraone.panels;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.SymetiaApp;

public final class SurveyOptionsFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView questionView;
    private LinearLayout inputsLayout;
    private Button chatButton;
    private Button callButton;
    private Button noThanksButton;
    private boolean viewCreated = false;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //region: Fragment lifecycle
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_survey_question_options, container, false);
        return rootLayout;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        titleView = (TextView) rootLayout.findViewById(R.id.titleTextView);
        questionView = (TextView) rootLayout.findViewById(R.id.questionTextView);
        inputsLayout = (LinearLayout) rootLayout.findViewById(R.id.inputsLinearLayout);

        final String supportUrl;
        final SymetiaApp appSupportURL = (SymetiaApp) getActivity().getApplication();
        // The chat URL is used only when an app user exists and its surveyChatURL is non-empty;
        // otherwise UrlClickListener receives null.
        if ((appSupportURL.appUser != null) && !TextUtils.isEmpty(appSupportURL.appUser.surveyChatURL)) {
            supportUrl = appSupportURL.appUser.surveyChatURL;
        } else {
            supportUrl = null;
        }

        final String supportNumber;
        final SymetiaApp appSupportNumber = (SymetiaApp) getActivity().getApplication();
        // The phone number follows the same rule using surveyPhone.
        if ((appSupportNumber.appUser != null) && !TextUtils.isEmpty(appSupportNumber.appUser.surveyPhone)) {
            supportNumber = appSupportNumber.appUser.surveyPhone;
        } else {
            supportNumber = null;
        }

        // TODO: ...should we be getting this title and question from JSON?
        titleView.setVisibility(View.GONE);
        questionView.setVisibility(View.GONE);

        // The fragment's own inflater is used for the button layout; the null argument is the
        // saved-state bundle.
        final LayoutInflater myLayoutInflater = getLayoutInflater(null);
        // One LayoutParams instance is shared by all three buttons, giving each the full width and
        // only its natural height.
        final LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Inflated against inputsLayout without attaching, so the button gets layout params suited
        // to that parent; it is added explicitly further down.
        chatButton = (Button) myLayoutInflater.inflate(R.layout.proforma_survey_button,  inputsLayout, false);
        chatButton.setText("24x7 Live Chat");
        chatButton.setLayoutParams(buttonsLayoutParams);
        chatButton.setOnClickListener(new UrlClickListener(supportUrl));

        callButton = (Button) myLayoutInflater.inflate(R.layout.proforma_survey_button,  inputsLayout, false);
        callButton.setText("Call us now");
        callButton.setLayoutParams(buttonsLayoutParams);
        callButton.setOnClickListener(new DialClickListener(supportNumber));

        noThanksButton = (Button) myLayoutInflater.inflate(R.layout.proforma_survey_button,  inputsLayout, false);
        noThanksButton.setText("No thanks");
        noThanksButton.setLayoutParams(buttonsLayoutParams);
        noThanksButton.setOnClickListener(new DismissClickListener());

        // The order of the addView calls sets the top-to-bottom order: chat, then call, then no
        // thanks.
        inputsLayout.addView(chatButton);
        inputsLayout.addView(callButton);
        inputsLayout.addView(noThanksButton);

        viewCreated = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }
    //endregion

    //region: OnClickListeners

    private final class UrlClickListener implements View.OnClickListener {

        private Uri mUri;

        public UrlClickListener(final String url) {
            // no chat URL may be configured
            mUri = url != null ? Uri.parse(url) : null;
        }

        @Override
        public final void onClick(final View v) {
            // All three buttons are cleared before the clicked one is selected, so at most one
            // shows as selected.
            chatButton.setSelected(false);
            callButton.setSelected(false);
            noThanksButton.setSelected(false);
            v.setSelected(true);

            // With no chat URL, no browser is opened; the activity still finishes.
            if (mUri != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(mUri);
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(browserIntent);
            }
            getActivity().finish();
        }
    }

    private final class DialClickListener implements View.OnClickListener {

        private Uri phoneUri;

        public DialClickListener(final String phoneNumber) {
            // no phone number may be configured; the dialer then opens empty
            phoneUri = phoneNumber != null ? Uri.parse("tel:" + phoneNumber) : null;
        }

        @Override
        public final void onClick(final View v) {
            chatButton.setSelected(false);
            callButton.setSelected(false);
            noThanksButton.setSelected(false);
            v.setSelected(true);
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(phoneUri);
            dialIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(dialIntent);
            getActivity().finish();
        }
    }

    private final class DismissClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            // Dismissing only updates the selection and finishes the host activity, without
            // starting anything.
            chatButton.setSelected(false);
            callButton.setSelected(false);
            noThanksButton.setSelected(false);
            v.setSelected(true);
            getActivity().finish();
        }
    }
    //endregion
}
