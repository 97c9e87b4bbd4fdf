/*
 * Shows one day's results on a single page. It requests them from a live-result web service,
 * writes each value into its text view, and flashes and chimes the cells whose values changed
 * since the last refresh. Requests come from view creation, the refresh button, a date picked in
 * the dialog, and a shared Timer. Once the daily start time in the Asia/Kuala_Lumpur zone is
 * reached, the timer fires every 10 seconds until the end time passes. A response flows callApi →
 * getDragon → setDataToView, which diffs each section against the snapshot kept from the last
 * blink-enabled call. The selected date and sound switch are static fields of
 * MainBottomNavActivity, and the timer is static too, so every instance shares them.
 */
package lanmebex.lanmebex.Fragments2;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanmebex.lanmebex.Helper.ShareHelper;
import lanmebex.lanmebex.MainBottomNavActivity;
import lanmebex.lanmebex.Models.Dragon;
import lanmebex.lanmebex.Models.PreviousArray;
import lanmebex.lanmebex.R;
import lanmebex.lanmebex.Services.LiveResultService;
import lanmebex.lanmebex.Utils.MD5EncodeHelper;
import lanmebex.lanmebex.Utils.ServiceGeneratorLiveResult;
import lanmebex.lanmebex.Utils.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for every button and result cell, so onClick dispatches on view id.
 * Each result cell hands its current text to openHitAnalyticPopup.
 */
public class DragonFragment extends Fragment implements View.OnClickListener {

    LiveResultService liveResultService;
    /**
     * Static, so one timer is shared by all instances of this fragment. readyTimer creates it only
     * while it is null, and stopTimer cancels it and sets it back to null, which lets a later
     * readyTimer build a new one.
     */
    public static Timer timerStart;
    /**
     * Daily time of day, in the Asia/Kuala_Lumpur zone, at which the timer's first run is
     * scheduled. init sets it to 19:00:00 before readyTimer reads it.
     */
    public int startTimerHour;
    public int startTimerMinute;
    public int startTimerSecond;

    /**
     * Time of day after which a timer run stops the timer instead of refreshing. init sets it to
     * 20:30:00.
     */
    public int endTimerHour;
    public int endTimerMinute;
    public int endTimerSecond;

    private RelativeLayout layoutAutoUpdate;
    /**
     * The banner's running infinite pulse, kept so the next animateBgColor call can cancel it
     * before starting another.
     */
    private ValueAnimator autoUpdateAnimation;
    Button btnShare;

    Context mContext;
    Activity activity;
    Context context;
    TextView txtc1,txtc2,txtc3,txtc4,txtc5,txtc6,txtc7,txtc8,txtc9,txtc10;
    LinearLayout btnCalendar;
    private TextView txtDateSelected;
    TextView txt1, txt2, txt3;
    TextView txtp1, txtp2, txtp3, txtp4, txtp5, txtp6, txtp7, txtp8, txtp9, txtp10, txtp11, txtp12, txtp13;
    ImageButton imgBtnSound;
    ImageButton imgBtnRefresh;
    RelativeLayout fullScreenLayout;
    RelativeLayout bannerLayout;

    /**
     * Built in init. onDatePickerClick passes it to the dialog, so init must run before the
     * calendar button can open a working picker.
     */
    DatePickerDialog.OnDateSetListener date;

    /**
     * One snapshot per result section of the values shown after the last blink-enabled refresh. An
     * empty list means "no baseline yet": the next blink-enabled refresh only stores a snapshot
     * and flashes nothing.
     */
    private ArrayList<PreviousArray> previousArrayFirst = new ArrayList<>();
    private ArrayList<PreviousArray> previousArraySecond = new ArrayList<>();
    private ArrayList<PreviousArray> previousArrayThird = new ArrayList<>();
    private ArrayList<PreviousArray> previousArraySpecial = new ArrayList<>();
    private ArrayList<PreviousArray> previousArrayConso = new ArrayList<>();

    //--------------------------------------------------------------------------------Overrides Start
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Looks up every view and registers this fragment as their click listener, then runs init.
        // init calls getActivity() and sets views, so it has to come after inflation.
        View view = inflater.inflate(R.layout.fragment_dragon, container, false);

        fullScreenLayout = view.findViewById(R.id.fullScreen_layout);
        layoutAutoUpdate = view.findViewById(R.id.layout_auto_update);

