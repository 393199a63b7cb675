/*
 * Opens a file by path and mode and returns the Java stream itself as the language value. For "r"
 * this is a BufferedReader for use with read, and for "w" and "a" a FileWriter for use with write;
 * close releases either.
 */
package com.github.brisator.nmsl.builtins.io;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Opens the file of the path: mode "r" for reading, "w" for writing it anew, "a" for writing at
 * its end.
 */
@NodeInfo(shortName = "open")
public abstract class SLOpenBuiltin extends SLBuiltinNode {

    @Specialization
    @TruffleBoundary
    public Object open(String path, String mode, @CachedContext(SLLanguage.class) SLContext context,
                    @Cached("context.getAllocationReporter()") AllocationReporter reporter) {
        try {
            switch (mode) {
                case "r":
                    return new BufferedReader(new FileReader(path));
                case "w":
                case "a":
                    // The append flag is true only for "a", so "w" truncates an existing file;
                    // both modes create a missing one.
                    return new FileWriter(path, mode.equals("a"));
                default:
                    // An unknown mode escapes the catch, since SLException is not an IOException.
                    throw new SLException("Unknown mode: " + mode, this);
            }
        } catch (IOException e) {
            // A missing file for "r" or an unwritable path ends up here with the I/O message.
            throw new SLException(e.getMessage(), this);
        }
    }
}
