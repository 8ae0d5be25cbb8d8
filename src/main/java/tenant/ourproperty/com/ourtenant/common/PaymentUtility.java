/*
 * Static helpers for the payment screens. They read the stored client access token and refresh it
 * when needed, fill the month, year and frequency spinners, size list views and capture views as
 * bitmaps. They also build HTML fragments of database rows and images for a log file, check card
 * expiry dates, toggle widget visibility and mask card numbers, account numbers and other
 * sensitive strings. loadMonth and loadYear also replace the shared static lists arrayListMonthsId
 * and arrayListYear on every call, so those lists stay null until the matching loader has run.
 */
package tenant.ourproperty.com.ourtenant.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import tenant.ourproperty.com.ourtenant.MyApplication;
import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.SyncUtils;
import tenant.ourproperty.com.ourtenant.models.Client;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.PaymentCommission;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

public class PaymentUtility {
    /**
     * Two-digit month ids "01" to "12" in spinner order, rebuilt by each loadMonth call.
     */
    public static ArrayList<String> arrayListMonthsId;
    /**
     * Years offered by the year spinner, rebuilt by each loadYear call.
     */
    public static ArrayList<Integer> arrayListYear;

    /**
     * Binds the first client row, if there is one, into the Client singleton and publishes its
     * token through Common.access_token. It then starts a token fetch when isValid rejects the
     * token. With an empty table, this method leaves the singleton's fields unchanged.
     */
    public static void initClient(Context context) {
        //Loads the stored client token and fetches a new one when it is no longer valid
        Client client = Client.getInstance();

        Cursor cursorClientInfo = context.getContentResolver().query(client.CONTENT_URI(), client.PROJECTION(), null, null, null);
        if (cursorClientInfo.getCount() > 0) {
            cursorClientInfo.moveToFirst();
            client.bind(cursorClientInfo);

        }
        cursorClientInfo.close();
        // The token is published before it is checked, so Common.access_token holds the stored
        // value even when that value is expired or empty.
        Common.access_token = client.access_token;
        if (!isValid(client.access_token, client.expires_in)) {
            SyncUtils.FetchAccessToken();
        }
    }

