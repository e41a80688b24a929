/*
 * ArrayAdapter whose rows come from a results list that its Filter fills. performFiltering runs
 * search on the typed constraint, on a background thread. publishResults then swaps the list in
 * and notifies observers on the UI thread. search is meant to be overridden; the base version
 * returns null, so the list stays empty.
 */
package com.belrazo.binder.location;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class LocationSearchAdapter extends ArrayAdapter<LocationSearchAdapter.Place> implements
        Filterable {

    /**
     * The result items
     */
    public ArrayList<Place> results;

    public LocationSearchAdapter(Context context, int resourceId) {
        super(context, resourceId);
    }

    /**
     * Reads the results list directly instead of the ArrayAdapter's own storage. getCount reports
     * 0 while the list is null, so positions are asked for only when it exists.
     */
    @Override
    public Place getItem(int position) {
        return results.get(position);
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint or a null search result leaves the values null and the count
                // at 0.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<Place> found = search(constraint);

                    if (found != null) {
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is swapped only for a non-null constraint. For example, three found
                // places give a count of 3 and a change notification. A null result sets the list
                // to null and invalidates the data.
                if (constraint != null && results != null) {
                    LocationSearchAdapter.this.results = (ArrayList<Place>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Returns the places matching the constraint. This base implementation returns null.
     */
    public ArrayList<Place> search(CharSequence constraint) {
        ArrayList<Place> resultList = null;
        return resultList;
    }

    public static class Place {
        public CharSequence name;

        public CharSequence address;

        public Place() {

        }

        @Override
        public String toString() {
            // AutoCompleteTextView uses toString by default for the text it fills in after a pick,
            // so address must be non-null.
            return address.toString();
        }

        /**
         * The vicinity argument is stored as the address.
         */
        public Place(CharSequence name, CharSequence vicinity) {
            this.name = name;
            this.address = vicinity;
        }
    }
}
