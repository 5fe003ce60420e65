package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jaldano.femto.com.rtsp.R;
import jaldano.femto.com.rtsp.Utility.MyDialog;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Locale;

public class LoadImageAdapter extends BaseAdapter {
    private ArrayList<String> mImageList;
    private Context mContext;
    // Labels the user has edited, by position; the others show the default label.
    private SparseArray<String> mLabels=new SparseArray<>();

    public LoadImageAdapter(Context context, ArrayList<String> list)
    {
        mContext=context;
        mImageList=list;
    }

    @Override
    public int getCount() {
        return mImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int positon, View convertView, ViewGroup parent) {
        ViewHolder holder=null;

        if (convertView==null)
        {
            convertView=View.inflate(mContext, R.layout.report_img_item,null);
            holder=new ViewHolder();

            holder.imageView=(ImageView)convertView.findViewById(R.id.iv_patient);
            holder.imgDes=(TextView)convertView.findViewById(R.id.tv_imgdes);

            // The click listener needs an effectively final reference, and it is bound once, when
            // the row view is first inflated; it edits the position the view shows now.
            final ViewHolder finalHolder=holder;
            holder.imgDes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String []strArray=new String[1];
                    strArray[0]=finalHolder.imgDes.getText().toString();
                    MyDialog.showInputBox(mContext, strArray, 0, new MyDialog.OnContinue() {
                        @Override
                        public int onContinue(String firstString, String editString) {
                            // An empty or cancelled edit keeps the current label. Only a non-empty
                            // string replaces it.
                            if (editString!=null&& !editString.isEmpty()){
                                mLabels.put(finalHolder.position, editString);
                                finalHolder.imgDes.setText(editString);
                            }
                            return 0;
                        }
                    });
                }
            });
            // The holder is stored on the view so a recycled view skips the findViewById lookups.
            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }
        // Set on every call because views are reused. The default label is "image" text plus a
        // 1-based number, so position 0 shows as 1. The fixed locale keeps the digits in one form
        // whatever the device language is.
        holder.position=positon;
        holder.imgDes.setText(mLabels.get(positon, String.format(Locale.CHINA, "%s%d",mContext.getString(R.string.image), positon + 1 )));

        String item=mImageList.get(positon);

        // The placeholder shows until Glide loads the item's path into the row's image.
        Glide.with(mContext)
                .load(item)
                .placeholder(R.mipmap.ic_launcher)
                .centerCrop()
                .into(holder.imageView);
        return convertView;
    }
    private class ViewHolder{
        ImageView imageView;
        TextView imgDes;
        int position;
    }
}
