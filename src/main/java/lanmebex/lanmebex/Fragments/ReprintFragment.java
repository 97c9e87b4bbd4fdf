/*
 * Runs a reprint search screen: a spinner picks one of six search modes, and the chosen mode
 * decides which input rows and date pickers are shown. Three date pickers keep a "from", a "to"
 * and a single date. Each stores a calendar, a display label and a compact date string in the
 * format picked by Utility.getFormat, plus flags that record whether the date is set and whether
 * the range is in order. Pressing the reprint button checks the network and the flags, builds a
 * keyword string for the active mode and sends a signed Retrofit request. A 200 reply body is
 * handed to ReprintActivity together with the mode number.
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

import lanmebex.lanmebex.FragmentsActivity.ReprintActivity;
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
 * Acts as the one click listener for its four buttons, dispatching on view id in onClick; the
 * spinner and the date dialogs use separate listener objects.
 */
public class ReprintFragment extends FontSizeFragment implements View.OnClickListener {

    EditText edId1, edId2, edbid, ednumber, edphone;
    LinearLayout llid, llbid, llnumber, llphone;
    Spinner spnChoice;
    ReprintService reprintService;
    /**
     * Mode key written by CustomOnItemSelectedListener and read by onSearchDate. It starts empty
     * in init, so a search before any spinner callback matches no branch and leaves the keyword at
     * its initial value.
     */
    private String selectedChoice;
    Context context;
    /**
     * Context used to build date dialogs. It starts as the activity and is replaced by a Holo
     * light dialog theme wrapper whenever isBrokenSamsungDevice is true.
     */
    Context contextSamsung;
    Activity activity;
    Button btnReprint;
    /**
     * Mode number (1 nearest, 2 date range, 3 id, 4 bid, 5 number, 6 phone) set during keyword
     * building. The response callback reads this field only when the reply arrives, so it carries
     * whatever the latest search assigned.
     */
    private int passSelected;
    RelativeLayout rlDate, rlSecond, rlThird2;
    ProgressBar progressBar;

    /* views and state for date selection */
    TextView txtFrom, txtTo, txtSelectedDate;
    Button btnFrom, btnTo, btnSelectDate;
    /**
     * Midnight-truncated instants for from, to and the single date; updateLabelToday sets all
     * three to today before any listener can compare them, so comparisons never see null.
     */
    Date dateSpecified1, dateSpecified2, dateSpecified3;
    Calendar myCalendar1, myCalendar2, myCalendar3;
    /**
     * Whether each date has a value. A set date reopens its picker on the stored calendar day; an
     * unset one opens on the current day instead.
     */
    private boolean mIsDateSet1, mIsDateSet2, mIsDateSet3;
    /**
     * Whether the from and to dates are in order. A red label pairs with false, and onSearchDate
     * refuses to send while either is false.
     */
    private boolean mIsDateProper1, mIsDateProper2;
    /**
     * Dates as sent to the server in the keyword: "ddMMyyyy" for format codes 1 and 3, "yyyyMMdd"
     * for 2 and 4, and "dd.MM.yyyy" otherwise.
     */
    private String mDateBoFormat1, mDateBoFormat2, mDateBoFormat3;
    /**
     * Captured once in init, so the "today" that the from listener compares against is the day the
     * view was set up, truncated to midnight.
     */
    Calendar newCalenderToday;

