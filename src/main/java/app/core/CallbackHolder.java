/*
 * Holds an AdapterOpHelper, typed as the Provider through which ops are obtained and later
 * released.
 */
package app.core;

final class CallbackHolder {

    final Provider provider;

    interface Provider {
        AdapterOpHelper.Op obtain(int i, int i2, int i3, Object obj);

        void release(AdapterOpHelper.Op op);
    }

    CallbackHolder(AdapterOpHelper helper) {
        this.provider = helper;
    }
}