    /**
     * A token is valid only when it is non-null and non-empty and its expiry lies at least 15
     * minutes after now. For example, a token expiring in 10 minutes returns false, so it is
     * refreshed before it lapses.
     */
    public static boolean isValid(String accessToken, Date expires_on) {

        if ((accessToken == null) || (expires_on == null)) {
            return false;
        }

        if (accessToken.isEmpty()) {
            return false;
        }
        Date currentDate = new Date();
        if (expires_on.before(currentDate)) {
            return false;
        } else {
            if (!dateTimeDifference(currentDate, expires_on)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Returns true when d2 is at least 15 minutes after d1. The minute, hour and day parts are put
     * back together as total whole minutes: a gap of 1 day 2 h 5 min gives 5 + 1440 + 120 = 1565.
     * A negative gap gives a negative total and returns false.
     */
    public static boolean dateTimeDifference(Date d1, Date d2) {
        //in milliseconds
        long diff = d2.getTime() - d1.getTime();

        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);
        diffMinutes = diffMinutes + (diffDays * 1440) + (diffHours * 60);


        if (15 <= diffMinutes)
            return true;
        else
            return false;
    }

    /**
     * Fills the spinner with the twelve localized month names in calendar order and returns a map
     * from each name to its two-digit id.
     */
    public static HashMap<String, String> loadMonth(Context context, Spinner month_spn) {
        HashMap<String, String> mapMonthState = new HashMap<String, String>();
        String[] arrayMonthsId = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        List<String> listMonthsId = Arrays.asList(arrayMonthsId);
        arrayListMonthsId = new ArrayList<String>(listMonthsId);

        String[] arrayMonths = {context.getResources().getString(R.string.Jan01), context.getResources().getString(R.string.Feb02),
                context.getResources().getString(R.string.Mar03), context.getResources().getString(R.string.Apr04),
                context.getResources().getString(R.string.May05), context.getResources().getString(R.string.Jun06),
                context.getResources().getString(R.string.Jul07), context.getResources().getString(R.string.Aug08),
                context.getResources().getString(R.string.Sep09), context.getResources().getString(R.string.Oct10),
                context.getResources().getString(R.string.Nov11), context.getResources().getString(R.string.Dec12)};
        List<String> listMonths = Arrays.asList(arrayMonths);
        ArrayList<String> arrayListMonths = new ArrayList<String>(listMonths);

        // Names and ids are paired by index, so both arrays must keep the same order. If two
        // localized names were equal, the later id would overwrite the earlier one in the map.
        for (int i = 0; i < arrayListMonthsId.size(); i++) {
            String monthId = arrayListMonthsId.get(i);
            mapMonthState.put(arrayListMonths.get(i), monthId);
        }
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(context, R.layout.custom_textview_to_spinner, arrayListMonths);

        monthAdapter.setDropDownViewResource(R.layout.custom_textview_to_spinner);
        month_spn.setAdapter(monthAdapter);
        return mapMonthState;
    }

    /**
     * Sums the measured height of every row, the dividers between rows and the vertical padding,
     * then sets that total as the list's layout height. When there is no adapter, it changes
     * nothing and returns false.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Each row is built fresh with no recycled view. It is measured at most 500dp
                // wide, converted to pixels, with unbounded height, so the height follows the
                // row's wrapped content at that width rather than the list's real width.
                item.measure(View.MeasureSpec.makeMeasureSpec((int) (500 * listView.getResources().getDisplayMetrics().density), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += item.getMeasuredHeight();
            }
            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    Math.max(numberOfItems - 1, 0);

            // Get padding
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, three rows of 100px, 2px dividers and 8px of padding give 300 + 4 + 8 =
            // 312px.
            params.height = totalItemsHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Measures the view at its natural, unconstrained size, lays it out at the origin and draws it
     * into an ARGB_8888 bitmap of that size. Any exception is logged, and the nophoto drawable is
     * returned in its place.
     */
    public static Bitmap createBitmapFromView(View view) {
        Bitmap bitmap = null;
        try {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // createBitmap throws when either size is zero, so a view that measures empty ends in
            // the fallback.
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);

        } catch (Exception e) {
            Common.appendLogFile("Exception in createBitmapFromView:" + e.getMessage(), true);
            bitmap = BitmapFactory.decodeResource(MyApplication.context.getResources(),
                    R.drawable.nophoto);
        }
        return bitmap;
    }

    /**
     * Draws the view at its current laid-out size without measuring it again. If the view has no
     * width or height yet, the bitmap stays null, the Canvas constructor then fails, and the
     * method returns the nophoto fallback.
     */
    public static Bitmap createBitmapFromViewDueDate(View view) {
        Bitmap bitmap = null;
        try {
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);

        } catch (Exception e) {
            Common.appendLogFile("Exception in createBitmapFromView:" + e.getMessage(), true);
            bitmap = BitmapFactory.decodeResource(MyApplication.context.getResources(),
                    R.drawable.nophoto);
        }
        return bitmap;
    }

    /**
     * Turns a frequency word into a period noun by removing "ly": "Weekly" gives "Week",
     * "Fortnightly" gives "Fortnight", and "daily" in any letter case gives "Day". replace removes
     * every "ly" in the word, not only the last one.
     */
    public static String getPeriod(String period) {
        String strReturn = Common.cString(period);
        if (strReturn.equalsIgnoreCase("daily")) {
            strReturn = "Day";
        } else if (strReturn.endsWith("ly")) {
            strReturn = strReturn.replace("ly", "");
        }

        return strReturn;
    }

    /**
     * Charge states with explicit integer codes 0 to 8. getValue returns the stored code, so
     * reordering the constants would not change it.
     */
    public enum CHARGE_STATUS {
        PENDING(0),
        QUEUE(1),
        PROCESSED(2),
        APPROVED(3),
        FAILED(4),
        COMPLETED(5),
        ERROR(6),
        RECONCILED(7),
        DISHONOUR(8);

        private final int value;

