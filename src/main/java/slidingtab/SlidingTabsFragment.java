/*
 * Lets a tenant create a maintenance job, or view and add to an existing one, across three
 * swipeable pages. The pages are a photo grid; a page for location, area, problem, title and
 * emergency status; and a page for description, dogs, access details and the request button. Every
 * page writes into one shared MaintenanceNew record held by the fragment. That record is loaded
 * from the job content provider when job_id is above zero, and saveMaintenance writes it back with
 * an insert or an update. The pager adapter builds a fresh inner page object each time it
 * instantiates a page, and these objects read and write the fragment's fields directly. A receiver
 * registered in onCreate feeds newly captured photos and property changes into that same state.
 */
package slidingtab;

import adapters.Media;
import adapters.MediaAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import general.Actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panel.CustomSpinner;

import tenant.ourproperty.com.ourtenant.ApiEndPoint;
import tenant.ourproperty.com.ourtenant.MaintenanceActivity;
import tenant.ourproperty.com.ourtenant.MaintenanceTabActivity;
import tenant.ourproperty.com.ourtenant.MyApplication;
import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.SyncUtils;
import tenant.ourproperty.com.ourtenant.camera.CameraActivity;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Areas;
import tenant.ourproperty.com.ourtenant.models.Job;
import tenant.ourproperty.com.ourtenant.models.Problems;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Recommendation;
import tenant.ourproperty.com.ourtenant.models.RoomTypes;
import tenant.ourproperty.com.ourtenant.models.Settings;
import tenant.ourproperty.com.ourtenant.models.Translation;
import tenant.ourproperty.com.ourtenant.models.User;

/**
 * Lifecycle order matters here: onCreate loads the job, onCreateView builds the property bar, and
 * onViewCreated fills the property spinner and attaches the pager. The adapter builds pages lazily
 * after that, so page objects can rely on maintenanceNew and the property spinner already
 * existing.
 */
public class SlidingTabsFragment extends Fragment {
    private Activity activity;
    /**
     * Pager container captured in instantiateItem; the title watcher on the second page searches
     * it for the request bar.
     */
    ViewGroup viewGroup;
    /**
     * Swipe help popup, kept so a rotation can dismiss it and show a fresh one.
     */
    private PopupWindow mPopupWindow;
    /**
     * Emergency spinner from the second page, stored on the fragment so checkForNewChanges and the
     * page-change dialog can reach it; it is null until that page has been built.
     */
    private Spinner spinnerEmergency;
    private TextView lblEmergency;
    /**
     * Set by Maintenance2; checkForNewChanges handles it being null when the third page has not
     * been built yet.
     */
    private EditText txtMoreInformation;

    /**
     * Id of the job to show, which must be set before onCreate because onCreate loads that job.
     * Zero means a new job.
     */
    public int job_id = 0;
    private Receiver receiver = null;
    /**
     * Becomes true once an existing job's stored images have been parsed into v_Media. It is
     * passed as the add-photo flag when the media page is built again, so those images are not
     * appended a second time.
     */
    private boolean bolJobImagesAdded = false;
    /**
     * Copied from the hosting MaintenanceTabActivity in onViewCreated. It shows the emergency
     * fields, adds a flag to the camera intent, and sends a finished save to MaintenanceActivity
     * instead of broadcasting a refresh.
     */
    private boolean IS_FROM_EMERGENCY = false;
    /**
     * Set the first time the media page shows the swipe alert, so later rebuilds of that page skip
     * the alert and go straight to the status prompts.
     */
    private boolean IS_SWIPE_ALERT_CLOSED = false;
    /**
     * True while the swipe popup is on screen; onConfigurationChanged uses it to recreate the
     * popup.
     */
    private boolean IS_SWIPE_ALERT_SHOWING = false;
    /**
     * Set when the tenant taps a thumb in the feedback popup. It keeps the feedback box visible on
     * the third page and lets saveMaintenance update an existing job.
     */
    private boolean isThumbClicked = false;
    /**
     * Makes showInfoRequestAlert scroll the pager to its last page at most once, even though media
     * page rebuilds call it again.
     */
    private boolean isScrollPager = false;

    /**
     * Mirror of the typed more-information text; saveMaintenance updates an existing job when it
     * is non-empty.
     */
    private String MORE_INFORMATION = "";
    /**
     * Property the spinner shows first when a new job opens; checkForNewChanges does not count
     * staying on it as a change.
     */
    private int DEFAULT_PROPERTY_ID = 0;

    /**
     * Folder path plus file name of each photo captured in this session, one entry per photo
     * broadcast.
     */
    public Vector<String> v_MediaNew;
    /**
     * All media shown in the grid: an existing job's stored images first, followed by photos
     * captured here.
     */
    public Vector<Media> v_Media;
    private View viewMedia;
    /**
     * Root view of the media page, set when page 0 is instantiated and reused to rebuild its grid.
     */
    private View mediaView;
    private Property property;
    private CustomSpinner spinnerPropertyChange;
    private TextView lblPropertyChange;
    private Button btnChangeProperty;

    /**
     * Shared Job instance whose content URI and projection are used for every read and write of
     * the job row.
     */
    private Job job;
    private MaintenanceNew maintenanceNew;

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Reapplies the grid column setup for the new configuration, and replaces a visible swipe
     * alert so its image suits the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        GridView gridView = (GridView) mediaView.findViewById(R.id.media_gridview);
        if (gridView != null) {
            Common common = new Common();
            common.setMediaGridColumns(gridView, getContext(), getActivity().getResources());
        }

