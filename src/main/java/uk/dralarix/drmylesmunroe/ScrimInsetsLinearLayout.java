/*
 * Linear layout that paints one drawable, taken from the insetForeground attribute, over the
 * system-window insets as four strips around its children. fitSystemWindows keeps a copy of the
 * insets and turns drawing on, and draw adds the strips after the normal pass. With no insets yet
 * or no drawable, nothing extra is painted.
 */
package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above/below/to
 * the left/right of the content area.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    private Rect insets;

    private OnInsetsCallback insetsCallback;


    public ScrimInsetsLinearLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initAttributes( context, attrs, 0 );
    }


    public ScrimInsetsLinearLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        initAttributes( context, attrs, defStyle );
    }


    private void initAttributes( Context context, AttributeSet attrs, int defStyle )
    {
        // Reuses the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute
        // configures this layout; an absent attribute leaves the drawable null.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0 );
        if( a == null )
        {
            return;
        }

        scrimDrawable = a.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );
        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
        setWillNotDraw( true );
    }


    @Override
    public void draw( @SuppressWarnings( "NullableProblems" ) Canvas canvas )
    {
        // The linear layout and its children draw first, then the strips go on top.
        super.draw( canvas );
        int width = getWidth();
        int height = getHeight();
        if( insets != null && scrimDrawable != null )
        {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay at the visible edges however far the
            // content is scrolled.
            canvas.translate( getScrollX(), getScrollY() );

            // Top
            scrimBounds.set( 0, 0, width, insets.top );
            // Example: a 720x1280 view with insets top 48 and bottom 96 fills rows 0 to 48 and
            // 1184 to 1280. With left and right both 0, the side strips from 48 to 1184 have zero
            // width.
            scrimDrawable.setBounds( scrimBounds );
            scrimDrawable.draw( canvas );

            // Bottom
            scrimBounds.set( 0, height - insets.bottom, width, height );
            scrimDrawable.setBounds( scrimBounds );
            scrimDrawable.draw( canvas );

            // Left
            scrimBounds.set( 0, insets.top, insets.left, height - insets.bottom );
            scrimDrawable.setBounds( scrimBounds );
            scrimDrawable.draw( canvas );

            // Right
            scrimBounds.set( width - insets.right, insets.top, width, height - insets.bottom );
            scrimDrawable.setBounds( scrimBounds );
            scrimDrawable.draw( canvas );

            canvas.restoreToCount( sc );
        }
    }


    @Override
    protected boolean fitSystemWindows( Rect insets )
    {
        // Copied so that later changes to the caller's Rect don't move the strips.
        this.insets = new Rect( insets );
        setWillNotDraw( scrimDrawable == null );
        ViewCompat.postInvalidateOnAnimation( this );
        // Returning true consumes the insets, so children are not offset by them.
        return true;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if( scrimDrawable != null )
        {
            // The view becomes the drawable's callback while attached so drawable changes can
            // invalidate it; the callback is cleared again on detach.
            scrimDrawable.setCallback( this );
        }
    }


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if( scrimDrawable != null )
        {
            scrimDrawable.setCallback( null );
        }
    }


    public void setOnInsetsCallback( OnInsetsCallback insetsCallback )
    {
        this.insetsCallback = insetsCallback;
    }


    public interface OnInsetsCallback
    {
    }
}
