/*
 * Main playback screen, showing the current traffic report, a list of bulletins, the location and
 * a banner, and driving playback through the base class helpers. Loading runs as a chain. onCreate
 * asks for the banner, onBannerLoaded asks for reports, and onReportsLoaded fills the views and
 * starts either the traffic report or a bulletin named by the launch intent. bulletinToPlayId
 * carries that choice from the intent until onStop clears it. The adapter's playing id marks the
 * bulletin row being played, with -1 for none. Callbacks from PlaybackProvider keep the progress
 * bar and the start and stop buttons in step.
 */
package com.renvovia.audiotraffichills.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.adapters.BulletInArrayAdapter;
import com.renvovia.audiotraffichills.flurry.FlurryAnalyticsWrapper;
import com.renvovia.audiotraffichills.models.BannerModel;
import com.renvovia.audiotraffichills.models.LocationModel;
import com.renvovia.audiotraffichills.models.ReportsModel;
import com.renvovia.audiotraffichills.models.TrafficReportModel;
import com.renvovia.audiotraffichills.providers.PlaybackProvider;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Date;

public class MainActivity extends BaseActivity implements PlaybackProvider.Listener {

    /**
     * Intent extra holding the id of a bulletin to play instead of the traffic report. onCreate
     * and onNewIntent read it.
     */
    public static final String BULLETIN_ID_EXTRA = "bulletinId";

    private ProgressBar progressBar;
    private Button startBtn;
    private Button stopBtn;
    private Button facebookBtn;
    private Button twitterBtn;
    private BulletInArrayAdapter adapter;
    private TextView reportTitleView;
    private TextView newDateTxtView;
    private ImageView newSignImgView;
    private ListView list;
    private TextView locationBtn;
    private NetworkImageView bannerBtn;