        // Dismissing and showing again lets showSwipeAlert pick the portrait or landscape swipe
        // image afresh.
        if (IS_SWIPE_ALERT_SHOWING) {
            mPopupWindow.dismiss();
            showSwipeAlert();
        }
    }

    /**
     * Reports whether leaving now would lose work. Photos captured in this session always count.
     * For an existing job only typed more-information text counts, because its other fields are
     * read-only. For a new job any chosen field counts, except the property the spinner started
     * on.
     */
    public Boolean checkForNewChanges () {
        if(v_MediaNew.size() > 0)
            return true;

        if(maintenanceNew.id > 0) {
            if(txtMoreInformation != null) {
                if (!txtMoreInformation.getText().toString().isEmpty())
                    return true;
                else
                    return false;
            } else
                return false;
        } else {
            // An emergency counts only when its spinner is visible, the flag is on and a real
            // status is chosen. A real status has an id above zero and a non-empty label; the
            // blank first row has id 0 and does not count.
            Boolean emergencyChosen = false;
            if(spinnerEmergency != null && spinnerEmergency.getVisibility() == View.VISIBLE && maintenanceNew.isEmergency && maintenanceNew.emergency_status > 0 && !maintenanceNew.emergency_status_value.isEmpty()) {
                emergencyChosen = true;
            }
            // Example: in a new job, if the tenant only switched from default property 4 to
            // property 7, this returns true. If they stayed on 4 with no photos, every id 0 and
            // every text empty, it returns false.
            if((maintenanceNew.property_id > 0 && maintenanceNew.property_id != DEFAULT_PROPERTY_ID) ||
                    maintenanceNew.room_type_id > 0 ||
                    maintenanceNew.area_id > 0 ||
                    maintenanceNew.problem_id > 0 ||
                    !maintenanceNew.job_name.isEmpty() ||
                    emergencyChosen ||
                    !maintenanceNew.job_description.isEmpty() ||
                    !maintenanceNew.job_dogs.isEmpty() ||
                    !maintenanceNew.job_access.isEmpty() ||
                    !maintenanceNew.job_access_instructions.isEmpty() ||
                    !maintenanceNew.tenant_home_time1.isEmpty() ||
                    !maintenanceNew.tenant_home_time2.isEmpty())
                return true;
            else
                return false;
        }
    }

    /**
     * Asks a tenant with a completed job for a thumbs up or down. Either choice records y or n in
     * tenant_feedback, marks a thumb as clicked and moves the pager to its last page, where the
     * feedback box is. Touching outside the dialog does not close it.
     */
    private void showFeedbackPopup(View view) {
        View feedbackPopup = View.inflate(getContext(), R.layout.feedback, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(feedbackPopup);
        final AlertDialog alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);

        LinearLayout thumbUpLayout = (LinearLayout)feedbackPopup.findViewById(R.id.feedback_thumbUpLayout);
        LinearLayout thumbDownLayout = (LinearLayout)feedbackPopup.findViewById(R.id.feedback_thumbDownLayout);
        thumbUpLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                isThumbClicked = true;
                maintenanceNew.tenant_feedback = "y";
                // Index 3 is past the last page, which is 2. ViewPager clamps it, so this lands on
                // the third page.
                mViewPager.setCurrentItem(3, true);
                alertDialog.dismiss();
            }
        });
        thumbDownLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                isThumbClicked = true;
                maintenanceNew.tenant_feedback = "n";
                mViewPager.setCurrentItem(3, true);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Shows a full-screen transparent popup, anchored on the tab strip, explaining the swipe
     * gesture. Its checkbox toggles the shared SWIPE_ALERT_HIDE flag. Continue persists that
     * choice and then runs the same status prompts that the media page runs directly when the
     * alert is skipped.
     */
    private void showSwipeAlert() {
        final View inflatedView = View.inflate(getContext(), R.layout.swipe_alert, null);

        mPopupWindow = new PopupWindow(getContext());
        // Set before the popup is shown, so a rotation while it is on screen recreates it.
        IS_SWIPE_ALERT_SHOWING = true;
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setContentView(inflatedView);
        mPopupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.showAtLocation(mSlidingTabLayout, Gravity.CENTER, 0, 0);

        CheckBox chkBxSwipeAlertHide = (CheckBox)inflatedView.findViewById(R.id.swipealert_checkbox);
        ImageView imgSwipe = (ImageView)inflatedView.findViewById(R.id.swipealert_imgSwipe);

        // Portrait gets the larger swipe image and landscape the smaller one.
        if(getActivity().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            imgSwipe.setImageResource(R.drawable.swipe);
        } else {
            imgSwipe.setImageResource(R.drawable.swipe_small);
        }

        chkBxSwipeAlertHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the in-memory flag changes here; it is saved when Continue is pressed.
                if(isChecked)
                    Common.SWIPE_ALERT_HIDE = true;
                else
                    Common.SWIPE_ALERT_HIDE = false;
            }
        });

        Button btnContinue = (Button)inflatedView.findViewById(R.id.swipealert_btncontinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPopupWindow.dismiss();
                IS_SWIPE_ALERT_SHOWING = false;
                if (Common.SWIPE_ALERT_HIDE) {
                    // The setting row is loaded by name before its value is changed, then saved
                    // with value 1 so the alert can be skipped later.
                    Settings settings = Settings.getInstance();
                    settings.name = "SWIPE_ALERT_HIDE";
                    settings.load(getContext());
                    settings.value = "1";
                    settings.save(getContext());
                }

                // Info-request jobs show the job comment and move to the last page. Complete or
                // manager-approval jobs with no feedback yet ask for a thumb.
                if (maintenanceNew.job_status.equals("info-request"))
                    showInfoRequestAlert(false);
                else if ((maintenanceNew.job_status.equals("complete") || maintenanceNew.job_status.equals("manager-approval")) && maintenanceNew.tenant_feedback.isEmpty()) {
                    showFeedbackPopup(v);
                }
            }
        });
    }

    /**
     * Rebuilds the media grid from v_Media with the add-photo flag set, so stored images are not
     * parsed again and the swipe alert is skipped.
     */
    public void refreshGallery() {
        new MediaActivityFragment(mediaView, true);
    }

    /**
     * Registers the receiver and creates the shared job record. job_id must already be set; an id
     * above zero loads that row so the pages open filled in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode moves the window to keep the focused field above the keyboard instead of
        // resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Actions.ACTION_REFRESHPHTOGALLERY);
        filter.addAction(Actions.ACTION_REFRESH_PROPERTY);
        receiver = new Receiver();
        // Paired with the unregister call in onDestroy.
        getActivity().registerReceiver(receiver, filter);

        job = Job.getInstance();

        maintenanceNew = new MaintenanceNew();
        maintenanceNew.id = job_id;

        if (maintenanceNew.id > 0)
            maintenanceNew.load(maintenanceNew.id);

        // Both media vectors start empty; getMediaFiles fills v_Media from the stored job when the
        // media page is first built.
        v_Media = new Vector<Media>();
        v_MediaNew = new Vector<String>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Handles two broadcasts. A photo refresh appends the new image to both media vectors and
     * rebuilds the grid; a property refresh selects the matching row in the property spinner.
     */
    private class Receiver extends BroadcastReceiver {
        private String action = null;
        @Override
        public void onReceive(final Context context, final Intent intent) {
            action = intent.getAction();
            if (action.equals(Actions.ACTION_REFRESHPHTOGALLERY)) {
                String IMAGE_NAME = intent.getStringExtra("IMAGE_NAME");
                String IMAGE_PATH = intent.getStringExtra("IMAGE_PATH");

                // State 0 marks a newly captured image; stored images keep the state read from
                // job_images.
                v_Media.add(new Media(IMAGE_NAME, IMAGE_PATH, "0"));
                // Folder path and name are joined with no separator, so a path ending in a slash
                // plus a name gives the full file path.
                v_MediaNew.add(IMAGE_PATH + IMAGE_NAME);

                // Only an existing job needs this flag. saveMaintenance updates an existing job
                // only when this flag is set, more information typed or a thumb chosen.
                if (maintenanceNew.id > 0)
                    maintenanceNew.isAdditionalMedia = true;

                // Built with the add-photo flag, so existing images are not parsed again and the
                // swipe alert is skipped.
                new MediaActivityFragment(mediaView, true);
            } else if (action.equals(Actions.ACTION_REFRESH_PROPERTY)) {
                // The extra arrives as a string and is parsed so it can be compared with the
                // spinner's item ids.
                final int PROPERTY_ID = Integer.parseInt(intent.getStringExtra("PROPERTY_ID"));

                int n = spinnerPropertyChange.getAdapter().getCount();
                for (int j = 0; j < n; j++) {
                    long spinnerItemId = spinnerPropertyChange.getAdapter().getItemId(j);
                    if (spinnerItemId == PROPERTY_ID) {
                        // Stops at the first row whose id matches. An id that is not in the list
                        // leaves the selection unchanged.
                        spinnerPropertyChange.setSelection(j, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Supplies the three pages. It builds a fresh page object each time the pager instantiates a
     * position, so each page's listeners are bound to newly inflated views.
     */
    class SamplePagerAdapter extends PagerAdapter {
        private RoomTypes roomTypes;
        /**
         * @return the number of pages to display
         */
        @Override
        public int getCount() {
            // Pages 0 to 2: media, job details, and description with the request button.
            return 3;
        }

        /**
         * @return true if the value returned from {@link #instantiateItem(ViewGroup, int)} is the
         * same object as the {@link View} added to the {@link ViewPager}.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return o == view;
        }

        /**
         * Return the title of the item at {@code position}. This is what is displayed in the
         * {@link SlidingTabLayout}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // The tabs show no text.
            return "";
        }

        /**
         * Instantiate the {@link View} which should be displayed at {@code position}.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate a new layout from our resources
            View view = getActivity().getLayoutInflater().inflate(R.layout.activity_camera, container, false);
            // Each case replaces the default inflated view with its own layout and page object.
            switch (position) {
                case 0: {
                    view = getActivity().getLayoutInflater().inflate(R.layout.activity_media, container, false);
                    // Kept so refreshGallery, the receiver and rotation handling can rebuild this
                    // page's grid.
                    mediaView = view;
                    // False on the first build, so an existing job's stored images are parsed.
                    // True afterwards, so they are not added again.
                    new MediaActivityFragment(view, bolJobImagesAdded);
                    break;
                }
                case 1: {
                    view = getActivity().getLayoutInflater().inflate(R.layout.activity_maintenance_new, container, false);
                    new Maintenance(view);
                    break;
                }
                case 2: {
                    view = getActivity().getLayoutInflater().inflate(R.layout.activity_maintenance_new2, container, false);
                    new Maintenance2(view);
                    break;
                }
            }

            container.addView(view);
            // Stored for the title watcher on page 1, which looks up the request bar through it.
            viewGroup = container;

            view.setBackgroundColor(getActivity().getResources().getColor(R.color.NewMaintenance_BGColor));
            // Return the View
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes a page the pager no longer keeps. Returning to it calls instantiateItem
            // again, which builds a new page object.
            container.removeView((View) object);
        }
    }

    /**
     * Inflates the property bar and the pager layout. The property spinner starts hidden: the
     * change button shows and opens it, and any selection or closing hides it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slidingtab_, container, false);

        btnChangeProperty = (Button)view.findViewById(R.id.proprty_btnChange);
        spinnerPropertyChange = (CustomSpinner) view.findViewById(R.id.propery_ddlChange);
        lblPropertyChange = (TextView)view.findViewById(R.id.proprty_lblChange);

        spinnerPropertyChange.setVisibility(View.INVISIBLE);

        btnChangeProperty.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner is made visible before performClick so that its drop-down can open.
                spinnerPropertyChange.setVisibility(View.VISIBLE);
                spinnerPropertyChange.performClick();
            }
        });

        spinnerPropertyChange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Switching property updates the shared current property, the job record, and the
            // label. The label shows the address from column 1 of the spinner's cursor row.
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                long selectedId = spinnerPropertyChange.getSelectedItemId();

                Common.setProperty(getActivity(), (int)selectedId);

                String propertyAddress = ((Cursor) spinnerPropertyChange.getSelectedItem()).getString(1).toString();
                maintenanceNew.property_id = (int) selectedId;
                lblPropertyChange.setText(Common.formatPropertyAddress(propertyAddress));

                spinnerPropertyChange.setVisibility(View.INVISIBLE);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerPropertyChange.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            public void onSpinnerOpened(Spinner spinner) {
            }

            public void onSpinnerClosed(Spinner spinner) {
                spinnerPropertyChange.setVisibility(View.INVISIBLE);
            }
        });

        // Filled into the spinner in onViewCreated.
        property = Property.getInstance();

        return view;
    }

    /**
     * This is called after the {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} has finished.
     *
     * We set the {@link ViewPager}'s adapter to be an instance of
     * {@link SamplePagerAdapter}. The {@link SlidingTabLayout} is then given the
     * {@link ViewPager} so that it can populate itself.
     *
     * @param view View created in {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerAdapter());

        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        // Loads the tenant's properties into the spinner. Later steps read the spinner's count and
        // current selection, so this must come first.
        property.loadUserProperty(getContext(), spinnerPropertyChange);

        // For a new job, whatever property the spinner shows first becomes the default that
        // checkForNewChanges ignores.
        if (maintenanceNew.id == 0 && spinnerPropertyChange.getCount() > 0)
            DEFAULT_PROPERTY_ID = (int)spinnerPropertyChange.getSelectedItemId();

        // Both flags come from the hosting activity, which this cast requires to be
        // MaintenanceTabActivity.
        Boolean IS_CAMERA_CANCELLED = ((MaintenanceTabActivity)getActivity()).IS_USER_CANCELLED_CAMERA;
        IS_FROM_EMERGENCY = ((MaintenanceTabActivity)getActivity()).IS_FROM_EMERGENCY;

        // The maintenance-disabled check uses DEFAULT_PROPERTY_ID, which stays 0 for an existing
        // job. Only a result of 0 lets the code below select the job's property or open the
        // camera.
        int maintenanceDisabled = Common.cint(property.getPropertyMaintenceDisabled(getActivity(), DEFAULT_PROPERTY_ID, IS_FROM_EMERGENCY));
        if (maintenanceDisabled == 0) {
            // Existing job: select its stored property and hide the change button, so its property
            // cannot be changed here.
            if (maintenanceNew.id != 0) {
                int n = spinnerPropertyChange.getAdapter().getCount();
                for (int j = 0; j < n; j++) {
                    long spinnerItemId = spinnerPropertyChange.getAdapter().getItemId(j);

                    if (spinnerItemId == maintenanceNew.property_id) {
                        spinnerPropertyChange.setSelection(j, false);
                        break;
                    }
                }
                btnChangeProperty.setVisibility(View.GONE);
            } else {
                // New job: the label shows the default property's address.
                if (spinnerPropertyChange.getCount() > 0) {
                    lblPropertyChange.setText(Common.formatPropertyAddress(((Cursor) spinnerPropertyChange.getSelectedItem()).getString(1)));
                }

                // Opens the camera straight away unless the tenant has already cancelled it. The
                // intent carries job id 0, the selected property or 0 when there is none, and the
                // emergency flag.
                if(!IS_CAMERA_CANCELLED) {
                    btnChangeProperty.setVisibility(View.VISIBLE);
                    int mPropertyID = 0;
                    Intent cameraIntent = new Intent(view.getContext(), CameraActivity.class);
                    if (spinnerPropertyChange.getCount() > 0)
                        mPropertyID = (int) spinnerPropertyChange.getSelectedItemId();

                    cameraIntent.putExtra("JOB_ID", String.valueOf(maintenanceNew.id));
                    cameraIntent.putExtra("PROPERTY_ID", String.valueOf(mPropertyID));
                    if (IS_FROM_EMERGENCY)
                        cameraIntent.putExtra("IS_FROM_EMERGENCY", "1");

                    // Single-top reuses a camera activity that is already on top instead of
                    // stacking another one.
                    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(cameraIntent);
                }
            }
        }
        // With one property or none there is nothing to switch to, so the button is hidden.
        if(spinnerPropertyChange.getCount() <= 1) {
            btnChangeProperty.setVisibility(View.GONE);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // Leaving the photo page needs at least one image. job_images holds the JSON the
                // media page rebuilt. With no media it is an empty object with no images key, so
                // getJSONArray throws and the catch sends the tenant back, just as an empty array
                // does.
                if (position == 1) {
                    String job_images = Common.cstring(maintenanceNew.job_images);

                    try {
                        JSONObject imgJSONObj = new JSONObject(job_images);
                        JSONArray imgJSONArray = imgJSONObj.getJSONArray("images");

                        if (imgJSONArray.length() == 0) {
                            Common.showAlert(getContext(), "Alert", "Photo / Video required");
                            mViewPager.setCurrentItem(0);
                        }
                    } catch (Exception e) {
                        Common.showAlert(getContext(), "Alert", "Photo / Video required");
                        mViewPager.setCurrentItem(0);
                    }
                }

                if (position == 2) {
                    // Reaching page 2 with the emergency flag on but no status chosen asks whether
                    // the job is urgent. Urgent returns to page 1 and opens the emergency spinner
                    // 100 ms later. Continue clears the emergency state and hides its fields.
                    if(maintenanceNew.isEmergency && maintenanceNew.emergency_status == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.Sure_Urgent) + "?" )
                                .setPositiveButton(getString(R.string.Urgent), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mViewPager.setCurrentItem(1, true);
                                        Handler handler = new Handler();

                                        Runnable r = new Runnable() {
                                            public void run() {
                                                spinnerEmergency.performClick();
                                            }
                                        };
                                        handler.postDelayed(r, 100);
                                    }
                                })
                                .setNegativeButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        maintenanceNew.isEmergency = false;
                                        maintenanceNew.emergency_status = 0;
                                        maintenanceNew.emergency_status_value = "";

                                        lblEmergency.setVisibility(View.GONE);
                                        spinnerEmergency.setVisibility(View.GONE);
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Called when the scroll state changes:
            // SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Shows the required-field popup. Title shows only the title line, Description shows only the
     * description line, and any other value, such as Both, shows both lines. Matching ignores
     * case.
     */
    private void showErrorMandatoryPopup(String field) {
        View errorPopup = View.inflate(getActivity(), R.layout.activity_error, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(errorPopup);
        final AlertDialog alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);

        RelativeLayout layoutOK = (RelativeLayout) errorPopup.findViewById(R.id.version_Layoutok);

        LinearLayout layoutTitle = (LinearLayout) errorPopup.findViewById(R.id.error_LayoutRequestTitle);
        LinearLayout layoutDescription = (LinearLayout) errorPopup.findViewById(R.id.error_LayoutRequestDescription);

        if(field.equalsIgnoreCase("Title")) {
            layoutTitle.setVisibility(View.VISIBLE);
            layoutDescription.setVisibility(View.GONE);
        } else if(field.equalsIgnoreCase("Description")) {
            layoutTitle.setVisibility(View.GONE);
            layoutDescription.setVisibility(View.VISIBLE);
        } else {
            layoutTitle.setVisibility(View.VISIBLE);
            layoutDescription.setVisibility(View.VISIBLE);
        }

        layoutOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * A new job's unique id is the property id followed by the current date-time string, passed
     * through ApiEndPoint.md5. Example: property 12 hashes the text 12 followed by the timestamp,
     * so ids for the same property differ whenever their timestamps differ.
     */
    private String getJobUniqueId(int propertyId) {
        String current_date_time = Common.getCurrentDateTime();
        return ApiEndPoint.md5(String.valueOf(propertyId) + current_date_time);
    }

    /**
     * Shows the job comment, if there is one, and then moves the pager to the last page. With an
     * empty comment it moves without a dialog. A rebuild of the media page after that (a new or
     * deleted photo) shows nothing again.
     */
    private void showInfoRequestAlert(final Boolean isDelayed) {
        // Delayed calls come from media page builds; once the pager has been scrolled they return
        // at once.
        if (isDelayed && isScrollPager)
            return;
        String comment = Job.getInstance().getJobDetailsComment(getContext(), job_id);
        if(comment.isEmpty()) {
            if(isDelayed) {
                if(!isScrollPager) {
                    isScrollPager = true;
                    // isScrollPager is set before the scroll is posted, so a second delayed call
                    // within those 400 ms does not post another one.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            mViewPager.setCurrentItem(3, true);
                        }
                    };
                    handler.postDelayed(r, 400);
                }
            } else {
                // Direct calls, from the swipe alert's Continue button, scroll at once and mark
                // the scroll as done.
                isScrollPager = true;
                mViewPager.setCurrentItem(3, true);
            }
        } else {
            // The comment appears in a dialog that cannot be cancelled, and the scroll happens
            // only after OK is pressed.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Notes))
                    .setMessage(comment)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(isDelayed) {
                                if(!isScrollPager) {
                                    isScrollPager = true;
                                    Handler handler = new Handler();
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            mViewPager.setCurrentItem(3, true);
                                        }
                                    };
                                    handler.postDelayed(r, 400);
                                }
                            } else {
                                isScrollPager = true;
                                mViewPager.setCurrentItem(3, true);
                            }
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Builds the media grid for page 0 from v_Media, refreshes job_images from it, wires the
     * take-photo row to the camera and then runs the first-visit prompts. Every rebuild makes a
     * new instance, and the constructor does all the work.
     */
    public class MediaActivityFragment {
        private View view;

        private ArrayList<String> arrlstImageFileNames;
        File mediaFiles[];
        ArrayList<Media> medialist;
        ArrayList<String> mediaFilesList = new ArrayList<>();
        boolean bolAddPhoto = false;

        private FrameLayout frameLayout;
        private LinearLayout layout_txttakephoto;
        private TextView textTakePhoto;

        public MediaActivityFragment(View view, boolean _bolAddPhoto) {
            this.view = view;
            bolAddPhoto = _bolAddPhoto;

            // Layout for image grid
            final GridView gridView = (GridView) view.findViewById(R.id.media_gridview);
            frameLayout = (FrameLayout) view.findViewById(R.id.media_container);

            Common common = new Common();
            common.setMediaGridColumns(gridView, getContext(), getActivity().getResources());

            // Rebuilding job_images here keeps the stored JSON in step with the grid; the
            // page-change check for page 1 reads it.
            JSONObject jobImagesJson = getMediaFiles();
            maintenanceNew.job_images = jobImagesJson.toString();

            // An empty Media entry goes after the real ones, so the adapter always gets one more
            // entry than v_Media holds, even when there are no photos.
            medialist.add(new Media("", "", "0"));

            layout_txttakephoto = (LinearLayout) view.findViewById(R.id.layout_txttakephoto);
            textTakePhoto = (TextView) view.findViewById(R.id.media_txttakephoto);
            // The adapter also receives the take-photo row, the list of file paths, the job id and
            // this fragment.
            gridView.setAdapter(new MediaAdapter(view.getContext(), medialist, layout_txttakephoto, arrlstImageFileNames, job_id, SlidingTabsFragment.this));

            final View viewGridView = view.findViewById(R.id.media_gridview);
            layout_txttakephoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The property is read at click time, so a changed selection reaches the
                    // camera; with no properties, 0 is sent.
                    int mPropertyID = 0;
                    if (spinnerPropertyChange.getCount() > 0)
                        mPropertyID = (int)spinnerPropertyChange.getSelectedItemId();

                    // The camera opens only when maintenance is not disabled for that property.
                    // Unlike the first launch in onViewCreated, no emergency flag is added here.
                    int maintenanceDisabled = Common.cint(property.getPropertyMaintenceDisabled(getActivity(), mPropertyID, IS_FROM_EMERGENCY));
                    if (maintenanceDisabled == 0) {
                        Intent cameraIntent = new Intent(v.getContext(), CameraActivity.class);
                        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        cameraIntent.putExtra("PROPERTY_ID", String.valueOf(mPropertyID));
                        cameraIntent.putExtra("JOB_ID", String.valueOf(maintenanceNew.id));

                        startActivity(cameraIntent);
                    }
                }
            });

            // The swipe alert shows on the first build only, and not at all if the tenant chose to
            // hide it or this build follows an added photo. When the alert is skipped the status
            // prompts run here; when it shows, its Continue button runs them.
            if(Common.SWIPE_ALERT_HIDE || bolAddPhoto || IS_SWIPE_ALERT_CLOSED) {
                if(maintenanceNew.job_status.equals("info-request"))
                    showInfoRequestAlert(true);
                else if((maintenanceNew.job_status.equals("complete") || maintenanceNew.job_status.equals("manager-approval")) && maintenanceNew.tenant_feedback.isEmpty())
                    showFeedbackPopup(view);
            } else {
                IS_SWIPE_ALERT_CLOSED = true;
                showSwipeAlert();
            }
        }

        /**
         * Returns an object whose images array is built from v_Media, and refills medialist and
         * arrlstImageFileNames along the way. For an existing job's first build it first appends
         * the stored images to v_Media. With no media the images key is never added, so the result
         * is an empty object.
         */
        private JSONObject getMediaFiles() {
            JSONObject jobImagesJson = new JSONObject();
            JSONArray imagesArr = new JSONArray();

            try {
                // A true bolAddPhoto means v_Media already holds the stored images, so they are
                // not read again.
                if (maintenanceNew.id > 0 && !bolAddPhoto) {
                    String name = "";
                    String folderpath = "";
                    String state = "";

                    try {
                        String job_images = maintenanceNew.job_images;
                        JSONObject imgJSONObj = new JSONObject(job_images);
                        JSONArray imgJSONArray = imgJSONObj.getJSONArray("images");

                        for (int i = 0; i < imgJSONArray.length(); i++) {
                            // Each array element is itself a JSON string turned into a map.
                            // Because name, folderpath and state are declared outside the loop, a
                            // key missing from one element keeps the value from the element before
                            // it.
                            Map<String, String> map = Common.jsonToMap(imgJSONArray.getString(i));
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String mkey = String.valueOf(entry.getKey());
                                String mvalue = String.valueOf(entry.getValue());

                                if (mkey.equals("name"))
                                    name = mvalue;

                                if (mkey.equals("folderpath"))
                                    folderpath = mvalue;

                                if (mkey.equals("state"))
                                    state = mvalue;
                            }

                            Media media = new Media(name, folderpath, state);
                            v_Media.add(media);
                        }
                    } catch (Exception e) {
                        // Unreadable job images: keep what was parsed so far
                    }

                    // Set even when parsing stops early, so later builds never read the stored
                    // images again.
                    bolJobImagesAdded = true;
                }

                medialist = new ArrayList<>();

                arrlstImageFileNames = new ArrayList<>();

                // Each Media goes into medialist, the JSON array and the path list in the same
                // order. The images key is put again on every pass, always with the same array.
                for (int i = 0; i < v_Media.size(); i++) {
                    // Add media to the grid list
                    medialist.add(v_Media.elementAt(i));

                    JSONObject imgobj = new JSONObject();
                    try {
                        imgobj.put("name", medialist.get(i).getFileName());
                        imgobj.put("folderpath", medialist.get(i).getFolderPath());
                        imgobj.put("state", medialist.get(i).getState());
                        imagesArr.put(imgobj);

                        jobImagesJson.put("images", imagesArr);

                        // Folder path and file name are joined with no separator, the same format
                        // the receiver uses for v_MediaNew.
                        arrlstImageFileNames.add(medialist.get(i).getFolderPath() + medialist.get(i).getFileName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {

            }

            return jobImagesJson;
        }
    }

    /**
     * Page 1: picks location, area and problem from provider-backed spinners, each with a blank
     * first row of id 0. It builds the title from those choices and manages the emergency flag and
     * status, writing every selection into maintenanceNew. For an existing job, loadDetails
     * restores the saved choices and makes the page read-only.
     */
    public class Maintenance {
        private Spinner spinnerLocation, spinnerAreas, spinnerProblems;
        private EditText txttitle;
        private TextView lblLocation, lblArea, lblProblem, lblTitle, lblEmergencyBar;
        private View view;
        private RelativeLayout requestLayout;
        private ImageView imgRequest;
        private TextView lblRequest;

        /**
         * Local copies of the selected ids; loadAreas and loadProblems build their queries from
         * room_type_id and area_id.
         */
        private int room_type_id;
        private int area_id;
        private int problem_id;
        private int emergency_id;
        private RoomTypes roomTypes;
        private Areas areas;
        private Problems problems;

        Map<String, String> mapAccessOption = new HashMap<String, String>();

        public Maintenance(View view) {
            // keep a reference to compoents to access them later
            this.view = view;

            // Initialize variables
            room_type_id = 0;
            area_id = 0;
            problem_id = 0;
            emergency_id = 0;

            spinnerLocation = (Spinner) view.findViewById(R.id.newjob_ddlLocation);
            spinnerAreas = (Spinner) view.findViewById(R.id.newjob_ddlArea);
            spinnerProblems = (Spinner) view.findViewById(R.id.newjob_ddlProblem);
            // Stored in the fragment's field, so the pager dialog and checkForNewChanges reach
            // this page's emergency spinner.
            spinnerEmergency = (Spinner) view.findViewById(R.id.newjob_ddlEmergency);
            txttitle = (EditText) view.findViewById(R.id.newjob_txtTitle);
            lblEmergencyBar = (TextView) view.findViewById(R.id.newjob_lblEmergencyBar);
            lblLocation = (TextView) view.findViewById(R.id.newjob_lblLocation);
            lblArea = (TextView) view.findViewById(R.id.newjob_lblArea);
            lblProblem = (TextView) view.findViewById(R.id.newjob_lblProblem);
            lblTitle = (TextView) view.findViewById(R.id.newjob_lblTitle);
            lblEmergency = (TextView) view.findViewById(R.id.newjob_lblEmergency);

            // A red asterisk marks the title as required.
            lblTitle.setText(Html.fromHtml(getActivity().getResources().getString(R.string.Title) + " <font color='#EE0000'>*</font>"));
            
            // The emergency fields start hidden and open at once only for jobs started from the
            // emergency entry.
            lblEmergency.setVisibility(View.GONE);
            spinnerEmergency.setVisibility(View.GONE);
            if(IS_FROM_EMERGENCY) {
                maintenanceNew.isEmergency = true;

                lblEmergency.setVisibility(View.VISIBLE);
                spinnerEmergency.setVisibility(View.VISIBLE);
            }

            roomTypes = RoomTypes.getInstance();
            areas = Areas.getInstance();
            problems = Problems.getInstance();

            // The adapters must exist before loadDetails searches them for the saved ids.
            loadLocation();
            loadEmergency();

            // loadDetails runs before any listener is attached, so it loads areas and problems
            // itself instead of relying on the selection cascade.
            if (maintenanceNew.id > 0) {
                loadDetails();
            }

            txttitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This also fires when setJobTitle sets the text, so job_name follows those
                    // changes. loadDetails runs before this watcher is attached.
                    maintenanceNew.job_name = s.toString();

                    // Once the pager holds more than two children, the page 2 request bar views
                    // are looked up through the pager container and stored here.
                    if(viewGroup.getChildCount() > 2) {
                        if(viewGroup.getChildAt(2) != null) {
                            requestLayout = (RelativeLayout) viewGroup.findViewById(R.id.newjob_requestbar);
                            imgRequest = (ImageView) viewGroup.findViewById(R.id.newjob_imgRequest);
                            lblRequest = (TextView) viewGroup.findViewById(R.id.newjob_lblRequest);
                        }
                    }
                }
            });

            spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a location reloads the areas adapter, and the new area selection in
                    // turn reloads problems. The blank row (id 0) leaves only blank rows below.
                    room_type_id = (int) spinnerLocation.getSelectedItemId();
                    String selected = ((Cursor) spinnerLocation.getSelectedItem()).getString(1).toString();

                    // Column 1 of the cursor row holds the name in the current language; the id
                    // goes into the shared record.
                    maintenanceNew.room_type_id = room_type_id;
                    Log.d("SpinnerLocation:", room_type_id + ":" + selected);
                    // loadAreas filters by the new room_type_id and replaces the areas adapter.
                    // The area listener then reloads problems.
                    loadAreas();

                    // The title is rebuilt from all three spinners after each choice, which
                    // overwrites any typed title.
                    setJobTitle();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinnerAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    area_id = (int) spinnerAreas.getSelectedItemId();
                    String selected = ((Cursor) spinnerAreas.getSelectedItem()).getString(1).toString();

                    maintenanceNew.area_id = area_id;
                    Log.d("SpinnerAreas:", area_id + ":" + selected);
                    // A new area reloads the problems for it.
                    loadProblems();

                    setJobTitle();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinnerProblems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    problem_id = (int) spinnerProblems.getSelectedItemId();
                    maintenanceNew.problem_id = problem_id;

                    setJobTitle();

                    // The recommendation for this area and problem pair, if there is one, is shown
                    // in red.
                    Recommendation recommendation = Recommendation.getInstance();
                    String recommendationDescription = recommendation.getRecommendation(getContext(), area_id, problem_id);

                    if (!recommendationDescription.equals(""))
                        Common.showAlert(getContext(), getString(R.string.Recommendations), "<font color='red'>" + recommendationDescription + "</font>");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinnerEmergency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The ids and labels come from loadEmergency; choosing the blank row records
                    // id 0 and an empty label.
                    emergency_id = (int) spinnerEmergency.getSelectedItemId();
                    String selected = ((Cursor) spinnerEmergency.getSelectedItem()).getString(1).toString();
                    maintenanceNew.emergency_status = emergency_id;
                    maintenanceNew.emergency_status_value = selected;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            lblEmergencyBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The bar toggles the emergency flag. Turning it on shows the fields and an
                    // alert; turning it off hides them but keeps any status already chosen in the
                    // record.
                    if(!maintenanceNew.isEmergency) {
                        maintenanceNew.isEmergency = true;
                        lblEmergency.setVisibility(View.VISIBLE);
                        spinnerEmergency.setVisibility(View.VISIBLE);
                        Common.showEmergencyAlert(getContext());
                    } else {
                        maintenanceNew.isEmergency = false;
                        lblEmergency.setVisibility(View.GONE);
                        spinnerEmergency.setVisibility(View.GONE);
                    }
                }
            });

        }

        /**
         * Joins the names of the selected location, area and problem with spaces, skipping any
         * whose id is 0. Example: location Kitchen, area id 0 and problem Leaking give Kitchen
         * Leaking. Setting the text fires the title watcher, which copies it into job_name.
         */
        private void setJobTitle() {
            String title = "";
            if ((int) spinnerLocation.getSelectedItemId() > 0) {
                title = ((Cursor) spinnerLocation.getSelectedItem()).getString(1).toString();
            }

            if ((int) spinnerAreas.getSelectedItemId() > 0) {
                title += " " + ((Cursor) spinnerAreas.getSelectedItem()).getString(1).toString();
            }

            if ((int) spinnerProblems.getSelectedItemId() > 0) {
                title += " " + ((Cursor) spinnerProblems.getSelectedItem()).getString(1).toString();
            }

            txttitle.setText(title);
        }

        /**
         * Fills the location spinner from the room types provider, reading the name column for the
         * current language. Example: an APP_LANGUAGE of de reads room_name_de, and an empty one
         * reads room_name.
         */
        private void loadLocation() {
            String APP_LANGUAGE_COLUMN = "";

            if(!Common.APP_LANGUAGE.equals(""))
                APP_LANGUAGE_COLUMN = "_" + Common.APP_LANGUAGE;

            final String APP_LANGUAGE_COLUMN_VALUE = "room_name" + APP_LANGUAGE_COLUMN;

            Cursor roomTypeCursor = getContext().getContentResolver().query(roomTypes.CONTENT_URI(), new String[]{"id", APP_LANGUAGE_COLUMN_VALUE}, null, null, null);
            MatrixCursor matrixCursor= new MatrixCursor(new String[] { "_id", APP_LANGUAGE_COLUMN_VALUE});
            // The blank row comes first, so position 0 is the empty choice with id 0. Its _id
            // column is the one the cursor adapter looks up, and the query rows keep their id in
            // that same first column.
            matrixCursor.addRow(new String[] { "0", "" });

            MergeCursor mergeCursor = new MergeCursor (new Cursor[] { matrixCursor, roomTypeCursor } );

            SimpleCursorAdapter adapter_roomtype = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, mergeCursor, new String[]{APP_LANGUAGE_COLUMN_VALUE}, new int[]{android.R.id.text1}, 0);
            adapter_roomtype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerLocation.setAdapter(adapter_roomtype);
        }

        /**
         * Queries the areas whose room_type_id column, a comma-separated list, contains the
         * selected room type. Wrapping both sides in commas makes the match exact. For room type
         * 5, a column of 3,5,9 becomes ,3,5,9, and contains ,5, while 15,25 becomes ,15,25, and
         * does not.
         */
        private void loadAreas() {
            String APP_LANGUAGE_COLUMN = "";

            if(!Common.APP_LANGUAGE.equals(""))
                APP_LANGUAGE_COLUMN = "_" + Common.APP_LANGUAGE;

            final String APP_LANGUAGE_COLUMN_VALUE = "name" + APP_LANGUAGE_COLUMN;

            String[] projection = new String[] {"id", APP_LANGUAGE_COLUMN_VALUE};
            ContentResolver mcontentResolver = getContext().getContentResolver();
            String selection = " (',' || room_type_id || ',') LIKE '%," + room_type_id + ",%' ";

            Cursor cursor = mcontentResolver.query(areas.CONTENT_URI(), projection, selection, null, null);
            MatrixCursor matrixCursor= new MatrixCursor(new String[] { "_id", APP_LANGUAGE_COLUMN_VALUE });
            matrixCursor.addRow(new String[] { "0", "" });

            MergeCursor mergeCursor = new MergeCursor (new Cursor[] { matrixCursor, cursor } );

            SimpleCursorAdapter adapter_area = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_item, mergeCursor, new String[] {APP_LANGUAGE_COLUMN_VALUE}, new int[] {android.R.id.text1}, 0);

            adapter_area.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The previous areas cursor is closed before its adapter is replaced.
            if (spinnerAreas.getAdapter() != null) ((SimpleCursorAdapter) spinnerAreas.getAdapter()).getCursor().close();
            spinnerAreas.setAdapter(adapter_area);
        }

        /**
         * Same pattern as loadAreas, filtering problems by the selected area_id. An area id of 0
         * matches only rows whose list contains 0.
         */
        private void loadProblems() {
            String APP_LANGUAGE_COLUMN = "";
            if(!Common.APP_LANGUAGE.equals(""))
                APP_LANGUAGE_COLUMN = "_" + Common.APP_LANGUAGE;

            final String APP_LANGUAGE_COLUMN_VALUE = "name" + APP_LANGUAGE_COLUMN;

            String[] projection = new String[] {"id", APP_LANGUAGE_COLUMN_VALUE};
            ContentResolver mcontentResolver = getContext().getContentResolver();
            String selection = " (',' || area_id || ',') LIKE '%," + area_id + ",%' ";

            Cursor cursor = mcontentResolver.query(problems.CONTENT_URI(), projection, selection, null, null);
            MatrixCursor matrixCursor= new MatrixCursor(new String[] { "_id", APP_LANGUAGE_COLUMN_VALUE });
            matrixCursor.addRow(new String[] { "0", "" });

            MergeCursor mergeCursor = new MergeCursor (new Cursor[] { matrixCursor, cursor } );

            SimpleCursorAdapter adapter_problem = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_item, mergeCursor, new String[] {APP_LANGUAGE_COLUMN_VALUE}, new int[] {android.R.id.text1}, 0);
            adapter_problem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The old cursor is closed before its adapter is replaced, as loadAreas does.
            if (spinnerProblems.getAdapter() != null) ((SimpleCursorAdapter) spinnerProblems.getAdapter()).getCursor().close();
            spinnerProblems.setAdapter(adapter_problem);
        }

        /**
         * Builds the emergency status list in memory: a blank row of id 0, then rows that pair
         * each description with the id at the same index.
         */
        private void loadEmergency() {
            MatrixCursor matrixCursor= new MatrixCursor(new String[] { "_id", "name" });
            matrixCursor.addRow(new String[] { "0", "" });

            ArrayList<Integer> arrlst_emergency_id = new ArrayList<>(Arrays.asList(1117, 1118, 1119, 1120, 1121, 1122, 1123, 1124, 1125, 1126, 1127, 1128, 1129));
            ArrayList<String> arrlst_emergency_desc = new ArrayList<>(
                    Arrays.asList(
                            getString(R.string.a_burst_water_service_or_a_serious_water_service_leak)
                            , getString(R.string.a_blocked_or_broken_lavatory_service)
                            , getString(R.string.a_serious_roof_leak)
                            , getString(R.string.a_gas_leak)
                            , getString(R.string.a_dangerous_electrical_fault)
                            , getString(R.string.flooding_or_serious_flood_damage)
                            , getString(R.string.serious_storm_fire_or_impact_damage)
                            , getString(R.string.a_failure_or_breakdown_of_the_gas_electricity_or_water_supply_to_the_property)
                            , getString(R.string.a_failure_or_breakdown_of_an_essential_service_or_hot_water_cooking_or_heating_appliance)
                            , getString(R.string.a_fault_or_damage_that_makes_the_property_unsafe_or_insecure)
                            , getString(R.string.a_fault_or_damage_likely_to_injure_a_person_damage_property_or_unduly_inconvenience_a_resident_of_the_property)
                            , getString(R.string.a_serious_fault_in_a_staircase_lift_or_other_common_area_or_premises_that_unduly_inconveniences_a_resident_in_gaining_access_to_or_using_the_property)
                    ));

            // The id list has 13 entries and the description list 12. A bound of size minus one
            // gives 12 rows, so every description gets an id and the last id gets no row.
            for (int i = 0; i < arrlst_emergency_id.size() - 1; i++) {
                matrixCursor.addRow(new String[] { String.valueOf(arrlst_emergency_id.get(i)), arrlst_emergency_desc.get(i)});
            }

            MergeCursor mergeCursor = new MergeCursor (new Cursor[] { matrixCursor } );

            SimpleCursorAdapter adapter_emergency = new SimpleCursorAdapter(getContext(), android.R.layout.simple_spinner_item, mergeCursor, new String[] {"name"}, new int[] {android.R.id.text1}, 0);
            adapter_emergency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEmergency.setAdapter(adapter_emergency);
        }

        /**
         * Restores an existing job's location, area, problem, title and emergency status, then
         * locks the page. It walks the chain by hand: selecting the saved room type loads its
         * areas, and selecting the saved area loads its problems, so each search runs against the
         * right list.
         */
        private void loadDetails() {
            // set room types
            SpinnerAdapter adapter_room_type = spinnerLocation.getAdapter();
            int n = adapter_room_type.getCount();
            for (int j = 0; j < n; j++) {
                int spinnerItemId = (int) adapter_room_type.getItemId(j);
                if (spinnerItemId == maintenanceNew.room_type_id) {
                    spinnerLocation.setSelection(j, false);
                    room_type_id = maintenanceNew.room_type_id;
                    loadAreas();
                    break;
                }
            }

            // set areas
            SpinnerAdapter adapter_area = spinnerAreas.getAdapter();
            n = adapter_area.getCount();
            for (int j = 0; j < n; j++) {
                int spinnerItemId = (int) adapter_area.getItemId(j);
                if (spinnerItemId == maintenanceNew.area_id) {
                    spinnerAreas.setSelection(j, false);
                    area_id = maintenanceNew.area_id;
                    loadProblems();
                    break;
                }
            }

            // set problems
            SpinnerAdapter adapter_problem = spinnerProblems.getAdapter();
            n = adapter_problem.getCount();
            for (int j = 0; j < n; j++) {
                int spinnerItemId = (int) adapter_problem.getItemId(j);
                if (spinnerItemId == maintenanceNew.problem_id) {
                    spinnerProblems.setSelection(j, false);
                    problem_id = maintenanceNew.problem_id;
                    break;
                }
            }

            // set title
            txttitle.setText(maintenanceNew.job_name);

            // A saved status above zero turns the emergency flag on and selects that status in the
            // spinner.
            if (maintenanceNew.emergency_status > 0) {
                maintenanceNew.isEmergency = true;

                lblEmergency.setVisibility(View.VISIBLE);
                spinnerEmergency.setVisibility(View.VISIBLE);
                SpinnerAdapter adapter_emergency = spinnerEmergency.getAdapter();
                n = adapter_emergency.getCount();
                for (int j = 0; j < n; j++) {
                    int spinnerItemId = (int) adapter_emergency.getItemId(j);
                    if (spinnerItemId == maintenanceNew.emergency_status) {
                        spinnerEmergency.setSelection(j, false);
                        emergency_id = maintenanceNew.emergency_status;
                        break;
                    }
                }
            }

            // Every input on the page is disabled and greyed, so an existing job's details cannot
            // change here.
            spinnerLocation.setEnabled(false);
            spinnerAreas.setEnabled(false);
            spinnerProblems.setEnabled(false);
            txttitle.setEnabled(false);
            
            txttitle.setTextColor(Color.GRAY);
            spinnerEmergency.setEnabled(false);
            lblEmergencyBar.setEnabled(false);

            lblLocation.setTextColor(Color.GRAY);
            lblArea.setTextColor(Color.GRAY);
            lblProblem.setTextColor(Color.GRAY);
            lblTitle.setTextColor(Color.GRAY);

            // The emergency fields end up hidden even after being shown above, while the flag and
            // the selected status stay set.
            lblEmergency.setVisibility(View.GONE);
            spinnerEmergency.setVisibility(View.GONE);
        }
    }

    /**
     * Page 2 holds the description, dog and access details, the home times or access instructions,
     * and the request button that validates and saves. Existing jobs also get a more-information
     * or feedback box here. Text watchers copy every edit into maintenanceNew. For an existing
     * job, loadDetails fills the fields and locks all of them except the more-information box.
     */
    public class Maintenance2 {
        private Spinner spinnerDogs, spinnerAccess;
        private View view;
        private EditText txtAccessInstructions;
        private ImageView imgRequest;
        private TextView lblRequest, txtDesciption, txtFrom, txtTo, lblTerms, lblDescription, lblDogs, lblAccess, lblFrom, lblTo, lblAccessInstructions;
        private RelativeLayout requestLayout;
        private ScrollView scrollView;
        /**
         * Current date and time captured when a picker opens, used as the pickers' starting
         * values.
         */
        private int mYear, mMonth, mDay, mHour, mMinute;

        /**
         * Maps each displayed access label to its stored key; loadAccess fills it.
         */
        Map<String, String> mapAccessOption = new HashMap<>();
        private TextView lblMoreInformation;

        public Maintenance2(View view) {
            // keep a reference to compoents to access them later
            this.view = view;

            txtDesciption = (TextView) view.findViewById(R.id.newjob_txtdescription);
            spinnerDogs = (Spinner) view.findViewById(R.id.newjob_ddlDogs);
            spinnerAccess = (Spinner) view.findViewById(R.id.newjob_ddlAccess);
            requestLayout = (RelativeLayout) view.findViewById(R.id.newjob_requestbar);
            imgRequest = (ImageView) view.findViewById(R.id.newjob_imgRequest);
            lblRequest = (TextView) view.findViewById(R.id.newjob_lblRequest);
            txtFrom = (TextView) view.findViewById(R.id.newjob_txtFrom);
            txtTo = (TextView) view.findViewById(R.id.newjob_txtTo);
            lblTerms = (TextView) view.findViewById(R.id.newjob_lblTerms);
            txtAccessInstructions = (EditText) view.findViewById(R.id.newjob_txtAccessInstructions);
            txtMoreInformation = (EditText) view.findViewById(R.id.newjob_txtMoreInformation);
            scrollView = (ScrollView) view.findViewById(R.id.newjob_scroll);

            lblDescription = (TextView) view.findViewById(R.id.newjob_lblDescription);
            lblDogs = (TextView) view.findViewById(R.id.newjob_lblDogs);
            lblAccess = (TextView) view.findViewById(R.id.newjob_lblAccess);
            lblFrom = (TextView) view.findViewById(R.id.newjob_lblFrom);
            lblTo = (TextView) view.findViewById(R.id.newjob_lblTo);
            lblAccessInstructions = (TextView) view.findViewById(R.id.newjob_lblAccessInstructions);

            lblMoreInformation = (TextView) view.findViewById(R.id.newjob_lblMoreInformation);

            lblDescription.setText(Html.fromHtml(getActivity().getResources().getString(R.string.Description) + " <font color='#EE0000'>*</font>"));

            // The request bar starts fully active; the checks below may grey it for an existing
            // job.
            requestLayout.setAlpha(1);
            imgRequest.setBackgroundResource(R.drawable.maintenance_new_request);
            lblRequest.setTextColor(Color.parseColor("#ffffff"));

            lblMoreInformation.setVisibility(View.GONE);
            txtMoreInformation.setVisibility(View.GONE);

            // Info-request jobs open the more-information box. Complete or manager-approval jobs
            // open it with a feedback label when no feedback is stored yet or a thumb was just
            // chosen. In both cases the scroll is posted so it runs after layout.
            if(maintenanceNew.job_status.equals("info-request")) {
                lblMoreInformation.setVisibility(View.VISIBLE);
                lblMoreInformation.setText(R.string.More_Information);
                txtMoreInformation.setVisibility(View.VISIBLE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            } else if((maintenanceNew.job_status.equals("complete") || maintenanceNew.job_status.equals("manager-approval")) && (maintenanceNew.tenant_feedback.isEmpty() || isThumbClicked)) {
                lblMoreInformation.setVisibility(View.VISIBLE);
                lblMoreInformation.setText(R.string.Feedback);
                txtMoreInformation.setVisibility(View.VISIBLE);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }

            // For a new job the bar stays active whether or not a title exists; the title check
            // only sets the same look again.
            if (maintenanceNew.id == 0) {
                if (maintenanceNew.job_name.trim().length() > 0) {
                    requestLayout.setAlpha(1);
                    imgRequest.setBackgroundResource(R.drawable.maintenance_new_request);
                    lblRequest.setTextColor(Color.parseColor("#ffffff"));
                }
            } else {
                // For an existing job, && binds tighter than ||, so the bar is active when there
                // is new media, unsent more-information text, or any feedback. Otherwise it is
                // greyed, but it still answers taps.
                if (maintenanceNew.isAdditionalMedia || !maintenanceNew.more_information.isEmpty() && maintenanceNew.sent.isEmpty() || !maintenanceNew.tenant_feedback.isEmpty()) {
                    requestLayout.setAlpha(1);
                    imgRequest.setBackgroundResource(R.drawable.maintenance_new_request);
                    lblRequest.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    requestLayout.setAlpha(0.5f);
                    imgRequest.setBackgroundResource(R.drawable.maintenance_new_request_grey);
                    lblRequest.setTextColor(getActivity().getResources().getColor(R.color.colorGray));
                }
            }

            txtFrom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadDate(txtFrom);
                }
            });

            txtTo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadDate(txtTo);
                }
            });

            final String terms = getString(R.string.Terms_and_conditions_text);
            lblTerms.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.Terms_and_conditions))
                            .setMessage(terms)
                            .setPositiveButton(getString(R.string.OK), null)
                            .show();
                }
            });

            // Checks run in order: title and description both empty, then each one alone, then a
            // user warning. The warning applies only when the job is not complete,
            // manager-approval or info-request; otherwise the job saves directly. The checks trim,
            // so text of only spaces counts as empty.
            requestLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    User user = User.getInstance();
                    // The current user is loaded again on each tap, so the warning fields read
                    // here come from the stored user record.
                    user.load(getActivity(), Common.getUserid(getActivity()));
                    String warning_type = Common.cString(user.warning_type);
                    String warning_content = Common.cString(user.warning_content);
                    String warning_success = Common.cString(user.warning_success);

                    if(maintenanceNew.job_name.trim().length() == 0 && maintenanceNew.job_description.trim().length() == 0) {
                        showErrorMandatoryPopup("Both");
                    } else if(maintenanceNew.job_name.trim().length() == 0) {
                        showErrorMandatoryPopup("Title");
                    } else if(maintenanceNew.job_description.trim().length() == 0) {
                        showErrorMandatoryPopup("Description");
                    } else if(!warning_type.isEmpty() && !maintenanceNew.job_status.equals("complete") && !maintenanceNew.job_status.equals("manager-approval") && !maintenanceNew.job_status.equals("info-request")) {
                        showWarningPopup(warning_type, warning_content, warning_success);
                    } else
                        saveMaintenance();
                }
            });

            txtDesciption.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    maintenanceNew.job_description = s.toString();

                    spinnerPropertyChange.requestFocus();
                }
            });

            // Both adapters, and the access map, must exist before loadDetails searches them.
            loadDogs();
            loadAccess();

            txtAccessInstructions.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    maintenanceNew.job_access_instructions = s.toString();
                }
            });

            txtFrom.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The from and to texts are written by the date and time pickers, and these
                    // watchers copy them into the record.
                    maintenanceNew.tenant_home_time1 = s.toString();
                }
            });

            txtTo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    maintenanceNew.tenant_home_time2 = s.toString();
                }
            });

            txtMoreInformation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit also toggles the request bar: empty text greys it and any text
                    // activates it. MORE_INFORMATION decides whether saveMaintenance updates an
                    // existing job.
                    maintenanceNew.more_information = s.toString();
                    MORE_INFORMATION = maintenanceNew.more_information;

                    if(maintenanceNew.more_information.isEmpty()) {
                        requestLayout.setAlpha(0.5f);
                        imgRequest.setBackgroundResource(R.drawable.maintenance_new_request_grey);
                        lblRequest.setTextColor(getActivity().getResources().getColor(R.color.colorGray));
                    } else {
                        requestLayout.setAlpha(1);
                        imgRequest.setBackgroundResource(R.drawable.maintenance_new_request);
                        lblRequest.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
            });

            // Runs after the text watchers are attached, so the texts it sets flow back into
            // maintenanceNew. It also runs before the spinner listeners are attached.
            loadDetails();

            spinnerDogs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The dog choice is stored as its displayed text.
                    String dogValue = spinnerDogs.getSelectedItem().toString();
                    maintenanceNew.job_dogs = dogValue;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinnerAccess.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The displayed label is turned into its key through mapAccessOption, and that
                    // key decides which fields show. The home key shows the from and to times, the
                    // access key shows the instructions, and any other key hides both.
                    String accessOptionKey = spinnerAccess.getSelectedItem().toString();
                    maintenanceNew.job_access = Common.cstring(mapAccessOption.get(accessOptionKey));

                    String accessOption = Common.cstring(maintenanceNew.job_access);

                    if(accessOption.equals(getString(R.string.home))) {
                        lblFrom.setVisibility(View.VISIBLE);
                        txtFrom.setVisibility(View.VISIBLE);
                        lblTo.setVisibility(View.VISIBLE);
                        txtTo.setVisibility(View.VISIBLE);
                        lblAccessInstructions.setVisibility(View.GONE);
                        txtAccessInstructions.setVisibility(View.GONE);
                    } else if (accessOption.equals(getString(R.string.access))) {
                        lblFrom.setVisibility(View.GONE);
                        txtFrom.setVisibility(View.GONE);
                        lblTo.setVisibility(View.GONE);
                        txtTo.setVisibility(View.GONE);
                        lblAccessInstructions.setVisibility(View.VISIBLE);
                        txtAccessInstructions.setVisibility(View.VISIBLE);
                    } else {
                        lblFrom.setVisibility(View.GONE);
                        txtFrom.setVisibility(View.GONE);
                        lblTo.setVisibility(View.GONE);
                        txtTo.setVisibility(View.GONE);
                        lblAccessInstructions.setVisibility(View.GONE);
                        txtAccessInstructions.setVisibility(View.GONE);
                    }

                    // Scrolls to the bottom after layout, so newly shown fields are in view.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Opens a date picker that starts on today. When a date is set it writes year, month and
         * day joined by dashes, then opens the time picker for the same field. monthOfYear is
         * zero-based, so index 0 is written as month 1 after passing through prefixZeros with
         * width 2.
         */
        private void loadDate(final TextView txt) {
            // Sets the default locale to the resources' locale before the picker is built.
            Locale.setDefault(getActivity().getResources().getConfiguration().locale);
            MyApplication application = (MyApplication)getActivity().getApplicationContext();

            Calendar c = Calendar.getInstance();
            this.mYear = c.get(Calendar.YEAR);
            this.mMonth = c.get(Calendar.MONTH);
            this.mDay = c.get(Calendar.DAY_OF_MONTH);
            this.mHour = c.get(Calendar.HOUR_OF_DAY);
            this.mMinute = c.get(Calendar.MINUTE);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            txt.setText(year + "-" + Common.prefixZeros(String.valueOf(monthOfYear + 1), 2) + "-" + Common.prefixZeros(String.valueOf(dayOfMonth), 2));

                            loadTime(txt);
                        }
                    }, this.mYear, this.mMonth, this.mDay);

            // The buttons get translated labels while the dialog stays their click listener,
            // keeping its own OK and Cancel handling.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), datePickerDialog);
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), datePickerDialog);
            datePickerDialog.show();
        }

        /**
         * Appends a space, the hour, a colon, the minute and :00 to the date already in the field.
         * The picker shows a 12-hour clock, but hourOfDay runs 0 to 23, so 2 PM is written as 14.
         * Cancelling leaves only the date.
         */
        private void loadTime(final TextView txt) {
            TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),

                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            txt.setText(txt.getText() + " " + Common.prefixZeros(String.valueOf(hourOfDay), 2) + ":" + Common.prefixZeros(String.valueOf(minute), 2) + ":00");
                        }
                    }, this.mHour, this.mMinute, false);

            mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), mTimePicker);
            mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), mTimePicker);
            mTimePicker.show();
        }

        /**
         * Dog options in display order, with a blank first entry so nothing is chosen at first;
         * the chosen text itself is stored in job_dogs.
         */
        private void loadDogs() {
            List<String> listDogs = new ArrayList<>(
                    Arrays.asList("",
                            getString(R.string.No_dogs),
                            getString(R.string.Beware_of_the_dog),
                            getString(R.string.Friendly_large_dog),
                            getString(R.string.Friendly_small_dog),
                            getString(R.string.Dog_likely_to_run_away),
                            getString(R.string.Several_dogs)));

            ArrayAdapter<String> adapter_dogs = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, listDogs);
            adapter_dogs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDogs.setAdapter(adapter_dogs);
        }

        /**
         * Shows the user's warning with yes and no choices, and both choices save. Yes also stores
         * warning_success in temp_note, which getContentValues writes with the job.
         */
        private void showWarningPopup(String warning_type, String warning_content, final String warning_success) {
            View warningPopup = View.inflate(getActivity(), R.layout.activity_warning_layout, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(warningPopup);
            final AlertDialog alertDialog = builder.show();
            alertDialog.setCanceledOnTouchOutside(false);

            TextView lblInfo = (TextView) warningPopup.findViewById(R.id.warningLayout_lblInfo);
            TextView lblWarningContent = (TextView) warningPopup.findViewById(R.id.warningLayout_lblWarningContent);
            TextView lblYes = (TextView) warningPopup.findViewById(R.id.warningLayout_lblYes);
            TextView lblNo = (TextView) warningPopup.findViewById(R.id.warningLayout_lblNo);

            lblInfo.setText(warning_type + " " + getActivity().getString(R.string.Alert));
            lblWarningContent.setText(warning_content);
            lblYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    maintenanceNew.temp_note = warning_success;
                    alertDialog.dismiss();
                    saveMaintenance();
                }
            });

            lblNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    alertDialog.dismiss();
                    saveMaintenance();
                }
            });
        }

        /**
         * Writes the job through the content resolver and closes the screen. Without a property
         * nothing is saved and an alert shows. A new job is inserted. An existing job is updated
         * only when it has new media, typed more-information text or a chosen thumb, but the
         * screen closes either way.
         */
        private void saveMaintenance() {
            // Every save stamps modified with the current time; a new job also takes it as its
            // created and request_date, while an existing job keeps its own.
            maintenanceNew.modified = Common.getCurrentDateTime();
            maintenanceNew.server_modified = "";
            if (maintenanceNew.id == 0)
                maintenanceNew.created = maintenanceNew.request_date = maintenanceNew.modified;
            ContentResolver mcontentResolver = getContext().getContentResolver();
            ContentValues cv;
            String selection;

            if(maintenanceNew.property_id <= 0) {
                Common.showAlert(getContext(), "", getString(R.string.No_Property_selected));
            } else {
                if (maintenanceNew.id == 0) {
                    cv = maintenanceNew.getContentValues();
                    mcontentResolver.insert(job.CONTENT_URI(), cv);
                } else {
                    // The update targets the row by its id.
                    selection = "id=" + maintenanceNew.id;

                    // Update if additional media availabe, information typed or a thumb chosen
                    if (maintenanceNew.isAdditionalMedia || !MORE_INFORMATION.isEmpty() || isThumbClicked) {
                        cv = maintenanceNew.getContentValues();

                        mcontentResolver.update(job.CONTENT_URI(), cv, selection, null);
                    }
                }
                
                // Jobs started from the emergency entry open MaintenanceActivity; all others
                // broadcast a refresh for the maintenance list.
                if(IS_FROM_EMERGENCY) {
                    Intent intentMaintenance = new Intent(view.getContext(), MaintenanceActivity.class);
                    startActivity(intentMaintenance);
                } else {
                    Intent broadcastIntent = new Intent(Actions.ACTION_REFRESH_MAINTENANCE);
                    getContext().sendBroadcast(broadcastIntent);
                }

                // A sync is requested before the activity finishes.
                SyncUtils.TriggerRefresh();
                getActivity().finish();
            }
        }

        private void loadAccess() {
            // Stored access keys and the labels shown in the drop down
            List<String> listAccess = new ArrayList(Arrays.asList("",
                    getString(R.string.home),
                    getString(R.string.access),
                    getString(R.string.outside),
                    getString(R.string.pm),
                    getString(R.string.arrive)));

            List<String> listAccessValue = new ArrayList(
                    Arrays.asList("",
                            getString(R.string.Times_Ill_be_home),
                            getString(R.string.Access_instructions),
                            getString(R.string.I_dont_need_to_be_home_but_the_job_is_outside),
                            getString(R.string.I_wont_be_home_please_pick_up_the_key_from_the_Property_Manager),
                            getString(R.string.I_can_come_home_if_you_call_me_before_arriving)));

            // The two lists are index-aligned, so each label maps to the key at the same index.
            // Example: the second label maps to the home key, and the blank label maps to an empty
            // key.
            for(int i=0; i< listAccess.size(); i++) {
                String key = listAccess.get(i);
                String value = listAccessValue.get(i);

                mapAccessOption.put(value, key);
            }

            // The spinner shows labels; its selection listener looks up the key for the chosen
            // one.
            ArrayAdapter<String> adapterAccess = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, listAccessValue);
            adapterAccess.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAccess.setAdapter(adapterAccess);
        }

        /**
         * Restores the saved dog, access option, texts and home times, picks the more-information
         * label by status, and locks the page for an existing job. Setting the texts fires the
         * watchers, so the same values are written back to maintenanceNew.
         */
        private void loadDetails() {

            // Dogs
            SpinnerAdapter adapter_dogs = spinnerDogs.getAdapter();
            int n = adapter_dogs.getCount();
            for (int j = 0; j < n; j++) {
                // Dogs are matched on displayed text, the same form job_dogs stores.
                if(adapter_dogs.getItem(j).toString().equals(maintenanceNew.job_dogs)) {
                    spinnerDogs.setSelection(j, false);
                    break;
                }
            }

            // Access options
            SpinnerAdapter adapter_access = spinnerAccess.getAdapter();
            n = adapter_access.getCount();
            for (int j = 0; j < n; j++) {
                // Access is matched on the stored key, found by mapping each label back through
                // mapAccessOption. The blank label's empty key matches a job that has no access
                // choice.
                String key = mapAccessOption.get(adapter_access.getItem(j).toString());
                key = Common.cstring(key);
                if (key.equals(maintenanceNew.job_access)) {
                    spinnerAccess.setSelection(j, false);

                    // Show / Hide TO / FROM or arrival instruction based on selection
                    if (maintenanceNew.job_access.equals(getString(R.string.home))) {
                        lblFrom.setVisibility(View.VISIBLE);
                        lblTo.setVisibility(View.VISIBLE);
                        txtFrom.setVisibility(View.VISIBLE);
                        txtTo.setVisibility(View.VISIBLE);
                    } else if (maintenanceNew.job_access.equals(getString(R.string.access))) {
                        lblAccessInstructions.setVisibility(View.VISIBLE);
                        txtAccessInstructions.setVisibility(View.VISIBLE);
                    }

                    break;
                }
            }

            // Description
            txtDesciption.setText(maintenanceNew.job_description);
            // Access Instructions
            txtAccessInstructions.setText(maintenanceNew.job_access_instructions);

            // Home times
            txtFrom.setText(maintenanceNew.tenant_home_time1);
            txtTo.setText(maintenanceNew.tenant_home_time2);

            if(maintenanceNew.job_status.equals("info-request"))
                lblMoreInformation.setText(R.string.More_Information);
            else if(maintenanceNew.job_status.equals("complete") || maintenanceNew.job_status.equals("manager-approval"))
                lblMoreInformation.setText(R.string.Feedback);

            // An unsent comment is shown so the tenant can keep editing it. Once a comment is
            // sent, only text typed in this session, held in MORE_INFORMATION, is put back, for
            // example when the page is rebuilt. Setting the text fires the watcher, which copies
            // it into MORE_INFORMATION, so a later save updates the job.
            if(maintenanceNew.sent.isEmpty()) {
                if (!maintenanceNew.more_information.isEmpty())
                    txtMoreInformation.setText(maintenanceNew.more_information);
            } else if (!MORE_INFORMATION.isEmpty()) {
                txtMoreInformation.setText(maintenanceNew.more_information);
            }

            // this will acts as readonly mode for this job
            if (maintenanceNew.id > 0) {
                spinnerDogs.setEnabled(false);
                spinnerAccess.setEnabled(false);
                txtDesciption.setEnabled(false);
                txtAccessInstructions.setEnabled(false);
                txtFrom.setEnabled(false);
                txtTo.setEnabled(false);

                txtDesciption.setTextColor(Color.GRAY);
                txtAccessInstructions.setTextColor(Color.GRAY);
                txtFrom.setTextColor(Color.GRAY);
                txtTo.setTextColor(Color.GRAY);

                lblDescription.setTextColor(Color.GRAY);
                lblDogs.setTextColor(Color.GRAY);
                lblAccess.setTextColor(Color.GRAY);
                lblFrom.setTextColor(Color.GRAY);
                lblTo.setTextColor(Color.GRAY);
                lblAccessInstructions.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * In-memory copy of one job row, shared by all pages. Integer ids use 0 for none and strings
     * start empty, except job_status, which starts as submitted, and created_by, which holds the
     * current user id.
     */
    public class MaintenanceNew {
        public int id, property_id, room_type_id, area_id, problem_id, emergency_status;
        public String job_name, job_images, job_description, job_dogs, job_status, job_access, job_access_instructions,
                created, modified, server_modified, request_date, sent, tenant_home_time1, tenant_home_time2,
                created_by, emergency_status_value, job_uniqueid, more_information, tenant_feedback, temp_note;
        /**
         * isEmergency decides whether emergency_status is written; isAdditionalMedia is set when a
         * photo arrives for an existing job.
         */
        public boolean isEmergency, isAdditionalMedia;

        public MaintenanceNew(){
            id = 0;
            property_id = 0;
            room_type_id = 0;
            area_id = 0;
            problem_id = 0;
            job_name = "";
            job_images = "";
            isEmergency = false;
            emergency_status = 0;
            emergency_status_value = "";
            job_uniqueid = "";
            job_description = "";
            job_dogs = "";
            job_status = "submitted";
            job_access = "";
            job_access_instructions = "";
            created = "";
            modified = "";
            server_modified = "";
            request_date = "";
            sent = "";
            tenant_home_time1 = "";
            tenant_home_time2 = "";
            created_by = String.valueOf(Common.user_id);
            isAdditionalMedia = false;
            more_information = "";
            tenant_feedback = "";
            temp_note = "";
        }

        /**
         * Reads the row with this id into the fields; when there is no row the defaults stay. When
         * job_uniqueid is an integer, its translations are read. A translation whose language
         * matches the app language replaces the stored job name, description or access
         * instructions, and the other fields come straight from the row.
         */
        public void load(int jobId) {
            ContentResolver mcontentResolver = getContext().getContentResolver();
            String selection = "id=" + jobId;
            Cursor c = mcontentResolver.query(job.CONTENT_URI(), job.PROJECTION(), selection, null, null);
            // Only the first matching row is used.
            if(c != null && c.getCount() > 0 && c.moveToNext()) {
                job_uniqueid = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_uniqueid")));
                String job_name_translated = "";
                String job_description_translated = "";
                String job_access_instructions_translated = "";

                // Load translated values for the current app language when the unique id is numeric
                if(Common.isInteger(job_uniqueid)) {
                    Translation translation = Translation.getInstance();
                    Cursor cursorTrans = translation.getList(getContext(), Integer.parseInt(job_uniqueid));

                    User user = User.getInstance();

                    if (cursorTrans != null && cursorTrans.getCount() > 0) {
                        cursorTrans.moveToFirst();
                        while (!cursorTrans.isAfterLast()) {
                            String field = cursorTrans.getString(cursorTrans.getColumnIndexOrThrow("field"));
                            String language = cursorTrans.getString(cursorTrans.getColumnIndexOrThrow("language"));
                            String value = cursorTrans.getString(cursorTrans.getColumnIndexOrThrow("value"));

                            // Translation rows store the long language name, so the app's short
                            // code is converted before the comparison.
                            if (language.equals(user.getLongLanguageName(Common.APP_LANGUAGE))) {
                                if (field.equals("job_name"))
                                    job_name_translated = value;
                                else if (field.equals("job_description"))
                                    job_description_translated = value;
                                else if (field.equals("job_access_instructions"))
                                    job_access_instructions_translated = value;
                            }

                            cursorTrans.moveToNext();
                        }
                    }
                    if (cursorTrans != null) cursorTrans.close();
                }

                // The id is read back from the row, so it matches the stored value.
                id = c.getInt(c.getColumnIndexOrThrow("id"));
                property_id = c.getInt(c.getColumnIndexOrThrow("property_id"));
                room_type_id = c.getInt(c.getColumnIndexOrThrow("room_type_id"));
                area_id = c.getInt(c.getColumnIndexOrThrow("area_id"));
                problem_id = c.getInt(c.getColumnIndexOrThrow("problem_id"));
                if(job_name_translated.equals(""))
                    job_name = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_name")));
                else
                    job_name = job_name_translated;
                job_images = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_images")));

                emergency_status = c.getInt(c.getColumnIndexOrThrow("emergency_status"));
                // Any stored status above zero marks the job as an emergency.
                if (emergency_status > 0)
                    isEmergency = true;

                if(job_description_translated.equals(""))
                    job_description = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_description")));
                else
                    job_description = job_description_translated;

                job_dogs = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_dogs")));
                job_status = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_status")));
                job_access = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_access")));

                if(job_access_instructions_translated.equals(""))
                    job_access_instructions = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_access_instructions")));
                else
                    job_access_instructions = job_access_instructions_translated;

                // The job_details_comment column feeds the more-information box.
                more_information = Common.cstring(c.getString(c.getColumnIndexOrThrow("job_details_comment")));
                tenant_feedback = Common.cstring(c.getString(c.getColumnIndexOrThrow("tenant_feedback")));

                created = Common.cstring(c.getString(c.getColumnIndexOrThrow("created")));
                modified = Common.cstring(c.getString(c.getColumnIndexOrThrow("modified")));
                request_date = Common.cstring(c.getString(c.getColumnIndexOrThrow("request_date")));
                tenant_home_time1 = Common.cstring(c.getString(c.getColumnIndexOrThrow("tenant_home_time1")));
                tenant_home_time2 = Common.cstring(c.getString(c.getColumnIndexOrThrow("tenant_home_time2")));
                created_by = Common.cstring(c.getString(c.getColumnIndexOrThrow("created_by")));
                sent = Common.cstring(c.getString(c.getColumnIndexOrThrow("sent")));
                temp_note = Common.cstring(c.getString(c.getColumnIndexOrThrow("temp_note")));
            }
            // Closed whether or not a row was found.
            if (c != null) c.close();
        }

        /**
         * Reads the fragment's maintenanceNew field rather than this object. It is only ever
         * called on that same object.
         */
        public ContentValues getContentValues() {
            ContentValues cv = new ContentValues();

            // Existing job: keep its id and unique id
            if(maintenanceNew.id > 0) {
                cv.put("id", maintenanceNew.id);
                cv.put("job_uniqueid", maintenanceNew.job_uniqueid);
            } else {
                // A new job gets a unique id generated at each call, from its property id and the
                // current time.
                cv.put("job_uniqueid", getJobUniqueId(maintenanceNew.property_id));
            }

            cv.put("property_id", maintenanceNew.property_id);
            cv.put("room_type_id", maintenanceNew.room_type_id);
            cv.put("area_id", maintenanceNew.area_id);
            cv.put("problem_id", maintenanceNew.problem_id);
            // For a new emergency job the stored name is prefixed with the Emergency string, a
            // dash, the chosen status label and a space, followed by the title. An existing job
            // keeps its name as it is.
            if(maintenanceNew.isEmergency) {
                cv.put("emergency_status", maintenanceNew.emergency_status);
                if (maintenanceNew.id == 0)
                    cv.put("job_name", getString(R.string.Emergency) + " - " + maintenanceNew.emergency_status_value + " " + maintenanceNew.job_name);
                else
                    cv.put("job_name", maintenanceNew.job_name);
            } else {
                // Without the flag the status is stored as 0, even if a status was chosen before
                // the flag was turned off.
                cv.put("emergency_status", 0);
                cv.put("job_name", maintenanceNew.job_name);
            }

            cv.put("job_images", maintenanceNew.job_images);
            cv.put("job_description", maintenanceNew.job_description);
            cv.put("job_dogs", maintenanceNew.job_dogs);
            cv.put("job_status", maintenanceNew.job_status);
            cv.put("job_access", maintenanceNew.job_access);
            cv.put("job_access_instructions", maintenanceNew.job_access_instructions);
            cv.put("created", maintenanceNew.created);
            cv.put("modified", maintenanceNew.modified);
            cv.put("job_details_comment", maintenanceNew.more_information);
            cv.put("tenant_feedback", maintenanceNew.tenant_feedback);
            cv.put("request_date", maintenanceNew.request_date);
            // sent is written as empty on every insert and update.
            cv.put("sent", "");
            cv.put("tenant_home_time1", maintenanceNew.tenant_home_time1);
            cv.put("tenant_home_time2", maintenanceNew.tenant_home_time2);
            cv.put("created_by", maintenanceNew.created_by);
            cv.put("temp_note", maintenanceNew.temp_note);

            Log.d("contentValues===", String.valueOf(cv));

            return cv;
        }
    }
}
