/*
 * Collects per-token flags and callbacks in an ArrayMap of pooled PendingInfo records, then hands
 * them to a Visitor in one pass. The setters and markAdded create a record on first use and OR in
 * a bit: markAdded 1, setExitCallback 2, setEnterCallback 4, setLeaveCallback 8. removeCallback
 * clears bit 4 or 8 and frees the record once neither remains. dispatchTo empties the map,
 * choosing a visitor call from each record's bits. discard drops one token from both orderedKeys
 * and the map.
 */
package app.core;

final class PendingCallbacks {
    final ArrayMap<Transition.Token, PendingInfo> entries;
    final SparseArray2<Transition.Token> orderedKeys;

    PendingCallbacks() {
        entries = new ArrayMap<>();
        orderedKeys = new SparseArray2<>();
    }

    final void setEnterCallback(Transition.Token key, Transition.Events.Listener callback) {
        PendingInfo info = entries.get(key);
        if (info == null) {
            info = PendingInfo.obtain();
            entries.put(key, info);
        }
        // The callback goes into exitCallback, the same field setExitCallback writes, so whichever
        // of the two runs last wins.
        info.exitCallback = callback;
        info.flags |= 4;
    }

    final Transition.Events.Listener removeCallback(Transition.Token key, int prePost) {
        int index;
        if (key == null) {
            index = entries.indexOfNull();
        } else {
            index = entries.indexOf(key, key.hashCode());
        }
        if (index < 0) {
            return null;
        }
        // Keys and values sit interleaved in array, so entry index 3 has its value at slot 7.
        PendingInfo info = (PendingInfo) entries.array[(index << 1) + 1];
        // A missing record, or one without the requested bit, yields null and changes nothing.
        if (info == null || (info.flags & prePost) == 0) {
            return null;
        }
        info.flags &= ~prePost;

        Transition.Events.Listener value;
        // Only 4 and 8 are accepted; any other value that matched a set bit throws here.
        if (prePost == 4) {
            value = info.exitCallback;
        } else if (prePost == 8) {
            value = info.leaveCallback;
        } else {
            throw new IllegalArgumentException("Must provide flag PRE or POST");
        }
        // Once neither bit 4 nor 8 remains, the record is removed and pooled, even if bit 1 or 2
        // is still set.
        if ((info.flags & (4 | 8)) == 0) {
            entries.removeAt(index);
            PendingInfo.recycle(info);
        }
        return value;
    }

    final void setExitCallback(Transition.Token key, Transition.Events.Listener callback) {
        PendingInfo info = entries.get(key);
        if (info == null) {
            info = PendingInfo.obtain();
            entries.put(key, info);
        }
        info.flags |= 2;
        info.exitCallback = callback;
    }

    final void setLeaveCallback(Transition.Token key, Transition.Events.Listener callback) {
        PendingInfo info = entries.get(key);
        if (info == null) {
            info = PendingInfo.obtain();
            entries.put(key, info);
        }
        info.leaveCallback = callback;
        info.flags |= 8;
    }

    final void markAdded(Transition.Token key) {
        PendingInfo info = entries.get(key);
        if (info == null) {
            info = PendingInfo.obtain();
            entries.put(key, info);
        }
        info.flags |= 1;
    }

    final void dispatchTo(Visitor target) {
        // Walking from the end lets removeAt(i) shrink the map without disturbing entries not yet
        // visited; the map is empty afterwards.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Transition.Token key = (Transition.Token) entries.array[i << 1];
            PendingInfo info = entries.removeAt(i);
            // Branch order matters: bits 1 and 2 together always give onRemoved. Flags 1|4 with a
            // callback give onStart, 2|4|8 give onTransitionEnd, and 4|8 give onStop. A record
            // with only bit 2 matches no branch and is just recycled.
            if ((info.flags & (1 | 2)) == (1 | 2)) {
                target.onRemoved(key);
            } else if ((info.flags & 1) != 0) {
                if (info.exitCallback == null) {
                    target.onRemoved(key);
                } else {
                    target.onStart(key, info.exitCallback, info.leaveCallback);
                }
            } else if ((info.flags & (2 | 12)) == (2 | 12)) {
                target.onTransitionEnd(key, info.exitCallback, info.leaveCallback);
            } else if ((info.flags & (8 | 4)) == (8 | 4)) {
                target.onStop(key, info.exitCallback, info.leaveCallback);
            } else if ((info.flags & 4) != 0) {
                target.onStart(key, info.exitCallback, null);
            } else if ((info.flags & 8) != 0) {
                target.onTransitionEnd(key, info.exitCallback, info.leaveCallback);
            }
            PendingInfo.recycle(info);
        }
    }

    final void discard(Transition.Token key) {
        SparseArray2<Transition.Token> keys = orderedKeys;
        // gc compacts away DELETED slots, so size and values are current before the scan.
        if (keys.garbage) {
            keys.gc();
        }
        // find the key by identity and mark its slot deleted
        int i = keys.size - 1;
        while (i >= 0) {
            if (keys.garbage) {
                keys.gc();
            }
            // Keys are matched by reference, not by equals.
            if (key != keys.values[i]) {
                i--;
                continue;
            }
            // Scanning from the end, only the last occurrence is marked DELETED. The array is
            // flagged for a later gc instead of being compacted now.
            if (keys.values[i] != SparseArray2.DELETED) {
                keys.values[i] = SparseArray2.DELETED;
                keys.garbage = true;
            }
            break;
        }
        // The map record, if any, is removed and pooled whether or not the key was found in
        // orderedKeys.
        PendingInfo info = entries.remove(key);
        if (info != null) {
            PendingInfo.recycle(info);
        }
    }

    interface Visitor {
        void onTransitionEnd(Transition.Token key,
                             Transition.Events.Listener exitCallback,
                             Transition.Events.Listener leaveCallback);

        void onRemoved(Transition.Token key);

        void onStart(Transition.Token key,
                     Transition.Events.Listener exitCallback,
                     Transition.Events.Listener leaveCallback);

        void onStop(Transition.Token key,
                    Transition.Events.Listener exitCallback,
                    Transition.Events.Listener leaveCallback);
    }

    static final class PendingInfo {
        /**
         * Shared by every PendingCallbacks instance; obtain falls back to new when acquire returns
         * null.
         */
        private static Pool<PendingInfo> POOL = new Pool<>(20);

        int flags;
        Transition.Events.Listener exitCallback;
        Transition.Events.Listener leaveCallback;

        private PendingInfo() {
        }

        static PendingInfo obtain() {
            PendingInfo instance = POOL.acquire();
            return (instance == null) ? new PendingInfo() : instance;
        }

        /**
         * Fields are cleared before release, so a reused record starts with no flags or callbacks.
         */
        static void recycle(PendingInfo instance) {
            instance.flags = 0;
            instance.exitCallback = null;
            instance.leaveCallback = null;
            POOL.release(instance);
        }

        static void clearPool() {
            // Acquires until the pool returns null, leaving it empty.
            while (POOL.acquire() != null) {
                // no-op
            }
        }
    }
}
