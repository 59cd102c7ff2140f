/*
 * Lists the current user's linked social accounts under a section header and unlinks one after a
 * confirmation prompt. onCreateView adds one entry for each network whose user id field is
 * non-null and gives the same list to the adapter. On confirm, the matching field on the shared
 * client's user is set to null, the row is removed and the adapter refreshed. The user is then
 * saved to the backend and an unlinked flag is stored in preferences.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;

import java.util.ArrayList;

public class UnlinkSocialAccountsActivity extends Fragment implements AdapterView.OnItemClickListener{
    public static final String TAG = "UnlinkSocialAccountsActivity";
    /**
     * Backing list shared with the adapter, so every change to it must be followed by
     * notifyDataSetChanged, as the unlink handler does.
     */
    ArrayList<ItemUnlinkSocialAccounts> items = new ArrayList<ItemUnlinkSocialAccounts>();
    ListView listView = null;
    EntryAdapterUnlinkSocialAccounts adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.list_unlink_social_accounts, container, false);

        ImageButton btnBack = ((ImageButton) view.findViewById(R.id.actionbar_back_button));
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        listView = ((ListView) view.findViewById(R.id.listView_main));

        // The header sits at index 0. Each entry is given its list position at the time it is
        // added. A view made again lists them afresh.
        items.clear();
        items.add(new SectionItemUnlinkSocialAccounts("Deauthorize accounts on this app"));

        // A network is listed only when its user id field is non-null; unlinking sets that field
        // to null, so a rebuilt view no longer shows it.
        if(Global.mKinveyClient.user().get("facebook_user_id")!=null)items.add(new EntryItemUnlinkSocialAccounts("Unlink Facebook", items.size()));
        if(Global.mKinveyClient.user().get("twitter_user_id")!=null)items.add(new EntryItemUnlinkSocialAccounts("Unlink Twitter", items.size()));
        if(Global.mKinveyClient.user().get("instagram_user_id")!=null)items.add(new EntryItemUnlinkSocialAccounts("Unlink Instagram", items.size()));
        if(Global.mKinveyClient.user().get("foursquare_user_id")!=null)items.add(new EntryItemUnlinkSocialAccounts("Unlink Foursquare", items.size()));
        if(Global.mKinveyClient.user().get("googleplus_user_id")!=null)items.add(new EntryItemUnlinkSocialAccounts("Unlink Google+", items.size()));

        adapter = new EntryAdapterUnlinkSocialAccounts(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly because the adapter shows this same list in the same
        // order.
        final EntryItemUnlinkSocialAccounts item = (EntryItemUnlinkSocialAccounts)items.get(position);

        AlertFragmentHelper.OnPromptDialogListener promptDialogListener = new AlertFragmentHelper.OnPromptDialogListener() {
            @Override
            public void doPositiveClick(final int dialogId) {
                // The entry's title picks which user field to clear, so these strings must match
                // the titles used when the list was built.
                if(item.title.equals("Unlink Facebook")){
                    Global.mKinveyClient.user().put("facebook_user_id", null);
                    removeItemWithName("Unlink Facebook");
                    adapter.notifyDataSetChanged();
                }else if(item.title.equals("Unlink Twitter")){
                    Global.mKinveyClient.user().put("twitter_user_id", null);
                    removeItemWithName("Unlink Twitter");
                    adapter.notifyDataSetChanged();
                }else if(item.title.equals("Unlink Instagram")){
                    Global.mKinveyClient.user().put("instagram_user_id", null);
                    removeItemWithName("Unlink Instagram");
                    adapter.notifyDataSetChanged();
                }else if(item.title.equals("Unlink Foursquare")){
                    Global.mKinveyClient.user().put("foursquare_user_id", null);
                    removeItemWithName("Unlink Foursquare");
                    adapter.notifyDataSetChanged();
                }else if(item.title.equals("Unlink Google+")){
                    Global.mKinveyClient.user().put("googleplus_user_id", null);
                    removeItemWithName("Unlink Google+");
                    adapter.notifyDataSetChanged();
                }

                // The save starts only after the local field has been cleared; the unlinked flag
                // is written at once, before either callback, so it is set even if the save later
                // fails.
                updateKinveyUser();
                SharedPreferences prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("unlinked", true).commit();
            }

            @Override
            public void doNegativeClick(final int dialogId) { }
        };

        new AlertFragmentHelper.Builder(getChildFragmentManager(), R.string.unlink_account_message, R.string.unlink_account_title)
                .promptDialogListener(promptDialogListener)
                .positiveButton(R.string.unlink_button)
                .negativeButton(R.string.cancel_button)
                .build()
                .show();
    }

    /**
     * Removes items whose title equals name; each title appears only once in the list as it is
     * built, so one row goes.
     */
    public void removeItemWithName(String name){
        for(int i = 0;i<items.size();i++){
            if(items.get(i).getTitle().equals(name)){
                items.remove(i);
            }
        }
    }

    public void updateKinveyUser(){
        // The dialog is dismissed in both the failure and success callbacks. The failure is shown
        // even if the screen has gone by then.
        final Context context = getActivity().getApplicationContext();
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Updating user infomation", "Please wait...");
        Global.mKinveyClient.user().update(new KinveyUserCallback() {

            @Override
            public void onFailure(Throwable error) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast toast =Toast.makeText(context, "Unlinking account failed!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }

            @Override
            public void onSuccess(User user) {
                // After a successful save the user is fetched again with no callback, so the local
                // copy follows the backend; the dialog is dismissed without waiting for that
                // fetch.
                Global.mKinveyClient.user().retrieve(null);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

}
