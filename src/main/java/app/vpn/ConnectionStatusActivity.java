/*
 * Hosts the VPN client's main screen: a navigation drawer built from saved preferences, plus a
 * frame where fragments are added once and then shown or hidden by index. Drawer clicks, hardware
 * keys and layout button handlers all lead into showFragment, which does nothing while ApiClient
 * reports a loading panel as visible. Indexes 0, 1, 2, 6 and 7 map to fragments tagged with their
 * index. Indexes 3, 4, 5 and 8 instead launch support mail, terms, logout or share intents.
 * currentPosition records the shown index, so the next call can hide it and Back and
 * onActivityResult know what is on screen.
 */
package app.vpn;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import im.zpn.connection.AppsFragment;
import im.zpn.connection.ConnectionFragment;
import im.zpn.connection.LocationFragment;
import im.zpn.connection.SettingsFragment;
import im.zpn.connection.UpgradeFragment;
import im.zpn.drawer.DrawerListAdapter;
import im.zpn.model.MenuItem;
import im.zpn.network.ActivityResultHandler;
import im.zpn.network.ApiClient;

import java.util.ArrayList;

public class ConnectionStatusActivity extends Activity {

	private ListView drawerList;
	

	private String[] navDrawerItems;

	private TypedArray navDrawerIcons;

	private VpnProfile vpnProfile;
	/**
	 * Index last shown by showFragment, starting at 0. It is the tag of the fragment to hide on
	 * the next switch, and Back returns to 0 whenever it is anything else.
	 */
	private int currentPosition;

	private DrawerLayout drawerLayout;

	private DrawerListAdapter drawerAdapter;

	/**
	 * Holds MenuItem objects whose order must match the showFragment indexes, because a clicked
	 * row position is passed through unchanged: 0 header, 1 Upgrade, 2 Settings, 3 Support, 4
	 * Terms, 5 Logout.
	 */
	private ArrayList drawerItems;

	/**
	 * Set only when index 0 creates a new ConnectionFragment; rateClick falls back to RateAppTask
	 * when calling it fails.
	 */
	public ConnectionFragment homeFragment;

	/**
	 * Never assigned in this class; onActivityResult uses it only when it is non-null and position
	 * 1 is on screen.
	 */
	public ActivityResultHandler fragmentResultHandler;

	ApiClient apiClient;
	SharedPreferences preferences;

	/**
	 * Returns to the connection fragment unless a loading panel is visible under the clicked view.
	 */
	public void backButtonClick(View anchor){
		if(!apiClient.isLoadingPanelVisible(anchor))
			showFragment(0);
	}
	public void btnMenuShowClick(View anchor){
		if(!apiClient.isLoadingPanelVisible(anchor))
		drawerLayout.openDrawer(drawerList);
	}
	/**
	 * These handlers skip the anchor check because showFragment tests the content view itself.
	 */
	public void btnShareClick(View anchor){
		showFragment(8);
	}
	public void connectCountryButtonClicked(View anchor){
		showFragment(6);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try{
		// Any exception from the forwarded handler is swallowed, so the request-231 branch below
		// still runs.
		if(currentPosition == 1&&fragmentResultHandler!=null){
			fragmentResultHandler.handleActivityResult(requestCode, resultCode, data);
		}
		}catch(Exception ex){}
		
		// On a successful result for request 231, the returned profile UUID is loaded and handed
		// to LaunchVPN as a shortcut profile. This activity then finishes so it drops out of the
		// back stack.
		if (resultCode == Activity.RESULT_OK && requestCode == 231) {
			
			String profileUUID = data
					.getStringExtra("de.blinkt.openvpn.profileUUID");
			
			vpnProfile = de.blinkt.openvpn.core.o.a(this, profileUUID);
			
			{
				VpnProfile profile=vpnProfile;

				Intent shortcutIntent = new Intent(this,LaunchVPN.class);
				shortcutIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUuid()
						.toString());
				shortcutIntent.setAction(Intent.ACTION_MAIN);


				startActivity(shortcutIntent);
				finish();
				
			}
			
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Suppresses the enter animation; preferences and apiClient are created first because
		// showFragment, reached later in onCreate, needs both.
		overridePendingTransition(0, 0); 
		preferences =this.getApplicationContext().getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
		apiClient = new ApiClient(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_status);

		navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);

		navDrawerIcons = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		drawerList = (ListView) findViewById(R.id.list_slidermenu);

		drawerItems = new ArrayList();

		// adding nav drawer items to array
		
		 String appType = preferences.getString("APPTYPE","");
		 String userName = preferences.getString("USER","");
		 String pkgType = preferences.getString("ACCOUNTTYPE","");
		 String email = preferences.getString("EMAIL","");
		
