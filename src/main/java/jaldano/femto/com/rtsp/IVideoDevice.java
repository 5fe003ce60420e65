/*
 * Two callbacks for a video device being connected and disconnected.
 */
package jaldano.femto.com.rtsp;

public interface IVideoDevice {

    void onDeviceConnected();

    void onDeviceDisConnected();
}
