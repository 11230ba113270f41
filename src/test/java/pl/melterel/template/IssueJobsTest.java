package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs on an issue, for a subscriber: dialog, download, read, search, delete, update. */
@RunWith(RobolectricTestRunner.class)
public class IssueJobsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startServer();
        host.launchToList();
        host.loginAtFirstStart("prenumerator@example.com", "tajne123");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private CharSequence button(String title) {
        return AppHost.text(host.card(title), "btnIssueItemUni");
    }

    @Test
    public void getDownloadsThenRead() {
        assertEquals("Pobierz", button("Magazyn 2/2024").toString());
        View card = host.card("Magazyn 2/2024");
        host.click(card.findViewById(R.id.btnIssueItemUni), () -> button("Magazyn 2/2024").toString().equals("Czytaj"));
        System.out.println(host.describeList());
    }
}
