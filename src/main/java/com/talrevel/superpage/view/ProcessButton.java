/*
 * The constructor reads the pb_* attributes into one background per state, a plain fill rectangle
 * and per-state texts, then calls setProgress(0). setProgress picks the background and text for
 * the value and triggers a redraw. onDraw paints the partial fill for 1..99 before the text, and
 * the getters expose the fixed 0..100 range.
 */
package com.talrevel.superpage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.talrevel.superpage.R;

/**
 * A button that shows a download. Progress 0 is the normal state with the button's own text,
 * 1..99 draws a partial fill with the progress text and percent, 100 is complete, and below 0 is
 * the error state. Colours and texts come from the pb_* attributes.
 */
public class ProcessButton extends Button {
    private static final int MIN_PROGRESS = 0;
    private static final int MAX_PROGRESS = 100;

    private int progress = MIN_PROGRESS;
    private float cornerRadius;
    private int colorPressed;
    private CharSequence normalText;
    private CharSequence progressText;
    private CharSequence completeText;
    private CharSequence errorText;
    private Drawable normalDrawable;
    private Drawable completeDrawable;
    private Drawable errorDrawable;
    private GradientDrawable progressDrawable;

    public ProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProcessButton);
        // Must be read before any makeBackground or makeRect call, since both use cornerRadius.
        // colorPressed is likewise needed before makeBackground.
        cornerRadius = a.getDimension(R.styleable.ProcessButton_pb_cornerRadius, 0);
        colorPressed = a.getColor(R.styleable.ProcessButton_pb_colorPressed, 0xff1565c0);
        normalDrawable = makeBackground(a.getColor(R.styleable.ProcessButton_pb_colorNormal, 0xff2196f3));
        completeDrawable = makeBackground(a.getColor(R.styleable.ProcessButton_pb_colorComplete, 0xff2196f3));
        errorDrawable = makeBackground(a.getColor(R.styleable.ProcessButton_pb_colorError, 0xfff44336));
        progressDrawable = makeRect(a.getColor(R.styleable.ProcessButton_pb_colorProgress, 0xffffc107));
        // Taken from the text the button was declared with, so it has to be read before textOr
        // falls back to it.
        normalText = getText();
        // Any progress, complete or error text left unset falls back to the normal text.
        progressText = textOr(a.getText(R.styleable.ProcessButton_pb_textProgress));
        completeText = textOr(a.getText(R.styleable.ProcessButton_pb_textComplete));
        errorText = textOr(a.getText(R.styleable.ProcessButton_pb_textError));
        a.recycle();
        setProgress(MIN_PROGRESS);
    }

    private CharSequence textOr(CharSequence text) {
        return text != null ? text : normalText;
    }

    private GradientDrawable makeRect(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        return drawable;
    }

    private Drawable makeBackground(int color) {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, makeRect(colorPressed));
        drawable.addState(new int[]{}, makeRect(color));
        return drawable;
    }

    public int getProgress() {
        return progress;
    }

    public int getMinProgress() {
        return MIN_PROGRESS;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // 0 is normal, 100 or more is complete (150 counts too), and negatives are errors. Values
        // 1..99, for example 40, get the normal background, progressText followed by " 40%", and
        // the fill drawn in onDraw.
        if (progress == MIN_PROGRESS) {
            setBackground(normalDrawable);
            setText(normalText);
        } else if (progress >= MAX_PROGRESS) {
            setBackground(completeDrawable);
            setText(completeText);
        } else if (progress < MIN_PROGRESS) {
            setBackground(errorDrawable);
            setText(errorText);
        } else {
            setBackground(normalDrawable);
            setText(progressText + " " + progress + "%");
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill sits over the background and under the text.
        if (progress > MIN_PROGRESS && progress < MAX_PROGRESS) {
            // Multiplying before dividing keeps the width: 300 px at 40 gives 300 * 40 / 100 =
            // 120, whereas 40 / 100 first would give 0.
            progressDrawable.setBounds(0, 0, getWidth() * progress / MAX_PROGRESS, getHeight());
            progressDrawable.draw(canvas);
        }
        // The background is already drawn before onDraw runs; the superclass then draws the text
        // over the fill.
        super.onDraw(canvas);
    }
}
