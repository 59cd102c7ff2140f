/*
 * Shows either the user's completed assignments or the available ones as a list, chosen by an int
 * fragment argument. onCreateView inflates the layout, reads that argument and calls
 * prepareAssignments. That method wraps each activity in an ActivityAndRewardModel with a null
 * reward, then either attaches a list adapter or reveals an empty-state panel whose button
 * switches the main tab. Completed entries are deduplicated by title through listContains, and
 * updateList reruns the same build on the views already inflated.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.activityfeed.ActivityFeedListAdapter;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityAndRewardModel;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.ActivityEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KActivityService;

import java.util.ArrayList;

public class ProfileAssignmentsFragment extends Fragment {
    public static final String TAG = "ProfileAssignmentsFragment";
    private View mRoot;
    private ListView mAssignmentsListView;
    private ActivityFeedListAdapter mAdapter;
    private int mAssignmentType;
    private LinearLayout noAssignments;
    private Button mGetStartedButton;
    TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_profile_assignments, container, false);
        mAssignmentsListView = (ListView) mRoot.findViewById(R.id.lv_assignments);
        // Type 0 means completed and 1 means available; any other value builds an empty list and
        // shows the empty-state panel. A missing key reads as 0, but missing arguments would throw
        // here.
        mAssignmentType = getArguments().getInt("Assignments Parameters Key");
        title = (TextView) mRoot.findViewById(R.id.tv_title);

        // The title view must be looked up before this call, because prepareAssignments sets its
        // text.
        prepareAssignments();

        ImageButton btnBack = (ImageButton) mRoot.findViewById(R.id.actionbar_back_button);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return mRoot;
    }

    private void prepareAssignments() {
        ArrayList<ActivityAndRewardModel> assignmentsList = new ArrayList<ActivityAndRewardModel>();
        if (this.mAssignmentType == 0) {
            title.setText("Completed Assignments");
            ArrayList<ActivityEntity> submittedActivities = KinveyUser.getInstance().getSubmittedActivities();
            // Only the first activity with a given title is kept: submitted titles A, B, A give
            // two rows, A and B.
            for(ActivityEntity activity : submittedActivities) {
                if (!listContains(assignmentsList, activity))
                        assignmentsList.add(new ActivityAndRewardModel(activity, null));
            }
        } else if (this.mAssignmentType == 1) {
            title.setText("Available Assignments");
            Iterable<ActivityEntity> availableActivities = KActivityService.getInstance(getActivity()).getAvailableObjects();
            // Available activities are added as returned, with no deduplication.
            for (ActivityEntity activity : availableActivities)
                assignmentsList.add(new ActivityAndRewardModel(activity, null));
        }
        if (assignmentsList.size() > 0) {
            // The adapter is handed the profile fragment held statically by MainTabActivity, not
            // this fragment, with layout_assignments as its container id.
            mAdapter = new ActivityFeedListAdapter(MainTabActivity.mProfileFragment,
                    assignmentsList, R.id.layout_assignments, Global.mKinveyClient);
            // The user's current level is passed to the adapter before it is attached to the list.
            mAdapter.setCurrentLevel(KinveyUser.getInstance().getUserLevel(getActivity()));
            mAssignmentsListView.setAdapter(mAdapter);
        } else {
            // The empty-state views are looked up only when there is nothing to show.
            noAssignments = (LinearLayout) mRoot.findViewById(R.id.layout_no_assignments);
            noAssignments.setVisibility(View.VISIBLE);
            mGetStartedButton = (Button) mRoot.findViewById(R.id.btn_get_started);
            mGetStartedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainTabActivity)getActivity()).handleOnSelectedTab(MainTabActivity.TAB_STATUS_ACTIVITY);
                }
            });
        }
    }

    /**
     * This is a linear scan comparing titles with equals, and entries without an activity are
     * skipped. Used once per submitted activity, it makes the dedupe quadratic in the list size.
     */
    public boolean listContains(ArrayList<ActivityAndRewardModel> list, ActivityEntity activity) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getActivity() != null && list.get(i).getActivity().getTitle().equals(activity.getTitle()))
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        String name = "";
        // Analytics tracks only types 0 and 1, while Crashlytics.log runs for every type.
        if( this.mAssignmentType == 0 ) {
            name = "Completed Assignments";
            GoogleAnalyticsUtils.trackScreenNamed(name);
        }else if( this.mAssignmentType == 1 ) {
            name = "Available Assignments";
            GoogleAnalyticsUtils.trackScreenNamed(name);
        }
        Crashlytics.log(name);
    }

    /**
     * This rebuilds from current data and creates a fresh adapter whenever the list is non-empty.
     * It needs onCreateView to have run first, since it uses mRoot and title.
     */
    public void updateList() {
        prepareAssignments();
    }
}
