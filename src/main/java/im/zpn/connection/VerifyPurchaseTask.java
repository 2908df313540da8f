package im.zpn.connection;

import android.os.AsyncTask;

import app.vpn.ConnectionStatusActivity;
import im.zpn.network.ApiClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Sends a paid purchase to the server, which upgrades the account, and on success returns home,
 * whose refresh shows the new package.
 */
final class VerifyPurchaseTask extends AsyncTask
{
    final UpgradeFragment fragment;

    VerifyPurchaseTask(UpgradeFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    /**
     * Sends "verify_android" with the invoice and the purchase JSON, Base64 URL-safe as ApiClient
     * encodes user names. Any exception yields "".
     */
    private String sendVerifyRequest(String... params)
    {
        String result = "";
        try
        {
            String user = fragment.prefs.getString("USER", "");
            String pass = fragment.prefs.getString("PASS", "");
            String purchase = ApiClient.base64UrlEncode(params[1]);
            result = fragment.apiClient.sendRequest(new String[] { "verify_android", user, pass, "&invoice=" + params[0] + "&purchase=" + purchase } );
        } catch (Exception exception)
        {
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // execute() received the String[] itself as its varargs array, so this cast holds.
        String[] args  = (String[]) params;
        return sendVerifyRequest(args);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        String result = (String) obj;
        if (!result.isEmpty())
        {
            try
            {
                JSONObject reply = (JSONObject) new JSONParser().parse(result);
                if (((String) reply.get("status")).equals("OK"))
                {
                    fragment.showDialog("Your account has been upgraded!");
                    ((ConnectionStatusActivity) fragment.getActivity()).showFragment(0);
                }
                else
                    fragment.showDialog("Purchase Verification Error!");
            } catch (Exception exception)
            {
                fragment.showDialog("Purchase Verification Error!");
            }
        }
        else
        {
            fragment.showDialog("Connection Failed!");
        }
    }
}
