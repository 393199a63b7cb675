/*
 * Connects SLBigNumber to the interop protocol. The static initializer registers an export object
 * for InteropLibrary, which hands out one shared Cached instance for compiled call sites and one
 * shared Uncached instance for slow-path calls. Both instances answer only for SLBigNumber
 * receivers. They forward every number query and conversion straight to the same-named method on
 * the receiver, so the range checks and conversions themselves live in SLBigNumber. Neither
 * instance keeps per-receiver state, which is why each is a single static object that reports
 * itself as not adoptable.
 */
package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SLBigNumber.class)
final class SLBigNumberGen {
  /**
   * Read only inside assertions, to confirm that an SLBigNumber receiver does not also provide
   * dynamic dispatch, which would make this static export the wrong one to use.
   */
  private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

  static {
    // Runs once, when this class is initialized; from then on, InteropLibrary lookups for
    // SLBigNumber receivers are answered by InteropLibraryExports.
    LibraryExport.register(SLBigNumber.class,
              new InteropLibraryExports());
  }

  /**
   * Holds only static members and the registration, so it is never instantiated.
   */
  private SLBigNumberGen() {
  }

  /**
   * Exports the {@link InteropLibrary} messages of {@link SLBigNumber}, delegating each
   * message to the receiver.
   */
  @GeneratedBy(SLBigNumber.class)
  private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {
    /**
     * Shared by every uncached lookup; it holds no fields, so one instance serves all receivers.
     */
    private static final Uncached UNCACHED = new Uncached();

    /**
     * Shared by every cached lookup as well; no per-call-site specialization is kept, since each
     * message is a plain forward to the receiver.
     */
    private static final Cached CACHE = new Cached();

    private InteropLibraryExports() {
      // The false argument declares this an explicit export for SLBigNumber rather than a default
      // export.
      super(InteropLibrary.class, SLBigNumber.class, false);
    }

    @Override
    protected InteropLibrary createUncached(Object receiver) {
      // The check runs only with assertions enabled; the same shared instance is returned whatever
      // receiver is passed.
      assert receiver instanceof SLBigNumber;
      return UNCACHED;
    }

    @Override
    protected InteropLibrary createCached(Object receiver) {
      assert receiver instanceof SLBigNumber;
      return CACHE;
    }
  
    @GeneratedBy(SLBigNumber.class)
    private static final class Cached extends InteropLibrary {

      Cached() {
      }

      @Override
      public boolean accepts(Object receiver) {
        // Non-SLBigNumber receivers short-circuit the assertion; for an SLBigNumber it requires
        // that dynamic dispatch yields no other export class.
        assert !(receiver instanceof SLBigNumber) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export 'com.github.brisator.nmsl.runtime.SLBigNumber'. Exported receiver with dynamic dispatch found but not expected.";
        // A plain type test decides acceptance, and the library system relies on it before sending
        // any of the messages below.
        return receiver instanceof SLBigNumber;
      }
      @Override
      public boolean isAdoptable() {
        // Returning false keeps this instance out of node trees, which lets the single CACHE
        // object be shared by all call sites.
        return false;
      }

      @Override
      public boolean isNumber(Object receiver) {
        // Each message asserts acceptance, then casts and forwards; with assertions disabled, a
        // wrong receiver fails at the cast with a ClassCastException instead.
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).isNumber();
      }

      @Override
      public boolean fitsInByte(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInByte();
      }

      @Override
      public boolean fitsInShort(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInShort();
      }

      @Override
      public boolean fitsInFloat(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInFloat();
      }

      @Override
      public boolean fitsInLong(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInLong();
      }

      @Override
      public boolean fitsInInt(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInInt();
      }

      @Override
      public boolean fitsInDouble(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInDouble();
      }

      @Override
      public double asDouble(Object receiver) throws UnsupportedMessageException {
        // An UnsupportedMessageException thrown by SLBigNumber.asDouble propagates unchanged;
        // interop callers normally check fitsInDouble first.
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asDouble();
      }

      @Override
      public long asLong(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // As with asDouble, failure is reported only by the receiver's own exception; this method
        // adds no range check of its own.
        return ((SLBigNumber) receiver).asLong();
      }

      @Override
      public byte asByte(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asByte();
      }

      @Override
      public int asInt(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asInt();
      }

      @Override
      public float asFloat(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asFloat();
      }

      @Override
      public short asShort(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asShort();
      }
    }

    /**
     * Slow-path twin of Cached: the forwarding is identical, but the messages are marked
     * TruffleBoundary, so partial evaluation calls them instead of inlining them.
     */
    @GeneratedBy(SLBigNumber.class)
    private static final class Uncached extends InteropLibrary {

      Uncached() {
      }

      @Override
      @TruffleBoundary
      public boolean accepts(Object receiver) {
        // The same assertion as in Cached; behind the boundary, the uncached dynamic-dispatch
        // lookup stays out of compiled code.
        assert !(receiver instanceof SLBigNumber) || DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver) == null : "Invalid library export 'com.github.brisator.nmsl.runtime.SLBigNumber'. Exported receiver with dynamic dispatch found but not expected.";
        return receiver instanceof SLBigNumber;
      }
      @Override
      public boolean isAdoptable() {
        return false;
      }
      
      @Override
      public NodeCost getCost() {
        // Reports MEGAMORPHIC because a single unspecialized instance handles every receiver.
        return NodeCost.MEGAMORPHIC;
      }

      @Override
      @TruffleBoundary
      public boolean isNumber(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // Matches Cached.isNumber exactly; only the compilation boundary differs.
        return ((SLBigNumber) receiver).isNumber();
      }

      @Override
      @TruffleBoundary
      public boolean fitsInByte(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInByte();
      }

      @Override
      @TruffleBoundary
      public boolean fitsInShort(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInShort();
      }

      @Override
      @TruffleBoundary
      public boolean fitsInFloat(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInFloat();
      }

      @Override
      @TruffleBoundary
      public boolean fitsInLong(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInLong();
      }

      @Override
      @TruffleBoundary
      public boolean fitsInInt(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInInt();
      }

      @Override
      @TruffleBoundary
      public boolean fitsInDouble(Object receiver) {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).fitsInDouble();
      }

      @Override
      @TruffleBoundary
      public double asDouble(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        // Exceptions from the receiver cross the boundary unchanged, so callers see the same
        // UnsupportedMessageException as on the cached path.
        return ((SLBigNumber) receiver).asDouble();
      }

      @Override
      @TruffleBoundary
      public long asLong(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asLong();
      }

      @Override
      @TruffleBoundary
      public byte asByte(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asByte();
      }

      @Override
      @TruffleBoundary
      public int asInt(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asInt();
      }

      @Override
      @TruffleBoundary
      public float asFloat(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asFloat();
      }

      @Override
      @TruffleBoundary
      public short asShort(Object receiver) throws UnsupportedMessageException {
        assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
        return ((SLBigNumber) receiver).asShort();
      }
    }
  }
}