        CHARGE_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Load frequency on spinner .
     *
     * @param context
     * @param frequencymanual
     * @param frequencyenter
     * @param altFrequencymanual
     * @param populatedFrequencyamount
     * @param populatedaltFrequencyamount
     * @param frequency_spinner
     * @return
     */
    public static ArrayList<String> loadFrequency(Context context, String frequencymanual, String frequencyenter,
                                                  String altFrequencymanual, double populatedFrequencyamount, double populatedaltFrequencyamount, Spinner frequency_spinner) {

        // Every later comparison uses these lower-cased, trimmed copies. A null argument throws
        // here.
        frequencymanual = frequencymanual.toLowerCase().trim();
        frequencyenter = frequencyenter.toLowerCase().trim();
        altFrequencymanual = altFrequencymanual.toLowerCase().trim();

        ArrayList<String> frequencyList = new ArrayList<String>();
        // Frequencies from shortest to longest period. The list offers only the manual frequency
        // and those after it.
        Vector<Object> vtrInt = new Vector<Object>();
        vtrInt.add(0, "Daily");
        vtrInt.add(1, "Weekly");
        vtrInt.add(2, "Fortnightly");
        vtrInt.add(3, "Four weekly");
        vtrInt.add(4, "Monthly");
        boolean flag = false;
        boolean isBooleanReq = true;

        // Chooses the one frequency to leave out of the list. It is the entered one if it has an
        // amount, otherwise the alternate if that has an amount, otherwise the manual one.
        if (!frequencyenter.isEmpty() && (populatedFrequencyamount > 0)) {
            // the entered frequency is kept
        } else if ((!altFrequencymanual.isEmpty() && (populatedaltFrequencyamount > 0))) {
            frequencyenter = altFrequencymanual;
        } else {
            frequencyenter = frequencymanual;
        }

        // From the manual frequency onward, each frequency is listed except the one chosen above,
        // with a single "Select Frequency" prompt first. For example, manual "weekly" with nothing
        // entered gives the prompt, Fortnightly, Four weekly, Monthly.
        for (int intRi = 0; intRi < vtrInt.size(); intRi++) {

            if (vtrInt.elementAt(intRi).toString().toLowerCase().equals(frequencymanual)) {
                // When the manual frequency is Monthly, the last entry, flag never turns on and
                // the list comes back empty. A manual value that matches no entry also gives an
                // empty list.
                if (intRi != (vtrInt.size() - 1)) {
                    flag = true;
                }
            }

            if (flag) {

                if (isBooleanReq) {
                    frequencyList.add("Select Frequency");
                    isBooleanReq = false;
                }

                if (!frequencyenter.equals((vtrInt.elementAt(intRi).toString().toLowerCase().trim()))) {
                    frequencyList.add(vtrInt.elementAt(intRi).toString());
                }
            }
        }

        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<String>(context, R.layout.custom_textview_to_spinner, frequencyList);
        frequencyAdapter.setDropDownViewResource(R.layout.custom_textview_to_spinner);
        frequency_spinner.setAdapter(frequencyAdapter);
        return frequencyList;
    }

    /**
     * Offers the current year and the 40 after it, 41 entries in all.
     */
    public static void loadYear(Context context, Spinner year_spinner) {

        int intFYear = Calendar.getInstance().get(Calendar.YEAR);

        arrayListYear = new ArrayList<Integer>();
        for (int intRi = intFYear; intRi <= (intFYear + 40); intRi++) {
            arrayListYear.add(intRi);
        }

        ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<Integer>(context, R.layout.custom_textview_to_spinner, arrayListYear);
        yearAdapter.setDropDownViewResource(R.layout.custom_textview_to_spinner);
        year_spinner.setAdapter(yearAdapter);

    }

    /**
     * Replace today's or tomorrow's date with its label
     * @param rtnStr date
     */
    public static String getDateDay(Context context, String rtnStr) {
        // Matches the input only against today and tomorrow written exactly as dd/MM/yyyy in the
        // default time zone, with leading zeros. Any other string is returned unchanged.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(cal.getTime());

        // add rolls over month and year ends, so on the last day of a month, tomorrow is the first
        // of the next month.
        cal.add(Calendar.DATE, 1);
        String formattedDate1 = df.format(cal.getTime());

        if (formattedDate.equals(rtnStr)) {
            rtnStr =
                    context.getResources()
                            .getString(R.string.today);
        } else if (formattedDate1.equals(rtnStr)) {
            rtnStr =
                    context.getResources()
                            .getString(R.string.tomorrow);
        }
        return rtnStr;
    }

/******************************************Log File************************************************/

