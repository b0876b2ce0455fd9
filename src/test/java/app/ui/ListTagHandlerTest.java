/*
 * Checks that AppSettings.formatDescription numbers two ordered lists in one description
 * separately, each counting from 1. Each item is preceded by a tab, and a blank line follows each
 * list.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.telbelio.corq.dao.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists in a description, drawn as the event detail screen draws them (AppSettings.formatDescription). */
@RunWith(RobolectricTestRunner.class)
public class ListTagHandlerTest {

    @Test
    public void eachNumberedListStartsAtOne() {
        Event event = new Gson().fromJson("{description:'Bring:<ol><li>Boots</li><li>Water</li></ol>Then:<ol><li>Sign in</li></ol>'}", Event.class);

        String text = AppSettings.getInstance().formatDescription(event).toString();
        assertEquals("Bring:\n\t1.  Boots\n\t2.  Water\n\nThen:\n\t1.  Sign in", text.trim());
    }
}
