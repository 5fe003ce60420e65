/*
 * Text view whose background is a GradientDrawable built from XML attributes for shape, fill
 * colour and corner radius. The attribute constructors read the attributes first and then build
 * the drawable, because the drawable takes the values just read. The drawable replaces any
 * background set in XML.
 */
package jaldano.femto.com.rtsp.CustomerUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import jaldano.femto.com.rtsp.R;

public class TextViewWithShape extends AppCompatTextView {
    private int mShapeColor;
    /**
     * Passed straight to GradientDrawable.setShape, so it holds one of that class's shape
     * constants; it is RECTANGLE when unset.
     */
    private int mShape;
    /**
     * Corner radius in pixels, converted from the XML dimension; 0 gives square corners.
     */
    private int mShapeCorners;
    private int mShapePadding;

    public TextViewWithShape(Context context) {
        super(context);
    }

    public TextViewWithShape(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        initAttrs(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // A new drawable is built per view, so each instance can have its own colour and radius.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(mShape);
        shape.setColor(mShapeColor);
        shape.setCornerRadius(mShapeCorners);
        setBackground(shape);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithShape);
        mShapeColor = typedArray.getColor(R.styleable.TextViewWithShape_TVWShape_ShapeColor,Color.WHITE);
        mShape = typedArray.getInt(R.styleable.TextViewWithShape_TVWShape_Shape, GradientDrawable.RECTANGLE);
        mShapeCorners = typedArray.getDimensionPixelSize(R.styleable.TextViewWithShape_TVWShape_ShapeCorners,0);
        mShapePadding = typedArray.getInt(R.styleable.TextViewWithShape_TVWShape_ShapePadding,0);
        typedArray.recycle();
    }

    public TextViewWithShape(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
}
