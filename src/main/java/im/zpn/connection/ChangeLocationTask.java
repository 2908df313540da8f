/*
 * Sends a location change for an account login in the background and handles the server's JSON
 * reply on the UI thread. The username and password come from the fragment's preferences, and the
 * location id comes from the first execute argument. Any failure while sending yields an empty
 * string. On an "OK" status the task restarts MainActivity, first turning an active connection
 * into a pending connect. A non-OK status or an unreadable reply shows an error dialog and clears
 * the fragment's loading state.
 */
package im.zpn.connection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.vpn.MainActivity;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class ChangeLocationTask extends AsyncTask
{
    final LocationFragment fragment;

    ChangeLocationTask(LocationFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    private String sendChangeRequest(String... params)
    {
        String result = "";
        try
        {
            String user = fragment.prefs.getString("USER", "");
            String pass = fragment.prefs.getString("PASS", "");
            String locationId = params[0];
            result = fragment.apiClient.sendRequest(new String[] { "change_location", user, pass, locationId } );
        } catch (Exception exception)
        {
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // LocationFragment passes a String[] to execute, and that array arrives here as params
        // itself, so the cast holds; params[0] is the location id.
        String[] args  = (String[]) params;
        return sendChangeRequest(args);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        String result = (String) obj;
        if (!result.isEmpty())
        {
            try
            {
                JSONObject reply;
                JSONParser jsonParser;

                jsonParser = new JSONParser();
                reply = (JSONObject) jsonParser.parse(result);
                if (((String) reply.get("status")).equals("OK"))
                {
                    // The reply is acted on only while the fragment's view is on screen; otherwise
                    // nothing further happens.
                    if (fragment.rootView.isShown())
                    {
                        // If a connection is up, CONNECTED is cleared and CONNECT is set, leaving
                        // the stored flags as a pending connect rather than an established one.
                        if (fragment.prefs.getBoolean("CONNECTED", false))
                        {
                            SharedPreferences.Editor editor;

                            editor = fragment.prefs.edit();
                            editor.putBoolean("CONNECT", true);
                            editor.putBoolean("CONNECTED", false);
                            editor.commit();
                        }
                        // The current activity finishes after a new MainActivity starts, so this
                        // path does not clear loading.
                        fragment.startActivity(new Intent(fragment.getActivity(), MainActivity.class));
                        fragment.getActivity().finish ();
                    }
                }
                else
                {
                    fragment.showDialog("Location Change Error!");
                    fragment.setLoading(false);
                }
            } catch (Exception exception)
            {
                // A missing status field or a reply that is not a JSON object also ends here.
                fragment.showDialog("Location Change Error!");
                fragment.setLoading(false);
            }
        }
        else
        {
            fragment.showDialog("Connection Failed!");
            fragment.setLoading(false);
        }
    }
}
