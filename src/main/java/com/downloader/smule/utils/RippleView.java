package com.downloader.smule.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A row container: a tap draws a growing circle for about 200 ms, then calls the listener.
 */
public class RippleView extends RelativeLayout {

    private static final int FRAMES = 10;
    private static final int FRAME_MS = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleCompleteListener listener;
    private float x = -1, y = -1;
    private int frame = -1;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            frame++;
            invalidate();
            if (frame < FRAMES) {
                handler.postDelayed(this, FRAME_MS);
            } else {
                frame = -1;
                x = -1;
                if (listener != null) listener.onComplete(RippleView.this);
            }
        }
    };

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0x40000000);
        setClickable(true);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && frame < 0) {
            x = event.getX();
            y = event.getY();
        }
        return super.onTouchEvent(event);
    }

    // A tap starts the ripple; a tap while one runs is ignored.
    @Override
    public boolean performClick() {
        if (frame < 0) {
            if (x < 0) {
                x = getWidth() / 2f;
                y = getHeight() / 2f;
            }
            frame = 0;
            handler.post(step);
        }
        return super.performClick();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (frame >= 0) {
            canvas.drawCircle(x, y, Math.max(getWidth(), getHeight()) * (frame + 1f) / FRAMES, paint);
        }
    }

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

}
