/*
 * Relative layout that paints one drawable, taken from the insetForeground attribute, over the
 * system-window insets as four strips around its children. fitSystemWindows records a copy of the
 * insets and enables drawing, after which draw adds the strips over the normal drawing. Nothing
 * extra is painted until insets arrive, or at all when no drawable is set.
 */
package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above/below/to
 * the left/right of the content area.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private Drawable scrimDrawable;

    private Rect scrimBounds = new Rect();

    private Rect insets;

    private OnInsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initAttributes( context, attrs, 0 );
    }


    public ScrimInsetsRelativeLayout( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        initAttributes( context, attrs, defStyle );
    }


    private void initAttributes( Context context, AttributeSet attrs, int defStyle )
    {
        // Uses the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute applies
        // here; when it is missing, the drawable stays null.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0 );
        if( a == null )
        {
            return;
        }

        scrimDrawable = a.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );
        a.recycle();

        // Drawing is held off until fitSystemWindows has insets and a drawable to paint.
        setWillNotDraw( true );
    }


    @Override
    public void draw( @SuppressWarnings( "NullableProblems" ) Canvas canvas )
    {
        // The normal drawing runs first so the strips cover the children.
        super.draw( canvas );
        int width = getWidth();
        int height = getHeight();
        if( insets != null && scrimDrawable != null )
        {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the view's visible edges during
            // scrolling.
            canvas.translate( getScrollX(), getScrollY() );

            // Top
            scrimBounds.set( 0, 0, width, insets.top );
            // Example: a 1080x1920 view with insets top 63, left 0, right 0 and bottom 0 fills
            // rows 0 to 63. The bottom strip is empty, and the side strips span rows 63 to 1920
            // with zero width.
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
        // Returning true consumes the insets, so they are not passed on to the children.
        return true;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if( scrimDrawable != null )
        {
            // Registered as the drawable's callback only while attached, so drawable changes can
            // invalidate the view without keeping it referenced after detach.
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
