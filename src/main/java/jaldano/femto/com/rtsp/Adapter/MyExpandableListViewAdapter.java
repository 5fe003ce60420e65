/*
 * Backs an expandable list of photo and video thumbnails grouped under name headers, placing each
 * group's items three to a row. Child row r of a group shows items r*3, r*3+1 and r*3+2 of that
 * group's list. A shared list of "group,index" strings records the selected items: rows read it to
 * draw check marks, click handlers toggle it and report the new count, and getSelectedArray and
 * getSelectedFilePathArray turn its keys back into item data. The edit-mode flag decides whether
 * the select buttons show and whether a thumbnail tap toggles selection or goes to the item click
 * listener. Video items get a duration caption formatted by GetMinutes.
 */
package jaldano.femto.com.rtsp.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jaldano.femto.com.rtsp.R;
import jaldano.femto.com.rtsp.Utility.PhotoFileInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
    /**
     * Receives thumbnail taps outside edit mode, with the group and the item's index in that
     * group's list rather than the row index; when it is null those taps do nothing.
     */
    private OnItemClickListener listener;
    /**
     * Told the new selection count after every toggle; it is called directly, with no null check,
     * so it must be set before the user can toggle any item.
     */
    private OnChoosePhotoListener chooseListener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
    public void setChoosePhotoListener(OnChoosePhotoListener listener){
        this.chooseListener = listener;
    }
    /**
     * Empties the selection without calling the choose listener or redrawing, so a counter or
     * check marks on screen stay as they were until the list is refreshed.
     */
    public void clearSelectArray()
    {
        editSelectArray.clear();
    }
    /**
     * Rebuilds the selection with one key per item, group by group, and returns the total; e.g.
     * groups of 2 and 4 items give 6 keys, "0,0", "0,1", "1,0" up to "1,3".
     */
    public int SelectAll()
    {
        editSelectArray.clear();
        for (int  group= 0;group<mGroupList.size();group++) {
            for (int  child= 0;child<mItemList.get(group).size();child++) {
                String ponit_id=String.valueOf(group)+","+String.valueOf(child);
                editSelectArray.add(ponit_id);
            }
        }
        return editSelectArray.size();
    }
    public List<String> getSelectedArray()
    {
        // Splits each key back into group and index, looks the item up in the current lists and
        // yields "photoid,photoUrl" strings in selection order; a key past the end of the current
        // lists throws IndexOutOfBoundsException.
        List<String> selectItem = new ArrayList<>();;
        for (int item=0;item< editSelectArray.size();item++)
        {
            String counts[]= editSelectArray.get(item).split(",");
            int group=Integer.parseInt(counts[0]);
            int child=Integer.parseInt(counts[1]);
            PhotoFileInfo info=mItemList.get(group).get(child);
            String selectStr=info.getphotoid()+","+info.getphotoUrl();
            selectItem.add(selectStr);
        }
        return selectItem;
    }

    /**
     * Same walk over the keys as getSelectedArray, keeping only each item's URL.
     */
    public List<String> getSelectedFilePathArray(){
        List<String> selectItem = new ArrayList<>();
        for (int item=0;item< editSelectArray.size();item++)
        {
            String counts[]= editSelectArray.get(item).split(",");
            int group=Integer.parseInt(counts[0]);
            int child=Integer.parseInt(counts[1]);
            PhotoFileInfo info=mItemList.get(group).get(child);
            String selectStr=info.getphotoUrl();
            selectItem.add(selectStr);
        }
        return selectItem;
    }

    //上下文对象
    private Context mContext = null;
    //组名列表
    private List<String> mGroupList = null;
    //子项目列表
    private List<List<PhotoFileInfo>> mItemList = null;
    /**
     * Read while each row is built, to show or hide the select buttons, and again at each
     * thumbnail tap, to choose between toggling and opening the item.
     */
    private boolean isEditMode;
    /**
     * Selected items as "group,index" strings, where index is the position in the group's item
     * list, not the row; every add is guarded by a contains check, so each key appears at most
     * once.
     */
    private List<String> editSelectArray=new ArrayList<>();
    public MyExpandableListViewAdapter(Context context, List<String> groups, List<List<PhotoFileInfo>> items) {
        super();
        this.mContext = context;
        this.mGroupList = groups;
        this.mItemList = items;
        this.isEditMode=false;
    }
    /**
     * Swaps in new lists but leaves editSelectArray as it is, so existing keys then name whatever
     * now sits at those positions; nothing here asks the list to redraw.
     */
    public void setData(List<String> groups, List<List<PhotoFileInfo>> items){
        this.mGroupList=groups;
        this.mItemList=items;
    }
    //获取组的个数
    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }
    //获取指定组中子类项的个数（每行显示3个）
    @Override
    public int getChildrenCount(int groupPosition) {
        // Rows of three, rounded up: 7 items give 7/3 = 2 full rows plus 1 for the leftover item,
        // so 3 rows; 6 items give exactly 2, and an empty group gives 0.
        int count=mItemList.get(groupPosition).size();
        int state=count%3;
        if ( state== 0) {
            return count/3;
        } else {
            return  count/3+1;
        }
    }
    //获取指定的组项目
    @Override
    public String getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }
    //获取指定组中的指定子类项
    @Override
    public PhotoFileInfo getChild(int groupPosition, int childPosition) {
        // Takes the item index within the group's list, not the row index that getChildrenCount
        // counts.
        return mItemList.get(groupPosition).get(childPosition);
    }
    //获取组id
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
    //获取子类项ID
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are row indexes, so the same id recurs in every group.
        return childPosition;
    }
    //组项和子类项是否持有稳定的ID,就是底层数据的改变
    //会不会影响到它们
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        // Group headers reuse a recycled view through its tagged holder; only the name text
        // changes per position.
        if(convertView != null) {
            holder = (GroupHolder)convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.expendlist_group, null);
            holder = new GroupHolder();
            holder.groupNameTv = (TextView)convertView.findViewById(R.id.groupname_tv);
            convertView.setTag(holder);
        }

        //设置name信息
        holder.groupNameTv.setText(mGroupList.get(groupPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Unlike the group view, convertView is ignored and a new row layout is inflated on every
        // call, so the INVISIBLE settings made below for missing cells or non-video captions never
        // carry over into another row.
        ItemHolder itemHolder = null;
            //加载一行三个项目的布局
            View view = LayoutInflater.from(mContext).inflate(R.layout.basicsetting_layout, null);
            //利用一个对象，实现对控件状态的控制
            itemHolder = new ItemHolder();
            itemHolder.iconImgLeft = (ImageView) view.findViewById(R.id.imageViewIconLeft);
            itemHolder.iconImgMiddle=(ImageView)view.findViewById(R.id.imageViewIconMiddle);
            itemHolder.iconImgRight = (ImageView) view.findViewById(R.id.imageViewIconRight);
            itemHolder.LayoutMiddle=(ConstraintLayout)view.findViewById(R.id.constraintMiddle);
            itemHolder.LayoutRight=(ConstraintLayout)view.findViewById(R.id.constraintRight);
            itemHolder.tvLeftTitle = (TextView) view.findViewById(R.id.textViewLeftTitle);
            itemHolder.tvMiddleTitle=(TextView)view.findViewById(R.id.textViewMiddleTitle);
            itemHolder.tvRightTitle = (TextView) view.findViewById(R.id.textViewRightTitle);
            itemHolder.iconSelectLeft=(ImageButton)view.findViewById(R.id.buttonRightIconLeft);
            itemHolder.iconSelectMiddle=(ImageButton)view.findViewById(R.id.buttonRightIconMiddle);
            itemHolder.iconSelectRight=(ImageButton)view.findViewById(R.id.buttonRightIconRight);
            itemHolder.textLayoutLeft=(ConstraintLayout)view.findViewById(R.id.leftTextLayout);
            itemHolder.textLayoutMiddle=(ConstraintLayout)view.findViewById(R.id.middleTextLayout);
            itemHolder.textLayoutRight=(ConstraintLayout)view.findViewById(R.id.rightTextLayout);
       // Returns before any data is read when there is no item list.
       if (mItemList == null) return null;
        List<PhotoFileInfo> list=mItemList.get(groupPosition);

        // The left cell always has an item: a row index below getChildrenCount keeps row*3 below
        // the list size, e.g. with 7 items, row 2 takes index 6.
        PhotoFileInfo info=list.get(childPosition*3);
        String item=info.getphotoUrl();
        //选中项以"组,子项"形式记录
        String point_id=String.valueOf(groupPosition)+","+String.valueOf(childPosition*3);
        if(editSelectArray.contains(point_id)){
            itemHolder.iconSelectLeft.setImageResource(R.mipmap.photochecked);
        }else{
            itemHolder.iconSelectLeft.setImageResource(R.mipmap.photounchecked);}
        point_id=String.valueOf(groupPosition)+","+String.valueOf(childPosition*3+1);
        if(editSelectArray.contains(point_id)){
            itemHolder.iconSelectMiddle.setImageResource(R.mipmap.photochecked);
        }else{
            itemHolder.iconSelectMiddle.setImageResource(R.mipmap.photounchecked);}
        point_id=String.valueOf(groupPosition)+","+String.valueOf(childPosition*3+2);
        if(editSelectArray.contains(point_id)){
            itemHolder.iconSelectRight.setImageResource(R.mipmap.photochecked);
        }else{
            itemHolder.iconSelectRight.setImageResource(R.mipmap.photounchecked);}

        // One options object serves all three thumbnails: center crop, then corners rounded by 10
        // pixels, with the same placeholder image while loading and on error.
        RequestOptions options = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(10)).placeholder(R.drawable.placehoderimage).error(R.drawable.placehoderimage);
        Glide.with(mContext)
                .load(item).apply(options)
                .into(itemHolder.iconImgLeft);
        String cotent;
        // A URL that contains "mp4" anywhere counts as a video, and its content field must hold a
        // whole number of seconds for Integer.valueOf to parse before GetMinutes formats it; any
        // other item hides its caption area instead.
        if (item.contains("mp4")){
            cotent=GetMinutes(Integer.valueOf(info.getcontent()));
            itemHolder.tvLeftTitle.setText(cotent);
        }else{
            itemHolder.textLayoutLeft.setVisibility(View.INVISIBLE);
        }

        // The select button shows only in edit mode, though its checked or unchecked image was
        // already set above.
        if(isEditMode)
        {
            itemHolder.iconSelectLeft.setVisibility(View.VISIBLE);
        }
        else
         {
             itemHolder.iconSelectLeft.setVisibility(View.INVISIBLE);
         }
       // The middle and right cells are filled only when their index is inside the list; otherwise
       // the whole cell layout is hidden, e.g. a last row holding 1 of 3 items hides both.
       if (childPosition*3+1<mItemList.get(groupPosition).size()) {
           info=mItemList.get(groupPosition).get(childPosition*3+1);
           item = info.getphotoUrl();
           Glide.with(mContext)
                   .load(item).apply(options)
                   .into(itemHolder.iconImgMiddle);
           if (item.contains("mp4")) {
               cotent = GetMinutes(Integer.parseInt(info.getcontent()));
               itemHolder.tvMiddleTitle.setText(cotent);
           }
           else {
               itemHolder.textLayoutMiddle.setVisibility(View.INVISIBLE);
           }
           if(isEditMode)
           {
               itemHolder.iconSelectMiddle.setVisibility(View.VISIBLE);
           }
           else
           {
               itemHolder.iconSelectMiddle.setVisibility(View.INVISIBLE);
           }
       }else{
           itemHolder.LayoutMiddle.setVisibility(View.INVISIBLE);
       }
        if (childPosition*3+2<mItemList.get(groupPosition).size()) {
            info=mItemList.get(groupPosition).get(childPosition*3+2);
            item= info.getphotoUrl();
            Glide.with(mContext)
                    .load(item).apply(options)
                    .into(itemHolder.iconImgRight);
            if (item.contains("mp4")) {
                cotent = GetMinutes(Integer.valueOf(info.getcontent()));
                itemHolder.tvRightTitle.setText(cotent);
            }
            else {
                itemHolder.textLayoutRight.setVisibility(View.INVISIBLE);
            }

            if(isEditMode)
            {
                itemHolder.iconSelectRight.setVisibility(View.VISIBLE);
            }
            else
            {
                itemHolder.iconSelectRight.setVisibility(View.INVISIBLE);
            }
        }else{
            itemHolder.LayoutRight.setVisibility(View.INVISIBLE);
        }

        // The handlers below capture these final copies so they change this row's buttons; each
        // toggles one key, swaps the check image and reports the new count.
        final ItemHolder finalItemHolder = itemHolder;
        // The select button toggles whatever isEditMode is at tap time; it is only reachable while
        // it is visible, which depends on the flag when the row was built.
        itemHolder.iconSelectLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String point_id=String.valueOf(groupPosition)+","+String.valueOf(childPosition*3);
                if(!editSelectArray.contains(point_id)){
                    editSelectArray.add(point_id);
                    finalItemHolder.iconSelectLeft.setImageResource(R.mipmap.photochecked);
                }else{
                    editSelectArray.remove(point_id);
                    finalItemHolder.iconSelectLeft.setImageResource(R.mipmap.photounchecked);
                }
                chooseListener.onClick(editSelectArray.size());
            }
        });

        final int groupPos=groupPosition;
        final int childPos=childPosition;
        // Thumbnail taps check isEditMode at tap time: in edit mode they toggle the same key as
        // the select button, otherwise they pass the group and the item index row*3 to the item
        // listener.
        itemHolder.iconImgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEditMode){
                    String point_id=String.valueOf(groupPos)+","+String.valueOf(childPos*3);
                    if(!editSelectArray.contains(point_id)){
                        editSelectArray.add(point_id);
                        finalItemHolder.iconSelectLeft.setImageResource(R.mipmap.photochecked);
                    }else{
                        editSelectArray.remove(point_id);
                        finalItemHolder.iconSelectLeft.setImageResource(R.mipmap.photounchecked);
                    }
                    chooseListener.onClick(editSelectArray.size());
                }else if (listener != null) {
                    listener.onClick(groupPos, childPos*3);
                }
            }
        });
        // Same as the left thumbnail, for item index row*3+1.
        itemHolder.iconImgMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEditMode){
                    String point_id=String.valueOf(groupPos)+","+String.valueOf(childPos*3+1);
                    if(!editSelectArray.contains(point_id)){
                        editSelectArray.add(point_id);
                        finalItemHolder.iconSelectMiddle.setImageResource(R.mipmap.photochecked);
                    }else{
                        editSelectArray.remove(point_id);
                        finalItemHolder.iconSelectMiddle.setImageResource(R.mipmap.photounchecked);
                    }
                    chooseListener.onClick(editSelectArray.size());
                }else if (listener != null) {
                    listener.onClick(groupPos, childPos*3+1);
                }
            }
        });
        itemHolder.iconSelectMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String point_id=String.valueOf(groupPos)+","+String.valueOf(childPos*3+1);
                if(!editSelectArray.contains(point_id)){
                    editSelectArray.add(point_id);
                    finalItemHolder.iconSelectMiddle.setImageResource(R.mipmap.photochecked);
                }else{
                    editSelectArray.remove(point_id);
                    finalItemHolder.iconSelectMiddle.setImageResource(R.mipmap.photounchecked);
                }
                chooseListener.onClick(editSelectArray.size());
            }
        });
        // Same as the left thumbnail, for item index row*3+2.
        itemHolder.iconImgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEditMode){
                    String point_id=String.valueOf(groupPos)+","+String.valueOf(childPos*3+2);
                    if(!editSelectArray.contains(point_id)){
                        editSelectArray.add(point_id);
                        finalItemHolder.iconSelectRight.setImageResource(R.mipmap.photochecked);
                    }else{
                        editSelectArray.remove(point_id);
                        finalItemHolder.iconSelectRight.setImageResource(R.mipmap.photounchecked);
                    }
                    chooseListener.onClick(editSelectArray.size());
                }else if (listener != null) {
                    listener.onClick(groupPos, childPos*3+2);
                }
            }
        });
        itemHolder.iconSelectRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String point_id=String.valueOf(groupPos)+","+String.valueOf(childPos*3+2);
                if(!editSelectArray.contains(point_id)){
                    editSelectArray.add(point_id);
                    finalItemHolder.iconSelectRight.setImageResource(R.mipmap.photochecked);
                }else{
                    editSelectArray.remove(point_id);
                    finalItemHolder.iconSelectRight.setImageResource(R.mipmap.photounchecked);
                }
                chooseListener.onClick(editSelectArray.size());
            }
        });

        return view;
    }

    //组视图的控件持有者
    class GroupHolder {
        public TextView groupNameTv;
        public ImageView groupImg;
    }

    /**
     * Returns the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg"; null, empty input or
     * a string with no slash gives "" rather than the whole input.
     */
    public String getFileNameWithSuffix(String pathandname){
        if (TextUtils.isEmpty(pathandname)) {
            return "";
        }
        //获取最后/的下标+1
        int start=pathandname.lastIndexOf("/");
        return(start==-1)?"":pathandname.substring(start+1);
    }

    /**
     * Turns seconds into mm:ss under one hour and hh:mm:ss from there on: 125 gives minute 2,
     * second 5, so "02:05"; 3725 gives 62 minutes, so hour 1, minute 2, second 3725-3600-120 = 5,
     * giving "01:02:05". From 100 hours (360000 seconds) up it returns "", which keeps hours to
     * two digits.
     */
    public static String GetMinutes(int duration) {
        int minute = duration / 60;
        String time = "";
        if (minute < 60) {
            int second = duration % 60;
            time = unitFormat(minute) + ":" + unitFormat(second);
        } else {
            int hour = minute / 60;
            if (hour > 99) {
                return "";
            }
            minute = minute % 60;
            int second = duration - hour * 3600 - minute * 60;
            time = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
        }
        return time;
    }

    /**
     * 格式化时间单位
     * @param time 时间单位
     */
    private static String unitFormat(int time) {
        String timeStr = "";
        // Only 0 to 9 gain a leading zero, e.g. 7 becomes "07"; values of 10 or more and negatives
        // come back unchanged, such as "42" or "-3".
        if (time >= 0 && time < 10) {
            timeStr = "0" + time;
        } else {
            timeStr = "" + time;
        }
        return timeStr;
    }
    //相当于ViewHolder ,控制控件
    class ItemHolder{
        public ImageView iconImgLeft;
        public ImageView iconImgRight;
        public ImageView iconImgMiddle;
        public TextView tvLeftTitle;
        public TextView tvMiddleTitle;
        public TextView tvRightTitle;
        public ImageButton iconSelectLeft;
        public ImageButton iconSelectMiddle;
        public ImageButton iconSelectRight;
        public ConstraintLayout LayoutMiddle;
        public ConstraintLayout LayoutRight;
        public ConstraintLayout textLayoutLeft;
        public ConstraintLayout textLayoutRight;
        public ConstraintLayout textLayoutMiddle;
    }

    /**
     * Gets the group position and the item's index within that group's list.
     */
    public interface OnItemClickListener {
        public void onClick(int group, int child);
    }
    /**
     * Gets the number of selected items across all groups.
     */
    public interface OnChoosePhotoListener {
        public void onClick(int count);
    }
    /**
     * Only stores the flag: thumbnail taps follow the new value at once, but rows already on
     * screen keep their select buttons shown or hidden until getChildView builds them again.
     */
    public void setEditMode(boolean flag)
    {
        isEditMode=flag;
    }

}