    public static String writeBitmapLogFile(Bitmap bitmap, String strStage) {
        // Compresses the bitmap to PNG, base64-encodes it as a data URI and wraps it in an img tag
        // sized by stage. The sizes are 300x600 for BEFORE and any unknown stage, 300x200 for
        // PROGRESS and 300x450 for DUE_DATE. PNG is lossless, so the quality value 50 has no
        // effect.
        String strLog = "";
        int width = 300, height = 600;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
        byte[] byteArray = bos.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        encoded = "data:image/png;base64," + encoded;
        strLog = "<img src='" + encoded + "' width='" + width + "' height='" + height + "' />";
        if (strStage.equals("BEFORE")) {
            height = 600;
            width = 300;
            strLog = "<img src='" + encoded + "' width='" + width + "' height='" + height + "' />";
        } else if (strStage.equals("PROGRESS")) {
            height = 200;
            width = 300;
            strLog = "<img src='" + encoded + "' width='" + width + "' height='" + height + "' />";
        } else if (strStage.equals("DUE_DATE")) {
            height = 450;
            width = 300;
            strLog = "<img src='" + encoded + "' width='" + width + "' height='" + height + "'  />";
        }

        return strLog;
    }

    /**
     * Writes the payment charge rows of the lease and property as an HTML table with a header row
     * of column names. Only the BEFORE stage gives output. Another stage, a null cursor or no rows
     * gives an empty string, and a non-null cursor is always closed.
     */
    public static String writeLogFilePaymentChargeRecord(Context context, long leaseId, long propertyId, String strStage) {
        String strLog = "";
        PaymentCharges pc = PaymentCharges.getInstance();

        Cursor result = pc.getPaymentChargeRecord(context, leaseId, propertyId);
        if (result != null) {
            if (strStage.equals("BEFORE")) {

                if (result.getCount() > 0) {
                    strLog += "<table border = '1'>";
                    strLog += "<tr>";

                    for (int i = 0; i < result.getColumnCount(); i++) {
                        strLog += "<th>" + result.getColumnName(i) + "</th>";
                    }

                    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                        strLog += "<tr>";
                        for (int i = 0; i < result.getColumnCount(); i++) {
                            strLog += "<td>" + result.getString(i) + "</td>";
                        }

                        strLog += "</tr>";
                    }

                    strLog += "</table>";
                }

            }
            result.close();
        }

        return strLog;
    }

    /**
     * Same table layout as the payment charge dump, built from the property's tenant lease rows.
     */
    public static String writeLogFileTenantLeaseRecord(Context context, long propertyId, String strStage) {
        String strLog = "";
        TenantLease tl = TenantLease.getInstance();

        Cursor result = tl.getTenantLeaseRecord(context, propertyId);
        if (result != null) {
            if (strStage.equals("BEFORE")) {

                if (result.getCount() > 0) {
                    strLog += "<table border = '1'>";
                    strLog += "<tr>";

                    for (int i = 0; i < result.getColumnCount(); i++) {
                        strLog += "<th>" + result.getColumnName(i) + "</th>";
                    }

                    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                        strLog += "<tr>";
                        for (int i = 0; i < result.getColumnCount(); i++) {
                            strLog += "<td>" + result.getString(i) + "</td>";
                        }

                        strLog += "</tr>";
                    }

                    strLog += "</table>";
                }

            }
            result.close();
        }

