/*
 * Activity with no layout of its own that takes one queued item from its launch intent and either
 * hands it to InstaAPI for a background upload or simply closes. The upload path is taken only
 * when "directmode" is true in the default shared preferences, InstaAPI reports a logged-in
 * account, and the item carries no video URL. The item id travels to the upload through the static
 * InstaAPI.currentItemID, so a confirmed upload can delete that row from KeptListAdapter. In every
 * case that completes without an exception, the activity calls finish before the upload thread has
 * done anything.
 */
package com.evvatix.rgpro.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvatix.rgpro.sqlite.KeptListAdapter;

import java.io.File;

public class AutoPostPhoto extends Activity {

    private ImageView imageView;
    private ProgressBar spinner;
    private EditText captionView;
    private TextView usernameView;
    String fileName;
    String caption;
    String author;
    private Button btnPost;
    private Button btnLoginToSchedule;
    private Button btnSaveSchedule;
    private FirebaseAnalytics mFirebaseAnalytics;
    String tempFileFullPathName;
    private int mYear, mMonth, mDay, mHour, mMinute;

    private boolean isSaved = false;
    String tempVideoName;
    boolean isVideo = false;
    private long scheduledTime;
    /**
     * Static, so every instance of this activity shares the same KeptListAdapter reference.
     */
    static KeptListAdapter dbHelper;
    private SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean uploadingNow = false;
    private boolean isChanged = false;
    int year;
    int month;
    int day;
    int hour;
    int minute;
    private boolean fromScheduleBtn = false;
    private boolean fromAlarm = false;
    private int requestCode = 22211;
    private boolean fromInstagramButton = false;
    private boolean isScheduled = false;
    private boolean fromPostLater = false;
    private Switch scheduledSwitch;
    private TextView txtDate;
    private TextView txtTime;

    private boolean isDateSet = true;
    private boolean isTimeSet = false;
    private AutoPostPhoto activity;
    boolean directmode = false;
    private InstaAPI instaAPI;
    int itemID;
    private TextView closeTextView;
    private TextView saveTextView;

    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    /**
     * onCreate requires the launch intent to carry extras; a missing "itemid" extra gives 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        dbHelper = KeptListAdapter.getInstance(this);
        activity = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplication()
                .getApplicationContext());
        editor = preferences.edit();
        directmode = preferences.getBoolean("directmode", false);

        instaAPI = InstaAPI.getInstance(this.getApplicationContext());

        // An alarm-started launch sets fromAlarm, which later suppresses the toast so nothing pops
        // up over whatever the user is doing.
        if (getIntent().getBooleanExtra("fromAlarm", false)) {
            fromAlarm = true;
        }

        Intent intent = getIntent();

        itemID = getIntent().getExtras().getInt("itemid");
        caption = intent.getStringExtra("caption");
        fileName = intent.getStringExtra("fileName");
        author = intent.getStringExtra("author");
        scheduledTime = intent.getLongExtra("scheduledTime", 0);
        tempVideoName = intent.getStringExtra("videoURL");
        // Reads the same "fileName" extra as fileName; this copy is the path given to the
        // uploader.
        tempFileFullPathName = intent.getStringExtra("fileName");
        fromScheduleBtn = intent.getBooleanExtra("fromschedulebtn",false);
        fromInstagramButton = intent.getBooleanExtra("fromdirect", false);
        fromPostLater = intent.getBooleanExtra("fromPostLater",false);

        // Any non-empty "videoURL" extra marks the item as a video; an absent or "" value leaves
        // it as a photo.
        if (tempVideoName != null && !tempVideoName.equals("")) {
            isVideo = true;
        }

      // An absent "fileName" extra makes this constructor throw, so onCreate stops before
      // sendToInstagram runs.
      final  File tempFile = new File(fileName);

        sendToInstagram();

    }



    /**
     * Chooses between uploading and just closing, then closes; any exception inside is swallowed.
     */
    public void sendToInstagram() {
        try {
            // When a caption view exists, its current text replaces the caption that came in the
            // intent.
            if (captionView != null)
                caption = captionView.getText().toString();

            // Recomputed into a local from tempVideoName, so the decision depends only on the
            // intent's video URL.
            boolean isVideo = false;
            if (tempVideoName != null && !tempVideoName.equals("")) {
                isVideo = true;
            }
            if (directmode && instaAPI.isLoggedIn() && !isVideo) {
                // Must be set before prepareToUpload, which copies the static value at call time
                // into its upload thread.
                InstaAPI.currentItemID = itemID;
                instaAPI.prepareToUpload(tempFileFullPathName, caption);
                if (!fromAlarm)
                    Toast.makeText(activity, "Photo being uploaded to Instagram directly.", Toast.LENGTH_SHORT).show();
                // The upload keeps running after finish because it belongs to the InstaAPI
                // singleton, which holds the application context rather than this activity.
                finish();
            } else {
                finish();
           }
        }catch (Exception ex){}
    }
}
