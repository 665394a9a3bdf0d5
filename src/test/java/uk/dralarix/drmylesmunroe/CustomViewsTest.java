/*
 * Robolectric tests of the app's custom views and image loading. They check AspectRatioImageView's
 * measured height, taken from its drawable's shape and capped by an ancestor's width. They check
 * that each of the three scrim-inset layouts draws scrim bands only after it consumes window
 * insets, that ScrollingTextView still reports focus, and that Glide picks up its decode format
 * from the manifest. RectCanvas records drawRect calls, so the scrim drawing can be compared as a
 * list of rectangles.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aspectRatioImageViewDerivesHeightAndCapsItToTheAncestor() {
		// The view reads its styleable by index.
		assertEquals(0, R.styleable.AspectRatioImageView_aspectAdjust);
		assertEquals(1, R.styleable.AspectRatioImageView_heightRatio);
		assertEquals(2, R.styleable.AspectRatioImageView_parentViewId);
		assertEquals(3, R.styleable.AspectRatioImageView_widthRatio);

		// Sets the height-from-width mode, a width ratio of 0.5 and the content id as the
		// ancestor; heightRatio is left unset.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectAdjust, "heightFromWidth")
				.addAttribute(R.attr.parentViewId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		GradientDrawable image = new GradientDrawable();
		// A 400 by 300 intrinsic size gives the 3:4 height-to-width ratio that the expected
		// heights use.
		image.setSize(400, 300);
		view.setImageDrawable(image);
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1000));
		ancestor.addView(view);

		// The width is exactly 300, and the height is allowed up to 1000, so the derived height is
		// never clipped here.
		int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		int height = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		// The ancestor has no width yet, so there is no cap: 300 * 300 / 400.
		view.measure(width, height);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(225, view.getMeasuredHeight());

		// A 240 wide ancestor caps the width the height derives from at 240 * 0.5 = 120.
		ancestor.getLayoutParams().width = 240;
		view.measure(width, height);
		// The capped width of 120 times 300 / 400 gives 90.
		assertEquals(90, view.getMeasuredHeight());
	}

	@Test
	public void scrimLayoutsDrawTheScrimInTheInsetBandsAndConsumeThem() throws Exception {
		// The scrim colour is index 0 of its styleable.
		assertEquals(0, R.styleable.ScrimInsetsFrameLayout_insetForeground);
		// A half-transparent black scrim.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#80000000")
				.build();
		// The same checks run for each layout type, built through its (Context, AttributeSet)
		// constructor.
		for (Class<?> type : new Class<?>[] { ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
				ScrimInsetsRelativeLayout.class }) {
			ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
					.newInstance(context, attrs);
			layout.layout(0, 0, 100, 200);
			RectCanvas canvas = new RectCanvas();
			layout.draw(canvas);
			// With no insets yet there are no bands to draw, and the layout is marked as not
			// drawing.
			assertTrue(type + " draws nothing before insets", canvas.rects.isEmpty());
			assertTrue(layout.willNotDraw());

			// View.onApplyWindowInsets hands the system window insets to fitSystemWindows.
			WindowInsets left = layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
			// NONE left over means the layout consumed all of the system window insets.
			assertEquals(Insets.NONE, left.getSystemWindowInsets());
			assertFalse(layout.willNotDraw());
			layout.draw(canvas);
			// The insets of 10, 20, 30 and 40 on the 100 by 200 bounds give a top band 0–20, a
			// bottom band 160–200, and left 0–10 and right 70–100 side bands between them, in that
			// order.
			assertEquals(type.getSimpleName(), "[Rect(0, 0 - 100, 20), Rect(0, 160 - 100, 200), "
					+ "Rect(0, 20 - 10, 160), Rect(70, 20 - 100, 160)]", canvas.rects.toString());
		}
	}

	@Test
	public void scrollingTextViewKeepsReportingFocusAfterLosingIt() {
		// A set-up activity gives the views a window, so requestFocus can succeed.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout content = new LinearLayout(activity);
		ScrollingTextView title = new ScrollingTextView(activity);
		title.setFocusable(true);
		Button other = new Button(activity);
		content.addView(title);
		content.addView(other);
		activity.setContentView(content);

		assertTrue(title.requestFocus());
		assertTrue(other.requestFocus());
		assertFalse(title.hasFocus());
		// Called directly with false, as when the window loses focus; the title still reports
		// isFocused although hasFocus was false.
		title.onWindowFocusChanged(false);
		assertTrue(title.isFocused());
	}

	@Test
	public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
		// Building the Glide singleton applies the module declared in the manifest.
		Glide glide = Glide.get(context);
		// decodeFormat is private, so it is read through reflection.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		// Glide 3's own default is PREFER_RGB_565.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}

	/** Records the rectangles drawn, which is how a ColorDrawable draws. */
	private static class RectCanvas extends Canvas
	{
		final List<Rect> rects = new ArrayList<>();

		@Override
		public void drawRect(Rect r, Paint paint) {
			// A copy keeps each recorded rectangle fixed even if the caller later changes the Rect
			// it passed.
			rects.add(new Rect(r));
		}
	}
}
