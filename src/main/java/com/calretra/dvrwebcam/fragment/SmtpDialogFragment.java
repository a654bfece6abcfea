/*
 * Edits the SMTP account used for motion emails. A known-provider template needs only an email and
 * password, while a custom server needs email, login, server, port and TLS. The provider spinner
 * lists every template plus a final "Other Providers" entry. Choosing a template shows the
 * known-provider fields; choosing the final entry shows the custom fields. Whichever of the two
 * layouts is visible decides which fields validateSmtpFields reads. A valid config is then either
 * saved through PrefUtil or sent as a test message through the parent activity's MotionEmailer. A
 * stored config is restored at the end of view creation, after all listeners are in place.
 */
package com.calretra.dvrwebcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.SmtpConfig;
import com.calretra.dvrwebcam.data.SmtpTemplate;
import com.calretra.dvrwebcam.motion.MotionEmailer;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.util.ArrayList;

public class SmtpDialogFragment extends AbsDialogFragment {
    private static final String TAG = "SmtpDialogFragment";
    /**
     * Templates in the same order as the spinner entries, so spinner position i is template i and
     * position size() is the custom entry.
     */
    private ArrayList<SmtpTemplate> mTemplateArray;
    private Spinner mProviderSpinner;

    private LinearLayout mKnownProviderLayout;
    private LinearLayout mCustomProviderLayout;
    private TextView mKnownProviderDescTextView;
    private EditText mKnownProviderEmailEntry;
    private EditText mKnownProviderPassEntry;
    private EditText mCustomProviderEmailEntry;
    private EditText mCustomProviderPassEntry;
    private EditText mCustomProviderLoginEntry;
    private EditText mCustomProviderServerEntry;
    private EditText mCustomProviderPortEntry;
    private Switch mCustomProviderTlsSwitch;

    /**
     * Template used when the known-provider fields are saved; it keeps its last value while the
     * custom entry is selected.
     */
    private SmtpTemplate mCurTemplate;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().setTitle("Email Settings");
        mContentView = inflater.inflate(R.layout.smtp_dialog_view,
                container, false);
        
        mParentActivity = (MainActivity) getActivity();