    /* define date picker */
    DatePickerDialog.OnDateSetListener date1, date2, date3;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework; onViewCreated then
        // wires the widgets.
        return inflater.inflate(R.layout.fragment_reprint, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.navigation_item_reprint);
        // Every view lookup, listener and default date is set up here on each view creation, so
        // the state of earlier picks is rebuilt from scratch.
        init();
    }

    /**
     * Looks up views through the activity, resets the flags, seeds all three dates with today and
     * only then creates the listeners. updateLabelToday has to follow the TextView lookups because
     * it writes to them, and the listeners rely on it having filled dateSpecified1 and
     * dateSpecified2.
     */
    private void init() {
        activity = getActivity();
        // The application context serves toasts, colours and system services, while the activity
        // itself serves dialogs and the window token.
        context = getActivity().getApplicationContext();
        contextSamsung = getActivity();

        mIsDateSet1 = false;
        mIsDateSet2 = false;
        mIsDateSet3 = false;
        mIsDateProper1 = false;
        mIsDateProper2 = false;

        selectedChoice = "";

        spnChoice = activity.findViewById(R.id.spinner_choice);

        btnReprint = activity.findViewById(R.id.btnreprint);

        edId1 = activity.findViewById(R.id.ed_id_1);
        edId2 = activity.findViewById(R.id.ed_id_2);
        edbid = activity.findViewById(R.id.txt_selected_bid);
        ednumber = activity.findViewById(R.id.txt_selected_number);
        edphone = activity.findViewById(R.id.txt_selected_phone);

        // Each picker owns a separate calendar, so picking one date never moves the day held by
        // another.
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

        /* display today date */
        updateLabelToday();

        // From-date listener: stores the picked day, marks the label red with a toast when it
        // falls after the current to-date, and may also mark a red to-date as valid again.
        date1 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Clears the time of day so the "to not after today" check below compares whole
                // days.
                newCalenderToday.set(Calendar.HOUR_OF_DAY, 0);
                newCalenderToday.set(Calendar.MINUTE, 0);
                newCalenderToday.set(Calendar.SECOND, 0);
                newCalenderToday.set(Calendar.MILLISECOND, 0);
                Date todayDate = newCalenderToday.getTime();

                // Time fields are zeroed before the date fields so that dateSpecified1 is exact
                // midnight and equals() holds against a to-date picked for the same day.
                myCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                myCalendar1.set(Calendar.MINUTE, 0);
                myCalendar1.set(Calendar.SECOND, 0);
                myCalendar1.set(Calendar.MILLISECOND, 0);

                myCalendar1.set(Calendar.YEAR, year);
                myCalendar1.set(Calendar.MONTH, monthOfYear);
                myCalendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateSpecified1 = myCalendar1.getTime();

                // A from-date later than the to-date is still stored and shown, but in red and
                // with mIsDateProper1 false; for example, from on day 10 with to on day 5 blocks
                // the search until one of them changes.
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

                // Repairs a to-date that was flagged wrong earlier: if the new from-date is on or
                // before it and it is not after today, its label turns back to the accent colour.
                // For example, with to on day 5 marked red, a new from on day 3 clears it.
                if (!mIsDateProper2 && (dateSpecified1.before(dateSpecified2) || dateSpecified1.equals(dateSpecified2)) && (dateSpecified2.before(todayDate) || dateSpecified2.equals(todayDate))) {
                    txtTo.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    mIsDateSet2 = true;
                    mIsDateProper2 = true;
                }
            }
        };

        // To-date listener, mirroring the from listener: red label and toast when the to-date
        // comes before the from-date, accent colour otherwise.
        date2 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar2.set(Calendar.HOUR_OF_DAY, 0);
                myCalendar2.set(Calendar.MINUTE, 0);
                myCalendar2.set(Calendar.SECOND, 0);
                myCalendar2.set(Calendar.MILLISECOND, 0);

                myCalendar2.set(Calendar.YEAR, year);
                myCalendar2.set(Calendar.MONTH, monthOfYear);
                myCalendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateSpecified2 = myCalendar2.getTime();

                // A to-date on the same day as the from-date is not before it, so it counts as
                // proper.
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

                // The reverse repair: a from-date that was flagged wrong becomes valid once the
                // new to-date is on or after it. Unlike the from listener, this check does not
                // compare against today.
                if (!mIsDateProper1 && (dateSpecified2.after(dateSpecified1) || dateSpecified2.equals(dateSpecified1))) {
                    txtFrom.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    mIsDateSet1 = true;
                    mIsDateProper1 = true;
                }
            }
        };

        // Single-date listener used by the id, number and phone modes. It never reports an error,
        // because no other date limits it.
        date3 = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar3.set(Calendar.HOUR_OF_DAY, 0);
                myCalendar3.set(Calendar.MINUTE, 0);
                myCalendar3.set(Calendar.SECOND, 0);
                myCalendar3.set(Calendar.MILLISECOND, 0);

                myCalendar3.set(Calendar.YEAR, year);
                myCalendar3.set(Calendar.MONTH, monthOfYear);
                myCalendar3.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dateSpecified3 = myCalendar3.getTime();

                updateLabel3();
                txtSelectedDate.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                mIsDateSet3 = true;
            }
        };

        // All four buttons share this fragment's onClick, which dispatches on the view id.
        btnReprint.setOnClickListener(this);
        btnFrom.setOnClickListener(this);
        btnTo.setOnClickListener(this);
        btnSelectDate.setOnClickListener(this);

        spnChoice.setOnItemSelectedListener(new CustomOnItemSelectedListener());

        // Touching the spinner first closes the soft keyboard; returning false leaves the touch
        // unconsumed so the spinner still opens its dropdown.
        spnChoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
    }

    /**
     * Reprint button handler: closes the keyboard and sends the search only when Utility.isOnline
     * reports a connection.
     */
    private void onSearchClick() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // When offline, nothing is sent and the button is left enabled.
        if (Utility.isOnline(activity)) {
            onSearchDate();
        } else {
            Toast.makeText(activity, getString(R.string.toast_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the from-date picker. Each branch creates either a Holo-themed dialog (when
     * isBrokenSamsungDevice is true) or a plain activity dialog; otherwise the two paths match.
     */
    private void onDatePickerFromClick() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // A date that was already set reopens on its stored day and has no maximum. Because
        // updateLabelToday sets mIsDateSet1 to true, this branch is the one reached after init.
        if (mIsDateSet1) {
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(contextSamsung, date1, myCalendar1.get(Calendar.YEAR), myCalendar1.get(Calendar.MONTH), myCalendar1.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date1, myCalendar1.get(Calendar.YEAR), myCalendar1.get(Calendar.MONTH), myCalendar1.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        } else {
            // With no stored date, the dialog opens on the current day in the default time zone
            // and cannot go past now.
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(contextSamsung, date1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // The maximum is the current instant, so the last day offered is today.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        }
    }

    /**
     * Opens the to-date picker. When a to-date is set, the picker's minimum is the from-date, so
     * days before the range start cannot be chosen.
     */
    private void onDatePickerToClick() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (mIsDateSet2) {
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(contextSamsung, date2, myCalendar2.get(Calendar.YEAR), myCalendar2.get(Calendar.MONTH), myCalendar2.get(Calendar.DAY_OF_MONTH));
                // setMinDate takes epoch milliseconds; dateSpecified1 is midnight of the from-day,
                // so that day itself stays selectable.
                datePickerDialog.getDatePicker().setMinDate(dateSpecified1.getTime());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date2, myCalendar2.get(Calendar.YEAR), myCalendar2.get(Calendar.MONTH), myCalendar2.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(dateSpecified1.getTime());
                datePickerDialog.show();
            }
        } else {
            // With no stored to-date, the dialog opens on the current day and is capped at now,
            // with no minimum.
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(contextSamsung, date2, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date2, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        }
    }

    /**
     * Opens the single-date picker; it applies no minimum or maximum in either branch.
     */
    private void onDatePickerClick() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // A set single date reopens the dialog on its stored day.
        if (mIsDateSet3) {
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(contextSamsung, date3, myCalendar3.get(Calendar.YEAR), myCalendar3.get(Calendar.MONTH), myCalendar3.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date3, myCalendar3.get(Calendar.YEAR), myCalendar3.get(Calendar.MONTH), myCalendar3.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        } else {
            // With no stored date, the dialog opens on the current day in the default time zone.
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            if (isBrokenSamsungDevice()) {
                contextSamsung = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                DatePickerDialog datePickerDialog = new DatePickerDialog(contextSamsung, date2, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } else {
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, date2, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        }
    }

    /**
     * Shows the from-date as "dd.MM.yyyy" whatever the setting, and stores the server form in
     * mDateBoFormat1.
     */
    private void updateLabel1() {
        String dateFormat;
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtFrom.setText(sdf.format(myCalendar1.getTime()));

        // Format codes share patterns in pairs: 1 and 3 give day-month-year without separators, 2
        // and 4 give year-month-day, and any other code keeps the dotted display pattern.
        switch (Utility.getFormat(context)) {
            case 1:
                dateFormat = "ddMMyyyy";
                break;

            case 2:
                dateFormat = "yyyyMMdd";
                break;

            case 3:
                dateFormat = "ddMMyyyy";
                break;

            case 4:
                dateFormat = "yyyyMMdd";
                break;

            default:
                dateFormat = "dd.MM.yyyy";
                break;

        }

        // Locale.US keeps the digits ASCII whatever the device locale, so the keyword strings have
        // the same shape everywhere.
        SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.US);

        mDateBoFormat1 = curFormater.format(myCalendar1.getTime());
    }

    /**
     * Same steps as updateLabel1, applied to the to-date label and mDateBoFormat2.
     */
    private void updateLabel2() {
        String dateFormat;
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtTo.setText(sdf.format(myCalendar2.getTime()));

        switch (Utility.getFormat(context)) {
            case 1:
                dateFormat = "ddMMyyyy";
                break;

            case 2:
                dateFormat = "yyyyMMdd";
                break;

            case 3:
                dateFormat = "ddMMyyyy";
                break;

            case 4:
                dateFormat = "yyyyMMdd";
                break;

            default:
                dateFormat = "dd.MM.yyyy";
                break;

        }

        SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.US);

        mDateBoFormat2 = curFormater.format(myCalendar2.getTime());
    }

    /**
     * Same steps as updateLabel1, applied to the single-date label and mDateBoFormat3.
     */
    private void updateLabel3() {
        String dateFormat;
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        txtSelectedDate.setText(sdf.format(myCalendar3.getTime()));

        switch (Utility.getFormat(context)) {
            case 1:
                dateFormat = "ddMMyyyy";
                break;

            case 2:
                dateFormat = "yyyyMMdd";
                break;

            case 3:
                dateFormat = "ddMMyyyy";
                break;

            case 4:
                dateFormat = "yyyyMMdd";
                break;

            default:
                dateFormat = "dd.MM.yyyy";
                break;

        }

        SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.US);

        mDateBoFormat3 = curFormater.format(myCalendar3.getTime());
    }

    /**
     * Seeds every date with today: all three labels show today in the accent colour, all three
     * server strings hold today, and every set and proper flag becomes true, so a search with no
     * pick at all covers today.
     */
    private void updateLabelToday() {
        String dateFormat;
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        // Only myCalendar1 is truncated here; myCalendar2 and myCalendar3 keep the current time
        // until their listeners zero it.
        myCalendar1.set(Calendar.HOUR_OF_DAY, 0);
        myCalendar1.set(Calendar.MINUTE, 0);
        myCalendar1.set(Calendar.SECOND, 0);
        myCalendar1.set(Calendar.MILLISECOND, 0);
        // All three Date fields come from the same truncated calendar, so they start equal and the
        // from/to equality checks in the listeners hold on the first pick.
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
                dateFormat = "ddMMyyyy";
                break;

            case 2:
                dateFormat = "yyyyMMdd";
                break;

            case 3:
                dateFormat = "ddMMyyyy";
                break;

            case 4:
                dateFormat = "yyyyMMdd";
                break;

            default:
                dateFormat = "dd.MM.yyyy";
                break;

        }

        SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.US);

        // mDateBoFormat3 is formatted from dateSpecified3, which holds the same instant as
        // myCalendar1 at this point, so all three strings match.
        mDateBoFormat1 = curFormater.format(myCalendar1.getTime());
        mDateBoFormat2 = curFormater.format(myCalendar1.getTime());
        mDateBoFormat3 = curFormater.format(dateSpecified3);
        // With these flags true from the start, onSearchDate passes its first check until a
        // listener sets a proper flag to false.
        mIsDateSet1 = true;
        mIsDateSet2 = true;
        mIsDateSet3 = true;

        mIsDateProper1 = true;
        mIsDateProper2 = true;
    }

    /**
     * Maps button ids to handlers; an id outside the four cases is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
     * Checks the date flags, shows progress, builds the request fields and keyword for the current
     * mode, then sends the call asynchronously. Input errors inside a mode restore the button and
     * return before anything is sent.
     */
    private void onSearchDate() {

        // Outer check: every date must be set; inner check: from and to must be in order. The
        // inner check applies to every mode, including ones that do not use the range.
        if (mIsDateSet1 && mIsDateSet2 && mIsDateSet3) {
            if (mIsDateProper1 && mIsDateProper2) {
                // Every request field starts as an empty string, so a value that fails to load in
                // the try block keeps that initial value.
                String baseUrl = "", format = "", userId = "", password = "", searchKeyword = "", version = "", typeReprint = "", unixTime = "";

                // The button is disabled while a request is in flight; every early return and both
                // callbacks restore it and its text.
                progressBar.setVisibility(View.VISIBLE);
                btnReprint.setEnabled(false);
                btnReprint.setText(getString(R.string.btn_login_wait));

                try {
                    baseUrl = Utility.getBaseUrl(context);
                    format = String.valueOf(Utility.getFormat(context));
                    userId = Utility.getUserID(context);
                    unixTime = Utility.getUnixTime();
                    // The password field is an MD5 of three dot-joined parts: the MD5 of the
                    // stored password, the unix time, and the value from Utility.getSecretKey. The
                    // same unixTime is also sent as its own field, so both sides can rebuild the
                    // hash.
                    password = MD5EncodeHelper.md5(MD5EncodeHelper.md5(Utility.getUserPassword(context)) + "." + unixTime + "." + Utility.getSecretKey());
                    version = Utility.getVersionName(context);
                    typeReprint = Utility.getTypeReprint();

                    // build the search keyword for the selected search choice
                    if (selectedChoice.equals("nearest")) {
                        // Nearest mode sends only the prefix "D", with no date or value.
                        searchKeyword = "D";
                        passSelected = 1;
                    } else if (selectedChoice.equals("date")) {
                        // Date-range mode joins both server dates with "*"; for example, with
                        // format code 2 the keyword reads "D", then the from-date as yyyyMMdd,
                        // "*", and the to-date as yyyyMMdd.
                        searchKeyword = "D" + mDateBoFormat1 + "*" + mDateBoFormat2;
                        passSelected = 2;
                    } else if (selectedChoice.equals("id")) {
                        String id1 = edId1.getText().toString();
                        String id2 = edId2.getText().toString();

                        // Utility.isEditTextFill decides whether a field counts as filled. With
                        // both ids filled the keyword becomes "D" + single date + "+," + id1 + "*"
                        // + id2, for example id1 "12" and id2 "40" end with "+,12*40".
                        if (Utility.isEditTextFill(id1) && Utility.isEditTextFill(id2)) {
                            searchKeyword = "D" + mDateBoFormat3 + "+," + id1 + "*" + id2;
                            passSelected = 3;
                        } else if (Utility.isEditTextFill(id1) && !Utility.isEditTextFill(id2)) {
                            // With only the first id filled, the "*" part is left off. Only the
                            // second filled, or neither, falls to the error branch below.
                            searchKeyword = "D" + mDateBoFormat3 + "+," + id1;
                            passSelected = 3;
                        } else {
                            // An empty required field undoes the progress state and stops before
                            // any request is built or sent.
                            progressBar.setVisibility(View.GONE);
                            btnReprint.setEnabled(true);
                            btnReprint.setText(getString(R.string.btn_search));
                            Toast.makeText(context, getString(R.string.toast_edittext_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (selectedChoice.equals("bid")) {
                        if (Utility.isEditTextFill(edbid.getText().toString())) {
                            // Bid mode sends the field text as the whole keyword, with no "D"
                            // prefix or date.
                            searchKeyword = edbid.getText().toString();
                            // The field is cleared as soon as its value is read, before the
                            // request goes out, so a failed request leaves it empty.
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
                            // Number mode sends "D", then the single date, then "+" and the number
                            // (no comma, unlike id mode), and clears the field.
                            searchKeyword = "D" + mDateBoFormat3 + "+" + ednumber.getText().toString();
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
                            // Phone mode builds the keyword the same way as number mode, only from
                            // the phone field.
                            searchKeyword = "D" + mDateBoFormat3 + "+" + edphone.getText().toString();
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
                } catch (Exception ex) {
                    // An exception here is only printed; control then continues to the request
                    // with the fields assigned so far.
                    ex.printStackTrace();
                }

                // The base URL is reapplied before every search, so a changed server setting takes
                // effect on the next request.
                ServiceGenerator.changeApiBaseUrl(baseUrl);
                reprintService = ServiceGenerator.getReprintService(ReprintService.class);

                // The argument order must match ReprintService.onSearchReprint's parameters, since
                // the fields are all strings and a swap would still compile.
                Call<ResponseBody> reprintCall = reprintService.onSearchReprint(format, userId, password, typeReprint, searchKeyword, version, unixTime);

                // Retrofit's enqueue runs the request off the main thread and calls back on
                // Android's main thread, so the callbacks can touch views directly.
                reprintCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The reply can arrive after the fragment is detached; returning early
                        // avoids getString and view updates on a detached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        btnReprint.setEnabled(true);
                        btnReprint.setText(getString(R.string.btn_search));

                        // Only status 200 opens ReprintActivity; any other code shows a toast with
                        // the number appended.
                        if (response.code() == 200) {
                            try {
                                String data = response.body().string();

                                Bundle dataBundle = new Bundle();
                                dataBundle.putString("response_body", data);
                                // The raw body text and the mode number go to ReprintActivity as
                                // extras under these two keys, which it has to read back by the
                                // same names.
                                dataBundle.putInt("response_body_int", passSelected);

                                Intent intentReprintActivity = new Intent(activity, ReprintActivity.class);
                                intentReprintActivity.putExtras(dataBundle);
                                startActivity(intentReprintActivity);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The numeric status code is appended directly to the message string.
                            Toast.makeText(context, getString(R.string.toast_diff_respond_code) + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network errors follow the same detach guard, then restore the button and
                        // show the throwable's text in the toast.
                        if (!isAdded()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        btnReprint.setEnabled(true);
                        btnReprint.setText(getString(R.string.btn_search));
                        Toast.makeText(context, getString(R.string.toast_fail_on_login_service) + t, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Dates are set but the range is out of order, as shown by a red label; nothing is
                // sent.
                Toast.makeText(context, getString(R.string.toast_date_wrong), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached only when a set flag is false.
            Toast.makeText(activity, getString(R.string.toast_date_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps spinner positions 0–5 to mode keys and toggles the input rows; position order must
     * match the spinner's entries.
     */
    class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // rlThird2 holds the single date and is shown only for id, number and phone, the modes
            // whose keywords include mDateBoFormat3; rlDate holds the from/to range used only by
            // date mode.
            switch (position) {
                case 0:
                    selectedChoice = "nearest";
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

                // Id mode focuses the first id field, the one required to search; the second id is
                // optional.
                case 2:
                    selectedChoice = "id";
                    rlSecond.setVisibility(View.VISIBLE);
                    rlDate.setVisibility(View.GONE);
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

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * True only on API 21 or 22 when Build.MANUFACTURER matches case-insensitively; the
     * date-picker handlers then build their dialogs from a Holo light dialog theme wrapper.
     */
    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Both bounds are inclusive, so with 21 and 22 both API levels match.
     */
    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
}
