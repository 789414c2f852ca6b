/*
 * A horizontal trim bar for a video: two draggable thumbs pick a minimum and a maximum on a 0 to
 * max scale, and a position marker can be dragged between them. Touches go through the hit tests
 * to the value updaters, and then invalidate, so onDraw repaints the labels, track, shading, fill,
 * thumbs and marker. Each onDraw also moves a floating overlay window that shows the marker's time
 * as mm:ss. onMeasure sets mViewWidth before onSizeChanged derives mSeekWidth from it.
 * registerCallback and, for the overlay, setToastView with a TextView must be called before touch
 * input arrives.
 */
package com.privomex.jetcam2.NewView;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.privomex.jetcam2.R;

public class DoubleHeadedSeekBar extends View {

    /**
     * Log tag taken from the runtime class's simple name.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * Width picked in onMeasure; drawBg and drawUnit use it, and onSizeChanged derives mSeekWidth
     * from it.
     */
    private int mViewWidth;

    /**
     * Every thumb bitmap is scaled to this size in the constructor, and the track's vertical
     * centre sits at y = mButtonHeight.
     */
    float mButtonWidth = 0;
    float mButtonHeight = 0;

    Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String mUnitStr1 = "";
    String mUnitStr2 = "";
    float mUnitTextSize = 0;

    Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint mOutRangeLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Travel of a thumb's left edge, mViewWidth - mButtonWidth; value v puts the left edge at
     * v*mSeekWidth/max and the centre half a button further. Example: width 200, button 60 gives
     * 140, so v = 50 has its left edge at 70 and its centre at 100.
     */
    float mSeekWidth;

    /***///背景bar的高度
    private int mBgHeight = dp2px(4);
    /**
     * Size the position marker bitmap is scaled to.
     */
    float mPositionHeight = 0;
    float mPositionWidth = 0;
    /**
     * Playhead on the 0..max scale; a drag clamps it to [minValue, maxValue], but setPosition
     * stores any value as given.
     */
    private int mPosition = 0;

    /**
     * Upper end of the scale that minValue, maxValue and mPosition are expressed in.
     */
    int max = 100;
    private int minValue = 0;
    private int maxValue = 100;
    /**
     * Tells which thumb was last hit; it picks the value a drag changes, which thumb is hit-tested
     * first, and the draw order.
     */
    boolean isMinMode = true;
    /**
     * True while a thumb is being dragged; isTouchL marks that the thumb is the left one, and
     * isTouchPos marks a marker drag.
     */
    boolean isOnTouch = false;
    boolean isTouchL = false;
    boolean isTouchPos = false;

    DhdBarCallBack callBack;
    /***///子view的悬浮窗
    private View toastView;
    /***///子view要在悬浮窗的那个地方
    int toastViewX = 0;
    int toastViewY = 0;
    /***///当前view在屏幕上的坐标
    int[] point = new int[2];
    /***///当前view所在的context
    private Context mContext;

    private DHSeekBarCallBack mDHCallback;
    /**
     * Read as milliseconds by position2ms.
     */
    private long mVideoLength;

    int mTextColor;
    int mBgColor;
    int mValueColor;
    int mValueAlpha;
    int mOutRangeAlpha;
    int mOutRangeColor;

    /**
     * Plain thumb images, with touched variants below, all rasterised and scaled once in the
     * constructor.
     */
    Bitmap mBtnImg;
    Bitmap mBtnImgR;

    Bitmap mBtnImgTouch;
    Bitmap mBtnImgRTouch;

    Bitmap mBtnImgPosition;
    /**
     * Each set of params is built by initLayoutParams; drawToast places the overlay with
     * mLayoutParams.
     */
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams2;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager.LayoutParams mLayoutParams1;

