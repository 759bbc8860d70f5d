// Stand-in for the Flutter embedding's FlutterActivity: creates the engine in onCreate, registers
// the app's generated plug-ins (io.flutter.plugins.GeneratedPluginRegistrant, when the app has
// one) and hands the engine to configureFlutterEngine. No Flutter UI is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            // no plug-ins
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
