/*
 * Replacement for the Android support library's AppCompatActivity, which the registries here do
 * not serve: a plain framework Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
