/*
 * Backs a RecyclerView whose rows are the UDP device entries followed by the Wi-Fi scan results,
 * so one position range covers both lists. The item count is the sum of both sizes, and
 * onBindViewHolder picks the list for a row by its position. Data comes from the constructor,
 * addFriends or the two setters. None of these calls notifyDataSetChanged, so the caller must
 * refresh the view after changing data. Row taps go, with the combined position, to the listener
 * given to setOnItemClickListener.
 */
package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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

public class deviceAdapter extends RecyclerView.Adapter{


    public boolean isEdit=false;
    private Context mContext=null;


    // 点击的监听接口
    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view, int datas);
    }



    private List<String> udpDeviceList;

    private List<ScanResult> wifiDeviceList;

    public String connectedSSid;
    /**
     * Clears the UDP list and copies the given entries in. If the given list is the one already
     * held, for example after setUdpDeviceArray, clearing empties it first and nothing is copied
     * back.
     */
    public void addFriends(List<String>friendName)
    {
        if(udpDeviceList!=null)
            udpDeviceList.clear();
        for(String device:friendName)
        {
            udpDeviceList.add(device);
        }

    }

    public void setWifiArray(List<ScanResult> friendName)
    {
        wifiDeviceList = friendName;
    }

    /**
     * Keeps the caller's list object itself, so changes the caller makes to it later show on the
     * next bind.
     */
    public void setUdpDeviceArray(List<String> friendName)
    {
        udpDeviceList = friendName;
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


    public deviceAdapter(List<String> devices, OnRecyclerItemClickListener listener, Context ctx){
        mContext = ctx;
        //关联主界面传进来的数据
        this.udpDeviceList = new ArrayList<String>();
        this.wifiDeviceList = new ArrayList<ScanResult>();
        for(int i=0;i<devices.size();i++) {
            udpDeviceList.add(devices.get(i));
        }

    }

    //创建布局,关联 device_list_layout.xml
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //关联界面
        return new deviceAdapter.Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_layout, parent, false));
    }

    class Myholder extends RecyclerView.ViewHolder{
        ImageView thumbImageview,wifiIconImageview;
        Button delButton;
        Button connectButton;
        TextView titleTextview;
        TextView dbTextview;

        public Myholder(View itemView) {
            super(itemView);
            //关联布局里的控件
            thumbImageview=(ImageView)itemView.findViewById(R.id.imageViewIcon);
            titleTextview=(TextView)itemView.findViewById(R.id.textViewDeviceName);
            dbTextview=(TextView)itemView.findViewById(R.id.textViewDb);
            wifiIconImageview=(ImageView)itemView.findViewById(R.id.imageViewWifiIcon);
            connectButton=(Button) itemView.findViewById(R.id.buttonConnect);
        }
    }

    //填充数据
    //position是数据的位置,也就是第几个数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        deviceAdapter.Myholder myholder=(deviceAdapter.Myholder)holder;
        // Holders are reused, so the icon and button text are reset on every bind before the
        // row-specific fields are set.
        myholder.wifiIconImageview.setVisibility(View.INVISIBLE);
        myholder.connectButton.setText(mContext.getString(R.string.connect));



        // Positions below the UDP count are UDP rows. The rest index the Wi-Fi list after
        // subtracting that count, e.g. with 2 UDP entries, position 3 shows Wi-Fi result 1.
        if(position < udpDeviceList.size()) //前面的显示udp device
        {

            String deviceName = udpDeviceList.get(position);
            // Each entry is split on '|' and its second field is the shown name, e.g. "a|Cam"
            // shows "Cam". An entry needs text after its first '|', or bits[1] does not exist.
            String[] bits = deviceName.split("\\|");
            myholder.titleTextview.setText(bits[1]);
            myholder.dbTextview.setText("");

          }
         else
         {
            ScanResult scanResult = wifiDeviceList.get(position - udpDeviceList.size());
             int level = WifiManager.calculateSignalLevel(scanResult.level,100);
             myholder.titleTextview.setText(scanResult.SSID);
             myholder.dbTextview.setText("");
         }

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    // The position is the combined one, so the receiver has to apply the same
                    // UDP-first split to find the item.
                    listener.onClick(position);
                }
            }
        });
    }

    //返回数据长度
    @Override
    public int getItemCount() {
        return udpDeviceList.size()+wifiDeviceList.size();
    }

}
