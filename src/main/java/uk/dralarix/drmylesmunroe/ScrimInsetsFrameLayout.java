/*
 * Frame layout that paints one drawable, taken from the insetForeground attribute, over the
 * system-window insets as four strips around the content. fitSystemWindows stores a copy of the
 * insets and turns drawing on, and draw then paints the strips after the normal pass. Without
 * insets or without a drawable, nothing extra is painted.
 */
package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above/below/to
 * the left/right of the content area.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    private Rect insets;

    private OnInsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initAttributes( context, attrs, 0 );
    }


    public ScrimInsetsFrameLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        initAttributes( context, attrs, defStyle );
    }


    private void initAttributes( Context context, AttributeSet attrs, int defStyle )
    {
        // The attribute comes from the layout XML or the given default style; if it is absent,
        // scrimDrawable stays null.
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
        // Children are drawn first so the strips lie on top of them.
        super.draw( canvas );
        int width = getWidth();
        int height = getHeight();
        if( insets != null && scrimDrawable != null )
        {
            int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the view's visible edges while
            // its content scrolls.
            canvas.translate( getScrollX(), getScrollY() );

            // Top
            scrimBounds.set( 0, 0, width, insets.top );
            // Example: a 1080x1920 view with insets top 63, bottom 126, left 0 and right 0 fills
            // rows 0 to 63 and 1794 to 1920 across the full width. The left and right strips run
            // from 63 to 1794 with zero width, so they cover nothing.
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
        // Returning true marks the insets as consumed, so children are not offset by them.
        return true;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if( scrimDrawable != null )
        {
            // With the view as callback, a changing drawable can invalidate it; clearing the
            // callback on detach drops that link.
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
