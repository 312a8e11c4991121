/*
 * An empty Activity subclass with no overridden methods or fields.
 */
package com.example.testemail;

import android.app.Activity;

public class MainActivity extends Activity {
}