        mKnownProviderLayout = (LinearLayout) mContentView.findViewById(R.id.smtp_known_provider_layout);
        mCustomProviderLayout = (LinearLayout) mContentView.findViewById(R.id.smtp_custom_provider_layout);
        mKnownProviderDescTextView = (TextView) mContentView.findViewById(R.id.smtp_provider_desc_textview);
        mKnownProviderEmailEntry = (EditText) mContentView.findViewById(R.id.smtp_known_email_edittext);
        mKnownProviderPassEntry = (EditText) mContentView.findViewById(R.id.smtp_known_pass_edittext);
        mCustomProviderEmailEntry = (EditText) mContentView.findViewById(R.id.smtp_custom_email_edittext);
        // This listener only runs after focus changes, by which point the login field below has
        // been assigned.
        mCustomProviderEmailEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String email = mCustomProviderEmailEntry.getText().toString();
                    String login = mCustomProviderLoginEntry.getText().toString();
                    if (email.length() > 3 && email.contains("@") && login.length() == 0) {
                        mCustomProviderLoginEntry.setText(email);
                    }
                }
            }
        });
        mCustomProviderPassEntry = (EditText) mContentView.findViewById(R.id.smtp_custom_pass_edittext);
        mCustomProviderLoginEntry = (EditText) mContentView.findViewById(R.id.smtp_custom_login_edittext);
        mCustomProviderServerEntry = (EditText) mContentView.findViewById(R.id.smtp_custom_server_edittext);
        mCustomProviderPortEntry = (EditText) mContentView.findViewById(R.id.smtp_custom_port_edittext);
        // Defaults for a new custom account. loadSmtpConfig replaces them when a stored custom
        // config exists.
        mCustomProviderPortEntry.setText("587");
        mCustomProviderTlsSwitch = (Switch) mContentView.findViewById(R.id.smtp_custom_tls_switch);
        mCustomProviderTlsSwitch.setChecked(true);

        mTemplateArray = SmtpTemplate.getAll();
        mProviderSpinner = (Spinner) mContentView.findViewById(R.id.smtp_provider_spinner);
        ArrayAdapter<String> providerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getProviderNames());
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProviderSpinner.setAdapter(providerAdapter);
        mProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                // Positions below the template count are templates; the one extra position is the
                // custom entry. For example, with 3 templates, position 3 shows the custom layout.
                if (which < mTemplateArray.size()) {
                    mKnownProviderLayout.setVisibility(View.VISIBLE);
                    mCustomProviderLayout.setVisibility(View.GONE);
                    mCurTemplate = mTemplateArray.get(which);
                    mKnownProviderDescTextView.setText(mCurTemplate.mDesc);
                } else {
                    mKnownProviderLayout.setVisibility(View.GONE);
                    mCustomProviderLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        Button cancelButton = (Button) mContentView.findViewById(R.id.smtp_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

        Button setButton = (Button) mContentView.findViewById(R.id.smtp_set_button);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmtpConfig config = validateSmtpFields();
                if (config != null) {
                    PrefUtil.saveSmtpConfig(config);
                    dismiss();
                }
            }
        });

        Button testButton = (Button) mContentView.findViewById(R.id.smtp_test_button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmtpConfig config = validateSmtpFields();
                if (config != null) {
                    doSendTestEmail(config);
                }
            }
        });

        // Runs last so that every field, the template list and the spinner already exist when
        // stored values are written into them.
        loadSmtpConfig();

        return mContentView;
    }

    private void loadSmtpConfig() {
        SmtpConfig config = PrefUtil.getSmtpConfig();
        // With no stored config nothing is restored, and the spinner keeps its default first
        // entry.
        if (config != null ) {
            // An empty provider name marks a custom config, as written by validateSmtpFields.
            if (config.mTemplateProviderName.length() > 0) {
                for (SmtpTemplate template : mTemplateArray) {
                    // Providers are matched by exact name. If no template matches, no fields are
                    // filled and the spinner is not moved.
                    if (template.mProviderName.compareTo(config.mTemplateProviderName) == 0) {
                        mCurTemplate = template;
                        // The known-provider email field is filled from the stored login, not the
                        // stored email.
                        mKnownProviderEmailEntry.setText(config.mLogin);
                        mKnownProviderPassEntry.setText(config.mPassword);
                        mKnownProviderLayout.setVisibility(View.VISIBLE);
                        mCustomProviderLayout.setVisibility(View.GONE);
                        // Moves the spinner to the matching template; its listener then shows that
                        // template's description.
                        mProviderSpinner.setSelection(mTemplateArray.indexOf(template));
                        break;
                    }
                }
            } else {
                mCustomProviderEmailEntry.setText(config.mEmail);
                mCustomProviderServerEntry.setText(config.mSmtpServer);
                mCustomProviderPortEntry.setText(String.valueOf(config.mPort));
                mCustomProviderLoginEntry.setText(config.mLogin);
                mCustomProviderPassEntry.setText(config.mPassword);
                mCustomProviderTlsSwitch.setChecked(config.mTls);
                mKnownProviderLayout.setVisibility(View.GONE);
                mCustomProviderLayout.setVisibility(View.VISIBLE);
                // Index size() is the trailing custom entry.
                mProviderSpinner.setSelection(mTemplateArray.size());
            }
        }
    }

    /**
     * Returns null after showing a message box if input is invalid, otherwise a new config.
     * Callers save or test only a non-null result.
     */
    private SmtpConfig validateSmtpFields() {
        SmtpConfig config = null;

        // The visible layout, not the spinner position, decides which set of fields is read.
        if (mKnownProviderLayout.getVisibility() == View.VISIBLE) {
            // Get known provider fields
            String email = mKnownProviderEmailEntry.getText().toString();
            String pass = mKnownProviderPassEntry.getText().toString();

            if (email.length() <= 0 || pass.length() <= 0) {
                MiscUtil.MessageBox(mParentActivity, "Huh?", "Please enter a valid email and password.", R.mipmap.ic_launcher);
            } else {
                // The template supplies the server settings; only the email and password come from
                // the user.
                config = SmtpConfig.getFromTemplate(mCurTemplate, email, pass);
            }
        } else {
            // Get custom provider fields
            String email = mCustomProviderEmailEntry.getText().toString();
            String login = mCustomProviderLoginEntry.getText().toString();
            String server = mCustomProviderServerEntry.getText().toString();
            int port = parsePort(mCustomProviderPortEntry.getText().toString());
            String pass = mCustomProviderPassEntry.getText().toString();
            boolean tls = mCustomProviderTlsSwitch.isChecked();

            // Checks run in order and only the first failure is reported: email, then login,
            // server and port. The password may be empty here. This check rejects an email under 3
            // characters or one without "@".
            if (email.length() < 3 || !email.contains("@")) {
                MiscUtil.MessageBox(mParentActivity, "Huh?", "Please enter a valid email address.", R.mipmap.ic_launcher);
            } else if (login.length() <= 0) {
                MiscUtil.MessageBox(mParentActivity, "Huh?", "Please enter a valid login.", R.mipmap.ic_launcher);
            } else if (server.length() <= 0) {
                MiscUtil.MessageBox(mParentActivity, "Huh?", "Please enter a valid server address.", R.mipmap.ic_launcher);
            } else if (port <= 0 || port > 65535) {
                MiscUtil.MessageBox(mParentActivity, "Huh?", "Please enter a valid port.", R.mipmap.ic_launcher);
            } else {
                // Anonymous subclass whose initializer block sets the fields from the local values
                // read above.
                config = new SmtpConfig() {{
                    mLogin = login;
                    mPassword = pass;
                    mSmtpServer = server;
                    mPort = port;
                    mTls = tls;

                    mEmail = email;
                    // An empty provider name marks this as a custom config when it is loaded
                    // again.
                    mTemplateProviderName = "";
                }};
            }
        }

        return config;
    }

    // Non-numeric input yields 0 so that it is reported as an invalid port
    private static int parsePort(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void doSendTestEmail(SmtpConfig config) {
        // Sends a test message to the config's own email address, using the unsaved config so
        // settings can be tried before pressing Set.
        mParentActivity.mMotionEmailer.sendEmail(config, config.mEmail, "Test Email from " + Constants.mAppName(), "This is a motion detector test email from " + Constants.mAppName() + ".", null, null, new MotionEmailer.MotionEmailerCallback() {
            @Override
            public void finishedWithStatus(final boolean success, final String errorMessage) {
                // Results are posted to the UI thread before the toast or message box is shown.
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Toast.makeText(mParentActivity, "Test email sent!", Toast.LENGTH_LONG).show();
                        } else {
                            // show error message
                            MiscUtil.MessageBox(mParentActivity, "Unable to Send Email", errorMessage, R.mipmap.ic_launcher);
                        }
                    }
                });
            }
        });
    }

    private String[] getProviderNames() {
        // One slot per template plus one for the custom entry. For example, 3 templates give
        // names[0..2] plus "Other Providers ..." at names[3].
        String[] names = new String[mTemplateArray.size() + 1];
        for (int i = 0; i < mTemplateArray.size(); i++) {
            names[i] = mTemplateArray.get(i).mProviderName;
        }
        names[mTemplateArray.size()] = "Other Providers ...";

        return names;
    }
}
