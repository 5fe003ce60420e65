/*
 * Shows a network-selection dialog that lists network names, gives the adapter the current SSID,
 * and reports every choice through OnClickMyTextView.myTextViewClick as one int: the row position,
 * 1000 for switch to AP mode, 2000 for scan, or 3000 for the manual image or custom button. While
 * the dialog is shown, a Handler repeatedly broadcasts a GETWIFILIST request, and the caller can
 * push new lists and SSIDs back through updateWIFIList. onCreate creates the adapter and handler,
 * so it must run before setWifiList, updateWIFIList or desotryDialog.
 */
package jaldano.femto.com.rtsp.Utility;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.Adapter.timezoneAdapter;
import jaldano.femto.com.rtsp.DataMsgConstant;
import jaldano.femto.com.rtsp.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDialogSTA extends Dialog {
    RecyclerView mRvList;
    private timezoneAdapter dialogAdapter;
    private List<String> timezoneNameList = new ArrayList<>();
    private OnClickMyTextView mOnClickMyTextView;
    private List<String> stringList;
    Context mcontext;
    private String mTitleName;
    private TextView mTvTitleDialog;
    private ImageButton cancelButton;
    private TextView tvContent;
    private Button bnScanConnect;
    private Button bnManualConnect;
    /**
     * The adapter receives this in initRecycleView and updateWIFIList. modifyCurSSID changes only
     * this field, so it reaches the adapter only when called before onCreate, because
     * updateWIFIList overwrites the field anyway.
     */
    private String curSSID;
    private Button switchApModeButton;
    Handler mHandler;
    private ImageView imManualConnect;
    private ImageView imScanNext;
    private ImageView imManualNext;
    Runnable refreshRunnable;
    public SelectDialogSTA(Context ctx, List<String> wifilist, String cursid) {
        super(ctx, R.style.TimezoneStyle);
        mcontext=ctx;

        // The copy goes element by element, so the caller can change its own list afterwards
        // without affecting the dialog.
        timezoneNameList.clear();
        for(int i=0;i<wifilist.size();i++)
        {
            timezoneNameList.add(wifilist.get(i));
        }
        curSSID=cursid;
    }

    /**
     * This hands the list to the adapter through setWifiList and leaves the SSID unchanged. Like
     * updateWIFIList, it needs dialogAdapter, which exists only after onCreate.
     */
    public void setWifiList(List<String> wifilist)
    {
        if(timezoneNameList!=null) {
            timezoneNameList.clear();
        }

        for(int i=0;i<wifilist.size();i++)
        {
            timezoneNameList.add(wifilist.get(i));
        }
        dialogAdapter.setWifiList(timezoneNameList);
        dialogAdapter.notifyDataSetChanged();
    }

    public void modifyCurSSID(String cursid)
    {
        curSSID=cursid;
    }

    public String getmTitleName() {
        return mTitleName;
    }

    /**
     * Unlike setWifiList, this does not call dialogAdapter.setWifiList. It refills the shared
     * list, passes the new SSID, and then notifies the adapter.
     */
    public void updateWIFIList(List<String> wifilist,String cursid)
    {
        if(timezoneNameList!=null) {
            timezoneNameList.clear();
        }

        for(int i=0;i<wifilist.size();i++)
        {
            timezoneNameList.add(wifilist.get(i));
        }
        curSSID=cursid;
        dialogAdapter.setSSID(curSSID);
        dialogAdapter.notifyDataSetChanged();

    }
    public void setmTitleName(String mTitleName) {
        this.mTitleName = mTitleName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_dialog_list_sta);
        tvContent=(TextView) findViewById(R.id.textViewcontent);
        imManualConnect =(ImageView) findViewById(R.id.imageViewManualNext);
        // imManualConnect and imManualNext find the same view: this reference makes it visible,
        // and imManualConnect gets the 3000 listener below. imScanNext is only made visible and
        // gets no click listener.
        imManualNext=(ImageView) findViewById(R.id.imageViewManualNext);
        imScanNext=(ImageView) findViewById(R.id.imageViewScan);
        imScanNext.setVisibility(View.VISIBLE);
        imManualNext.setVisibility(View.VISIBLE);

        bnScanConnect=(Button)findViewById(R.id.buttonScan);
        bnManualConnect=(Button)findViewById(R.id.buttoncustom);
        bnManualConnect.setText(mcontext.getString(R.string.customnetwork));
        bnScanConnect.setText(mcontext.getString(R.string.scannetwork));
        tvContent.setText(mcontext.getString(R.string.choosenetwork));
        bnManualConnect.setVisibility(View.VISIBLE);
        bnScanConnect.setVisibility(View.VISIBLE);

        mTvTitleDialog = findViewById(R.id.tv_title_dialog);
        cancelButton = findViewById(R.id.imageButtonCancel);
        switchApModeButton = (Button)findViewById(R.id.buttonSwitchApMode);
        switchApModeButton.setText(mcontext.getString(R.string.switchtoapmode));
        switchApModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here 1000 means switch to AP mode, but in SelectDialog the same code comes from
                // the manual-connect controls, so a listener must know which dialog it is serving.
                mOnClickMyTextView.myTextViewClick(1000);
            }
        });
        bnScanConnect=(Button)findViewById(R.id.buttonScan);
        bnScanConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickMyTextView.myTextViewClick(2000);
            }
        });

        imManualConnect =(ImageView) findViewById(R.id.imageViewManualNext);
        imManualConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image and the custom button both send 3000, so either one starts the manual
                // path.
                mOnClickMyTextView.myTextViewClick(3000);
            }
        });


        bnManualConnect=(Button)findViewById(R.id.buttoncustom);
        bnManualConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickMyTextView.myTextViewClick(3000);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dismiss, like a touch outside, ends the refresh through onStop.
                dismiss();
            }
        });
        mRvList = findViewById(R.id.rv_list);

        // mTitleName is read only here, so setmTitleName has an effect only before the first show.
        if (!TextUtils.isEmpty(mTitleName)) {
            mTvTitleDialog.setText(mTitleName);
        }
        setCanceledOnTouchOutside(true);
        initRecycleView();
        // This is started last, after the adapter exists. The first request goes out 5 seconds
        // after onCreate, not at once.
        initTimer();
    }
    // Every 5 seconds, broadcasts a request for a fresh Wi-Fi list.
    private void initTimer(){
        // A Handler built without a Looper argument is bound to the thread running onCreate, so
        // each broadcast is sent from that thread.
        mHandler = new Handler();
        refreshRunnable =new Runnable() {
            @Override
            public void run() {
                Intent intent_getwifilist = new Intent(DataMsgConstant.INTENT_ACTION_MAIN);
                // The request name travels in the TYPE extra on the shared INTENT_ACTION_MAIN
                // action.
                intent_getwifilist.putExtra(DataMsgConstant.TYPE, "GETWIFILIST");
                mcontext.sendBroadcast(intent_getwifilist);
                // Reposting keeps the cycle going until onStop removes it.
                mHandler.postDelayed(this, 5000);
             }
        };
        mHandler.postDelayed(refreshRunnable, 5000);

    }
    private void initRecycleView() {
        LinearLayoutManager layoutManager =new LinearLayoutManager(getContext());

        mRvList.setLayoutManager(layoutManager);
        dialogAdapter = new timezoneAdapter(timezoneNameList, timezoneNameList, null,mcontext);
        mRvList.setAdapter(dialogAdapter);
        mRvList.setVisibility(View.VISIBLE);
        // The SSID is set before the first notify, so the adapter has it when the rows are first
        // bound.
        dialogAdapter.setSSID(curSSID);
        dialogAdapter.notifyDataSetChanged();
        dialogAdapter.setOnItemClickListener(new timezoneAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {

                Log.e("dialog",""+pos);
                // Row positions start at 0, so the second row sends 1. The codes 1000, 2000 and
                // 3000 stay distinct from rows only while the list has fewer than 1000 entries.
                mOnClickMyTextView.myTextViewClick(pos);
            }
        });
    }
    @Override
    protected void onStop() {
        // Every way of closing the dialog ends here, so the refresh stops with it.
        mHandler.removeCallbacks(refreshRunnable);
        super.onStop();
    }

    public void setOnClickMyTextView(OnClickMyTextView onClickMyTextView) {
        mOnClickMyTextView = onClickMyTextView;
    }

    /**
     * The callback is removed here and again in onStop, which does no harm because removeCallbacks
     * ignores a runnable that is not queued. mHandler must already exist, so call this only after
     * onCreate.
     */
    public void desotryDialog()
    {
        mHandler.removeCallbacks(refreshRunnable);
        dismiss();
    }
    public interface OnClickMyTextView {
        void myTextViewClick(int position);
    }
}