    /**
     * Null means play the traffic report, and a value means play that bulletin. The type is boxed
     * so that null can mark that no bulletin is pending.
     */
    private Long bulletinToPlayId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        reportTitleView = (TextView) findViewById(R.id.reportTitleTxtView);
        newSignImgView = (ImageView) findViewById(R.id.latestImgView);
        newDateTxtView = (TextView) findViewById(R.id.dateTxtView);
        bannerBtn = (NetworkImageView) findViewById(R.id.bannerBtn);
        startBtn = (Button) findViewById(R.id.startBtn);
        stopBtn = (Button) findViewById(R.id.stopBtn);
        locationBtn = (TextView) findViewById(R.id.locationBtn);
        facebookBtn = (Button) findViewById(R.id.facebookBtn);
        twitterBtn = (Button) findViewById(R.id.twitterBtn);
        list = (ListView) findViewById(R.id.bulletinListView);
        adapter = new BulletInArrayAdapter(this);
        list.setAdapter(adapter);
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.CELL_SELECTED);
                // Tapping the row that is playing stops it and clears the mark. Tapping any other
                // row switches to that bulletin and leaves Start enabled, so the traffic report
                // can be started again.
                if (adapter.getPlayingId() == id) {
                    adapter.setPlayingId(-1);
                    stopPlayback();
                } else {
                    adapter.setPlayingId(id);
                    startBtn.setEnabled(true);
                    stopBtn.setEnabled(false);
                    playBulletin(id);
                }
                adapter.notifyDataSetChanged();
            }
        });
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.START);
                // Clears any bulletin mark, because the traffic report takes over playback.
                adapter.setPlayingId(-1);
                adapter.notifyDataSetInvalidated();
                playTrafficReport();
                startBtn.setEnabled(false);
                stopBtn.setEnabled(true);
            }
        });
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.STOP);
                stopPlayback();
                startBtn.setEnabled(true);
                stopBtn.setEnabled(false);
            }
        });
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.FB_SHARE);
                share();
            }
        });
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FlurryAnalyticsWrapper.onEvent(FlurryAnalyticsWrapper.FlurryEvent.TWITTER);
                share();
            }
        });
        bannerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // There is no link before a banner has loaded.
                if (bannerBtn.getTag() != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The tag holds the banner link set by onBannerLoaded or onBannerUpdated.
                    i.setData(Uri.parse((String) bannerBtn.getTag()));
                    startActivity(i);
                }
            }
        });
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(MainActivity.this, LocationListActivity.class));
            }
        });
        // Registered in onCreate, before onStart or a reports load can start playback, so the
        // first start and progress callbacks reach this screen. onDestroy clears it.
        setPlaybackListener(this);
        if (getIntent().hasExtra(BULLETIN_ID_EXTRA)) {
            // The default of 0 is never used, because hasExtra is checked first. Playback waits
            // for onReportsLoaded, which plays this id instead of the traffic report.
            bulletinToPlayId = getIntent().getLongExtra(BULLETIN_ID_EXTRA, 0L);
            adapter.setPlayingId(bulletinToPlayId);
            startBtn.setEnabled(true);
            stopBtn.setEnabled(false);
        }
        // Starts the loading chain. Reports are requested only after the banner arrives.
        loadBanner();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, this plays the bulletin straight away instead of waiting for a reports
        // load.
        if (intent.hasExtra(BULLETIN_ID_EXTRA)) {
            bulletinToPlayId = intent.getLongExtra(BULLETIN_ID_EXTRA, 0L);
            adapter.setPlayingId(bulletinToPlayId);
            startBtn.setEnabled(true);
            stopBtn.setEnabled(false);
            playBulletin(bulletinToPlayId);
            adapter.notifyDataSetChanged();
        }
    }

    private void share() {
        // Share the post text as plain text
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.twitter_post));
        // Identification string for Facebook
        share.putExtra("com.facebook.platform.extra.APPLICATION_ID", getString(R.string.app_id));
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, null));    // Brings up the chooser
    }

    @Override
    public void onBannerLoaded(final BannerModel bannerModel) {
        super.onBannerLoaded(bannerModel);
        // The link is stored as the view's tag, where the banner click handler reads it.
        bannerBtn.setTag(bannerModel.getBannerLink());
        bannerBtn.setImageUrl(bannerModel.getBannerUrl(), getImageLoader());
        // Continues the chain begun in onCreate.
        loadReports();
    }

    @Override
    public void onBannerUpdated(BannerModel bannerModel) {
        // Unlike onBannerLoaded, this does not request reports again.
        bannerBtn.setTag(bannerModel.getBannerLink());
        bannerBtn.setImageUrl(bannerModel.getBannerUrl(), getImageLoader());
    }

    @Override
    public void onReportsLoaded(final ReportsModel reportsModel) {
        super.onReportsLoaded(reportsModel);

        // Clearing first means a reports load with no bulletins empties the list instead of
        // keeping the old rows.
        adapter.clear();
        if (reportsModel.getBulletInModels() != null) {
            adapter.addAllItems(reportsModel.getBulletInModels());
        }
        adapter.notifyDataSetChanged();
        final LocationModel currentLocation = reportsModel.getCurrentLocation();
        if (currentLocation != null) {
            locationBtn.setText(currentLocation.getName());
        }
        final TrafficReportModel trafficReport = reportsModel.getTrafficReportModel();
        if (trafficReport != null) {
            reportTitleView.setText(trafficReport.getTitle());
            if (trafficReport.isNew()) {
                newSignImgView.setVisibility(View.VISIBLE);
            } else {
                newSignImgView.setVisibility(View.INVISIBLE);
            }
            newDateTxtView.setText(getDate(trafficReport.getDate()));
            // The buttons switch to the playing state here. The playback callbacks below adjust
            // them again when playback actually starts or finishes.
            startBtn.setEnabled(false);
            stopBtn.setEnabled(true);
        }
        // Every reports load restarts playback: the bulletin from the intent if one is pending,
        // otherwise the traffic report.
        if (bulletinToPlayId == null) {
            playTrafficReport();
        } else {
            playBulletin(bulletinToPlayId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setPlaybackListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAnalyticsWrapper.onStartSession(this);
        EasyTracker.getInstance(this).activityStart(this);
        // On returning to the screen, starts the traffic report again unless it is still playing
        // or a bulletin from the intent is waiting.
        if (!isTrafficReportPlaying() && bulletinToPlayId == null) {
            playTrafficReport();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAnalyticsWrapper.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
        // Forgets the intent's bulletin, so the next onStart and the next reports load fall back
        // to the traffic report.
        bulletinToPlayId = null;
    }

    private String getDate(final long time) {
        // The value is taken as seconds and multiplied by 1000 to get milliseconds. For example,
        // 86400 becomes 86,400,000 ms, which is January 2, 1970 in UTC. The device's time zone
        // decides which day is shown.
        final Date date = new Date(time * 1000);
        return DateFormat.format("MMMM d, yyyy", date).toString();
    }

    @Override
    public void onTrafficReportPlaybackStarted() {
        // Resets the bar for the new run and puts the buttons in the playing state, even when
        // playback began from onStart rather than a click.
        progressBar.setProgress(0);
        startBtn.setEnabled(false);
        stopBtn.setEnabled(true);
    }

    @Override
    public void onTrafficReportProgressUpdated(final int percents) {
        // The value goes straight onto the bar, with no scaling.
        progressBar.setProgress(percents);
    }

    @Override
    public void onTrafficReportPlaybackFinished() {
        // Returns the bar to empty and enables Start so the report can be played again.
        progressBar.setProgress(0);
        startBtn.setEnabled(true);
        stopBtn.setEnabled(false);
    }

    @Override
    public void onBulletinPlaybackStarted() {
    }

    @Override
    public void onBulletinPlaybackPaused() {
    }

    @Override
    public void onBulletinPlaybackFinished() {
        // Clears the row mark so that no bulletin shows as playing.
        adapter.setPlayingId(-1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Releases media after the default back handling has finished the screen.
        releaseMediaResources();
    }

}
