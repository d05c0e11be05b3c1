/*
 * Opens the JavaScript component registered under the name returned below.
 */
package com.solmelia;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "Solmelia";
    }
}
