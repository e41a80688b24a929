/*
 * Builds card detail views with CardsFactory.createDetailView and reads them back as lines of
 * text, in child order. The JSON card test checks the order: title, text block, fact as "title:
 * value", then the container item, with full opacity when the flag is true. The plain text card is
 * passed with the flag false and must give one line at 0.6 alpha.
 */
package com.belrazo.cards;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction card's content: its title and elements as lines, facts as "title: value"; text
 * that is not a JSON card shows as it is; a card no one waits on any more is dimmed.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsFactoryTest {

    /**
     * Casts the view to LinearLayout and each child to TextView. If CardsFactory changes its
     * layout so either cast no longer holds, this throws ClassCastException instead of returning
     * lines.
     */
    private static List<String> lines(View view) {
        List<String> lines = new ArrayList<>();
        LinearLayout layout = (LinearLayout) view;
        for (int i = 0; i < layout.getChildCount(); i++) {
            lines.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    @Test
    public void jsonCardShowsTitleTextAndFacts() {
        String card = "{\"title\":\"Loan request\",\"body\":[{\"type\":\"TextBlock\",\"text\":\"Please approve\"},"
                + "{\"type\":\"FactSet\",\"facts\":[{\"title\":\"Amount\",\"value\":\"$5,000\"}]},"
                + "{\"type\":\"Container\",\"items\":[{\"text\":\"Due Friday\"}]}]}";
        View view = CardsFactory.createDetailView(RuntimeEnvironment.getApplication(), card, true, null);
        List<String> lines = lines(view);
        // Four lines for the three body elements plus the title, so a FactSet with one fact adds
        // exactly one line and a Container adds one per item.
        assertEquals(4, lines.size());
        assertEquals("Loan request", lines.get(0));
        assertEquals("Please approve", lines.get(1));
        assertEquals("Amount: $5,000", lines.get(2));
        assertEquals("Due Friday", lines.get(3));
        assertEquals(1f, view.getAlpha(), 0f);
    }

    @Test
    public void plainTextCardAndInactiveCard() {
        View view = CardsFactory.createDetailView(RuntimeEnvironment.getApplication(), "Just text", false, null);
        assertEquals(1, lines(view).size());
        assertEquals("Just text", lines(view).get(0));
        // The alpha tolerance allows float rounding around 0.6.
        assertEquals(0.6f, view.getAlpha(), 0.001f);
    }
}
