/*
 * Shows Wi-Fi scan results as rows with the SSID, a Wi-Fi icon and a hidden delete button. The
 * list starts empty and is filled by addFriends. Nothing here notifies the view, so the caller has
 * to refresh it afterwards. A tap reports the row position to the listener set through
 * setOnItemClickListener.
 */
package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.R;

import java.util.ArrayList;
import java.util.List;

public class wifiAdapter extends RecyclerView.Adapter{


    public boolean isEdit=false;
    private Context mContext=null;


    // 点击的监听接口
    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view, int datas);
    }



    private List<ScanResult> friendList;

    public String connectedSSid;
    /**
     * Clears the held list and copies the scan results in, in order.
     */
    public void addFriends(List<ScanResult>friendName)
    {
        if(friendList!=null)
            friendList.clear();
        for(ScanResult device:friendName)
            friendList.add(device);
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
     * The list starts empty whatever is passed. Results arrive through addFriends.
     */
    public wifiAdapter(List<ScanResult> devices, OnRecyclerItemClickListener listener, Context ctx){
        mContext = ctx;
        this.friendList = new ArrayList<ScanResult>();


    }

    //创建布局,关联 wifi_list_layout.xml
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //关联界面
        return new wifiAdapter.Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_list_layout, parent, false));
    }

    class Myholder extends RecyclerView.ViewHolder{
        ImageView thumbImageview;

        Button delButton;
        TextView titleTextview;


        public Myholder(View itemView) {
            super(itemView);
            //关联布局里的控件
            thumbImageview=(ImageView)itemView.findViewById(R.id.imageViewIcon);
            titleTextview=(TextView)itemView.findViewById(R.id.textViewDeviceName);
            delButton=(Button)itemView.findViewById(R.id.buttonDel);
        }
    }

    //填充数据
    //position是数据的位置,也就是第几个数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        wifiAdapter.Myholder myholder=(wifiAdapter.Myholder)holder;
        // The position is below friendList.size() as long as the list has not changed since the
        // view was last notified.
        ScanResult wifiDevice=friendList.get(position);
        // calculateSignalLevel maps the RSSI in dBm onto 0..99 here. The value feeds the logs and
        // the icon branches below.
        int level = WifiManager.calculateSignalLevel(wifiDevice.level,100);
        Log.e( "wifi", wifiDevice.SSID+" "+wifiDevice.level+"  :"+level);
        // Colour, text, icon and delete button are all set on every bind because holders are
        // reused.
        myholder.titleTextview.setTextColor( mContext.getResources().getColor( R.color.black) );
        myholder.titleTextview.setText(wifiDevice.SSID);
            myholder.thumbImageview.setImageResource( R.mipmap.wifi );
        Log.e( "RSSI",wifiDevice.SSID +" level= "+ wifiDevice.level);
        if ( level > 70) {
            myholder.thumbImageview.setImageResource( R.mipmap.wifi );
        } else if ( level > 30) {
            myholder.thumbImageview.setImageResource( R.mipmap.wifi );
        } else {
            myholder.thumbImageview.setImageResource( R.mipmap.wifi );
        }
        myholder.delButton.setVisibility(View.INVISIBLE);

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    // The position is the one captured when this row was last bound.
                    listener.onClick(position);
                }
            }
        });
    }

    //返回数据长度
    @Override
    public int getItemCount() {
        return friendList.size();
    }

}
