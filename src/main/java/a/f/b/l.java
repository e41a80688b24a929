package a.f.b;

import com.google.gson.JsonElement;

/**
 * The name the code uses for Gson's JsonElement.
 */
public final class l {
    final JsonElement element;

    l(JsonElement element) {
        this.element = element;
    }

    /** getAsJsonArray; IllegalStateException when the element is not an array. */
    public i_2 c() {
        return new i_2(element.getAsJsonArray());
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
