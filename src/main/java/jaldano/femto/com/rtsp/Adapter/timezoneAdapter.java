/*
 * Lists plain name strings and marks the row whose name equals the stored SSID with a fixed
 * Chinese "connected" label. Data comes from the constructor or setWifiList and the SSID from
 * setSSID. A tap reports the row position to the listener set through setOnItemClickListener.
 */
package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.R;

import java.util.ArrayList;
import java.util.List;

public class timezoneAdapter extends RecyclerView.Adapter{


    public boolean isEdit=false;
    private Context mContext=null;


    // 点击的监听接口
    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view, int datas);
    }



    private List<String> wifiNameList;
    private String ssid;
    /**
     * Clears and copies. The held list is private and is always a copy, so it never shares the
     * caller's list.
     */
    public void setWifiList( List<String> wifiList )
    {
        if(wifiNameList!=null)
            wifiNameList.clear();
        for(int i=0;i<wifiList.size();i++)
        {
            wifiNameList.add(wifiList.get(i));
        }

    }

    /**
     * No rebind happens here; the label changes only when rows are next bound.
     */
    public void setSSID( String ssid )
    {
        this.ssid = ssid;
    }


    // 点击响应监听事件
    public interface OnItemClickListener
    {
        void onClick(int position);
    }
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }


    /**
     * Copies devices into a new list in the same order; devices must not be null.
     */
    public timezoneAdapter(List<String> devices,List<String> names, OnRecyclerItemClickListener listener, Context ctx){
        mContext = ctx;
        //关联主界面传进来的数据
        this.wifiNameList = new ArrayList<String>();
        for(int i=0;i<devices.size();i++) {
            wifiNameList.add(devices.get(i));
        }

    }

    //创建布局,关联 wifi_list_layout.xml
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //关联界面
        return new timezoneAdapter.Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_list_layout, parent, false));
    }

    class Myholder extends RecyclerView.ViewHolder{
        ImageView iconImageview;
        TextView titleTextview;
        TextView statusTextview;

        public Myholder(View itemView) {
            super(itemView);
            //关联布局里的控件
            titleTextview=(TextView)itemView.findViewById(R.id.textViewDeviceName);
            statusTextview=(TextView)itemView.findViewById(R.id.textViewStatus);
        }
    }

    //填充数据
    //position是数据的位置,也就是第几个数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        timezoneAdapter.Myholder myholder=(timezoneAdapter.Myholder)holder;

        String name = wifiNameList.get(position);
        // The match is exact and case-sensitive: a null ssid marks no row, and duplicate names are
        // all marked. The label is cleared otherwise because holders are reused.
        if(name.equals(ssid))
            myholder.statusTextview.setText("已连接");
        else
            myholder.statusTextview.setText("");
        myholder.titleTextview.setText( name);

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    // The position is captured at bind time, so it refers to the list as it was
                    // when the row was last bound.
                    listener.onClick(position);
                }
            }
        });
    }

    //返回数据长度
    @Override
    public int getItemCount() {
        return wifiNameList.size();
    }

}
