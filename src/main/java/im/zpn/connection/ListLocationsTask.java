/*
 * Fetches the location list for account logins, sending the stored username and password, and
 * fills the fragment's list with an "Auto" row followed by the server's locations. The reply's
 * info.locations field is Base64 text that decodes to a JSON array whose entries carry iso, name,
 * isFree, p2p and id strings. locationIds and freeFlags are rebuilt in step with the items, so
 * index i matches list position i for LocationFragment.changeLocation.
 */
package im.zpn.connection;

import android.os.AsyncTask;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.Locale;

final class ListLocationsTask extends AsyncTask
{
    final LocationFragment fragment;

    ListLocationsTask(LocationFragment fragment)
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
            String pass = fragment.prefs.getString("PASS", "");
            result = fragment.apiClient.sendRequest(new String[] { "list_locations", user, pass } );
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
        // Loading is cleared first, so the list reappears whether the reply succeeds or an error
        // dialog follows.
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
                String icon;

                jsonParser = new JSONParser();
                reply = (JSONObject) jsonParser.parse(result);

                // A non-OK status yields empty text, which cannot be parsed as an array, so the
                // catch shows "Connection Failed!".
                String encoded = ((String) reply.get("status")).equals("OK") ? (String) ((JSONObject) reply.get("info")).get("locations") : "";
                decodedBytes = Base64.decodeBase64(encoded);
                array = (JSONArray)jsonParser.parse(new String(decodedBytes));
                location_list = new ArrayList();
                fragment.locationIds = new ArrayList();
                fragment.freeFlags = new ArrayList();

                // Position 0 is always the "Auto" entry: id "0", treated as free, no p2p label,
                // and icon resource 0.
                fragment.locationIds.add("0");
                fragment.freeFlags.add(true);
                location_list.add(new LocationItem("0", "1", "0", "Auto", 0));

                for (int i = 0; i < array.size(); i++)
                {
                    JSONObject entry = (JSONObject) array.get(i);

                    String iso = (String) entry.get("iso");
                    String name = (String) entry.get("name");
                    String isFree = (String) entry.get("isFree");
                    String p2p = (String) entry.get("p2p");
                    String id = (String) entry.get("id");
                    // For example, iso "DE" gives "flag_de"; Locale.ENGLISH keeps the lowercasing
                    // independent of the device language. A missing iso field throws and ends in
                    // the error dialog.
                    icon = "flag_" + iso.toLowerCase(Locale.ENGLISH);

                    fragment.locationIds.add(id);
                    // Only the exact string "1" marks a location as free; any other value makes it
                    // premium-only for free accounts.
                    fragment.freeFlags.add(isFree.equals("1"));
                    // getIdentifier returns 0 when no drawable has the built name.
                    location_list.add(new LocationItem (id, isFree, p2p, name, fragment.getResources().getIdentifier(icon, "drawable", fragment.rootView.getContext().getPackageName())));
                }

                // Each successful load installs a fresh click listener and adapter.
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
