/*
 * Builds the album screen from the files in the album folder plus the database rows, which give
 * each video its id and stored length. reload scans the folder and splits the files into photo and
 * video lists of day groups. showList then hands the checked tab's lists to the single adapter,
 * resets the selection, expands every group and shows or hides the edit buttons. The adapter
 * reports selection counts back through a listener. Deleting and opening a report both read the
 * adapter's selection. Because onResume reloads, the lists are also filled right after onCreate.
 */
package jaldano.femto.com.rtsp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jaldano.femto.com.rtsp.Adapter.MyExpandableListViewAdapter;
import jaldano.femto.com.rtsp.Utility.BaseActivity;
import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.MyDialog;
import jaldano.femto.com.rtsp.Utility.PhotoFileInfo;
import jaldano.femto.com.rtsp.Utility.SqlUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Album: the photos and videos of the album folder, each list grouped by day (newest first).
 * A tap opens the viewer; edit mode selects items to delete or, for photos, to put in a report.
 */
public class PhotoActivity extends BaseActivity {
    private RadioButton rbVideo;
    private Button editButton;
    private Button selectAllButton;
    private Button deleteButton;
    private Button reportButton;
    private TextView tvSelectedCount;
    private ExpandableListView listView;
    private MyExpandableListViewAdapter adapter;
    /**
     * Flipped by the edit button; it survives tab switches and reloads, which reapply it through
     * showList.
     */
    private boolean isEditMode = false;

    /**
     * groups.get(i) is the day label of items.get(i); reload replaces all four lists with new ones
     * each time.
     */
    private List<String> photoGroups = new ArrayList<>();
    private ArrayList<List<PhotoFileInfo>> photoItems = new ArrayList<>();
    private List<String> videoGroups = new ArrayList<>();
    private ArrayList<List<PhotoFileInfo>> videoItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Must come before reload, which queries the database through SqlUtil.
        SqlUtil.getIns().initSql(this);

        findViewById(R.id.buttonExit).setOnClickListener(v -> finish());
        rbVideo = (RadioButton) findViewById(R.id.rb_video);
        RadioGroup rgType = (RadioGroup) findViewById(R.id.rg_album_type);
        // Switching tabs rebuilds the list from the lists already in memory, without rescanning
        // the folder.
        rgType.setOnCheckedChangeListener((group, checkedId) -> showList());

        tvSelectedCount = (TextView) findViewById(R.id.tv_selected_count);
        editButton = (Button) findViewById(R.id.bt_edit);
        selectAllButton = (Button) findViewById(R.id.bt_select_all);
        deleteButton = (Button) findViewById(R.id.bt_delete);
        reportButton = (Button) findViewById(R.id.bt_report);
        editButton.setOnClickListener(v -> {
            isEditMode = !isEditMode;
            showList();
        });
        selectAllButton.setOnClickListener(v -> {
            // SelectAll returns the new selection count, which is shown straight away.
            showSelectedCount(adapter.SelectAll());
            adapter.notifyDataSetChanged();
        });
        deleteButton.setOnClickListener(v -> deleteSelected());
        reportButton.setOnClickListener(v -> {
            // Copied into an ArrayList because putStringArrayListExtra takes that type.
            ArrayList<String> paths = new ArrayList<>(adapter.getSelectedFilePathArray());
            if (paths.isEmpty()) return;
            Intent intent = new Intent(this, MedicalReport.class);
            intent.putStringArrayListExtra("selected image", paths);
            startActivity(intent);
        });

