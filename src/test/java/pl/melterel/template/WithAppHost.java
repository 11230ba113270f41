package pl.melterel.template;

import org.junit.After;
import org.junit.Before;

/** Tests that run the app in a fresh AppHost, with the server stand-in started. */
public abstract class WithAppHost {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        host.startServer();
    }

    @After
    public void closeHost() {
        host.close();
    }
}
