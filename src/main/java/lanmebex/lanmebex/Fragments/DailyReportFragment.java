/*
 * Lets the user choose a daily-report search mode from a spinner, pick dates in date dialogs, and
 * fill in the field that the mode needs, then sends one request through ReprintService. When the
 * server answers 200, the raw body and a mode number go to DailyReportActivity. init looks up
 * every view through the host activity and builds three date listeners. It calls updateLabelToday
 * first, so the shared calendars, the Date fields and the validity flags all start at today,
 * valid, before any listener compares them. Clicks and spinner changes then update that shared
 * state. onSearchDate reads the state to build the query string and to sign the request.
 */
package lanmebex.lanmebex.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import lanmebex.lanmebex.FragmentsActivity.DailyReportActivity;
import lanmebex.lanmebex.R;
import lanmebex.lanmebex.Services.ReprintService;
import lanmebex.lanmebex.Theme.FontSizeFragment;
import lanmebex.lanmebex.Utils.MD5EncodeHelper;
import lanmebex.lanmebex.Utils.ServiceGenerator;
import lanmebex.lanmebex.Utils.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single onClick serves all four buttons by switching on the view id. The spinner and the date
 * dialogs use separate listener objects that write to the same fields.
 */
public class DailyReportFragment extends FontSizeFragment implements View.OnClickListener {

