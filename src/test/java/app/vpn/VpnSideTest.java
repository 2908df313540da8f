/*
 * Runs the app's VPN-facing activities under Robolectric. The tests cover launching a stored
 * profile from a shortcut UUID through the consent step, both answers of the disconnect dialog,
 * importing an .ovpn asset, writing a profile's start config from stored settings, and the file
 * picker's inline, Base64, size-limit and clear results. keep stores a profile first, so the
 * launch and disconnect tests have something to start. run then makes the started service
 * reachable by later binds. A listener collects each reported level, and the service that run
 * created is looked at again after every test.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.o;
import de.blinkt.openvpn.core.s;
import de.blinkt.openvpn.core.v;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * LaunchVPN, DisconnectVPN, ConfigConverter and FilePickerActivity, against the engine
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public final class VpnSideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Levels are kept in arrival order, and the tests read only the last entry.
     */
    private final List<s> levels = new ArrayList<>();
    /**
     * The UUID, message and resource id are ignored, so only the level is recorded.
     */
    private final v listener = (uuid, msg, resId, level) -> levels.add(level);
    /**
     * Set only by run, so it stays null in tests that never start the service.
     */
    private OpenVPNService service;

    @After
    public void stopEngine() {
        VpnStatus.b(listener);
        // Both checks are needed: service is null when run was never called, and c() is already
        // null after an accepted disconnect, as the disconnect test asserts.
        if (service != null && service.c() != null) {
            service.c().c();
        }
    }

    private VpnProfile keep() throws Exception {
        // The stored config text is a single client line. buildIntent writes it at the start of
        // the config file, which buildIntentWritesTheLoginsServerCaAndConfig checks.
        VpnProfile profile = new VpnProfile("zpn2.1", "client\n");
        o.a(app).addProfile(profile);
        return profile;
    }

    private static Intent shortcut(String uuid) {
        // This extra is how the tests tell LaunchVPN which profile to start. A value matching no
        // stored profile leads to the error dialog instead.
        return new Intent(Intent.ACTION_MAIN).putExtra("de.blinkt.openvpn.shortcutProfileUUID", uuid);
    }

    /** What Android does with a started service: runs it, and hands its binder to later binds. */
    private void run(Intent started) {
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1).get();
        // Without this registration, a later bindService for OpenVPNService, such as the
        // disconnect screen's, would not be answered with this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(started));
        // Idling runs whatever the service posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchVpnStartsTheProfileByUuidAndAnUnknownOneShowsAnErrorThatCloses() throws Exception {
        VpnProfile profile = keep();
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, shortcut(profile.getUuid().toString()))
                .setup().get();
        // Robolectric's VpnService.prepare asks for consent, as a first connect on a device does.
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The wait moves the looper on until LaunchVPN finishes after consent. Only then is the
        // service intent read.
        TestHost.until(launch::isFinishing);
        // getNextStartedService removes the recorded intent, so the null check further down sees
        // only starts made after this point.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        assertEquals(profile.getUuid().toString(), started.getStringExtra("de.blinkt.openvpn.profileUUID"));
        // The listener is handed over only after the launch, so the last level collected comes
        // from run.
        VpnStatus.a(listener);
        run(started);
        assertEquals(s.LEVEL_CONNECTED, levels.get(levels.size() - 1));

        // No profile has this UUID, so LaunchVPN shows a dialog. Its positive button finishes the
        // activity without starting a service.
        LaunchVPN unknown = Robolectric.buildActivity(LaunchVPN.class, shortcut("unknown")).setup().get();
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(unknown.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchVpnWaitsForConsentAndRefusedStartsNothing() throws Exception {
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, shortcut(keep().getUuid().toString()))
                .setup().get();
        // The consent request is taken but not answered yet, to show that LaunchVPN stays open
        // while waiting for it.
        Intent consent = shadowOf(launch).getNextStartedActivity();
        assertFalse(launch.isFinishing());
        // RESULT_CANCELED is the refusal: the activity finishes and records no service start.
        shadowOf(launch).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disconnectVpnAsksThenStopsTheRunningVpnAndMarksItDisconnected() throws Exception {
        // The service is started straight from the profile's own intent, without going through
        // LaunchVPN.
        run(keep().buildIntent(app));
        VpnStatus.a(listener);
        DisconnectVPN disconnect = Robolectric.buildActivity(DisconnectVPN.class).setup().get();
        // Idling runs posted work, so the dialog exists before press looks up the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(disconnect.isFinishing());
        assertEquals(s.LEVEL_NOTCONNECTED, levels.get(levels.size() - 1));
        assertNull(service.c());
        // The userDisconnected flag lives in the default shared preferences, not in the app's
        // MyPrefs.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("userDisconnected", false));
    }

    @Test
    public void disconnectVpnNoLeavesTheVpnRunning() throws Exception {
        run(keep().buildIntent(app));
        DisconnectVPN disconnect = Robolectric.buildActivity(DisconnectVPN.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(disconnect.isFinishing());
        assertNotNull(service.c());
    }

    private Intent importing(String uri) {
        // An IMPORT_PROFILE action with a data URI is the import request. The android_asset URIs
        // name files among the app's assets.
        return new Intent(app, ConfigConverter.class).setAction("de.blinkt.openvpn.IMPORT_PROFILE")
                .setData(Uri.parse(uri));
    }

    @Test
    public void configConverterImportsTheBundledProfileAsZpnVersion() throws Exception {
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class,
                importing("file:///android_asset/zpn.ovpn")).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(converter).getResultCode());
        // The imported profile is named "zpn" plus the app's versionName, so version 2.1 gives
        // "zpn2.1". The result intent must carry that profile's UUID.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(o.a(app).a("zpn" + version).getUuid().toString(),
                shadowOf(converter).getResultIntent().getStringExtra("de.blinkt.openvpn.profileUUID"));
    }

    @Test
    public void configConverterCancelsAnUnreadableFile() {
        // No such asset exists, so the read fails and the converter ends with RESULT_CANCELED.
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class,
                importing("file:///android_asset/missing.ovpn")).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
    }

    @Test
    public void buildIntentWritesTheLoginsServerCaAndConfig() throws Exception {
        // commit writes synchronously, so buildIntent below already reads these three values.
        TestHost.prefs().edit().putString("SERVER", "10.1.2.3").putString("SERVERCERT", "CERT")
                .putString("CONFIG", "auth-nocache").commit();
        Intent intent = keep().buildIntent(app);
        // The config is not put in the intent. It is written to a file whose path travels in the
        // CONFIG_FILE extra.
        String conf = new String(Files.readAllBytes(
                new File(intent.getStringExtra("de.blinkt.openvpn.CONFIG_FILE")).toPath()));
        // The expected file has the profile text first, then a remote line for SERVER, SERVERCERT
        // inside a ca block, and the CONFIG text. Passing conf as the message shows the whole file
        // on failure.
        assertTrue(conf, conf.startsWith("client\n") && conf.contains("\nremote 10.1.2.3\n")
                && conf.contains("<ca>\nCERT\n</ca>\n") && conf.contains("auth-nocache"));
    }

    private FilePickerActivity pick(Intent intent, String name) throws Exception {
        File dir = Files.createTempDirectory("pick").toFile();
        Files.write(new File(dir, "a.ovpn").toPath(), "client\n".getBytes());
        // 2 * 1024 * 1024 + 1 is 2097153 bytes, one byte over 2 MiB. setLength sizes the file
        // without writing its contents.
        new RandomAccessFile(new File(dir, "big.ovpn"), "rw").setLength(2 * 1024 * 1024 + 1);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                intent.putExtra("START_DATA", dir.getPath())).setup().get();
        // Position 0 is taken to be a.ovpn and position 1 big.ovpn, the two files in name order.
        shadowOf((ListView) picker.findViewById(android.R.id.list))
                .performItemClick(name.equals("a.ovpn") ? 0 : 1);
        // Idling lets the click's work finish before the result or dialog is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static String result(Activity activity) {
        // RESULT_OK is asserted first, so a cancelled picker fails here instead of quietly
        // returning null.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("RESULT_PATH");
    }

    @Test
    public void filePickerReturnsTheChosenFileInline() throws Exception {
        // An inline result is the file's text prefixed with the [[INLINE]] marker.
        assertEquals("[[INLINE]]client\n", result(pick(new Intent(), "a.ovpn")));
    }

    @Test
    public void filePickerEncodesBase64WhenAskedAndRejectsFilesOver2MiB() throws Exception {
        Intent base64 = new Intent().putExtra("de.blinkt.openvpn.BASE64ENCODE", true);
        // With BASE64ENCODE set, the text after the marker is the Base64 form of the file's
        // content, followed by a newline.
        assertEquals("[[INLINE]]Y2xpZW50Cg==\n", result(pick(base64, "a.ovpn")));

        FilePickerActivity picker = pick(new Intent(), "big.ovpn");
        // A file over the limit leaves the picker open and shows an error dialog whose message
        // begins with import_error_message.
        assertFalse(picker.isFinishing());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(app.getString(R.string.import_error_message)));
    }

    @Test
    public void filePickerClearReturnsAnEmptyResult() {
        // Here START_DATA holds an inline value, not a directory. SHOW_CLEAR_BUTTON asks for the
        // clear control, which the test takes to be the first child of the fragment's view.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, new Intent()
                .putExtra("START_DATA", "[[INLINE]]client").putExtra("de.blinkt.openvpn.SHOW_CLEAR_BUTTON", true))
                .setup().get();
        ((ViewGroup) picker.getFragmentManager().findFragmentById(android.R.id.content).getView())
                .getChildAt(0).performClick();
        // Clearing still returns RESULT_OK, but without a RESULT_PATH extra, so result gives null.
        assertNull(result(picker));
    }
}
