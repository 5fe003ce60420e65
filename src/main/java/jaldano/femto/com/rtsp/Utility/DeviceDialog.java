/*
 * Dialog listing device names in a RecyclerView and reporting the user's choice through one
 * callback interface. The constructor copies the names, and onCreate builds the views and the
 * adapter. Both row taps and the cancel button go to the same listener, with cancel sending 8888
 * instead of a row position. Methods that touch the adapter, and the title setter, only take
 * effect when called in the right order around onCreate.
 */
package jaldano.femto.com.rtsp.Utility;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.Adapter.deviceAdapter;
import jaldano.femto.com.rtsp.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceDialog  extends Dialog{
    private OnClickMyTextView mOnClickMyTextView;
    RecyclerView mRvList;
    private String mTitleName;
    private TextView mTvTitleDialog;
    private deviceAdapter dialogAdapter;
    private ImageButton cancelButton;
    private List<String> stringList;
    private List<String> deviceNameList = new ArrayList<>();
    Context mcontext;

    /**
     * Copies each name into the dialog's own list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public DeviceDialog(@NonNull Context context,List<String> ListDevice) {
        super(context, R.style.TimezoneStyle);
        mcontext=context;
        deviceNameList.clear();
        for(int i=0;i<ListDevice.size();++i)
            deviceNameList.add(ListDevice.get(i));
    }
    /**
     * The adapter only exists once onCreate has run, so this and the other adapter methods must
     * wait until the dialog has been shown.
     */
    public void setWifiList(List<ScanResult> list)
    {
        dialogAdapter.setWifiArray(list);
        dialogAdapter.notifyDataSetChanged();
    }
    /**
     * Unlike setWifiList, this method does not call notifyDataSetChanged, so refreshUI redraws the
     * list.
     */
    public void setUDPDeviceList(List<String> list){
        dialogAdapter.setUdpDeviceArray(list);
    }
    public String getmTitleName(){
        return mTitleName;
    }
    public void selectItem(int idx)
    {
        // Sends a choice through the same path as a tap; the listener must already be set.
        mOnClickMyTextView.myTextViewClick(idx);
    }
    public void setmTitleName(String titleName){
        this.mTitleName = titleName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device_list);
        mTvTitleDialog = (TextView) findViewById(R.id.tv_title_dialog);
        cancelButton=findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports 8888 through the row callback, so listeners have to tell it apart from
                // real positions.
                mOnClickMyTextView.myTextViewClick(8888);
            }
        });
        mRvList = (RecyclerView) findViewById(R.id.rv_list);
        // The title must be set before the dialog is first shown; otherwise the layout's own text
        // stays.
        if(!TextUtils.isEmpty(mTitleName))
            mTvTitleDialog.setText(mTitleName);
        setCanceledOnTouchOutside(true);
        initRecycleView();
    }
    public void refreshUI()
    {
        dialogAdapter.notifyDataSetChanged();
    }
    private void initRecycleView(){

        LinearLayoutManager manger = new LinearLayoutManager(getContext());
        mRvList.setLayoutManager(manger);


        dialogAdapter = new deviceAdapter(deviceNameList, null,mcontext);
        mRvList.setAdapter(dialogAdapter);
        dialogAdapter.notifyDataSetChanged();
        dialogAdapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("dialog",""+position);
                // Passes the adapter position straight on; a listener that was never set would
                // make this fail.
                mOnClickMyTextView.myTextViewClick(position);
            }
        });
    }
    public void setOnClickMyTextView(OnClickMyTextView onClickMyTextView){
        mOnClickMyTextView = onClickMyTextView;
    }
    public interface OnClickMyTextView{
        void myTextViewClick(int position);
    }
}