    public void setCallBack(DhdBarCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Supplies the end labels and hears about touch release; by default the labels are the bare
     * numbers, and getMinMaxString returns only the minimum.
     */
    public static abstract class DhdBarCallBack {
        public String getMinString(int progress) { return progress + ""; }
        public String getMaxString(int progress) { return progress + ""; }
        public String getMinMaxString(int minProgress, int maxProgress) {
            return minProgress + "";
        }

      /** * 当手指释放控件时调用此方法 * @param minProgress * @param maxProgress */
        public void onEndTouch(float minProgress, float maxProgress) {
        }
    }

    /**
     * onTouchEvent calls this callback without a null check, so it has to be set before the view
     * gets touches.
     */
    public void registerCallback(DHSeekBarCallBack callback) {
        mDHCallback = callback;
    }

    public void unregisterCallback() {
        if (null != mDHCallback) {
            mDHCallback = null;
        }
    }

    /**
     * onDraw calls setUnit1 and setUnit2, which replace these strings whenever a DhdBarCallBack is
     * set.
     */
    public void setUnit(String str1, String str2) {
        this.mUnitStr1 = str1;
        this.mUnitStr2 = str2;
        invalidate();
    }

    /**
     * Refreshes the left label from the callback on every draw.
     */
    public void setUnit1() {
        if (null != callBack) {
            this.mUnitStr1 = callBack.getMinString(minValue);
        }
        invalidate();
    }

    public void setUnit2() {
        if (null != callBack) {
            this.mUnitStr2 = callBack.getMaxString(maxValue);
        }
        invalidate();
    }

    public int getMinValue() {
        return minValue;
    }
    /**
     * Hides the view at once; drawToast later adds it as a window, and setToastText casts it to
     * TextView.
     */
    public void setToastView(View toast) {
        toastView = toast;
        toastView.setVisibility(GONE);
    }

    public void setVideoVideoLength(long length) {
        this.mVideoLength = length;
    }
    /**
     * Clamps only to [0, max] and does not invalidate, so the caller keeps it at or below maxValue
     * and triggers a redraw.
     */
    public void setMinValue(int minValue) {
        if (minValue < 0)
            minValue = 0;
        else if (minValue > max)
            minValue = max;

        this.minValue = minValue;
    }
    public int getMaxValue() {
        return maxValue;
    }
    /**
     * Clamps only to [0, max]; ordering against minValue and the redraw are left to the caller.
     */
    public void setMaxValue(int maxValue) {
        if (maxValue < 0)
            maxValue = 0;
        else if (maxValue > max)
            maxValue = max;
        this.maxValue = maxValue;
    }

    public DoubleHeadedSeekBar(Context context) { this(context, null); }

    public DoubleHeadedSeekBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    /**
     * Styled attributes are read by raw index into R.styleable.DoubleHeadedSeekBar. The defaults
     * apply when the layout omits an attribute.
     */
    public DoubleHeadedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DoubleHeadedSeekBar, defStyleAttr, 0);
        mButtonHeight = ta.getDimension(1,   dp2px(30));           //统一的高度
        mButtonWidth = ta.getDimension(6, dp2px(60));           //滑块的宽度
        mTextColor = ta.getColor(13,   Color.parseColor("#5C6980"));             //文字的颜色
        mBgColor = ta.getColor(0,           Color.parseColor("#00000000"));
        mPositionHeight = ta.getDimension(10, dp2px(60));     //Position的高度
        mPositionWidth = ta.getDimension(12, dp2px(2));       //Position的宽度

        mBgHeight = (int) ta.getDimension(9,         dp2px(4));//背景的高度
        mValueColor = ta.getColor(15,               Color.parseColor("#00000000"));
        mValueAlpha = ta.getInt(14, 0); //带着颜色填充的透明度
        mOutRangeAlpha = ta.getInt(7,           127);//左边右边灰色的透明度
        mOutRangeColor = ta.getColor(8,         Color.parseColor("#000000"));//没有选中的后面的半透明颜色

        mValuePaint.setColor(mValueColor);
        mValuePaint.setAlpha(mValueAlpha);

        //这里要做成各种状态的图片
        int resourceID     = ta.getResourceId(2,        R.drawable.ic_icon_trim);
        int resourceID1    = ta.getResourceId(3,       R.drawable.ic_icon_trim_end);
        int resourceIDT    = ta.getResourceId(5,   R.drawable.ic_icon_trim_b);
        int resourceIDTR   = ta.getResourceId(4,  R.drawable.ic_icon_trim_end_b);
        int resourcePosition = ta.getResourceId(11, R.drawable.ic_icon_trim_line_long);

        ta.recycle();                                               //记得释放 ta

        // Label text is 40% of the thumb height, e.g. 30dp gives 12dp.
        mUnitTextSize = mButtonHeight * 0.4f;
        mTextPaint.setTextSize(mUnitTextSize);
        mTextPaint.setColor(mTextColor);
        mBgPaint.setColor(mBgColor);
        mOutRangeLeftPaint.setColor(mOutRangeColor);
        mOutRangeLeftPaint.setAlpha(mOutRangeAlpha);

