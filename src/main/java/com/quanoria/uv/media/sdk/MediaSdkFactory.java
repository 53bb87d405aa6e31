/*
 * Static factory that wraps the given codec SDKs in a CompositeCodecSdk and returns a new
 * JuvMediaSdk from getMediaSdk.
 */
package com.quanoria.uv.media.sdk;

import codec2.CompositeCodecSdk;
import codec2.JuvMediaSdk;

public final class MediaSdkFactory
{
    public static void setLicenseKey(final String licenseKey)
    {
    }

    public static IMediaCodecSdk createCompositeMediaCodecSdk(final IMediaCodecSdk ... sdks)
    {
        return new CompositeCodecSdk(sdks);
    }
    
    public static IMediaSdk getMediaSdk(Object ... nativeSdks)
    {
        return new JuvMediaSdk();
    }
    
    private MediaSdkFactory() // prevent instantiation
    {
    }
}
