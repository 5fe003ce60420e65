/*
 * Tests the settings screen and the screens it reaches (device info, power, name and password,
 * network mode, update, privacy and manual pages, not-found search) by linking MainActivity to a
 * WifiCamera on loopback and tapping as a user would. connect starts the camera and waits for its
 * 0x14 command, openSettings taps ib_settings and builds the activity that was started, and every
 * screen built through start is kept in opened so tearDown can destroy it. The camera's received
 * frames are read by poll, which drains them from the camera's queue, so a frame is seen by one
 * lookup only. The main looper is moved on by hand through idle and advance, with the
 * choreographer paused.
 */
package jaldano.femto.com.rtsp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jaldano.femto.com.rtsp.Adapter.wifiAdapter;
import jaldano.femto.com.rtsp.Utility.PrefUtils;
import wificamera.WifiCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the settings and device screens, each job run as a user runs it against the Wi-Fi
 * camera stand-in on loopback (connected through MainActivity, settings opened with ib_settings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-hdpi")
public class SettingsTest {
    /**
     * Null in tests that run without a camera; tearDown checks before stopping it.
     */
    private WifiCamera camera;
    private ActivityController<MainActivity> main;
    /**
     * Every screen built by start(), destroyed in tearDown before main.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Else each frame of a running animator (the progress bars) moves the clock on by itself.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Child screens are destroyed first, then the main screen, then the devices are dropped,
        // and only then does the camera stop.
        for (ActivityController<?> c : opened) {
            c.destroy();
        }
        if (main != null) {
            main.destroy();
        }
        Host.dropDevices();
        if (camera != null) {
            camera.stop();
        }
    }

    // ---- the ten jobs ----

    @Test
    public void listShowsWifiModelRowsAndExits() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        // rows() reads only laid-out children, so this is what the 720dp-high screen shows for a
        // Wi-Fi model.
        assertEquals(labels(s, R.string.chooselanguage, R.string.devcieinfo, R.string.devcieonoff,
                R.string.changedevinfo, R.string.networkmode, R.string.Update, R.string.privacy,
                R.string.restore), rows(s));
        Host.tap(s, R.id.buttonExit);
        assertTrue(s.isFinishing());
    }

    @Test
    public void usbModelGetsShortList() throws Exception {
        // Model "A6L" must get only five rows: no power, name, or network-mode rows.
        SettingActivity s = connectAndOpenSettings("A6L");
        assertEquals(labels(s, R.string.chooselanguage, R.string.devcieinfo, R.string.Update,
                R.string.privacy, R.string.restore), rows(s));
    }

    @Test
    public void languageRelabelsRowsAtOnceIsStoredAndMainFollows() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        // Main is paused so that its resume below must pick up the new language.
        main.pause();
        // Spinner item 0 must switch to Chinese; item 1, used further down, back to English.
        pickLanguage(s, 0);
        assertEquals(Arrays.asList("语言", "设备信息", "设备电源", "修改设备名称或密码", "设备网络模式",
                "检查更新", "隐私政策", "恢复出厂设置"), rows(s));
        assertEquals("设置", ((TextView) s.findViewById(R.id.textViewSetting)).getText().toString());
        assertEquals("cn", PrefUtils.getString("language", "", s));
        Host.tap(s, R.id.buttonExit);
        main.resume();
        // The main screen, once resumed, must show its manual label in Chinese too.
        assertEquals("用户手册", ((TextView) main.get().findViewById(R.id.rb_manual)).getText().toString());

        main.pause();
        SettingActivity again = openSettings();
        pickLanguage(again, 1);
        assertEquals("Language", rows(again).get(0));
        assertEquals("en", PrefUtils.getString("language", "", again));
    }

    @Test
    public void deviceInfoAsksTheCameraForItsVersionOnce() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        tapRow(s, R.string.devcieinfo);
        // The first tap must ask the camera with command 0x08.
        sent(0x08);
        assertTrue(Host.waitFor(() -> "V1.0\nHW1.0".equals(message()), 3000));
        assertEquals(s.getString(R.string.version), dialogText(R.id.textViewAddWifiTitle));
        Host.tapInDialog(R.id.btn_okOnly);

        tapRow(s, R.string.devcieinfo);
        assertEquals("V1.0\nHW1.0", message());
        // The second tap must show the same text without asking again: no 0x08 arrives within 300
        // ms.
        assertNull(poll(0x08, 300));
    }

    @Test
    public void cameraRowsSayDisconnectedWithoutACamera() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Agrees to the disclaimer; no camera is started in this test.
        Host.tapInDialog(R.id.btn_ok);
        SettingActivity s = openSettings();
        for (int row : new int[] {R.string.devcieinfo, R.string.changedevinfo, R.string.networkmode,
                R.string.restore}) {
            // Cleared so message() reads this row's dialog and not one left by the previous row.
            ShadowDialog.reset();
            tapRow(s, row);
            assertEquals(s.getString(R.string.devicedisconnected), message());
        }
        // No row may open a screen while no camera is linked.
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void powerOffAsksSendsNoticesAndCloses() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        powerSwitch(s).performClick();
        idle();
        assertEquals(s.getString(R.string.confirmpoweroff), message());
        Host.tapInDialog(R.id.btn_cancel);
        // Cancel must turn the switch back on and send no power-off command (0x06) within 300 ms.
        assertTrue(Host.waitFor(() -> powerSwitch(s).isChecked(), 2000));
        assertNull(poll(0x06, 300));

        powerSwitch(s).performClick();
        idle();
        Host.tapInDialog(R.id.btn_ok);
        // Only after OK does the camera get 0x06; the notice then closes the settings screen.
        sent(0x06);
        assertEquals(s.getString(R.string.devicepoweroff), message());
        Host.tapInDialog(R.id.btn_okOnly);
        assertTrue(s.isFinishing());
    }

    @Test
    public void changeNameAndPasswordCheckInputAndShowTheAnswer() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        ChangeDevInfoctivity c = openChangeDevInfo(s);
        // The name field starts filled with the camera's name.
        assertEquals("CAM-TEST", text(c, R.id.et_inputbox1));
        // A name of only spaces counts as empty.
        assertEquals(c.getString(R.string.inputempty), confirm(c, null, "   "));
        // 31 characters are refused while the 30 of substring(1) are accepted.
        String longest = "N123456789012345678901234567890";
        assertEquals(c.getString(R.string.invalidinput), confirm(c, null, longest));
        confirm(c, null, longest.substring(1));
        // The camera must get the name, as UTF-8 after the frame header, with command 0x11.
        assertEquals(longest.substring(1), payload(sent(0x11)));
        assertTrue(Host.waitFor(() -> c.getString(R.string.changenamesucc).equals(message()), 3000));
        assertEquals(longest.substring(1), camera.getName());
        Host.tapInDialog(R.id.btn_okOnly);
        assertTrue(c.isFinishing());

        ChangeDevInfoctivity p = openChangeDevInfo(s);
        p.findViewById(R.id.rb_item_change_pwd).performClick();
        assertEquals(p.getString(R.string.newpassword), text(p, R.id.tv_lable1));
        // Seven characters are refused; eight that differ between the fields fail the match check.
        assertEquals(p.getString(R.string.invalidinput), confirm(p, "abcdefg", "abcdefg"));
        assertEquals(p.getString(R.string.passwordconfirmerror), confirm(p, "abcdefgh", "abcdefgX"));
        // Accepted although its eight characters take 12 bytes in UTF-8.
        confirm(p, "密码abcdef", "密码abcdef");
        assertEquals("密码abcdef", payload(sent(0x0e)));
        assertTrue(Host.waitFor(() -> p.getString(R.string.passwordchangesuccess).equals(message()), 3000));
        assertEquals("密码abcdef", camera.getPassword());
    }

    @Test
    public void updateShowsVersionAndOpensTheStoreForTheLanguage() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        tapRow(s, R.string.Update);
        // The message joins the up-to-date text, the version "2.4", a blank line and the
        // go-to-update text.
        assertEquals(s.getString(R.string.noneedupdate) + "2.4\n\n" + s.getString(R.string.gotoupdate), message());
        Host.tapInDialog(R.id.btn_ok);
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jaldano.femto.com.rtsp", store.getDataString());

        // After switching to Chinese the same button must open a different store link.
        pickLanguage(s, 0);
        tapRow(s, R.string.Update);
        Host.tapInDialog(R.id.btn_ok);
        assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=jaldano.femto.com.rtsp",
                shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyAndManualPagesFollowTheStoredLanguage() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        // Each entry: stored language code, then the privacy and manual asset names it must load.
        String[][] pages = {{"en", "privacy_en", "manual_en"}, {"cn", "privacy_zh", "manual_zh"}};
        for (String[] page : pages) {
            // Stored directly, without the spinner, so only the stored value can decide the pages.
            PrefUtils.putString("language", page[0], s);
            tapRow(s, R.string.privacy);
            Activity privacy = start(PrivacyPolicyActivity.class, shadowOf(s).getNextStartedActivity());
            assertEquals("file:///android_asset/" + page[1] + ".html",
                    shadowOf((WebView) privacy.findViewById(R.id.service_item)).getLastLoadedUrl());
            // The manual is opened from the main screen, which must read the same stored language.
            Host.tap(main.get(), R.id.rb_manual);
            Activity manual = start(ManualActivity.class, shadowOf(main.get()).getNextStartedActivity());
            assertEquals("file:///android_asset/" + page[2] + ".html",
                    shadowOf((WebView) manual.findViewById(R.id.manual)).getLastLoadedUrl());
        }
    }

    @Test
    public void factoryResetAsksSendsAndShowsTheAnswer() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        tapRow(s, R.string.restore);
        assertEquals(s.getString(R.string.confirmreset), message());
        Host.tapInDialog(R.id.btn_ok);
        // The reset frame carries command 0x0d and a two-byte payload.
        byte[] reset = sent(0x0d);
        assertEquals(Arrays.toString(new byte[] {0x55, 0x77, 0x0d, 0, 2, (byte) 0xaa, (byte) 0xbb}),
                Arrays.toString(reset));
        assertTrue(Host.waitFor(() -> s.getString(R.string.devicereset).equals(message()), 3000));
    }

    @Test
    public void apToStaByPickingAScannedNetwork() throws Exception {
        SettingActivity s = connectAndOpenSettingsInApMode();
        tapRow(s, R.string.networkmode);
        assertEquals(s.getString(R.string.currentapmode), dialogText(R.id.tv_title_dialog));
        WifiManager wifi = (WifiManager) s.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Three results, one SSID in quotes: the list must show two rows with "Home" first, so
        // both "Home" entries end up as one row.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Office", -70), scan("\"Home\"", -40), scan("Home", -60)));
        s.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_list);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 2000));
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.textViewDeviceName)).getText().toString());
        // A password stored under the SSID key must be filled in when that network is picked.
        PrefUtils.putString("Home", "home1234", s);
        list.getChildAt(0).performClick();
        idle();

        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.et_name);
        assertEquals("Home", name.getText().toString());
        // A picked network's name cannot be edited.
        assertFalse(name.isEnabled());
        assertEquals("home1234", dialogText(R.id.et_password));
        Host.tapInDialog(R.id.btn_ok);
        // The payload is the SSID, a newline, then the password.
        assertEquals("Home\nhome1234", payload(sent(0x0b)));
        assertModeChanged(s);
    }

    @Test
    public void apToStaByTypingANetwork() throws Exception {
        SettingActivity s = connectAndOpenSettingsInApMode();
        tapRow(s, R.string.networkmode);
        Host.tapInDialog(R.id.buttoncustom);
        Dialog typed = ShadowDialog.getLatestDialog();
        assertTrue(typed.findViewById(R.id.et_name).isEnabled());
        ((EditText) typed.findViewById(R.id.et_name)).setText("Cafe");
        ((EditText) typed.findViewById(R.id.et_password)).setText("cafe1234");
        Host.tapInDialog(R.id.btn_ok);
        assertEquals("Cafe\ncafe1234", payload(sent(0x0b)));
        // A typed network's password is stored under its SSID for later picks.
        assertEquals("cafe1234", PrefUtils.getString("Cafe", "", s));
        assertModeChanged(s);
    }

    @Test
    public void apToStaByScanningAQrCode() throws Exception {
        SettingActivity s = connectAndOpenSettingsInApMode();
        // A WIFI: code gives the SSID from S and the password from P.
        scanQr(s, "WIFI:S:Lab;T:WPA;P:lab12345;;");
        assertEquals("Lab\nlab12345", payload(sent(0x0b)));
        assertModeChanged(s);
    }

    @Test
    public void staBackToAp() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        // On loopback the link is seen as mode 1 (STA).
        assertEquals(1, WifiDevice.getWifiDevice().getNetworkMode());
        tapRow(s, R.string.networkmode);
        Host.tapInDialog(R.id.imageButtonCancel); // closed: it asks for no more network lists
        // Six seconds with the dialog closed must send no "GETWIFILIST" broadcast.
        advance(6000);
        assertTrue(shadowOf(s.getApplication()).getBroadcastIntents().stream()
                .noneMatch(i -> "GETWIFILIST".equals(i.getStringExtra("TYPE"))));
        tapRow(s, R.string.networkmode);
        Host.tapInDialog(R.id.buttonSwitchApMode);
        // Switching to AP sends 0x0a with an empty payload: only the five header bytes.
        assertEquals(0, sent(0x0a).length - 5);
        assertModeChanged(s);
    }

    @Test
    public void rescanFromDeviceNotFoundFindsTheCameraAgainAndExitCloses() throws Exception {
        connect("X7");
        WifiDevice device = WifiDevice.getWifiDevice();
        // After the drop the camera must also see the link go.
        device.disconnect(); // the search has ended without the camera
        assertTrue(Host.waitFor(() -> !camera.isConnected(), 3000));
        // A null intent skips the class check in start().
        DeviceNotFoundMainActivity notFound = start(DeviceNotFoundMainActivity.class, null);
        Host.tap(notFound, R.id.buttonSearchDevice);
        assertTrue(notFound.isFinishing());
        // The search button closes the not-found screen and must relink within 10 s.
        assertTrue(Host.waitFor(() -> device.isDevConnected() && camera.isConnected(), 10000));

        DeviceNotFoundMainActivity other = start(DeviceNotFoundMainActivity.class, null);
        Host.tap(other, R.id.buttonExit);
        assertTrue(other.isFinishing());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void qrCodeOfAnOpenNetworkJoinsWithoutPasswordAndACodeWithoutSsidIsIgnored() throws Exception {
        SettingActivity s = connectAndOpenSettingsInApMode();
        // Text without WIFI: must do nothing: no dialog left open, no 0x0b within 500 ms, and the
        // screen stays open.
        scanQr(s, "no network here");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(poll(0x0b, 500));
        assertFalse(s.isFinishing());
        // The T field may come before S; with nopass the payload ends right after the newline.
        scanQr(s, "WIFI:T:nopass;S:Guest;;");
        assertEquals("Guest\n", payload(sent(0x0b)));
    }

    @Test
    public void refusalsShowFailureAndNoAnswerTimesOut() throws Exception {
        SettingActivity s = connectAndOpenSettings("X7");
        ChangeDevInfoctivity c = openChangeDevInfo(s);
        // A 0x04 status naming command 0x11, 0x0e or 0x0b with 1 after it must show that command's
        // failure message.
        camera.sendStatus(0x04, (byte) 0x11, (byte) 1);
        assertTrue(Host.waitFor(() -> c.getString(R.string.changenamefail).equals(message()), 3000));
        camera.sendStatus(0x04, (byte) 0x0e, (byte) 1);
        assertTrue(Host.waitFor(() -> c.getString(R.string.changepasswordfailed).equals(message()), 3000));
        camera.sendStatus(0x04, (byte) 0x0b, (byte) 1);
        assertTrue(Host.waitFor(() -> s.getString(R.string.setmodefail).equals(message()), 3000));
        assertFalse(s.isFinishing());

        tapRow(s, R.string.networkmode);
        // The camera stops before the switch, so no answer can come.
        camera.stop();
        Host.tapInDialog(R.id.buttonSwitchApMode);
        // No timeout at 7.0 s but one by 7.6 s, so the limit lies in between.
        advance(7000);
        assertFalse(s.getString(R.string.operationtimeout).equals(message()));
        advance(600);
        assertEquals(s.getString(R.string.operationtimeout), message());
    }

    /** A short screen shows five rows, so a rebind gives each row its own holder back. */
    @Test
    @Config(qualifiers = "w480dp-h320dp-land-hdpi")
    public void powerSwitchRedrawnOnAfterTheNoticeSaysNothingMore() {
        // No camera here: the power row must still answer the tap.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.tapInDialog(R.id.btn_ok);
        SettingActivity s = openSettings();
        ShadowDialog.reset();
        powerSwitch(s).performClick();
        // The switch must be back on with exactly one dialog shown.
        assertTrue(Host.waitFor(() -> powerSwitch(s).isChecked(), 2000));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wifiListRowsShowTheNetworkName() {
        Context c = RuntimeEnvironment.getApplication();
        // Built with two null arguments and a FrameLayout parent, bound at position 0 with view
        // type 0.
        wifiAdapter adapter = new wifiAdapter(null, null, c);
        adapter.addFriends(Arrays.asList(scan("Home", -40)));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(c), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Home", ((TextView) row.itemView.findViewById(R.id.textViewDeviceName)).getText().toString());
    }

    // ---- the user's steps ----

    private void connect(String model) throws Exception {
        // Name "CAM-TEST" is what the name screen shows first.
        camera = new WifiCamera("CAM-TEST", model, new byte[] {0, 0, 0, 0x14}, 55, 0x10);
        camera.start();
        main = Host.openMain(0);
        // poll(0x14, 0) checks once without waiting; each check drains the frames received so far.
        assertTrue("the camera did not connect", Host.waitFor(() -> WifiDevice.getWifiDevice() != null
                && WifiDevice.getWifiDevice().isConnected() && poll(0x14, 0) != null, 20000));
    }

    private SettingActivity connectAndOpenSettings(String model) throws Exception {
        connect(model);
        return openSettings();
    }

    /** The camera seen as its own hotspot (AP); on loopback the app sees it as STA. */
    private SettingActivity connectAndOpenSettingsInApMode() throws Exception {
        connect("X7");
        // Set to 0 on the device object so the settings screen treats the link as AP.
        WifiDevice.getWifiDevice().setNetworkMode(0);
        return openSettings();
    }

    private SettingActivity openSettings() {
        Host.tap(main.get(), R.id.ib_settings);
        SettingActivity s = start(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity());
        // Waits up to 2 s for rows; the result is not checked here.
        Host.waitFor(() -> !rows(s).isEmpty(), 2000);
        return s;
    }

    private ChangeDevInfoctivity openChangeDevInfo(SettingActivity s) {
        tapRow(s, R.string.changedevinfo);
        return start(ChangeDevInfoctivity.class, shadowOf(s).getNextStartedActivity());
    }

    /**
     * When an intent is given it must name this class; the screen is kept for tearDown and posted
     * work is run.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        if (intent != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    private static void pickLanguage(SettingActivity s, int item) {
        Spinner spinner = rowView(s, 0).findViewById(R.id.language);
        // Row 1's label is the sign the relabel happened; picking the language already shown never
        // changes it, so the assert fails after 2 s.
        String before = rows(s).get(1);
        spinner.setSelection(item);
        assertTrue(Host.waitFor(() -> !rows(s).get(1).equals(before), 2000));
    }

    private static Switch powerSwitch(SettingActivity s) {
        // If the power row is missing, indexOf gives -1 and the lookup has no view to search.
        return rowView(s, rows(s).indexOf(s.getString(R.string.devcieonoff))).findViewById(R.id.switchOnOff);
    }

    private static void tapRow(SettingActivity s, int label) {
        int index = rows(s).indexOf(s.getString(label));
        assertTrue("no row " + s.getString(label), index >= 0);
        rowView(s, index).performClick();
        idle();
    }

    /** Confirms ChangeDevInfoctivity's inputs (first null: left as shown) and returns the message. */
    private static String confirm(ChangeDevInfoctivity c, String first, String second) {
        // Cleared so the result is null when the tap shows no dialog.
        ShadowDialog.reset();
        if (first != null) {
            ((EditText) c.findViewById(R.id.et_inputbox1)).setText(first);
        }
        ((EditText) c.findViewById(R.id.et_inputbox2)).setText(second);
        Host.tap(c, R.id.bt_change);
        return message();
    }

    private void scanQr(SettingActivity s, String content) {
        tapRow(s, R.string.networkmode);
        Host.tapInDialog(R.id.buttonScan);
        // The scan must start the capture activity for a result; its text comes back in
        // "codedContent".
        ShadowActivity.IntentForResult scan = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.yzq.zxinglibrary.android.CaptureActivity", scan.intent.getComponent().getClassName());
        shadowOf(s).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", content));
        idle();
    }

    /** The camera answered success: the notice shows, its confirm closes the settings screen. */
    private static void assertModeChanged(SettingActivity s) {
        assertTrue(Host.waitFor(() -> s.getString(R.string.setmodesuccess).equals(message()), 3000));
        Host.tapInDialog(R.id.btn_okOnly);
        assertTrue(s.isFinishing());
    }

    // ---- what the screen shows, what the camera got ----

    private static List<String> rows(SettingActivity s) {
        // Reads only the rows laid out on screen, top to bottom.
        RecyclerView list = s.findViewById(R.id.SettingRecycleview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.menuLabel)).getText().toString());
        }
        return rows;
    }

    private static View rowView(SettingActivity s, int index) {
        return ((ViewGroup) s.findViewById(R.id.SettingRecycleview)).getChildAt(index);
    }

    private static List<String> labels(Context c, int... ids) {
        List<String> labels = new ArrayList<>();
        for (int id : ids) {
            labels.add(c.getString(id));
        }
        return labels;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog == null ? null : dialog.findViewById(R.id.textViewContent);
        // Null when there is no dialog, no content view, or the dialog is no longer showing.
        return content == null || !dialog.isShowing() ? null : content.getText().toString();
    }

    /** The command frame (from 55 77) the camera got with this CMD, waiting up to 3 s. */
    private byte[] sent(int cmd) {
        byte[] frame = poll(cmd, 3000);
        assertTrue("camera got no command " + Integer.toHexString(cmd), frame != null);
        return frame;
    }

    private byte[] poll(int cmd, long timeoutMs) {
        byte[][] found = new byte[1][];
        BooleanSupplier check = () -> {
            // Frames with another command are removed and lost, so a later lookup cannot find
            // them.
            for (byte[] f; (f = camera.commands().poll()) != null; ) {
                // Byte 2 holds the command; & 0xff reads it unsigned.
                if ((f[2] & 0xff) == cmd) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        };
        // A timeout of 0 means one pass over what has already arrived.
        if (!check.getAsBoolean() && timeoutMs > 0) {
            Host.waitFor(check, timeoutMs);
        }
        return found[0];
    }

    private static String payload(byte[] frame) {
        // The payload starts after the five header bytes.
        return new String(frame, 5, frame.length - 5, StandardCharsets.UTF_8);
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        // -level % 10 gives the last digit: -40 gives 40 % 10 = 0, so the levels used here all end
        // in ":00".
        r.BSSID = "02:00:00:00:00:0" + (-level % 10);
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        return r;
    }

    /** Lets the main looper's clock run on by this much, in 100 ms steps as time passes. */
    private static void advance(long ms) {
        // Moving on in 100 ms steps lets each timer run at its own time, in order.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void idle() {
        // Runs what is due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