        // Each drawable is rendered at its intrinsic size and then rescaled to the thumb size.
        mBtnImg       = getBitmap(mContext, resourceID);
        mBtnImg       = setImgSize(mBtnImg, mButtonWidth, mButtonHeight);

        mBtnImgR      = getBitmap(mContext, resourceID1);
        mBtnImgR      = setImgSize(mBtnImgR, mButtonWidth, mButtonHeight);

        mBtnImgTouch  = getBitmap(mContext, resourceIDT);
        mBtnImgTouch  = setImgSize(mBtnImgTouch, mButtonWidth, mButtonHeight);

        mBtnImgRTouch = getBitmap(mContext, resourceIDTR);
        mBtnImgRTouch = setImgSize(mBtnImgRTouch, mButtonWidth, mButtonHeight);

        mBtnImgPosition = getBitmap(mContext, resourcePosition);
        mBtnImgPosition = setImgSize(mBtnImgPosition, mPositionWidth, mPositionHeight);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  // 实例化
        mLayoutParams2 = new WindowManager.LayoutParams();
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams1 = new WindowManager.LayoutParams();

        initLayoutParams(mLayoutParams2);
        initLayoutParams(mLayoutParams);
        initLayoutParams(mLayoutParams1);
    }


    /**
     * With top-left gravity, x and y become offsets from the screen's top-left. Not-focusable and
     * not-touch-modal let touches outside the overlay reach the app below.
     */
    private void initLayoutParams(WindowManager.LayoutParams params) {
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT; // 支持透明
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * Drawables such as vectors can't be decoded as bitmaps, so each is drawn into an ARGB_8888
     * bitmap of its intrinsic size; a non-positive intrinsic size makes createBitmap throw.
     */
    private static Bitmap getBitmap(Context context, int vectorDrawableId) {
        Drawable vectorDrawable = context.getDrawable(vectorDrawableId);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales independently on each axis, e.g. 24x24 to 60x30 uses factors 2.5 and 1.25; the filter
     * flag smooths the result.
     */
    public Bitmap setImgSize(Bitmap bm, float newWidth, float newHeight){
        // 获得图片的宽，高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = (newWidth/width);
        float scaleHeight = (newHeight/height);
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }

    /**
     * Layers are painted in order, so each later call covers the earlier ones; the overlay window
     * is moved on every frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setUnit1();
        setUnit2();
        drawUnit(canvas);           //滑块时间
        drawBg(canvas);             //背景
        drawOutLeftRange(canvas);
        drawOutRightRange(canvas);  //灰色背景
        drawValue(canvas);          //填充
        drawButton(canvas);         //按钮
        drawPosition(canvas);       //位置
        calculationToastIndex();//提前把窗口的坐标弄好
        drawToast();            //进度
    }

    /**
     * Fill spans from the min thumb's centre to the max thumb's centre, mBgHeight tall around y =
     * mButtonHeight.
     */
    private void drawValue(Canvas canvas) {
        final RectF rectF = new RectF(minValue * mSeekWidth / max + mButtonWidth / 2,
                mButtonHeight - mBgHeight / 2, maxValue * mSeekWidth / max + mButtonWidth / 2, mButtonHeight + mBgHeight / 2);

        canvas.drawRoundRect(rectF, mBgHeight / 2, mBgHeight / 2, mValuePaint);
    }

    /**
     * Shifting x by half a thumb makes it relative to the track start before it is scaled to the
     * range. Example: button 60, mSeekWidth 140, touch x = 100 gives 70*100/140 = 50, then it is
     * clamped so min never passes max.
     */
    private void getTouchSeekValue(MotionEvent event) {
        int x = (int) ((int) event.getX() - mButtonWidth / 2);
        int thumbProgress = (int) ((x * max) / mSeekWidth);
        if (isMinMode) {
            if (thumbProgress < 0)
                minValue = 0;
            else if (thumbProgress > maxValue)
                minValue = maxValue;
            else
                minValue = thumbProgress;
        } else {
            if (thumbProgress < minValue)
                maxValue = minValue;
            else if (thumbProgress > max)
                maxValue = max;
            else
                maxValue = thumbProgress;
        }
    }

    /**
     * Same mapping with the marker's half width, clamped into the selected range.
     */
    private void getTouchPositionValue(MotionEvent event) {
        int x = (int) ((int) event.getX() - mPositionWidth / 2);
        int position = (int) ((x * max) / mSeekWidth);
        if (position < minValue)
            mPosition = minValue;
        else if (position > maxValue)
            mPosition = maxValue;
        else
            mPosition = position;
    }


    /**
     * Earlier values are kept so a move only redraws when a thumb value really changed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int minProgress = minValue;
        int maxProgress = maxValue;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                performClick();
                // Keeps a scrolling parent from taking the gesture once a finger is down here.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false for a miss makes the view get none of the rest of this gesture.
                // isTouchSeek runs first and sets isMinMode and isTouchL as it goes.
                if (!isTouchSeek(event) && !isTouchPosition(event)) {
                    return false;
                } else {
                    mDHCallback.onSeeking();
                    if (isTouchSeek(event))
                        isOnTouch = true;
                    else
                        isTouchPos = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isOnTouch) {
                    getTouchSeekValue(event);
                }
                if (isTouchPos) {
                    getTouchPositionValue(event);
                    setToastText(millisec2time(position2ms(mPosition)));
                }
                // Only min or max changes invalidate; a marker-only drag updates the overlay text
                // and returns.
                if(minProgress != minValue || maxProgress != maxValue){
                    invalidate();}
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (null != callBack) {
                    callBack.onEndTouch(minValue, maxValue);
                }
                // isMinMode, left set by the hit test, decides whether the min or the max end is
                // reported.
                if (isOnTouch) {
                    if (isMinMode) {
                        mDHCallback.onMinSeekEnd(minValue);
                    } else {
                        mDHCallback.onMaxSeekEnd(maxValue);
                    }
                }
                if (isTouchPos) {
                    mDHCallback.onPositionSeekEnd(mPosition);
                }


                // isMinMode is left as is, so the next hit test favours the last thumb used.
                isOnTouch = false;
                isTouchL = false;
                isTouchPos = false;
                invalidate();
                break;
        }
        return true;
    }


    /**
     * Treats the position as a percentage of the video length, with a fixed divisor of 100 that
     * matches max. Example: 25 of 120000 ms gives 30000 ms.
     */
    public long position2ms(int mPosition) {
        Log.d(TAG, "position2ms, mVideoLength = " + mVideoLength);
        long ms = mPosition * mVideoLength / 100;
        Log.d(TAG, "position2ms, ms = " + ms);
        return ms;
    }

    /**
     * Truncates to whole seconds, with minutes not capped at 59: 754000 gives "12:34", 45000 gives
     * "00:45", 3700000 gives "61:40".
     */
    public String millisec2time(long ms) {
        String strTime = null;
        long sec = ms / 1000;
        long mins = sec /60;
        long secs = sec % 60;
        Log.d(TAG, "millisec2time, minute = " + mins);
        Log.d(TAG, "millisec2time, sec = " + secs);
        if (mins > 0) {
            strTime = String.format("%02d:%02d",
                    mins, secs);
        } else {
            strTime = String.format("00:%02d", secs);
        }
        Log.d(TAG, "millisec2time, time = " + strTime);
        return strTime;
    }
    /**
     * The top half band holds the labels and the marker top, so touches there are ignored. The min
     * thumb's hit zone is centre plus or minus half a width, and the max zone runs from half a
     * width left to a full width right of its centre. Where the zones overlap, the thumb in the
     * current mode wins because it is tested first.
     */
    private boolean isTouchSeek(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if(y <  mButtonHeight/2){
            return false;   //如果按在垂直线上则不操作
        }
        float seekLeft = minValue * mSeekWidth / max + mButtonWidth / 2;
        float seekRight = maxValue * mSeekWidth / max + mButtonWidth / 2;
        if (isMinMode) {
            if (x > seekLeft - mButtonWidth / 2 && x < seekLeft + mButtonWidth/2) {
                isMinMode  = true;
                isTouchL = true;
                return true;
            } else if (x > seekRight - mButtonWidth / 2 && x < seekRight + mButtonWidth) {
                isMinMode  = false;
                return true;
            }
        } else {
            if (x > seekRight - mButtonWidth / 2 && x < seekRight + mButtonWidth) {
                isMinMode = false;
                return true;
            } else if (x > seekLeft - mButtonWidth / 2 && x < seekLeft + mButtonWidth/2) {
                isMinMode = true;
                isTouchL = true;
                return true;
            }
        }
        return false;
    }

    /**
     * The zone starts at the min thumb's centre and ends half a thumb before the max thumb's left
     * edge. Example: mSeekWidth 140, button 60, range 0..100 gives x in [30, 110].
     */
    private boolean isTouchPosition(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float seekLeft = minValue * mSeekWidth / max;
        float seekRight = maxValue * mSeekWidth / max;
        if(y <  mButtonHeight/2){
            return false;   //如果按在垂直线上则不操作
        }
        Log.d(TAG, "isTouchPosition, x = " + x + ", y = " + y);
        if (x >= seekLeft + mButtonWidth / 2 && x <= seekRight - mButtonWidth / 2) {
            return true;
        }
        return false;
    }

    /**
     * Thumbs are drawn with their left edge at v*mSeekWidth/max and their top at mButtonHeight/2,
     * so they fill the lower part of the view. Outside a drag, the thumb of the current mode is
     * drawn last and stays on top where they overlap.
     */
    private void drawButton(Canvas canvas) {
        if(isOnTouch){  //如果当前触摸的是滑块
            if(isTouchL){
                canvas.drawBitmap(mBtnImgTouch, minValue * mSeekWidth / max,mButtonHeight/2 ,mTextPaint);   //画左按钮
            canvas.drawBitmap(mBtnImgR, maxValue * mSeekWidth / max,mButtonHeight/2 ,mTextPaint); }  //画右按钮
            else{
            canvas.drawBitmap(mBtnImgRTouch, maxValue * mSeekWidth / max,mButtonHeight/2 ,mTextPaint);  //画右按钮
            canvas.drawBitmap(mBtnImg, minValue * mSeekWidth / max,mButtonHeight/2,mTextPaint);   }  //画左按钮
        }else {
            if(isMinMode) {   //如果当前最小的滑块被选中
                canvas.drawBitmap(mBtnImgR, maxValue * mSeekWidth / max,mButtonHeight/2 ,mTextPaint);
                canvas.drawBitmap(mBtnImg, minValue * mSeekWidth / max,mButtonHeight/2,mTextPaint);
            }else {
                canvas.drawBitmap(mBtnImg, minValue * mSeekWidth / max,mButtonHeight/2,mTextPaint);
                canvas.drawBitmap(mBtnImgR, maxValue * mSeekWidth / max,mButtonHeight/2 ,mTextPaint);
            }
        }
    }

    /**
     * Inside (min, max] the marker's left edge follows the position. At or below min it is pinned
     * to the min thumb's right edge, min*mSeekWidth/max + mButtonWidth. Above max nothing is
     * drawn.
     */
    private void drawPosition(Canvas canvas) {
        Log.d(TAG, "drawPosition, mPosition = " + mPosition);
        if (mPosition > minValue && mPosition <= maxValue) {
            canvas.drawBitmap(mBtnImgPosition, mPosition * mSeekWidth / max, setPositionHeight(), mTextPaint);
        } else if (mPosition <= minValue) {
            canvas.drawBitmap(mBtnImgPosition, minValue * mSeekWidth / max + mButtonWidth / 2 + mButtonWidth / 2, setPositionHeight(), mTextPaint);
        }
    }

    /**
     * Roughly a third of the thumb height: with h = 90 px, 135 - (90 + 15) = 30.
     */
    private float setPositionHeight() {
        return (int)(mButtonHeight * 1.5f) - (mButtonHeight + ((mButtonHeight * 1.5f) - mButtonHeight) / 3);
    }

    /** * 每次绘制悬浮窗 */
    private void drawToast() {
        if (null == toastView) {
            return;
        }
        Log.d(TAG, "drawToast");
        mLayoutParams.x = toastViewX;
        mLayoutParams.y = toastViewY;
        if (toastView.getParent() == null) {
            mWindowManager.addView(toastView, mLayoutParams);
        } else {
            mWindowManager.updateViewLayout(toastView, mLayoutParams);
        }
    }

    /** * 根据滑块的当前值计算悬浮窗出现的位置 */
    private void calculationToastIndex() {
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.AT_MOST);
        if (null == toastView) {
            return;
        }
        toastView.measure(widthMeasureSpec, heightMeasureSpec);
        int statusBarHeight = getStatus_bar_height();
        toastViewY = (int) (point[1] - statusBarHeight - (toastView.getMeasuredHeight() - mButtonHeight / 3));

        toastViewX = (int) (point[0] + mPositionWidth / 2 + mSeekWidth * mPosition / max
                - (toastView.getMeasuredWidth()/3));
    }

    /**
     * Reads the platform's status_bar_height dimension by name and gives 0 if it isn't found.
     */
    private int getStatus_bar_height() {
        int result = 0;
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setToastViewShow(boolean isShow){
        if(null == toastView){
            return;
        }
        if(isShow)
            toastView.setVisibility(VISIBLE);
        else
            toastView.setVisibility(GONE);
    }

    /**
     * mSeekWidth comes from mViewWidth, which onMeasure recorded, rather than from w.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSeekWidth = mViewWidth - mButtonWidth;
        this.getLocationOnScreen(point);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * The track runs from the centre of a thumb at 0 to the centre of a thumb at max.
     */
    private void drawBg(Canvas canvas) {
        RectF rectF = new RectF(mButtonWidth / 2, mButtonHeight - mBgHeight / 2, mViewWidth - mButtonWidth / 2, mButtonHeight + mBgHeight / 2);
        canvas.drawRoundRect(rectF, mBgHeight / 2, mBgHeight / 2, mBgPaint);
    }

    /**
     * Labels are centred above the thumb centres at the two ends, with the baseline at one text
     * size from the top.
     */
    private void drawUnit(Canvas canvas) {   //底部数字
        drawText(canvas, mButtonWidth / 2, mUnitTextSize, mUnitStr1);
        drawText(canvas, mViewWidth - mButtonWidth / 2, mUnitTextSize, mUnitStr2);
    }

    /**
     * Shades from half a thumb left of the view's edge up to the min thumb's centre; the first
     * term is always 0.
     */
    private void drawOutLeftRange(Canvas canvas) {
        RectF rectF = new RectF(0 * mSeekWidth / max - mButtonWidth / 2,
                mButtonHeight - mBgHeight / 2, minValue * mSeekWidth / max + mButtonWidth / 2, mButtonHeight + mBgHeight / 2);
        canvas.drawRect(rectF, mOutRangeLeftPaint);
    }

    /**
     * Shades from the max thumb's centre to mSeekWidth + mButtonWidth, which equals mViewWidth.
     */
    private void drawOutRightRange(Canvas canvas) {
        RectF rectF = new RectF(maxValue * mSeekWidth / max + mButtonWidth / 2, mButtonHeight - mBgHeight / 2,
                max * mSeekWidth / max + mButtonWidth, mButtonHeight + mBgHeight / 2);
        canvas.drawRect(rectF, mOutRangeLeftPaint);
    }

    private void drawText(Canvas canvas, float x, float y, String text) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, mTextPaint);
    }

    /**
     * Width is 200 px when unspecified and at most 200 px for AT_MOST. Height is 1.5 thumb
     * heights: a top band for labels and the marker, and the thumbs below it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthModel = MeasureSpec.getMode(widthMeasureSpec);
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);
        mViewWidth = widthVal;
        switch (widthModel) {
            case MeasureSpec.UNSPECIFIED:
                mViewWidth = 200;
                break;
            case MeasureSpec.AT_MOST:
                mViewWidth = Math.min(200, widthVal);
                break;
            case MeasureSpec.EXACTLY:
                mViewWidth = widthVal;
                break;
        }
        setMeasuredDimension(mViewWidth, (int)(mButtonHeight * 1.5f));
    }

    /**
     * Converts with the system display metrics, truncating to int.
     */
    int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public void setPosition(int position) {
        mPosition = position;
        invalidate();
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Posts the update to the overlay's thread, and only once drawToast has attached it as a
     * window.
     */
    public void setToastText (final String time) {
        if (toastView != null && toastView.getParent() != null) {
            toastView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("PlayBackFragment", "setToastText, time = " + time);
                    ((TextView)toastView).setText(time);
                }
            });
        }
    }

    public void recoveryPosition(int position) {
        mPosition = position;
        invalidate();
    }

    /**
     * Resets to the full 0..100 range, the marker to 0 and the text to "00:00", and hides the
     * overlay.
     */
    public void recoveryAll() {
        setToastViewShow(false);
        minValue = 0;
        maxValue = 100;
        mPosition = 0;
        setToastText("00:00");
        invalidate();
    }
    /**
     * Removes the overlay window but keeps the reference to the view.
     */
    public void setToastClose() {
        if (toastView != null)
            mWindowManager.removeView(toastView);
    }

    /**
     * onSeeking fires when a touch lands on a thumb or the marker; the end calls report the final
     * min, max or position on release.
     */
    public interface DHSeekBarCallBack {
        public void onMinSeekEnd(int min);
        public void onMaxSeekEnd(int max);
        public void onPositionSeekEnd(int position);
        public void onSeeking();
    }
}
