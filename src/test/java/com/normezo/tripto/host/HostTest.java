package com.normezo.tripto.host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/** A test of the app as the start runs it: the content server stand-in and the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest
{
    protected ContentServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception
    {
        server = ContentServer.start(ContentServer.PORT);
        host = new Host();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }
}
