/*
 * Shows a loading screen made of an animated GIF from the assets and a progress bar that advances
 * on a timer. onViewCreated looks up the views and decodes loading.gif. On Android P and later it
 * uses ImageDecoder; on older versions it uses the nested Movie-based drawable. It then starts the
 * progress chain. postProgress moves the bar forward by one every period milliseconds through
 * main-looper posts and stops at 95, so the bar never shows completion by itself. The nested
 * drawable keeps its own clock and keeps asking to be redrawn, which is what animates the GIF.
 */
package jp.co.gallanix.mynicigas;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

public class LoadingFragment extends Fragment {
    private static final String LOG_TAG = LoadingFragment.class.getSimpleName();
    private static final String ANIMATION_GIF_NAME = "loading.gif";
    private ImageView mImageView;
    private TextView  mTextView;
    private ProgressBar mProgressBar;
    /**
     * Shared by every postProgress call and reset to 0 in onViewCreated before the chain starts.
     */
    private int mProgress;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.loading_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        mImageView = view.findViewById(R.id.image_view);
        mTextView = view.findViewById(R.id.text_view);
        mProgressBar = view.findViewById(R.id.progress_bar);
        // An IOException from either decoding path is only logged, and the image view keeps
        // whatever the layout gave it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AnimatedImageDrawable animatedDrawable = getAnimatedImageDrawable();
                mImageView.setImageDrawable(animatedDrawable);
                // An AnimatedImageDrawable shows a still frame until start() is called.
                animatedDrawable.start();
            } else {
                mImageView.setImageDrawable(getAnimationDrawable());
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, e.toString());
        }

        mProgress = 0;
        mProgressBar.setProgress(mProgress);
        // With a 100 ms period, the first call shows 1 at once and 94 more posts follow, so the
        // bar reaches 95 after about 9.4 seconds.
        postProgress(100);
    }

    private void postProgress(final long period) {
        mProgressBar.setProgress(++mProgress);
        // The chain stops rescheduling here, so 95 is the last value the timer sets.
        if (mProgress >= 95) return;
        // Each step posts the next one instead of calling itself directly, so the stack never
        // grows and every update runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    postProgress(period);
                }
                , period
        );
    }

    private AnimatedImageDrawable getAnimatedImageDrawable() throws IOException {
        ImageDecoder.Source src = ImageDecoder.createSource(getResources().getAssets(),
                ANIMATION_GIF_NAME);
        return (AnimatedImageDrawable)ImageDecoder.decodeDrawable(src);
    }

    private AnimationDrawable getAnimationDrawable() throws IOException {
        // The asset stream is closed once the constructor returns, after Movie.decodeStream has
        // read it.
        try (InputStream inputStream = getResources().getAssets().open(ANIMATION_GIF_NAME)) {
            return new AnimationDrawable(inputStream);
        }
    }

    /**
     * Plays a GIF through android.graphics.Movie as a Drawable, for platforms that have no
     * AnimatedImageDrawable.
     */
    private static class AnimationDrawable extends Drawable {
        private final Movie mMovie;
        /**
         * Wall-clock time of the previous draw, used to measure how much time has passed between
         * frames.
         */
        private long        mCurrentTime;
        /**
         * Playback position in milliseconds within the movie.
         */
        private int mTime;

        public AnimationDrawable(InputStream inputStream) {
            mMovie = Movie.decodeStream(inputStream);
            mCurrentTime = System.currentTimeMillis();
            mTime = 0;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Log.d("AnimationDrawable", "draw");
            canvas.drawColor(Color.TRANSPARENT);
            // Stretches the movie's own size to fill the bounds, separately on each axis: a
            // 200x100 movie in 400x400 bounds is scaled by 2 and 4.
            canvas.scale(
                    getBounds().width() / (float)mMovie.width(),
                    getBounds().height() / (float)mMovie.height()
            );

            long now = System.currentTimeMillis();
            mTime += now - mCurrentTime;
            mCurrentTime = now;

            // Wraps the position so the animation loops: with a duration of 1000 and mTime at
            // 1250, playback resumes at 250.
            mTime = mTime % mMovie.duration();

            mMovie.setTime(mTime);
            mMovie.draw(canvas, 0, 0);
            // Asking for another draw right away keeps frames advancing for as long as the
            // drawable is shown.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

}
