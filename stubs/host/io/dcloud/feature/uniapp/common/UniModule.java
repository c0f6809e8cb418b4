package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class. A real app brings the runtime itself;
 * the modules here only extend it.
 */
public abstract class UniModule {
}
