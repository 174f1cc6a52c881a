/*
 * Declares static JNI entry points through which the Java side sends application, device, system,
 * file-transfer, timer and extended-API events, plus push-connection commands, to native code.
 * Calling any of these before its library is loaded with System.loadLibrary throws
 * UnsatisfiedLinkError.
 */
package com.talrifen;

public class Native {
    public static native void SendApplicationEvent(String pCallType, String jsonArguments);
    public static native void SendWapperDeviceEvent(String jsonArguments, String extendedDataTag);
    public static native void SendWapperEvent(long componentID, String callbackName, String returnValue, String extendedDataTag);
    public static native void SendDeviceEvent(String Eventype, String jsonArguments, String extendedDataTag);
    public static native void SendFileUpDownEvent(String Eventype, String componentID, String jsonArguments);
    public static native void IntervalKickTimer(int componentID, long timerId);
    public static native void GetSDcardPath(String path);
    public static native void GetMimeType(String jsonArguments);
    public static native void SendTalrifenEvent(String Eventype, String jsonArguments, String extendedDataTag);
    public static native void DesktopMode();
    public static native void SendSystemUIEvent(String jsonArguments, String extendedDataTag);
    public static native void ShowErrorMsg();
    public static native void SendSystemEvent(String Eventype, String jsonArguments);
    /**
     * The push methods take a component ID for the target connection and return the boolean result
     * from the native side.
     */
    public static native boolean XPushNativeCommand(long componentID, String command, String param);
    public static native boolean XPushNativeConnect(long componentID, String address, String param);
    public static native boolean XPushNativeDisconnect(long componentID, boolean force);
    public static native boolean XPushNativeIsConnected(long componentID);
    public static native boolean XPushNativeRequestMessage(long componentID, String name, Object[] args);
    /**
     * Passes a TalrifenExAPIVariantArray object instead of a JSON string, so native code reads the
     * argument values from that object.
     */
    public static native void  SendExtendedAPIEvent(long componentID, TalrifenExAPIVariantArray data);
}
