/*
 * Compound layout that inflates a child layout holding a value TextView and a label TextView, then
 * styles both from XML attributes. The attribute constructors run init, which inflates the
 * children first, then reads the attributes, then copies them onto the children. setData must come
 * last because it needs both the views and the values. After construction the value text can be
 * replaced, and both texts can be read back through the child views.
 */
package jaldano.femto.com.rtsp.CustomerUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaldano.femto.com.rtsp.R;

public class TextViewWithLable extends LinearLayout {
    /**
     * Text sizes are stored as plain integers and applied in SP units; both default to 15 when the
     * attribute is missing.
     */
    private int mTextSize;
    private int mLableSize;
    private int mTextColor;
    private int mLableColor;
    /**
     * Null when the attribute is not set in XML.
     */
    private String mText;
    private String mLable;

    private TextView mTextTv;
    private TextView mLableTv;

    public TextViewWithLable(Context context) {
        super(context);
    }

    public TextViewWithLable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewWithLable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        initView(context);
        initAttrs(context, attrs);
        setData();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithLable);
        mText = typedArray.getString(R.styleable.TextViewWithLable_TVWLable_Text);
        mLable = typedArray.getString(R.styleable.TextViewWithLable_TVWLable_Lable);
        mTextSize = typedArray.getInt(R.styleable.TextViewWithLable_TVWLable_TextSize, 15);
        mLableSize = typedArray.getInt(R.styleable.TextViewWithLable_TVWLable_LableSize, 15);
        mTextColor = typedArray.getColor(R.styleable.TextViewWithLable_TVWLable_TextColor, Color.WHITE);
        mLableColor = typedArray.getColor(R.styleable.TextViewWithLable_TVWLable_LableColor, Color.WHITE);
        typedArray.recycle();
    }

    private void initView(Context context) {
        // The inflated tree is added as a child of this layout, and the two TextViews are looked
        // up inside it by id.
        View mView = LayoutInflater.from(context).inflate(R.layout.textview_with_lable, null);
        mTextTv = (TextView) mView.findViewById(R.id.tv_text);
        mLableTv = (TextView) mView.findViewById(R.id.tv_lable);
        addView(mView);
    }

    private void setData() {
        mTextTv.setText(mText);
        mTextTv.setTextColor(mTextColor);
        mTextTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,mTextSize);
        mLableTv.setText(mLable);
        mLableTv.setTextColor(mLableColor);
        mLableTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,mLableSize);
    }

    /**
     * Updates only the displayed text, while mText keeps the XML value; getmText reads the view
     * rather than the field, so it reflects this change.
     */
    public void setmText(String text){
        mTextTv.setText(text);
    }

    public CharSequence getmText() {
        return mTextTv.getText();
    }

    /**
     * Reads the label back from its view, which holds the XML attribute value.
     */
    public CharSequence getlable(){
        return mLableTv.getText();
    }
}
