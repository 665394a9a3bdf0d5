package uk.dralarix.drmylesmunroe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Starts one screen as the app would (mvn -B -q test -Pstart [-Dscreen=SimpleName]), prints its title,
 * visible views and menu, and writes target/screens/<Screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start
{
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "");
		Intent intent;
		if (screen.isEmpty() || screen.startsWith("$")) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Start.class.getPackage().getName() + "." + screen);
		}
		AudioService audioService = bindAudioService();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		runStartedServices(audioService);

		System.out.println("Screen: " + cls.getSimpleName());
		System.out.println("Title: " + activity.getTitle());
		View decor = activity.getWindow().getDecorView();
		print(decor, 0);
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			// A screen whose onCreateOptionsMenu doesn't call the framework's: the action bar's own menu.
			Toolbar toolbar = decor.findViewById(android.support.v7.appcompat.R.id.action_bar);
			if (toolbar != null)
				menu = toolbar.getMenu();
		}
		System.out.println("Menu:");
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible())
					System.out.println("  " + menu.getItem(i).getTitle());
			}
		}

		int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, cls.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getPath());
	}

	/**
	 * Robolectric hands a screen that binds a service a null binder, where Android creates the service and
	 * hands over its onBind's binder. The player screens bind AudioService, so it is created and its binder
	 * is the one every bind gets.
	 */
	private static AudioService bindAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
		return service;
	}

	/**
	 * Robolectric only records the services a screen starts; Android runs them. Each is run here until none is
	 * left: an IntentService's work on this thread, AudioService on the bound instance.
	 */
	@SuppressWarnings("unchecked")
	private static void runStartedServices(AudioService audioService) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			if (cls == AudioService.class) {
				audioService.onStartCommand(started, 0, 1);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(Robolectric.buildService(cls, started).create().get(), started);
			} else {
				Robolectric.buildService(cls, started).create().startCommand(0, 1);
			}
		}
	}

	private static void print(View view, int depth) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++)
			line.append("  ");
		line.append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				// an id without a name
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), depth + 1);
		}
	}
}
