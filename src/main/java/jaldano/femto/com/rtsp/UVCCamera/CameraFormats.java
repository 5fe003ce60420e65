/*
 * Declares an empty class with no fields or methods.
 */
package jaldano.femto.com.rtsp.UVCCamera;

public class CameraFormats {
}
