/*
 * Fetches the location list for the username-only mode, sending just the stored username, and
 * fills the fragment's list view with the result. The reply's info.locations field holds Base64
 * text that decodes to a JSON array of objects with id and name. Along with the adapter items, the
 * task rebuilds the fragment's locationIds and freeFlags so that index i in each matches list
 * position i, which LocationFragment.changeLocation relies on.
 */
package im.zpn.connection;

import android.os.AsyncTask;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;

final class EasyListLocationsTask extends AsyncTask
{
    final LocationFragment fragment;

    EasyListLocationsTask(LocationFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    private String fetchLocations()
    {
        String result = "";
        try
        {
            String user = fragment.prefs.getString("USER", "");
            result = fragment.apiClient.sendRequest(new String[] { "easy_list_locations", user } );
        } catch (Exception exception)
        {
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        return fetchLocations();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        String result = (String) obj;
        // Loading is cleared before the result is checked, so the list becomes visible again even
        // when an error dialog follows.
        fragment.setLoading (false);
        if (!result.isEmpty())
        {
            try
            {
                JSONObject reply;
                JSONParser jsonParser;
                byte[] decodedBytes;
                JSONArray array;
                ArrayList location_list;

                jsonParser = new JSONParser();
                reply = (JSONObject) jsonParser.parse(result);

                // A status other than "OK" gives empty text, which cannot be parsed into an array,
                // so the catch below shows "Connection Failed!".
                String encoded = ((String) reply.get("status")).equals("OK") ? (String) ((JSONObject) reply.get("info")).get("locations") : "";
                decodedBytes = Base64.decodeBase64(encoded);
                array = (JSONArray)jsonParser.parse(new String(decodedBytes));
                location_list = new ArrayList();
                fragment.locationIds = new ArrayList();
                fragment.freeFlags = new ArrayList();

                for (int i = 0; i < array.size(); i++)
                {
                    JSONObject entry = (JSONObject) array.get(i);

                    String name = (String) entry.get("name");
                    String id = (String) entry.get("id");

                    fragment.locationIds.add(id);
                    // Every location in this mode counts as free, so changeLocation never shows
                    // the premium message for these rows.
                    fragment.freeFlags.add(true);
                    // The two-argument LocationItem leaves iconRes at 0 and p2p false. An id that
                    // is not a decimal integer throws and ends in the error dialog.
                    location_list.add(new LocationItem (id, name));
                }

                // A new click listener and adapter replace the previous ones after every
                // successful load.
                fragment.locationList.setOnItemClickListener(new LocationItemClickListener(fragment));
                LocationAdapter adapter = new LocationAdapter(fragment.rootView.getContext(), location_list);
                fragment.locationList.setAdapter(adapter);
            }
            catch (Exception exception)
            {
                fragment.showDialog("Connection Failed!");
            }
        }
        else
        {
            fragment.showDialog("Connection Failed!");
        }
    }
}
