/*
 * Builds an expandable about-panel row that holds the app theme choice and the alert settings. It
 * keeps these in step with device preferences and with AlertSettings read from a content provider,
 * passing data over the shared event bus. The holder is registered on the bus only while its root
 * view is attached, so it only receives settings events during that time. Expanding hides the
 * settings section, shows a spinner and posts a settings status event, which this same holder
 * handles by loading the stored AlertSettings into the controls. The control listeners write user
 * edits back into that object and mark it changed, and collapsing posts it in an update event only
 * if a change was marked. Picking a theme saves it, asks the home screen widgets to redraw and
 * restarts the client on the about panel.
 */
package com.symetia.products.telstraone.bricks;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.Client;
import com.symetia.products.telstraone.MyAccount;
import com.symetia.products.telstraone.MyAccountSmall;
import com.symetia.products.telstraone.NewsThumbLarge;
import com.symetia.products.telstraone.SportThumbLarge;
import com.symetia.products.telstraone.WeatherThumb;
import com.symetia.products.telstraone.WeatherThumbLarge;
import com.symetia.products.telstraone.db.data.AboutPanel;
import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.events.SettingsNetworkStatusEvent;
import com.symetia.products.telstraone.events.SettingsUpdateNetworkStatusEvent;
import com.symetia.products.telstraone.events.WeatherNetworkStatusEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ThemeManager;
import com.symetia.products.telstraone.views.V2004_data_usage_linear_layout;

/**
 * A brick whose view is the v5003 about-switch layout; all of its behaviour lives in the nested
 * holder.
 */
public final class AboutSwitchBrick extends ExpandableBrick {

    public static final class AboutSwitchViewHolder extends ExpandableViewHolder {

        /**
         * This one shared bus handles registration, the post made on expand and the post made on
         * collapse, which is how expand reaches onSettingDataEvent.
         */
        private Bus bus = BusProvider.getBus();

        private TextView heading;

        private ContentLoadingProgressBar loadingIndicator;

        private LinearLayout alertSettingsSection;
        private RadioGroup dataAlertGroup;
        private RadioGroup paygAlertGroup;
        private RadioGroup otherAlertGroup;
        private CheckBox emailCheckbox;
        private CheckBox smsCheckbox;
        private Button emailEditButton;
        private EditText emailInput;

        private LinearLayout dataAlertsSection;
        private RadioGroup themeSelector;
        private CheckBox appCheckbox;
        private CheckBox nativeCheckbox;

        /**
         * Holds the settings loaded by onSettingDataEvent and is null until the first load; the
         * alert listeners write user edits straight into this object.
         */
        private AlertSettings settings;
        /**
         * Set by each alert control listener and by the email Done step; collapse posts the update
         * only while this is true.
         */
        private boolean settingsChanged;


