/*
 * Recovers the language object behind a proxy through SLProxy.getObject; a null answer becomes a
 * type error listing the value.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.runtime.SLProxy;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * The object behind an interface made by interface().
 */
@NodeInfo(shortName = "unInterface")
public abstract class SLUnInterfaceBuiltin extends SLBuiltinNode {

    @Specialization
    public Object unlink(Object value) {
        Object object = SLProxy.getObject(value);
        if (object == null) {
            throw SLException.typeError(this, value);
        }
        return object;
    }
}
