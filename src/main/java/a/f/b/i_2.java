package a.f.b;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Iterator;

/**
 * The name the code uses for Gson's JsonArray: iterates its elements as l.
 */
public final class i_2 implements Iterable<l> {
    private final JsonArray array;

    i_2(JsonArray array) {
        this.array = array;
    }

    @Override
    public Iterator<l> iterator() {
        final Iterator<JsonElement> it = array.iterator();
        return new Iterator<l>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public l next() {
                return new l(it.next());
            }
        };
    }
}
