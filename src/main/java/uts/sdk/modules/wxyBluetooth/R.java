package uts.sdk.modules.wxyBluetooth;

public final class R {
    private R() {}
}
