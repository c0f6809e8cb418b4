package uts.sdk.modules.limeVideoThumb;

public final class R {
    private R() {}
}
