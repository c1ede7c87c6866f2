/*
 * Plays GIF bytes. setMovieResource picks the decoder by API level. On Android 9 and up it uses an
 * ImageDecoder drawable, which is started if animatable and drawn with this view as its callback.
 * Below that it uses a Movie, whose frame onDraw chooses from elapsed time. onMeasure sizes only
 * to a Movie; the drawable path keeps the default measuring. Both paths scale uniformly to fit the
 * view, anchored at the top-left.
 */
package com.garsavel.wuweijidanci.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 播放gif动画的控件
 */
public class GifView extends View {
    private Movie mMovie;
    private long mMovieStart;
    /** Android 9 起 Movie 已废弃，改用 ImageDecoder 解码（动图为可播放的 AnimatedImageDrawable） */
    private Drawable mDrawable;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie不支持硬件加速绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 设置gif数据，数据无法解码时不显示
     */
    public void setMovieResource(byte[] data) {
        // Both fields are cleared first, so null data or a failed decode leaves nothing to draw.
        mMovie = null;
        mDrawable = null;
        if (data != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                mDrawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
                mDrawable.setCallback(this);
                if (mDrawable instanceof Animatable) {
                    ((Animatable) mDrawable).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (data != null) {
            mMovie = Movie.decodeByteArray(data, 0, data.length);
        }
        // Resetting to 0 makes the next onDraw restart the Movie clock from its first frame.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec),
                resolveSize(mMovie.height(), heightMeasureSpec));
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the drawable here lets its invalidation requests redraw this view; otherwise
        // an animated drawable would not advance on screen.
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            // 按比例缩放到控件大小
            float scale = Math.min(getWidth() / (float) mDrawable.getIntrinsicWidth(),
                    getHeight() / (float) mDrawable.getIntrinsicHeight());
            mDrawable.setBounds(0, 0, (int) (mDrawable.getIntrinsicWidth() * scale),
                    (int) (mDrawable.getIntrinsicHeight() * scale));
            mDrawable.draw(canvas);
            return;
        }
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        // Frame time wraps by duration: 2500 ms elapsed on a 1000 ms GIF shows the frame at 500
        // ms. A zero duration pins frame 0 and also stops the redraw loop below.
        mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
        // 按比例缩放到控件大小
        float scale = Math.min(getWidth() / (float) mMovie.width(), getHeight() / (float) mMovie.height());
        canvas.save();
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        if (duration > 0) {
            // Requesting another draw each frame keeps the Movie animating; without it, only one
            // frame would show.
            invalidate();
        }
    }
}
