package com.veldato.universalpictures.fiftyshadesofgrey.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.db.DBDataSource;

import java.io.Serializable;

/**
 * Displays the message passed under "message_selected" and writes its read state to the local
 * database. It then tells the inbox to reload.
 */
public class InboxMessageDetailFragment extends Fragment {

    public static final String TAG = "InboxMessageDetailFragment";

    private MessageEntity mMessage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox_detail, container, false);

        ImageButton btnBack = (ImageButton) rootView.findViewById(R.id.actionbar_back_button);
        btnBack.setVisibility(View.VISIBLE);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        Bundle bundle = getArguments();
        try {
            if (bundle != null) {
                Serializable selectedObject = bundle.getSerializable("message_selected");
                if (selectedObject != null) {
                    if ((selectedObject instanceof MessageEntity))
                        mMessage = (MessageEntity) selectedObject;
                    else {
                        selectedObject = bundle.getString(bundle.getString("message_selected"));
                        Crashlytics.log("Can't convert data to Message: " + selectedObject);
                    }
                }

            }
            // A missing bundle, a missing argument or a value of the wrong type all end here with
            // a fresh entity from init(). Later getters and onResume then have a non-null
            // mMessage.
            if (mMessage == null)
                mMessage = new MessageEntity().init();

            TextView lblMsgFrom = (TextView) rootView.findViewById(R.id.lblMsgFrom);
            lblMsgFrom.setText(mMessage.getFrom());
            TextView lblMsgTo = (TextView) rootView.findViewById(R.id.lblMsgTo);
            lblMsgTo.setText(mMessage.getTo());
            TextView lblMsgTitle = (TextView) rootView.findViewById(R.id.lblMsgTitle);
            lblMsgTitle.setText(mMessage.getSubject());
            TextView lblMsgDate = (TextView) rootView.findViewById(R.id.lblMsgDate);
            lblMsgDate.setText(mMessage.getDate());
            TextView lblMsgDescription = (TextView) rootView.findViewById(R.id.lblMsgDescription);
            lblMsgDescription.setText(Html.fromHtml(mMessage.getBody()));
            // Uses its own short-lived DBDataSource, opened and closed around the single update,
            // separate from the inbox's instance.
            DBDataSource localDb = new DBDataSource(getActivity());
            localDb.open();
            localDb.updateMessagesAsRead(mMessage);
            localDb.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above still leaves an entity in place, so onResume can read
            // getSentMessageId.
            mMessage = new MessageEntity().init();
        }
        // Sent whether or not the block above threw, so the inbox reloads in either case.
        Intent intent = new Intent("updateMessages");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtils.trackScreenNamed("Message Detail");
        GoogleAnalyticsUtils.trackInfoNamed(String.format("%s", mMessage.getSentMessageId()));
        Crashlytics.log("Message Detail");
    }
}
