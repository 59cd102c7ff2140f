package com.veldato.universalpictures.fiftyshadesofgrey.inbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kinvey.android.Client;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.DataManager;
import com.veldato.universalpictures.fiftyshadesofgrey.common.LayoutAdjuster;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KSentMessagesService;
import com.veldato.universalpictures.fiftyshadesofgrey.db.DBDataSource;

import java.util.ArrayList;

/**
 * Shows the locally stored messages in a list. Opening a row marks it read, broadcasts the new
 * unread count and stacks the detail fragment over the list.
 */
public class InboxFragment extends Fragment {

    /**
     * Members
     */
    public static final String TAG = "InboxFragment";
    View view = null;
    private ListView listMessages;
    private DBDataSource datasource;
    ArrayList<MessageEntity> messageList;
    private InboxMessagesListAdapter _adapter;
    private Client kinveyClient;
    private boolean _layoutAdjusted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_inboxmessages, container, false);
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout callbacks fire on every layout pass and this listener is never
                // removed, so the flag alone limits the screen fitting to the first pass.
                if (!_layoutAdjusted) {
                    // layout has been rendered so now we should setup the
                    // content views.
                    LayoutAdjuster.sharedInstance().fitToScreen(getActivity(), (ViewGroup) view,DataManager.mXRate,DataManager.mYRate,DataManager.mXRate,DataManager.mXRate);

                    // ensure we don't render the layout again.
                    _layoutAdjusted = true;
                }
            }
        });

        //Set the local database
        datasource = new DBDataSource(this.getActivity());
        datasource.open();


        //Get the messages from the local database
        messageList = datasource.getMessages();
        //Init our adapter
        _adapter = new InboxMessagesListAdapter(this.getActivity(), messageList);

        //setup our list messages
        listMessages = (ListView)  view.findViewById(R.id.lv_inboxMessages);
        listMessages.setDivider(null);
        listMessages.setCacheColorHint(Color.TRANSPARENT);
        listMessages.setAdapter(_adapter);
        _adapter.notifyDataSetChanged();

        listMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // onReceive replaces messageList and the adapter together, so a click position
                // always indexes the same list the visible adapter holds.
                MessageEntity msg = messageList.get(position);
                // Only unread messages go to the remote service. The local flag is set at once so
                // the count below already excludes this message.
                if (!msg.isRead()){
                    KSentMessagesService.getInstance().setSentMessageToRead(msg);
                    msg.setRead(true);
                }
                // The count comes from the in-memory list, not the database, so it reflects the
                // flag just set above.
                updateCountNumber();

                Fragment fragment = new InboxMessageDetailFragment();

                if (fragment != null) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("message_selected", msg);
                    fragment.setArguments(arguments);

                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    // add rather than replace keeps the list underneath. The detail is a child
                    // fragment, and back pops it through the back stack entry.
                    ft.add(R.id.layout_inbox, fragment);
                    ft.addToBackStack(InboxMessageDetailFragment.TAG); // add the custom fragment in the backstack
                    ft.commit();
                }


            }
        });

        //Get the client of Kinvey
        kinveyClient = Global.mKinveyClient;
        // The detail fragment sends updateMessages after writing the read state, and this receiver
        // then reloads the list from the database.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateMessages,
                new IntentFilter("updateMessages"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.print("on resume fired");
        // Every resume resets the badge count to zero, whatever the unread count is.
        Intent intent = new Intent("updateMessagesCount");
        intent.putExtra("MsgCount", 0);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        boolean hasBeenVisited = Utils.mailHasBeenVisited(getActivity());

        // Lets show the user dialog the first time they visit the inbox
        if (!hasBeenVisited) {
            Utils.removeMailHasBeenVisited(getActivity());

            new AlertFragmentHelper.Builder(this.getChildFragmentManager(),
                    R.string.inbox_mail_has_been_visited_message, R.string.inbox_mail_has_been_visited_title)
                    .neutralButton(R.string.dismiss_button).build().show();
        }

    }

    //When the fragment is destroyed, unregister the broadcast receiver
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateMessages);
        datasource.close();
        super.onDestroy();
    }

    //When we receive the updateMessages broadcast, then update our UI
    protected BroadcastReceiver updateMessages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Get the messages from the local database
            messageList = datasource.getMessages();
            //Reset the adapter
            _adapter = null;
            //Init our adapter
            _adapter = new InboxMessagesListAdapter(getActivity(), messageList);
            //setup our list messages
            listMessages.setAdapter(_adapter);
            _adapter.notifyDataSetChanged();
        }
    };

    //Update the messages count number
    private void updateCountNumber() {
        // Counts messages that are not read. For example, five messages with two read broadcasts
        // 3.
        int unreadCount = 0;
        for(MessageEntity message : messageList){
            if(!message.isRead())
                unreadCount ++;
        }
        Intent intent = new Intent("updateMessagesCount");
        intent.putExtra("MsgCount", unreadCount);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

}
