/*
 * Plays a full-screen loading animation and then reports completion through LoadingCallback.
 * LoadingView stacks a full-size LoadingAnimationView with a text label pinned to the bottom. The
 * inner view drives itself: each onDraw paints the background, advances a state machine by
 * wall-clock time since the current state began, draws that frame and calls invalidate to request
 * the next. States run INIT, IN_RING (50 ms), OUT_RING (2000 ms cycles, for about 30 s), SWEEP,
 * ROTATE (150 ms), SHRINK_OUT (200 ms), SHRINK_IN (100 ms) and DISAPPEAR. DISAPPEAR frees the
 * bitmaps, stops redrawing and posts notifyLoaded to call the callback.
 */
package com.talrevel.superpage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.superpage.R;
import com.talrevel.superpage.Utils;

/**
 * 这个是加载动画的页面，当加载时，图片会出现在中央，然后在底部有loading text。
 *
 */
public class LoadingView extends RelativeLayout {

  /**
   * 加载动画文字，底部文字
   */
  private TextView loadingText;

  /**
   * 文字颜色，背景颜色，屏幕密度
   */
  private int textColor;
  /**
   * Filled behind the background bitmap on every frame by drawBackground.
   */
  private int backgroundColor;
  private float density;

  private LoadingAnimationView animationView;

  /**
   * Called once the animation ends, from a Runnable that the DISAPPEAR state posts.
   */
  public interface LoadingCallback {

    /**
     * 加载动画结束的回调
     */
    void onLoadingComplete();

  }

  /**
   * Animation view that does the loading animation and loads the image.
   *
   */
  private class LoadingAnimationView extends View {
    //states for animation, these are in order.
    private static final int STATE_INIT = 1; // Initial state
    private static final int STATE_ANIMATE_IN_RING = 2; // Short delay before the ring animation
    /**
     * Restarts itself every 2000 ms until 30 s have passed since INIT, then moves to SWEEP.
     */
    private static final int STATE_ANIMATE_OUT_RING = 3;
    private static final int STATE_ANIMATE_SWEEP = 4; // Last sweep of the ring
    private static final int STATE_ANIMATE_ROTATE = 5; // Fill the circle while rotating up to 360
    private static final int STATE_ANIMATE_SHRINK_OUT = 6; // Shrink to 0
    private static final int STATE_ANIMATE_SHRINK_IN = 7;// Clear a circle growing from the center
    private static final int STATE_ANIMATE_DISAPPEAR = 9; // Recycle bitmaps and notify the callback

    private Interpolator linearInterpolator = new LinearInterpolator();
    private Interpolator anticipateInterpolator = new AnticipateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();


    private int animationState = STATE_INIT;

    /**
     * setState resets this, so each state measures its own progress from zero.
     */
    private long startTime;// animation start time
    private long stateStartTime; //开始加载的时间，用于30秒超时
    private Paint ringPaint = new Paint();

    private int centerX;
    private final int centerY;
    /**
     * Nothing here sets it to true, so OUT_RING keeps looping until the 30-second limit.
     */
    private boolean repeating = false;

    // values for clearing
    private PorterDuffXfermode clearXfermode = null;

    /**
     * These sizes are filled in by the constructor; ringRadius is outerRadius minus the stroke
     * width.
     */
    private int outerRadius = 0;
    private int ringRadius = 0;
    private int ringStrokeWidth = 0;

    // values for ring fading
    private boolean fadeIn = true;

    private RectF arcRect = null;

    //底部Loading文字
    private String loadingTextValue = "";
    private Paint textPaint = new Paint();
    /**
     * Applied to the canvas every frame, turning on anti-aliasing and bitmap filtering even for
     * bitmaps drawn with a null paint.
     */
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
        | Paint.FILTER_BITMAP_FLAG);

    /**
     * temporary bound for ring animation, large enough so we don't
     * have to constantly allocate objs during onDraw
    */
    private RectF ringRect = new RectF();

    /**
     * 背景图片
    */
    private Bitmap backgroundBitmap = decodeScaledBitmap(R.drawable.img_loading_bg);

    /**
     * spinner
     */
    private Bitmap spinnerBitmap = decodeScaledBitmap(R.drawable.img_loading);

    //text
    private float textSize;
    private float textWidth;

