/*
 * TextView whose marquee keeps scrolling because it always claims focus and ignores any loss of
 * focus.
 */
package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView( Context context )
    {
        super( context );
    }


    public ScrollingTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }


    public ScrollingTextView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }


    // Always report focus so the marquee keeps scrolling.
    @Override
    public boolean isFocused()
    {
        return true;
    }


    @Override
    protected void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect )
    {
        // Only focus gains reach TextView, so a focus loss never gets the chance to stop the
        // marquee.
        if( gainFocus )
        {
        	super.onFocusChanged( gainFocus, direction, previouslyFocusedRect );
        }
    }


    @Override
    public void onWindowFocusChanged( boolean hasWindowFocus )
    {
        // Losing window focus is ignored in the same way; only regaining it is passed on.
        if( hasWindowFocus )
        {
        	super.onWindowFocusChanged( hasWindowFocus );
        }
    }
}
