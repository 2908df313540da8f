package im.zpn.connection;

import android.os.AsyncTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Asks the server for an invoice for a package and, on success, starts the purchase for it.
 */
final class NewInvoiceTask extends AsyncTask
{
    final UpgradeFragment fragment;
    String productId;

    NewInvoiceTask(UpgradeFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    /**
     * Sends "new_invoice" with the stored USER and PASS. Any exception yields "".
     */
    private String sendInvoiceRequest(String... params)
    {
        String result = "";
        try
        {
            String user = fragment.prefs.getString("USER", "");
            String pass = fragment.prefs.getString("PASS", "");
            productId = params[0];
            result = fragment.apiClient.sendRequest(new String[] { "new_invoice", user, pass, "&package=" + productId } );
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
        return sendInvoiceRequest(args);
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
                    fragment.startPurchase(productId, (String) ((JSONObject) reply.get("info")).get("invoice"));
                else
                    fragment.showDialog("Invoice Error!");
            } catch (Exception exception)
            {
                fragment.showDialog("Invoice Error!");
            }
        }
        else
        {
            fragment.showDialog("Connection Failed!");
        }
    }
}
