package com.obrerio.nyum.castorflex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.obrerio.nyum.R;

/**
 * An {@link ImageView} subclass which can visually "flip", using a simple, pretty animation between
 * two of its drawables.
 */
public class FlipImageView extends ImageView implements View.OnClickListener, Animation.AnimationListener {
    private static final Interpolator fDefaultInterpolator = new DecelerateInterpolator();

    // static variables for storing the default flags enabled
    private static boolean sDefaultAnimated;
    private static boolean sDefaultFlipped;
    private static boolean sDefaultIsRotationReversed;
    private static int sDefaultRotations;
    private static int sDefaultDuration;

    // flags for setting the flipping axis
    private static final int FLAG_ROTATION_X = 0x01;
    private static final int FLAG_ROTATION_Y = 0x02;
    private static final int FLAG_ROTATION_Z = 0x04;

    /**
     * The new drawable shows at once only when the view is currently flipped.
     */
    public void setFlippedDrawable(Drawable flippedDrawable) {
        this.mFlippedDrawable = flippedDrawable;
        //update the image view if the new drawable is "flipped"
        if(mIsFlipped) {
            this.setImageDrawable(mFlippedDrawable);
        }
    }

    public void setDrawable(Drawable drawable) {
        this.mDrawable = drawable;
        if(!mIsFlipped) {
            this.setImageDrawable(mDrawable);
        }
        //update the image view if the new drawable is "unflipped"
        //TODO: in this case, do we even need the flag 'mIsFlipped'
        //TODO: - just use !getImageDrawable().equals(mFlippedDrawable)?
    }


    public boolean isRotationXEnabled() {
        return mIsRotationXEnabled;
    }

    /**
     * Axis flags are read on every frame, so a change affects a flip already running.
     */
    public void setRotationXEnabled(boolean isRotationXEnabled) {
        this.mIsRotationXEnabled = isRotationXEnabled;
    }

    public boolean isRotationYEnabled() {
        return mIsRotationYEnabled;
    }

    public void setRotationYEnabled(boolean isRotationYEnabled) {
        this.mIsRotationYEnabled = isRotationYEnabled;
        //TODO: do we need to call this.requestLayout() or similar?
        //TODO: (also consider for every other isFlipping etc. boolean)
    }

    public boolean isRotationZEnabled() {
        return mIsRotationZEnabled;
    }

    public void setRotationZEnabled(boolean isRotationZEnabled) {
        this.mIsRotationZEnabled = isRotationZEnabled;
    }

    //flags for setting the axis we want the rotation to happen on
    private boolean mIsRotationXEnabled;
    private boolean mIsRotationYEnabled;
    private boolean mIsRotationZEnabled;

    //Drawables to view when in the "flipped" state and when in "unflipped" state
    private Drawable mFlippedDrawable;
    private Drawable mDrawable;

    //reverses the direction of the rotation
    private boolean mIsRotationReversed;

    //flag dictating whether we're currently in "flipped" or "unflipped" state
    private boolean mIsFlipped;

    //custom interface for defining onFlip behaviours
    private OnFlipListener mListener;

    //true while the flip animation is running
    private boolean mIsFlipping;

    //is the flipping automatically animated / should it be?
    private boolean mIsDefaultAnimated;

    //the swishy swoop animation for flipping / flipping back
    private FlipAnimator mAnimation;


    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FlipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public FlipImageView(Context context) {
        super(context);
        init(context, null, 0);
    }


