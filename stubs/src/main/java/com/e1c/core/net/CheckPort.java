// Replacement for the maker's general library (com.e1c.core.net), which no registry serves:
// a check that a TCP port is free to listen on, written from its uses in this project.
package com.e1c.core.net;

import java.io.IOException;
import java.net.ServerSocket;

public final class CheckPort
{
    private CheckPort()
    {
    }

    public static boolean available(int port)
    {
        if (port < 0 || port > 65535)
            return false;
        try (ServerSocket socket = new ServerSocket(port))
        {
            socket.setReuseAddress(true);
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }
}
