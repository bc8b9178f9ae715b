/*
 * Draws the image with rounded corners by rendering the normal ImageView output into an offscreen
 * ARGB bitmap, cutting four corner regions out of it, then copying the result to the screen.
 * Rounding is off until enableRoundAngle(true). resetDrawElement runs from draw and from the size
 * and visibility callbacks, and decides whether to free or build the bitmap, canvas and corner
 * paths. Whenever no bitmap exists, draw falls back to plain ImageView drawing.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 对ImageView进行操作使其呈现圆角的效果
 */
public class RoundAngleImageView extends ImageView {

    //圆角的宽度
    private int roundWidth = 5;
    //圆角的高度
    private int roundHeight = 5;
    private Paint paint;
    /**
     * Closed regions between each view corner and its quarter arc; all four are created and
     * rebuilt together, so a null check on one stands for all.
     */
    private Path mLeftTopPath;
    private Path mLeftBottomPath;
    private Path mRightTopPath;
    private Path mRightBottomPath;

    /**
     * Offscreen buffer the size of the view; while it is null, draw uses the plain ImageView path.
     */
    private Bitmap mBitmap;
    private Canvas mBmpCanvas;
    private boolean mIsEnableRoundAngle = false;

    public RoundAngleImageView(Context context) {
        super(context);
        init(context, null);

    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        //density
        float density = context.getResources().getDisplayMetrics().density;
        // The defaults are in dp: at density 2.0 the 5 becomes 10 pixels.
        roundWidth = (int) (roundWidth * density);
        roundHeight = (int) (roundHeight * density);

        // Under DST_OUT only the source alpha matters: the buffer is cleared wherever a path is
        // filled, so the white colour never appears.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        //去掉交接处的暗色显示
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    }

    /**
     * Values are taken as pixels, without the density scaling that init applies, and the paths
     * only pick them up the next time createDrawElement builds a bitmap.
     */
    public void setRoundAngle(int roundWidth, int roundHeight) {
        this.roundWidth = roundWidth;
        this.roundHeight = roundHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        // Size and visibility are rechecked before every frame, so a buffer of the wrong size is
        // dropped before it is used.
        resetDrawElement();
        if (mBitmap != null) {
            //清空原有图
            mBitmap.eraseColor(Color.TRANSPARENT);
            //绘制到临时图
            super.draw(mBmpCanvas);
            //切割圆角

            mBmpCanvas.drawPath(mLeftTopPath, paint);
            mBmpCanvas.drawPath(mLeftBottomPath, paint);
            mBmpCanvas.drawPath(mRightTopPath, paint);
            mBmpCanvas.drawPath(mRightBottomPath, paint);
            //显示圆角图
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            //默认绘制
            super.draw(canvas);
        }
    }

    /**
     * Also frees or builds the buffer right away, but does not invalidate, so the change shows at
     * the next draw.
     */
    public void enableRoundAngle(boolean enable) {
        mIsEnableRoundAngle = enable;
        resetDrawElement();
    }

    private void clearDrawElement() {
        // Paths are only rewound for reuse, while the bitmap is recycled and nulled so draw falls
        // back to plain drawing.
        if (mLeftTopPath != null) {
            mLeftTopPath.rewind();
            mLeftBottomPath.rewind();
            mRightTopPath.rewind();
            mRightBottomPath.rewind();
        }
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void createDrawElement() {
        if (mBitmap == null && getWidth() > 0 && getHeight() > 0) {
            //创建用于在内存中绘图的Bitmap
            try {
                mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Throwable e) {
                e.printStackTrace();
                mBitmap = null;
            }
            if (mBitmap != null) {
                if (mBmpCanvas == null) {
                    mBmpCanvas = new Canvas();
                }
                mBmpCanvas.setBitmap(mBitmap);

                if (mLeftTopPath == null) {
                    mLeftTopPath = new Path();
                    mLeftBottomPath = new Path();
                    mRightTopPath = new Path();
                    mRightBottomPath = new Path();
                }
                resetLeftTopPath(mLeftTopPath);
                resetLeftBottomPath(mLeftBottomPath);
                resetRightTopPath(mRightTopPath);
                resetRightBottomPath(mRightBottomPath);
            }
        }
    }

    private void resetLeftTopPath(Path mPath) {
        mPath.rewind();
        mPath.moveTo(0, roundHeight);
        mPath.lineTo(0, 0);
        mPath.lineTo(roundWidth, 0);
        // The oval box (0,0,2*roundWidth,2*roundHeight), with start -90 and sweep -90, runs from
        // (roundWidth,0) to (0,roundHeight); closing gives the sliver outside the arc, so with 10
        // px corners only pixels beyond the 10 px radius are cut.
        mPath.arcTo(new RectF(0, 0, roundWidth * 2, roundHeight * 2), -90, -90);
        mPath.close();
    }

    private void resetLeftBottomPath(Path mPath) {
        mPath.rewind();
        mPath.moveTo(0, getHeight() - roundHeight);
        mPath.lineTo(0, getHeight());
        mPath.lineTo(roundWidth, getHeight());
        mPath.arcTo(new RectF(0, getHeight() - roundHeight * 2, 0 + roundWidth * 2, getHeight()), 90, 90);
        mPath.close();
    }

    private void resetRightBottomPath(Path mPath) {
        mPath.rewind();
        // Mirrors the top-left corner, with its 2*roundWidth by 2*roundHeight box set in the
        // bottom-right corner.
        mPath.moveTo(getWidth() - roundWidth, getHeight());
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(getWidth(), getHeight() - roundHeight);
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, getHeight() - roundHeight * 2, getWidth(), getHeight()), 0, 90);
        mPath.close();
    }

    private void resetRightTopPath(Path mPath) {
        mPath.rewind();
        mPath.moveTo(getWidth(), roundHeight);
        mPath.lineTo(getWidth(), 0);
        mPath.lineTo(getWidth() - roundWidth, 0);
        mPath.arcTo(new RectF(getWidth() - roundWidth * 2, 0, getWidth(), 0 + roundHeight * 2), -90, 90);
        mPath.close();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        resetDrawElement();
        // Frees or rebuilds the buffer as the window hides or shows, and forces a redraw on
        // becoming visible so the rounding returns.
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        resetDrawElement();
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap memory once the view leaves the window; a later draw can rebuild it.
        clearDrawElement();
    }

    /**
     * Any failing condition forces a clear and blocks creation. For example, an enabled, shown
     * 200x100 view keeps or builds a 200x100 buffer, while the same view when hidden frees it.
     */
    private void resetDrawElement() {
        boolean isClear = false;
        boolean isCreate = true;
        int w = getWidth();
        int h = getHeight();
        // A buffer of the wrong size is freed here and, if creation is still allowed, rebuilt at
        // the new size below.
        if (mBitmap != null && (w != mBitmap.getWidth() || h != mBitmap.getHeight())) {
            isClear = true;
        }
        if (!mIsEnableRoundAngle) {
            isClear = true;
            isCreate = false;
        }
        if (w <= 0 || h <= 0) {
            isClear = true;
            isCreate = false;
        }

        if (!isShown()) {
            isClear = true;
            isCreate = false;
        }

        if (getWindowVisibility() != VISIBLE) {
            isClear = true;
            isCreate = false;
        }

        //回收资源
        if (isClear) {
            clearDrawElement();
        }

        if (isCreate) {
            // Does nothing when a correctly sized buffer already exists, since createDrawElement
            // only acts while mBitmap is null.
            createDrawElement();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetDrawElement();
    }
}
