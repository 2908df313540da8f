package im.zpn.connection;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import app.vpn.R;
import im.zpn.network.AdManager;
import im.zpn.network.ApiClient;
import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fetches the account status with the stored username and password. On the UI thread it then
 * formats the result, saves it to preferences and refreshes the views. An empty response counts as
 * a failure and is retried.
 */
final class StatusTask extends AsyncTask {
    final ConnectionFragment fragment;

    StatusTask(ConnectionFragment statusFragment) {
        fragment = statusFragment;
    }

    /**
     * Any exception during the request yields "". onPostExecute treats that as a failed request
     * and retries.
     */
    private String fetchStatus() {
        String apiResponse = "";

        try {
            String username = fragment.prefs.getString("USER", ""),
                    password = fragment.prefs.getString("PASS", "");
            String[] params = new String[]{"stat", username, password};
            apiResponse = fragment.apiClient.sendRequest(params);
        } catch (Exception ignored) {}
        return apiResponse;
    }

    // Whole days from today until the given yyyy-MM-dd date, never negative
    private static String daysBetween(String endDateString) {
        // Formatting and re-parsing today drops the time of day, so date2 is today's midnight.
        // date1 is now, so it is normally after date2, but both branches take the same year, month
        // and day.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date1 = null, endDate = null, date2 = null;
        int year1, month1, day1, year2, month2, day2;
        try {
            date1 = new Date();
            endDate = myFormat.parse(endDateString);
            date2 = myFormat.parse(myFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date1.after(date2)) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            year1 = cal1.get(Calendar.YEAR);
            month1 = cal1.get(Calendar.MONTH);
            day1 = cal1.get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date2);
            year1 = cal1.get(Calendar.YEAR);
            month1 = cal1.get(Calendar.MONTH);
            day1 = cal1.get(Calendar.DAY_OF_MONTH);
        }

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(endDate);
        year2 = cal2.get(Calendar.YEAR);
        month2 = cal2.get(Calendar.MONTH);
        day2 = cal2.get(Calendar.DAY_OF_MONTH);

        Calendar calDate1 = Calendar.getInstance();
        Calendar calDate2 = Calendar.getInstance();
        // Both dates are rebuilt from year, month and day only, after clear() has zeroed every
        // time field. The difference is therefore counted from midnight to midnight.
        calDate1.clear();
        calDate1.set(year1, month1, day1);
        calDate2.clear();
        calDate2.set(year2, month2, day2);

        // Get the represented date in milliseconds
        long milis1 = calDate1.getTimeInMillis();
        long milis2 = calDate2.getTimeInMillis();

        // Calculate difference in days (milliseconds per day)
        long diff = milis2 - milis1;
        // Rounded to whole days, so a daylight-saving change in between, which makes the span an
        // hour shorter or longer, is not counted. Example: an end date three days ahead gives 3 ×
        // 86,400,000 ms, which is 3 days. Any end date before today gives 0.
        float dayCount = Math.round(diff / 8.64E07F);

        if (dayCount < 0)
            dayCount = 0;

