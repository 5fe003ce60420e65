/*
 * Backs a settings menu whose rows are label strings. Each row's controls are chosen by comparing
 * its label with resource strings: a label must equal R.string.devcieonoff exactly to get a switch
 * or R.string.chooselanguage exactly to get a language spinner, and any other label gets a detail
 * button. Taps, switch changes and a language change all report to one listener as (position,
 * status). The current language must be set through setLanguage before rows bind, because binding
 * and the spinner callback both compare it with equals.
 */
package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.DataMsgConstant;
import jaldano.femto.com.rtsp.R;
import jaldano.femto.com.rtsp.Utility.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class settingAdapter extends RecyclerView.Adapter{


    // 点击的监听接口
    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view, int datas);
    }


    private List<String> deviceList;


    private String mLangauge;
    private Context mContext;
    /**
     * Clears the held list and copies the labels in. The list is private, so it does not share the
     * caller's list.
     */
    public void addDevices(List<String>devices)
    {
        if(deviceList!=null)
            deviceList.clear();
        for(String device:devices)
            deviceList.add(device);
    }
    public void setLanguage ( String langauge )
    {
        this.mLangauge = langauge;
    }
    // 点击响应监听事件

    public interface OnItemClickListener
    {
        void onClick(int position,int status);
    }
    private settingAdapter.OnItemClickListener listener;

    public void setOnItemClickListener(settingAdapter.OnItemClickListener listener)
    {
        this.listener = listener;
    }


    /**
     * Starts with no rows whatever list is passed. Rows arrive through addDevices.
     */
    public settingAdapter(List<String> devices, OnRecyclerItemClickListener listener, Context ctx){
        mContext = ctx;
        this.deviceList = new ArrayList<String>();


    }
    //创建布局,关联 menulayout.xml 或 menulayoutwithseperateline.xml
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        //关联界面
        if(viewType==ITEM_TYPE_WITH_SEPERATELINE)
        return new settingAdapter.Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menulayout, parent, false));
        else
            return new settingAdapter.Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menulayoutwithseperateline, parent, false));
    }


    class Myholder extends RecyclerView.ViewHolder{
        Switch mSwitch;
        ImageButton detailButton;
        TextView nameTitle;
        TextView statusTextview;
        Spinner splanguage;




        public Myholder(View itemView) {
            super(itemView);
            //关联布局里的控件
            splanguage = itemView.findViewById(R.id.language);
            nameTitle = (TextView) itemView.findViewById(R.id.menuLabel);
            detailButton = (ImageButton) itemView.findViewById(R.id.imageButtonDetail);
            mSwitch = (Switch) itemView.findViewById(R.id.switchOnOff);
            statusTextview = (TextView) itemView.findViewById(R.id.menuStatus);
            // Built once per holder, so it reads mLangauge when a selection happens, not when the
            // row binds.
            splanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String language = DataMsgConstant.LANGUAGE_EN;
                    // 第0项为中文, 第1项为英文; 与当前语言不同时才切换
                    if(position==0 && mLangauge.equals(DataMsgConstant.LANGUAGE_EN)||position==1 && mLangauge.equals(DataMsgConstant.LANGUAGE_CN))
                    {
                        // The locale is first set to simplified Chinese and changed to English
                        // only when the current language is Chinese. E.g. current EN with item 0
                        // picked: the locale becomes zh-CN, CN is saved and mLangauge becomes CN.
                        Resources resources =mContext.getResources();
                        DisplayMetrics dm = resources.getDisplayMetrics();
                        Configuration config = resources.getConfiguration();
                        config.setLocale(Locale.SIMPLIFIED_CHINESE);
                        if(mLangauge.equals(DataMsgConstant.LANGUAGE_CN))
                            config.setLocale(Locale.ENGLISH);
                        else
                            language = DataMsgConstant.LANGUAGE_CN;

                        //语言不一样，则刷新界面
                        resources.updateConfiguration(config,dm);
                        // Saving the choice and updating mLangauge stop a repeat selection of the
                        // same item from switching again.
                        PrefUtils.putString( DataMsgConstant.LANGUAGE_KEY, language, mContext);
                        mLangauge = language;

                        if(listener!=null)
                        {
                            // Reported as (0,0), the same pair a tap on row 0 sends, so the
                            // receiver cannot tell the two apart.
                            listener.onClick(0,0);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }


            });

        }

    }

    /**
     * Every position returns 2, so onCreateViewHolder always takes its else branch and inflates
     * menulayoutwithseperateline.
     */
    @Override
    public int getItemViewType(int position) {

        return ITEM_TYPE_WITHOUT_SEPERATELINE;
    }

    private static final int ITEM_TYPE_WITH_SEPERATELINE = 1;

    private static final int ITEM_TYPE_WITHOUT_SEPERATELINE = 2;
    //填充数据
    //position是数据的位置,也就是第几个数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        settingAdapter.Myholder myholder=(settingAdapter.Myholder)holder;
        String name = deviceList.get(position);
        myholder.nameTitle.setText(name);

        // Holders are reused, so all optional controls are hidden first and only the one this
        // label needs is shown again.
        myholder.detailButton.setVisibility(View.GONE);
        myholder.statusTextview.setVisibility(View.GONE);
        myholder.splanguage.setVisibility(View.GONE);
        myholder.mSwitch.setVisibility(View.GONE);

        if(name.equals(mContext.getString(R.string.devcieonoff)))
        {
            myholder.mSwitch.setVisibility(View.VISIBLE);
            // The last bind's listener goes first, so redrawing the switch as on reports nothing.
            myholder.mSwitch.setOnCheckedChangeListener ( null );
            // The switch is drawn as on at every bind. A user toggle then reports status 0 for on
            // and 1 for off.
            myholder.mSwitch.setChecked( true );
            myholder.mSwitch.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener ( ) {

                @Override
                public void onCheckedChanged ( CompoundButton compoundButton, boolean isChaked ) {
                    if(listener!=null)
                    {
                        if(isChaked)
                        listener.onClick(position,0);
                        else
                            listener.onClick(position,1);
                    }
                }
            } );
        }
        else if(name.equals(mContext.getString(R.string.chooselanguage)))
       {
           myholder.splanguage.setVisibility(View.VISIBLE);
           // Selecting the entry that matches the current language means the spinner callback, if
           // it fires, finds no difference and switches nothing. mLangauge must not be null here.
           if(mLangauge.equals(DataMsgConstant.LANGUAGE_CN))
               myholder.splanguage.setSelection(0);
           else
               myholder.splanguage.setSelection(1);


       }
        else {
            myholder.detailButton.setVisibility(View.VISIBLE);
        }

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    // A tap anywhere on the row reports status 0, the same value the switch sends
                    // for on.
                    listener.onClick(position,0);
                }
            }
        });
    }

    //返回数据长度
    @Override
    public int getItemCount() {
        return deviceList.size();
    }

}