		// Stays empty if the package lookup fails, so the header or footer then shows no version.
		String version = "";
		try {
		    version = "v"+ this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		
			
			
		
		// APPTYPE "ACCOUNT" gets a header with user name, account type, email and version, plus
		// Logout at position 5. Any other value, including a missing key, gets an empty header and
		// a footer carrying the version, and only rows 0 to 4.
		if(appType.equals("ACCOUNT")){
			drawerItems.add(new MenuItem(userName,
					navDrawerIcons.getResourceId(0, -1),pkgType,email,version));
			drawerItems.add(new MenuItem("Upgrade", navDrawerIcons.getResourceId(
					1, -1)));
			drawerItems.add(new MenuItem("Settings", navDrawerIcons.getResourceId(
					2, -1)));
			drawerItems.add(new MenuItem("Support", navDrawerIcons.getResourceId(
					3, -1)));
			drawerItems.add(new MenuItem("Terms of Service", navDrawerIcons.getResourceId(
					4, -1)));
			drawerItems.add(new MenuItem("Logout", navDrawerIcons.getResourceId(
					5, -1)));
			
			// Recycled only after the last getResourceId call, since a recycled TypedArray can no
			// longer be read.
			navDrawerIcons.recycle();
			
			drawerList.setOnItemClickListener(new ServerItemClickListener());
			
			drawerAdapter = new DrawerListAdapter(
					getApplicationContext(), drawerItems);
			drawerList.setAdapter(drawerAdapter);
			// Only a fresh start shows the connection fragment; after recreation the fragment
			// manager restores the fragments added earlier.
			if (savedInstanceState == null) {
			
				showFragment(0);
				
				

			}
			

			
			
		
		
		}else{
			drawerItems.add(new MenuItem());
					
			drawerItems.add(new MenuItem("Upgrade", navDrawerIcons.getResourceId(
					1, -1)));
			drawerItems.add(new MenuItem("Settings", navDrawerIcons.getResourceId(
					2, -1)));
			drawerItems.add(new MenuItem("Support", navDrawerIcons.getResourceId(
					3, -1)));
			drawerItems.add(new MenuItem("Terms of Service", navDrawerIcons.getResourceId(
					4, -1)));
			
			
			LayoutInflater inflater = (LayoutInflater)this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View footerView = inflater.inflate(R.layout.drawer_list_footer, null, false);
			// The footer is added before setAdapter and marked unselectable, so tapping it never
			// reaches ServerItemClickListener.
			drawerList.addFooterView(footerView, null, false);
			
			TextView footerVersion=(TextView)footerView.findViewById(R.id.footer_version);
			footerVersion.setText(version);
			navDrawerIcons.recycle();
			drawerList.setOnItemClickListener(new ServerItemClickListener());
			drawerAdapter = new DrawerListAdapter( getApplicationContext(), drawerItems);
			drawerList.setAdapter(drawerAdapter);
			if (savedInstanceState == null) {
				
				showFragment(0);
				
			}
			
			

			
		}
		
	
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// While a loading panel is visible, every key falls through to default handling.
		if (apiClient.isLoadingPanelVisible(getWindow().getDecorView()
				.findViewById(android.R.id.content)))
			return super.onKeyDown(keycode, e);

		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
			drawerLayout.openDrawer(drawerList);
			return true;

		case KeyEvent.KEYCODE_BACK:

			if (apiClient.isLoadingPanelVisible(getWindow().getDecorView()
					.findViewById(android.R.id.content))) {
				return true;
			} else {
				// Back on any other fragment returns to index 0. On index 0 it sends a HOME
				// intent, so the activity is left running instead of finishing.
				if (currentPosition != 0)
					showFragment(0);
				else {

					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);
					return true;

				}

			}
			return true;

		}

		return super.onKeyDown(keycode, e);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Delegates to the home fragment; if it is null or throws, RateAppTask runs instead with the
	 * argument "2".
	 */
	public void rateClick(View anchor){

	
		
		try {
			
			homeFragment.rateClick(anchor);
		} catch (Exception e) {
			new RateAppTask(ConnectionStatusActivity.this).execute("2");
		}
	
	}
	public void selectAppButtonClicked(View anchor){
		showFragment(7);
		
	}