        return (int) dayCount + "";
    }

    // Base64-decode the input and XOR it with the repeating key
    private static String xorDecode(String input, String key) {
        // A null input or key returns null. So does any exception, including the modulo on an
        // empty key.
        if (input == null || key == null) return null;
        try {
            char[] keys = key.toCharArray();
            // The decoded bytes become a String in the platform default charset before the XOR.
            // Each char is XORed with the key char at its index modulo the key length; for a
            // 4-char key, char 5 uses key char 1.
            char[] chars = (new String(Base64.decodeBase64(input))).toCharArray();

            int len_chars = chars.length;
            int len_keys = keys.length;

            char[] source = new char[len_chars];

            for (int i = 0; i < len_chars; i++) {
                source[i] = (char) (chars[i] ^ keys[i % len_keys]);
            }

            return new String(source);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // Runs off the UI thread. Its result is handed to onPostExecute.
        return fetchStatus();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Take the JSON string returned by the API and parse it
        String apiResponse = (String) result;
        String status, details;
        // Only a non-empty response is parsed. An empty one goes to the retry branch below.
        if (!apiResponse.isEmpty()) {
            String type, endof, usage, quota, location, suspended, rate, rateTitle, rateMsg, share, shareTitle, shareMsg, timeSummary;
            try {
                // Top level object: {status: ..., info: {<data>}}
                JSONObject apiObject = (JSONObject) ((new JSONParser()).parse(apiResponse));

                status = (String) apiObject.get("status");
                // Any status other than "OK" ends here with the failure view. A missing status
                // throws and reaches the same failure handling below.
                if (!status.equals("OK")) {
                    ApiClient.hideLoadingPanel(fragment.rootView);
                    ((ScrollView) fragment.rootView.findViewById(R.id.connectionFragmentScroll)).setVerticalScrollBarEnabled(true);
                    fragment.showConnectionFailed();
                    return;
                }

                // Second level object: info.details holds the encoded account details
                JSONObject infoHash = (JSONObject) apiObject.get("info");
                details = (String) infoHash.get("details");
                details = xorDecode(details, ApiClient.getApiVersionKey());

                // Third level object: the decoded details as JSON
                JSONObject detailsHash = (JSONObject) (new JSONParser()).parse(details);

                // Read the account details
                type = (String) detailsHash.get("package");
                endof = (String) detailsHash.get("endof");
                usage = (String) detailsHash.get("usage");
                quota = (String) detailsHash.get("quota");
                location = (String) detailsHash.get("location");
                suspended = (String) detailsHash.get("suspended");
                rate = (String) detailsHash.get("rate");
                rateTitle = (String) detailsHash.get("rateTitle");
                rateMsg = (String) detailsHash.get("rateMsg");
                share = (String) detailsHash.get("share");
                shareTitle = (String) detailsHash.get("shareTitle");
                shareMsg = (String) detailsHash.get("shareMsg");

                // Grab ad details
                try {
                    // A missing or non-numeric "ads" value skips this whole block, so no ad
                    // setting is saved, not even firstAdNetwork.
                    int firstAdNetwork = Integer.valueOf((String) detailsHash.get("ads"));
                    SharedPreferences.Editor prefEditor = fragment.prefs.edit();
                    prefEditor.putInt("firstAdNetwork", firstAdNetwork);
                    if (fragment.adManager != null) {
                        // Every index below adNetworkCount is written. A missing or non-integer
                        // "adN" entry is stored as weight 0.
                        for (int i = 0; i < AdManager.adNetworkCount; ++i) {
                            if (detailsHash.containsKey("ad" + String.valueOf(i))) {
                                try {
                                    int adWeight = Integer.valueOf((String) detailsHash.get("ad" + String.valueOf(i)));
                                    prefEditor.putInt("adWeight" + String.valueOf(i), adWeight);
                                } catch (Exception ignore) {
                                    prefEditor.putInt("adWeight" + String.valueOf(i), 0);
                                }
                            } else {
                                prefEditor.putInt("adWeight" + String.valueOf(i), 0);
                            }
                        }
                        // The edits are committed only when adManager exists. loadAdWeights runs
                        // after the commit.
                        prefEditor.commit();
                        AdManager.loadAdWeights();
                    }
                } catch (Exception ignore) {
                }

                // A missing package is treated like "Trial": both become "Free".
                if (type == null || type.equals("Trial")) type = "Free";

                // Calculate the amount of days until end of premium package
                // Suspension overrides the plan text. Free plans show "Free"; other plans show e.g.
                // "3 Days Left". A missing suspended, or a missing or malformed endof of a paid plan,
                // throws here and is handled as corrupt data below.
                if (suspended.equals("1")) {
                    timeSummary = "Suspended";
                } else {
                    timeSummary = !type.equals("Free") ? daysBetween(endof) + " Days Left" : "Free";
                }
            } catch (Exception e) {
                // Corrupted data received or weird exception?
                // Any parse, cast or decode error above ends here and shows the failure view
                // instead of partial data.
                ApiClient.hideLoadingPanel(fragment.rootView);
                ((ScrollView) fragment.rootView.findViewById(R.id.connectionFragmentScroll)).setVerticalScrollBarEnabled(true);
                fragment.showConnectionFailed();
                return;
            }
            // Ok. Now based on these results let's generate some visual data for the user

            Calendar oneWeekAfter = Calendar.getInstance();
            // Now plus seven days. This is the cutoff for the "Extend Now" check.
            oneWeekAfter.add(Calendar.DAY_OF_MONTH, 7);
            Date dateWeekAfter = oneWeekAfter.getTime();

            // The progress bar is shown for every plan except Premium
            boolean showProgressBar; // Visibility of progress bar
            String transferSummary, dataLeftSummary;

            if (type.equals("Premium")) {
                transferSummary = "Unlimited";
                showProgressBar = false;
            } else {
                // Let's count how much data is left for the user to use
                BigInteger quotaInteger = new BigInteger(quota),
                        usageInteger = new BigInteger(usage),
                        dataLeftInteger = quotaInteger.subtract(usageInteger),
                        decimal = BigInteger.ZERO;
                // When usage is at or above the quota, the text is "no quota" instead of a
                // negative amount.
                if (dataLeftInteger.compareTo(BigInteger.ZERO) <= 0) {
                    dataLeftSummary = "no quota";
                } else {
                    // Let's shortify the number a little bit
                    String symbol = " B";
                    final BigInteger KILOBYTE = new BigInteger("1024");
                    // Each step divides by 1024 and keeps one truncated decimal digit, 0 to 9,
                    // from the remainder. Example: 1536 leaves remainder 512, and 512 × 10 / 1024
                    // = 5, giving "1.5 KB". 1100 gives "1.0 KB", and 500 gives "500.0 B". TB is
                    // the largest unit.
                    if (dataLeftInteger.compareTo(KILOBYTE) >= 0) {
                        symbol = " KB";
                        decimal = ((dataLeftInteger.add(dataLeftInteger.divide(KILOBYTE).
                                multiply(KILOBYTE).negate())).multiply(BigInteger.TEN)).
                                divide(KILOBYTE);
                        dataLeftInteger = dataLeftInteger.divide(KILOBYTE);
                    }
                    if (dataLeftInteger.compareTo(KILOBYTE) >= 0) {
                        symbol = " MB";
                        decimal = ((dataLeftInteger.add(dataLeftInteger.divide(KILOBYTE).
                                multiply(KILOBYTE).negate())).multiply(BigInteger.TEN)).
                                divide(KILOBYTE);
                        dataLeftInteger = dataLeftInteger.divide(KILOBYTE);
                    }
                    if (dataLeftInteger.compareTo(KILOBYTE) >= 0) {
                        symbol = " GB";
                        decimal = ((dataLeftInteger.add(dataLeftInteger.divide(KILOBYTE).
                                multiply(KILOBYTE).negate())).multiply(BigInteger.TEN)).
                                divide(KILOBYTE);
                        dataLeftInteger = dataLeftInteger.divide(KILOBYTE);
                    }
                    if (dataLeftInteger.compareTo(KILOBYTE) >= 0) {
                        symbol = " TB";
                        decimal = ((dataLeftInteger.add(dataLeftInteger.divide(KILOBYTE).
                                multiply(KILOBYTE).negate())).multiply(BigInteger.TEN)).
                                divide(KILOBYTE);
                        dataLeftInteger = dataLeftInteger.divide(KILOBYTE);
                    }
                    dataLeftSummary = (dataLeftInteger.toString() + "." +
                            decimal.toString() + symbol);
                }
                transferSummary = dataLeftSummary + " Left";
                showProgressBar = true;
            }

            // Show or hide the upgrade button depending on the plan
            if (type.equals("Free")) {
                // The button is shown only if the stored ACCOUNTTYPE is also Free and the upgrade
                // info is not already showing. Otherwise its visibility is left unchanged.
                if (fragment.prefs.getString("ACCOUNTTYPE", "").equals("Free")
                        && fragment.rootView.findViewById(R.id.upgradeInfoLayout).getVisibility() != View.VISIBLE) {
                    fragment.rootView.findViewById(R.id.upgradeButtonLayout).setVisibility(View.VISIBLE);
                }
            } else {
                fragment.rootView.findViewById(R.id.upgradeButtonLayout).setVisibility(View.GONE);
            }

            // Show "Extend Now" button if the plan ends within a week
            if (!type.equals("Free")) {
                try {
                    Date endDate = new Date();
                    // The parsed date is midnight of endof. Any end date before the cutoff,
                    // including one already past, shows the button. A parse failure leaves the
                    // button as it was.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    endDate = formatter.parse(endof);
                    if (endDate.before(dateWeekAfter)) {
                        ((Button) fragment.rootView.findViewById(R.id.upgradeAccountButton)).setText("Extend Now");
                        fragment.rootView.findViewById(R.id.upgradeAccountButton).setVisibility(View.VISIBLE);
                    }
                } catch (Exception ignore) {
                }
            }

            // Save this data
            SharedPreferences.Editor prefEditor = fragment.prefs.edit();
            // StatusUpdater reads these same keys back.
            prefEditor.putString("COUNTRY", location);
            prefEditor.putString("DAYSLEFT", timeSummary);
            prefEditor.putBoolean("TRANSFERVISIBLE", showProgressBar);
            prefEditor.putString("TRANSFERLEFT", transferSummary);
            prefEditor.putString("QUOTA", quota);
            prefEditor.putString("USAGE", usage);
            // commit writes synchronously, so the values are stored before updateUi runs.
            prefEditor.commit();

            // And refresh views based on generated data
            fragment.updateUi();

            // Test rate app
            if (rate != null && rate.equals("1")) {
                fragment.rateTitle = rateTitle;
                fragment.rateMessage = rateMsg;
                // rateLayout is looked up in the activity, not in the fragment's view.
                fragment.getActivity().findViewById(R.id.rateLayout).setVisibility(View.VISIBLE);
            }

            // Test share app
            if (share != null && share.equals("1")) {
                fragment.showShareDialog(shareTitle, shareMsg);
            }

            // Hide the loading panel and re-enable scrolling
            try {
                ApiClient.hideLoadingPanel(fragment.rootView);
                ((ScrollView) fragment.rootView.findViewById(R.id.connectionFragmentScroll)).setVerticalScrollBarEnabled(true);
            } catch (Exception ignore) {
            }

        } else {
            // http request failed
            fragment.failCount++;
            // The request is retried while fewer than five have failed; the fifth failure shows
            // the message. Nothing in this method resets failCount.
            if (fragment.failCount < 5) {
                fragment.scheduleStatusRefresh();
            } else {
                try {
                    ApiClient.hideLoadingPanel(fragment.rootView);
                    ((ScrollView) fragment.rootView.findViewById(R.id.connectionFragmentScroll)).setVerticalScrollBarEnabled(true);
                } catch (Exception ignore) {
                }

                // Insufficient data pulled. Tell the user we couldn't communicate with the Server
                fragment.showErrorDialog("Connection Failed!");
            }
        }
    }
}
