/*
 * Drives the album, viewer and report screens end to end under Robolectric on files written into
 * the album folder, then checks lists, dialogs, intents and files. Each test makes its own files
 * with photo and video and opens screens through album and viewer. It acts with tap, swipe, touch,
 * confirm and type, each of which idles the main looper afterwards so posted work has run, and
 * reads results back through row, text, groups and shows. setUp gives every test the folder, the
 * database and a fixed now, and tearDown destroys every activity recorded in running. Photo widths
 * double as identities: a shown bitmap's width tells which file the viewer picked.
 */
package jaldano.femto.com.rtsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.Adapter.photoAdapter;
import jaldano.femto.com.rtsp.CustomerUI.TextViewWithLable;
import jaldano.femto.com.rtsp.Utility.PhotoFileInfo;
import jaldano.femto.com.rtsp.Utility.SqlUtil;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album (PhotoActivity), the viewer (PlayPhotoVideoActivity) and the report (MedicalReport) on files in the
 * album folder made as the app makes them: JPEG photos, and videos with their length stored in SqlUtil.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-hdpi")
public class AlbumTest {
    /**
     * Milliseconds in a day and in a minute, used to space file times around now.
     */
    private static final long DAY = 24 * 3600 * 1000L, MIN = 60 * 1000L;
    /**
     * Each array lists one kind of view in a three-cell album row, ordered left, middle, right, so
     * index i always means cell i.
     */
    private static final int[] IMG = {R.id.imageViewIconLeft, R.id.imageViewIconMiddle, R.id.imageViewIconRight};
    private static final int[] CELL = {R.id.constraintLeft, R.id.constraintMiddle, R.id.constraintRight};
    /**
     * The cells' length labels, which stay invisible on photo rows.
     */
    private static final int[] LENGTH = {R.id.leftTextLayout, R.id.middleTextLayout, R.id.rightTextLayout};
    private static final int[] TITLE = {R.id.textViewLeftTitle, R.id.textViewMiddleTitle, R.id.textViewRightTitle};
    private static final int[] CHECK = {R.id.buttonRightIconLeft, R.id.buttonRightIconMiddle, R.id.buttonRightIconRight};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity a test builds is added here, so tearDown can destroy it.
     */
    private final List<ActivityController<?>> running = new ArrayList<>();
    /**
     * Album folder path with a trailing slash, so file names can be appended directly.
     */
    private String dir;
    /** Noon yesterday: older than any file the app writes in a test, and minutes before it keep its day. */
    private long now;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Each test gets a new external files folder, but FileProvider keeps the roots it read first for the
        // life of the JVM: forget them, as a new phone would not have them.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder the album lists, under the external files path that Utils.getSDPath returns.
        dir = Utils.getSDPath(app) + "littlegoosetemp/";
        new File(dir).mkdirs();
        // Videos keep their length in SqlUtil, so the database must be ready before video writes
        // to it.
        SqlUtil.getIns().initSql(app);
        Calendar noon = Calendar.getInstance();
        noon.add(Calendar.DAY_OF_MONTH, -1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        now = noon.getTimeInMillis();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : running) {
            // Ends every screen the test built, in the order they were built.
            c.destroy();
        }
    }

    @Test
    public void albumListsByDayThreeToARowAndDeletesTheSelected() {
        // Four photos one minute apart on now's day, and one a day older. At three to a row, the
        // first day needs two rows and the second needs one.
        for (int i = 0; i < 4; i++) {
            photo("p" + i + ".jpg", 40, now - i * MIN);
        }
        photo("old.jpg", 40, now - DAY);
        File v1 = video("v1.mp4", 75, now), v2 = video("v2.mp4", 3725, now - 2 * DAY);
        PhotoActivity a = album().get();
        ExpandableListView list = list(a);
        // Group titles are day strings, newest first.
        assertEquals(Arrays.asList(day(now), day(now - DAY)), groups(list));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        // Row 0 holds three photos and row 1 only the fourth, so row 1's other two cells are
        // hidden but keep their space.
        View full = row(a, 0, 0), half = row(a, 0, 1);
        assertEquals(View.VISIBLE, full.findViewById(CELL[2]).getVisibility());
        // Length labels are shown only for videos.
        assertEquals(View.INVISIBLE, full.findViewById(LENGTH[0]).getVisibility());
        assertEquals(View.VISIBLE, half.findViewById(CELL[0]).getVisibility());
        assertEquals(View.INVISIBLE, half.findViewById(CELL[1]).getVisibility());
        assertEquals(View.INVISIBLE, half.findViewById(CELL[2]).getVisibility());

        // Switching to videos regroups the list: v1 on now's day and v2 two days back, while the
        // photo-only day drops out.
        tap(a, R.id.rb_video);
        assertEquals(Arrays.asList(day(now), day(now - 2 * DAY)), groups(list));
        // Lengths come from the seconds stored in SqlUtil: 75 shows as 01:15, and 3725 (1 h 2 min
        // 5 s) as 01:02:05, with an hour part for 3725 but not for 75.
        assertEquals("01:15", text(row(a, 0, 0), TITLE[0]));
        assertEquals("01:02:05", text(row(a, 1, 0), TITLE[0]));

        // Edit mode swaps the report button for select-all and puts a check mark on each cell.
        tap(a, R.id.bt_edit);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_select_all).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.bt_report).getVisibility());
        assertEquals(View.VISIBLE, row(a, 0, 0).findViewById(CHECK[0]).getVisibility());
        // Selects one video; select-all then covers both videos of the shown list.
        row(a, 1, 0).findViewById(CHECK[0]).performClick();
        assertEquals(a.getString(R.string.albumselected, 1), text(a.getWindow().getDecorView(), R.id.tv_selected_count));
        tap(a, R.id.bt_select_all);
        assertEquals(a.getString(R.string.albumselected, 2), text(a.getWindow().getDecorView(), R.id.tv_selected_count));
        // Deleting removes both video files and their SqlUtil rows, leaves the video list empty,
        // and keeps the five photos in the folder.
        tap(a, R.id.bt_delete);
        confirm(a.getString(R.string.confirmdelete));
        assertFalse(v1.exists() || v2.exists());
        assertTrue(SqlUtil.getIns().queryFileData().isEmpty());
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals(5, new File(dir).list().length);
    }

    @Test
    public void viewerStepsThroughPhotosAcrossDaysAndStopsAtBothEnds() {
        // Widths 41 to 44 identify the photos. The times put a and b on now's day and c and d a
        // day earlier, so the viewer's order is a, b, c, d.
        photo("a.jpg", 41, now);
        photo("b.jpg", 42, now - MIN);
        photo("c.jpg", 43, now - DAY);
        photo("d.jpg", 44, now - DAY - MIN);
        PhotoActivity a = album().get();
        // Opening the middle cell of the first row picks b, shown as 2 of 4.
        row(a, 0, 0).findViewById(IMG[1]).performClick();
        PlayPhotoVideoActivity v = viewer(shadowOf(a).getNextStartedActivity(), -1);
        View gesture = v.findViewById(R.id.viewGesture);
        shows(v, now - MIN, 42, "2/4");
        // Next crosses from the last photo of one day to the first photo of the next.
        tap(v, R.id.imageButtonNext);
        shows(v, now - DAY, 43, "3/4");
        // Two more Nexts from c: the first reaches d, and the second is ignored at the end.
        tap(v, R.id.imageButtonNext);
        tap(v, R.id.imageButtonNext);
        shows(v, now - DAY - MIN, 44, "4/4");
        // Swipes from x 100 to 500 step back one photo each, from d to c and then to b.
        swipe(gesture, 100, 500, 400, 400);
        swipe(gesture, 100, 500, 400, 400);
        shows(v, now - MIN, 42, "2/4");
        // A third step back reaches a, and Prev there stays on a.
        swipe(gesture, 100, 500, 400, 400);
        tap(v, R.id.imageButtonPrev);
        shows(v, now, 41, "1/4");
        // A swipe the other way, from x 500 to 100, moves forward to b.
        swipe(gesture, 500, 100, 400, 400);
        shows(v, now - MIN, 42, "2/4");
    }

    @Test
    public void viewerPlaysPausesSeeksAndPlaysAgainAfterTheEnd() {
        // 75 seconds stored, so the viewer's player is given 75000 ms below.
        File file = video("v.mp4", 75, now);
        PhotoActivity a = album().get();
        tap(a, R.id.rb_video);
        row(a, 0, 0).findViewById(IMG[0]).performClick();
        PlayPhotoVideoActivity v = viewer(shadowOf(a).getNextStartedActivity(), 75000);
        VideoView video = v.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        View root = v.getWindow().getDecorView();
        // The viewer plays the file by its path and starts playing at once.
        assertEquals(file.getAbsolutePath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(time(now) + "  (1/1)", text(root, R.id.textViewMediaDate));
        assertEquals("01:15", text(root, R.id.textViewDuration));
        // Each tap on play/pause toggles both the player state and the icon.
        tap(v, R.id.playPauseVideoButton);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(R.mipmap.playvideo, icon(v));
        tap(v, R.id.playPauseVideoButton);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(R.mipmap.pausevideo, icon(v));

        SeekBar bar = v.findViewById(R.id.seekBar);
        // The x at the middle of the track between the paddings. A tap there seeks to half of
        // 75000 ms, which is 37500, shown as 00:37 with the half second dropped.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        swipe(bar, middle, middle, bar.getHeight() / 2f, bar.getHeight() / 2f);
        assertEquals(37500, video.getCurrentPosition());
        assertEquals("00:37", text(root, R.id.textViewCurrentDuration));

        // Completion shows the full length and the play icon; tapping play afterwards must start
        // the player again.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals("01:15", text(root, R.id.textViewCurrentDuration));
        assertEquals(R.mipmap.playvideo, icon(v));
        tap(v, R.id.playPauseVideoButton);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(R.mipmap.pausevideo, icon(v));
    }

    @Test
    public void viewerShowsInfoSharesSavesAndDeletes() throws IOException {
        File photo = photo("a.jpg", 64, now);
        File video = video("v.mp4", 75, now);
        ActivityController<PhotoActivity> ac = album();
        PhotoActivity a = ac.get();
        row(a, 0, 0).findViewById(IMG[0]).performClick();
        PlayPhotoVideoActivity v = viewer(shadowOf(a).getNextStartedActivity(), -1);

        // A 50 ms touch is a tap on the gesture view, which opens the file information dialog.
        touch(v.findViewById(R.id.viewGesture), 200, 200, 50);
        // Lines are joined with CRLF, and the size is bytes over 1024 with two decimals, formatted
        // with Locale.CHINA.
        String info = v.getString(R.string.fileinfo) + "\r\n\r\n" + v.getString(R.string.itemname) + "a.jpg\r\n"
                + v.getString(R.string.time) + time(now) + "\r\n" + v.getString(R.string.resolution) + "64*48\r\n"
                + String.format(Locale.CHINA, "%s%.2fKB", v.getString(R.string.size), photo.length() / 1024f);
        assertEquals(info, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(v, R.id.rb_share);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share Uri is served by the app's FileProvider under the album root; reading it back
        // must give the file's exact bytes.
        assertEquals("content://jaldano.femto.com.rtsp.fileprovider/album/a.jpg", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }

        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(v.getContentResolver());
        // Registering a stream for the first inserted image row captures what the download writes
        // to the gallery.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        tap(v, R.id.rb_download);
        // Saving inserts one MediaStore row named after the file under Pictures, then copies the
        // photo's bytes into it.
        ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("a.jpg", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_PICTURES, saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), gallery.toByteArray());
        assertEquals(v.getString(R.string.downloadsuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Back in the album, which is still alive, the video list opens the video in a new viewer.
        tap(a, R.id.rb_video);
        row(a, 0, 0).findViewById(IMG[0]).performClick();
        v = viewer(shadowOf(a).getNextStartedActivity(), 75000);
        tap(v, R.id.rb_delete);
        confirm(v.getString(R.string.confirmdelete));
        // Deleting from the viewer finishes it and removes both the file and its SqlUtil row.
        assertTrue(v.isFinishing());
        assertFalse(video.exists());
        assertTrue(SqlUtil.getIns().queryFileData().isEmpty());
        // The album is paused and resumed, as on returning from the viewer, before its list is
        // checked.
        ac.pause().resume();
        assertEquals(0, list(a).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void reportFromSelectedPhotosIsSavedIntoTheAlbum() {
        // Three photos on one day: a at now, b a minute earlier and c two minutes earlier, shown
        // as a, b, c in one row.
        File p0 = photo("a.jpg", 41, now), p2 = photo("c.jpg", 43, now - 2 * MIN);
        photo("b.jpg", 42, now - MIN);
        PhotoActivity a = album().get();
        tap(a, R.id.bt_edit);
        // Selects c, then a. In edit mode a tap on a photo selects it instead of opening the
        // viewer, and the report button appears once photos are selected.
        row(a, 0, 0).findViewById(IMG[2]).performClick();
        row(a, 0, 0).findViewById(IMG[0]).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bt_report).getVisibility());
        tap(a, R.id.bt_report);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Arrays.asList(p2.getAbsolutePath(), p0.getAbsolutePath()),
                intent.getStringArrayListExtra("selected image"));
        ActivityController<MedicalReport> rc = Robolectric.buildActivity(MedicalReport.class, intent).setup();
        running.add(rc);
        MedicalReport r = rc.get();
        // Lets work posted by the report screen run before the screen is used.
        idle(200);

        // Tapping the name field opens a chain of input dialogs: the name, then the sex, then a
        // third that is left empty and cancelled with the negative button.
        tap(r, R.id.tl_name);
        type("Alice", AlertDialog.BUTTON_POSITIVE);
        type("F", AlertDialog.BUTTON_POSITIVE);
        type("", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Alice", ((TextViewWithLable) r.findViewById(R.id.tl_name)).getmText().toString());
        assertEquals("F", ((TextViewWithLable) r.findViewById(R.id.tl_sex)).getmText().toString());
        GridView grid = r.findViewById(R.id.gv_images);
        // One grid cell per selected image, each labelled with its default image number.
        assertEquals(2, grid.getChildCount());
        assertEquals(r.getString(R.string.image) + "2", text(grid.getChildAt(1), R.id.tv_imgdes));
        // The edited caption must stay with image 1. When the view is reused for position 1 it
        // shows image 2's default again, and rebinding position 0 brings the edited caption back.
        grid.getChildAt(0).findViewById(R.id.tv_imgdes).performClick();
        type("Left ear", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Left ear", text(grid.getChildAt(0), R.id.tv_imgdes));
        View reused = grid.getAdapter().getView(1, grid.getChildAt(0), grid); // as on scrolling
        assertEquals(r.getString(R.string.image) + "2", text(reused, R.id.tv_imgdes));
        assertEquals("Left ear", text(grid.getAdapter().getView(0, reused, grid), R.id.tv_imgdes));

        // Saving is awaited with Host.waitFor for up to 3000 ms, until the newest dialog's message
        // begins with the expected text.
        tap(r, R.id.bt_confirm);
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("成功"), 3000));
        // The report is saved into the album folder as a JPEG named with the typed name followed
        // by 14 digits.
        File[] reports = new File(dir).listFiles((d, name) -> name.matches("Alice\\d{14}\\.jpg"));
        assertEquals(1, reports.length);
        Bitmap page = BitmapFactory.decodeFile(reports[0].getPath());
        // The page bitmap is as wide as cl_reportout and as tall as hv_report_out.
        assertEquals(r.findViewById(R.id.cl_reportout).getWidth(), page.getWidth());
        assertEquals(r.findViewById(R.id.hv_report_out).getHeight(), page.getHeight());

        // A new album lists the report first, as the newest file, and the viewer opens it at the
        // page's width.
        PhotoActivity again = album().get();
        row(again, 0, 0).findViewById(IMG[0]).performClick();
        PlayPhotoVideoActivity v = viewer(shadowOf(again).getNextStartedActivity(), -1);
        assertEquals(page.getWidth(), ((BitmapDrawable) ((ImageView) v.findViewById(R.id.mainPhoto)).getDrawable())
                .getBitmap().getWidth());
    }

    @Test
    public void albumDeletesOnlyWhatIsSelectedInTheShownListRowlessToo() throws IOException {
        // One photo, one recorded video, and a copied video a minute older that has no SqlUtil
        // row.
        File photo = photo("p.jpg", 40, now);
        File kept = video("kept.mp4", 75, now);
        File copied = new File(dir + "copied.mp4");
        Files.write(copied.toPath(), new byte[2048]);
        copied.setLastModified(now - MIN);
        PhotoActivity a = album().get();
        // Selects the photo, then switches to videos; the count drops to 0, so a selection made in
        // the photo list does not carry over.
        tap(a, R.id.bt_edit);
        row(a, 0, 0).findViewById(IMG[0]).performClick();
        tap(a, R.id.rb_video);
        assertEquals(a.getString(R.string.albumselected, 0), text(a.getWindow().getDecorView(), R.id.tv_selected_count));
        tap(a, R.id.bt_delete);
        // With nothing selected, delete opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The copied video shows 00:00 because it has no stored length; it sits in the middle cell
        // after the newer kept video, and the third cell is hidden.
        assertEquals("00:00", text(row(a, 0, 0), TITLE[1]));
        assertEquals(View.INVISIBLE, row(a, 0, 0).findViewById(CELL[2]).getVisibility());
        // Only the copied video is selected and deleted; the photo and the kept video, with its
        // SqlUtil row, stay.
        row(a, 0, 0).findViewById(IMG[1]).performClick();
        tap(a, R.id.bt_delete);
        confirm(a.getString(R.string.confirmdelete));
        assertFalse(copied.exists());
        assertTrue(photo.exists() && kept.exists());
        assertTrue(SqlUtil.getIns().queryFileData().containsKey(kept.getAbsolutePath()));
        // The day keeps a single row, holding the kept video.
        assertEquals(1, list(a).getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void viewerGesturesUpSharesLongPressAsksToDeleteDownCloses() {
        File photo = photo("a.jpg", 41, now);
        PhotoActivity a = album().get();
        row(a, 0, 0).findViewById(IMG[0]).performClick();
        PlayPhotoVideoActivity v = viewer(shadowOf(a).getNextStartedActivity(), -1);
        View gesture = v.findViewById(R.id.viewGesture);
        // A finger moving up from y 600 to 100 shares, which opens the chooser.
        swipe(gesture, 300, 300, 600, 100);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(v).getNextStartedActivity().getAction());
        // Holding for 800 ms is a long press, which asks to delete; cancelling keeps both the file
        // and the viewer.
        touch(gesture, 300, 300, 800);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getString(R.string.confirmdelete), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(photo.exists());
        assertFalse(v.isFinishing());
        // A swipe down from y 100 to 600 closes the viewer without deleting anything.
        swipe(gesture, 300, 300, 100, 600);
        assertTrue(v.isFinishing());
        assertTrue(photo.exists());
    }

    @Test
    public void photoRowsBindWithEachPhotosOwnVisibleMark() {
        // The adapter is built with its first two arguments null and bound by hand, without any
        // RecyclerView.
        photoAdapter adapter = new photoAdapter(null, null, app);
        // The last field, YES or NO, picks each row's mark: isvisible for a and invisible for b.
        adapter.addDevices(Arrays.asList(new PhotoFileInfo("1", dir + "a.jpg", "", "0", "a.jpg", "YES"),
                new PhotoFileInfo("2", dir + "b.jpg", "", "0", "b.jpg", "NO")));
        // Show mode makes the mark visible on every row.
        adapter.setShowMode(true);
        for (int i = 0; i < 2; i++) {
            // A fresh holder per row checks that each bind sets the drawable from its own item,
            // not from the other row.
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(row, i);
            View mark = row.itemView.findViewById(R.id.buttonEdit);
            assertEquals(View.VISIBLE, mark.getVisibility());
            assertEquals(i == 0 ? R.drawable.isvisible : R.drawable.invisible,
                    shadowOf(mark.getBackground()).getCreatedFromResId());
        }
    }

    /**
     * Writes a JPEG of width by 48 whose colour varies with the width, then dates the file with
     * time.
     */
    private File photo(String name, int width, long time) {
        File file = new File(dir + name);
        Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(width * 3, 90, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The album groups and orders files by last-modified time, so the date is set after
        // writing.
        file.setLastModified(time);
        return file;
    }

    /** A recorded video as the recorder leaves it: the file, and its length in SqlUtil. */
    private File video(String name, int seconds, long time) {
        File file = new File(dir + name);
        try {
            // 2048 zero bytes: the album takes the length from SqlUtil, not from the file, as the
            // copied video with no row shows.
            Files.write(file.toPath(), new byte[2048]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        SqlUtil.getIns().insertFileData(file.getAbsolutePath(), String.valueOf(seconds));
        // Dated after writing, since writing would change the modification time.
        file.setLastModified(time);
        return file;
    }

    /** The album as MainActivity starts it. */
    private ActivityController<PhotoActivity> album() {
        // setup runs create, start, resume and visible in turn.
        ActivityController<PhotoActivity> c = Robolectric.buildActivity(PhotoActivity.class,
                new Intent(app, PhotoActivity.class)).setup();
        running.add(c);
        // Lets the album's posted loading finish.
        idle(100);
        return c;
    }

    /**
     * Starts the viewer with the album's intent. Its player reports durationMs as VideoView does once the clip is
     * prepared (-1 without a clip); Robolectric's stand-in player reports 0 unless told.
     */
    private PlayPhotoVideoActivity viewer(Intent intent, int durationMs) {
        ActivityController<PlayPhotoVideoActivity> c = Robolectric.buildActivity(PlayPhotoVideoActivity.class, intent).create();
        running.add(c);
        // Set after create, once the VideoView exists, and before start, resume and visible run.
        shadowOf((VideoView) c.get().findViewById(R.id.videoView)).setDuration(durationMs);
        c.start().postCreate(null).resume().visible();
        idle(100);
        return c.get();
    }

    /**
     * Checks the date line, written as the time, two spaces and "(n/total)", and the shown photo's
     * width, which identifies the file.
     */
    private void shows(PlayPhotoVideoActivity v, long time, int width, String position) {
        assertEquals(time(time) + "  (" + position + ")", text(v.getWindow().getDecorView(), R.id.textViewMediaDate));
        ImageView photo = v.findViewById(R.id.mainPhoto);
        assertEquals(width, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    /** The row-th row of three cells of a day in the album list, as drawn. */
    private static View row(Activity a, int group, int row) {
        ExpandableListView list = list(a);
        // Converts the child position to a flat list position, then to an index among the drawn
        // children, which begin at getFirstVisiblePosition; the result is null if the row is not
        // drawn.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static ExpandableListView list(Activity a) {
        return a.findViewById(R.id.elv_album);
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> days = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            days.add((String) list.getExpandableListAdapter().getGroup(i));
        }
        return days;
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    /** A finger going down at (x1, y1) and up at (x2, y2) within 40 ms (at once: a tap). */
    private static void swipe(View view, float x1, float x2, float y1, float y2) {
        // Three moves 10 ms apart at the quarter points; for example, x from 100 to 500 passes
        // 200, 300 and 400.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(100);
    }

    /** A finger held still at (x, y) for holdMs. */
    private static void touch(View view, float x, float y, long holdMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between down and up lets time-based gesture detection, such as a long press,
        // fire.
        idle(holdMs);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        // A longer idle after the up lets the posted handling of the gesture finish.
        idle(400);
    }

    /** Taps OK on the newest dialog after checking what it asks. */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Types into the newest input box and taps the button. */
    private static void type(String value, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the dialog, found depth first.
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
        edit.setText(value);
        dialog.getButton(button).performClick();
        idle(100);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null if there is none.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int icon(Activity v) {
        // The resource id that the play/pause button's current drawable was created from.
        return shadowOf(((ImageView) v.findViewById(R.id.playPauseVideoButton)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String day(long time) {
        // The day text the album uses for group titles, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    private static String time(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
