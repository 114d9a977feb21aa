// Stand-in for DataFixerUpper's com.mojang.serialization.Codec, reduced to a text round trip for the
// primitive codecs the project names (used to persist Fabric attachments).
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(s -> s, s -> s);
    Codec<Boolean> BOOL = of(String::valueOf, Boolean::parseBoolean);
    Codec<Integer> INT = of(String::valueOf, Integer::parseInt);

    String encode(A value);

    A decode(String text);

    static <A> Codec<A> of(Function<A, String> encoder, Function<String, A> decoder) {
        return new Codec<>() {
            @Override
            public String encode(A value) { return encoder.apply(value); }

            @Override
            public A decode(String text) { return decoder.apply(text); }
        };
    }
}
