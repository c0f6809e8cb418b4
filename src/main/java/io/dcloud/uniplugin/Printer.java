/*
 * Declares an empty uni-app module that adds no methods of its own.
 */
package io.dcloud.uniplugin;

import io.dcloud.feature.uniapp.common.UniModule;

public class Printer extends UniModule {
}
