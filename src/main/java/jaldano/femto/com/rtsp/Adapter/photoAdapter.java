/*
 * Shows photo and video files as rows, each with a Glide thumbnail, a title, a video badge and a
 * button whose role depends on the mode. Every bound button is remembered in delIconList and
 * tagged with its position. This lets setEditMode, setShowMode and setSinglePhotoVisible restyle
 * rows already on screen without a rebind, while onBindViewHolder applies the same mode rules to
 * newly bound rows. Edit mode takes priority over show mode, and show mode draws each file's
 * visibility flag. Helpers for trimming file names and for decoding a downsampled bitmap sit
 * alongside.
 */
package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jaldano.femto.com.rtsp.R;
import jaldano.femto.com.rtsp.Utility.PhotoFileInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class photoAdapter extends RecyclerView.Adapter{

    private Context mContext=null;
    private boolean isEditMode = false;
    private boolean isSetShowMode = false;
    /**
     * Buttons of every holder bound so far, without duplicates. A reused holder keeps one entry,
     * whose tag is rewritten to the latest bound position.
     */
    private List<Button> delIconList = new ArrayList<>();

    /**
     * Restyles only the button whose tag equals the given position string, e.g. tag "3" for the
     * fourth row. If no remembered button carries that tag, nothing changes.
     */
    public void setSinglePhotoVisible(boolean isOn,String tag )
    {
        for(int i=0;i<delIconList.size();i++)
        {
            Button isEditButton = delIconList.get(i);
            if(isEditButton.getTag().toString().equals( tag))
            {
                if(isOn)
                    isEditButton.setBackgroundResource( R.drawable.isvisible);
                else
                    isEditButton.setBackgroundResource( R.drawable.invisible);
            }
        }

    }

    // 点击的监听接口
    public interface OnRecyclerItemClickListener
    {
        void onItemClick(View view, int datas);
    }


    /**
     * After this, mode changes reach only buttons that onBindViewHolder adds again on later binds.
     */
    public void clearIcons()
    {
        delIconList.clear();
    }

    /**
     * Stores the mode for later binds and updates every remembered button now. Turning it off only
     * hides the buttons and leaves their background for the next mode to set.
     */
    public void setEditMode ( boolean editMode )
    {
        isEditMode = editMode;

        for(int i=0;i<delIconList.size();i++)
        {
            Button isEditButton = delIconList.get(i);
            if(editMode)
            {
                isEditButton.setVisibility( View.VISIBLE);
                isEditButton.setBackgroundResource( R.drawable.deletebutton);
            }
            else
            {
                isEditButton.setVisibility( View.INVISIBLE);
            }
        }
    }

    /**
     * In show mode, each button's tag is parsed back to a position to look up its file's flag.
     * Exactly "YES" draws the visible icon and any other value draws the invisible one. The tag
     * must still be a valid index into photoList.
     */
    public void setShowMode ( boolean showMode )
    {
        isSetShowMode = showMode;
        for(int i=0;i<delIconList.size();i++)
        {
            Button isEditButton = delIconList.get(i);
            if(showMode)
            {
                isEditButton.setVisibility( View.VISIBLE);
                String tag = isEditButton.getTag ( ).toString ( );
                PhotoFileInfo photoFileInfo = photoList.get(Integer.valueOf(tag));
                if(photoFileInfo.getisVisible().equals("YES"))
                    isEditButton.setBackgroundResource( R.drawable.isvisible);
                else
                    isEditButton.setBackgroundResource( R.drawable.invisible);
            }
            else
                isEditButton.setVisibility( View.INVISIBLE);
        }
    }

    private List<PhotoFileInfo> photoList;

    /**
     * Clears the held list and copies the entries in, so this adapter's list stays separate from
     * the caller's.
     */
    public void addDevices(List<PhotoFileInfo>devices)
    {
        if(photoList!=null)
            photoList.clear();
        for(PhotoFileInfo device:devices)
            photoList.add(device);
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
     * The list starts empty whatever is passed in. Photos arrive through addDevices.
     */
    public photoAdapter(List<PhotoFileInfo> devices, OnRecyclerItemClickListener listener, Context ctx){
        mContext = ctx;
        this.photoList = new ArrayList<>();


    }

    //创建布局,关联 photo_list_layout.xml
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //关联界面
        return new photoAdapter.Myholder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_layout, parent, false));
    }

    class Myholder extends RecyclerView.ViewHolder{
        ImageView thumbImageview;
        ImageView videoIcon;
        Button isEditButton;
        TextView titleTextview;


        public Myholder(View itemView) {
            super(itemView);
            //关联布局里的控件
            thumbImageview=(ImageView)itemView.findViewById(R.id.imageViewIcon);
            titleTextview=(TextView)itemView.findViewById(R.id.textViewDeviceName);
            videoIcon=(ImageView)itemView.findViewById(R.id.imageViewVideo);
            isEditButton=(Button)itemView.findViewById(R.id.buttonEdit);

        }
    }

    //填充数据
    //position是数据的位置,也就是第几个数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        Myholder myholder=(Myholder)holder;
        PhotoFileInfo photoFileInfo = photoList.get( position );
        String photoUrl  = photoFileInfo.getphotoUrl();


        Environment.getExternalStorageDirectory();

        // Any path containing "mp4" anywhere, such as "clip.mp4", shows the video badge. The badge
        // is set in both branches because holders are reused.
        if( photoUrl.contains("mp4"))
        {
            myholder.videoIcon.setVisibility( View.VISIBLE );
        }
        else
        {
            myholder.videoIcon.setVisibility( View.INVISIBLE );
        }

        //Glide
        // Glide replaces any earlier load into the same reused ImageView. The placeholder shows
        // while loading and on error. CenterCrop runs before RoundedCorners, so the 10 px corners
        // are cut from the cropped image.
        Glide.with(mContext)
                .load(photoUrl)
                .apply(new RequestOptions()
                        .transforms(new CenterCrop(), new RoundedCorners(10))
                        .placeholder(R.drawable.placehoderimage)
                        .error(R.drawable.placehoderimage))
                .into(myholder.thumbImageview);

        // Remembered once, so that later mode toggles can reach this row's button.
        if(!delIconList.contains ( myholder.isEditButton ))
            delIconList.add(myholder.isEditButton);


        // The tag is rewritten on each bind, so it holds the position this button currently shows.
        // setShowMode and setSinglePhotoVisible rely on it.
        myholder.isEditButton.setTag(String.valueOf ( position ));

        myholder.titleTextview.setText( photoFileInfo.getfilename() );

        // 根据是否编辑模式显示或隐藏删除图标
        if(isEditMode)
        {
            // Edit mode wins over show mode. The background is set in every branch because the
            // view may still carry a previous row's state.
            myholder.isEditButton.setVisibility ( View.VISIBLE );
            myholder.isEditButton.setBackgroundResource( R.drawable.deletebutton);
        }
        else  if(isSetShowMode)
        {
            myholder.isEditButton.setVisibility ( View.VISIBLE );
            if(photoFileInfo.getisVisible().equals("YES"))
                myholder.isEditButton.setBackgroundResource ( R.drawable.isvisible);
            else
                myholder.isEditButton.setBackgroundResource ( R.drawable.invisible);
        }
        else
        {
            myholder.isEditButton.setVisibility ( View.INVISIBLE );
            myholder.isEditButton.setBackgroundResource ( R.drawable.isvisible);
        }

        //点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    listener.onClick(position);
                }
            }
        });
    }

    //返回数据长度
    @Override
    public int getItemCount() {
        return photoList.size();
    }

    /**
     * Returns the text after the last '/', e.g. "/a/b/c.jpg" gives "c.jpg". A path with no slash,
     * such as "c.jpg", a null or an empty string gives "".
     */
    public String getFileNameWithSuffix(String pathandname){

        if(TextUtils.isEmpty(pathandname)){
            return "";
        }
        int start=pathandname.lastIndexOf("/");
        if(start!=-1){
            return pathandname.substring(start+1);
        }else{
            return "";
        }
    }

    /**
     * Cuts at the last dot, e.g. "c.tar.gz" gives "c.tar" and ".hidden" gives "". A name with no
     * dot, an empty string or null comes back unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }


    /**
     * 实现缩放尺寸 (画质有损)
     * @param imgPath 图片的路径
     * @param dstWidth 需要缩放到多少宽度
     * @param dstHeight 需要缩放到多少高度
     */
    public static Bitmap revitionImageSize(String imgPath, int dstWidth , int dstHeight)
            throws IOException {
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(imgPath)));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions. The file is then reopened because that
            // stream has been consumed.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int i = 0;
            // Finds the smallest i for which both dimensions, halved i times, fit the target, then
            // decodes with inSampleSize 2^i. E.g. 4000x3000 into 1000x1000 fails at i=0 and at i=1
            // (2000x1500) and passes at i=2 (1000x750), so the image decodes at a quarter of each
            // side.
            while (true) {
                if ((options.outWidth >> i <= dstWidth) && (options.outHeight >> i <= dstHeight)) {
                    in = new BufferedInputStream(new FileInputStream(new File(imgPath)));
                    options.inSampleSize = (int) Math.pow(2.0D, i);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    return bitmap;
                }
                i += 1;
            }

        } catch (Exception e) {
            // Any failure, such as a missing file, yields null instead of an exception.
            return null;
        }


    }

 }
