package com.github.brisator.nmsl;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.fail;

/**
 * Runs source as the launcher does, with the given standard input, and gives what it printed.
 */
public abstract class NmslTestBase {

    protected String run(String source, String input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Context context = Context.newBuilder(SLLanguage.ID).in(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))).out(out).build()) {
            context.eval(Source.create(SLLanguage.ID, source));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    protected String run(String source) {
        return run(source, "");
    }

    /**
     * The message of the error the program stops with.
     */
    protected String error(String source) {
        try {
            run(source);
        } catch (PolyglotException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }
}
