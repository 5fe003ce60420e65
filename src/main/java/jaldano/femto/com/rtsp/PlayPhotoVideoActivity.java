/*
 * Shows one photo or video picked from a two-level list of groups of items passed in the launching
 * Intent, and lets the user step through, play, seek, share, download or delete it. onCreate reads
 * the list, the display type and the starting group and child indices, then calls showMedia, which
 * loads the item at (groupIndex, childIndex) and fills the date, position and duration labels.
 * next and prev move those indices through the groups in flat order, and each calls showMedia
 * again. A transparent gesture view sends taps, long presses and flings to the file-info dialog,
 * delete, navigation, back and share. A Runnable that re-posts itself every 100 ms on the main
 * Handler polls the VideoView to move the seek bar, yields to the user while they drag it, and
 * stops only when onDestroy removes it.
 */
package jaldano.femto.com.rtsp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import jaldano.femto.com.rtsp.Utility.BaseActivity;
import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.MyDialog;
import jaldano.femto.com.rtsp.Utility.PhotoFileInfo;
import jaldano.femto.com.rtsp.Utility.SqlUtil;

import com.gyf.immersionbar.ImmersionBar;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayPhotoVideoActivity extends BaseActivity {

    /**
     * Item currently on screen, set by showMedia; the poller, the completion listener, share and
     * download all read it.
     */
    private PhotoFileInfo info;
    private ImageView imMask;
    private static final int FILE_SELECT_CODE = 100;
    private static final int REQUEST_SHARE_FILE_CODE = 120;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 121;
    private TextView tvMediaDate;
    private ImageView imMainPhoto;
    private RadioButton deleteButton;

    private ImageButton exitButton;
    private ImageButton playPauseVideoButton;
    private RadioButton shareButton;

    private ConstraintLayout videoControllLayout;
    // 播放视频相关
    private VideoView mVideoView;
    private SeekBar seekBar;
    private ImageButton nextButton;
    private ImageButton prevButton;
    /**
     * Groups of items taken from the "PhotoList" extra; when the extra is absent this stays null
     * and showMedia returns without showing anything.
     */
    List<List<PhotoFileInfo>> mItemNameList = null;

    /**
     * A value of "VIDEO" selects the video path for every item; any other value shows items as
     * photos.
     */
    private String showType;
    /**
     * Intended play state: the button toggles it, playVideo sets it true and completion resets it
     * to false.
     */
    private boolean isPlaying = false;
    /**
     * Created with no Looper argument while the activity is built, so it posts to the main thread,
     * where the poller may touch views.
     */
    private Handler handler = new Handler();
    private TextView tvDuration;
    private GestureDetector swipeGuesture;
    private View gestureView;
    private List<String> editSelectArray = new ArrayList<>();

    /**
     * position holds the last seek bar progress, treated as a percentage; duration holds the video
     * length in milliseconds as last polled.
     */
    private int position, duration = 0;
    /**
     * True while the user's finger is on the seek bar, so the poller does not move the thumb under
     * them.
     */
    private boolean isTouchSeeked = false;

    private TextView tvCurrentDuration;
    /**
     * Coordinates of the current item in mItemNameList: the group, then the item within that
     * group.
     */
    int groupIndex ,childIndex;

    // 播放进度刷新线程
    private Runnable run = new Runnable() {
        int currentPosition = 0, buffer = 0;

        public void run() {
            currentPosition = mVideoView.getCurrentPosition();
            duration = mVideoView.getDuration();
            // Integer percentage of playback, e.g. 4500 of 9000 ms gives 50.
            int progress = currentPosition * 100 / duration;
            if (!isTouchSeeked) {
                seekBar.setProgress(progress);
                // The elapsed label scales the percentage by the item's content value parsed as an
                // int, e.g. 50% of "120" gives 60 passed to GetMinutes, so content must be a
                // numeric string.
                float s = (float)progress/(float)100 * Integer.parseInt(info.getcontent());
                tvCurrentDuration.setText(BaseActivity.GetMinutes( (int)s));
            }
            // Re-posting itself keeps the poll running every 100 ms until onDestroy removes it.
            handler.postDelayed(run, 100);
        }
    };

    // seekBar监听
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Records every change, user-made or programmatic; the value is only used when
            // dragging stops.
            position = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTouchSeeked = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isTouchSeeked = false ;
            // Converts the percentage back to milliseconds, e.g. position 25 with duration 8000
            // seeks to 2000.
            float f = position / 100.0f * duration;
            mVideoView.seekTo((int) f);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        gestureView = findViewById(R.id.viewGesture);
        // The detector is created later in onCreate, but touches can only arrive after onCreate
        // returns, so it is set by then.
        gestureView.setOnTouchListener((v, event) -> {
            // return false 会导致事件监听搜中断（只能监听ACTION_DOWM)
            swipeGuesture.onTouchEvent(event);
            return true;
        });

        RadioButton download = (RadioButton) findViewById(R.id.rb_download);
        download.setOnClickListener(view -> {
            downloadFile();
        });

        shareButton = (RadioButton) findViewById(R.id.rb_share);
        shareButton.setOnClickListener(view -> {

            shareImage();

        });

        tvCurrentDuration = (TextView) findViewById(R.id.textViewCurrentDuration);

        deleteButton = (RadioButton) findViewById(R.id.rb_delete);
        deleteButton.setOnClickListener(view -> {
            deleteItem();
        });
        exitButton = (ImageButton) findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(view -> {
            finish();
        });


        imMask = (ImageView) findViewById(R.id.imageViewMask);
        imMask.setVisibility(View.INVISIBLE);

        tvMediaDate = (TextView) findViewById(R.id.textViewMediaDate);
        imMainPhoto = (ImageView) findViewById(R.id.mainPhoto);
        videoControllLayout = (ConstraintLayout) findViewById(R.id.constraintLayoutPlayVideo);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseVideoButton.setImageResource(R.mipmap.playvideo);
                isPlaying = false;
                // On completion the elapsed label shows the full length from the content value,
                // matching the total label set by showMedia.
                tvCurrentDuration.setText(BaseActivity.GetMinutes( Integer.valueOf(info.getcontent())));

            }
        });
        tvDuration = (TextView) findViewById(R.id.textViewDuration);
        seekBar = (SeekBar) findViewById(R.id.seekBar);


        @SuppressWarnings("unchecked")
        List<List<PhotoFileInfo>> mItemNameList = (ArrayList<List<PhotoFileInfo>>) getIntent().getSerializableExtra("PhotoList");
        this.mItemNameList = mItemNameList;
        showType = getIntent().getStringExtra("TYPE");


        nextButton = (ImageButton) findViewById(R.id.imageButtonNext);
        prevButton = (ImageButton) findViewById(R.id.imageButtonPrev);
        prevButton.setOnClickListener(view -> {
            prev();
        });
        nextButton.setOnClickListener(view -> {
            next();
        });
        playPauseVideoButton = (ImageButton) findViewById(R.id.playPauseVideoButton);
        playPauseVideoButton.setOnClickListener(view -> {
            // The flag is flipped first, so the branch below acts on the new state: true starts
            // playback, false pauses it.
            isPlaying = !isPlaying;
            if (isPlaying) {
                mVideoView.start();
                playPauseVideoButton.setImageResource(R.mipmap.pausevideo);
            }

            else {
                mVideoView.pause();
                playPauseVideoButton.setImageResource(R.mipmap.playvideo);
            }
        });

        // Both indices default to 0, the first item of the first group, when the extras are
        // missing.
        groupIndex = getIntent().getIntExtra("groupIndex",0);
        childIndex = getIntent().getIntExtra("childIndex",0);


        // showMedia sets info, which the poller reads on every tick.
        showMedia();
        handler.postDelayed(run, 0);
        swipeGuesture = new GestureDetector(this, new LearnGestureListener());


        ImmersionBar.with(this).transparentStatusBar().
                fitsSystemWindows(false).
                statusBarDarkFont(true).
                        fullScreen(false).
                        navigationBarColor(R.color.tt_white).navigationBarDarkIcon(true).
                init();

        // Attached last; until then the seek bar has no listener.
        seekBar.setOnSeekBarChangeListener(mSeekBarListener);
    }

    private void showMedia() {
        if (mItemNameList == null) {
            return;
        }
        // Item lookup by the current indices; the video or photo branch below depends on the
        // activity-wide showType, not on the item.
        info = mItemNameList.get(groupIndex).get(childIndex);
        if (info == null) {
            return;
        }
        if (showType.equals("VIDEO")) {
            imMainPhoto.setVisibility(View.INVISIBLE);
            playVideo(info);

        } else {
            videoControllLayout.setVisibility(View.INVISIBLE);
            mVideoView.setVisibility(View.INVISIBLE);
            showPhoto(info);
        }

        // The total label is set for photos too, so every item's content must parse as an int.
        tvDuration.setText(BaseActivity.GetMinutes(Integer.parseInt(info.getcontent())));
    }

    @Override
    protected void onDestroy() {
        // Removing the pending Runnable ends the 100 ms cycle, which would otherwise keep
        // re-posting and touching views after destroy.
        handler.removeCallbacks(run);
        super.onDestroy();
    }

    private void playVideo(PhotoFileInfo info) {
        startPlay(info.getphotoUrl());
        tvMediaDate.setText(info.getphotodate());
        playPauseVideoButton.setImageResource(R.mipmap.pausevideo);
        isPlaying = true;
        // Replaces the plain date set above with the date plus the "n/total" position.
        tvMediaDate.setText(info.getphotodate()+"  ("+ currentPhotoPositionInfo(childIndex,groupIndex) +")");
    }

    private void startPlay(final String url) {

        // Pausing first stops the previous item before the path is switched.
        mVideoView.pause();
        mVideoView.setVisibility(VideoView.VISIBLE);
        mVideoView.setVideoPath(url);
        mVideoView.seekTo(0);
        mVideoView.requestFocus();
        // Read straight after setVideoPath, before the new source is prepared; the poller's later
        // reads are what keep duration current.
        duration = mVideoView.getDuration();
        mVideoView.start();
        playPauseVideoButton.setVisibility(VideoView.VISIBLE);
    }


    private void showPhoto(PhotoFileInfo photoFile) {

        tvMediaDate.setText(photoFile.getphotodate()+"  ("+ currentPhotoPositionInfo(childIndex,groupIndex) +")");
        // decodeFile decodes the whole file at full size and returns null when it cannot, which
        // leaves the ImageView empty.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getphotoUrl());
        imMainPhoto.setImageBitmap(bitmap);
    }

    /**
     * Builds a dialog text with name, modification time, resolution and size; does nothing if the
     * path is not an existing regular file.
     */
    private void showFileInfo(PhotoFileInfo info) {
        File file = new File(info.getphotoUrl());
        // 1.判断文件是否存在
        if (file.exists() && file.isFile()) {
            // 2.如果存在则获取当前文件的名称
            String fileName = file.getName();
            // 3.获取该文件的修改时间和大小
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
            float fileSize = file.length();
            // 4. 获取分辨率
            Size size= ImageUtils.getFileResolution(file.getAbsolutePath());
            String content =  getString(R.string.fileinfo)+"\r\n\r\n"+getString(R.string.itemname)+fileName+"\r\n"+ getString(R.string.time)+time +"\r\n"+
                    getString(R.string.resolution)+String.valueOf(size.getWidth())+"*"+String.valueOf(size.getHeight());
            // Above 1000 KB the size is shown in MB, e.g. 2,097,152 bytes is 2048 KB, shown as
            // 2.00MB; 512,000 bytes is 500 KB, shown as 500.00KB.
            if(fileSize / 1024 > 1000) {
                fileSize = fileSize / 1024 / 1024;
                // Locale.CHINA fixes the decimal separator as '.' whatever the device locale.
                content += "\r\n" + String.format(Locale.CHINA, "%s%.2fMB",   getString(R.string.size),fileSize);

            }
            else {
                fileSize = fileSize / 1024;
                content += "\r\n" + String.format(Locale.CHINA, "%s%.2fKB",   getString(R.string.size),fileSize);
            }

            // 5.对话框展示
            MyDialog.show(this,content,100, ViewGroup.LayoutParams.WRAP_CONTENT,0, 0, Gravity.TOP);

        }
    }

    /**
     * With group sizes [3,2]: (0,2) advances to (1,0); at (1,1) the child index reaches 2, the
     * group index reaches 2 and is stepped back, so the last item (1,1) is shown again.
     */
    private void next() {

        childIndex++;
        if(childIndex >= mItemNameList.get(groupIndex).size()){
            childIndex = 0;
            groupIndex++;
            if(groupIndex >= mItemNameList.size() ){
                groupIndex --;
                childIndex = mItemNameList.get(groupIndex ).size() -1;
            }
        }
        showMedia();
    }

    /**
     * With group sizes [3,2]: (1,0) steps back to (0,2), the last item of the previous group; at
     * (0,0) the group index goes negative and is clamped back to (0,0).
     */
    private void prev() {

        childIndex--;
        if(childIndex < 0){
            childIndex = 0;
            groupIndex--;

            if(groupIndex <0 ){
                groupIndex = 0;
                childIndex = 0;
            }
            else
                childIndex = mItemNameList.get(groupIndex ).size() -1;
        }
        showMedia();

    }

    private void downloadFile() {
        // Passes the current item as a one-element path array; the boolean result picks the
        // success or failure message.
        boolean downloaded = ImageUtils.downloadFile2Local(this, new String[]{info.getphotoUrl()}, null);

        MyDialog.show(this,getString(downloaded== true?R.string.downloadsuccess:R.string.downloadfail), false,null);
    }

    private void shareImage() {
        File file = new File(info.getphotoUrl());
        // A file URI is built first and kept on older targets or devices.
        Uri shareFileUri = FileUtil.getFileUri(this, null, file);
        int targetApiVersion = getApplicationInfo().targetSdkVersion;


        // When both the app's target SDK and the device are at API 24 or above, a FileProvider
        // content URI replaces it; its authority, package name plus ".fileprovider", must match a
        // provider declared in the manifest.
        if (targetApiVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//设备sdk版本>=24,打开文件需要FileProvider
            shareFileUri  = FileProvider.getUriForFile(
                    this, getApplicationContext().getPackageName() + ".fileprovider", file);
        }

        String contentType = "video/*";
        if(!info.getphotoUrl().contains(".mp4"))
        {
            contentType = "image/*";
        }

        Share2.Builder share = new Share2.Builder(this);

        share.setContentType(contentType)
                .setShareFileUri(shareFileUri)
                .setTitle(getString(R.string.shareimage));
        share.build().shareBySystem();

    }
    /**
     * Gives the 1-based flat position and total count across all groups, e.g. sizes [3,2] at group
     * 1, child 1 gives pre 3 and all 5, so "5/5".
     */
    private String currentPhotoPositionInfo(int childIndex, int groupIndex){
        int pre = 0;
        int all = 0;
        for(int i=0;i<mItemNameList.size();i++){

           all+= mItemNameList.get(i).size();
           if(i < groupIndex)
            pre += mItemNameList.get(i).size();

        }
        return String.valueOf(childIndex+1+pre)+"/"+String.valueOf(all);
    }
    private void deleteItem() {

        // Taken at click time, so the dialog callback deletes the item that was shown when delete
        // was asked for.
        PhotoFileInfo info = mItemNameList.get(groupIndex ).get(childIndex);

        MyDialog.show(this,getString(R.string.confirmdelete), true, new MyDialog.OnConfirmListener() {
            @Override
            public void onConfirmClick() {

                // Passes both the record id and the file path; the activity then finishes instead
                // of showing the item that was just deleted.
                SqlUtil.getIns().deletePhoto(info.getphotoid(), info.getphotoUrl());
                finish();
            }
        });


    }


    /**
     * Single tap shows file info, long press asks to delete, and flings navigate, go back or
     * share.
     */
    class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            showFileInfo(mItemNameList.get(groupIndex ).get(childIndex));
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            deleteItem();
        }

        /**
         * 监听手势滑动的事件，可以通过方向，判断是向右边滑动，还是向左边滑动。
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(e1 == null || e2 == null)
                return true;
            // Start minus end, so a positive x means the finger moved left and a positive y means
            // it moved up.
            float x = e1.getX() - e2.getX();
            float y = e1.getY() - e2.getY();

            // The larger displacement picks the axis, e.g. (300,500) to (150,520) gives x=150 and
            // y=-20: horizontal, over 80 and positive, so next() runs.
            if (Math.abs(x) > Math.abs(y)) {
                if (Math.abs(x) > 80) {   // 移动的距离大于80个像素
                    if (x < 0) {// 手势从左边滑向右边，显示上一个
                        prev();
                        Log.i("playphotozxd", "left");
                    } else {    // 手势是从右边滑向左边，显示下一个
                        next();
                        Log.i("playphotozxd", "right");
                    }
                }
            } else {
                if (Math.abs(y) > 80) {
                    if (y < 0) {    // 手势从上边滑到下边。
                        Log.i("playphotozxd", "down");
                        onBackPressed();
                    } else {        // 手势是从下往上滑动。
                        shareImage();
                        Log.i("playphotozxd", "up");
                    }
                }
            }

            // Returning true marks every fling as consumed, even one under the 80 px threshold.
            return true;

        }

    }
}
