// Stand-in for Flutter's FlutterActivity (the Flutter engine is a host program, not rebuilt here):
// onCreate makes a FlutterEngine, calls configureFlutterEngine, and shows a plain view where the
// Flutter view would be.
package io.flutter.embedding.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
        FrameLayout root = new FrameLayout(this);
        View flutterView = new View(this);
        flutterView.setBackgroundColor(Color.DKGRAY);
        root.addView(flutterView);
        setContentView(root);
    }

    /** The engine made in onCreate, as the base class hands it to subclasses. */
    protected FlutterEngine getFlutterEngine() {
        return engine;
    }

    /** Registers the app's channels; the stand-in has no generated plugins to add. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
