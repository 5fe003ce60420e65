/*
 * Shows a dialog that lists network names in a RecyclerView and reports every choice through
 * OnClickMyTextView.myTextViewClick as one int: the tapped row's position, 1000 for the
 * manual-connect image or custom button, or 2000 for the scan button. The constructor copies the
 * names, onCreate wires the views, and initRecycleView then gives the list to a timezoneAdapter.
 * The listener must be set before the first tap, because every click handler calls it without a
 * check.
 */
package jaldano.femto.com.rtsp.Utility;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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
import jaldano.femto.com.rtsp.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDialog extends Dialog {
    RecyclerView mRvList;
    private timezoneAdapter dialogAdapter;
    /**
     * The dialog's own copy of the names, which the constructor and setWifiList refill entry by
     * entry.
     */
    private List<String> timezoneNameList = new ArrayList<>();
    private OnClickMyTextView mOnClickMyTextView;
    private List<String> stringList;
    Context mcontext;
    private String mTitleName;
    private TextView mTvTitleDialog;
    private ImageButton cancelButton;
    private TextView tvChooseNetwork;
    private Button bnScanConnect;
    private Button bnManualConnect;
    private Button btCustom;
    private Button btScan;
    private ImageView imManualConnect;

    public SelectDialog(Context ctx,List<String> wifilist) {
        super(ctx, R.style.TimezoneStyle);
        mcontext=ctx;

        // The copy goes element by element, so later changes to the caller's wifilist do not reach
        // the dialog.
        timezoneNameList.clear();
        for(int i=0;i<wifilist.size();i++)
        {
            timezoneNameList.add(wifilist.get(i));
        }
    }

    public void setWifiList(List<String> wifilist)
    {
        if(timezoneNameList!=null) {
            timezoneNameList.clear();
        }

        // dialogAdapter is created only in initRecycleView, so this method is valid only after the
        // dialog has been shown and onCreate has run.
        for(int i=0;i<wifilist.size();i++)
        {
            timezoneNameList.add(wifilist.get(i));
        }
        dialogAdapter.setWifiList(timezoneNameList);
        dialogAdapter.notifyDataSetChanged();
    }
    public String getmTitleName() {
        return mTitleName;
    }

    public void setmTitleName(String mTitleName) {
        this.mTitleName = mTitleName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_dialog_list);

        tvChooseNetwork=(TextView) findViewById(R.id.textViewchoosenetwork);
        tvChooseNetwork.setText(mcontext.getString(R.string.choosenetwork));
        // btCustom and bnManualConnect find the same view, as do btScan and bnScanConnect: one
        // reference sets the text and the other sets the listener.
        btCustom =(Button)findViewById(R.id.buttoncustom);
        btScan=(Button)findViewById(R.id.buttonScan);
        btCustom.setText(mcontext.getString(R.string.customnetwork));
        btScan.setText(mcontext.getString(R.string.scannetwork));

        imManualConnect =(ImageView) findViewById(R.id.imageViewManualNext);
        imManualConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This sends the same code as the custom button below, so the listener cannot tell
                // the two controls apart.
                mOnClickMyTextView.myTextViewClick(1000);
            }
        });


        bnManualConnect=(Button)findViewById(R.id.buttoncustom);
        bnManualConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickMyTextView.myTextViewClick(1000);
            }
        });
        mTvTitleDialog = findViewById(R.id.tv_title_dialog);
        cancelButton = findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mRvList = findViewById(R.id.rv_list);

        bnScanConnect=(Button)findViewById(R.id.buttonScan);
        bnScanConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnClickMyTextView.myTextViewClick(2000);
            }
        });


        // mTitleName is read only here, so setmTitleName must be called before the first show, or
        // the layout's own title stays.
        if (!TextUtils.isEmpty(mTitleName)) {
            mTvTitleDialog.setText(mTitleName);
        }
        setCanceledOnTouchOutside(true);

        initRecycleView();
    }

    private void initRecycleView() {
        LinearLayoutManager layoutManager =new LinearLayoutManager(getContext());

        mRvList.setLayoutManager(layoutManager);
        dialogAdapter = new timezoneAdapter(timezoneNameList, timezoneNameList, null,mcontext);
        mRvList.setAdapter(dialogAdapter);
        dialogAdapter.notifyDataSetChanged();
        dialogAdapter.setOnItemClickListener(new timezoneAdapter.OnItemClickListener() {
            @Override
            public void onClick(int pos) {

                Log.e("dialog",""+pos);
                // Row positions start at 0, so the third row sends 2. The 1000 and 2000 button
                // codes stay distinct from row codes only while the list has fewer than 1000 rows.
                mOnClickMyTextView.myTextViewClick(pos);
            }
        });
    }
    public void setOnClickMyTextView(OnClickMyTextView onClickMyTextView) {
        mOnClickMyTextView = onClickMyTextView;
    }


    public interface OnClickMyTextView {
        void myTextViewClick(int position);
    }
}
