package com.zenvivo.synthesize.library.callback;

/**
 * An error that ends a synthesis run.
 */
public interface SynthesizeError {

    int getCode();

    String getMessage();
}
