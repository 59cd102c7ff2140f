package com.veldato.universalpictures.fiftyshadesofgrey.landing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.kinvey.android.Client;
import com.kinvey.android.callback.KinveyUserCallback;
import com.kinvey.java.User;
import com.veldato.universalpictures.fiftyshadesofgrey.FSOGApplication;
import com.veldato.universalpictures.fiftyshadesofgrey.Global;
import com.veldato.universalpictures.fiftyshadesofgrey.MainTabActivity;
import com.veldato.universalpictures.fiftyshadesofgrey.R;
import com.veldato.universalpictures.fiftyshadesofgrey.common.AlertFragmentHelper;
import com.veldato.universalpictures.fiftyshadesofgrey.common.GoogleAnalyticsUtils;
import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.social_login.FacebookLoginActivity;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Three-page intro tour whose last page offers Facebook, email, login and guest entry. The boolean
 * extra "display_join_ranks" opens directly on that last page.
 */
public class TourActivity extends FragmentActivity {
    
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
	

    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Static so the static nested TourPageThreeFragment can reach it. It is reassigned on every
     * onCreate, so it holds a value only once some TourActivity has been created.
     */
    private static Client mKinveyClient;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must come before setContentView, or Android throws. Requesting the action
        // bar here means getActionBar() below returns a bar that can be hidden.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        getActionBar().hide();
        setContentView(R.layout.activity_tour);

        mKinveyClient = ((FSOGApplication)this.getApplication()).getKinveyService();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        
	    CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        circleIndicator.setViewPager(mViewPager);