    /**
     * Initialise this view. Loads in configurable values from xml/res/values
     * @param context
     * @param attrs
     * @param defStyle
     */
    //TODO: consider for improvement to load from values only, rather than reading from xml attrs. (or both with xml overriding values)
    private void init(Context context, AttributeSet attrs, int defStyle) {

        //read from values
        sDefaultDuration = context.getResources().getInteger(R.integer.default_fiv_duration);
        sDefaultRotations = context.getResources().getInteger(R.integer.default_fiv_rotations);
        sDefaultAnimated = context.getResources().getBoolean(R.bool.default_fiv_isAnimated);
        sDefaultFlipped = context.getResources().getBoolean(R.bool.default_fiv_isFlipped);
        sDefaultIsRotationReversed = context.getResources().getBoolean(R.bool.default_fiv_isRotationReversed);


        //read from xml attrs
        final TypedArray extractedAttrs = context.obtainStyledAttributes(attrs, R.styleable.FlipImageView, defStyle, 0);


        mIsDefaultAnimated = extractedAttrs.getBoolean(R.styleable.FlipImageView_isAnimated, sDefaultAnimated);
        mIsFlipped = extractedAttrs.getBoolean(R.styleable.FlipImageView_isFlipped, sDefaultFlipped);



        mFlippedDrawable = extractedAttrs.getDrawable(R.styleable.FlipImageView_flipDrawable);

        final int duration = extractedAttrs.getInt(R.styleable.FlipImageView_flipDuration, sDefaultDuration);
        final int interpolatorId = extractedAttrs.getResourceId(R.styleable.FlipImageView_flipInterpolator, 0);
        // A resource id of 0 means none was given, so the shared DecelerateInterpolator is used.
        final Interpolator interpolator = interpolatorId > 0 ? AnimationUtils.loadInterpolator(context, interpolatorId) : fDefaultInterpolator;
        final int rotationFlag = extractedAttrs.getInteger(R.styleable.FlipImageView_flipRotations, sDefaultRotations);
        // The rotation value is a bit mask. For example, 3 enables the X and Y axes.
        mIsRotationXEnabled = (rotationFlag & FLAG_ROTATION_X) != 0; //bitwise and rotation X
        mIsRotationYEnabled = (rotationFlag & FLAG_ROTATION_Y) != 0; //bitwise and rotation Y
        mIsRotationZEnabled = (rotationFlag & FLAG_ROTATION_Z) != 0; //bitwise and rotation Z
        // This reads the src that the super constructor applied, before setImageDrawable below may
        // replace it.
        mDrawable = this.getDrawable();

        mIsRotationReversed = extractedAttrs.getBoolean(R.styleable.FlipImageView_isRotationReversed, sDefaultIsRotationReversed);

        //setup the animation and set our listeners
        mAnimation = new FlipAnimator();
        mAnimation.setAnimationListener(this);
        mAnimation.setInterpolator(interpolator);
        mAnimation.setDuration(duration);

        //sets default src on creation, does not animate, simply swaps the src
        setOnClickListener(this);
        setImageDrawable(mIsFlipped ? mFlippedDrawable : mDrawable);

        mIsFlipping = false;
        //recycle the attrributes
        extractedAttrs.recycle();
    }







    /**
     * @return the animation responsible for animating the transition between drawables
     */
    public FlipAnimator getFlipAnimation() {
        return mAnimation;
    }


    public void setInterpolator(Interpolator interpolator) {
        mAnimation.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        mAnimation.setDuration(duration);
    }

    public boolean isFlipped() {
        return mIsFlipped;
    }

    public boolean isFlipping() {
        return mIsFlipping;
    }


    public boolean isRotationReversed() {
        return mIsRotationReversed;
    }

    public void setRotationReversed(boolean rotationReversed) {
        this.mIsRotationReversed = rotationReversed;
    }



    public boolean isAnimated() {
        return mIsDefaultAnimated;
    }

    public void setAnimated(boolean animated) {
        this.mIsDefaultAnimated = animated;
    }

    public void setFlipped(boolean flipped) {
        setFlipped(flipped, mIsDefaultAnimated);

    }

    /**
     * Set to the "flipped" state
     * @param flipped
     * @param animated
     */
    public void setFlipped(boolean flipped, boolean animated) {
        // Does nothing when already in the requested state, so no animation runs.
        if(flipped != mIsFlipped) {
            toggleFlip(animated);
        }
    }

    public Drawable getmFlippedDrawable() {
        return mFlippedDrawable;
    }

    public Drawable getmDrawable() {
        return mDrawable;
    }

