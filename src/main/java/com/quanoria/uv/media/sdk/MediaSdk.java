/*
 * Command-line entry that dispatches on the first argument. "-codec" prints media file info,
 * "-container" prints the container structure, and anything else, including no arguments, starts
 * the example player.
 */
package com.quanoria.uv.media.sdk;

import com.quanoria.uv.media.sdk.example.player.MediaPlayer;

public final class MediaSdk
{
    public static void main(final String[] args) throws Exception 
    {
        final String arg0 = (args.length > 0) ? args[0] : "-player";

        // Both file modes need a path in args[1]; with only the flag given, a usage line goes to
        // stderr and main returns.
        if (("-codec".equals(arg0) || "-container".equals(arg0)) && args.length < 2) {
            System.err.println("Usage: " + arg0 + " <file>");
            return;
        }

        if ("-codec".equals(arg0)) {
            
            MediaCodecTool.printMediaFileInfo(System.out, args[1]);
        
        } else if ("-container".equals(arg0)) {
            
            MediaContainerTool.printStructure(System.out, args[1]);
        
        } else {
            
            MediaPlayer.main(new String[0]);
        }
    }
    
    private MediaSdk() // prevent instantiation
    {
    }
}