    /**
     * Holds one of "nearest", "date", "id", "bid", "number" or "phone", as set by the spinner
     * listener. onSearchDate compares against these exact strings. The empty value that init sets
     * matches none of them, so in that case ids stays empty.
     */
    private String selectedChoice;
    Button btnReprint, btnFrom, btnTo, btnSelectDate;
    TextView txtFrom, txtTo, txtSelectedDate;
    EditText edId1, edId2, edbid, ednumber, edphone;
    Spinner spnChoice;
    LinearLayout llid, llbid, llnumber, llphone;
    Context context, contextSamsung;
    Activity activity;
    /**
     * Calendars for the From date, the To date and the single date. Each picker reopens on the
     * year, month and day of its own calendar.
     */
    Calendar myCalendar1, myCalendar2, myCalendar3;
    /**
     * Midnight Date values taken from the three calendars. The date listeners compare 1 and 2 to
     * check the range. The To picker also uses 1 as its minimum date.
     */
    Date dateSpecified1, dateSpecified2, dateSpecified3;
    /**
     * The Set flags make a search fail with the "date empty" toast. The Proper flags make it fail
     * with the "date wrong" toast. Only the From and To listeners ever clear a Proper flag, and
     * they do it when the range is reversed.
     */
    private boolean mIsDateSet1, mIsDateSet2, mIsDateSet3, mIsDateProper1, mIsDateProper2;
    /**
     * The three dates in the format sent to the server: ddMMyyyy or yyyyMMdd depending on
     * Utility.getFormat, or dd.MM.yyyy for any other value. onSearchDate puts these strings into
     * ids.
     */
    private String mDateBoFormat1, mDateBoFormat2, mDateBoFormat3;
    ProgressBar progressBar;
    ReprintService reprintService;
    /**
     * Mode number from 1 to 6 (nearest, date, id, bid, number, phone). It is sent to
     * DailyReportActivity as "response_body_int".
     */
    private int passSelected;
    RelativeLayout rlDate, rlSecond, rlThird2;
    /**
     * Created once in init and never set to a new instant. It therefore holds the init-time day,
     * which the From listener cuts down to midnight to use as "today".
     */
    Calendar newCalenderToday;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment. It is not attached here: the fragment manager adds
        // it to the container.
        return inflater.inflate(R.layout.fragment_daily_report, container, false);
    }

    /**
     * init must run here and not in onCreateView, because it finds every view through the activity
     * and then writes to those views straight away.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Titles the host activity with the daily report name while this fragment is shown.
        getActivity().setTitle(R.string.navigation_item_daily_report);
        init();
    }

    /**
     * Order matters here. The calendars and the text views must exist before updateLabelToday
     * writes to them. That call also gives dateSpecified1 and dateSpecified2 values, which the
     * listeners below compare with after() and before().
     */
    private void init() {
        activity = getActivity();
        // The application context is used for toasts, colors and the input method service. The
        // activity itself is kept for the dialogs, which need a themed window context.
        context = getActivity().getApplicationContext();
        // Starts as the activity. Each picker opened on a device that isBrokenSamsungDevice
        // matches replaces it with a Holo-themed wrapper.
        contextSamsung = getActivity();

        mIsDateSet1 = false;
        mIsDateSet2 = false;
        mIsDateSet3 = false;
        mIsDateProper1 = false;
        mIsDateProper2 = false;

        selectedChoice = "";

        spnChoice = activity.findViewById(R.id.spinner_choice);
        spnChoice.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        btnReprint = activity.findViewById(R.id.btnreprint);
        edId1 = activity.findViewById(R.id.ed_id_1);
        edId2 = activity.findViewById(R.id.ed_id_2);
        edbid = activity.findViewById(R.id.txt_selected_bid);
        ednumber = activity.findViewById(R.id.txt_selected_number);
        edphone = activity.findViewById(R.id.txt_selected_phone);

        myCalendar1 = Calendar.getInstance();
        myCalendar2 = Calendar.getInstance();
        myCalendar3 = Calendar.getInstance();
        newCalenderToday = Calendar.getInstance();

        btnFrom = activity.findViewById(R.id.btn_date_picker_from);
        btnTo = activity.findViewById(R.id.btn_date_picker_to);
        btnSelectDate = activity.findViewById(R.id.btn_date_picker);

        txtFrom = activity.findViewById(R.id.txt_selected_date_from);
        txtTo = activity.findViewById(R.id.txt_selected_date_to);
        txtSelectedDate = activity.findViewById(R.id.txt_selected_date);

        llid = activity.findViewById(R.id.llId);
        llbid = activity.findViewById(R.id.llBid);
        llnumber = activity.findViewById(R.id.llNumber);
        llphone = activity.findViewById(R.id.llPhone);
        rlDate = activity.findViewById(R.id.rlThirdSection);
        rlSecond = activity.findViewById(R.id.rlSecondSection);
        rlThird2 = activity.findViewById(R.id.rlThirdSection2);
        progressBar = activity.findViewById(R.id.progressBarMain);

        // Sets From, To and the single date to today, all set and all proper, so a search can run
        // before any date is picked.
        updateLabelToday();

        // Listener for the From date. It stores the pick, colors the From label, and may mark an
        // earlier bad To value as good again.
        date1 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {

                // Cuts "today" down to midnight so that it compares equal to a date picked for the
                // same day. Without this, a To date of today would test as before today.
                newCalenderToday.set(Calendar.HOUR_OF_DAY, 0);
                newCalenderToday.set(Calendar.MINUTE, 0);
                newCalenderToday.set(Calendar.SECOND, 0);
                newCalenderToday.set(Calendar.MILLISECOND, 0);

                Date today = newCalenderToday.getTime();

                // The time fields are cleared as well as the year, month and day being set, so
                // dateSpecified1 is midnight and comparable with the other midnight dates.
                myCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                myCalendar1.set(Calendar.MINUTE, 0);
                myCalendar1.set(Calendar.SECOND, 0);
                myCalendar1.set(Calendar.MILLISECOND, 0);

                myCalendar1.set(Calendar.YEAR, year);
                myCalendar1.set(Calendar.MONTH, month);
                myCalendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateSpecified1 = myCalendar1.getTime();

                // A From date later than To is still shown and counted as set, but in red and not
                // proper. onSearchDate then refuses to search until the range is fixed.
                if (dateSpecified1.after(dateSpecified2)) {
                    updateLabel1();

                    txtFrom.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                    Toast.makeText(context, getString(R.string.toast_date_wrong), Toast.LENGTH_SHORT).show();

                    mIsDateSet1 = true;
                    mIsDateProper1 = false;

                } else {

                    updateLabel1();

                    txtFrom.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    mIsDateSet1 = true;
                    mIsDateProper1 = true;
                }

                // Makes an earlier bad To value good again. This happens once the new From is on
                // or before To and To is on or before today. Example: From and To are both today,
                // To is flagged red, then From is moved back a day, and To turns accent again.
                if ((!mIsDateProper2) &&
                        (dateSpecified1.before(dateSpecified2) || dateSpecified1.equals(dateSpecified2)) &&
                        (dateSpecified2.before(today) || dateSpecified2.equals(today))) {

                    txtTo.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    mIsDateSet2 = true;
                    mIsDateProper2 = true;
                }
            }
        };

        // Listener for the To date. It mirrors the From listener, with the comparison turned
        // around.
        date2 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {

                myCalendar2.set(Calendar.HOUR_OF_DAY, 0);
                myCalendar2.set(Calendar.MINUTE, 0);
                myCalendar2.set(Calendar.SECOND, 0);
                myCalendar2.set(Calendar.MILLISECOND, 0);

                myCalendar2.set(Calendar.YEAR, year);
                myCalendar2.set(Calendar.MONTH, month);
                myCalendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateSpecified2 = myCalendar2.getTime();

                // A To date before From is shown in red and marked not proper. It stays that way
                // until either date is changed.
                if (dateSpecified2.before(dateSpecified1)) {
                    updateLabel2();

                    txtTo.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                    Toast.makeText(context, getString(R.string.toast_date_wrong), Toast.LENGTH_SHORT).show();

                    mIsDateSet2 = true;
                    mIsDateProper2 = false;

                } else {
                    updateLabel2();

                    txtTo.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    mIsDateSet2 = true;
                    mIsDateProper2 = true;
                }

                // Makes a red From value good again once To is on or after it. Unlike the From
                // listener, this check does not compare against today.
                if ((!mIsDateProper1) && (dateSpecified2.after(dateSpecified1) ||
                        dateSpecified2.equals(dateSpecified1))) {

                    txtFrom.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    mIsDateSet1 = true;
                    mIsDateProper1 = true;
                }

            }
        };

        // Listener for the single date used by the id, number and phone modes. There is no range
        // to check, so any pick is accepted and shown in accent color.
        date3 = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {

                myCalendar3.set(Calendar.HOUR_OF_DAY, 0);
                myCalendar3.set(Calendar.MINUTE, 0);
                myCalendar3.set(Calendar.SECOND, 0);
                myCalendar3.set(Calendar.MILLISECOND, 0);

                myCalendar3.set(Calendar.YEAR, year);
                myCalendar3.set(Calendar.MONTH, month);
                myCalendar3.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateSpecified3 = myCalendar3.getTime();

                updateLabel3();

                txtSelectedDate.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                mIsDateSet3 = true;

            }
        };

        btnReprint.setOnClickListener(this);
        btnFrom.setOnClickListener(this);
        btnTo.setOnClickListener(this);
        btnSelectDate.setOnClickListener(this);

        // Hides the keyboard when the spinner is touched. Returning false leaves the touch for the
        // spinner, so it still opens.
        spnChoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                return false;
            }
        });

    }


    /**
     * Maps a spinner position to a mode. Positions 0 to 5 are nearest, date, id, bid, number and
     * phone, so the spinner's entries must stay in that order. rlDate, which holds From and To, is
     * shown only for date mode. rlSecond is shown for the four field modes. rlThird2 is shown for
     * id, number and phone, the modes whose query includes mDateBoFormat3.
     */
    class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {

            switch (pos) {
                case 0:
                    selectedChoice = "nearest";

                    // Nearest mode needs no input, so every optional section is hidden.
                    rlSecond.setVisibility(View.GONE);
                    rlDate.setVisibility(View.GONE);

                    llid.setVisibility(View.GONE);
                    llbid.setVisibility(View.GONE);
                    llnumber.setVisibility(View.GONE);
                    llphone.setVisibility(View.GONE);

                    rlThird2.setVisibility(View.GONE);

                    break;
                case 1:
                    selectedChoice = "date";

                    rlSecond.setVisibility(View.GONE);
                    rlDate.setVisibility(View.VISIBLE);

                    llid.setVisibility(View.GONE);
                    llbid.setVisibility(View.GONE);
                    llnumber.setVisibility(View.GONE);
                    llphone.setVisibility(View.GONE);

                    rlThird2.setVisibility(View.GONE);

                    break;
                case 2:
                    selectedChoice = "id";

                    rlSecond.setVisibility(View.VISIBLE);
                    rlDate.setVisibility(View.GONE);

                    // Moves focus to the first id field so the user can type at once. The second
                    // id field is optional.
                    edId1.requestFocus();
                    llid.setVisibility(View.VISIBLE);

                    rlThird2.setVisibility(View.VISIBLE);

                    llbid.setVisibility(View.GONE);
                    llnumber.setVisibility(View.GONE);
                    llphone.setVisibility(View.GONE);

                    break;
                case 3:
                    selectedChoice = "bid";

                    rlSecond.setVisibility(View.VISIBLE);
                    rlDate.setVisibility(View.GONE);

                    llid.setVisibility(View.GONE);
                    llbid.setVisibility(View.VISIBLE);
                    llnumber.setVisibility(View.GONE);
                    llphone.setVisibility(View.GONE);

                    edbid.requestFocus();

                    // Bid mode hides rlThird2 because its query is the raw bid text with no date.
                    rlThird2.setVisibility(View.GONE);

                    break;
                case 4:
                    selectedChoice = "number";

                    rlSecond.setVisibility(View.VISIBLE);
                    rlDate.setVisibility(View.GONE);

                    llid.setVisibility(View.GONE);
                    llbid.setVisibility(View.GONE);
                    llnumber.setVisibility(View.VISIBLE);
                    llphone.setVisibility(View.GONE);

                    ednumber.requestFocus();

                    rlThird2.setVisibility(View.VISIBLE);

                    break;
                case 5:
                    selectedChoice = "phone";

                    rlSecond.setVisibility(View.VISIBLE);
                    rlDate.setVisibility(View.GONE);

                    llid.setVisibility(View.GONE);
                    llbid.setVisibility(View.GONE);
                    llnumber.setVisibility(View.GONE);
                    llphone.setVisibility(View.VISIBLE);

                    edphone.requestFocus();

                    rlThird2.setVisibility(View.VISIBLE);

                    break;
            }

        }

        /**
         * Nothing is reset here. The earlier mode and its visible sections stay as they were.
         */
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }


    /**
     * Hides the keyboard first, then checks connectivity. Only when online does it go on to
     * validation and the request.
     */
    private void onSearchClick() {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (!Utility.isOnline(activity)) {
            Toast.makeText(activity, getString(R.string.toast_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            onSearchDate();
        }
    }

    /**
     * Opens the From picker on the stored From date once one is set. Otherwise it opens on today,
     * with future days blocked.
     */
    private void onDatePickerFromClick() {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (mIsDateSet1) {

            // On devices that isBrokenSamsungDevice matches (Samsung on SDK 21 or 22), the dialog
            // is built with a Holo light dialog theme instead of the activity's theme.
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                new DatePickerDialog(contextSamsung, date1, myCalendar1.get(Calendar.YEAR),
                        myCalendar1.get(Calendar.MONTH), myCalendar1.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                new DatePickerDialog(activity, date1, myCalendar1.get(Calendar.YEAR),
                        myCalendar1.get(Calendar.MONTH), myCalendar1.get(Calendar.DAY_OF_MONTH)).show();
            }

        } else {
            final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        contextSamsung, date1,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // Sets the maximum to the current instant, so no day after today can be picked.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        activity, date1,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        }
    }

    /**
     * Opens the To picker. When To is already set, the minimum date is the From date, so the
     * dialog itself does not offer a day before From.
     */
    private void onDatePickerToClick() {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (mIsDateSet2) {

            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        contextSamsung, date2,
                        myCalendar2.get(Calendar.YEAR), myCalendar2.get(Calendar.MONTH),
                        myCalendar2.get(Calendar.DAY_OF_MONTH));
                // dateSpecified1 is midnight of the From day, so the From day itself can still be
                // picked.
                datePickerDialog.getDatePicker().setMinDate(dateSpecified1.getTime());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        activity, date2,
                        myCalendar2.get(Calendar.YEAR), myCalendar2.get(Calendar.MONTH),
                        myCalendar2.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(dateSpecified1.getTime());
                datePickerDialog.show();
            }

        } else {
            final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        contextSamsung, date2,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                // In this branch the limit is the current instant as the maximum, not From as the
                // minimum.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        activity, date2,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        }
    }

    /**
     * Opens the single-date picker, on the stored date once one is set and on today otherwise. No
     * minimum or maximum is set when a stored date exists.
     */
    private void onDatePickerClick() {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (mIsDateSet3) {

            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                new DatePickerDialog(contextSamsung, date3, myCalendar3.get(Calendar.YEAR),
                        myCalendar3.get(Calendar.MONTH), myCalendar3.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                new DatePickerDialog(activity, date3, myCalendar3.get(Calendar.YEAR),
                        myCalendar3.get(Calendar.MONTH), myCalendar3.get(Calendar.DAY_OF_MONTH)).show();
            }

        } else {

            final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                new DatePickerDialog(contextSamsung, date2, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                new DatePickerDialog(activity, date2, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }

        }
    }

    /**
     * All three are assigned in init. The picker methods pass them to DatePickerDialog, so init
     * must have run before any picker opens.
     */
    DatePickerDialog.OnDateSetListener date1, date2, date3;

    /**
     * Writes the From date twice: shown as dd.MM.yyyy in txtFrom, and stored in mDateBoFormat1 in
     * the server format. Format values 1 and 3 give ddMMyyyy and 2 and 4 give yyyyMMdd. Any other
     * value keeps the dotted pattern.
     */
    private void updateLabel1() {

        String myFormat = "dd.MM.yyyy";
        // Locale.US keeps the formatted digits ASCII whatever the device locale, so the server
        // string does not change with the language setting.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtFrom.setText(sdf.format(myCalendar1.getTime()));

        // There is no default case. An unknown format value leaves myFormat as the dotted display
        // pattern.
        switch (Utility.getFormat(context)) {
            case 1:
                myFormat = "ddMMyyyy";
                break;
            case 2:
                myFormat = "yyyyMMdd";
                break;
            case 3:
                myFormat = "ddMMyyyy";
                break;
            case 4:
                myFormat = "yyyyMMdd";
                break;
        }

        SimpleDateFormat sdfBoFormat = new SimpleDateFormat(myFormat, Locale.US);

        mDateBoFormat1 = sdfBoFormat.format(myCalendar1.getTime());
    }

    /**
     * Same two-format logic as updateLabel1, applied to the To calendar, txtTo and mDateBoFormat2.
     */
    private void updateLabel2() {

        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtTo.setText(sdf.format(myCalendar2.getTime()));

        switch (Utility.getFormat(context)) {
            case 1:
                myFormat = "ddMMyyyy";
                break;
            case 2:
                myFormat = "yyyyMMdd";
                break;
            case 3:
                myFormat = "ddMMyyyy";
                break;
            case 4:
                myFormat = "yyyyMMdd";
                break;
        }

        SimpleDateFormat sdfBoFormat = new SimpleDateFormat(myFormat, Locale.US);

        mDateBoFormat2 = sdfBoFormat.format(myCalendar2.getTime());
    }

    /**
     * Same two-format logic as updateLabel1, applied to the single-date calendar, txtSelectedDate
     * and mDateBoFormat3.
     */
    private void updateLabel3() {

        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtSelectedDate.setText(sdf.format(myCalendar3.getTime()));

        switch (Utility.getFormat(context)) {
            case 1:
                myFormat = "ddMMyyyy";
                break;
            case 2:
                myFormat = "yyyyMMdd";
                break;
            case 3:
                myFormat = "ddMMyyyy";
                break;
            case 4:
                myFormat = "yyyyMMdd";
                break;
        }

        SimpleDateFormat sdfBoFormat = new SimpleDateFormat(myFormat, Locale.US);

        mDateBoFormat3 = sdfBoFormat.format(myCalendar3.getTime());
    }

    /**
     * Gives all three dates the value of today at midnight. It is run once from init, before the
     * date listeners exist.
     */
    private void updateLabelToday() {

        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        // Only myCalendar1 is cut down to midnight. myCalendar2 and myCalendar3 keep the init time
        // of day, but the pickers read only their year, month and day, and every pick clears the
        // time anyway.
        myCalendar1.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar1.set(Calendar.MINUTE, 0);
        myCalendar1.set(Calendar.SECOND, 0);
        myCalendar1.set(Calendar.MILLISECOND, 0);

        // Calendar.getTime returns a new Date each call, so the three fields are separate objects
        // holding the same instant.
        dateSpecified1 = myCalendar1.getTime();
        dateSpecified2 = myCalendar1.getTime();
        dateSpecified3 = myCalendar1.getTime();

        txtFrom.setText(sdf.format(myCalendar1.getTime()));
        txtFrom.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        txtTo.setText(sdf.format(myCalendar1.getTime()));
        txtTo.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        txtSelectedDate.setText(sdf.format(dateSpecified3));
        txtSelectedDate.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

        switch (Utility.getFormat(context)) {
            case 1:
                myFormat = "ddMMyyyy";
                break;
            case 2:
                myFormat = "yyyyMMdd";
                break;
            case 3:
                myFormat = "ddMMyyyy";
                break;
            case 4:
                myFormat = "yyyyMMdd";
                break;
        }

        SimpleDateFormat sdfBoFormat = new SimpleDateFormat(myFormat, Locale.US);

        mDateBoFormat1 = sdfBoFormat.format(myCalendar1.getTime());
        mDateBoFormat2 = sdfBoFormat.format(myCalendar1.getTime());
        mDateBoFormat3 = sdfBoFormat.format(dateSpecified3);

        // Marking all three dates set and proper means a search right after opening the screen
        // passes both checks in onSearchDate.
        mIsDateSet1 = true;
        mIsDateSet2 = true;
        mIsDateSet3 = true;
        mIsDateProper1 = true;
        mIsDateProper2 = true;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_date_picker_from:
                onDatePickerFromClick();
                break;
            case R.id.btn_date_picker_to:
                onDatePickerToClick();
                break;
            case R.id.btn_date_picker:
                onDatePickerClick();
                break;
            case R.id.btnreprint:
                onSearchClick();
                break;

        }

    }

    /**
     * Checks the dates, then signs and sends the request, building ids from the current mode. The
     * date checks run in every mode. A reversed From/To range therefore blocks an id or phone
     * search too, even though those queries do not use From or To.
     */
    private void onSearchDate() {

        if ((!mIsDateSet1) || (!mIsDateSet2) || (!mIsDateSet3)) {
            Toast.makeText(activity, getString(R.string.toast_date_empty), Toast.LENGTH_SHORT).show();
        } else {
            if ((!mIsDateProper1) || (!mIsDateProper2)) {
                Toast.makeText(context, getString(R.string.toast_date_wrong), Toast.LENGTH_SHORT).show();
            } else {

                // Shows the progress bar and disables the button while the request runs. Each
                // early return below, and both callbacks, put the button text and the progress bar
                // back.
                progressBar.setVisibility(View.VISIBLE);
                btnReprint.setEnabled(false);
                btnReprint.setText(getString(R.string.btn_login_wait));

                String baseUrl = "";
                String licTypeUserId = "";
                String pass = "";
                String reportType = "";
                String format = "";
                String versionName = "";
                String ids = "";
                String unixTime = "";

                try {
                    baseUrl = Utility.getBaseUrl(context);
                    format = String.valueOf(Utility.getFormat(context));
                    licTypeUserId = Utility.getUserID(context);
                    unixTime = Utility.getUnixTime();
                    // The password sent is md5(md5(stored password) + "." + unixTime + "." +
                    // secret key). The same unixTime also goes as its own parameter to
                    // onSearchReprint.
                    pass = MD5EncodeHelper.md5(MD5EncodeHelper.md5(Utility.getUserPassword(context)) + "." + unixTime + "." + Utility.getSecretKey());
                    versionName = Utility.getVersionName(context);
                    reportType = Utility.getTypeDailyReport();

                    // Nearest sends just "D". Date sends "D" + From + "*" + To in server format,
                    // so a ddMMyyyy range becomes "D" followed by eight digits, a star and eight
                    // more digits.
                    if (selectedChoice.equals("nearest")) {
                        passSelected = 1;
                        ids = "D";

                    } else if (selectedChoice.equals("date")) {
                        passSelected = 2;
                        ids = "D" + mDateBoFormat1 + "*" + mDateBoFormat2;

                    } else if (selectedChoice.equals("id")) {

                        String id1 = edId1.getText().toString();
                        String id2 = edId2.getText().toString();
                        // Both ids give "D" + date + "+," + id1 + "*" + id2. With id1 "12" and id2
                        // "15" that is "D" + mDateBoFormat3 + "+,12*15". Only id1 drops the "*"
                        // part. An empty id1 is rejected, even when id2 is filled in.
                        if (Utility.isEditTextFill(id1) && Utility.isEditTextFill(id2)) {

                            ids = "D" + mDateBoFormat3 + "+," + id1 + "*" + id2;
                            passSelected = 3;

                        } else if (Utility.isEditTextFill(id1) && !Utility.isEditTextFill(id2)) {

                            ids = "D" + mDateBoFormat3 + "+," + id1;
                            passSelected = 3;

                        } else {

                            progressBar.setVisibility(View.GONE);
                            btnReprint.setEnabled(true);
                            btnReprint.setText(getString(R.string.btn_search));
                            Toast.makeText(context, getString(R.string.toast_edittext_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else if (selectedChoice.equals("bid")) {

                        if (Utility.isEditTextFill(edbid.getText().toString())) {
                            // The bid text is sent as it is, with no "D" prefix and no date. The
                            // field is cleared right after it is read, so a second search needs
                            // the bid typed in again.
                            ids = edbid.getText().toString();
                            edbid.setText("");
                            passSelected = 4;

                        } else {

                            progressBar.setVisibility(View.GONE);
                            btnReprint.setEnabled(true);
                            btnReprint.setText(getString(R.string.btn_search));
                            Toast.makeText(context, getString(R.string.toast_edittext_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else if (selectedChoice.equals("number")) {

                        if (Utility.isEditTextFill(ednumber.getText().toString())) {
                            // Number mode sends "D" + single date + "+" + the typed number, with
                            // no comma, unlike id mode. The field is then cleared.
                            ids = "D" + mDateBoFormat3 + "+" + ednumber.getText().toString();
                            ednumber.setText("");
                            passSelected = 5;

                        } else {

                            progressBar.setVisibility(View.GONE);
                            btnReprint.setEnabled(true);
                            btnReprint.setText(getString(R.string.btn_search));
                            Toast.makeText(context, getString(R.string.toast_edittext_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else if (selectedChoice.equals("phone")) {

                        if (Utility.isEditTextFill(edphone.getText().toString())) {
                            // Phone mode builds the same shape as number mode from the phone
                            // field, then clears that field.
                            ids = "D" + mDateBoFormat3 + "+" + edphone.getText().toString();
                            edphone.setText("");
                            passSelected = 6;

                        } else {

                            progressBar.setVisibility(View.GONE);
                            btnReprint.setEnabled(true);
                            btnReprint.setText(getString(R.string.btn_search));
                            Toast.makeText(context, getString(R.string.toast_edittext_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ServiceGenerator.changeApiBaseUrl(baseUrl);
                reprintService = ServiceGenerator.getReprintService(ReprintService.class);
                // The arguments are passed by position, so this order (format, user id, pass,
                // report type, ids, version, unixTime) must match the parameter order declared in
                // ReprintService.onSearchReprint.
                Call<ResponseBody> call = reprintService.onSearchReprint(format, licTypeUserId, pass, reportType, ids, versionName, unixTime);

                // enqueue sends the request in the background and calls back later. By then the
                // fragment may be detached, and getString would throw, so both callbacks stop
                // first if isAdded is false.
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!isAdded()) {
                            return;
                        }

                        progressBar.setVisibility(View.GONE);
                        btnReprint.setEnabled(true);
                        btnReprint.setText(getString(R.string.btn_search));

                        // Only code 200 counts as success. Any other code, including other 2xx
                        // codes, is shown in a toast with the number appended.
                        if (response.code() == 200) {

                            try {

                                // Reads the whole body as one string. That can throw IOException,
                                // in which case no activity starts, though the button has already
                                // been put back.
                                String responseBody = response.body().string();

                                Bundle bundle = new Bundle();
                                bundle.putString("response_body", responseBody);
                                // passSelected is read when the response arrives. The search
                                // button stays disabled until then, so it still holds the mode of
                                // this request.
                                bundle.putInt("response_body_int", passSelected);

                                Intent intent = new Intent(activity, DailyReportActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(context, getString(R.string.toast_diff_respond_code) + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (!isAdded()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        btnReprint.setEnabled(true);
                        btnReprint.setText(getString(R.string.btn_search));
                        // Appends the throwable's string form to the failure toast, so the user
                        // sees the exception type and message.
                        Toast.makeText(context, getString(R.string.toast_fail_on_login_service) + t, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * True only when the manufacturer string equals "samsung" ignoring case and the SDK is 21 or
     * 22 (LOLLIPOP or LOLLIPOP_MR1). The picker methods then use a Holo light dialog theme.
     */
    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Both ends are included, so both min and max themselves return true.
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
}