        public AboutSwitchViewHolder(final View view) {
            super(view);

            final AboutSwitchViewHolder viewHolder = this;

            // The root must be a V2004_data_usage_linear_layout or this cast throws. Its attach
            // hooks tie bus registration to the time the view is on screen, so a detached holder
            // stops receiving events.
            V2004_data_usage_linear_layout rootLayout = (V2004_data_usage_linear_layout)view;
            rootLayout.listener = new V2004_data_usage_linear_layout.AttachListener() {
                @Override
                public void onAttachedToWindow() {
                    bus.register(viewHolder);
                }

                @Override
                public void onDetachedFromWindow() {
                    bus.unregister(viewHolder);
                }
            };
            heading = (TextView) view.findViewById(R.id.about_heading);

            loadingIndicator = (ContentLoadingProgressBar) view.findViewById(R.id.loading_indicator);
            alertSettingsSection = (LinearLayout) view.findViewById(R.id.alertSettingsSection);
            dataAlertGroup = (RadioGroup) view.findViewById(R.id.dataAlertGroup);
            paygAlertGroup = (RadioGroup) view.findViewById(R.id.paygAlertGroup);
            otherAlertGroup = (RadioGroup) view.findViewById(R.id.otherAlertGroup);
            emailCheckbox = (CheckBox) view.findViewById(R.id.checkboxEmail);
            smsCheckbox = (CheckBox) view.findViewById(R.id.checkboxSMS);
            emailEditButton = (Button) view.findViewById(R.id.emailEditButton);
            emailInput = (EditText) view.findViewById(R.id.emailInput);

            dataAlertsSection = (LinearLayout) view.findViewById(R.id.dataAlertsSection);
            themeSelector = (RadioGroup) view.findViewById(R.id.theme_selector);
            appCheckbox = (CheckBox) view.findViewById(R.id.checkboxApp);
            nativeCheckbox = (CheckBox) view.findViewById(R.id.checkboxNative);

            // The saved theme is checked before the listener below is attached, so this initial
            // selection does not set off the theme switch and restart.
            if (ThemeManager.loadTheme(mContext).equals("Dark")) {
                themeSelector.check(R.id.theme_selector_dark);
            } else {
                themeSelector.check(R.id.theme_selector_light);
            }

            // Both notification boxes default to checked when their keys were never saved. Like
            // the theme, they are set before their listeners exist, so nothing is written back at
            // this point.
            SharedPreferences prefs = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
            appCheckbox.setChecked(prefs.getBoolean("ALERT_IN_APP", true));
            nativeCheckbox.setChecked(prefs.getBoolean("ALERT_NATIVELY", true));

            // Switching theme refreshes the home screen widgets and restarts the client on the about panel
            themeSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.theme_selector_dark) {
                        // Disabling the selector blocks a second pick while the theme is applied
                        // and the restart is started.
                        themeSelector.setEnabled(false);
                        ThemeManager.applyTheme(mContext, "Dark");

                        WeatherNetworkStatusEvent event = new WeatherNetworkStatusEvent();
                        event.setStatus(new NetworkResponseStatus());

                        // Each listed provider class gets an ACTION_APPWIDGET_UPDATE broadcast
                        // carrying all of its current widget ids, so placed widgets of each kind
                        // redraw in the new theme.
                        Class[] classArray = {MyAccount.class, MyAccountSmall.class, NewsThumbLarge.class, SportThumbLarge.class, WeatherThumbLarge.class, WeatherThumb.class};

                        for (int i = 0; i < classArray.length; i++) {
                            Class clazz = classArray[i];
                            Intent intent = new Intent(mContext, clazz);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, clazz));
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                            mContext.sendBroadcast(intent);
                        }
                        // Restarts the client activity on the about panel; NEW_TASK together with
                        // CLEAR_TASK drops the existing task, so its screens are created again
                        // under the new theme.
                        Intent intent = new Intent(mContext, Client.class);
                        intent.setAction("com.symetia.products.telstraone.OPEN_PANEL");
                        intent.putExtra("panelID", "aboutPanel");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);
                    } else {
                        // The Light branch also sets the light style on the view's context first;
                        // its remaining steps match the Dark branch.
                        view.getContext().setTheme(R.style.FoundationTheme_Light);
                        themeSelector.setEnabled(false);
                        ThemeManager.applyTheme(mContext, "Light");

                        WeatherNetworkStatusEvent event = new WeatherNetworkStatusEvent();
                        event.setStatus(new NetworkResponseStatus());

                        Class[] classArray = {MyAccount.class, MyAccountSmall.class, NewsThumbLarge.class, SportThumbLarge.class, WeatherThumbLarge.class, WeatherThumb.class};

                        for (int i = 0; i < classArray.length; i++) {
                            Class clazz = classArray[i];
                            Intent intent = new Intent(mContext, clazz);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                            int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, clazz));
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                            mContext.sendBroadcast(intent);
                        }
                        Intent intent = new Intent(mContext, Client.class);
                        intent.setAction("com.symetia.products.telstraone.OPEN_PANEL");
                        intent.putExtra("panelID", "aboutPanel");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);
                    }
                }
            });

            // Updates the loaded settings when there are any, and saves the choice to preferences
            // with a synchronous commit. It does not set settingsChanged, so toggling only this
            // box makes collapse post nothing.
            appCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (settings != null) settings.willNotifyInApp = isChecked;
                    SharedPreferences prefs = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ALERT_IN_APP", isChecked);
                    editor.commit();
                }
            });

            // Follows the same pattern as the in-app box, for the native choice stored under
            // ALERT_NATIVELY.
            nativeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (settings != null) settings.willNotifyNatively = isChecked;
                    SharedPreferences prefs = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ALERT_NATIVELY", isChecked);
                    editor.commit();
                }
            });

            // Turning email off while SMS is already off leaves no delivery channel, so all three
            // alert kinds are forced to OFF, both in the settings and in the groups. Those check
            // calls fire the group listeners, which store OFF again. Example: email unchecked with
            // willSendText false gives percentDataAlerts, paygAlerts and otherAlerts all set to
            // OFF.
            emailCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.willSendEmail = isChecked;
                    if(!isChecked && settings.willSendText == false) {
                        settings.percentDataAlerts = "OFF";
                        settings.paygAlerts = "OFF";
                        settings.otherAlerts = "OFF";
                        dataAlertGroup.check(R.id.off);
                        paygAlertGroup.check(R.id.paygoff);
                        otherAlertGroup.check(R.id.otheroff);

                    }
                    settingsChanged = true;
                }
            });
            // Mirrors the email rule: unchecking SMS while email is off forces every alert kind to
            // OFF.
            smsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.willSendText = isChecked;
                    if(!isChecked && settings.willSendEmail == false) {
                        settings.percentDataAlerts = "OFF";
                        settings.paygAlerts = "OFF";
                        settings.otherAlerts = "OFF";
                        dataAlertGroup.check(R.id.off);
                        paygAlertGroup.check(R.id.paygoff);
                        otherAlertGroup.check(R.id.otheroff);
                    }
                    settingsChanged = true;
                }
            });
            // Maps the checked button to ON, OFF or CURFEW. Any other id leaves the stored value
            // as it was but still marks the settings as changed.
            dataAlertGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.on) settings.percentDataAlerts = "ON";
                    else if (checkedId == R.id.off) settings.percentDataAlerts = "OFF";
                    else if (checkedId == R.id.curfew) settings.percentDataAlerts = "CURFEW";
                    settingsChanged = true;
                }
            });

            // Uses the same mapping as the group above with this group's own ids; the group after
            // it follows the same pattern.
            paygAlertGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.paygon) settings.paygAlerts = "ON";
                    else if (checkedId == R.id.paygoff) settings.paygAlerts = "OFF";
                    else if (checkedId == R.id.paygcurfew) settings.paygAlerts = "CURFEW";
                    settingsChanged = true;
                }
            });

            otherAlertGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.otheron) settings.otherAlerts = "ON";
                    else if (checkedId == R.id.otheroff) settings.otherAlerts = "OFF";
                    else if (checkedId == R.id.othercurfew) settings.otherAlerts = "CURFEW";
                    settingsChanged = true;
                }
            });

            // Switches between display and edit modes, using the email checkbox's visibility as
            // the mode flag. Leaving edit mode copies the typed text into settings.emailAddress,
            // shows it as the checkbox label and marks a change. Entering edit mode fills the
            // input with the current address and selects all of it so it can be typed over.
            emailEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emailCheckbox.getVisibility() == View.GONE) {
                        ((Button) v).setText("Edit");
                        emailCheckbox.setVisibility(View.VISIBLE);
                        emailInput.setVisibility(View.GONE);
                        settings.emailAddress = emailInput.getText().toString();
                        emailCheckbox.setText(settings.emailAddress);
                        settingsChanged = true;
                    } else {
                        ((Button) v).setText("Done");
                        emailCheckbox.setVisibility(View.GONE);
                        emailInput.setVisibility(View.VISIBLE);
                        emailInput.setText(settings.emailAddress);
                        emailInput.selectAll();
                    }
                }
            });
        }

        /**
         * Handles the event posted by expand, and any other event of this type, while the holder
         * is registered. A status without available content leaves the spinner showing and the
         * section hidden.
         */
        @Subscribe
        public final void onSettingDataEvent(SettingsNetworkStatusEvent event){
            if (NetworkResponseStatus.isContentAvailable(event.getStatus().getStatus()))
            {
                settings = nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(mContext).query(AlertSettings.CONTENT_URI, AlertSettings.class).query().get(true);
                // An empty table gives the default settings. The device's own in-app and native
                // choices replace the stored ones, as elsewhere, so loading keeps them.
                if (settings == null) {
                    settings = new AlertSettings();
                }
                settings.doPostPopulatedProcessing(mContext);
                // These setChecked and check calls fire the listeners whenever a control's state
                // differs. Loading can therefore set settingsChanged.
                emailCheckbox.setChecked(settings.willSendEmail);
                emailCheckbox.setText(settings.emailAddress);
                smsCheckbox.setChecked(settings.willSendText);
                smsCheckbox.setText(settings.msisdn + " (SMS)");

                // Only the in-app box is refreshed from the loaded settings; the native box keeps
                // the value read from preferences in the constructor.
                appCheckbox.setChecked(settings.willNotifyInApp);

                // Matching ignores case, e.g. "on" selects ON. An unknown or missing value leaves
                // the group's current selection.
                if ("ON".equalsIgnoreCase(settings.percentDataAlerts)) dataAlertGroup.check(R.id.on);
                else if ("OFF".equalsIgnoreCase(settings.percentDataAlerts))
                    dataAlertGroup.check(R.id.off);
                else if ("CURFEW".equalsIgnoreCase(settings.percentDataAlerts))
                    dataAlertGroup.check(R.id.curfew);

                if ("ON".equalsIgnoreCase(settings.paygAlerts))
                    paygAlertGroup.check(R.id.paygon);
                else if ("OFF".equalsIgnoreCase(settings.paygAlerts))
                    paygAlertGroup.check(R.id.paygoff);
                else if ("CURFEW".equalsIgnoreCase(settings.paygAlerts))
                    paygAlertGroup.check(R.id.paygcurfew);

                if ("ON".equalsIgnoreCase(settings.otherAlerts))
                    otherAlertGroup.check(R.id.otheron);
                else if ("OFF".equalsIgnoreCase(settings.otherAlerts))
                    otherAlertGroup.check(R.id.otheroff);
                else if ("CURFEW".equalsIgnoreCase(settings.otherAlerts))
                    otherAlertGroup.check(R.id.othercurfew);

                // The section is shown only after every control holds the loaded values.
                loadingIndicator.hide();
                alertSettingsSection.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public final void expand(View view) {
            // Hiding the section before the post keeps it hidden, with the spinner showing, until
            // a load succeeds.
            alertSettingsSection.setVisibility(View.GONE);
            loadingIndicator.show();
            super.expand(view);
            // The settings kept on the device are up to date: there is no other copy to fetch.
            SettingsNetworkStatusEvent event = new SettingsNetworkStatusEvent();
            event.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE));
            // This holder, registered while attached, is a subscriber to this event, so its
            // onSettingDataEvent performs the actual load.
            bus.post(event);
        }

        @Override
        public final void collapse(View view) {
            super.collapse(view);
            // The event carries the same settings object the listeners edited, passed by
            // reference.
            SettingsUpdateNetworkStatusEvent event = new SettingsUpdateNetworkStatusEvent();
            event.settings = this.settings;
            if (settingsChanged) {
               bus.post(event);
            }

        }

        @Override
        public final void bindData(BaseBrickViewData data, boolean last) {

            // The data must be an AboutPanel or this cast throws; because it comes before
            // super.bindData, a wrong type fails before any binding.
            AboutPanel aboutPanel = (AboutPanel) data;
            super.bindData(data, last);

            heading.setText(data.title);

            // The bound panel's isExpanded decides whether the alert block exists in the layout at
            // all, separately from the drawer's own expand state.
            if (aboutPanel.isExpanded)
                dataAlertsSection.setVisibility(View.VISIBLE);
            else
                dataAlertsSection.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates without attaching to the parent, so the caller must add the view. Any exception
     * during inflation or holder setup is printed and swallowed, which can leave view or holder
     * unassigned.
     */
    public AboutSwitchBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            view = inflater.inflate(R.layout.v5003_about_switch, parent, false);

            holder = new AboutSwitchViewHolder(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
