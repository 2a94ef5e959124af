/*
 * Writes the given value straight into the Configuration's colorMode field.
 */
package com.talbevex.mobile;

import android.content.res.Configuration;

public abstract class ConfigurationUtils {
    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }
}