        txtDateSelected = view.findViewById(R.id.txt_date_selected);
        btnCalendar = view.findViewById(R.id.btn_calendar);
        imgBtnSound = view.findViewById(R.id.imgBtnSound);
        imgBtnRefresh = view.findViewById(R.id.imgBtnRefresh);
        bannerLayout = view.findViewById(R.id.banner_layout);
        btnShare = view.findViewById(R.id.btn_share);
        btnCalendar.setOnClickListener(this);
        imgBtnSound.setOnClickListener(this);
        imgBtnRefresh.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        txt1 = view.findViewById(R.id.txt_M_1);
        txt2 = view.findViewById(R.id.txt_M_2);
        txt3 = view.findViewById(R.id.txt_M_3);
        txtp1 = view.findViewById(R.id.txt_m_p_1);
        txtp2 = view.findViewById(R.id.txt_m_p_2);
        txtp3 = view.findViewById(R.id.txt_m_p_3);
        txtp4 = view.findViewById(R.id.txt_m_p_4);
        txtp5 = view.findViewById(R.id.txt_m_p_5);

        txtp6 = view.findViewById(R.id.txt_m_p_6);
        txtp7 = view.findViewById(R.id.txt_m_p_7);
        txtp8 = view.findViewById(R.id.txt_m_p_8);
        txtp9 = view.findViewById(R.id.txt_m_p_9);
        txtp10 = view.findViewById(R.id.txt_m_p_10);

        txtp11 = view.findViewById(R.id.txt_m_p_11);
        txtp12 = view.findViewById(R.id.txt_m_p_12);
        txtp13 = view.findViewById(R.id.txt_m_p_13);

        txtc1 = view.findViewById(R.id.txt_m_c_1);
        txtc2 = view.findViewById(R.id.txt_m_c_2);
        txtc3 = view.findViewById(R.id.txt_m_c_3);
        txtc4 = view.findViewById(R.id.txt_m_c_4);
        txtc5 = view.findViewById(R.id.txt_m_c_5);

        txtc6 = view.findViewById(R.id.txt_m_c_6);
        txtc7 = view.findViewById(R.id.txt_m_c_7);
        txtc8 = view.findViewById(R.id.txt_m_c_8);
        txtc9 = view.findViewById(R.id.txt_m_c_9);
        txtc10 = view.findViewById(R.id.txt_m_c_10);

        txt1.setOnClickListener(this);
        txt2.setOnClickListener(this);
        txt3.setOnClickListener(this);

        txtp1.setOnClickListener(this);
        txtp2.setOnClickListener(this);
        txtp3.setOnClickListener(this);
        txtp4.setOnClickListener(this);
        txtp5.setOnClickListener(this);
        txtp6.setOnClickListener(this);
        txtp7.setOnClickListener(this);
        txtp8.setOnClickListener(this);
        txtp9.setOnClickListener(this);
        txtp10.setOnClickListener(this);
        txtp11.setOnClickListener(this);
        txtp12.setOnClickListener(this);
        txtp13.setOnClickListener(this);

        txtc1.setOnClickListener(this);
        txtc2.setOnClickListener(this);
        txtc3.setOnClickListener(this);
        txtc4.setOnClickListener(this);
        txtc5.setOnClickListener(this);
        txtc6.setOnClickListener(this);
        txtc7.setOnClickListener(this);
        txtc8.setOnClickListener(this);
        txtc9.setOnClickListener(this);
        txtc10.setOnClickListener(this);

        init();

