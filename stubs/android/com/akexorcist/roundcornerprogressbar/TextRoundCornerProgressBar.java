// Stand-in for com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar (not served):
// a plain bar that draws its progress (0 to 100) in its progress colour, with its text on top.
package com.akexorcist.roundcornerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TextRoundCornerProgressBar extends LinearLayout {

    private static final float MAX = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progressColor = Color.GRAY;
    private String progressText = "";
    private float progress;

    public TextRoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setProgressText(String text) {
        progressText = text;
        setContentDescription(text);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(progressColor);
        // Fills a plain rectangle whose width is the bar's width times progress over 100, whereas
        // the library's bar draws its progress with rounded corners.
        canvas.drawRect(0, 0, getWidth() * progress / MAX, getHeight(), paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(getHeight() * 0.7f);
        canvas.drawText(progressText, 8, getHeight() * 0.75f, paint);
    }
}
