// Stand-in for the phone's media player: MicroEmulator's own Manager gives
// no player for a file. Plays "file:///" + a Siemens path over the folder of
// the com.siemens.mp.io.File stand-in, with no sound (see FilePlayer).
package javax.microedition.media;

import java.io.IOException;

public final class Manager
{
    public static Player createPlayer(String a_locator) throws IOException, MediaException
    {
        // A null locator throws NullPointerException here, unlike MMAPI's
        // IllegalArgumentException.
        String name = a_locator.startsWith("file:///")? a_locator.substring(8):a_locator;
        java.io.File file = com.siemens.mp.io.File.toLocal(name);
        if(!file.isFile())
            throw new IOException("No file " + name);
        return new FilePlayer(file);
    }
}