    public LoadingAnimationView(Context context) {
      super(context);
      Utils.init(context);

      // get loading ring bounds
      // 头圆圈大小
      outerRadius = Utils.dpToPx(72.0F);
      // 圆圈线宽
      ringStrokeWidth = Utils.dpToPx(4.0F);
      // 圆圈半径
      ringRadius = outerRadius - ringStrokeWidth;

      // this xfermode is used to clear a circle in the last animation state
      clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

      arcRect = new RectF();

      // setup ring paints
      ringPaint.setAntiAlias(true);
      ringPaint.setColor(Color.WHITE);
      ringPaint.setStyle(Paint.Style.STROKE);
      ringPaint.setStrokeWidth(ringStrokeWidth);
      ringPaint.setStrokeCap(Paint.Cap.ROUND);

      //setup text paint
      textSize = context.getResources().getDimension(R.dimen.loading_textsize);
      textPaint.setTextSize(textSize);
      textPaint.setColor(context.getResources().getColor(R.color.loadingpage_textcolor));
      textPaint.setAntiAlias(true);
      loadingTextValue = (String) context.getResources().getText(R.string.loading_text);
      textWidth = textPaint.measureText(loadingTextValue);

      // centerY is a fixed pixel distance from the top, not derived from the view height: a
      // ringRadius of 136 gives 542. centerX is recomputed each frame instead.
      centerY = ringRadius + 406;
    }

    /**
     * Resetting startTime makes every state's elapsed time start at zero.
     */
    private void setState(int state) {
      animationState = state;
      startTime = System.currentTimeMillis();
    }

