/*
 * Applies a search result to the fragment's adapter: a null map restores the full list, and any
 * other map is rebuilt into list rows. It assumes the fragment's adapter already exists.
 */
package app.novena.actions;

import app.items.NovenaGroupAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Map;

public final class ItemsUpdateFunction implements Function1 {
    public final DevotionListFragment presenter;

    public ItemsUpdateFunction(DevotionListFragment devotionListFragment) {
        this.presenter = devotionListFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Map map = (Map) obj;
        // A null map means the search was cleared, so every item is shown again
        if (map == null) {
            NovenaGroupAdapter adapter = presenter.adapter;
            // A fresh copy of allItems is passed, so setItems never gets the same list object that
            // holds the full set.
            adapter.setItems(new ArrayList<>(adapter.allItems));
        } else {
            NovenaGroupAdapter adapter = presenter.adapter;
            // The filtered map from the search helper is turned into rows, with headers and items,
            // by the adapter.
            adapter.setItems(adapter.buildItems(map));
        }
        return Unit.INSTANCE;
    }
}
