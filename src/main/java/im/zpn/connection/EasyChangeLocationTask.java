/*
 * Username-only counterpart of the account change task. It sends "easy_change_location" with the
 * stored username and the location id from the first execute argument. No password is sent. A
 * sending failure becomes an empty result. An "OK" status restarts MainActivity, first turning an
 * active connection into a pending connect. Every other outcome shows a dialog and clears the
 * fragment's loading state.
 */
package im.zpn.connection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.vpn.MainActivity;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class EasyChangeLocationTask extends AsyncTask
{
    final LocationFragment fragment;

    EasyChangeLocationTask(LocationFragment fragment)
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
            String locationId = params[0];
            result = fragment.apiClient.sendRequest(new String[] { "easy_change_location", user, locationId } );
        } catch (Exception exception)
        {
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // The String[] given to execute arrives here unchanged as params, so the cast holds and
        // params[0] is the location id.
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
                    // While the view is not shown, a successful reply triggers neither a restart
                    // nor a dialog.
                    if (fragment.rootView.isShown())
                    {
                        // An active connection is stored as not connected but marked to connect
                        // again before the activity restarts.
                        if (fragment.prefs.getBoolean("CONNECTED", false))
                        {
                            SharedPreferences.Editor editor;

                            editor = fragment.prefs.edit();
                            editor.putBoolean("CONNECT", true);
                            editor.putBoolean("CONNECTED", false);
                            editor.commit();
                        }
                        // Loading is not cleared here because the hosting activity finishes right
                        // after MainActivity is started.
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
                // A parse failure, or a reply without a string status, is reported the same way as
                // a refused change.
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