    private void drawBackground(Canvas canvas) {
      canvas.drawColor(backgroundColor);
      if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
        // Stretches the bitmap over the whole view.
        RectF dest = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Drawn without ringPaint, so the ring's fading alpha does not apply to the background.
        canvas.drawBitmap(backgroundBitmap, null, dest, null);
      }
    }

    private void drawRing(Canvas canvas, float rotatePercent, int alpha) {
      //位置相关，开始和结束部分
      float head = 720f * (accelerateDecelerateInterpolator.getInterpolation(rotatePercent * rotatePercent) * 2.0f / 3.0f + rotatePercent / 3.0f);
      float tail = (decelerateInterpolator.getInterpolation(rotatePercent) * 2.0f / 3.0f + rotatePercent / 3.0f) * 720f;

      ringPaint.setAlpha(alpha);
      ringRect.set(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);

      // The sweep is tail minus head; at 0 and 1 it is zero, so no arc shows.
      canvas.drawArc(ringRect, head, tail - head, false, ringPaint);

      //底部Loading文字
      canvas.drawText(loadingTextValue, centerX - textWidth / 2.0f, centerY + ringRadius + 16 + textSize, textPaint);
    }

    /**
     * First pass reads only the image size, so inSampleSize can be chosen for this view's size;
     * the second pass decodes the pixels.
     */
    private Bitmap decodeScaledBitmap(int resid) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Just to decode for calculating the sampling size
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(getResources(), resid, options);
      options.inSampleSize = Utils.calculateInSampleSize(options, getWidth(), getHeight());
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeResource(getResources(), resid, options);
    }
    //画转身的加载图片
    private void drawSpinner(Canvas canvas) {
      if (spinnerBitmap != null && !spinnerBitmap.isRecycled()) {

        // it will stretch to fit this area
        RectF dest = new RectF();
        // The spinner is stretched into an 80 × 80 px square centered on the ring.
        int size = 40;
        dest.set(centerX - size, centerY - size, centerX + size, centerY + size);
        canvas.drawBitmap(spinnerBitmap, null, dest, null);
      }
    }

    /**
     * The fields are set to null afterwards, so the draw methods skip these bitmaps on any later
     * frame.
     */
    public void recycleBitmaps() {
      if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
        backgroundBitmap.recycle();
        backgroundBitmap = null;
      }

      if (spinnerBitmap != null && !spinnerBitmap.isRecycled()) {
        spinnerBitmap.recycle();
        spinnerBitmap = null;
      }

      // Only asks the runtime to collect; it does not wait for it.
      System.gc();
    }

    public void setText(String text) {
      if (text != null) {
        loadingTextValue = text;
        // Re-measured so drawRing keeps the new text centered.
        textWidth = textPaint.measureText(loadingTextValue);
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float elapsedPercent = 0;
      float elapsedTime = 0;
      float duration = 0;
      int ringAlpha = 255;

      canvas.setDrawFilter(drawFilter);

      //背景
      drawBackground(canvas);

      centerX = this.getWidth() / 2;

      switch (animationState) {
        case STATE_INIT:
          // Starts the 30-second limit. This frame draws only the background.
          stateStartTime = System.currentTimeMillis();
          setState(STATE_ANIMATE_IN_RING);
          break;
        case STATE_ANIMATE_IN_RING:
          elapsedTime = System.currentTimeMillis() - startTime;
          duration = 50;
          // At 25 ms, elapsedPercent is 0.5 and ringAlpha is 127; the ring itself is not drawn in
          // this state.
          elapsedPercent = elapsedTime / duration; // 0 - 1.0
          if (elapsedPercent < 1.0f) {
            ringAlpha = (int) (linearInterpolator.getInterpolation(elapsedPercent) * 255);

           //默认50毫秒完成圈圈出现
          } else {
            ringAlpha = 255;
            ringPaint.setAlpha(255);
            setState(STATE_ANIMATE_OUT_RING);
          }
          break;

        case STATE_ANIMATE_OUT_RING:

            elapsedTime = System.currentTimeMillis() - startTime;
            duration = 2000;
            elapsedPercent = elapsedTime / duration;
            float interp = 0.0f;
            if (elapsedPercent < 1.0f) {
              //默认2000毫秒完成圈圈旋转
              interp = linearInterpolator.getInterpolation(elapsedPercent);
              ringAlpha = (int) (interp * 255);
            } else {
              interp = 1.0f;
              // Either branch resets startTime; the non-repeating branch also turns off fading, so
              // later cycles draw the ring at full alpha.
              if (repeating) {
                ringAlpha = 255;
                fadeIn = true;
                setState(STATE_ANIMATE_SWEEP);
              } else {
                ringAlpha = 255;
                fadeIn = false;
                setState(STATE_ANIMATE_OUT_RING);
              }

            }

            drawRing(canvas, interp, fadeIn ? ringAlpha : 255);
            drawSpinner(canvas);

            // 30秒后结束循环
            elapsedTime = System.currentTimeMillis() - stateStartTime;
            if (elapsedTime > 30000) {
              setState(STATE_ANIMATE_SWEEP);
            }

           break;
        case STATE_ANIMATE_SWEEP:
          elapsedTime = System.currentTimeMillis() - startTime;
          duration = 2000;
          elapsedPercent = elapsedTime / duration;
          // For the first 1000 ms the ring follows elapsedPercent; the first frame past that draws
          // once more with elapsedPercent itself and moves on.
          if (elapsedPercent < 0.5f) {
            interp = linearInterpolator.getInterpolation(elapsedPercent);
            ringAlpha = 255;
            drawRing(canvas, interp, ringAlpha);
          } else {
            ringAlpha = 255;
            drawRing(canvas, elapsedPercent, ringAlpha);

            // go to next state
            setState(STATE_ANIMATE_ROTATE);
          }
          drawSpinner(canvas);

          break;
        case STATE_ANIMATE_ROTATE:
          elapsedTime = System.currentTimeMillis() - startTime;
          duration = 150;
          elapsedPercent = elapsedTime / duration;
          float rotationAngle = 0.0f;

          if (elapsedPercent < 1.0f) {
            // At 75 ms the pie covers 180 degrees.
            rotationAngle = 360 * linearInterpolator.getInterpolation(elapsedPercent);
          } else {
            rotationAngle = 360;

            setState(STATE_ANIMATE_SHRINK_OUT);
          }

          ringPaint.setColor(Color.WHITE);
          ringPaint.setStyle(Paint.Style.STROKE);
          ringPaint.setStrokeWidth(ringStrokeWidth);
          ringPaint.setXfermode(null);

          // draw ring, note, we don't clear just draw over the ring
          canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);

          // draw reveal pie
          arcRect.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
          ringPaint.setStyle(Paint.Style.FILL);
          ringPaint.setColor(Color.WHITE);
          // Android arcs start from 3 o'clock and run clockwise, so 90 starts the pie at the
          // bottom; it fills the ring to a solid disc.
          canvas.drawArc(arcRect, 90, rotationAngle, true, ringPaint);

          // now rotate
          canvas.rotate(rotationAngle, centerX, centerY);

          //draw spinner centered
          drawSpinner(canvas);
          ringPaint.setXfermode(null);
          break;

        case STATE_ANIMATE_SHRINK_OUT:
          elapsedTime = System.currentTimeMillis() - startTime;
          duration = 200;
          elapsedPercent = elapsedTime / duration;// 0 - 1--200
          float shrinkRatio = 0;//0-1

          if (elapsedPercent < 1.0f) {
            // The anticipate curve dips below zero first: at 0.5 it gives 3 × 0.125 − 2 × 0.25 =
            // −0.125, so the ratio is 1.125 and the disc swells before shrinking to 0.
            shrinkRatio = 1.0f - anticipateInterpolator.getInterpolation(elapsedPercent);
          } else {
            // reached the end of the animation
            shrinkRatio = 0;
            setState(STATE_ANIMATE_SHRINK_IN);
          }

          // draw the circle
          ringPaint.setColor(Color.WHITE);
          ringPaint.setStyle(Paint.Style.STROKE);
          ringPaint.setStrokeWidth(ringStrokeWidth);
          ringPaint.setXfermode(null);

          canvas.save();
          // save and restore keep this scale from affecting anything drawn after it.
          canvas.scale(shrinkRatio, shrinkRatio, centerX, centerY);

          //画圆环
          canvas.drawCircle(centerX, centerY, outerRadius, ringPaint);
          //画实心圆
          arcRect.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
          ringPaint.setStyle(Paint.Style.FILL);
          ringPaint.setColor(Color.WHITE);
          canvas.drawArc(arcRect, 90.0f, 360, true, ringPaint);

          //draw spinner centered
          drawSpinner(canvas);
          canvas.restore();
          break;
        case STATE_ANIMATE_SHRINK_IN:
          elapsedTime = System.currentTimeMillis() - startTime;
          duration = 100;
          elapsedPercent = elapsedTime / duration;// 0 - 1--100
          int newRadius = centerY;

          if (elapsedPercent < 1.0f) {
            // The clearing circle grows linearly to a radius of centerY: at 50 ms it is centerY /
            // 2.
            newRadius = (int) (centerY * linearInterpolator.getInterpolation(elapsedPercent));
          } else {
            // reached the end of the animation
            setState(STATE_ANIMATE_DISAPPEAR);
          }

          ringPaint.setColor(Color.WHITE);

          // clear the growing circle
          ringPaint.setXfermode(clearXfermode);
          canvas.drawCircle(centerX, centerY, newRadius, ringPaint);
          ringPaint.setXfermode(null);

          break;
        case STATE_ANIMATE_DISAPPEAR:
          //回收Bitmap
          recycleBitmaps();
          post(new Runnable() {

            @Override
            public void run() {
              notifyLoaded();

            }
          });
          return;
      }

      // if we're running animation constantly, this will force a reinvoke of this function as soon as possible
      invalidate();
    }

  }

  public LoadingView(Context context) {
    super(context);

    init(context);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(context);
  }

  private void init(Context context) {
    density = context.getResources().getDisplayMetrics().density;
    backgroundColor = context.getResources().getColor(R.color.loadingpage_bgcolor);
    textColor = context.getResources().getColor(R.color.loadingpage_textcolor);

    //设置加载动画
    if (animationView == null) {
      animationView = new LoadingAnimationView(context);
      addView(animationView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    //底部加载Loading文字
    loadingText = new TextView(context);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                               LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.loadingpage_bottommargin);
    loadingText.setText(context.getResources().getText(R.string.loadingpage_text));
    loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimension(R.dimen.loadingpage_textsize));
    loadingText.setTextColor(textColor);
    addView(loadingText, layoutParams);
  }

  private LoadingCallback loadingCallback = null;

  /**
   * Does nothing when no callback has been set.
   */
  public void notifyLoaded() {
    if (loadingCallback!=null) {
      loadingCallback.onLoadingComplete();
    }
  }

  public void setLoadingCallback(LoadingCallback loadingCallback) {
    this.loadingCallback = loadingCallback;
  }

  /**
   * A null text is ignored by the inner setText.
   */
  public void setLoadingText(String text) {
    if (animationView != null) {
      animationView.setText(text);
    }
  }

}
