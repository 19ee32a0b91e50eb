package com.cyrotro.flambesdk.util;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * Helpers for Guava's Optional.
 */
public final class Optionals {

    private Optionals() {
    }

    /**
     * Absent when the input is absent, else the Optional that f gives for its value.
     */
    public static <A, B> Optional<B> flatMap(Optional<A> optional, Function<? super A, Optional<B>> f) {
        return optional.isPresent() ? f.apply(optional.get()) : Optional.<B>absent();
    }
}
