/*
 * Runs the program file named by the first argument in a polyglot context bound to the standard
 * input and output.
 */
package com.github.brisator.nmsl;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;

import java.io.File;
import java.io.IOException;

/**
 * Runs the program file named on the command line.
 */
public final class SLMain {

    public static void main(String[] args) {
        try (Context context = Context.newBuilder(SLLanguage.ID).in(System.in).out(System.out).build()) {
            context.eval(Source.newBuilder(SLLanguage.ID, new File(args[0])).build());
        } catch (IOException | PolyglotException e) {
            // A read failure or a guest error prints its message and exits with status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
