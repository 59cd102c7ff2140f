/*
 * Shows the user's earned badges in a grid and puts their count in the title. When cached badges
 * exist, onCreateView fills the grid at once. Otherwise it starts a badge fetch, and the grid is
 * filled when a "KinveyNotification_BadgesFetchComplete" notification reaches the observer field.
 * That observer is added in onCreateView and removed in onDestroyView.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.KinveyUser;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.KBadgeService;
import com.veldato.universalpictures.fiftyshadesofgrey.dataservice.NotificationService;

import java.util.Observable;
import java.util.Observer;

public class ProfileBadgesFragment extends Fragment {

	public static final String TAG = "ProfileBadgesFragment";

	private GridView mBadgesGridView;
	private BadgesListAdapter mAdapter;

	private TextView badgesTitle;
	/**
	 * Mirrors the adapter's item count from the last displayBadges call.
	 */
	private int badgesCount;

	public ProfileBadgesFragment() {
		super();
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtils.trackScreenNamed("Earned Badges");
		Crashlytics.log("Earned Badges");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile_earned_badges,
				container, false);
		// The observer is added on every view creation and removed with the view. A finished
		// badge fetch rebuilds the grid through displayBadges.
		NotificationService.getInstance().addObserver(
				"KinveyNotification_BadgesFetchComplete", this.badgeDataLoaded);
		ImageButton btnBack = (ImageButton) view
				.findViewById(R.id.actionbar_back_button);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mBadgesGridView = (GridView) view.findViewById(R.id.grid_earned_badges);
		badgesTitle = (TextView) view.findViewById(R.id.tv_title);
		// With cached badges the grid is shown at once. Otherwise a fetch is started, and its
		// completion fills the grid and the title count.
		if(Global.mBadgeList.size() > 0) {
			displayBadges();
		}else {
			KBadgeService.getInstance(getActivity()).pullData();
		}
		
		

		return view;
	}
	
	/**
	 * Each call builds a fresh adapter from the current earned badges, so a repeated notification
	 * replaces the grid instead of adding to it. The title is the badges title string followed by
	 * the count in parentheses; with three badges it ends in " (3)".
	 */
	public void displayBadges() {
		mAdapter = new BadgesListAdapter(MainTabActivity.mProfileFragment,
				KinveyUser.getInstance().getEarnedBadges(),
				R.id.earned_badges_layout_id, Global.mKinveyClient);
		mBadgesGridView.setAdapter(mAdapter);

		badgesCount = mAdapter.getCount();
		badgesTitle.setText(getResources().getString(R.string.badges_title)
				+ " (" + badgesCount + ")" );
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Uses the same observer instance that onCreateView registered, so removal matches that
		// registration.
		NotificationService.getInstance().removeObserver(
				"KinveyNotification_BadgesFetchComplete", this.badgeDataLoaded);
	}

	/**
	 * A final field is created once per fragment, so every add and remove call passes the same
	 * object.
	 */
	private final Observer badgeDataLoaded = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			displayBadges();
		}
	};

}
