/*
 * Lets the user type a phone number and send an invitation. The click handler is attached in
 * onActivityCreated, after onCreateView has found the views. The number is validated, trimmed and
 * passed to the profile client asynchronously, and the callback either confirms with a toast and
 * clears the field or passes the error to the shared quiet handler. The fragment also relays
 * tagged notifications, with its arguments, to a registered listener.
 */
package com.gartevel.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gartevel.R;
import com.gartevel.androidlib.descriptors.Notifier;
import com.gartevel.androidlib.events.NotifierEvent;
import com.gartevel.androidlib.utils.InputValidator;
import com.gartevel.androidlib.utils.Utils;
import com.gartevel.clients.ProfileClientImpl;
import com.gartevel.fragments.SlidingFragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Phone number field that sends an SMS invitation through the profile client.
 */
public class SendSMSFragment extends SlidingFragment implements Notifier<Bundle> {

    private EditText phoneEditText;
    private Button sendButton;
    /**
     * Set by setNotifier; while it is null, sendNotification does nothing.
     */
    private NotifierEvent<Bundle> notifier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_sms, container, false);
        phoneEditText = (EditText) rootView.findViewById(R.id.phoneEditText);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A malformed number gets its error on the field and is not sent.
                if (InputValidator.isPhoneNumber(phoneEditText, true, true)) {
                    // Trimmed so that spaces the user typed around the number are not sent; the
                    // call returns at once, and the result arrives later through the callback.
                    ProfileClientImpl.getClient().inviteWithSMS(phoneEditText.getText().toString().trim(), new Callback<Response>() {
                        @Override
                        public void success(Response response, Response response2) {
                            // The field is cleared only on success, so after a failure the number
                            // stays in place for another try.
                            Toast.makeText(getActivity(), R.string.invite_sent, Toast.LENGTH_SHORT).show();
                            phoneEditText.setText("");
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Utils.handleRetrofitErrorQuietly(getActivity(), error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void sendNotification(String tag) {
        if (notifier != null) {
            // Passes this fragment's arguments along with the tag, and they are null if none were
            // set.
            notifier.onReceiveMessage(tag, getArguments());
        }
    }

    @Override
    public void setNotifier(NotifierEvent<Bundle> notifier) {
        this.notifier = notifier;
    }
}