    public void toggleFlip() {
        toggleFlip(mIsDefaultAnimated);
    }

    /**
     * Toggles between the "flipped" and "unflipped" state of this view
     * @param animated
     */
    public void toggleFlip(boolean animated) {
        if(animated) {
            //sets the drawable to flip to and plays the animation
            mAnimation.setToDrawable(mIsFlipped ? mDrawable : mFlippedDrawable);
            this.startAnimation(mAnimation);
        } else {
            //just swaps the drawables without animation
            setImageDrawable(mIsFlipped ? mDrawable : mFlippedDrawable);
        }

        // Flips the state at once, before any animation finishes. During a flip, isFlipped already
        // reports the target state.
        mIsFlipped = !mIsFlipped;
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The toggle runs before the listener is called, so onClick already sees the new isFlipped
        // value.
        toggleFlip();
        if(mListener != null) {
            mListener.onClick(this);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The listener runs before the flag is set, so isFlipping is still false inside
        // onFlipStart.
        if(mListener != null) {
            mListener.onFlipStart(this);
        }
        mIsFlipping = true;

    }

    /**
     * When the animation finishes, turn off the "flipping" flag
     * @param animation
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // The listener runs before the flag is cleared, so isFlipping is still true inside
        // onFlipEnd.
        if(mListener != null) {
            mListener.onFlipEnd(this);
        }
        mIsFlipping = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    /**
     * A 3D animation of a visual flip of an ImageView, which might be updated to show a new src
     * part of the way through, if drawables supplied with suitable aspect ratios.
     */
    public class FlipAnimator extends Animation {
        private Camera camera;
        private Drawable toDrawable;
        private float centerX;
        private float centerY;
        private boolean visibilitySwapped;

        public void setToDrawable(Drawable toDrawable) {
            this.toDrawable = toDrawable;
            visibilitySwapped = false;
        }

        public FlipAnimator() {
            // Keeps the final frame's transformation after the animation ends.
            this.setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Integer division, so a width of 101 gives a centre of 50.
            this.centerX = width / 2;
            this.centerY = height / 2;
        }

        /**
         * The interpolation function for flipping different sets of axes
         * @param interpolatedTime
         * @param transformation
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // radians is π·t and degrees is 180·t. For example, t = 0.25 gives 45°.
            final double radians  = Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / Math.PI);

            //reverse the rotation if flagged
            if(mIsRotationReversed) {degrees = -degrees;}

            // once we're beyond the half way point, swap the source of the imageview
            if(interpolatedTime >= 0.5f){
                //swaps src & 'rotates' by -180 degrees to keep rotation direction consistent
                degrees += mIsRotationReversed ? 180f : -180f;

                // The drawable is swapped once per run. setToDrawable clears the flag for the next
                // flip.
                if(!visibilitySwapped) {
                    setImageDrawable(toDrawable);
                    visibilitySwapped = true;
                }
            }

            //get the underlying Transformation matrix, we will manipulate it directly using the
            //Camera class
            final Matrix matrix = transformation.getMatrix();

            //save the camera state so it can be restored after building the matrix
            camera.save();
            //move along the Z axis by up to 150 points, peaking half way through the flip
            camera.translate(0, 0, (float) (150 * Math.sin(radians)));

            //rotate on each enabled axis by the value of "degrees"
            camera.rotateX(mIsRotationXEnabled ? degrees : 0.0f);
            camera.rotateY(mIsRotationYEnabled ? degrees : 0.0f);
            camera.rotateZ(mIsRotationZEnabled ? degrees : 0.0f);

            //write the camera's transformation into the matrix
            camera.getMatrix(matrix);

            camera.restore();

            //shift the transformation so that it is applied around the centre of the view
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }

    public static interface OnFlipListener {

        /**
         * Called when a {@link FlipImageView} is clicked.
         */
        void onClick(FlipImageView v);

        /**
         * Called when a flip animation starts
         */
        void onFlipStart(FlipImageView v);
        /**
         * Called when a flip animation ends
         */
        void onFlipEnd(FlipImageView v);
    }
}
