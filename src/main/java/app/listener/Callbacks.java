/*
 * Start, data, progress, stop and finish events a listener receives.
 */
package app.listener;

interface Callbacks {
    public void onStart();
    public void onData(byte[] data);
    public void onStop();
    public void onFinish();
    public void onProgress(int percent);
}