        // Extras are null when the activity is started with none. A missing key defaults to false,
        // which keeps the tour on page one.
        if (getIntent().getExtras() != null) {
            boolean displayRanksSection = getIntent().getExtras().getBoolean("display_join_ranks", false);
            if (displayRanksSection) {
            	GoogleAnalyticsUtils.trackSystemActionNamed("Skipped To Login Buttons");
                // Index 2 is TourPageThreeFragment in SectionsPagerAdapter.getItem, so this must
                // stay in step with that switch and getCount().
                mViewPager.setCurrentItem(2);
                Crashlytics.log("Skipped To Login Buttons");
            }
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first launch.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tour, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class TourPageOneFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TourPageOneFragment newInstance(int sectionNumber) {
        	TourPageOneFragment fragment = new TourPageOneFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public TourPageOneFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tour_page_one, container, false);
        }
        
        
        @Override
        public void onResume() {
        	super.onResume();
        	
        	GoogleAnalyticsUtils.trackScreenNamed("Tutorial Page 1");
        	Crashlytics.log("Tutorial Page 1");
        }
       
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class TourPageTwoFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TourPageTwoFragment newInstance(int sectionNumber) {
        	TourPageTwoFragment fragment = new TourPageTwoFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public TourPageTwoFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tour_page_two, container, false);
        }
        
        @Override
        public void onResume() {
        	super.onResume();
        	
        	GoogleAnalyticsUtils.trackScreenNamed("Tutorial Page 2");
        }
    }
    
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class TourPageThreeFragment extends Fragment implements View.OnClickListener {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Static, so it is shared by all instances and outlives a recreated fragment. It holds the
         * time of the last click, and onResume uses it to decide when listeners return. It starts
         * at 0, so the first resume rebinds at once.
         */
        private static long mTimestamp;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TourPageThreeFragment newInstance(int sectionNumber) {
        	TourPageThreeFragment fragment = new TourPageThreeFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public TourPageThreeFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tour_page_three, container, false);
            
            Button registerFacebook = (Button) rootView.findViewById(R.id.btn_register_facebook);
            registerFacebook.setOnClickListener(this);
            Button registerEmail = (Button) rootView.findViewById(R.id.btn_register_email);
            registerEmail.setOnClickListener(this);
            Button userLogin = (Button) rootView.findViewById(R.id.btn_tutorial_login);
            userLogin.setOnClickListener(this);
            Button registerGuest = (Button) rootView.findViewById(R.id.btn_register_guest);
            registerGuest.setOnClickListener(this);
            
            return rootView;
        }
        

        /**
         * The clicked button loses its listener so repeated taps cannot start a flow twice.
         * onResume restores the Facebook, email and login buttons. The guest button is restored
         * by the guest dialog's negative choice or a failed guest sign-up.
         */
        @Override
        public void onClick(View view) {
            // De-bounce rapid clicks
            view.setOnClickListener(null);
            mTimestamp = System.currentTimeMillis();

            switch (view.getId()) {
                case R.id.btn_register_facebook:
                	GoogleAnalyticsUtils.trackButtonPressNamed("Facebook Registration");
                    Intent facebookLoginActivity = new Intent(getActivity(), FacebookLoginActivity.class);
                    // All three flows use request code 1; onActivityResult only passes results to
                    // super.
                    startActivityForResult(facebookLoginActivity, 1);
                    Crashlytics.log("Facebook Registration");
                    break;
                case R.id.btn_register_email:
					GoogleAnalyticsUtils.trackButtonPressNamed("Email Registration");
					// A non-guest session is logged out before email registration. A guest session
					// is left as it is.
					if (!Utils.isGuestUser(getActivity())) {
						Global.mKinveyClient.user().logout().execute();
					}
                    Intent registerWithEmailActivity = new Intent(getActivity(), RegisterWithEmailActivity.class);
                    startActivityForResult(registerWithEmailActivity, 1);
                    Crashlytics.log("Email Registration");
                    break;
                case R.id.btn_tutorial_login:
                	GoogleAnalyticsUtils.trackButtonPressNamed("Login");
                    Intent loginActivity = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(loginActivity, 1);
                    Crashlytics.log("Login");
                    break;
                case R.id.btn_register_guest:
                	GoogleAnalyticsUtils.trackButtonPressNamed("Skip Login");
                	// The logout happens before the prompt, whether the user then continues as
                	// guest or goes back to register.
                	Global.mKinveyClient.user().logout().execute();
                	createGuestUser();
                	Crashlytics.log("Skip Login");
                	break;
            }

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

        }

        /**
         * Positive creates or reuses the guest account. Negative only reattaches the guest
         * button's listener so the user can choose again.
         */
        public void createGuestUser() {
			new AlertFragmentHelper.Builder(getChildFragmentManager(), R.string.registration_remain_guest_message, R.string.registration_remain_guest_title)
			.positiveButton(R.string.continue_btn)
			.negativeButton(R.string.register_button)
			.promptDialogListener(new AlertFragmentHelper.OnPromptDialogListener() {

				@Override
				public void doPositiveClick(int dialogId) {
					createGuestUserInKinvey();
				}

				@Override
				public void doNegativeClick(int dialogId) {
					try {
						// Any exception here is swallowed, including the one from getActivity()
						// returning null on a detached fragment.
						View v = getActivity().findViewById(R.id.btn_register_guest);
						if(v != null) {
							v.setOnClickListener(TourPageThreeFragment.this);
						}
					} catch(Exception e){}
				}
			})
			.build()
			.show();		
		}
        
        /**
         * An already logged-in user goes straight to MainTabActivity. Otherwise an account is
         * created with null username and password and flagged locally as a guest.
         */
        private void createGuestUserInKinvey() {
			if( TourActivity.mKinveyClient.user().isUserLoggedIn() ) {
				Intent mainActivity = new Intent(getActivity(), MainTabActivity.class);
				startActivity(mainActivity);
				getActivity().finish();
			} else {
				// The dialog is dismissed in both onSuccess and onFailure. The callbacks use the
				// application context, since this fragment may be detached by then.
				final Context context = getActivity().getApplicationContext();
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Logging in with Guest user", "Please wait...");
				mKinveyClient.user().create(null, null, new KinveyUserCallback() {
					
					@Override
					public void onSuccess(User result) {
						GoogleAnalyticsUtils.trackSystemActionNamed("Auto Created User");
						progressDialog.dismiss();

						// Local state is reset before MainTabActivity starts, so it sees the guest
						// flag and the "just_registered" extra together.
						Utils.cleanInboxMessages(context);

						Utils.setGuestUser(true, context);
						Utils.setMailHasBeenVisited(false, context);
						// A tour closed or recreated (e.g. rotated) meanwhile has no screen to
						// leave; the guest stays logged in and the next start opens the main tabs.
						if (getActivity() == null) {
							return;
						}
						Intent mainActivity = new Intent(getActivity(), MainTabActivity.class);
						mainActivity.putExtra("just_registered", true);
						startActivity(mainActivity);

						getActivity().finish();
						Crashlytics.log("Auto Created User");
					}
					@Override
					public void onFailure(Throwable error) {
						Crashlytics.logException(error);
						CharSequence text = "Could not sign up.";
						Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
						// The guest button lost its listener on the click; it gets it back for
						// another try.
						if (getView() != null) {
							getView().findViewById(R.id.btn_register_guest).setOnClickListener(TourPageThreeFragment.this);
						}
					}
				});
			}
		}

        @Override
        public void onResume() {
        	super.onResume();
        	// Re-enable the buttons once the de-bounce delay has passed
            long delay = 5 * 1000; // 5 seconds
            final Runnable r = new Runnable() {
                public void run() {
                	// getView() is null if the view was destroyed before the delayed runnable
                	// fires, and rebinding is then skipped.
                	View view = getView();

                    if( view != null ) {
	                	try {
		                	view.findViewById(R.id.btn_register_facebook).setOnClickListener(TourPageThreeFragment.this);
		                    view.findViewById(R.id.btn_register_email).setOnClickListener(TourPageThreeFragment.this);
		                    view.findViewById(R.id.btn_tutorial_login).setOnClickListener(TourPageThreeFragment.this);
	                	} catch(Exception e){}
                    }
                }
            };

            if ((System.currentTimeMillis() - mTimestamp) >= delay) {
                r.run();
            } else {
            	// onResume runs on the main thread, so this Handler posts to the main looper.
            	new Handler().postDelayed(r, delay);
            }
            
            GoogleAnalyticsUtils.trackScreenNamed("Tutorial Page 3");
        }

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment
     * corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Position 0, and any value outside 1 and 2, yields page one. getCount() keeps
        	// positions within 0 to 2.
        	Fragment resultFragment = TourPageOneFragment.newInstance(position);
        	switch (position) {
				case 1: resultFragment = TourPageTwoFragment.newInstance(position); break;
				case 2: resultFragment = TourPageThreeFragment.newInstance(position); break;
				default: break;
        	}
            // getItem is called to instantiate the fragment for the given page.
            return  resultFragment;
        }

        @Override
        public int getCount() {
            // Must stay at least 3 for setCurrentItem(2) in onCreate to reach the login page.
            return 3;
        }

    }

}