        listView = (ExpandableListView) findViewById(R.id.elv_album);
        // Starts with the photo lists, which stay empty until reload runs in onResume.
        adapter = new MyExpandableListViewAdapter(this, photoGroups, photoItems);
        // Must be set before any item can be toggled.
        adapter.setChoosePhotoListener(count -> showSelectedCount(count));
        adapter.setOnItemClickListener((group, child) -> {
            Intent intent = new Intent(this, PlayPhotoVideoActivity.class);
            // The whole group list of the visible tab goes with both indexes, so the viewer can
            // locate the tapped item; the ArrayList of PhotoFileInfo is Serializable.
            intent.putExtra("PhotoList", rbVideo.isChecked() ? videoItems : photoItems);
            intent.putExtra("groupIndex", group);
            intent.putExtra("childIndex", child);
            intent.putExtra("TYPE", rbVideo.isChecked() ? "VIDEO" : "PHOTO");
            startActivity(intent);
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The viewer may have deleted a file; positions change, so the selection is dropped.
        reload();
    }

    /**
     * Reads the album folder again into both lists and shows the current tab.
     */
    private void reload() {
        Map<String, String[]> rows = SqlUtil.getIns().queryFileData();
        File[] files = new File(Utils.getSDPath(this) + "littlegoosetemp").listFiles();
        // listFiles gives null when the folder is missing or unreadable; an empty array then
        // yields empty lists.
        if (files == null) files = new File[0];
        // Newest first, so days and the items in them come out in that order.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        photoGroups = new ArrayList<>();
        photoItems = new ArrayList<>();
        videoGroups = new ArrayList<>();
        videoItems = new ArrayList<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (File file : files) {
            String name = file.getName();
            boolean isVideo = name.endsWith(".mp4");
            // Only names ending exactly in .mp4 or .jpg are listed; the test is case-sensitive, so
            // other files, ".JPG" included, are skipped.
            if (!isVideo && !name.endsWith(".jpg")) continue;
            String path = file.getAbsolutePath();
            Date date = new Date(file.lastModified());
            String day = dayFormat.format(date);
            String[] row = rows.get(path);
            // A file without a database row gets id "-1"; deletePhoto parses that as a number,
            // matches no row, and still deletes the file.
            String photoid = row != null ? row[0] : "-1";
            String content = "0";
            if (isVideo) {
                // A video with no row has its length read from the file itself in whole seconds;
                // photos keep "0".
                content = row != null ? row[1] : String.valueOf(ImageUtils.getLocalVideoDuration(path));
            }
            PhotoFileInfo info = new PhotoFileInfo(photoid, path, timeFormat.format(date), content, name, "YES");
            List<String> groups = isVideo ? videoGroups : photoGroups;
            ArrayList<List<PhotoFileInfo>> items = isVideo ? videoItems : photoItems;
            // Files come newest first, so each day's files are consecutive and comparing with the
            // last group is enough: days A, A, B give two groups holding two and one items.
            if (groups.isEmpty() || !groups.get(groups.size() - 1).equals(day)) {
                groups.add(day);
                items.add(new ArrayList<>());
            }
            items.get(items.size() - 1).add(info);
        }
        showList();
    }

    /**
     * Puts the current tab's lists in the adapter, clears the selection and applies the edit mode.
     */
    private void showList() {
        boolean isVideo = rbVideo.isChecked();
        adapter.setData(isVideo ? videoGroups : photoGroups, isVideo ? videoItems : photoItems);
        // Selection refers to the previous lists, so it is cleared whenever the data or tab
        // changes.
        adapter.clearSelectArray();
        adapter.setEditMode(isEditMode);
        adapter.notifyDataSetChanged();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        editButton.setText(isEditMode ? R.string.albumdone : R.string.albumedit);
        int editVisible = isEditMode ? View.VISIBLE : View.GONE;
        selectAllButton.setVisibility(editVisible);
        deleteButton.setVisibility(editVisible);
        tvSelectedCount.setVisibility(editVisible);
        // The report button appears only in edit mode on the photo tab, since the report takes
        // images.
        reportButton.setVisibility(isEditMode && !isVideo ? View.VISIBLE : View.GONE);
        showSelectedCount(0);
    }

    private void showSelectedCount(int count) {
        tvSelectedCount.setText(getString(R.string.albumselected, count));
    }

    private void deleteSelected() {
        List<String> selected = adapter.getSelectedArray();
        if (selected.isEmpty()) return;
        // Nothing is deleted until OK; the reload afterwards rebuilds both lists and, through
        // showList, clears the selection.
        MyDialog.show(this, getString(R.string.confirmdelete), true, () -> {
            // Each entry is "photoid,photoUrl"; the path may contain ',' itself.
            for (String item : selected) {
                // indexOf finds the first comma, so the id before it must hold none while the path
                // after it may.
                int comma = item.indexOf(',');
                SqlUtil.getIns().deletePhoto(item.substring(0, comma), item.substring(comma + 1));
            }
            reload();
        });
    }
}
