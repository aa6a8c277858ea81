package com.obrerio.nyum;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obrerio.nyum.server.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the Android host: the host's part only. It serves the
 * content folder (-Dnyum.data, default target/server-data), gives the app a native library folder
 * as a device would, launches the launcher activity, creates each service a screen starts, lets
 * the screens' delayed work pass, follows each activity a screen starts, saves every screen as
 * target/screens/&lt;Activity&gt;.png and prints the chain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("nyum.data", "target/server-data"));
        data.mkdirs();
        ContentServer server = ContentServer.start(data);
        Application app = RuntimeEnvironment.getApplication();
        File lib = new File("target/native-libs");
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        File screens = new File("target/screens");
        screens.mkdirs();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StringBuilder chain = new StringBuilder();
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            startServices(app);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            startServices(app);
            save(activity, new File(screens, type.getSimpleName() + ".png"));
            chain.append(chain.length() == 0 ? "" : " -> ").append(type.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println(chain);
        server.stop();
    }

    private static void startServices(Application app) throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
