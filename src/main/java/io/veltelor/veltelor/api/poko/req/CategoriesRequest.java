/*
 * Carries a list of integer category ids, stored as the very list passed in and handed back
 * unchanged by the getter.
 */
package io.veltelor.veltelor.api.poko.req;

import java.util.ArrayList;

public class CategoriesRequest {

    private ArrayList<Integer> categories;

    public CategoriesRequest(ArrayList<Integer> categories) {
        this.categories = categories;
    }

    public ArrayList<Integer> getCategories() {
        return categories;
    }
}
