/*
 * Shows an editable medical report for the images whose names arrive in the "selected image"
 * intent extra, then saves the rendered report as a JPG. onCreate binds the labelled fields and
 * two buttons to one shared click listener, fills the device name and timestamps, and loads the
 * images into a three-column grid. Tapping a field opens an input dialog. The tapped field and the
 * dialog's result are matched to a view by its label text, using two parallel arrays. Confirm
 * draws the horizontal scroll view into a bitmap and writes it under a name built from the patient
 * text and the current time.
 */
package jaldano.femto.com.rtsp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import jaldano.femto.com.rtsp.Adapter.LoadImageAdapter;
import jaldano.femto.com.rtsp.CustomerUI.TextViewWithLable;
import jaldano.femto.com.rtsp.Utility.ImageUtils;
import jaldano.femto.com.rtsp.Utility.MyDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MedicalReport extends AppCompatActivity {
    /**
     * Taken from the intent extra and passed unchanged to the grid adapter; it is null when the
     * extra is absent.
     */
    private ArrayList<String> mSelectedImgNameArray;

    private GridView   mImageGv;
    private LoadImageAdapter mLoadImgAdapter;

    private ConstraintLayout   mReportOutCl;
    /**
     * The view that is rendered into the saved report image.
     */
    private HorizontalScrollView mReportOutHv;
    //报告基本信息：病人信息,检查相关信息,报告中所有图片的总诊断结果
    private TextViewWithLable mPatientTl;
    private TextViewWithLable mSexTl;
    private TextViewWithLable mAgeTl;
    private TextViewWithLable mDepartmentTl;
    private TextViewWithLable mCheckNumTl;
    private TextViewWithLable mDiagnosticOpinionTl;//所有图片的总诊断结果
    private TextViewWithLable mImgInfoTl;
    private TextViewWithLable mDeviceTl;
    private TextViewWithLable mCheckTimeTl;
    private TextViewWithLable mHospitalNumTl;
    private TextViewWithLable mBedNumTl;
    private TextViewWithLable mCheckPartTl;
    private TextViewWithLable mDoctorNameTl;
    private TextViewWithLable mReportTimeTl;

    /**
     * One listener serves all editable fields and both buttons, and dispatches on view id.
     */
    private final  View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch(id) {
                case R.id.tl_image_describe:// 本页仅处理弹出对话框，并输入内容到对应TL
                case R.id.tl_diagnostic_opinion:
                case R.id.tl_number:
                case R.id.tl_department:
                case R.id.tl_name:
                case R.id.tl_sex:
                case R.id.tl_age:
                case R.id.tl_admission_num:
                case R.id.tl_bed_number:
                case R.id.tl_check_part:
                case R.id.tl_doctor:{
                    // Every case id above is bound in onCreate to a TextViewWithLable, so the cast
                    // holds for them.
                    TextViewWithLable tmpTL = (TextViewWithLable)v;
                    // Parallel to views below: entry i is the label of views[i], so both arrays
                    // must keep the same eleven-entry order.
                    final String hintStringArry[] = {mPatientTl.getlable().toString(),mSexTl.getlable().toString(),
                            mAgeTl.getlable().toString(),
                            mDepartmentTl.getlable().toString(),
                            mCheckNumTl.getlable().toString(),mHospitalNumTl.getlable().toString(),
                            mBedNumTl.getlable().toString(),mCheckPartTl.getlable().toString(),
                            mImgInfoTl.getlable().toString(),mDiagnosticOpinionTl.getlable().toString(),
                            mDoctorNameTl.getlable().toString()};
                    final TextViewWithLable[] views = {mPatientTl,mSexTl, mAgeTl, mDepartmentTl,
                            mCheckNumTl,mHospitalNumTl,
                            mBedNumTl,mCheckPartTl,
                            mImgInfoTl,mDiagnosticOpinionTl,
                            mDoctorNameTl};
                    // The field is found by its label text, not its id, so if two fields shared a
                    // label the first would win.
                    final int id_inArray= getIndexOfArry(tmpTL.getlable().toString(),hintStringArry);
                    // A label missing from the array gives -1, and then no dialog opens.
                    if(id_inArray<0||id_inArray>=hintStringArry.length) return;
                    // The dialog gets every label and the starting index, so the callback may
                    // report a different field than the one tapped.
                    MyDialog.showInputBox(MedicalReport.this, hintStringArry, id_inArray, new MyDialog.OnContinue() {
                        @Override
                        public int onContinue(String tag ,String value) {
                            //检测有效及找到对应id
                            int id_in_Array = getIndexOfArry(tag, hintStringArry);
                            if(id_in_Array<0||id_in_Array>=views.length) return -1;
                            // An empty or null entry leaves the field's text as it was but still
                            // reports the index as handled.
                            if(value== null||value.isEmpty()) return id_in_Array;
                            views[id_in_Array].setmText(value);
                            return id_in_Array;
                        }
                    });
                    break;
                }

                case R.id.bt_confirm:  //生成报告
                    saveReport2Jpg();
                    break;
                case R.id.bt_cannel:   //退出界面
                    // Calls the superclass back handling directly to close the screen.
                    MedicalReport.super.onBackPressed();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one the launching screen used.
        mSelectedImgNameArray = getIntent().getStringArrayListExtra("selected image");
        setContentView(R.layout.activity_medical_report);
        mImgInfoTl = findViewById(R.id.tl_image_describe);
        mImgInfoTl.setOnClickListener(onButtonClick);

        mDiagnosticOpinionTl = findViewById(R.id.tl_diagnostic_opinion);
        mDiagnosticOpinionTl.setOnClickListener(onButtonClick);

        mDeviceTl = findViewById(R.id.tl_device);
        mDeviceTl.setOnClickListener(onButtonClick);

        mCheckTimeTl = findViewById(R.id.tl_check_time);

        mPatientTl = findViewById(R.id.tl_name);
        mPatientTl.setOnClickListener(onButtonClick);

        mSexTl = findViewById(R.id.tl_sex);
        mSexTl.setOnClickListener(onButtonClick);

        mAgeTl = findViewById(R.id.tl_age);
        mAgeTl.setOnClickListener(onButtonClick);

        mDepartmentTl = findViewById(R.id.tl_department);
        mDepartmentTl.setOnClickListener(onButtonClick);

        mCheckNumTl = findViewById(R.id.tl_number);
        mCheckNumTl.setOnClickListener(onButtonClick);

        mHospitalNumTl = findViewById(R.id.tl_admission_num);
        mHospitalNumTl.setOnClickListener(onButtonClick);

        mBedNumTl = findViewById(R.id.tl_bed_number);
        mBedNumTl.setOnClickListener(onButtonClick);

        mCheckPartTl = findViewById(R.id.tl_check_part);
        mCheckPartTl.setOnClickListener(onButtonClick);

        mDoctorNameTl = findViewById(R.id.tl_doctor);
        mDoctorNameTl.setOnClickListener(onButtonClick);

        mReportTimeTl  = findViewById(R.id.tl_report_time);

        mReportOutCl = findViewById(R.id.cl_reportout);
        mReportOutHv = findViewById(R.id.hv_report_out);

        Button confirm_bt = findViewById(R.id.bt_confirm);
        Button cannel_bt = findViewById(R.id.bt_cannel);

        confirm_bt.setOnClickListener(onButtonClick);
        cannel_bt.setOnClickListener(onButtonClick);
        //init start
        setReportInfo();
        initGridView();

    }

    //初始化表格内容
    private void initGridView()
    {
        mImageGv = findViewById(R.id.gv_images);
        // Images are laid out three per row.
        mImageGv.setNumColumns(3);

        mLoadImgAdapter = new LoadImageAdapter(this, mSelectedImgNameArray);
        mImageGv.setAdapter(mLoadImgAdapter);

        mLoadImgAdapter.notifyDataSetChanged();
    }
    private  void setReportInfo(){
        // The device field always shows the app name.
        mDeviceTl.setmText(getString(R.string.app_name));
        // Check time and report time are both the moment the screen opens, formatted with a
        // newline so the date and time sit on two lines.
        mCheckTimeTl.setmText(getCheckTime());
        mReportTimeTl.setmText(getReportTime());
    }
    //从数组中查找目标对应的下标，没找到返回-1
    private int getIndexOfArry(String tag , String[] hintStringArry){
        // Uses an exact, case-sensitive match on a non-null tag and returns the first matching
        // index.
        for( int i=0;i<hintStringArry.length;i++){
            if(tag.equals(hintStringArry[i])) return i;
        }
        return -1;
    }
    //报告时间，使用系统时间
    private String getReportTime(){
        SimpleDateFormat dayFormmat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        return dayFormmat.format((new Date()));
    }
    private String getCheckTime(){
        SimpleDateFormat dayFormmat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        return dayFormmat.format((new Date()));
    }

    /**获取ScrollView截屏的bitmap*/
    private static Bitmap getBitmapByView(HorizontalScrollView horizontalScrollView) {
        // The width is the sum of the child widths, which includes content scrolled off screen.
        // The height is the scroll view's own height.
        int width = 0;
        for (int i = 0; i < horizontalScrollView.getChildCount(); i++) {
            width += horizontalScrollView.getChildAt(i).getWidth();
        }
        // RGB_565 stores two bytes per pixel with no alpha. A zero width or height makes
        // createBitmap throw, which the caller's catch turns into the failure dialog.
        Bitmap bitmap = Bitmap.createBitmap(width, horizontalScrollView.getHeight(),Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Draws the whole view hierarchy into the bitmap instead of taking a screenshot.
        horizontalScrollView.draw(canvas);
        return bitmap;
    }

    private void saveReport2Jpg(){
        // Saving happens only when the report layout was found in onCreate.
        if(mReportOutCl !=null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The drawing and saving are posted back to the UI thread, so they run there
                    // and not on the new thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        //SDCARD/littlegoosetemp/病人名字时间.jpg
                            try {
                                Bitmap bitmap = getBitmapByView(mReportOutHv);
                                // The file name is built from whatever text the patient field
                                // currently holds.
                                String fpath = getFilePathWithPatient(mPatientTl.getmText().toString());
                                // saveBitmapInFile reports success as a boolean, and each outcome
                                // shows its own dialog.
                                if (ImageUtils.saveBitmapInFile(fpath, bitmap))
                                    MyDialog.show(MedicalReport.this, "成功生成报告:"+fpath, false, null);
                                else
                                    MyDialog.show(MedicalReport.this, getString(R.string.downloadfail), false, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyDialog.show(MedicalReport.this, getString(R.string.downloadfail), false, null);
                            }
                        }
                    });
                }
            }).start();

        }
    }
    // return 名字后跟时间 + .jpg
    private String getFilePathWithPatient(String patient){
        String filename = "";
        // The patient text is used as typed; an empty name leaves only the timestamp.
        filename += patient;
        SimpleDateFormat dayFormmat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp is 14 digits with no separators, for example yyyyMMddHHmmss, followed by
        // ".jpg".
        String time =  dayFormmat.format(new Date());

        filename += time+".jpg";
        // The subfolder is appended with no separator added, so the path returned by getSDPath has
        // to end with one.
        return Utils.getSDPath(this)+"littlegoosetemp/"+ filename;
    }
}