public void upgradeAccountButtonClicked(View anchor){
		
		showFragment(1);
			
	}
	
	/**
	 * Looks up an existing fragment by its index tag, creates or launches on a miss, then hides
	 * the current one and shows the target. Example: the first showFragment(6) from position 0
	 * adds a LocationFragment tagged "6", hides "0", shows "6", checks drawer row 6 and sets
	 * currentPosition to 6. A second call finds "6" and calls refresh() on it instead.
	 */
	public final void showFragment(int index) {
		if(!apiClient.isLoadingPanelVisible(getWindow().getDecorView()
				.findViewById(android.R.id.content)))
		{
		Fragment fragment = getFragmentManager().findFragmentByTag(String.valueOf(index));
				
		if (preferences.getString("APPTYPE", "").equals("EASYCONNECT")) {
			
				
				
		}

		if (fragment == null) {
			

			switch (index) {
			case 0:
				fragment = new ConnectionFragment();
				homeFragment = (ConnectionFragment) fragment;
				break;
			case 1:
				fragment = new UpgradeFragment();
				break;
			case 2:
				fragment = new SettingsFragment();
				break;
				
			case 3: {
			
				String usernameSubject="";
				if (preferences.getString("APPTYPE", "").equals("EASYCONNECT")) {
			
					// For EASYCONNECT the subject carries only the first 12 characters of the
					// stored user name.
					usernameSubject = preferences.getString("USER","").substring(0,12);
				}else{			
					usernameSubject = preferences.getString("USER","");
				}
				 Intent i = new Intent(Intent.ACTION_SEND);
				   i.setType("message/rfc822");
				   i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@examplenet.example"});
				  
				   i.putExtra(Intent.EXTRA_SUBJECT, "Examplenet Android Support ("+usernameSubject+")");
				   try {
				       startActivity(Intent.createChooser(i, "Send support mail..."));
				   } catch (ActivityNotFoundException ex) {
				       Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				   }
				break;
			}
			case 4: {
				
				
				Uri uri = Uri.parse("https://examplenet.example/terms-of-service");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			}
			case 5: {
				
				
				// Logout clears the connection flags and the stored password and commits
				// synchronously before MainActivity starts and this activity finishes.
				SharedPreferences.Editor prefEditor = preferences.edit();
				prefEditor.putBoolean("CONNECTED", false);
				prefEditor.putBoolean("CONNECT", false);
				prefEditor.remove("PASS");
				prefEditor.commit();
				startActivity(new Intent(this,MainActivity.class));
				finish();
				break;
			}
			case 6:
				fragment = new LocationFragment();
				break;
			case 7:
				fragment = new AppsFragment();
				break;
			
			case 8: {
				
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Examplenet, best free vpn for android.");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Unblock websites, secure your internet, protect your privacy.\nReliable, fast and free vpn for everyone at \n\nhttps://play.google.com/store/apps/details?id=net.examplenet.app");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "Share via"));
				break;
			}
			default:
				break;
			}

			// The new fragment is added to the frame under its decimal index tag, so later calls
			// find it instead of creating another; showing it happens in the transaction below.
			if (fragment != null) {
				FragmentManager frgManager = getFragmentManager();
				frgManager
						.beginTransaction()
						.add(R.id.frame_container, fragment,String.valueOf(index))
						.commit();

				

			}

			
		} else {
			
			switch (index) {
			case 0:
				// Existing fragments at 0 and 6 are refreshed on every revisit; failures are
				// ignored.
				try {
					((ConnectionFragment) fragment)
							.refresh();
				} catch (Exception e) {
				}
				break;
			
            case 6:
                try {
                    ((LocationFragment) fragment).refresh();
                } catch (Exception e) {
                }
                break;
			default:
				break;
			}
			

		}

		// Intent-only indexes leave fragment null, so they log here and leave currentPosition and
		// the drawer's checked row unchanged.
		if (fragment == null) {

			Log.e("MainActivity", "Error in creating fragment");

		} else {

			FragmentTransaction ft = getFragmentManager().beginTransaction();

			// hide the current fragment
			Fragment currentFragment = getFragmentManager().findFragmentByTag(String.valueOf(
					currentPosition));
			// When index equals currentPosition, the same fragment is hidden and shown again in
			// one transaction.
			if (currentFragment != null) {
				ft.hide(currentFragment);
			}

			// show next fragment
			ft.show(fragment);
			ft.commit();
			// update selected item, then close the drawer

			drawerList.setItemChecked(index, true);
			drawerList.setSelection(index);

			
			drawerLayout.closeDrawer(drawerList);
			currentPosition = index;
		}
		}
	}

	/**
	 * Passes the tapped drawer row straight to showFragment as its index, ignoring taps while a
	 * loading panel is visible.
	 */
	private class ServerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			if (apiClient.isLoadingPanelVisible(getWindow().getDecorView()
					.findViewById(android.R.id.content)))
				return;

			showFragment(position);

		}
	}

}
