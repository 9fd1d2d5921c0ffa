/*
 * Shows the profile of the `Me` object passed in the launching intent, today's date and a clock
 * that ticks every second while the screen is in the foreground. `onCreate` binds the views and
 * then fills them once through `loadData`. `onResume` and `onPause` start and stop a `Timer` whose
 * `Clock` task posts `updateClock` back to the UI thread, so the clock only runs while the
 * activity is visible. `onClick` routes taps by view id to the team screen or the canvassing
 * screen.
 */
package live.vcan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import live.vcan.android.R;
import live.vcan.android.model.Me;

public class WaitActivity extends BaseActivity {
    private CircleImageView ivProfilePic;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvGovId;
    private Timer timer;
    /**
     * The pattern gives a 12-hour time with spaced separators in the default locale. For example,
     * 14:05:09 in an English locale prints "02  :  05  :  09  pm", which `updateClock` uppercases
     * to "...PM".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh  :  mm  :  ss  a");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);

        ivProfilePic = findViewById(R.id.ivProfilePic);
        tvName = findViewById(R.id.tvName);
        tvPhone = findViewById(R.id.tvPhone);
        tvGovId = findViewById(R.id.tvGovId);
        tvDate = findViewById(R.id.tvDate);
        tvTime = findViewById(R.id.tvTime);

        loadData();
    }

    private void loadData() {
        // The launching intent must carry an extra under "me" holding a `Me`. If that entry is
        // absent, the method returns early and every view keeps its layout default.
        Me me = (Me) getIntent().getExtras().get("me");
        if (me == null)
            return;

        // When the flag is false, the picture view is removed from the layout with `GONE` rather
        // than left as an empty circle.
        if (me.isProfile_pic_valid()) {
            try {
                ImageLoader.getInstance().displayImage(me.getProfile_pic(), ivProfilePic);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ivProfilePic.setVisibility(View.VISIBLE);
        } else ivProfilePic.setVisibility(View.GONE);

        // First and last name go on separate lines. `trim` drops the trailing newline when the
        // last name is empty, so "Ann" + "\n" + "" shows as "Ann".
        tvName.setText((me.getFirst_name() + "\n" + me.getLast_name()).trim());
        tvPhone.setText(me.getContact_no());
        tvGovId.setText(me.getGov_id_no());

        // The date is set only once, here. The timer refreshes only the time view.
        tvDate.setText(new SimpleDateFormat("yyyy MMM dd", Locale.getDefault()).format(new Date()));
    }

    /**
     * The team screen is opened on top of this one. The canvassing screen replaces it through
     * `finish`, so pressing back from canvassing does not return here.
     */
    public void onClick(View view) {
        if(view.getId() == R.id.tvMyTeam) {
            startActivity(new Intent(this, ViewTeamActivity.class));
        }
        if(view.getId() == R.id.tvStartCanvassing) {
            startActivity(new Intent(this, StartCanvassActivity.class));
            finish();
        }
    }

    private void startTimer() {
        // Stopping first means repeated resumes never leave two timers running at once.
        stopTimer();
        timer = new Timer();
        // The first tick comes after one second and then every second after that. Calling
        // `updateClock` straight away fills the view without a one-second blank.
        timer.scheduleAtFixedRate(new Clock(), 1000L, 1000L);
        updateClock();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.purge();
            // A cancelled `Timer` cannot schedule again. Nulling the field makes the next
            // `startTimer` create a fresh one.
            timer.cancel();
            timer = null;
        }
    }

    private void updateClock() {
        try {
            tvTime.setText(simpleDateFormat.format(new Date()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * `TimerTask.run` executes on the timer's background thread. The view update therefore has to
     * be posted through `runOnUiThread`.
     */
    private class Clock extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() ->
                    updateClock());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }
}
