package io.dcloud.uts;

import java.util.ArrayList;
import java.util.List;

/** A JS callback that keeps what it was called with. */
public class Recording extends UTSCallback {
    public final List<Object> calls = new ArrayList<>();

    @Override
    public Object invoke(Object... args) {
        calls.add(args[0]);
        return null;
    }
}
