// Stand-in for the toggle library's LabeledSwitch (not served by any registry reached here):
// a switch drawn in its on or off colour with the word ON or OFF; a tap flips it and tells the listener.
package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public class LabeledSwitch extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean on;
    private int colorOn = Color.parseColor("#0ba925");
    private int colorOff = Color.parseColor("#4341a2");
    private OnToggledListener listener;

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    /** Sets the state without telling the listener. */
    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setColorOn(int color) {
        colorOn = color;
        invalidate();
    }

    public void setColorOff(int color) {
        colorOff = color;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        on = !on;
        invalidate();
        if (listener != null) {
            listener.onSwitched(this, on);
        }
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(on ? colorOn : colorOff);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getHeight() / 2f, getHeight() / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(on ? "ON" : "OFF", getWidth() / 2f, getHeight() * 0.68f, paint);
    }
}