        return view;
    }

    /**
     * Calendar opens the date picker, share captures a screenshot, sound flips the shared sound
     * flag, and refresh forces a blink-enabled request. Any result cell passes its text to
     * openHitAnalyticPopup, which ignores placeholders and anything not 4 characters long.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_calendar:
                onDatePickerClick();
                break;
            case R.id.btn_share:
                Log.d("kaka", "CLICK");
                // The banner is visible only for the length of the takeScreenshot call, then
                // hidden again right after it.
                bannerLayout.setVisibility(View.VISIBLE);
                Toast.makeText(context, getString(R.string.toast_sharing), Toast.LENGTH_SHORT).show();

                ShareHelper.takeScreenshot(activity, fullScreenLayout);

                bannerLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.imgBtnSound:
                // Flips the static flag that playSound reads, so the setting also affects other
                // screens reading MainBottomNavActivity.isGSoundOn. The icon is swapped to match.
                if (MainBottomNavActivity.isGSoundOn) {
                    MainBottomNavActivity.isGSoundOn = false;
                    imgBtnSound.setImageResource(R.drawable.icon_nosound);
                } else {
                    MainBottomNavActivity.isGSoundOn = true;
                    imgBtnSound.setImageResource(R.drawable.icon_sound);
                }
                break;
            case R.id.imgBtnRefresh:
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.refreshing_G), Toast.LENGTH_SHORT).show();
                Log.d("lifeprocess", "Dragon: Manual Call Api");
                // true lets this refresh diff against the previous snapshots, so any changed cells
                // flash and chime.
                callApi(true);
                break;
            case R.id.txt_M_1:
                openHitAnalyticPopup(txt1.getText().toString());
                break;
            case R.id.txt_M_2:
                openHitAnalyticPopup(txt2.getText().toString());
                break;
            case R.id.txt_M_3:
                openHitAnalyticPopup(txt3.getText().toString());
                break;
            case R.id.txt_m_p_1:
                openHitAnalyticPopup(txtp1.getText().toString());
                break;
            case R.id.txt_m_p_2:
                openHitAnalyticPopup(txtp2.getText().toString());
                break;
            case R.id.txt_m_p_3:
                openHitAnalyticPopup(txtp3.getText().toString());
                break;
            case R.id.txt_m_p_4:
                openHitAnalyticPopup(txtp4.getText().toString());
                break;
            case R.id.txt_m_p_5:
                openHitAnalyticPopup(txtp5.getText().toString());
                break;
            case R.id.txt_m_p_6:
                openHitAnalyticPopup(txtp6.getText().toString());
                break;
            case R.id.txt_m_p_7:
                openHitAnalyticPopup(txtp7.getText().toString());
                break;
            case R.id.txt_m_p_8:
                openHitAnalyticPopup(txtp8.getText().toString());
                break;
            case R.id.txt_m_p_9:
                openHitAnalyticPopup(txtp9.getText().toString());
                break;
            case R.id.txt_m_p_10:
                openHitAnalyticPopup(txtp10.getText().toString());
                break;
            case R.id.txt_m_p_11:
                openHitAnalyticPopup(txtp11.getText().toString());
                break;
            case R.id.txt_m_p_12:
                openHitAnalyticPopup(txtp12.getText().toString());
                break;
            case R.id.txt_m_p_13:
                openHitAnalyticPopup(txtp13.getText().toString());
                break;
            case R.id.txt_m_c_1:
                openHitAnalyticPopup(txtc1.getText().toString());
                break;
            case R.id.txt_m_c_2:
                openHitAnalyticPopup(txtc2.getText().toString());
                break;
            case R.id.txt_m_c_3:
                openHitAnalyticPopup(txtc3.getText().toString());
                break;
            case R.id.txt_m_c_4:
                openHitAnalyticPopup(txtc4.getText().toString());
                break;
            case R.id.txt_m_c_5:
                openHitAnalyticPopup(txtc5.getText().toString());
                break;
            case R.id.txt_m_c_6:
                openHitAnalyticPopup(txtc6.getText().toString());
                break;
            case R.id.txt_m_c_7:
                openHitAnalyticPopup(txtc7.getText().toString());
                break;
            case R.id.txt_m_c_8:
                openHitAnalyticPopup(txtc8.getText().toString());
                break;
            case R.id.txt_m_c_9:
                openHitAnalyticPopup(txtc9.getText().toString());
                break;
            case R.id.txt_m_c_10:
                openHitAnalyticPopup(txtc10.getText().toString());
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("lifeprogress", "On Pause: Dragon");
        // Stops the shared timer whenever the page leaves the foreground, so no background
        // refreshes run while paused.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("lifeprogress", "On Resume: Dragon");
        // The timer is restarted only when the results tab and its Dragon page are both
        // selected. init() calls readyTimer() without this check.
        if (MainBottomNavActivity.selectedBottomTab == MainBottomNavActivity.TAB_RESULTS
                && SingleRFragment.selectedTab == SingleRFragment.PAGE_DRAGON) {
            readyTimer();
        }
    }

    //--------------------------------------------------------------------------------Overrides End

    public void onDatePickerClick() {
        // Does nothing until a date has been selected. The picker opens on that date;
        // Calendar.DATE is the same field as DAY_OF_MONTH.
        if (MainBottomNavActivity.mGSelectedDate != null) {
            // Calendar Setup
            Calendar c = Calendar.getInstance();
            c.setTime(MainBottomNavActivity.mGSelectedDate);
            // On the devices isBrokenSamsungDevice matches, the dialog is given a Holo light
            // dialog theme through a ContextThemeWrapper. All other devices use the activity as
            // the dialog's context.
            if (isBrokenSamsungDevice()) {
                mContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            } else {
                mContext = getActivity();
            }
            DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, date, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            datePickerDialog.show();
        }
    }

    /**
     * Resets per-view state, fixes the timer window, builds the date listener, then fires a first
     * request and arms the timer. The timer fields must be set before readyTimer, because it reads
     * startTimer* when scheduling.
     */
    public void init() {
        activity = getActivity();
        context = getActivity().getApplicationContext();
        // Clearing the snapshots makes the first response after the view is created a baseline
        // only, so nothing flashes for values that were already there.
        previousArrayFirst.clear();
        previousArraySecond.clear();
        previousArrayThird.clear();
        previousArraySpecial.clear();
        previousArrayConso.clear();

        if (MainBottomNavActivity.isGSoundOn) {
            imgBtnSound.setImageResource(R.drawable.icon_sound);
        } else {
            imgBtnSound.setImageResource(R.drawable.icon_nosound);
        }

        // Window used by the timer: first run at 19:00:00 and runs up to 20:30:00. Both times are
        // read in the Asia/Kuala_Lumpur zone.
        startTimerHour = 19;
        startTimerMinute = 0;
        startTimerSecond = 0;

        endTimerHour = 20;
        endTimerMinute = 30;
        endTimerSecond = 0;

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (MainBottomNavActivity.nGSelectedDate != null) {
            txtDateSelected.setText(sdf.format(MainBottomNavActivity.nGSelectedDate));
        }
        // When a date is picked, both shared date fields are set to it and the snapshots are
        // cleared, so the old day's values are never compared with the new day's.
        date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                previousArrayFirst.clear();
                previousArraySecond.clear();
                previousArrayThird.clear();
                previousArraySpecial.clear();
                previousArrayConso.clear();

                Calendar myCalendar = Calendar.getInstance();
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                MainBottomNavActivity.mGSelectedDate = myCalendar.getTime();
                MainBottomNavActivity.nGSelectedDate = myCalendar.getTime();
                txtDateSelected.setText(sdf.format(MainBottomNavActivity.mGSelectedDate));

                Log.d("lifeprogress", "Change date Api Call");
                // Blinking is off for this call, so setDataToView neither flashes nor stores a
                // snapshot. The next blink-enabled refresh then finds empty snapshots and only
                // records a baseline.
                callApi(false);
            }
        };
        Log.d("lifeprogress", "Dragon Startup Api Call");
        callApi(true);
        readyTimer();
    }

    /**
     * Only a non-empty value that is neither placeholder and has exactly 4 characters opens
     * HitAnalyticPopup, passed as the "nNumber" extra. For example "1234" opens it, while "12" or
     * "...." is ignored.
     */
    private void openHitAnalyticPopup(String nNumber) {
        Log.d("kaka", nNumber);
        if (nNumber.isEmpty() == false) {
            if (nNumber.equals("....") == false && nNumber.equals("####") == false) {
                if (nNumber.length() == 4) {
                    Intent intent = new Intent(context, HitAnalyticPopup.class);
                    intent.putExtra("nNumber", nNumber);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Plays the default notification sound once per call, and only while the shared sound flag is
     * on. Any failure getting or playing the ringtone is logged and swallowed.
     */
    private void playSound() {
        if (MainBottomNavActivity.isGSoundOn) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the Timer's background thread. After the end time it stops the timer; otherwise it
     * requests a blink-enabled refresh and pulses the auto-update banner. View changes are posted
     * to the UI thread.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            //where to end
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // The hour, minute and second set below are read in the Asia/Kuala_Lumpur zone. So
            // endTime is 20:30:00 that zone's time, on the date the calendar holds.
            end.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
            end.set(Calendar.HOUR_OF_DAY, endTimerHour);
            end.set(Calendar.MINUTE, endTimerMinute);
            end.set(Calendar.SECOND, endTimerSecond);
            Date endTime = end.getTime();
            Date now = new Date();

            if (now.after(endTime)) {
                // stopTimer cancels the Timer from inside its own task. That ends later runs
                // without interrupting this one.
                stopTimer();
            } else {
                callApi(true); //Counter still running

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutAutoUpdate.setVisibility(View.VISIBLE);
                        // Called on every tick, so the pulse restarts every 10 seconds;
                        // animateBgColor cancels the previous one first.
                        animateBgColor(layoutAutoUpdate);
                    }
                });
                Log.d("lifeprogress", "Dragon Running...");
            }
        }
    }

    /**
     * Synchronized with stopTimer, so the null check and the assignment of the shared timer cannot
     * interleave with a cancel. If a timer already exists, this call does nothing.
     */
    public synchronized void readyTimer() {
        Log.d("lifeprogress", "On Ready Timer: Dragon");
        if (timerStart == null) {
            Log.d("lifeprogress", "On Ready Timer: Dragon Timer Ready");

            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            start.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
            start.set(Calendar.HOUR_OF_DAY, startTimerHour);
            start.set(Calendar.MINUTE, startTimerMinute);
            start.set(Calendar.SECOND, startTimerSecond);
            Date startTime = start.getTime();
            Log.d("lifeprogress", "Dragon Timer Ready, Start Time: " + startTime);

            timerStart = new Timer();
            // Repeats every 10,000 ms with fixed delay. A start time already past, such as 19:00
            // when it is 19:05, makes the first run happen at once. If it is 18:00, the first run
            // waits until 19:00.
            timerStart.schedule(new MyTimerTask(), startTime, 1000 * 10);
        }
    }

    /**
     * Cancels and discards the shared timer so readyTimer() can create a fresh one. It can be
     * called from the timer thread, so hiding the banner is posted to the UI thread, and it is
     * synchronized with readyTimer().
     */
    public synchronized void stopTimer() {
        Log.d("lifeprogress", "On Stop Timer Dragon");
        if (timerStart != null) {
            Log.d("lifeprogress", "On Stop Timer: Dragon Timer Stop\n");
            timerStart.cancel();
            timerStart.purge();
            timerStart = null;

            // The banner is hidden only while this page is the one shown and the fragment has an
            // activity. The hide is posted to the UI thread because this can run on the timer
            // thread.
            if (MainBottomNavActivity.selectedBottomTab == MainBottomNavActivity.TAB_RESULTS
                    && SingleRFragment.selectedTab == SingleRFragment.PAGE_DRAGON
                    && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (layoutAutoUpdate != null) {
                            layoutAutoUpdate.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the signed request and sends it asynchronously. A 200 response goes to getDragon,
     * carrying isAllowBlink so the caller decides whether changes flash. Other status codes and
     * failures are only logged.
     */
    public void callApi(final Boolean isAllowBlink) {
        String dateSelected = "";
        String digitType = "";
        String md5endValue = "";
        String unixTime = "";

        SimpleDateFormat sdf_show = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat set_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            // Sent as yyyy-MM-dd, or as an empty string when no date has been selected yet.
            dateSelected = MainBottomNavActivity.nGSelectedDate == null ? "" : set_format.format(MainBottomNavActivity.nGSelectedDate);
            digitType = "H";
            unixTime = Utility.getUnixTime2();
            Log.d("TAGISHERE", "Ori+15: " + unixTime);
            // The signature is the MD5 of the key joined to unixTime with a dot. Both are sent, so
            // each request carries the time it was signed with.
            String lastEnd = Utility.getSecretKeyLiveResult() + "." + unixTime;
            md5endValue = MD5EncodeHelper.MD5(lastEnd);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retrofit runs enqueue callbacks on Android's main thread by default, which is why
        // onResponse can update views directly.
        liveResultService = ServiceGeneratorLiveResult.getLiveResultService(LiveResultService.class);

        Call<ResponseBody> call = liveResultService.onSearchLiveResult(dateSelected, digitType, md5endValue, unixTime);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int statusCode = response.code();

                if (statusCode == 200) {
                    try {
                        // The body is read into a String here; an IOException while reading is
                        // logged and the response is dropped.
                        String responseBody = response.body().string();
                        Log.d("TAGISHERE", "Response Body: " + responseBody);
                        getDragon(responseBody, isAllowBlink);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("TAGISHERE", "Error: " + statusCode);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("TAGISHERE", "Error: " + t);
            }
        });
    }

    /**
     * Parses the body with Dragon and swaps each missing section for placeholder cells. That keeps
     * the placeholder counts at 1, 1, 1, 13 and 10, so stale values are overwritten and "...." is
     * shown.
     */
    private void getDragon(String responseBody, Boolean isAllowBlink) {

        Dragon dragon = new Dragon(responseBody);

        String[] list_1_default = {"...."};
        String[] list_2_default = {"...."};
        String[] list_3_default = {"...."};
        String[] list_p_default = {"....", "....", "....", "....", "....", "....", "....", "....", "....", "....", "....", "....", "...."};
        String[] list_c_default = {"....", "....", "....", "....", "....", "....", "....", "....", "....", "...."};

        String[] list_1 = dragon.get_1() == null ? list_1_default : dragon.get_1();
        String[] list_2 = dragon.get_2() == null ? list_2_default : dragon.get_2();
        String[] list_3 = dragon.get_3() == null ? list_3_default : dragon.get_3();
        String[] list_p = dragon.get_P() == null ? list_p_default : dragon.get_P();
        String[] list_c = dragon.getC() == null ? list_c_default : dragon.getC();
        // An empty draw date is ignored in setDataToView, which leaves the date label showing the
        // selected date.
        String result_date = dragon.getDrawDate() == null ? "" : dragon.getDrawDate();

        setDataToView(list_1, list_2, list_3, list_p, list_c, result_date, isAllowBlink);
    }

    /**
     * Handles the five sections the same way. It writes each value into the view whose resource
     * name is built from the section prefix and the 1-based position, and records the values in a
     * fresh list. With blinking allowed, it then flashes and chimes for each changed entry and
     * replaces the snapshot.
     */
    private void setDataToView(String[] list_1, String[] list_2, String[] list_3,
                               String[] list_p, String[] list_c, String result_date, Boolean isAllowBlink) {
        TextView textFirstView;
        TextView textSecondView;
        TextView textThirdView;
        TextView textSpecialView;
        RelativeLayout layoutFirstView;
        RelativeLayout layoutSecondView;
        RelativeLayout layoutThirdView;
        RelativeLayout layoutSpecialView;
        TextView textConsoView;
        RelativeLayout layoutConsoView;

        ArrayList<PreviousArray> currentArrayFirst = new ArrayList<>();
        ArrayList<PreviousArray> differences_first = new ArrayList<>();
        ArrayList<PreviousArray> currentArraySecond = new ArrayList<>();
        ArrayList<PreviousArray> differences_second = new ArrayList<>();
        ArrayList<PreviousArray> currentArrayThird = new ArrayList<>();
        ArrayList<PreviousArray> differences_third = new ArrayList<>();
        ArrayList<PreviousArray> currentArraySpecial = new ArrayList<>();
        ArrayList<PreviousArray> differences_special = new ArrayList<>();
        ArrayList<PreviousArray> currentArrayConso = new ArrayList<>();
        ArrayList<PreviousArray> differences_conso = new ArrayList<>();

        if (result_date != null && result_date.isEmpty() == false) {
            txtDateSelected.setText(result_date);
        }

        int s1 = list_1.length;
        for (int x_s1 = 1; x_s1 <= s1; x_s1++) {
            // Views are looked up through the activity, not the fragment's own view, by resource
            // name. When a name has no matching id, getIdentifier returns 0 and the view is null,
            // so that value is skipped.
            int textFirstViewId = activity.getResources().getIdentifier("txt_M_1", "id", activity.getPackageName());

            textFirstView = activity.findViewById(textFirstViewId);
            if (textFirstView != null) {
                textFirstView.setText(list_1[x_s1 - 1]);
            }
            // Two identical lists are built: one becomes the new snapshot, the other is cut down
            // to the changes by removeAll.
            currentArrayFirst.add(new PreviousArray(x_s1 - 1, list_1[x_s1 - 1]));
            differences_first.add(new PreviousArray(x_s1 - 1, list_1[x_s1 - 1]));
        }
        if (isAllowBlink) {
            if (previousArrayFirst.isEmpty() == false) {
                // removeAll drops every entry that equals some snapshot entry under
                // PreviousArray.equals, so what counts as a change is decided there.
                differences_first.removeAll(previousArrayFirst);

                // Each section has a single cell, so each remaining entry flashes the same
                // view_M_1 and plays the sound again.
                for (PreviousArray changed : differences_first) {
                    int layoutFirstViewId = activity.getResources().getIdentifier("view_M_1", "id", activity.getPackageName());

                    layoutFirstView = activity.findViewById(layoutFirstViewId);
                    if (layoutFirstView != null) {
                        animateBgColor2(layoutFirstView);
                        playSound();
                    }
                }
                Log.d("TAGISTHERE", "Differences: " + differences_first);

                // The snapshot is replaced only when blinking is allowed. A refresh with blinking
                // off leaves the old snapshot as the baseline for the next comparison.
                previousArrayFirst = currentArrayFirst;
            } else {
                Log.d("TAGISTHERE", "First save to previous array...");
                previousArrayFirst = currentArrayFirst;
            }
        }

        int s2 = list_2.length;
        for (int x_s2 = 1; x_s2 <= s2; x_s2++) {
            int textSecondViewId = activity.getResources().getIdentifier("txt_M_2", "id", activity.getPackageName());

            textSecondView = activity.findViewById(textSecondViewId);
            if (textSecondView != null) {
                textSecondView.setText(list_2[x_s2 - 1]);
            }
            currentArraySecond.add(new PreviousArray(x_s2 - 1, list_2[x_s2 - 1]));
            differences_second.add(new PreviousArray(x_s2 - 1, list_2[x_s2 - 1]));
        }
        if (isAllowBlink) {
            if (previousArraySecond.isEmpty() == false) {
                differences_second.removeAll(previousArraySecond);

                for (PreviousArray changed : differences_second) {
                    int layoutSecondViewId = activity.getResources().getIdentifier("view_M_2", "id", activity.getPackageName());

                    layoutSecondView = activity.findViewById(layoutSecondViewId);
                    if (layoutSecondView != null) {
                        animateBgColor2(layoutSecondView);
                        playSound();
                    }
                }
                Log.d("TAGISTHERE", "Differences: " + differences_second);

                previousArraySecond = currentArraySecond;
            } else {
                Log.d("TAGISTHERE", "Second save to previous array...");
                previousArraySecond = currentArraySecond;
            }
        }

        int s3 = list_3.length;
        for (int x_s3 = 1; x_s3 <= s3; x_s3++) {
            int textThirdViewId = activity.getResources().getIdentifier("txt_M_3", "id", activity.getPackageName());

            textThirdView = activity.findViewById(textThirdViewId);
            if (textThirdView != null) {
                textThirdView.setText(list_3[x_s3 - 1]);
            }
            currentArrayThird.add(new PreviousArray(x_s3 - 1, list_3[x_s3 - 1]));
            differences_third.add(new PreviousArray(x_s3 - 1, list_3[x_s3 - 1]));
        }
        if (isAllowBlink) {
            if (previousArrayThird.isEmpty() == false) {
                differences_third.removeAll(previousArrayThird);

                for (PreviousArray changed : differences_third) {
                    int layoutThirdViewId = activity.getResources().getIdentifier("view_M_3", "id", activity.getPackageName());

                    layoutThirdView = activity.findViewById(layoutThirdViewId);
                    if (layoutThirdView != null) {
                        animateBgColor2(layoutThirdView);
                        playSound();
                    }
                }
                Log.d("TAGISTHERE", "Differences: " + differences_third);

                previousArrayThird = currentArrayThird;
            } else {
                Log.d("TAGISTHERE", "Third save to previous array...");
                previousArrayThird = currentArrayThird;
            }
        }

        int sp = list_p.length;

        for (int x_sp = 1; x_sp <= sp; x_sp++) {
            // Names are 1-based: value 0 goes to txt_m_p_1, value 12 to txt_m_p_13.
            String textSpecialViewName = "txt_m_p_" + x_sp;

            int textSpecialViewId = activity.getResources().getIdentifier(textSpecialViewName, "id", activity.getPackageName());

            textSpecialView = activity.findViewById(textSpecialViewId);
            if (textSpecialView != null) {
                textSpecialView.setText(list_p[x_sp - 1]);
            }
            currentArraySpecial.add(new PreviousArray(x_sp - 1, list_p[x_sp - 1]));
            differences_special.add(new PreviousArray(x_sp - 1, list_p[x_sp - 1]));
        }
        if (isAllowBlink) {
            if (previousArraySpecial.isEmpty() == false) {
                differences_special.removeAll(previousArraySpecial);

                for (PreviousArray changed : differences_special) {
                    // myid is the 0-based index, so +1 maps it back to the 1-based name. A change
                    // at index 1, such as "...." becoming a new value, flashes view_m_p_2.
                    String layoutSpecialViewName = "view_m_p_" + (changed.myid + 1);
                    int layoutSpecialViewId = activity.getResources().getIdentifier(layoutSpecialViewName, "id", activity.getPackageName());

                    layoutSpecialView = activity.findViewById(layoutSpecialViewId);
                    Log.d("TAGISFF", "ID: " + changed.myid);
                    if (layoutSpecialView != null) {
                        animateBgColor2(layoutSpecialView);
                        playSound();
                    }
                }
                Log.d("TAGISTHERE", "Differences: " + differences_special);

                previousArraySpecial = currentArraySpecial;
            } else {
                Log.d("TAGISTHERE", "Special save to previous array...");
                previousArraySpecial = currentArraySpecial;
            }
        }

        int sc = list_c.length;
        for (int x_sc = 1; x_sc <= sc; x_sc++) {
            String textConsoViewName = "txt_m_c_" + x_sc;

            int textConsoViewId = activity.getResources().getIdentifier(textConsoViewName, "id", activity.getPackageName());

            textConsoView = activity.findViewById(textConsoViewId);
            if (textConsoView != null) {
                textConsoView.setText(list_c[x_sc - 1]);
            }
            currentArrayConso.add(new PreviousArray(x_sc - 1, list_c[x_sc - 1]));
            differences_conso.add(new PreviousArray(x_sc - 1, list_c[x_sc - 1]));
        }
        if (isAllowBlink) {
            if (previousArrayConso.isEmpty() == false) {
                differences_conso.removeAll(previousArrayConso);

                for (PreviousArray changed : differences_conso) {
                    // Same 0-based to 1-based mapping as the special section: index 9 flashes
                    // view_m_c_10.
                    String layoutConsoViewName = "view_m_c_" + (changed.myid + 1);
                    int layoutConsoViewId = activity.getResources().getIdentifier(layoutConsoViewName, "id", activity.getPackageName());

                    layoutConsoView = activity.findViewById(layoutConsoViewId);
                    Log.d("TAGISFF", "ID: " + changed.myid);
                    if (layoutConsoView != null) {
                        animateBgColor2(layoutConsoView);
                        playSound();
                    }
                }
                Log.d("TAGISTHERE", "Differences: " + differences_conso);

                previousArrayConso = currentArrayConso;
            } else {
                Log.d("TAGISTHERE", "Consolation save to previous array...");
                previousArrayConso = currentArrayConso;
            }
        }
    }

    /**
     * True only when Build.MANUFACTURER equals the tested maker string, ignoring case, and the SDK
     * level is in the LOLLIPOP to LOLLIPOP_MR1 range.
     */
    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Both bounds are inclusive: with min 21 and max 22, API 21 and 22 return true and API 23
     * returns false.
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    /**
     * Pulses the auto-update banner between two colours with no repeat limit, 2 seconds per cycle.
     * ArgbEvaluator blends each colour channel separately instead of interpolating the raw int.
     * Each call cancels the previous pulse, so only one runs.
     */
    private void animateBgColor(RelativeLayout relativeLayout) {
        if (autoUpdateAnimation != null) {
            autoUpdateAnimation.cancel();
        }
        int colorFrom = ContextCompat.getColor(activity, R.color.colorBgAutoUpdate);
        int colorTo = ContextCompat.getColor(activity, R.color.colorBgAutoUpdate2);
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(colorFrom, colorTo);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                relativeLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.setDuration(2000);
        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.start();
        autoUpdateAnimation = colorAnimation;
    }

    /**
     * Flashes a changed cell from the new-result colour to white over 2 seconds. A repeat count of
     * 5 gives 6 passes, about 12 seconds. Each pass restarts from the new-result colour, and the
     * cell ends white.
     */
    private void animateBgColor2(RelativeLayout relativeLayout) {
        int colorFrom = ContextCompat.getColor(activity, R.color.colorBgNewResult);
        int colorTo = ContextCompat.getColor(activity, R.color.colorWhite);
        ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(colorFrom, colorTo);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                relativeLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        colorAnimation.setDuration(2000);
        // The animator is not stored. A cell that changes again within 12 seconds gets a second
        // animator, and both drive its background at once.
        colorAnimation.setRepeatCount(5);
        colorAnimation.start();
    }
}