        return strLog;
    }

    /**
     * Dumps every payment commission row with no stage check. Any exception is swallowed, and
     * whatever was built so far is returned, which may be a partial table.
     */
    public static String writeLogPaymentCommission(Context context) {
        String strLog = "";
        try {
            PaymentCommission pc = PaymentCommission.getInstance();
            Cursor result = pc.getList(context);
            if (result != null) {
                if (result.getCount() > 0) {
                    strLog += "<table border = '1'>";
                    strLog += "<tr>";

                    for (int i = 0; i < result.getColumnCount(); i++) {
                        strLog += "<th>" + result.getColumnName(i) + "</th>";
                    }

                    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                        strLog += "<tr>";
                        for (int i = 0; i < result.getColumnCount(); i++) {
                            strLog += "<td>" + result.getString(i) + "</td>";
                        }

                        strLog += "</tr>";
                    }

                    strLog += "</table>";
                }
                result.close();
            }
        } catch (Exception ex) {
        }
        return strLog;
    }

    /**
     * Same dump for the current user's account rows, looked up through Common.getUserid.
     */
    public static String writeLogUserAccounts(Context context) {
        String strLog = "";
        try {
            UserAccounts ua = UserAccounts.getInstance();
            Cursor result = ua.getUserAccountDetailsUserID(context, Common.getUserid(context));
            if (result != null) {
                if (result.getCount() > 0) {
                    strLog += "<table border = '1'>";
                    strLog += "<tr>";

                    for (int i = 0; i < result.getColumnCount(); i++) {
                        strLog += "<th>" + result.getColumnName(i) + "</th>";
                    }

                    for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                        strLog += "<tr>";
                        for (int i = 0; i < result.getColumnCount(); i++) {
                            strLog += "<td>" + result.getString(i) + "</td>";
                        }

                        strLog += "</tr>";
                    }

                    strLog += "</table>";
                }
                result.close();
            }
        } catch (Exception ex) {
        }
        return strLog;
    }

    /****************************************Log File*******************************************/

    /**
     * Validate the month an year entered by user.
     *
     * @param strMonth month.
     * @param strYear year.
     * @return boolean.
     */
    public static boolean isValidMonthYear(final String strMonth, final String strYear) {

        // Accepts a month from 1 to 12 and a year of two or four digits. Only the last two digits
        // of the year are compared with the current year.
        if (TextUtils.isEmpty(strMonth)) {
            return false;
        }

        if (TextUtils.isEmpty(strYear)) {
            return false;
        }

        if (!TextUtils.isDigitsOnly(strMonth) || !TextUtils.isDigitsOnly(strYear)) {
            return false;
        }

        int month = Integer.parseInt(strMonth);
        if ((month < 1) || (month > 12)) {
            return false;
        }

        final Calendar calendar = Calendar.getInstance();
        // The current year reduced to two digits, so years are compared within a century.
        int today = calendar.get(Calendar.YEAR) % 100;
        int expYear = 0;
        switch (strYear.length()) {
            case 2:
                expYear = Integer.parseInt(strYear);
                break;

            case 4:
                // Only the last two digits are kept, so 1925 and 2025 both become 25.
                expYear = Integer.parseInt(strYear.substring(2, 4));
                break;

            default:
                return false;
        }

        // Rejects a month already past in the current year, a lower year more than 40 ahead once
        // moved into the next century, and a year more than 40 ahead. With today at 80, year 10
        // gives 110 - 80 = 30 and is accepted as next century, while year 30 gives 50 and is
        // rejected.
        if ((expYear == today) && (month < calendar.get(Calendar.MONTH) + 1)) {
            return false;
        } else if ((expYear < today) && (((expYear + 100) - today) > 40)) {
            return false;
        } else if (expYear > (today + 40)) {
            return false;
        }
        return true;
    }

    /**
     * Returns midnight at the start of the given day in the default time zone, so two instants on
     * the same calendar day give equal results.
     */
    public static Date getZeroTimeDate(Date dt) {
        Date res = dt;
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(dt);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        res = calendar.getTime();

        return res;
    }

    /**
     * Dims the layout to 30% opacity and turns off clicks when it is disabled. A given text view
     * is set to white in both states.
     */
    public static void enableObject(boolean isEnabled, RelativeLayout objLayout, TextView objTextView) {

        float val = 1.0f;
        if (!isEnabled) {
            val = 0.3f;
        }
        objLayout.setAlpha(val);
        if (objTextView != null)
            objTextView.setTextColor(Color.WHITE);

        objLayout.setEnabled(isEnabled);
        objLayout.setClickable(isEnabled);
    }

    /**
     * Only the progress bar's visibility changes. Both labels end up visible either way.
     */
    public static void showProgressbar(boolean show, ProgressBar objProgress, TextView objPayUsing,
                                       TextView objPaymentType) {
        if (show) {
            objProgress.setVisibility(View.VISIBLE);
            objPayUsing.setVisibility(View.VISIBLE);
            objPaymentType.setVisibility(View.VISIBLE);
        } else {
            objProgress.setVisibility(View.GONE);
            objPayUsing.setVisibility(View.VISIBLE);
            objPaymentType.setVisibility(View.VISIBLE);
        }
    }

    public static void showPaymentlbl(boolean show, TextView objPayUsing, TextView objPaymentType) {
        if (show) {
            objPayUsing.setVisibility(View.VISIBLE);
            objPaymentType.setVisibility(View.VISIBLE);
        } else {
            objPayUsing.setVisibility(View.GONE);
            objPaymentType.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of cancel and add is visible after each call.
     */
    public static void showCancelButton(boolean show, ImageView objCancel, ImageView objAdd) {
        if (show) {
            objCancel.setVisibility(View.VISIBLE);
            objAdd.setVisibility(View.GONE);
        } else {
            objCancel.setVisibility(View.GONE);
            objAdd.setVisibility(View.VISIBLE);
        }
    }

    public static void showImageView(boolean show, ImageView ivCaptureImage) {
        if (show) {
            ivCaptureImage.setVisibility(View.VISIBLE);
        } else {
            ivCaptureImage.setVisibility(View.GONE);
        }
    }

    public static void showTextView(TextView tvCaptureLicense) {
        tvCaptureLicense.setVisibility(View.VISIBLE);

    }

    public static void hideTextView(TextView tvCaptureLicense) {
        tvCaptureLicense.setVisibility(View.GONE);

    }

    public static void showButton(boolean show, TextView objBtnDesc, ImageView objBtnImage, String desc,
                                  Drawable drawable) {
        if (show) {
            objBtnDesc.setText(desc);
            objBtnImage.setImageDrawable(drawable);
        } else {
            objBtnDesc.setText(desc);
            objBtnImage.setImageDrawable(drawable);
        }
    }

    public static void showLayout(RelativeLayout... objRelativeLayout) {
        for (int i = 0; i < objRelativeLayout.length; i++) {
            objRelativeLayout[i].setVisibility(View.VISIBLE);
        }
    }

    public static void hideLayout(RelativeLayout... objRelativeLayout) {
        for (int i = 0; i < objRelativeLayout.length; i++) {
            objRelativeLayout[i].setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the last three characters after "XX", so "123456789" gives "XX789" and "12" gives
     * "XX12". A single character is passed through Common.cstring unmasked, an empty string stays
     * empty, and null throws.
     */
    public static String getMaskedCardNumber(String strMaskCardNumber) {
        String strReturn = "";
        if (!strMaskCardNumber.isEmpty()) {
            strReturn = Common.cstring(strMaskCardNumber);
            if (strMaskCardNumber.length() >= 2) {
                int mask_start = Math.max(strMaskCardNumber.length() - 3, 0);
                String last = strMaskCardNumber.substring(mask_start);
                strReturn = "XX" + last;
            }
        }
        return strReturn;
    }

    /**
     * Same masking as the card number, except a single character is returned as is.
     */
    public static String getMaskedBankAccount(String strMaskBankAccount) {
        String strReturn = "";
        if (!strMaskBankAccount.isEmpty()) {
            strReturn = strMaskBankAccount;
        }
        if (strMaskBankAccount.length() >= 2) {
            int mask_start = Math.max(strMaskBankAccount.length() - 3, 0);
            String last = strMaskBankAccount.substring(mask_start);
            strReturn = "XX" + last;
        }
        return strReturn;
    }

    /**
     * Same masking of the last three characters. Shorter inputs, including an empty one, come back
     * unchanged.
     */
    public static String getMaskedChargeRef(String str) {
        String strReturn = str;

        if (str.length() >= 2) {
            int mask_start = Math.max(str.length() - 3, 0);
            String last = str.substring(mask_start);
            strReturn = "XX" + last;
        }

        return strReturn;
    }

    /**
     * Replaces every character with X and keeps the length: "abc" gives "XXX".
     */
    public static String getMasked(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            sb.append('X');
        }
        return sb.toString();
    }

    /**
     * The gateway settings answer for the system log, with the values of its business_key,
     * merchant_id and secret replaced by six X's.
     */
    public static String getMaskedGatewayResponse(String response) {
        // The group keeps the quoted key, colon and opening quote, and the match runs up to the
        // next quote. So "secret":"abc" becomes "secret":"XXXXXX". A value with spaces around the
        // colon, or one that is not a quoted string, is left as is.
        return response.replaceAll("(\"(business_key|merchant_id|secret)\":\")[^\"]*", "$1XXXXXX");
    }

    /**
     * Inputs of six or more characters become six X's followed by everything from index 7 on:
     * "123456789" gives "XXXXXX89", and six or seven characters give just "XXXXXX". Shorter inputs
     * are fully masked by getMasked.
     */
    public static String getMaskedData(String str) {
        String strReturn = "";
        if (!str.isEmpty()) {
            strReturn = str;
        }

        if (str.length() >= 6) {
            int mask_start = Math.min(7, str.length());
            String last = str.substring(mask_start);
            strReturn = "XXXXXX" + last;
        } else {
            strReturn = getMasked(str);
        }
        return strReturn;
    }

    /**
     * For example, ["A", "B"] gives "A or B", and an empty list gives "".
     */
    public static String getValidCardsErrorMessage(ArrayList<String> value) {
        return TextUtils.join(" or ", value);
    }
}
