package pl.melterel.template;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startServer();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startReachesIssueList() {
        IssueListActivity list = host.launchToList();
        assertEquals(3, ProdManager.getInstance().getIssueList().size());
    }
}
